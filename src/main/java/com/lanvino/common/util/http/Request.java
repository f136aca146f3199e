/*
 * Lets HTTP code hand a request the HttpURLConnection that serves it.
 */
package com.lanvino.common.util.http;

import java.net.HttpURLConnection;

public interface Request {

    void setConnection( HttpURLConnection httpURLConnection );

}

/*
 * Receives the result of an HttpOperation on its handler's thread: either success or a failure
 * with its error.
 */
package com.lanvino.common.util.http.sendlog;

import com.lanvino.common.util.BriaError;

public interface IHttpOperationObserver
{

    public void OnHttpOperationFailed( HttpOperation anHttpOperation, BriaError aError);

    public void OnHttpOperationSucceeded( HttpOperation anHttpOperation);
}

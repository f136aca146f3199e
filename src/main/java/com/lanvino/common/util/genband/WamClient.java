/*
 * Sends a JSON body as an HTTP POST with fixed headers and Basic auth. It then reads the whole
 * response as text and returns it together with the status code in a WamResponseDO. Each request
 * uses a new DefaultHttpClient. Any failure surfaces as a GenbandException, whose constructor
 * keeps only the text after the first colon of the message.
 */
package com.lanvino.common.util.genband;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class WamClient {

	/**
	 * Despite its name, this sends a POST. lsAuthorizationString must already be the Base64
	 * "user:password" value, because it is placed after "Basic " unchanged.
	 */
	public static WamResponseDO put(String jsonString, String urlString, String serverUrlString, String lsAuthorizationString, String httpUserAgent, boolean ignoreWamCertVerify) throws GenbandException {
		try {
			setTlsCertVerify(urlString, ignoreWamCertVerify);
			
			HttpClient client = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(urlString);

			httpPost.setHeader("User-agent", httpUserAgent);
			httpPost.setHeader("Accept", "application/json");
			// Each call builds a new client, so the connection is not kept for reuse.
			httpPost.setHeader("Connection", "close");
			httpPost.setHeader("Content-Type", "application/json");

			// set the authorization header
			httpPost.setHeader("Authorization", "Basic " + lsAuthorizationString);

			// the host header is set manually to a fixed ip
			httpPost.setHeader("Host", "203.0.113.48");
			
	        // set the request body
			httpPost.setEntity(new StringEntity(jsonString));

	        // Logging happens before sending, with the Authorization value masked.
	        printRequestHeaders(httpPost);

	        Log.d("WamClient", "Body:\n" + jsonString);
	        
			return handleHttpResponse(client, httpPost);
		} catch (Exception ex) {
			// Any exception becomes a GenbandException here, including one already thrown by
			// handleHttpResponse. That message is passed through the colon stripping a second
			// time.
			throw new GenbandException(ex.getMessage());
		}
	}

	/**
	 * Returns a result for every status code. Error statuses are not thrown, so the caller must
	 * check the code in the WamResponseDO.
	 */
	private static WamResponseDO handleHttpResponse(HttpClient client, final HttpUriRequest request) throws GenbandException {
		HttpResponse response;
		BufferedReader rd = null;
		StringBuffer buff = null;
		String body = null;

		try {
			response = client.execute(request);

	        // Check if server response is valid
			StatusLine status = response.getStatusLine();

			Log.d("WamClient", "Http response code: " + status.getStatusCode() + "; message:" + status.getReasonPhrase());

			rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

	        // Pull content stream from response
	        buff = new StringBuffer();
	        String line = "";
	        // readLine drops line endings, so a body of "a\nb" comes back as "ab".
	        while ((line = rd.readLine()) != null) {
	            buff.append(line);
	        }

	        body = buff.toString();

            Log.d("WamClient", "Http response body: [" + body + "]");

	        return new WamResponseDO(status.getStatusCode(), body);
		} catch (UnknownHostException e){
			// This catch must come before IOException, because UnknownHostException is a subclass
			// of it and would otherwise be caught there.
			throw new GenbandException(Utils.getResourceString("tUnknownHost") + " : " + e.getMessage());
		} catch (IOException e){
			throw new GenbandException(e.getMessage());
		} finally {
			// Closing the reader also closes the entity stream. A failure to close is only logged.
			if(rd != null)
				try {
					rd.close();
				} catch (IOException e) {
					Log.d("WamClient", e.getMessage());
				}
		}
	}

	private static void setTlsCertVerify(String urlString, boolean ignoreWamCertVerify) throws Exception {
		//not supported right now
	}
	
	private static void printRequestHeaders(final HttpUriRequest request) {
		Log.d("WamClient", "Request URI: " + request.getURI().toString());
        Log.d("WamClient", "Headers:\n");
	    Header[] headers = request.getAllHeaders();
	    for (Header header : headers) {
            // The name is compared ignoring case, so any spelling of Authorization is masked.
            Log.d("WamClient", header.getName() + ":" + ("Authorization".equalsIgnoreCase(header.getName()) ? "<hidden>" : header.getValue()));
        }
        Log.d("WamClient", "===================\n");
	}
}

/*
 * Downloads a contact photo named in a call's Call-Info text and shows it.
 * loadPhotoBitmapOnDifferentThread starts a new thread, which takes the URL between the first "<"
 * and the first ">" of the call info and fetches and decodes it with getBitmapFromURL. On success
 * it posts back to the main thread to store the bitmap on the CallData and show it in the
 * ImageView. Parse and download failures are only logged, so the CallData and the view stay
 * unchanged.
 */
package com.lanvino.common.util.genband;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class GenbandUtils {

	private static String LESS_THAN  = "<";
	private static String GREATER_THAN = ">";
	
	// given an url (string), download bitmap
	public static Bitmap getBitmapFromURL(String photoUrl) {
		// Stays null when the URL is null or blank, the request throws, or the body cannot be
		// decoded as an image.
		Bitmap lBitmap = null;
		
		// check null and blank
		if (photoUrl != null && !photoUrl.equals("")) {
	        try {
	        	URL url = new URL(photoUrl);
	            HttpGet httpRequest = null;

	            httpRequest = new HttpGet(url.toURI());

	            HttpClient httpclient = new DefaultHttpClient();
	            HttpResponse response = httpclient.execute(httpRequest);

	            HttpEntity entity = response.getEntity();
	            // Reads the whole response body into memory before BitmapFactory decodes it.
	            BufferedHttpEntity b_entity = new BufferedHttpEntity(entity);
	            InputStream input = b_entity.getContent();

	            lBitmap = BitmapFactory.decodeStream(input);

	            if (lBitmap == null) {
	                Log.d("GenbandUtils", "Failed to get photo. photourl=" + photoUrl);
	            }
	            
        	} catch (Exception ex) {
    			// Every exception ends here and is only logged, so callers see a null bitmap and
    			// no exception.
    			Log.d("GenbandUtils", "Could not get photo from URL: " + photoUrl + " (" + ex + ")");
        	}
        } 
		
		return lBitmap;
    }	
	
	// helper method to get what's between < and >
	private static String getPhotoUrlFromCallInfo(String callInfo) {
		String photoUrl 		 = null;
		int    lessThanIdx   	 = -1;
		int    greaterThanIdx 	 = -1;
		
		if (callInfo != null) {
			// identify "<" and ">" type marks in line
			lessThanIdx    = callInfo.indexOf(LESS_THAN);
			greaterThanIdx = callInfo.indexOf(GREATER_THAN);
	
			// verify the indexes
			if (lessThanIdx > -1 && greaterThanIdx > -1 && greaterThanIdx > lessThanIdx) {
				photoUrl = callInfo.substring(lessThanIdx+1, greaterThanIdx);
			} else {
				Log.d("GenbandUtils", "Something went wrong with parsing Call-Info : " + callInfo);
			}
		}
		return photoUrl;
	}
	
	// this will download a bitmap from given call info and set it on call data and image view
	public static void loadPhotoBitmapOnDifferentThread(final ImageView contactImage, final CallData callData) {
		
		Runnable runnable = new Runnable() {			 
		    public void run() { 
		    	// Runs on the background thread, since Android forbids network access on the main
		    	// thread.
		    	String photoUrl    = getPhotoUrlFromCallInfo(callData.getCallInfo());
			 	if (photoUrl != null && !photoUrl.equals("")) {
			 		final Bitmap photoBitmap = getBitmapFromURL(photoUrl);
			 		
			 		if (photoBitmap != null) {
			 			// The CallData and the ImageView are changed only here, on the main
			 			// thread, and only when a bitmap was decoded.
			 			Threading.executeOnMainThread(new Runnable() {
							
							public void run() {
								callData.setRemotePhoto(photoBitmap);
								callData.setRemotePhotoId("dummy");
								contactImage.setImageBitmap(photoBitmap);
							}

						});
			 		}
			 	}
		    } 
		}; 
		
		// Each call starts its own unpooled thread and keeps no reference to it.
		Thread thread =  new Thread(runnable); 
		thread.start(); 
	}	
}

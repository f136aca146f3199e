/*
 * Runs one HTTP request for sending logs on its own worker thread, and reports the result to an
 * observer on the thread that built the operation. Callers set the observer and, if needed, a body
 * file, user data and credentials, then call sendRequest once. That call builds the Apache request
 * for the operation type, adds fixed headers and starts a thread that executes run. In run, the
 * client is built, the request is executed with retries on I/O errors, and a success or failure
 * message is posted to mHandler. The handler calls closeRequest before notifying, and cancel uses
 * the same method to stop the loop and silence later messages.
 */
package com.lanvino.common.util.http.sendlog;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.common.util.BriaHttpError;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.EHttpOperationType;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpOperation implements Runnable
{

    private EHttpOperationType mType;
    /**
     * Shared counter that gives each new operation the next number as its id, starting at 1; the
     * id appears in the worker thread name.
     */
    private static int sTransId = 0;
    private int mTransactionId;

    private String mUrl;

    private HttpUriRequest mHttpRequest;
    private DefaultHttpClient mHttpClient;
    private String httpUserAgent;
   

    private IHttpOperationObserver mObserver;
    private Thread mThread;
    private File mRequestBodyFile;
    private String mRequestBodyData;
    private String mUserDataString;
    /**
     * Set by closeRequest after success, failure or cancel; once it is true, the handler drops
     * every further message.
     */
    private boolean mTransactionCanceled;

    private String postUser_4Simplified;
    private String postPass_4Simplified;
    
    private static final String TAG ="HttpOperation";
    /**
     * Created during construction, so it binds to the constructing thread's Looper and the
     * observer callbacks run there; that thread therefore needs a Looper. Message what 1 means
     * success, and 2 means failure with a BriaHttpError in obj.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if ( mTransactionCanceled)
                Log.i(TAG,"handleMessage - transaction canceled");
            else
            {
                switch (msg.what)
                {
                case 1: // succeeded
                    // Clearing state before notifying means any later message for this operation
                    // is ignored.
                    closeRequest();
                    mObserver.OnHttpOperationSucceeded(HttpOperation.this);
                    break;
                case 2: // failed
                    BriaHttpError error = (BriaHttpError) msg.obj;
                    closeRequest();
                    mObserver.OnHttpOperationFailed(HttpOperation.this, error);
                    break;
                }
            }
        }
    };

    public HttpOperation(EHttpOperationType aType, String aUrl, String aHttpUserAgent )
    {
        sTransId++;
        mTransactionId = sTransId;
        mType = aType;
        mUrl = aUrl.replaceAll(" ", "%20");
        httpUserAgent = aHttpUserAgent;
    }

    public void setObserver(IHttpOperationObserver aObserver)
    {
        mObserver = aObserver;
    }

    public void setRequestBodyFile(File aRequestBodyFile){
    	mRequestBodyFile = aRequestBodyFile;
    }
    public void setUserDataString(String aToken){
    	mUserDataString = aToken;
    }
    /**
     * Sets the username and password for POST using simplified client logs.
     */
    public void setPostUsernameAndPass(String aPostUser, String aPostPass){
    	postUser_4Simplified = aPostUser;
    	postPass_4Simplified = aPostPass;
    }
    public String getUserDataString(){
    	return mUserDataString;
    }

    
    /**
     * Sets the body entity from the request body file, or else from the request body data.
     * 
     * @param aRequest
     */
    private boolean setEntity(HttpEntityEnclosingRequestBase aRequest){
		// The file wins over string data and is labeled text/plain. The method returns false,
		// leaving the request without a body, when neither is set or the string cannot be encoded.
		if(mRequestBodyFile != null){
			final FileEntity fileentity = new FileEntity(mRequestBodyFile, "text/plain");
			aRequest.setEntity(fileentity);
		}else{
			String data = mRequestBodyData;
			if(data == null)
				return false;
			StringEntity stringEntity;
			try {
				stringEntity = new StringEntity(data);
			} catch (UnsupportedEncodingException e) {
				return false;
			}
			aRequest.setEntity(stringEntity);
		}
    	return true;
    }
    
    /**
     * Same choice as setEntity, but the file goes out as binary/octet-stream with chunked transfer
     * encoding, so no Content-Length is sent up front. The name exists only for the log and stays
     * empty for a string body.
     */
    private boolean setEntity4SimplifiedClientLogs(HttpEntityEnclosingRequestBase aRequest){
    	String name = "";
		if(mRequestBodyFile != null){
			name = "StringEntity ("+ mRequestBodyFile.getPath() + ")";
			FileEntity fileentity = new FileEntity(mRequestBodyFile, "binary/octet-stream");
			fileentity.setChunked(true);
			aRequest.setEntity(fileentity);
		}else{
			String data = mRequestBodyData;
			if(data == null)
				return false;
			StringEntity stringEntity;
			try {
				stringEntity = new StringEntity(data);
			} catch (UnsupportedEncodingException e) {
				Log.d(TAG,"setEntity4SimplifiedClientLogs() - unsupported encoding exception");
				return false;
			}
			aRequest.setEntity(stringEntity);
    	}
		Log.d(TAG,"setEntity4SimplifiedClientLogs() - entity set:" + name);
		return true;
    }
    /**
     * Returns true only when it built a request and started the worker thread. It returns false
     * without doing anything when no observer is set, the URL is empty, a request already exists
     * from an earlier call, or the type has no case below.
     */
    public boolean sendRequest()
    {

        boolean success = false;
        Log.d(TAG,"sendRequest - " + mType);
        if ((mObserver != null)  && mUrl.length() != 0)
        {
            if ( mHttpRequest == null)
            {
                switch (mType)
                {
                case EHttpGet:
                    mHttpRequest = new HttpGet(mUrl);
                    break;
                case EHttpPost: {
                    final HttpPost post = new HttpPost(mUrl);
                    setEntity(post);
                    mHttpRequest = post;
                    break;
                }
                case EHttpPut: {
                    final HttpPut put = new HttpPut(mUrl);
                    setEntity(put);
                    mHttpRequest = put;
                    break;
                }
                case EHttpPost4Simplified:{
                	final HttpPost post4Sim = new HttpPost(mUrl);
                    // Makes the client send Expect: 100-continue, so the server can answer before
                    // the file body is uploaded.
                    post4Sim.getParams().setParameter("http.protocol.expect-continue", Boolean.TRUE);
                    setEntity4SimplifiedClientLogs(post4Sim);
                    mHttpRequest = post4Sim;
                    break;
                }
                case EHttpHead:
                    mHttpRequest = new HttpHead(mUrl);
                    break;
                case EHttpMakeDir:
                {
                    // MKCOL is the WebDAV method that creates a collection; overriding getMethod
                    // is enough for HttpRequestBase to send a custom verb.
                    mHttpRequest = new HttpRequestBase()
                    {
                        
                        public String getMethod()
                        {
                            return "MKCOL";
                        }
                    };
                    // An invalid URI is only logged; setup continues and the thread is still
                    // started.
                    try {
						((HttpRequestBase)mHttpRequest).setURI(new URI(mUrl));
					} catch (URISyntaxException e) {
						Log.e(TAG,"Unable to create MKCOL uri msg:" + e.getMessage());
					}
                    break;
                }
                default:
                    return success;
                }
                // Headers are added after the switch so every created request type gets them. The
                // thread name carries the transaction id, for example "LOG_THREAD 3".
                setHttpHeaders();
                mThread = new Thread(this);
                mThread.setName("LOG_THREAD " + mTransactionId);
                mThread.start();
                success = true;
            }
        }
        return success;
    }

    private void setHttpHeaders()
    {
        if (mHttpRequest != null)
        {
        	//FIXME - obtain from strings resource
            mHttpRequest.addHeader("User-Agent", httpUserAgent);            
            mHttpRequest.addHeader("Accept", "text/plain");
            mHttpRequest.addHeader("Cache-Control", "no-cache");            
            mHttpRequest.addHeader("Content-Type", "text/plain");            
        }
    }

    @Override
    public void run()
    {
        // Compared with mThread on each pass; cancel sets mThread to null, so the loop exits
        // before the next attempt.
        Thread thisThread = Thread.currentThread();
        HttpResponse response = null;
        int statusCode = -1;
        boolean error = false;
        int tryCnt = 0;
        final HttpParams params = new BasicHttpParams();
        // Only the connect timeout of 5000 ms is configured in these params.
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(),80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(),443 ));

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,  schemeRegistry);
        
        mHttpClient = new DefaultHttpClient(cm, params);
        Credentials defaultCred = new UsernamePasswordCredentials("LOG_USERNAME", "LOG_PASSWORD");      
        // AuthScope with any host and port -1 matches every server, so these credentials are
        // offered to whichever server challenges.
        AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, -1);
        mHttpClient.getCredentialsProvider().setCredentials(authScope, defaultCred);
        
        // For simplified log posts, the client is rebuilt from the same params with the library's
        // default connection setup, and the default credentials are not carried over. The user
        // credentials are set only when both parts are non-empty.
        if (mType == EHttpOperationType.EHttpPost4Simplified) {
        	mHttpClient = new DefaultHttpClient(params);
	        if(!TextUtils.isEmpty(postUser_4Simplified) && !TextUtils.isEmpty(postPass_4Simplified)){
	            Credentials defaultCred1 = new UsernamePasswordCredentials(postUser_4Simplified, postPass_4Simplified);      
	            mHttpClient.getCredentialsProvider().setCredentials(authScope, defaultCred1);
	        }else{
	        	Log.e(TAG,"POST username and password for simplified client logs are empty.");
	        	// With empty credentials the request is sent without auth.
	        }
        }
        
        // Repeats until a response arrives, an error is flagged, or cancel replaces mThread.
        while (mThread == thisThread && response == null && error == false)
        {
            // Reached only when the fourth attempt returned a null response without throwing.
            if (tryCnt > 3)
            {
                Log.e(TAG,"Give up due to unknown problems");
                BriaHttpError errorObj = new BriaHttpError(-100);
                errorObj.setDescription("Unknown error");                
                mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0, errorObj));                
                break;
            }
            try
            {
                Log.d(TAG,"execute http request, type" + mType );
                
                tryCnt++;
                response = mHttpClient.execute(mHttpRequest);
                if (response != null)
                {
                    statusCode = response.getStatusLine().getStatusCode();
                    Log.d(TAG,"The Response Status is "+ statusCode );
                    // Any status of 300 or more, such as 404, is a failure whose error code is
                    // that status. Anything below 300 counts as success, with the response in obj,
                    // which the handler does not read.
                    if (statusCode >= 300)
                    {
                        BriaHttpError errorObj = new BriaHttpError(statusCode);
                        mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0, errorObj));
                    }
                    else
                        mHandler.sendMessage(mHandler.obtainMessage(1, 0, 0, response));
                }
            } catch (ClientProtocolException e)
            {
                // Caught before IOException because it is a subclass of it; a protocol error is
                // not retried and reports code 1001.
                Log.e(TAG,"http client throw ClientProtokolException msg: " + e.getCause());
                error = true;
                BriaHttpError errorObj = new BriaHttpError(1001);
                errorObj.setDescription(e.getLocalizedMessage());
                mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0, errorObj));                
            } catch (IOException e)
            {
                Log.e(TAG,"http client throw IOException msg: " + e.getLocalizedMessage());
                // tryCnt is already incremented here, so attempts 1 to 3 retry and the fourth
                // IOException gives up with code 1002; at most four executes run.
                if (tryCnt <= 3)
                {
                    Log.d(TAG,"Trying again.");                
                }else
                {
                    error = true;                
                    BriaHttpError errorObj = new BriaHttpError(1002);
                    errorObj.setDescription(e.getLocalizedMessage());                    
                    mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0, errorObj));                        
                }
            } catch (IllegalArgumentException e)
            {
                // Not retried; this is reported as code 2001.
                Log.e(TAG,"http client throw IllegalArgumentException msg: " + e.getLocalizedMessage());
                error = true;
                BriaHttpError errorObj = new BriaHttpError(2001);
                errorObj.setDescription(e.getLocalizedMessage());                
                mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0, errorObj));                
            }
            catch (Exception e)
            {
                // Any other exception ends the loop with code -100, the same code as the give-up
                // branch.
                Log.e(TAG,"http client throw Exception msg: " + e.getLocalizedMessage());
                error = true;
                BriaHttpError errorObj = new BriaHttpError(-100);
                errorObj.setDescription(e.getLocalizedMessage());                
                mHandler.sendMessage(mHandler.obtainMessage(2, 0, 0, errorObj));                
            }
 
        }
    }

    /**
     * Does not interrupt an execute already running, but that result never reaches the observer
     * because mTransactionCanceled is now true.
     */
    public void cancel()
    {
        closeRequest();
    }

    /**
     * Clearing mThread is what ends the worker loop, and the flag makes the handler ignore later
     * messages.
     */
    private void closeRequest()
    {
        
        mThread = null;
        mTransactionCanceled = true;
        mHttpRequest = null;
        mHttpClient = null;
    }

}

/*
 * Keeps a local SMS thread cache in step with a remote portal over HTTP and reports progress to
 * observers. A threads sync reads cached (thread id, message id) pairs from the IM database under
 * the IM update lock on a background task and serializes them into an XML POST body. The body is
 * sent only once provisioning is logged in with a stored password, and the XML reply is parsed
 * with SAX into an SmsXmlHandler. That result either hands the thread list to observers, schedules
 * a 2-second re-poll while the server is not ready, or fires a failure. The state moves Idle,
 * PollingServer, ProcessingSyncResults and back to Idle on smsSyncSucceeded, with PausedPolling
 * entered on data loss and left by resumeSmsSync. Older messages of one thread come from a
 * separate GET whose outcome is fired per thread id.
 */
package com.lanvino.common.controller.im.rogers;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Pair;
import android.util.TimeFormatException;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsXmlHandler;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.EHttpOperationType;
import com.lanvino.common.util.http.ERequestPriority;
import com.lanvino.common.util.http.ERequestType;
import com.lanvino.common.util.http.HttpAuthUtil;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.HttpRequestParams;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Acts both as the actions interface handed out by getEvents and as an observer of the network and
 * provisioning controllers, so sync pauses and resumes with data connectivity.
 */
public class SmsSyncController extends RCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> 
	implements ISmsSyncCtrlActions, INetworkCtrlObserver, IProvisioningCtrlObserver {

	/**
	 * Unavailable covers an empty response and a negative thread count, NoInternet a start while
	 * data is down, and Unknown an exception while parsing.
	 */
	public enum ESmsSyncFailureReason { eSmsSyncFailureReason_Unavailable, eSmsSyncFailureReason_NoInternet, eSmsSyncFailureReason_Unknown }
	/**
	 * Only the states in this enum drive the start, pause and resume transitions below; any other
	 * transition is logged as invalid and ignored.
	 */
	private enum ESmsSyncStatus { eSmsSyncState_Idle, eSmsSyncState_PollingServer, eSmsSyncState_PausedPolling, eSmsSyncState_ProcessingSyncResults }
	public enum ESmsMessageDirection { eSMSMessageDirectionSent, eSMSMessageDirectionReceived }
	
	/**
	 * Written from the main-thread callbacks and from cancelSmsThreadsPollingTimer; the transition
	 * checks in start, pause and resume all read it.
	 */
	private ESmsSyncStatus mSmsSyncState;
	/**
	 * Set each time a threads request is actually built, after the URL check and before the login
	 * check, so it records the latest attempt, not the latest success.
	 */
	private Date mSmsSyncRequestDate;
	/**
	 * Holds the date the consumer passes to smsSyncSucceeded once it has finished processing the
	 * retrieved threads.
	 */
	private Date mSmsSyncSucceededDate;
	
	/**
	 * A fresh Timer is created for every re-poll; the field keeps only the latest, which
	 * pauseSmsSync cancels.
	 */
	private Timer mSmsSyncPollingTimer;
	private boolean mIsSmsSyncScheduled = false;
	/**
	 * Starts true and is toggled by onDataConnected and onDataDisconnected; startSmsSync and the
	 * failure path of a threads reply read it.
	 */
	private boolean mDataConnected = true;
	
	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private INetworkCtrlEvents mNetworkCtrl;
	/**
	 * Stays null under provisioning until a LoggedIn event arrives, so a threads sync or an
	 * older-messages request made before then has no helper to read from.
	 */
	private ImDatabaseHelper mIMDBHelper;
	
	/**
	 * Holds the latest parsed reply so the same object can be passed to observers of
	 * onSmsThreadsRetrieved.
	 */
	private SmsThreadsParsedResult mSmsThreadsParsedResult;
	private SmsMessagesParsedResult mSmsMessagesParsedResult;
	
	/**
	 * Delay in milliseconds before a failed threads request is reported; being static, it is
	 * shared by every instance, doubles per error, caps at 1800000 and resets to 1 on any
	 * successful response.
	 */
	private static int backoff = 100;
	private Handler mScheduler;
	
	/**
	 * Registers with the network and provisioning observables here; onRCShuttingDown removes both
	 * registrations.
	 */
	public SmsSyncController(IController aController){
		mController = aController;
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		mNetworkCtrl = mController.getNetworkCtrl().getEvents();
		mController.getNetworkCtrl().getObservable().attachObserver(this);
		mController.getProvisioningCtrl().getObservable().attachObserver(this);
		// without provisioning the database helper is created now, as ImController does
		if(!mSettingsCtrl.getBool(ESetting.FeatureProvisioning)){
			mIMDBHelper = ImDatabaseHelper.getInstance(mController);
		}
		mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
		
		// The no-argument Handler binds to the Looper of the constructing thread, so delayed
		// failure reports run there and construction needs a thread with a Looper.
		mScheduler = new Handler();
	}
	
	@Override
	public void shutDown() throws Throwable {
		
	}

	@Override
	public SmsSyncController getEvents() {
		return this;
	}

	@Override
	public Date getSmsSyncRequestDate() {
		return mSmsSyncRequestDate;
	}

	@Override
	public void smsSyncSucceeded(Date aSyncDate) {
		// Called by the consumer once it has processed the retrieved threads; it closes the cycle
		// back to Idle so a later startSmsSync can request again.
		Log.d("SmsSyncController","Message threads successfully synchronized");
		mSmsSyncSucceededDate = aSyncDate;
		mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
		fireOnSmsSyncSucceeded();
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r) {
		mController.getNetworkCtrl().getObservable().detachObserver(this);
		mController.getProvisioningCtrl().getObservable().detachObserver(this);
	} 
	
	@Override
	public void onDataConnected(EConnType conType) {
		// A None connection type is ignored, leaving the disconnected flag and any paused state
		// untouched.
		if(conType != EConnType.None) {
			mDataConnected = true;
			// resumeSmsSync acts only when the state is PausedPolling, so reconnecting while idle
			// just logs an invalid transition.
			resumeSmsSync();
		}
	}
	
	@Override
	public void onDataDisconnected() {
		// Pausing happens while the flag is still true; a reply arriving afterwards then sees data
		// as down and leaves the paused state for resume.
		pauseSmsSync();
		mDataConnected = false;
	}
	
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
		if(loginState == EProvisioningLoginState.LoggedIn){
			// with provisioning, mIMDBHelper is set only once a LoggedIn event arrives
			mIMDBHelper = ImDatabaseHelper.getInstance(mController, mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
		}
	}
	
    /**
     * Provisioning errors do not affect sync state here.
     */
    @Override public void onProvisioningError(ProvisioningError error) {} 

	@Override
	public void startSmsSync() {
		// With no data connection, observers get NoInternet at once and the state is forced to
		// Idle whatever it was.
		if(!mDataConnected){
			fireOnSmsSyncFailed(ESmsSyncFailureReason.eSmsSyncFailureReason_NoInternet);
			mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
		}else if(ESmsSyncStatus.eSmsSyncState_Idle == mSmsSyncState){
			// Go from idle to polling
			Log.d("SmsSyncController", "State change from idle to polling");
			requestSmsThreads();
		}else if(ESmsSyncStatus.eSmsSyncState_PausedPolling == mSmsSyncState) {
			// Go from paused back to polling
			resumeSmsSync();
		}else{
			Log.w("SmsSyncController", "Invalid state change from " +  mSmsSyncState + " to polling");
		}
	}

	@Override
	public void pauseSmsSync() {
		if(ESmsSyncStatus.eSmsSyncState_PollingServer == mSmsSyncState){
			// Go from polling to paused
			Log.d("SmsSyncController", "State change from polling to paused");
			// Stop the poll timer first: cancelSmsThreadsPollingTimer itself writes the state
			// when a timer exists, and the paused state must outlast it for resumeSmsSync.
			cancelSmsThreadsPollingTimer();
			mSmsSyncState = ESmsSyncStatus.eSmsSyncState_PausedPolling;
			// Mark the sync as 'paused'
			mIsSmsSyncScheduled = true;
			// Notify observers that sync has been paused
			fireOnSmsSyncPaused();
		}else{
			Log.w("SmsSyncController", "Invalid state change from " +  mSmsSyncState + " to paused");
		}
	}

	/**
	 * Starts a whole new threads request rather than continuing the cancelled poll; observers are
	 * told it resumed right after the request task is queued, before any reply.
	 */
	public void resumeSmsSync() {
		if(ESmsSyncStatus.eSmsSyncState_PausedPolling == mSmsSyncState){
			// Go from paused back to polling
			Log.d("SmsSyncController", "State change from paused to polling");
			// Attempt a new sync.  The existing operation has been stopped
			// so start the process over again with a new request.
			requestSmsThreads();
			fireOnSmsSyncResumed();
		}else{
			Log.w("SmsSyncController", "Invalid state change from " +  mSmsSyncState + " to polling");
		}
	}
	
	@Override
	public boolean canRequestMoreMessages(){
		// Asks the network controller directly instead of using mDataConnected, so it reflects the
		// current status even before a callback arrives.
		return EConnType.None != mNetworkCtrl.getConnectionStatus();
	}
	
    @Override public void onConnectionLost(String connType) {}
	
	/**
	 * The task runs on the Timer's own thread and calls requestSmsThreads from there, which queues
	 * a new background read and request.
	 */
	private void createSmsThreadsPollingTimer(){
		// instantiate the polling timer
		mSmsSyncPollingTimer = new Timer();  
		
		// now schedule a re-poll in 2 seconds
		mSmsSyncPollingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// attempt to sync SMS threads
				requestSmsThreads();
			}
		}, 2000);
	}
	
	/**
	 * Cancelling stops any pending re-poll; the field is not cleared, so once any timer has
	 * existed this always resets the state to Idle.
	 */
	private void cancelSmsThreadsPollingTimer(){
		if(mSmsSyncPollingTimer != null){
			mSmsSyncPollingTimer.cancel();
			mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
		}
	}
	
	/**
	 * The database read runs off the main thread; onPostExecute then sends the HTTP request from
	 * the main thread using the params map built by updateSmsThreads.
	 */
	private void requestSmsThreads(){
		
		AsyncTask<Void, Void, HashMap<String,Object>> backTask = new AsyncTask<Void, Void, HashMap<String, Object>>(){
			@Override
			protected HashMap<String, Object> doInBackground(Void... params) {
				ArrayList<Pair<String,String>> threads;
				// The IM update lock keeps the pair list consistent with concurrent IM writes; it
				// is released before the XML is built so network preparation does not hold it.
				Lock updateLock = mController.getImCtrl().getEvents().getImUpdateLock();
				updateLock.lock();
				try{
					threads = mIMDBHelper.getRogersExtIdsPairs();
				}finally{
					updateLock.unlock();
				}
				return updateSmsThreads(threads);
			}
			
			protected void onPostExecute(HashMap<String, Object> params){
				// A null map means building the body failed; nothing is sent and the state is left
				// as it was.
				if(params != null){
					String body = (String) params.get("body");
					int requested = (Integer) params.get("requested");
					int count = (Integer) params.get("count");
					int offset = (Integer) params.get("offset");
					smsThreadsRequest(mSettingsCtrl.getStr(ESetting.RogersPortalApiBaseURL), body, requested, count, offset);
				}
			}
		};
		backTask.execute();
	}
	
	private HashMap<String, Object> updateSmsThreads(ArrayList<Pair<String,String>> cachedParticipants){
		return updateSmsThreads(cachedParticipants, null, null, null);
	}
	
	/**
	 * Builds the POST body and query values for a threads request; null arguments fall back to 20
	 * messages per thread, count 1000000 and offset 0, and any exception is logged and yields
	 * null.
	 */
	private HashMap<String, Object> updateSmsThreads(ArrayList<Pair<String,String>> cachedParticipants, Integer aRequested, Integer aCount, Integer aOffset){
		Document doc;
		String body = "";
		int maxMessagesPerThread = 20;
		int count = 1000000;
		int offset = 0;
		HashMap<String, Object> params = null;
		try
        {
            DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
            DocumentBuilder db=dbf.newDocumentBuilder();
            doc=db.newDocument();
            // The root carries the namespace URI with an ns2 prefix; children are created without
            // a namespace.
            Element rootThreadIds = doc.createElementNS("urn:com:rogers:rci:cloe:sms:model:schema:v2", "ns2:ThreadedMessageIds");
            doc.appendChild(rootThreadIds);
            
            // Each cached pair becomes one ThreadedMessageId with first as ThreadId and second as
            // MessageId; an empty list yields a root element with no children.
            for(Pair<String,String> thread : cachedParticipants){
            	
            	// Create the threaded message
    			Element threadedMessage = doc.createElement("ThreadedMessageId");
    			rootThreadIds.appendChild(threadedMessage);
    			
    			// Thread ID
    			Element threadId = doc.createElement("ThreadId");
    			threadId.setTextContent(thread.first);
    			threadedMessage.appendChild(threadId);
    			
    			// Message ID
    			Element messageId = doc.createElement("MessageId");
    			messageId.setTextContent(thread.second);
    			threadedMessage.appendChild(messageId);
    			
            	
            }

            // Output is unindented XML 1.0 with a UTF-8 declaration, e.g. two pairs serialize to
            // one line holding the root and two ThreadedMessageId children.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            Properties outFormat = new Properties();
            outFormat.setProperty(OutputKeys.INDENT, "no");
            outFormat.setProperty(OutputKeys.METHOD, "xml");
            outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            outFormat.setProperty(OutputKeys.VERSION, "1.0");
            outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperties(outFormat);
            DOMSource domSource = new DOMSource(doc.getDocumentElement());
 
            // serialize DOM to a string
            java.io.StringWriter sw = new java.io.StringWriter();
            StreamResult sr = new StreamResult(sw);
            transformer.transform(domSource, sr);
            body = sw.toString();
            
            if(aRequested != null){
            	maxMessagesPerThread = aRequested;
            }
            
            if(aCount != null){
            	count = aCount;
            }
            
            if(aOffset != null){
            	offset = aOffset;
            }
            // The map keys body, requested, count and offset are the ones onPostExecute in
            // requestSmsThreads reads back and casts.
            params = new HashMap<String, Object>();
            
            params.put("body", body);
            params.put("requested", maxMessagesPerThread);
            params.put("count", count);
            params.put("offset", offset);
        }catch(Exception e){
        	Log.e("SmsSyncController", "Could not generate POST body for SMS incremental sync", e);
        }
		return params;
	}
	
	@Override
	public void requestSmsMessagesOlderOrEqual(final ImSession imSession, int offset, int limit){
		String serverUrl = mSettingsCtrl.getStr(ESetting.RogersPortalApiBaseURL);
		final String newestMessageId = mIMDBHelper.getRogersNewestExtId(imSession);
		smsMessagesOlderOrEqualRequest(serverUrl, imSession.getExternalId(), newestMessageId, limit, offset);
	}
	
	/**
	 * An empty base URL sends nothing and leaves the state and request date unchanged.
	 */
	private void smsThreadsRequest(String aBaseUrl, String aBody, final int aRequested, final int aCount, final int aOffset){
		if(!TextUtils.isEmpty(aBaseUrl)){
			// mark the date that this request was initiated
			mSmsSyncRequestDate = new Date();
			
			// Drops the last two characters of the base URL before appending the v2 path, e.g. a
			// base ending in /v1 with defaults becomes
			// .../v2/sms/threads?maxMessagesPerThread=20&count=1000000&offset=0.
			String url = aBaseUrl.substring(0, aBaseUrl.length() - 2) + String.format(Locale.US, "v2/sms/threads?maxMessagesPerThread=%d&count=%d&offset=%d", aRequested,aCount,aOffset);
			
			String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
			EProvisioningLoginState loginState = mController.getProvisioningCtrl().getEvents().getLoginState();
			// Without a LoggedIn state and a stored password, no request is sent and the state
			// stays as it was, so a later start can still begin polling.
			if(EProvisioningLoginState.LoggedIn == loginState && !TextUtils.isEmpty(password)){
				// Change state to polling
				mSmsSyncState = ESmsSyncStatus.eSmsSyncState_PollingServer;
				// Encode body and add to parameters
				HttpRequestParams reqParams = HttpAuthUtil.getRogersHTTPAuthParams(url, mSettingsCtrl.getStr(ESetting.ProvisioningUsername), password);
				reqParams.setMethod(EHttpOperationType.EHttpPost);
				reqParams.setRequestPriority(ERequestPriority.Background);
				reqParams.setRequestType(ERequestType.String);
				reqParams.setContentType("application/xml");
				// getBytes uses the platform default charset, which on Android is UTF-8 and
				// matches the encoding declared in the body.
				reqParams.setBody(aBody.getBytes());
				HttpRequestManager.getInstance(mController).newRequest(reqParams, new Response.Listener<String>() {
					
					 @Override
					 public void onResponse(String response) {
						 // Parsing runs off the main thread; the backoff reset applies to every
						 // instance because the field is static.
						 new SmsThreadsRequestAsync(aRequested, aCount, aOffset).execute(response);
						 backoff = 1;
					 }
					}, new Response.ErrorListener() {
					 
					 @Override
					 public void onErrorResponse(VolleyError error) {
						 // A transport error is not retried; after the current backoff delay an
						 // empty string is parsed, which yields Unavailable and fires
						 // onSmsSyncFailed through the normal reply path.
						 mScheduler.postDelayed(new Runnable(){
							 @Override
							 public void run(){
								 new SmsThreadsRequestAsync(aRequested, aCount, aOffset).execute("");
							 }
						 }, backoff);
						 
						 // The doubled value applies to the next error, e.g. delays of 100, 200
						 // and 400 ms for three errors in a row, until the cap of 1800000 ms.
						 backoff *= 2;
						 backoff = Math.min(backoff, 1800000);
					 }
				} ,null);
			}
		}
	}
	
	/**
	 * Convenience form that asks for the first 20 messages at offset 0.
	 */
	private void smsMessagesOlderOrEqualRequest(String aBaseUrl, final String aThreadId, String mNewestMessageId){
		smsMessagesOlderOrEqualRequest(aBaseUrl, aThreadId, mNewestMessageId, 20, 0);
	}
	
	private void smsMessagesOlderOrEqualRequest(String aBaseUrl, final String aThreadId, String aNewestMessageId, final int aCount, final int aOffset){
		if(!TextUtils.isEmpty(aBaseUrl)){
			// Unlike the threads URL, the base is used whole and the path starts with a slash; the
			// thread id and newest message id are inserted without encoding.
			String url = aBaseUrl + String.format(Locale.US, "/sms/threads/%s?count=%d&offset=%d&newestMessageId=%s", aThreadId,aCount,aOffset,aNewestMessageId);
			
			String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
			EProvisioningLoginState loginState = mController.getProvisioningCtrl().getEvents().getLoginState();
			// Without LoggedIn and a stored password nothing is sent and no event fires for the
			// thread.
			if(EProvisioningLoginState.LoggedIn == loginState && !TextUtils.isEmpty(password)){
				HttpRequestParams reqParams = HttpAuthUtil.getRogersHTTPAuthParams(url, mSettingsCtrl.getStr(ESetting.ProvisioningUsername), password);
				reqParams.setRequestPriority(ERequestPriority.UIForeground);
				reqParams.setRequestType(ERequestType.String);
				HttpRequestManager.getInstance(mController).newRequest(reqParams, new Response.Listener<String>() {
					
					@Override
					 public void onResponse(String response) {
						 // The requested size passed to the parser is the same as the count.
						 new SmsMessagesOlderOrEqualRequestAsync(aThreadId, aCount, aCount, aOffset).execute(response);
					 }
					}, new Response.ErrorListener() {
					 
					 @Override
					 public void onErrorResponse(VolleyError error) {
						 // An error is turned into an empty reply, so the parser reports
						 // Unavailable and onPostExecute fires a failure for this thread.
						 new SmsMessagesOlderOrEqualRequestAsync(aThreadId, aCount, aCount, aOffset).execute("");
					 }
				} ,null);
			}
		}
	}
	
	/**
	 * An empty or null response skips parsing and sets Unavailable; any parser exception sets
	 * Unknown, and partial results left in the handler are ignored by callers because error is
	 * set.
	 */
	private SmsXmlHandler parseResponse(String response, int aRequested, int aOffset, int aCount){
		SmsXmlHandler xmlHandler = new SmsXmlHandler(aRequested, aOffset, aCount);
		if(TextUtils.isEmpty(response)){
			xmlHandler.error = ESmsSyncFailureReason.eSmsSyncFailureReason_Unavailable;
		}else{
			try{
			    // Parse response
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		        try {
		        	// Turning validation off is best effort; a factory that refuses it only costs
		        	// speed, so the warning is logged and parsing goes on.
		        	saxParserFactory.setValidating(false);
		        } catch (UnsupportedOperationException e) {
		        	Log.w("SmsSyncController", "Could not turn off validation. This may slow down parsing. " + e.getMessage());
		        }
			    SAXParser saxParser = saxParserFactory.newSAXParser();
			    XMLReader xmlReader = saxParser.getXMLReader();
			    // never resolve external entities from the server response
			    xmlReader.setEntityResolver(new EntityResolver() {
			    	@Override
			    	public InputSource resolveEntity(String publicId, String systemId) {
			    		// Any external entity resolves to empty input, so a DOCTYPE in the reply
			    		// cannot make the parser fetch or read other content.
			    		return new InputSource(new StringReader(""));
			    	}
			    });
			    xmlReader.setContentHandler(xmlHandler);
			    xmlReader.parse(new InputSource(new ByteArrayInputStream(response.getBytes())));
			}catch (Exception e) {
				Log.e("SmsSyncController", "Error while parsing SMS XML.", e);
				xmlHandler.error = ESmsSyncFailureReason.eSmsSyncFailureReason_Unknown;
			}
		}
		return xmlHandler;
	}
	
	/**
	 * Parses a threads reply in the background and applies the resulting state change on the main
	 * thread.
	 */
	private class SmsThreadsRequestAsync extends AsyncTask<String, Void, SmsXmlHandler> {
		 
		public int mRequested = 20;
		public int mCount = 1000000;
		public int mOffset = 0;
		
		public SmsThreadsRequestAsync(int aRequested, int aCount, int aOffset){
			mCount = aCount;
			mOffset = aOffset;
			mRequested = aRequested;
		}
	    protected SmsXmlHandler doInBackground(String... urls) {
	         return parseResponse(urls[0], mRequested, mOffset, mCount);
	     }

	     protected void onPostExecute(SmsXmlHandler xmlHandler) {
			// On failure the state returns to Idle only while data is connected, so a state paused
			// by onDataDisconnected survives for resumeSmsSync.
			if(xmlHandler.error != null){
				if(ESmsSyncFailureReason.eSmsSyncFailureReason_Unavailable == xmlHandler.error){
					Log.e("SmsSyncController", "parseSmsThreadsResponse - response is empty");
				}else{
					Log.e("SmsSyncController", "parseSmsThreadsResponse - exception while parsing XML");
				}
				if(mDataConnected){
					mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
				}
				fireOnSmsSyncFailed(xmlHandler.error);
			}else{
				// Retrieve the results of the parse from the handler
				mSmsThreadsParsedResult = xmlHandler.getParsedThreadsResults();
				
				// A completed server-side sync with a negative thread count is treated as no
				// threads and reported as Unavailable; any other count moves to
				// ProcessingSyncResults and waits for smsSyncSucceeded.
				if(mSmsThreadsParsedResult.getServerSideSyncCompleted()){
					// Successfully parsed results
					if(mSmsThreadsParsedResult.getThreadCount() < 0){
						Log.d("SmsSyncController", "No threads returned for account - Threads are NULL");
						mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
						fireOnSmsSyncFailed(ESmsSyncFailureReason.eSmsSyncFailureReason_Unavailable);
					}else{
						mSmsSyncState = ESmsSyncStatus.eSmsSyncState_ProcessingSyncResults;
						fireOnSmsThreadsRetrieved(mSmsThreadsParsedResult);
					}
				}else{
					// server has not completed sync/retrieval of all threads
					
					// if we are polling the server, then we check back in 2.0 seconds
					if(ESmsSyncStatus.eSmsSyncState_PollingServer == mSmsSyncState){
						Log.d("SmsSyncController", "Server does not have SMS thread list ready; checking back later");
						createSmsThreadsPollingTimer();
					}else{							
						// return back to the idle state
						mSmsSyncState = ESmsSyncStatus.eSmsSyncState_Idle;
					}
				}
			}
	     }
	 }
	
	/**
	 * Parses one thread's older-messages reply and fires a per-thread event; it never touches the
	 * sync state.
	 */
	private class SmsMessagesOlderOrEqualRequestAsync extends AsyncTask<String, Void, SmsXmlHandler> {
		 
		private String mThreadId;
		public int mRequested = 20;
		public int mCount = 20;
		public int mOffset = 0;
		
		public SmsMessagesOlderOrEqualRequestAsync(String aThreadId, int aRequested, int aCount, int aOffset){
			mThreadId = aThreadId;
			mCount = aCount;
			mOffset = aOffset;
			mRequested = aRequested;
		}
	     @Override
	     protected SmsXmlHandler doInBackground(String... urls) {
	    	 return parseResponse(urls[0], mRequested, mOffset, mCount);
	     }

	     @Override
	     protected void onPostExecute(SmsXmlHandler xmlHandler) {
	    	 if(xmlHandler.error != null){
					if(ESmsSyncFailureReason.eSmsSyncFailureReason_Unavailable == xmlHandler.error){
						Log.e("SmsSyncController", "parseSmsMessagesOlderOrEqualResponse - response is empty");
					}else{
						Log.e("SmsSyncController", "parseSmsMessagesOlderOrEqualResponse - exception while parsing XML");
					}
					fireOnFailedToRetrieveSmsMessagesOlderOrEqual(mThreadId);
				}else{
					// Retrieve the results of the parse from the handler
					mSmsMessagesParsedResult = xmlHandler.getParsedMessagesResults();
					
					// A null parsed result fires no event at all, while an empty message list is
					// reported as a failure for the thread.
					if(mSmsMessagesParsedResult != null){
						if(mSmsMessagesParsedResult.getMessages().size() > 0){
							// fire event indicating they have been retrieved
							fireOnSmsMessagesOlderOrEqualRetrieved(mSmsMessagesParsedResult, mThreadId);
						}else{
							Log.d("SmsSyncController", "parseSmsMessagesOlderOrEqualResponse - returned empty message list");
							fireOnFailedToRetrieveSmsMessagesOlderOrEqual(mThreadId);
						}
					}
				}
	     }
	 }
	
	/**
	 * Inputs shorter than 10 characters are not parsed, and a parse error is only logged; in both
	 * cases the Time built here is still converted and returned, never null.
	 */
	public static Date convertDateFromISO8601String(String aDate){
		Time messageTime = new Time();
		
		try{
			if(aDate.length() >= 10){
				messageTime.parse3339(aDate);
			}else{
				Log.e("SmsSyncController", "Exception caught when converting date " + aDate + ". Date is too short.");
			}
		}catch(TimeFormatException e){
			Log.e("SmsSyncController", "Exception caught when converting date:" + aDate);
		}
		// toMillis(false) lets Time take daylight saving from its own fields instead of ignoring
		// it.
		return new Date(messageTime.toMillis(false));
	}
	
	/*******************************************************************************************************/
	/************************************* FIRE EVENTS *****************************************************/
	/*******************************************************************************************************/
	
	private void fireOnSmsThreadsRetrieved(final SmsThreadsParsedResult threads) {
		// Each fire method wraps one observer callback in a notification action and hands it to
		// the base class, which runs it for the attached observers.
		this.notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
            public void execute(final ISmsSyncCtrlObserver a_observer) {
            	a_observer.onSmsThreadsRetrieved(threads);
            }
        });
	}
	
	private void fireOnSmsSyncPaused() {
		this.notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
            public void execute(final ISmsSyncCtrlObserver a_observer) {
            	a_observer.onSmsSyncPaused();
            }
        });
	}
	
	private void fireOnSmsSyncResumed() {
		this.notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
            public void execute(final ISmsSyncCtrlObserver a_observer) {
            	a_observer.onSmsSyncResumed();
            }
        });
	}
	
	private void fireOnSmsMessagesOlderOrEqualRetrieved(final SmsMessagesParsedResult messages, final String threadId) {
		this.notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
            public void execute(final ISmsSyncCtrlObserver a_observer) {
            	a_observer.onSmsMessagesOlderOrEqualRetrieved(messages, threadId);
            }
        });
	}
	
	private void fireOnFailedToRetrieveSmsMessagesOlderOrEqual(final String threadId) {
		this.notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
            public void execute(final ISmsSyncCtrlObserver a_observer) {
            	a_observer.onFailedToRetrieveSmsMessagesOlderOrEqual(threadId);
            }
        });
	}
	
	private void fireOnSmsSyncSucceeded() {
		this.notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
            public void execute(final ISmsSyncCtrlObserver a_observer) {
            	a_observer.onSmsSyncSucceeded();
            }
        });
	}
	
	/**
	 * Also used for the NoInternet case in startSmsSync, so observers can get a failure without
	 * any request having been sent.
	 */
	private void fireOnSmsSyncFailed(final ESmsSyncFailureReason reason) {
		this.notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
            public void execute(final ISmsSyncCtrlObserver a_observer) {
            	a_observer.onSmsSyncFailed(reason);
            }
        });
	}
}

/*
 * Collects the app's log files into a temporary zip on a worker thread and uploads it to a log
 * server through a chain of HTTP operations, reporting each outcome to an ISendLogObserver.
 * sendLog starts the worker, which posts a result message to mHandler. On success the handler
 * starts a HEAD check of the app/domain directory. A 404 creates both directory levels with
 * make-directory requests, and then the archive is sent with a PUT. When simplified mode is on, a
 * POST of a separate simplified log follows the PUT whether it succeeded or failed, and
 * mRegularLogSent picks the message the observer gets.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.util.http.EHttpOperationType;
import com.lanvino.common.util.http.sendlog.HttpOperation;
import com.lanvino.common.util.http.sendlog.IHttpOperationObserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendLog implements IHttpOperationObserver, Runnable {
	/** Log server; the system property sendlog.server.url points it elsewhere, e.g. at this machine. */
	static String logServerUrl() {
		return System.getProperty("sendlog.server.url", "https://logs.vendor.example/androidlogs");
	}

	/**
	 * Worker that builds the archive; cancel() only signals it through mCancelOperation and drops
	 * this reference.
	 */
	private Thread mCreateArchiveThread;
	/**
	 * Written by cancel() on the caller's thread and polled by the worker before each file and
	 * each read chunk, hence volatile.
	 */
	private volatile boolean mCancelOperation;
	private ISendLogObserver mObserver;
	/**
	 * The HTTP steps; the callbacks match the finished operation against these fields by identity,
	 * and cancel() cancels each one that has been created.
	 */
	HttpOperation mCheckLogDirOperation;
	HttpOperation mCreateLogDirOperation1;
	HttpOperation mCreateLogDirOperation2;
	HttpOperation mSendLogOperation;
	HttpOperation mSendSimplifiedLogOperation;
	private String mStrUsername;
	private String mStrSipDomain;
	private String token;
	private String httpUserAgent;
	
	private boolean mSendSimplified = false;
	/**
	 * Stays true unless the regular PUT fails; the simplified upload's callbacks use it to choose
	 * between success, partial failure and combined failure messages.
	 */
	private boolean mRegularLogSent = true;
	private String serverURL_4Simplified = null;
	private String domain_4Simplified = null;
	private String user_4Simplified = null;
	private String postUser_4Simplified = null;
	private String postPass_4Simplified = null;
	
	/**
	 * useSimplifiedLog only requests the extra upload; setParams4SimplifiedLog can still switch it
	 * off.
	 */
	public SendLog(String strUsername, String strSipDomain, String userAgent, boolean useSimplifiedLog) {
		mStrUsername = strUsername;
		mStrSipDomain = strSipDomain;
		httpUserAgent = userAgent;
		mSendSimplified = useSimplifiedLog;
	}

	public void setObserver(ISendLogObserver a_Observer) {
		mObserver =a_Observer;
	}
	
	public void setParams4SimplifiedLog(String aUrl, String aDomain, String aUser, String aPostUser, String aPostPass) {
		serverURL_4Simplified = aUrl;
		domain_4Simplified = aDomain;
		user_4Simplified = aUser;
		postUser_4Simplified = aPostUser;
		postPass_4Simplified = aPostPass;
		// An empty domain falls back to the account's SIP domain before the readiness check.
		if(android.text.TextUtils.isEmpty(aDomain)) {
			Log.d("SendLog", "setParams4SimplifiedLog() Domain is null, using primary account domain instead: "+ this.mStrSipDomain);
			domain_4Simplified = this.mStrSipDomain;
		}
		// This can only switch the simplified upload off, when URL, domain or user is empty; a
		// false flag is never turned on here.
		if(mSendSimplified) {
			mSendSimplified = simplifiedLogParametersReady();
		}
	}
	
	/**
	 * Builds the server-relative directory from the app name with spaces turned into underscores,
	 * then the SIP domain: app "My App" and domain "d1" give "My_App/d1", and an empty domain
	 * gives "My_App/_unknown".
	 */
	private String getLogPath() {
		StringBuilder path = new StringBuilder();
		
		String appName = Utils.getApplicationName();
		appName = appName.replace(' ', '_');
        path.append(appName);
        path.append('/');
        
        path.append(mStrSipDomain.length() > 0 ? mStrSipDomain : "_unknown");
        
		return path.toString();
	}
	
	/**
	 * Produces user_deviceId_token.zip, e.g. "u1_<device id>_<token>.zip"; an empty username
	 * becomes "_unknown".
	 */
	private String getLogName(String token) {
		StringBuilder fileName = new StringBuilder(100);
		
		TelephonyManager telMgr =
			    (TelephonyManager)Utils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telMgr.getDeviceId();
		
		fileName.append(mStrUsername.length() > 0 ? mStrUsername : "_unknown");
		fileName.append('_');
		fileName.append(deviceId);
		fileName.append('_');
		fileName.append(token);		
		fileName.append(".zip");
		fileName.trimToSize();
		
		return fileName.toString();
	}
	
	/**
	 * Returns false without starting anything when no observer is set, since every later step
	 * reports through it.
	 */
	public boolean sendLog() {
		boolean result = false;
		
		if(null != mObserver) {
			mCreateArchiveThread = new Thread(this);
			mCreateArchiveThread.setName("CreateArchiveThread");
			mCreateArchiveThread.start();
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Sets the stop flag for a running worker, cancels each HTTP operation already created,
	 * deletes the temporary archive when a check, directory or PUT operation exists, then reports
	 * cancellation; it always returns true.
	 */
	public boolean cancel() {
		//cancel archive creation (if still running)
		if(mCreateArchiveThread != null && mCreateArchiveThread.isAlive()) {
			mCancelOperation = true;
			mCreateArchiveThread = null;
		}
		
		//cancel HTTP operations
		if(mCheckLogDirOperation != null) {
			mCheckLogDirOperation.cancel();
			deleteArchive();
		}
		if(mCreateLogDirOperation1 != null) {
			mCreateLogDirOperation1.cancel();
			deleteArchive();
		}
		if(mCreateLogDirOperation2 != null) {
			mCreateLogDirOperation2.cancel();
			deleteArchive();
		}
		if(mSendLogOperation != null) {
			mSendLogOperation.cancel();
			deleteArchive();
		}
		if(mSendSimplifiedLogOperation != null) {
			mSendSimplifiedLogOperation.cancel();
		}
		
		mObserver.OnSendLogCanceled();
		
		return true;
	}
	
	/**
	 * Writes to the app's private files area; MODE_PRIVATE replaces an archive left from an
	 * earlier run.
	 */
	private ZipOutputStream createArchive() 
			throws FileNotFoundException {
		FileOutputStream dest = 
			Utils.getContext().openFileOutput("Bria-temp.zip", Context.MODE_PRIVATE);
		ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(dest, 65536));		
		return zipStream;
	}
	
	/**
	 * Copies each listed private file into its own entry, named by its path, in 64 KiB chunks; the
	 * result is false exactly when the cancel flag is set at the end.
	 */
	private boolean addFilesToArchive(ZipOutputStream out, List<String> a_filePaths) throws FileNotFoundException, IOException {
		boolean result = false;
		byte[] data = new byte[65536];
		int fileIndex = 1;

		// Add files to archive
		for (ListIterator<String> itFilePath = a_filePaths.listIterator(); itFilePath.hasNext() && !mCancelOperation;){
			String filePath = itFilePath.next();
			FileInputStream fi = Utils.getContext().openFileInput(filePath);
            
            BufferedInputStream origin = new BufferedInputStream(fi, 65536);
            
            ZipEntry entry = new ZipEntry(filePath);
            out.putNextEntry(entry);               
            
            int count;
            int total = 0;
            
            while((count = origin.read(data, 0, 65536)) != -1 && !mCancelOperation) {
            	out.write(data, 0, count);
            	total += count;
            }
            origin.close();
            fileIndex++;
		}
		
		result = mCancelOperation ? false : true;
		
		return result;
	}
		
	/**
	 * Message 1 means the archive is complete and closed, 2 carries an error for an empty file
	 * list or an I/O failure, and 3 means copying stopped on cancel.
	 */
	public void run() {
		try {

			Log.obtainSystemLog();
			ZipOutputStream zipStream = createArchive();		
			List<String> filePaths = Log.getFileList();
			
		    if(null != filePaths && !filePaths.isEmpty()) {
		    	if(!addFilesToArchive(zipStream, filePaths)) {
		    		mHandler.sendMessage(mHandler.obtainMessage(3));
		    	}
		    	else {		    		
		    		// Closing finishes the zip and flushes it to the file before the upload reads
		    		// it.
		    		zipStream.close(); 
		    		mHandler.sendMessage(mHandler.obtainMessage(1));
		    	}
		    }
			else {
				Log.e("SendLog", "File list is empty");
				mHandler.sendMessage(mHandler.obtainMessage(2, new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, "File list empty")));
			}
		} 
		catch (FileNotFoundException e) {
			mHandler.sendMessage(mHandler.obtainMessage(2, new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, e.getLocalizedMessage())));
		}
		catch (IOException e) {
			mHandler.sendMessage(mHandler.obtainMessage(2, new BriaError(BriaError.EErrorType.EERROR_GENERIC, 0, e.getLocalizedMessage())));
		}
	}
	
	/**
	 * The no-argument constructor binds to the looper of the thread that constructs SendLog, so
	 * that thread needs a looper; the archive callbacks and the first HTTP step run there.
	 */
	Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        switch (msg.what) {
	        	case 1:
	        		mObserver.OnSendLogArchiveCreated();	        		
	        		checkLogDir();
	        		break;
	        	case 2:
	        		mObserver.OnSendLogArchiveCreationFailed();
	        		break;
	        	// Nothing to do, because cancel() already notified the observer.
	        	case 3:
	        		break;
	        }
	    }
	};

	/**
	 * HEAD on the app/domain directory: success goes straight to the PUT, a 404 starts directory
	 * creation, and a false return from sendRequest fails at once.
	 */
	private void checkLogDir() {
		boolean result;
		String url = String.format("%s/%s", logServerUrl(), getLogPath());
		// Without braces this if governs only the next line, so the URL is logged only for trial
		// licenses while the request below runs for all.
		if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial)
		Log.d("SendLog", "checkLogDir() url=" + url);
		mCheckLogDirOperation = new HttpOperation(EHttpOperationType.EHttpHead, url, httpUserAgent);
		mCheckLogDirOperation.setObserver(this);
		
		result = mCheckLogDirOperation.sendRequest();
		
		if(!result) {
			mObserver.OnSendLogFailed();
		}
	}

	/**
	 * Creates the top-level directory, named after the app with spaces turned into underscores as
	 * in getLogPath.
	 */
	private void createLogDirLevel1() {
		boolean result;

		String appName = Utils.getApplicationName();
		appName = appName.replace(' ', '_');
		
		String url = String.format("%s/%s", logServerUrl(), appName);
		
		if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial)
		Log.d("SendLog", "createLogDirLevel1() url=" + url);
		mCreateLogDirOperation1 = new HttpOperation(EHttpOperationType.EHttpMakeDir, url, httpUserAgent);
		mCreateLogDirOperation1.setObserver(this);
		
		result = mCreateLogDirOperation1.sendRequest();
		
		if(!result) {
			mObserver.OnSendLogFailed();
		}
	}

	private void createLogDirLevel2() {
		boolean result;
		String url = String.format("%s/%s", logServerUrl(), getLogPath());
		if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial)
		Log.d("SendLog", "createLogDirLevel2() url=" + url);
		mCreateLogDirOperation2 = new HttpOperation(EHttpOperationType.EHttpMakeDir, url, httpUserAgent);
		mCreateLogDirOperation2.setObserver(this);
		
		result = mCreateLogDirOperation2.sendRequest();
		
		if(!result) {
			mObserver.OnSendLogFailed();
		}
	}

	/**
	 * Makes a new upper-case random hex token on each call; it names the file and is carried as
	 * user data to OnSendLogSuccess.
	 */
	private void sendLogToServer() {
		boolean result;
		token = Utils.makeRandomHex(8);
		token = token.toUpperCase();
		
		String url = String.format("%s/%s/%s", logServerUrl(), getLogPath(), getLogName(token));
		if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial)
		Log.d("SendLog", "sendLogToServer() url=" + url);
		mSendLogOperation = new HttpOperation(EHttpOperationType.EHttpPut, url, httpUserAgent);
		mSendLogOperation.setObserver(this);
		mSendLogOperation.setUserDataString(token);
		
		// Reads the archive createArchive wrote, so this file name must stay in step with it and
		// with deleteArchive.
		String filePath = Utils.getFilesDirectory() + File.separatorChar + "Bria-temp.zip";
		File file = new File(filePath);
		mSendLogOperation.setRequestBodyFile(file);
		
		
		result = mSendLogOperation.sendRequest();
		
		if(!result) {
			mObserver.OnSendLogFailed();
		}
	}

	private void sendSimplifiedLogToServer() {
		boolean result;
		// Reuses the regular upload's token so both logs share one id; a new token is made only if
		// none exists.
		if(token == null) {
		token = Utils.makeRandomHex(8);
		token = token.toUpperCase();
		}
		
		String charset = "UTF-8";
		String appName = Utils.getApplicationName();
		String user = "";
		// If encoding fails, user stays empty and the app name goes out unencoded.
		try {
		appName = URLEncoder.encode(appName, charset);
		user = URLEncoder.encode(user_4Simplified, charset);
		}
		catch (UnsupportedEncodingException ex) {
			Log.e("SendLog", "sendSimplifiedLogToServer() UnsupportedEncodingException: "+charset);
			}
			
	        // The order of the query parameters follows HashMap iteration and is not fixed.
	        HashMap<String, String> params = new HashMap<String, String>();
	        params.put("user", user);
	        params.put("domain", domain_4Simplified);
	        params.put("token", token);
	        params.put("device", Utils.getDeviceId());
	        params.put("app", appName);
	        
	        String url = serverURL_4Simplified + "?";
	        for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				String value = params.get(key);
				url += (key + "=" + value + "&");
			}
	        // Drops the trailing ampersand; the five parameters always leave one to remove.
	        url = url.substring(0,url.length()-1);
	        
	        mSendSimplifiedLogOperation = new HttpOperation(EHttpOperationType.EHttpPost4Simplified, url, httpUserAgent);
			mSendSimplifiedLogOperation.setObserver(this);
			mSendSimplifiedLogOperation.setUserDataString(token);
			mSendSimplifiedLogOperation.setPostUsernameAndPass(postUser_4Simplified, postPass_4Simplified);
	        
			File file = new File(Log.getSimplifiedFilePath());
			Log.d("SendLog", "sendSimplifiedLogToServer() url="+url+" , file="+file.getPath());
			mSendSimplifiedLogOperation.setRequestBodyFile(file);
			
			result = mSendSimplifiedLogOperation.sendRequest();
		
		if(!result) {
			mObserver.OnSendLogFailed();
		}
	}

	
	/**
	 * Requires URL, domain and user to be non-empty; the post credentials are optional. The log
	 * shows the password as **** unless it is null or empty.
	 */
	private boolean simplifiedLogParametersReady() {
		Log.d("SendLog", String.format("simplifiedLogParametersReady() url=%s, domain=%s, user=%s, postUser=%s, postPassword=%s", 
				serverURL_4Simplified,
				domain_4Simplified, 
				user_4Simplified, 
				postUser_4Simplified, 
				TextUtils.isEmpty(postPass_4Simplified) ? postPass_4Simplified : "****"));
		
		boolean ready = true;
		if(TextUtils.isEmpty(serverURL_4Simplified)
		|| TextUtils.isEmpty(domain_4Simplified) 
		|| TextUtils.isEmpty(user_4Simplified) ) {
			ready = false;
		}
		
		return ready;
	}

	private void deleteArchive() {
		String filePath = Utils.getFilesDirectory() + File.separatorChar + "Bria-temp.zip";
		File file = new File(filePath);
		
		if(file.isFile()) {
			file.delete();
		}
	}
	
	@Override
	public void OnHttpOperationSucceeded(HttpOperation a_Operation) {
		if(a_Operation == mCheckLogDirOperation) {
			sendLogToServer();
		}
		
		else if(a_Operation == mCreateLogDirOperation1) {
			createLogDirLevel2();
		}

		else if(a_Operation == mCreateLogDirOperation2) {
			sendLogToServer();
		}

		else if(a_Operation == mSendLogOperation) {
			// The archive is deleted as soon as the PUT succeeds, before any simplified upload.
			deleteArchive();
			if(!mSendSimplified) {
				mObserver.OnSendLogSuccess(a_Operation.getUserDataString());
			}
			else {
				sendSimplifiedLogToServer();
			}
		}
		
		else if(a_Operation == mSendSimplifiedLogOperation) {
			// A simplified success after a failed PUT is still reported as a failure of the
			// regular log, with the token in the message.
			if(mRegularLogSent) {
				mObserver.OnSendLogSuccess(a_Operation.getUserDataString());
			}
			else {
				mObserver.OnSendLogFailed(String.format(Utils.getResourceString("msgSendingDebugLogFailure"), token));
			}
		}
	}

	/**
	 * Only a 404 on the check, a 405 on the first directory step, PUT failure in simplified mode
	 * and simplified failures return early; every other failure ends in the empty-message
	 * OnSendLogFailed below.
	 */
	@Override
	public void OnHttpOperationFailed(HttpOperation a_Operation,
			BriaError a_Error) {
		if(a_Operation == mCheckLogDirOperation) {
			// A 404 means the directory is missing, so creation starts at the app level.
			if(a_Error.getStatus() == 404) {
				createLogDirLevel1();
				return;
			}
		}
		else if(a_Operation == mCreateLogDirOperation1) {
			if(a_Error.getStatus() == 405) { // 405 is treated as success
				createLogDirLevel2();
				return;
			}
		}
		else if(a_Operation == mSendLogOperation) {
			if(mSendSimplified) {
				// Recorded so the simplified upload's callbacks report that the regular log
				// failed.
				mRegularLogSent = false;
				sendSimplifiedLogToServer();
				return;
			}
		}
		else if(a_Operation == mSendSimplifiedLogOperation) {
			if(mRegularLogSent) {
				mObserver.OnSendLogFailed(String.format(Utils.getResourceString("msgSendingSimplifiedLogFailure"), token, a_Error.getStatus()));
				return;
			}
			else {
				mObserver.OnSendLogFailed(String.format(Utils.getResourceString("msgSendingBothLogsFailure"), token, a_Error.getStatus()));
				return;
			}
		}
		mObserver.OnSendLogFailed("");
	}
}

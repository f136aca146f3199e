/*
 * Logs the app in to a provisioning server and applies the settings and accounts it returns. A
 * login, a scheduled refresh or a forced reload each becomes a ProvRequest that an AsyncTask sends
 * to the server over HTTP and then parses off the main thread. The result is handled back on the
 * main thread: it may wait for license validation or for calls to end, and only then is
 * applyProvisioningData run. That step writes global settings, GUI visibilities, codec priorities
 * and account slots through one settings transaction, and schedules the next refresh. Observers
 * are told of login state changes and provisioning errors through fire methods, and the same
 * object also keeps onboarding data and cookies.
 */
package com.lanvino.common.controller.provisioning;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.provisioning.ccs.ProvisioningCcsMap;
import com.lanvino.common.controller.provisioning.ccs.ProvisioningCcsXmlHandler;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ECodecType;
import com.lanvino.common.controller.settings.branding.EGuiKeyType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EMediaType;
import com.lanvino.common.controller.settings.branding.ESipHeaderElem;
import com.lanvino.common.controller.settings.branding.ETravStrategy;
import com.lanvino.common.controller.settings.branding.ETravStrategyElem;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LicenseTracking;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.https.BriaSslCertValidationManager;
import com.lanvino.common.util.rogers.ProvisioningDecrypter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * Provisioning controller; it also observes the license controller and the phone controller,
 * attaching to each only while a request is waiting for that controller.
 */
public class ProvisioningCtrl extends RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions>
		implements ILicenseCtrlObserver, IPhoneCtrlObserver, IProvisioningCtrlActions {
	/**
	 * Log tag for every message this controller writes.
	 */
	private static final String PROV_TAG = "ProvisioningCtrl";
	/**
	 * Largest size of one chunk of the logged provisioning response, kept below the limit of a
	 * single log line.
	 */
	private static final int LOG_BUF_SIZE = 4000;
	
	private IController mController;
	private ISettingsCtrlActions mSettingsCtrl;
	private IAccountsCtrlActions mAccountsCtrl;
	private ILicenseCtrlActions mLicenseCtrl;
	
	/**
	 * Created with no arguments, so it is bound to the looper of the thread that builds this
	 * controller, and refresh tasks run on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The single pending refresh task; it is kept so that logOut and the next scheduleRefresh can
	 * remove it from the handler.
	 */
	private Runnable mProvRefreshTask;	
	/**
	 * Current login state, reported to observers through fireOnLoginStateChanged each time it
	 * changes.
	 */
	private EProvisioningLoginState mLoginState = EProvisioningLoginState.LoggedOut;
	
	private boolean mAutologinStarted = false;
	/**
	 * Set by logOut and cleared by a successful call to logIn, so that initializeGuiKeyMap does
	 * not log in again automatically after the user has logged out.
	 */
	private boolean mAutologinDisabled = false;
	
	/**
	 * The request most recently started; the license and phone callbacks continue whichever
	 * request this points to.
	 */
	private ProvRequest mCurrentProvRequest;
    /**
     * The request whose data was last applied; logLastProvisioningResponse prints its response
     * log.
     */
    private ProvRequest mLastFinishedProvRequest;
    /**
     * The last non-refresh request whose data was applied and committed.
     */
    private ProvRequest mLastLoginProvRequest;
	
	/**
	 * Maps provisioning names to settings and GUI keys; it is built in initializeGuiKeyMap, which
	 * must run before any response is parsed or applied.
	 */
	private ProvisioningMap mProvMap;
	
	/**
	 * Onboarding key/value pairs kept only in this object's memory; the map is created lazily on
	 * the first save.
	 */
	private Map<String, String> mCcsOnboardingData;
	
	/**
	 * Runs the network query and the parsing in doInBackground on a worker thread, and hands the
	 * same request to onPostExecute, which runs on the main thread.
	 */
	private class ProvAsyncTask extends AsyncTask<ProvRequest, Void, ProvRequest>
	{
		@Override
		protected ProvRequest doInBackground(ProvRequest... params)
		{
			// Fills in the request's response fields and flags, including the parsed data, before
			// it is returned to onPostExecute.
			queryProvisioningServer(params[0]);
			return params[0];
		}
		 
		@Override
		protected void onPostExecute(ProvRequest result)
		{
			// The settings and account work runs here because onPostExecute is called on the main
			// thread.
			handleProvisioningResponse(result);
		}
	}
	
	/**
	 * Stages of a request. Only WaitingLiceseVerification and WaitingCallEnd are read back, by the
	 * license and phone callbacks, to decide whether to resume mCurrentProvRequest.
	 */
	private enum EProvRequestState {
		Pending, ContactingProvServer, ParsingProvResponse, WaitingLiceseVerification, WaitingCallEnd, ApplyingProvData, Finished
	}
	
	/**
	 * Input and result of one provisioning exchange; its fields are filled in stage by stage as it
	 * moves from query to parse, handling and apply.
	 */
	public class ProvRequest
	{
		public EProvRequestState state;
		public boolean isRefresh;
		public String serverUrl;
		public String username;
		public String password;
		public String requestXml;
		
		/**
		 * Full response body, including unmasked password values; it is what gets parsed.
		 */
		public String responseData;
		/**
		 * Response body split into chunks of about LOG_BUF_SIZE characters, with password values
		 * masked, kept for logging again later.
		 */
		public ArrayList<String> responseDataLog;
		/**
		 * Stays 0 if no response code was read; getResponseCode can also give -1, which the
		 * handler treats as a connection failure.
		 */
		public int httpResponseCode;
        /**
         * Wall-clock time in milliseconds when the last response code was read.
         */
        public long provisioningResponseTime;
		/**
		 * Set when a non-retryable exception ends the query; in that case the response is not
		 * parsed.
		 */
		public boolean httpException;
		public boolean xmlParsingException;
		public boolean licenseVerificationError;
		public boolean refreshScheduled;
		
		public ProvisioningData provisioningData;
		
		public ProvRequest()
		{
			state = EProvRequestState.Pending;
			isRefresh = false;
			serverUrl = "";
			username = "";
			password = "";
			requestXml = "";
			responseData = "";
			responseDataLog = new ArrayList<String>();
			httpResponseCode = 0;
			provisioningResponseTime = 0;
			httpException = false;
			xmlParsingException = false;
			licenseVerificationError = false;
			refreshScheduled = false;
			provisioningData = null;
		}
	}
	
	/**
	 * Keeps the collaborating controllers; nothing is started until initializeGuiKeyMap is called.
	 */
	public ProvisioningCtrl
	(
		IController aController,
		ISettingsCtrlActions aSettingsCtrl,
		IAccountsCtrlActions aAccountsCtrl,
		ILicenseCtrlActions aLicenseCtrl
	)
	{
		mController = aController;
		mSettingsCtrl = aSettingsCtrl;
		mAccountsCtrl = aAccountsCtrl;
		mLicenseCtrl = aLicenseCtrl;
	}
	
	/**
	 * Builds the provisioning name map from the given GUI keys, then starts an automatic login if
	 * auto-login is on, it was not disabled by logOut, a password is remembered, and username,
	 * password and URL are all non-empty.
	 */
	@Override
	public void initializeGuiKeyMap(Map<String, IGuiKey> provGuiKeysMap)
	{
		mProvMap = new ProvisioningCcsMap(provGuiKeysMap);
		
		// mAutologinDisabled is only true after logOut, so a logout stops auto-login from running
		// again in this controller instance.
		if (mSettingsCtrl.getBool(ESetting.ProvisioningAutoLogin) && (mAutologinDisabled == false))
		{
			String username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
			String serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
			String refreshUrl = mSettingsCtrl.getStr(ESetting.ProvisioningRefreshUrl);
			
			// A stored refresh URL takes priority over the login URL. For example, if the refresh
			// URL is set from an earlier response, auto-login contacts that URL instead of the URL
			// the user typed in.
			if((null != refreshUrl) && (!refreshUrl.trim().isEmpty()))
			{
				Log.d(PROV_TAG, "Using RefreshUrl for login: " + refreshUrl);
				serverUrl = refreshUrl;
			}
			else
			{
				Log.d(PROV_TAG, "RefreshURL is empty!");
			}
		    boolean RememberPassword = mSettingsCtrl.getBool(ESetting.ProvisioningRememberPassword);
        	if(username != null && 
        	   username.length() > 0 && 
        	   password != null && 
        	   password.length() > 0 && 
        	   serverUrl != null && 
        	   serverUrl.length() > 0 &&
        	   RememberPassword)
        	{
	        	// mAutologinStarted is only set here and cleared in logOut.
	        	mAutologinStarted = true;
	        	logIn(username, password, serverUrl);
        	}
		}
	}
	
	
	/**
	 * Starts a non-refresh request. An empty or null password makes this do nothing at all, with
	 * no state change and no event.
	 */
	public void logIn(String username, String password, String serverUrl)
	{
		// Only the password is checked here; an empty username or URL still sends a request, and
		// it fails later in the query.
		if(password != null && password.length() != 0 )
		{
			mLoginState = EProvisioningLoginState.TryingToLogin;
			fireOnLoginStateChanged(mLoginState);
	
			ProvRequest provRequest = new ProvRequest();
			provRequest.isRefresh = false;
			provRequest.username = username;
			provRequest.password = password;
			provRequest.serverUrl = serverUrl;
			startProvisioningRequest(provRequest);
			
			// A login done by hand turns auto-login back on after an earlier logOut.
			mAutologinDisabled = false;
		}
	
	}
	
	/**
	 * Stores the login data and starts the login.
	 * @param username username
	 * @param password password
	 * @param serverUrl server URL
	 * @param rememberLoginData indicates whether to save the login credentials.
	 */
	@Override
	public void logIn(String username, String password, String serverUrl, boolean rememberLoginData){
		// Store the login data if Remember Me is checked.
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		// Username and password are stored in both branches; only the remember flag and the stored
		// server URL differ between them.
		if (rememberLoginData)
		{
			transaction.set(ESetting.ProvisioningUsername,username);
			transaction.set(ESetting.ProvisioningPassword,password);
			transaction.set(ESetting.ProvisioningRememberPassword, true);
			transaction.set(ESetting.ProvisioningServerUrl, serverUrl);
		}
        // When remember me is off, the server URL is reset to its default value
        else
        {
            transaction.set(ESetting.ProvisioningUsername,username);
            transaction.set(ESetting.ProvisioningPassword,password);
            transaction.set(ESetting.ProvisioningRememberPassword, false);
            // The login below still uses the URL passed in, even though the default URL is what
            // gets stored.
            transaction.set(ESetting.ProvisioningServerUrl, mSettingsCtrl.getDefaultValues()
                    .getStr(ESetting.ProvisioningServerUrl));

        }
		// Committed before the request starts, so a refresh scheduled later reads these same
		// credentials from settings.
		transaction.commitUpdates();
		logIn(username, password, serverUrl);			
		
	}
	
	/**
	 * Logs in again with the stored credentials, but only when the push registered flag is set and
	 * all three stored values are non-empty.
	 */
	@Override
	public void logInPush() {
    	if(mSettingsCtrl.getBool(ESetting.PushRegistered)){
    		String username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
    		String password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
    		String serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
    		if(username != null && 
    	       username.length() > 0 && 
    	       password != null && 
    	       password.length() > 0 && 
    	       serverUrl != null && 
    	       serverUrl.length() > 0){
    			logIn(username, password, serverUrl);
    		}    		    		
    	}
 	
	}
	
	/**
	 * Cancels any pending refresh, unregisters all accounts, tells observers, and blocks
	 * auto-login from starting again until logIn is called.
	 */
	@Override
	public void logOut()
	{
		mAutologinStarted = false;

		// Without this the refresh task could fire after logout and log the user in again.
		if (mProvRefreshTask != null)
			mHandler.removeCallbacks(mProvRefreshTask);
		
		// Read before the state changes, because it decides whether cookies and the HTTP cache are
		// cleared.
		boolean wasLoggedIn = (EProvisioningLoginState.LoggedIn == mLoginState);
		mLoginState = EProvisioningLoginState.LoggedOut;
		// Only unregisters the accounts; the provisioned accounts stay in settings.
		mAccountsCtrl.unregisterAllAccounts();
		// Cookies and the HTTP cache are cleared only when the user was logged in.
		if(wasLoggedIn)
		{
			
			CookieUtils.removeAllCookies();
			HttpRequestManager.getInstance(mController).clearCache();
		}
		// With push enabled, the push server URL is cleared so no push target is left after
		// logout.
		if(mSettingsCtrl.getBool(ESetting.FeaturePush)){
			mSettingsCtrl.set(ESetting.PushServerUrl, "");
		}
		fireOnLoginStateChanged(mLoginState);
		
		// Set after the event fires, so observers reacting to LoggedOut do not set it back to
		// false.
		mAutologinDisabled = true;	
	}
	
	@Override
	public EProvisioningLoginState getLoginState()
	{
		return mLoginState;
	}
	
	/**
	 * Makes this request the current one before the task starts, because the callbacks that resume
	 * a request read mCurrentProvRequest rather than the task's result.
	 */
	private void startProvisioningRequest(ProvRequest provRequest)
	{
		// A newer request replaces this field even while an older one is still waiting, so a
		// license or call-end callback then resumes the newer one.
		mCurrentProvRequest = provRequest;
		new ProvAsyncTask().execute(provRequest);
	}
	
	/**
	 * Runs on the AsyncTask worker thread. It tries at most five times, counting each redirect and
	 * each retryable failure. Example: a 503, then a 302, then a 200 uses three attempts. The
	 * response is parsed only when the final code is 200.
	 */
	private void queryProvisioningServer(ProvRequest provRequest)
	{
		Log.d(PROV_TAG, "queryProvisioningServer() called - " + provRequest.serverUrl);
		provRequest.state = EProvRequestState.ContactingProvServer;
		provRequest.responseData = "";
		
		boolean done = false;
		int num_attempts = 0;
		String serverUrl = provRequest.serverUrl;
			
		// Redirects also use up attempts, so a chain of five redirects ends the loop with a 3xx
		// code, and the request is then reported as not retrieved.
		while (!done && num_attempts < 5)
		{
			num_attempts ++;
			HttpURLConnection urlConnection = null;
			
			try 
        	{
				Log.d(PROV_TAG, "queryProvisioningServer - Sending provisioning request to: " + serverUrl);

				URL url = new URL(serverUrl);
				
				urlConnection = (HttpURLConnection) url.openConnection();
				// Applies the shared certificate validation before any request properties are set.
				BriaSslCertValidationManager.setGeneralCertValidation(urlConnection);
				// ProvisioningTimeoutSeconds is converted to milliseconds for the connect and read
				// timeouts.
				int timeout = mSettingsCtrl.getInt(ESetting.ProvisioningTimeoutSeconds) * 1000;
	
				// Redirects are followed by hand below, so that an HTTPS URL is never followed to
				// a non-HTTPS location.
				urlConnection.setInstanceFollowRedirects(false);
				urlConnection.setRequestProperty("User-Agent", LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent)));
				
				Log.d(PROV_TAG, "follow redirects " + urlConnection.getInstanceFollowRedirects());
	
				// Server type 1 uses HTTP Basic authentication through a helper that may return a
				// different connection object; every other type uses the XML POST login below.
				if (mSettingsCtrl.getInt(ESetting.ProvisioningServerType) == 1)
				{
					// Authentication using HTTP Basic Authentication
					urlConnection = HttpBasicUtility.handleHttpAuthentication(urlConnection, provRequest.username, provRequest.password, "GET",
																	timeout, LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent)), true, false, null);
				}
				else
				{
					// The timeouts are set only in this branch; in the Basic branch the timeout is
					// passed to the helper.
					urlConnection.setRequestMethod("POST");
					urlConnection.setConnectTimeout(timeout);
					urlConnection.setReadTimeout(timeout);
		
					// With header authentication on, the credentials are also sent as a Basic
					// Authorization header together with a challenge cookie, in addition to being
					// in the XML body.
					if(mSettingsCtrl.getBool(ESetting.ProvisioningServHttpAuth))
					{
						// Use header for authentication
						urlConnection.setRequestProperty("Cookie", "SMCHALLENGE=YES");
						// Base64 of "username:password" with NO_WRAP, so the header value has no
						// line breaks.
						urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((provRequest.username + ":" + provRequest.password).getBytes(), Base64.NO_WRAP));
					}
		
					// Generate and send Provisioning XML request
					urlConnection.setDoOutput(true);
					urlConnection.setRequestProperty("Content-Type", "text/xml");
					
					// The request XML is stored on the request, so it can be inspected after the
					// exchange.
					provRequest.requestXml = generateProvRequestXml(provRequest.username, provRequest.password);
					// The non-greedy regex replaces each password attribute value with asterisks
					// in the log only; the XML that is sent is not changed.
					Log.d(PROV_TAG, "Provisioning Request:\n"+provRequest.requestXml.replaceAll("password=\"(.*?)\"", "password=\"**********\""));
		
					// Fixed-length mode needs the byte count of the body rather than the character
					// count, and the same getBytes() encoding is used for the write below.
					urlConnection.setFixedLengthStreamingMode(provRequest.requestXml.getBytes().length);
					OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
					out.write(provRequest.requestXml.getBytes());
					out.flush();
					out.close();
				}
				
				// For a POST this call sends the request; a failure here goes to the catch block
				// like any other I/O error.
				provRequest.httpResponseCode = urlConnection.getResponseCode();
                // The time is recorded for each response, so after redirects it is the time of the
                // last response.
                provRequest.provisioningResponseTime = System.currentTimeMillis();
				// Only a 200 ends the loop with data; other 2xx codes fall through every branch
				// and the loop tries again.
				if (provRequest.httpResponseCode == HttpURLConnection.HTTP_OK)
				{
					done = true;
	
					// Read returned provisioning data
					BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					StringBuilder sbResponseXml = new StringBuilder(LOG_BUF_SIZE);
					StringBuilder sbLogBuf = new StringBuilder(LOG_BUF_SIZE);
					
					Log.d(PROV_TAG, "[Provisioning Response]: " + provRequest.serverUrl);
					
					String line;
					while((line = in.readLine()) != null)
					{
						// Each run of four spaces becomes a tab, which shortens the text stored
						// and logged.
						line = line.replaceAll("    ", "\t");
						sbResponseXml.append(line);
						sbResponseXml.append("\n");
						
						// Masking happens after the line has been added to the response buffer, so
						// the parsed data keeps the real password and only the log copy is masked.
						if (line.contains("name=\"password\"") || line.contains("name=\"provisionPassword\""))
						{
							int valueStartPos = line.indexOf("value=\"");
							if (valueStartPos != -1)
							{
								// Moves past the 7 characters of `value="`. For example, `<d
								// name="password" value="abc"/>` is logged as `<d name="password"
								// value="*****"/>`.
								valueStartPos += 7;
								int valueEndPos = line.indexOf("\"", valueStartPos);
								if (valueEndPos != -1)
									line = line.substring(0, valueStartPos) + "*****" + line.substring(valueEndPos);							
							}
						}
						
						// The chunk is flushed before it would pass LOG_BUF_SIZE. With 3990
						// characters buffered and a 20-character line, the 3990 are logged and
						// saved, and the line starts a new chunk.
						if ((sbLogBuf.length() + line.length()) > LOG_BUF_SIZE)
						{
							String logStr = sbLogBuf.toString();
							provRequest.responseDataLog.add(logStr);
							Log.d(PROV_TAG, logStr);
							sbLogBuf = new StringBuilder(LOG_BUF_SIZE);
						}
						sbLogBuf.append(line);
						sbLogBuf.append("\n");
					}
					in.close();
					// Flushes the last partial chunk, so every line of the response is in
					// responseDataLog.
					if (sbLogBuf.length() > 0)
					{
						String logStr = sbLogBuf.toString();
						provRequest.responseDataLog.add(logStr);
						Log.d(PROV_TAG, logStr);
					}
					
					// Set only on a 200 response; in every other case the responseData stays the
					// empty string set above.
					provRequest.responseData = sbResponseXml.toString();
				}
				else if (provRequest.httpResponseCode >= HttpURLConnection.HTTP_MULT_CHOICE && provRequest.httpResponseCode < HttpURLConnection.HTTP_BAD_REQUEST)
				{	// Check for redirect
					// A 3xx answer keeps the loop going with the resolved Location as the next
					// URL.
					done = false;
					String newLocation = urlConnection.getHeaderField("Location");
					Log.d(PROV_TAG, "Got redirection to " + newLocation);
					// Location is resolved against the current URL, so a relative value such as
					// "/prov" keeps the current host and scheme before the scheme is compared.
					if (newLocation != null && "https".equalsIgnoreCase(url.getProtocol())
							&& !"https".equalsIgnoreCase(new URL(url, newLocation).getProtocol()))
					{
						Log.e(PROV_TAG, "queryProvisioningServer - Redirection from HTTPS to a non-HTTPS location is not followed.");
						done = true;
					}
					else
					{
						// With no Location header the next URL is null, and the next attempt then
						// goes to the catch block.
						serverUrl = (newLocation != null) ? new URL(url, newLocation).toString() : newLocation;
					}
				}
				else if (provRequest.httpResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
				{
					/* Check for temporary errors: server unavailable, not found, request timeout. */
					if (provRequest.httpResponseCode != HttpURLConnection.HTTP_NOT_FOUND &&
							provRequest.httpResponseCode != HttpURLConnection.HTTP_CLIENT_TIMEOUT &&
							provRequest.httpResponseCode != HttpURLConnection.HTTP_UNAVAILABLE)
					{
						/* Do not retry for all other errors. */
						done = true;
					}
				}
			} catch (Exception e)
			{
				Log.d(PROV_TAG, e.getClass().toString());
				
				// Only EOFException and SSLException, matched by their text, are retried; they
				// still count toward the five attempts.
				if (e.toString().contains("EOFException") || e.toString().contains("SSLException"))
				{	/* Retry on these errors. */
					Log.d(PROV_TAG, "queryProvisioningServer - Closing connection.");
					urlConnection.disconnect();
					continue;
				}
				else
				{
					Log.e(PROV_TAG, "queryProvisioningServer - Error performing HTTP post request: " + e);
					// Any other exception stops the query with no parse; the handler then reports
					// it as a connection or network error.
					provRequest.httpException = true;
					return;
				}
			}
			// Each connection is closed before the next attempt opens a new one.
			Log.d(PROV_TAG, "queryProvisioningServer - Closing connection.");
			urlConnection.disconnect();
		}

		// Leaves responseData empty and provisioningData null, so the handler must check the code
		// before it reads the parsed data.
		if (provRequest.httpResponseCode != HttpURLConnection.HTTP_OK)
		{
			Log.e(PROV_TAG, "queryProvisioningServer - Unable to retrieve provisioning data, server status code = " + provRequest.httpResponseCode);
			return;
		}
		
		// Parsing runs here on the worker thread, so the main thread gets a request that is
		// already parsed.
		parseProvisioningResponse(provRequest);
	}
	
	/**
	 * Builds the XML login body with the credentials, the device, OS, locale, language, a hashed
	 * device ID, the service provider ID, the build version and the device type.
	 */
	private String generateProvRequestXml(String username, String password)
	{
		String spId = mSettingsCtrl.getStr(ESetting.ProvisioningSPID);
		// Phone and tablet builds identify themselves with different type values.
		String s = Utils.isTabletApp() ? "android.tablet" : "android.phone";
		String lang = mController.getContext().getResources().getConfiguration().locale.getLanguage();
		String locale = mController.getContext().getResources().getConfiguration().locale.toString();
		
		StringBuffer sb = new StringBuffer(200);

		// Values are HTML-encoded
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<cpc_mobile version=\"1.0\">\n");
		sb.append(" <login\n");
		sb.append("   user=\"");	sb.append(TextUtils.htmlEncode(username));	sb.append("\"\n");
		sb.append("   password=\"");	sb.append(TextUtils.htmlEncode(password));	sb.append("\"\n");
		sb.append("   man=\"Android\"\n");
		sb.append("   device=\"");	sb.append(TextUtils.htmlEncode(Utils.getDeviceModel()));	sb.append("\"\n");
		sb.append("   os=\"");	sb.append(TextUtils.htmlEncode(Utils.getDevice().getFirmwareVersion()));	sb.append("\"\n");
		// Locale and language are inserted without HTML encoding, unlike the other attributes.
		sb.append("   loc=\""+locale+"\"\n");
		sb.append("   lang=\""+lang+"\"\n");
		// The raw device ID is never sent; only its SHA-1 hash, HTML-encoded, goes in the request.
		sb.append("   uuid=\"");	sb.append(TextUtils.htmlEncode(Utils.sha1hash(Utils.getDeviceId())));	sb.append("\"\n");
		sb.append("   spid=\"");	sb.append(TextUtils.htmlEncode(spId));	sb.append("\"\n");
		sb.append("   build=\"");	sb.append(TextUtils.htmlEncode(Utils.getFullVersion()));	sb.append("\"\n");
		sb.append("   type=\""+TextUtils.htmlEncode(s)+"\"\n");
		sb.append(" />\n");
		sb.append("</cpc_mobile>\n");

		return sb.toString();
	}
	
	/**
	 * Fills provRequest.provisioningData from the response XML through the SAX handler, using
	 * mProvMap to map names. On any failure it sets xmlParsingException.
	 */
	private void parseProvisioningResponse(ProvRequest provRequest)
	{
		String responseData = provRequest.responseData;
		
		if(mSettingsCtrl.getBool(ESetting.FeatureProvisioningDecryption))
		{
			// When this feature is on, the body is decrypted using the username before it is
			// parsed; the stored responseData stays as it was received.
			responseData = ProvisioningDecrypter.decrypt(responseData, provRequest.username);
		}
		
		try {
			provRequest.state = EProvRequestState.ParsingProvResponse;
			// The data object is created before parsing starts, so after a failed parse it may
			// hold partial data; only the exception flag marks it as unusable.
			provRequest.provisioningData = new ProvisioningData();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Do not resolve external entities in the server response
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			ProvisioningCcsXmlHandler provHandler = new ProvisioningCcsXmlHandler(mProvMap, provRequest.provisioningData, mSettingsCtrl);
			xr.setContentHandler(provHandler);
			// The bytes are taken as UTF-8, which matches the encoding declared in the request
			// XML.
			sp.parse(new ByteArrayInputStream(responseData.getBytes("UTF-8")), provHandler);
		
		} catch (Exception e) 
		{
			// The exception is logged together with the message, and the failure is shown only
			// through the flag.
			Log.e(PROV_TAG, "parseProvisioningResponse - XML Parsing Exception.", e);
			provRequest.xmlParsingException = true;
		}		
	}
	
	/***
	 * This function handles completion of provRequest for login and for refresh request.
	 * If there is established call, then this function just returns, and handling of
	 * provisioningResponse will be delayed until call will be ended. 
	 * @param provRequest
	 */
	private void handleProvisioningResponse(ProvRequest provRequest)
	{
		// Runs on the main thread after the query, and again from OnPhoneStateChanged once a call
		// ends.
		Log.d(PROV_TAG, "handleProvisioningResponse called.");
		IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
		mSettingsCtrl.startUpdateTransaction();

		// Stays true unless a call is in progress; when false, nothing else in this method runs.
		boolean applyProvDataImmediately = true;
		
		// With a call active, the request waits and OnPhoneStateChanged later calls this method
		// again with mCurrentProvRequest.
		if (phoneCtrl.getEvents().getCallCount() > 0)
		{	// Call is in progress. Do not apply settings while call in progress.
			// Delay applying actions.
			applyProvDataImmediately = false;
			// Attaches as a phone observer for exactly one callback; OnPhoneStateChanged detaches
			// again on its first event.
			phoneCtrl.getObservable().attachObserver(this);
			provRequest.state = EProvRequestState.WaitingCallEnd;
		}
		
		if (applyProvDataImmediately)
		{
			// It is either login operation ( initial or refresh ) which is success or failure
			// or it is refresh (not login) operation which is failed...
			if (provRequest.httpResponseCode != HttpURLConnection.HTTP_OK || provRequest.httpException || provRequest.xmlParsingException)
			{	// HTTP or XML Parsing error
				// With provisioning-once on, a failed request while accounts exist and the stored
				// copy of the credentials matches the current credentials reports SikpReLoginError
				// and returns. The login state and the existing accounts are left as they are.
				if(mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce))
				{						
					if(mAccountsCtrl.getAccounts().size() > 0)
					{
						// The Stored* values are written only after a successful login that needed
						// no license check, further down in this method.
						if(mSettingsCtrl.getStr(ESetting.StoredProvisioningUsername).equals(mSettingsCtrl.getStr(ESetting.ProvisioningUsername))
							&&
							mSettingsCtrl.getStr(ESetting.StoredProvisioningPassword).equals(mSettingsCtrl.getStr(ESetting.ProvisioningPassword)))
						{							
							ProvisioningError error = new ProvisioningError(EProvisioningError.SikpReLoginError);
							fireOnProvisioningError(error);
							return;
						}
					}
				}
				
				/*
				 * This checks if the login expire grace period is set and has not yet expired.
				 */
				long now = new Date().getTime();
				// An absolute expiry time in milliseconds, set in applyProvisioningData as now
				// plus the grace period; 0 means no grace period.
				long loginExpiration = mSettingsCtrl.getLong(ESetting.ProvisioningLoginExpiration);
			
			
				// Example: a 3600-second grace period applied at time T keeps failures from
				// logging the user out until T + 3,600,000 ms.
				if((loginExpiration > 0) && loginExpiration > now)
				{
					/*
					 * The grace period has not elapsed - we stay logged in.
					 */
					
					if(mLoginState != EProvisioningLoginState.LoggedIn)
					{
						// An initial login that fails within the grace period still moves to
						// LoggedIn and reinitialises accounts from the settings already stored.
						mLoginState = EProvisioningLoginState.LoggedIn;
						fireOnLoginStateChanged(mLoginState);
						// we need an accounts event as this may have been initial login
						mAccountsCtrl.reInit();
					}
					
					// Uses the refresh time already stored, because this failed response has no
					// data to apply.
					scheduleRefresh(mSettingsCtrl);
				}
				else
				{	/*
					 * - The grace period has expired or is not set, so if it was a refresh - then we
					 * 		should logout as the credentials are no longer valid.
					 *  - If it was not a refresh - it was an initial login so we should
					 * 		allow them to retry it.
					 */
					 
					if(provRequest.isRefresh &&
							 mSettingsCtrl.getBool(ESetting.ProvisioningLogoutOnRefreshFailure) == false)
					{	// Ignore refresh failure if it is not initial login and
						// provisioningLogoutOnRefreshFailure is set to false.
						// Continue using last provisioned values.
					
						scheduleRefresh(mSettingsCtrl);
						// The login state and accounts are left unchanged, and the refresh
						// scheduled above will try again.
						return;
					}
					
					// Errors are checked in order: parse failure, then connection failure, then
					// HTTP status. Each case sends exactly one error before the logout below.
					if (provRequest.xmlParsingException) {
						ProvisioningError error = new ProvisioningError(EProvisioningError.ErrorParsingProvResponse);
						fireOnProvisioningError(error);
					}										
					else if (provRequest.httpException || provRequest.httpResponseCode < 0)
					{	// Check for network connection status
						// A connection error with no network at all is reported as no
						// connectivity, so that it is not taken for a server problem.
						if (mController.getNetworkCtrl().getEvents().getConnectionStatus() == INetworkCtrlObserver.EConnType.None)
						{	// No network connection.
							ProvisioningError error = new ProvisioningError(EProvisioningError.NoNetworkConnectivity);
							fireOnProvisioningError(error);							
						} else {
							ProvisioningError error = new ProvisioningError(EProvisioningError.ErrorContactingProvServer);
							fireOnProvisioningError(error);
						}
					}
					else
					{
						
						// 401 means the credentials were rejected; every other non-200 status is
						// reported as unable to retrieve the data.
						if(provRequest.httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
						{    // Trying to login with invalid credentials.
							ProvisioningError error = new ProvisioningError(EProvisioningError.Unauthorized);
							fireOnProvisioningError(error);
						}
						else
						{
						    ProvisioningError error = new ProvisioningError(EProvisioningError.UnableToRetreiveProvData);
							fireOnProvisioningError(error);                            
						}
					}
					// Every failure path that reaches this line ends in a full logout, including a
					// refresh when logout-on-refresh-failure is on.
					logOut();
				}
			}
			else
			{	// Check loginSuccess data in Provisioning data
				// A 200 response can still be refused by the server in its login response; in that
				// case the server's error text is passed to the observers and the user is logged
				// out.
				if (!provRequest.provisioningData.getLoginResponse().success)
				{	// Error processing login request on server.
					ProvisioningError error = new ProvisioningError(EProvisioningError.ProvLoginError);
					error.setErrorMsg(provRequest.provisioningData.getLoginResponse().errorText);
					fireOnProvisioningError(error);
					logOut();
				}
				else
				{	// Check if server returned new license key. 
					// The license key that comes back in the login response.
					String provLicenseKey = provRequest.provisioningData.getLoginResponse().licenseKey;

					// The key in use now; a refresh that returns the same key skips validation.
					String oldLicenseKey = mSettingsCtrl.getStr(ESetting.BaseEnteredKey);
					// For the base license type tested here, a new key must be validated first,
					// and the data is applied in onRequestedLicenseVerified1. Example: an initial
					// login always validates, while a refresh with the unchanged key goes straight
					// to apply.
					if ((LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eCounterpath) &&
						!(provRequest.isRefresh && provLicenseKey.equals(oldLicenseKey)))
					{	// Need validate new License key. Verification must be done before provisioning data is applied.
						// This state is what onRequestedLicenseVerified1 checks before it resumes
						// mCurrentProvRequest.
						provRequest.state = EProvRequestState.WaitingLiceseVerification;
						mLicenseCtrl.setUserPortionAor(provRequest.username);
						mLicenseCtrl.setMaximumSubscribers(provRequest.provisioningData.getLoginResponse().maximumSubscribers);
						mLicenseCtrl.setKeySourceUrl(provRequest.serverUrl);
						// Attached before validateLicense is called, so the callback is not missed
						// if the result comes back at once.
						mController.getLicenseCtrl().getObservable().attachObserver(this);
						mLicenseCtrl.validateLicense(ELicenseType.eBaseLicense, provLicenseKey);
					}
					else
					{	// No license validation needed.
						// Saves the credentials as the stored copy; a later failed request
						// compares against it when deciding on SikpReLoginError.
						if(mSettingsCtrl.getBool(ESetting.FeatureProvisioningOnce))
						{
							SettingsCtrl.SettingsUpdateTransaction t = mSettingsCtrl.startUpdateTransaction();
							t.set(ESetting.StoredProvisioningUsername, mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
							t.set(ESetting.StoredProvisioningPassword, mSettingsCtrl.getStr(ESetting.ProvisioningPassword));
							t.commitUpdates();
						}
						// Runs at once, because no call is active on this path.
						applyProvisioningData(provRequest);
						// License tracking runs only for a login, not for a refresh, and only when
						// that feature is on.
						if(mSettingsCtrl.getBool(ESetting.FeatureLicenseTracking) && !provRequest.isRefresh)
						{
							LicenseTracking.trackLicense(provLicenseKey, mSettingsCtrl, mAccountsCtrl);
						}
					}
				}
			}
		}			
	}
	
	/***
	 * This function assumes, that no established calls is present, and apply new provisioning data and accounts.
	 * After a successful login operation we are moving into LoggedIn state, otherwise a provisioning error is reported.
	 * @param provRequest
	 */
	private void applyProvisioningData(ProvRequest provRequest)
	{
		// Must run with no call active. Everything goes into a single transaction that is
		// committed only if provisionAccounts returns Success, so nothing is stored on a failure.
		Log.d(PROV_TAG, "applyProvisioningData called.");
		provRequest.state = EProvRequestState.ApplyingProvData;
		ProvisioningData provData = provRequest.provisioningData;
		// Later reads of transaction values in this method see the values already set in it, such
		// as the grace period and the SIP timers.
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
	
		// Each login response field is written only when it is present, so elements missing from
		// the response keep their earlier values.
		if (provData.getLoginResponse().logoutOnRefreshFailure != null)
			transaction.set(ESetting.ProvisioningLogoutOnRefreshFailure, provData.getLoginResponse().logoutOnRefreshFailure);			
	
		if (provData.getLoginResponse().refreshTimeValue != null)
			transaction.set(ESetting.ProvisioningRefreshTimeValue, provData.getLoginResponse().refreshTimeValue);
	
		if (provData.getLoginResponse().refreshUrl != null)
			transaction.set(ESetting.ProvisioningRefreshUrl, provData.getLoginResponse().refreshUrl);
	
		if (provData.getLoginResponse().loginExpirationGracePeriod != null)
			transaction.set(ESetting.ProvisioningLoginExpireGracePeriod, Integer.parseInt(provData.getLoginResponse().loginExpirationGracePeriod));
		
		// Read back from the transaction, so the new grace period is used if present, and the
		// stored one otherwise.
		int gracePeriod = transaction.getInt(ESetting.ProvisioningLoginExpireGracePeriod);
		if(gracePeriod > 0)
		{
			// Calculate the expiration date
			Date now = new Date();
			// Example: a grace period of 3600 gives an expiry of now + 3,600,000 ms.
			// handleProvisioningResponse compares this expiry with the time of each failure.
			Date gracePeriodExpire = new Date(now.getTime() +  gracePeriod * 1000 /* milliseconds */);
			transaction.set(ESetting.ProvisioningLoginExpiration, gracePeriodExpire.getTime());
		}
		else
		{
			// 0 means reset the grace period.
			transaction.set(ESetting.ProvisioningLoginExpiration, 0);
		}
		
		// The value has the form name=value. For example, "X-Foo=bar" stores X-Foo as the name and
		// bar as the value.
		if(provData.getLoginResponse().additionalFromParam.length() != 0)
		{
			 // input is name=value
			StringTokenizer tok = new StringTokenizer(provData.getLoginResponse().additionalFromParam, "=");
			transaction.set(ESetting.SipAditionalFromName, tok.nextToken());
			transaction.set(ESetting.SipAditionalFromValue, tok.nextToken());
		}
		
		// SipCustomHeaders is one global setting, so with several accounts the list of the last
		// account in the loop is the one kept.
		for(ProvisioningData.AccountData accData: provData.getAccounts())
		{
			List<Map<ESipHeaderElem, String>> customSipHeaderList = new ArrayList<Map<ESipHeaderElem,String>>();
			for(ProvisioningData.AccountData.CustomSipHeader header : accData.customSipHeaderList)
			{
				customSipHeaderList.add(header.getMap());
			}
			
			transaction.set(ESetting.SipCustomHeaders, customSipHeaderList);
		}
	
		ProvisioningData.CoreData coreData = provData.getCoreData();
		
		boolean travStrategyElemInResponse = false;
		// The settings that make up a traversal strategy; if any of them is provisioned, the
		// strategy setting is worked out again below.
		Set<ESetting> travStrategySettings = ETravStrategyElem.getAllSettingsSet();
		for(ProvisioningData.Data data: coreData.data)
		{
			// Names that have no setting in mProvMap are skipped without notice.
			ESetting setting = mProvMap.getSetting(data.name);
			if(setting != null)
			{
				transaction.set(setting, data.value);
				//Look for StrategyElem in data, it needs to generate strategy from it
				if(travStrategySettings.contains(setting)){
					travStrategyElemInResponse = true;
				}
				if(setting.getName() == ESetting.VerifyTlsCert.getName()){
					// For VerifyTlsCert, the value just written is read back and negated, so the
					// stored value is the opposite of the one provisioned.
					transaction.set(ESetting.VerifyTlsCert, !transaction.getBool(ESetting.VerifyTlsCert));
				}
			}
		}
		if(travStrategyElemInResponse){
			// The first strategy matching the new values is stored; if none matches, the strategy
			// becomes Custom.
			Set<ETravStrategy> strategies = ETravStrategy.determineStrategy(transaction);
			if(strategies.size() > 0){
				transaction.set(ESetting.NetworkTravStrategy, strategies.iterator().next());
			}else{
				transaction.set(ESetting.NetworkTravStrategy, ETravStrategy.Custom);
			}
		}
	
		// Set when at least one DNS server name maps to a setting; it decides whether the
		// DnsServers GUI group is hidden below.
		boolean mHideDnsServers = false;
		for(ProvisioningData.DnsServer dnsServer: coreData.dnsServers)
		{
			ESetting setting = mProvMap.getSetting(dnsServer.name);
			if(setting != null)
			{
				mHideDnsServers = true;
				transaction.set(setting, dnsServer.value);
			}
		}
	
		// Codec priorities customization. Codec with bigger priority is chosen.
		Map<ECodecType, Integer> cellCodecPriorities = transaction.getMap(ESetting.CodecPrioritiesCell, ECodecType.class, Integer.class);
		// All four priority maps start from the values already in the transaction, so codecs
		// missing from the response keep their priorities.
		Map<ECodecType, Integer> wifiCodecPriorities = transaction.getMap(ESetting.CodecPrioritiesWifi, ECodecType.class, Integer.class);
		
		Map<ECodecType, Integer> cellVideoCodecPriorities = transaction.getMap(ESetting.VideoCodecPrioritiesCell, ECodecType.class, Integer.class);
		Map<ECodecType, Integer> wifiVideoCodecPriorities = transaction.getMap(ESetting.VideoCodecPrioritiesWifi, ECodecType.class, Integer.class);
		
		// Explicit priorities are stored as 300 plus the provisioned value. For example, priority
		// 5 becomes 305.
		int base = 300;
		// Codecs with priority 0 get values counting down from 300, in the sorted order, and this
		// counter is shared by all four maps. For example, three such codecs get 300, 299 and 298.
		int tmpCodecPriority = 300;
		int newPrio;
		// Sorts in the reverse of the Codec type's natural order, so the order of codecs with
		// priority 0 decides their countdown values.
		Collections.sort(coreData.codecs, Collections.reverseOrder());
		for(ProvisioningData.Codec codec: coreData.codecs)
		{
			ESetting setting = mProvMap.getSetting(codec.name);
			if(setting != null)
			{
				ECodecType codecType = ECodecType.getCodecType(setting);
				// G729 without its license is always stored as disabled, whatever the response
				// says.
				if( codecType == ECodecType.G729 &&
						   !mLicenseCtrl.isLicensed(ELicenseType.eG729License) )
				{
					transaction.set(setting, false);
					Log.d(PROV_TAG, "applyProvisioningData - codec " + setting.getName() + " - licence failed, forcing disable.");
				}
				else
				{
					transaction.set(setting, codec.enabled);
					Log.d(PROV_TAG, "applyProvisioningData - codec "+ setting.getName() + " = " + codec.enabled);
				}
				
				// Priority 0 is a marker that the codec gets the next countdown value below, not a
				// real priority.
				if ((codec.priority == 0))
				{
					newPrio = 0;
				}
				else
				{
					newPrio = base+codec.priority;
				}
				
				// add codec only if media type match ECodecType
				if(codecType.getMediaType()==EMediaType.Audio){

					// Whether the setting belongs to Wi-Fi or to cellular chooses the map; codecs
					// that are neither audio nor video change no map.
					if(ECodecType.isWifi(setting))
					{
						if (newPrio == 0)
						{
							// The counter is lowered only after it has been used.
							wifiCodecPriorities.put(codecType, tmpCodecPriority);
							tmpCodecPriority--;
						}
						else
						{
							wifiCodecPriorities.put(codecType, newPrio);
						}
					}
					else
					{
						if (newPrio == 0)
						{
							cellCodecPriorities.put(codecType, tmpCodecPriority);
							tmpCodecPriority--;
						}
						else
						{
							cellCodecPriorities.put(codecType, newPrio);
						}
					}
				} else if(codecType.getMediaType()==EMediaType.Video){
				
					if(ECodecType.isWifi(setting))
					{
						if (newPrio == 0)
						{
							wifiVideoCodecPriorities.put(codecType, tmpCodecPriority);
							tmpCodecPriority--;
						}
						else
						{
							wifiVideoCodecPriorities.put(codecType, newPrio);
						}
					}
					else
					{
						if (newPrio == 0)
						{
							cellVideoCodecPriorities.put(codecType, tmpCodecPriority);
							tmpCodecPriority--;
						}
						else
						{
							cellVideoCodecPriorities.put(codecType, newPrio);
						}
					}
				}
			}
		}
		// The maps are written back even when no codec was provisioned, which stores the values
		// they started with.
		transaction.set(ESetting.CodecPrioritiesCell, cellCodecPriorities);
		transaction.set(ESetting.CodecPrioritiesWifi, wifiCodecPriorities);
		transaction.set(ESetting.VideoCodecPrioritiesCell, cellVideoCodecPriorities);
		transaction.set(ESetting.VideoCodecPrioritiesWifi, wifiVideoCodecPriorities);
		
		// App data is written only when its name maps to a setting. The same entries are also read
		// by key further down for account fields.
		for(Map.Entry<String, ProvisioningData.Data> entry: provData.getAppData().entrySet())
		{
			ProvisioningData.Data data = entry.getValue();
			ESetting setting = mProvMap.getSetting(data.name);
			if(setting != null)
			{
				transaction.set(setting, data.value);
				
				// As with VerifyTlsCert, the CallRecordingEnabled value just written is read back
				// and negated.
				if(setting.getName() == ESetting.CallRecordingEnabled.getName()){
					transaction.set(ESetting.CallRecordingEnabled, !transaction.getBool(ESetting.CallRecordingEnabled));
				}
			}
		}
		
		for(ProvisioningData.Data data: provData.getGuiBehaviours())
		{
			ESetting setting = mProvMap.getSetting(data.name);
			// FeatureHideAddAccountButton is never changed by GUI behaviour data.
			if(setting != null && setting != ESetting.FeatureHideAddAccountButton) 
			{
				transaction.set(setting, data.value);
			}
		}
	
		for(ProvisioningData.Data data: provData.getGuiData())
		{
			ESetting setting = mProvMap.getSetting(data.name);
			if(setting != null)
			{
				transaction.set(setting, data.value);
			}
		}
		for(ProvisioningData.Data data: provData.getLdapData())
		{
			ESetting setting = mProvMap.getSetting(data.name);
			if(setting != null)
			{
				transaction.set(setting, data.value);
			}
		}
		
		/***
		 * GUI Visibilities
		 */
		Map<String, EGuiVisibility> guiVisibilities = transaction.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class); 
		// Collects the elements of four fixed global views, so that their hidden and read-only
		// flags can be merged into the global visibility map.
		ArrayList<ProvisioningData.GuiElement> guiElements = new ArrayList<ProvisioningData.GuiElement>();
		
		// A view that is missing from the response comes back as null and adds no elements.
		ProvisioningData.GuiView gvPreferences = provData.getGuiView("GuiViewPreferences");
		ProvisioningData.GuiView gvAdvanced = provData.getGuiView("GuiViewAdvanced");
		ProvisioningData.GuiView gvLdap = provData.getGuiView("GuiViewLdapSettings");
		ProvisioningData.GuiView gvVoiceMail = provData.getGuiView("GuiViewVoiceMail");

		if(gvPreferences != null)
			guiElements.addAll(gvPreferences.elements);
		if(gvAdvanced != null)
			guiElements.addAll(gvAdvanced.elements);
		if(gvLdap != null)
			guiElements.addAll(gvLdap.elements);
		if(gvVoiceMail != null)
			guiElements.addAll(gvVoiceMail.elements);

		// Elements whose names do not map to a GUI key are ignored.
		for(ProvisioningData.GuiElement elem: guiElements)
		{
			IGuiKey guiKey = mProvMap.getGuiKey(elem.name);
			if(guiKey != null){
				// The branding visibility is the base, and the element's hidden and read-only
				// flags, when present, override it.
				EGuiVisibility vis = determineVisibility(guiVisibilities.get(guiKey.getName()), 
														 mSettingsCtrl.getBranding().getGuiVisibility(guiKey),
														 elem.hidden, 
														 elem.readonly);
				if(vis != null)
				{
					guiVisibilities.put(guiKey.getName(), vis);
				}
			}
		}
		
		// Sets the visibility of whole views that are not account related. An explicit hidden flag
		// chooses Hidden or Enabled; without one the branding value is used, and Enabled when
		// branding has none.
		for(ProvisioningData.GuiView gv: provData.getGuiViews())
		{
			IGuiKey guiKey = mProvMap.getGuiKey(gv.mapName);
			
			// Account-related views are skipped here, because applyGuiViewToAccTemplate applies
			// them per template.
			if(guiKey != null && guiKey.getType() != EGuiKeyType.AccountRelatedGroupKey &&
				guiKey.getType() != EGuiKeyType.AccountRelatedPrefKey )
			{
				if(gv.hidden != null)
				{
					if(gv.hidden)
						guiVisibilities.put(guiKey.getName(), EGuiVisibility.Hidden);
					else
						guiVisibilities.put(guiKey.getName(), EGuiVisibility.Enabled);
				}
				else
				{
					// Read from branding rather than from the transaction, so an earlier
					// provisioned visibility for this view is reset when the response gives no
					// hidden flag.
					EGuiVisibility vis = mSettingsCtrl.getBranding().getGuiVisibilities().get(guiKey.getName());
					if (vis == null)
						vis = EGuiVisibility.Enabled;

					guiVisibilities.put(guiKey.getName(), vis);	
				}
			}
		}
		// DnsServers is set on every apply, so a response without DNS servers shows the group
		// again.
		if(mHideDnsServers){
			guiVisibilities.put("DnsServers", EGuiVisibility.Hidden);
		}else{
			guiVisibilities.put("DnsServers", EGuiVisibility.Enabled);
		}
		
		// All visibility changes above are collected in one map and written once.
		transaction.set(ESetting.GuiVisibilities, guiVisibilities);
		
		
		/******
		 * Account templates processing
		 */
		applyGuiViewToAccTemplate(provData.getGuiView("GuiViewAccount"), mSettingsCtrl.getGenericTemplate(EAccountType.Sip), false);
		// The generic SIP template takes the account view visibilities for both adding and
		// editing.
		applyGuiViewToAccTemplate(provData.getGuiView("GuiViewAccountAdvanced"), mSettingsCtrl.getGenericTemplate(EAccountType.Sip), false);
		applyGuiViewToAccTemplate(provData.getGuiView("GuiViewAccountFeatures"), mSettingsCtrl.getGenericTemplate(EAccountType.Sip), false);
		
		// Each branded SIP template gets the provider views; the ...Edit views change only the
		// edit visibility.
		for(AccTemplate accBrandingTemplate: mSettingsCtrl.getAccountTemplates(EAccountType.Sip, EAccTemplateType.Branded))
		{		
			applyGuiViewToAccTemplate(provData.getGuiView("GuiViewAccountProvider"), accBrandingTemplate, false);
			applyGuiViewToAccTemplate(provData.getGuiView("GuiViewAccountProviderEdit"), accBrandingTemplate, true);

			applyGuiViewToAccTemplate(provData.getGuiView("GuiViewAccountAdvanced"), accBrandingTemplate, false);
			applyGuiViewToAccTemplate(provData.getGuiView("GuiViewAccountAdvancedPrviderEdit"), accBrandingTemplate, true);
		}
		
		
		// Runs after the templates are updated, and pushes branding visibilities onto the accounts
		// that already exist.
		VisibilitiesHelper.forceVisibilitiesFromBrandingOnAllExistingAccounts(transaction, mSettingsCtrl);
		
		ArrayList<AccTemplate> provAccountTemplates = new ArrayList<AccTemplate>();
		for(ProvisioningData.AccountData provAccount: provData.getAccounts())
		{

			// XMPP accounts are dropped unless the IMPS feature is enabled.
			if(mSettingsCtrl.checkAppFeature(ESetting.FeatureImps) == false && provAccount.getAccountType() == EAccountType.Xmpp){
				continue;
			}
			
			// Each provisioned account starts as a copy of the branding generic template for its
			// type, marked Provisioned so that a later provisionAccounts can replace it.
			AccTemplate provAccTemplate = new AccTemplate(mSettingsCtrl.getBranding().getGenericTemplate(provAccount.getAccountType()));
			provAccTemplate.setTemplateType(EAccTemplateType.Provisioned);
			provAccTemplate.initGuiKeyMap(mSettingsCtrl.getBranding().getGuiKeyMap());
				
			// An existing account with the same type, domain and username is merged. Its values
			// seed the template and provisioned data then overrides them, and the old account is
			// removed so that it is not duplicated.
			Account matchingAcc = mAccountsCtrl.getMatchingAccount(provAccount.getAccountType(), provAccount.getDomain(), provAccount.getUsername());
			if(matchingAcc != null)
			{
				// When the response has a rules list, the account's old dial plan rules are
				// cleared before its values are copied, so the provisioned rules replace them.
				if(provAccount.rulesListExist)
				{
					matchingAcc.clearDialPlanRules();
				}
					
				matchingAcc.copyValuesToTemplate(provAccTemplate);
				mAccountsCtrl.removeAccount(matchingAcc);
			}
			 
			for(ProvisioningData.Data data: provAccount.data)
			{
				// A name can map to an account setting, which goes to the account, or to a global
				// setting, which is carried in the template.
				Object setting = mProvMap.get(data.name);
				if(setting != null)
				{
					if(setting instanceof EAccSetting)
						provAccTemplate.set((EAccSetting) setting, data.value);
					else if(setting instanceof ESetting)
						provAccTemplate.setGlobal((ESetting) setting, data.value);
				}
			}
			
			// These fixed app-data keys are copied into every provisioned account, not only into
			// one.
			ProvisioningData.Data mobileDnSettingData = provData.getAppData().get("AppData/SopiClient_mobileDN");
			if(mobileDnSettingData != null)
			{
				provAccTemplate.set(EAccSetting.GenbandMobileDn, mobileDnSettingData.value);
			}
			ProvisioningData.Data mobileDataCallingModeData = provData.getAppData().get("AppData/SopiClient_mobileDataCallingMode");
			if(mobileDataCallingModeData != null)
			{
				provAccTemplate.set(EAccSetting.GenbandMobileDataCallingMode, mobileDataCallingModeData.value);
			}
			ProvisioningData.Data presenceModeData = provData.getAppData().get("AppData/SopiClient_presenceMode");
			if(presenceModeData != null)
			{
				provAccTemplate.set(EAccSetting.GenbandPresenceMode, presenceModeData.value);
			}
			ProvisioningData.Data presenceListUriData = provData.getAppData().get("AppData/SopiClient_presenceListUri");
			if(presenceListUriData != null)
			{
				provAccTemplate.set(EAccSetting.GenbandPresenceListUri, presenceListUriData.value);
			}
			ProvisioningData.Data imMessageModeData = provData.getAppData().get("AppData/SopiClient_imMessageMode");
			if(imMessageModeData != null)
			{
				provAccTemplate.set(EAccSetting.GenbandIMMessageMode, imMessageModeData.value);
			}
			ProvisioningData.Data imMessageKeyData = provData.getAppData().get("AppData/SopiClient_imMessageKey");
			if(imMessageKeyData != null)
			{
				provAccTemplate.set(EAccSetting.GenbandImMessageKey, imMessageKeyData.value);
			}
			// Rule names are looked up as account settings only; unknown rules are skipped.
			for(ProvisioningData.AccountData.Rule rule: provAccount.rules)
			{
				EAccSetting setting = mProvMap.getAccSetting(rule.name);
				if(setting != null)
				{
					provAccTemplate.set(setting, rule.value);
				}
			}
			// Provisioned-account views set both the add and the edit visibility on this template.
			applyGuiViewToAccTemplate(provData.getGuiView("GuiViewAccountProvisioned"), provAccTemplate, false);
			applyGuiViewToAccTemplate(provData.getGuiView("GuiViewAccountAdvancedProvisioned"), provAccTemplate, false);
			applyGuiViewToAccTemplate(provData.getGuiView("GuiViewAccountFeaturesProvisioned"), provAccTemplate, false);
			
			provAccountTemplates.add(provAccTemplate);
		}
		
		// Runs before scheduleRefresh and the commit, so any SIP timer still 0 at that point gets
		// its default.
		checkSipTimers(transaction);
		// Reads the refresh time from the uncommitted transaction, so a new value in this response
		// takes effect at once.
		scheduleRefresh(transaction);
		
		provRequest.state = EProvRequestState.Finished;
		// Recorded before the commit, so it also points at a request whose accounts failed to
		// apply.
		mLastFinishedProvRequest = provRequest;
	
		// With removeNonProvisioned set, every existing account is dropped; otherwise only earlier
		// provisioned accounts are replaced.
		EAccountResult result = provisionAccounts(provAccountTemplates, provData.getRemoveNonProvisionedAccounts(), transaction);
		
		if(result != EAccountResult.Success)
		{
			Log.e(PROV_TAG, "Error while creating provisioned accounts: " + result.toString());
			ProvisioningError error = new ProvisioningError(EProvisioningError.RequiredFieldMissing);
			fireOnProvisioningError(error);
		}
		else
		{	
			// The only commit of this transaction; without it none of the values set above would
			// be stored.
			transaction.commitUpdates();
			// Only a login, not a refresh, changes the login state and reinitialises the accounts.
			if(!provRequest.isRefresh)
			{
                setLastLoginProvRequest(provRequest);
				mLoginState = EProvisioningLoginState.LoggedIn;
				fireOnLoginStateChanged(mLoginState);
				mAccountsCtrl.reInit();
			}
		}
	}
	
	/**
	 * Applies one view's visibilities to one account template; a null view does nothing. With
	 * onlyEditVisibility true, only the edit visibility changes and the add visibility is left
	 * alone.
	 */
	private void applyGuiViewToAccTemplate(ProvisioningData.GuiView gv, AccTemplate template, boolean onlyEditVisibility)
	{
		if(gv != null)
		{
			IGuiKey guiKey = mProvMap.getGuiKey(gv.mapName);
			if(guiKey != null)
			{
				// The hidden flag of the view itself is applied only for account-related keys; the
				// elements below are applied for any view key.
				if(guiKey.getType() == EGuiKeyType.AccountRelatedGroupKey || 
				   guiKey.getType() == EGuiKeyType.AccountRelatedPrefKey ){
					
					if( gv.hidden != null)
					{
						EGuiVisibility vis;
						if(gv.hidden)
							vis = EGuiVisibility.Hidden;
						else
							vis = EGuiVisibility.Enabled;
								
						if(onlyEditVisibility)
						{
							template.setVisibilityForEdit(guiKey, vis);
						}
						else
						{
							template.setVisibility(guiKey, vis);
						}
					}
				}				
			}
				
			// Element names that do not map to a GUI key are skipped.
			for (ProvisioningData.GuiElement ge: gv.elements)
			{
				
				guiKey = mProvMap.getGuiKey(ge.name);
				if(guiKey != null)
				{
					Log.d(PROV_TAG, "guiKey.getName(): " + guiKey.getName());

						// The key's tag is the account setting the element controls; it is null
						// for elements that have no setting.
						EAccSetting setting = (EAccSetting)guiKey.getTag();
						
						//some elements has no setting
						if(guiKey != null && (setting == null || setting.getAccountTypes().contains(template.getAccountType())))
						{
							
							// The template's current edit visibility is the base, and the
							// element's flags override it.
							EGuiVisibility vis = determineVisibility(
								null, template.getVisibilityForEdit(guiKey.getName()), ge.hidden, ge.readonly); 

							if(vis != null)
							{
								template.setVisibilityForEdit(guiKey, vis);
							}
							
							
							// The add visibility is computed on its own from the template's
							// current add visibility, so the two can differ.
							if(!onlyEditVisibility)
							{
								vis = determineVisibility(
									null, template.getVisibilityForAdd(guiKey.getName()), ge.hidden, ge.readonly); 
	
								if(vis != null)
								{
									template.setVisibilityForAdd(guiKey, vis);
								}						
							}
						}
				}
			}
		}
	}
	
	/**
	 * Builds a visibility from hidden and read-only flags. Each flag comes from the default unless
	 * the matching argument is non-null. Example: default read-only and visible, hide=true and
	 * ro=null, gives hidden and read-only.
	 */
	private EGuiVisibility determineVisibility(EGuiVisibility oldVis,
			EGuiVisibility defaultVis,
			Boolean hide,
			Boolean ro)
	{
		boolean resultHidden = false;
		boolean resultReadonly = false;
		
		// With no default, both flags start as false.
		if(defaultVis != null){
			resultHidden = defaultVis.getHidden();
			resultReadonly = defaultVis.getReadonly();
		}
		
		if(hide != null){
			resultHidden = hide;
		}

		if(ro != null){
			resultReadonly = ro;
		}
		
		// EGuiVisibility.get combines the two flags into one value.
		EGuiVisibility result = EGuiVisibility.get(resultHidden, resultReadonly);
		
		return result;
	}
	
	/**
	 * Merges the provisioned templates into the account slots, within the MaxAccounts limit, and
	 * writes every slot into the transaction. This method returns Success on every path.
	 */
	private EAccountResult provisionAccounts(List<AccTemplate> provAccountTemplates, boolean removeNonProvisioned, SettingsCtrl.SettingsUpdateTransaction transaction)
	{
		Log.d(PROV_TAG, "provisionAccounts called.");
		
		ArrayList<Account> accounts = new ArrayList<Account>();
		ArrayList<Map<String, EGuiVisibility>> accountGuiVisibilities = new ArrayList<Map<String, EGuiVisibility>>();
		// Fills two parallel lists, so index i in both refers to the same account.
		readAccountsFromSettings(accounts, accountGuiVisibilities);
		int maxAccounts = mSettingsCtrl.getInt(ESetting.MaxAccounts);
		Log.d(PROV_TAG, "Max Accounts: " + maxAccounts);

		// Removes accounts from both lists together; i-- keeps the index on the element that moved
		// into the freed position.
		for(int i = 0; i < accounts.size(); i++)
		{
			Account acc = accounts.get(i);
			if(removeNonProvisioned || acc.getTemplateType() == EAccTemplateType.Provisioned)
			{
				accounts.remove(i);
				accountGuiVisibilities.remove(i);
				i--;
			}
		}
		
		// Example: MaxAccounts 3, two manual accounts kept and two templates, gives one new
		// account; the second template is dropped with a log message.
		for (AccTemplate accTemplate : provAccountTemplates)
		{
			if(accounts.size() >= maxAccounts)
			{
				Log.e(PROV_TAG, "provisionAccounts - max accounts reached.");
				break;
			}
			accTemplate.getStr(EAccSetting.AccountName);
			
			// Each new account takes its settings from the template, including the values merged
			// from a matched account.
			Account newAccount = new Account(accTemplate);
			accounts.add(newAccount);
			// Only the edit visibilities are saved per account, keyed by GUI key name.
			Map<IGuiKey, EGuiVisibility> visibilities = accTemplate.getVisibilitiesForEdit();			
			Map<String, EGuiVisibility> accVis = new HashMap<String, EGuiVisibility>();
			for(Map.Entry<IGuiKey, EGuiVisibility> entry : visibilities.entrySet())
			{
				accVis.put(entry.getKey().getName(), entry.getValue());
			}
			accountGuiVisibilities.add(accVis);
		}
		
		// Goes into the caller's transaction, which commits it.
		writeAccountsToSettings(accounts, accountGuiVisibilities, transaction);
		return EAccountResult.Success;
	}
	
	/**
	 * Reads slots Account0, Account1 and so on up to MaxAccounts, and stops at the first empty
	 * slot, so the accounts are packed from slot 0.
	 */
	private void readAccountsFromSettings(ArrayList<Account> accounts, 
							              ArrayList<Map<String, EGuiVisibility>> accountGuiVisibilities)
	{
		accounts.clear();
		accountGuiVisibilities.clear();
		
		int maxAccounts = mSettingsCtrl.getInt(ESetting.MaxAccounts);
		for(int i = 0; i < maxAccounts; i++)
		{
			String accSettingName = "Account" + i;
			String guiVisSettingName = accSettingName + "_GuiVisibilities";
			
			// valueOf throws if no setting exists for this index, so MaxAccounts must not go
			// beyond the defined slot settings.
			ESetting accSetting = ESetting.valueOf(accSettingName);
			ESetting guiVisSetting = ESetting.valueOf(guiVisSettingName);
			
			Map<EAccSetting, SimpleSettingValue> accSettings = mSettingsCtrl.getMap(accSetting, EAccSetting.class, SimpleSettingValue.class);
			// A null map marks the end of the stored accounts; slots after a gap are not read.
			if(accSettings == null)
				break;
			
			Map<String, EGuiVisibility> guiVisibilities = mSettingsCtrl.getMap(guiVisSetting, String.class, EGuiVisibility.class);
			
			accounts.add(new Account(accSettings));
			accountGuiVisibilities.add(guiVisibilities);
		}
	}
	
	/**
	 * Writes one account per slot from 0 and clears every later slot up to MaxAccounts, so no
	 * removed account is left in a higher slot.
	 */
	private void writeAccountsToSettings(ArrayList<Account> accounts, 
                                         ArrayList<Map<String, EGuiVisibility>> accountGuiVisibilities,
                                         SettingsCtrl.SettingsUpdateTransaction transaction)
	{
		int maxAccounts = mSettingsCtrl.getInt(ESetting.MaxAccounts);
		for(int i = 0; i < maxAccounts; i++)
		{
			String accSettingName = "Account" + i;
			String guiVisSettingName = accSettingName + "_GuiVisibilities";
			
			ESetting accSetting = ESetting.valueOf(accSettingName);
			ESetting guiVisSetting = ESetting.valueOf(guiVisSettingName);
			
			if(i < accounts.size())
			{
				transaction.set(accSetting, accounts.get(i).getAccountSettings());
				transaction.set(guiVisSetting, accountGuiVisibilities.get(i));				
			}
			else
			{
				// Setting a slot to null clears both the account and its visibilities.
				transaction.set(accSetting, (Map)null);
				transaction.set(guiVisSetting, (Map)null);
			}
		}
	}
	
	/**
	 * Takes any settings source, so it can read an uncommitted transaction or the committed
	 * settings. The refresh time is either whole seconds or a daily time of hh:mm:ss.
	 */
	private void scheduleRefresh(ISettings<ESetting> settings)
	{
		// An empty or missing value schedules nothing, and any earlier task stays in place.
		String refreshTimeStr = settings.getStr(ESetting.ProvisioningRefreshTimeValue);
		if(refreshTimeStr != null && refreshTimeStr.length() != 0)
		{
			long delayMillis = -1;
			
			// A daily time is turned into seconds until its next occurrence, with borrows carried
			// from seconds to minutes to hours.
			if(refreshTimeStr.contains(":"))
			{	// Parse as hh:mm:ss
				try
				{
					Date now = new Date();
					Log.d(PROV_TAG, "now " + now);
					// Uses the default time zone of the device, so the refresh time is local time.
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
					String currentTimeString = sdf.format(now);
					Log.d(PROV_TAG, "currentTimeString " + currentTimeString);
					
					String[] parts = currentTimeString.split(":");
					Integer currentHour = Integer.parseInt(parts[0]);
					Integer currentMinute = Integer.parseInt(parts[1]);
					Integer currentSecond = Integer.parseInt(parts[2]);
					long delaySeconds;
					boolean borrowed = false;

					parts = refreshTimeStr.split(":");
					Integer refreshHour = Integer.parseInt(parts[0]);
					Integer refreshMinute = Integer.parseInt(parts[1]);
					Integer refreshSecond = Integer.parseInt(parts[2]);
					
					// Equal seconds also borrow. Example at 10:20:30 with a target of 11:00:00:
					// the seconds give 60 - 30 + 0 = 30, with a borrow.
					if(currentSecond.intValue() < refreshSecond.intValue())
					{
						delaySeconds = refreshSecond.intValue() - currentSecond.intValue();
					}
					else
					{
						// Continuing the example, the minutes, 20 compared with 0, add (60 - 20 +
						// 0 - 1) * 60 = 2340 and borrow again. The hours, 10 compared with 11, add
						// (11 - 10 - 1) * 3600 = 0, for a total of 2370 s, or 39 min 30 s.
						delaySeconds = 60 - currentSecond.intValue() + refreshSecond.intValue();
						borrowed = true;
					}

					// Minutes and hours are compared as Integer objects in the equality tests and
					// as int values in the less-than tests.
					if(currentMinute == refreshMinute)
					{
						if(borrowed)
							delaySeconds += (60 - currentMinute.intValue() + refreshMinute.intValue() - 1) * 60;
					}
					else if(currentMinute.intValue() < refreshMinute.intValue())
					{
						delaySeconds += (refreshMinute.intValue() - currentMinute.intValue() - (borrowed?1:0)) * 60;
						borrowed = false;
					}
					else
					{
						delaySeconds += (60 - currentMinute.intValue() + refreshMinute.intValue() - (borrowed?1:0)) * 60;
						borrowed = true;
					}

					if(currentHour == refreshHour)
					{
						if(borrowed)
							delaySeconds += (24 - currentHour.intValue() + refreshHour.intValue() - 1) * 60 * 60;
					}
					else if(currentHour.intValue() < refreshHour.intValue())
					{
						delaySeconds += (refreshHour.intValue() - currentHour.intValue() - (borrowed?1:0)) * 60 * 60;
					}
					else
					{
						delaySeconds += (24 - currentHour.intValue() + refreshHour.intValue() - (borrowed?1:0)) * 60 * 60;
					}
					
					// Any parse error leaves the delay at -1, so nothing is scheduled and the
					// invalid time is logged.
					delayMillis = delaySeconds * 1000;
					
				}catch (Exception e){}
			}
			else
			{	// Parse as seconds
				try
				{
					// A plain number is taken as seconds; for example, "3600" gives 3,600,000 ms.
					int refreshTimeSeconds = Integer.parseInt(refreshTimeStr);
					// The multiplication uses int arithmetic before the result is widened to long.
					delayMillis = refreshTimeSeconds * 1000;
				}
				catch (NumberFormatException e){}
			}
			
			// Only a positive delay schedules anything. The previous mProvRefreshTask is
			// removed before it is replaced, so logOut cancels the only pending task.
			if (delayMillis > 0)
			{
				// Credentials come from the same settings source, so they match what was just
				// applied or committed.
				final ProvRequest refreshRequest = new ProvRequest();
				refreshRequest.isRefresh = true;
				refreshRequest.username = settings.getStr(ESetting.ProvisioningUsername);
				refreshRequest.password = settings.getStr(ESetting.ProvisioningPassword);
				// The refresh URL is used first, and the login server URL only when the refresh
				// URL is empty or null.
				refreshRequest.serverUrl = settings.getStr(ESetting.ProvisioningRefreshUrl);
				
				if((null == refreshRequest.serverUrl) || (refreshRequest.serverUrl.equals("")))
				{
					refreshRequest.serverUrl = settings.getStr(ESetting.ProvisioningServerUrl);
				}
				
				if (mProvRefreshTask != null)
					mHandler.removeCallbacks(mProvRefreshTask);
				// The task goes through startProvisioningRequest, so a refresh becomes the current
				// request like any login.
				mProvRefreshTask = new Runnable() {
					@Override
					public void run() {
						startProvisioningRequest(refreshRequest);
					}
				};
				// A one-shot post; a successful refresh calls this method again through
				// applyProvisioningData, which keeps the cycle going.
				mHandler.postDelayed(mProvRefreshTask, delayMillis);
				Log.d(PROV_TAG, "Next provisioning refresh in " + (delayMillis / 1000) + " seconds");
			}
			else
			{
				Log.e(PROV_TAG, "Invalid refresh time: " + refreshTimeStr);
			}
		}
	}
	
	/**
	 * Starts a refresh at once. It is flagged as a refresh, so a failure follows the refresh rules
	 * and success does not change the login state.
	 */
	@Override
	public void forceReload() 
	{
		ProvRequest refreshRequest = new ProvRequest();
		refreshRequest.isRefresh = true;
		refreshRequest.username = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
		refreshRequest.password = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
		// Uses the login server URL, not the refresh URL that scheduled refreshes use.
		refreshRequest.serverUrl = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
		startProvisioningRequest(refreshRequest);
	}

	/**
	 * Prints again the masked chunks of the last applied response, only when provisioning is
	 * enabled.
	 */
	@Override
	public void logLastProvisioningResponse()
	{
		if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning) && mLastFinishedProvRequest != null && mLastFinishedProvRequest.responseDataLog != null)
		{
			Log.d(PROV_TAG, "[Last Acknowledged Provisioning Response]:\n");
			for (String logStr : mLastFinishedProvRequest.responseDataLog)
			{
				Log.d(PROV_TAG, logStr);
			}
		}
	}
	
	/**
	 * A timer value of 0 in the transaction is taken as unset and replaced with its default.
	 */
	private void checkSipTimers(SettingsCtrl.SettingsUpdateTransaction transaction)
	{
		if (transaction.getInt(ESetting.SipT1Timeout) == 0)
			transaction.set(ESetting.SipT1Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT1Timeout));
		if (transaction.getInt(ESetting.SipT2Timeout) == 0)
			transaction.set(ESetting.SipT2Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT2Timeout));
		if (transaction.getInt(ESetting.SipT4Timeout) == 0)
			transaction.set(ESetting.SipT4Timeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipT4Timeout));
		if (transaction.getInt(ESetting.SipTDTimeout) == 0)
			transaction.set(ESetting.SipTDTimeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipTDTimeout));
		if (transaction.getInt(ESetting.SipTCPConnectTimeout) == 0)
			transaction.set(ESetting.SipTCPConnectTimeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipTCPConnectTimeout));
		if (transaction.getInt(ESetting.SipTransactionTimeout) == 0)
			transaction.set(ESetting.SipTransactionTimeout, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipTransactionTimeout));
		if (transaction.getInt(ESetting.SipFailoverMinDelay) == 0)
			transaction.set(ESetting.SipFailoverMinDelay, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipFailoverMinDelay));
		if (transaction.getInt(ESetting.SipFailoverAdditionalRandomDelay) == 0)
			transaction.set(ESetting.SipFailoverAdditionalRandomDelay, mSettingsCtrl.getDefaultValues().getInt(ESetting.SipFailoverAdditionalRandomDelay));
	}

	/**
	 * Sends the new state to every provisioning observer through the base class.
	 */
	private void fireOnLoginStateChanged(final EProvisioningLoginState loginState)
	{
		notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {
			@Override
			public void execute(IProvisioningCtrlObserver a_observer) {
				a_observer.onProvisioningLoginStateChanged(loginState);
			}
		});
	}
	
	/**
	 * Sends one error to every provisioning observer.
	 */
	private void fireOnProvisioningError(final ProvisioningError error)
	{
		notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {
			@Override
			public void execute(IProvisioningCtrlObserver a_observer) {
				a_observer.onProvisioningError(error);
			}
		});
	}

	/**
	 * Resumes a request that waits for validation of its base license, and ignores other license
	 * types and requests in any other state.
	 */
	@Override
	public void onRequestedLicenseVerified1(ELicenseType eLicenseType, boolean bIsApproved, String reasonIfNotApproved, ELicenseVerificationError error) 
	{
		if (	(eLicenseType == ELicenseType.eBaseLicense) 
			&&	(mCurrentProvRequest.state == EProvRequestState.WaitingLiceseVerification)) 
		{
			// Detaches at once, because this controller only observes licenses while one
			// validation is pending.
			mController.getLicenseCtrl().getObservable().detachObserver(this);
			if (error == ELicenseVerificationError.eNone)
			{
				IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
				// The call count is checked again, because a call may have started during
				// validation; in that case applying waits for the call to end.
				if (phoneCtrl.getEvents().getCallCount() > 0)
				{
					phoneCtrl.getObservable().attachObserver(this);
					mCurrentProvRequest.state = EProvRequestState.WaitingCallEnd;
				}
				else 
				{
					applyProvisioningData(mCurrentProvRequest);
				}				
			} 
			else 
			{	// Error verifying key. Logging out
				// A failed validation flags the request, passes the error details to observers and
				// logs out.
				Log.e(PROV_TAG, "License verification error: " + error);
				mCurrentProvRequest.licenseVerificationError = true;
				ProvisioningError provError = new ProvisioningError(EProvisioningError.LicenseVerificationError);
				provError.setMoreDetails(error);
				fireOnProvisioningError(provError);
				logOut();
			}
		}
	}

	@Override
	public void onLicenseNotAllowed() {
	}

	/**
	 * Any phone state change detaches this observer; the request resumes only if it is still
	 * waiting for a call to end.
	 */
	@Override
	public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState) 
	{
		IRealCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents> phoneCtrl = mController.getPhoneCtrl();
		phoneCtrl.getObservable().detachObserver(this);
		
		// handleProvisioningResponse counts the calls again, and attaches this observer once more
		// if a call is still active.
		if (mCurrentProvRequest.state == EProvRequestState.WaitingCallEnd)
		{
			handleProvisioningResponse(mCurrentProvRequest); 

		}
	}

	@Override
	public void OnCallVideoStateChanged(CallData aCallData) {} 
	@Override
	public void OnDisplayMessage(String aMessage) {} 
	@Override
	public void OnDisplayMessage(String aMessage, ICallStateObserver.EMessageFormatHint aeMessageFromatHint) {} 
	@Override
	public void OnPktLossInfo(int aLossRatio) {}
	@Override
	public void OnPoorNetworkQuality(boolean poor) {}
	@Override
	public void OnNewCommLog(ICommLog aCommLog) {}
	@Override
	public void OnWiredHeadsetStateChanged(boolean aAttached ) {}
	@Override
	public void OnMissedCall() {}
	@Override
	public void OnGoodQualityProven() {} 
	@Override
	public void OnManualHandoff(boolean cellMode) {}
	@Override
	public void shutDown() throws Throwable {}
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRCtrl) {} 
	@Override
	public IProvisioningCtrlActions getEvents() {return this;}

	@Override public void OnPowerManagerActivate(){}
	@Override public void OnPowerManagerDeactivate(){}
	@Override public void OnKeyguardEnable(){}
	@Override public void OnKeyguardDisable(){}

    @Override
    public void onNoAudioFix(CallData aCallData, INetworkCtrlObserver.EConnType aConnType) 
    {  
    }

	@Override
	public void OnBringGuiToForegroundDueToIncomingCall() 
	{
	}

	/**
	 * Stores an onboarding value in memory; a second save with the same key replaces the value.
	 */
	@Override
	public void saveCcsOnboardingData(String aKey, String aValue) 
	{
		if(mCcsOnboardingData == null)
		{
			mCcsOnboardingData = new HashMap<String, String>();
		}
		mCcsOnboardingData.put(aKey, aValue);
	}

	/**
	 * Returns null both before any value has been saved and for a key that is not present.
	 */
	@Override
	public String getCcsOnboardingData(String key) 
	{
		return mCcsOnboardingData == null ? null : mCcsOnboardingData.get(key);
	}

	@Override
	public String getCcsOnboardingURL() 
	{		
		return mSettingsCtrl.getStr(ESetting.UrlToOnboardingWebPage);
	}

	@Override
	public String getLocalConnectingPageName() {
		String fName = Utils.getResourceString("LocalConnectingHtmlPage");
		 
	    return fName;
		
	}

	@Override
	public String getLocalFailedToConnectPageName() {
		String fName = Utils.getResourceString("LocalFailedToConnectHtmlPage");

		return fName;
	}

	@Override
	public String getSavedCookies() {
		return mSettingsCtrl.getStr(ESetting.CcsOnboardingCookies);
		
	}

	/**
	 * Saves the cookies for the URL into settings. If none are found it creates the cookie manager
	 * and reads again, and it writes nothing when there are still none.
	 */
	@Override
	public void saveAllCookies(String URL, Context c) {
		String cookie = CookieUtils.getCookies(URL);
		if (cookie == null) {
			CookieUtils.createCookieManager(c);
			cookie = CookieUtils.getCookies(URL);
		}
		
		if (cookie != null) {
			mSettingsCtrl.set(ESetting.CcsOnboardingCookies, cookie);
		}
	}
	
	@Override
	public void removeAllCookies() {
		CookieUtils.removeAllCookies();
	}
	
	/**
	 * Restores the saved cookies for the URL and returns whether this worked. An empty saved value
	 * returns false and leaves the current cookies alone.
	 */
	@Override
	public boolean revertCookies(String URL, Context c) {
		String cookie = mSettingsCtrl.getStr(ESetting.CcsOnboardingCookies).trim();
		
		// If cookies empty - don't reverse to exclude removing current cookies
		if (cookie.length() > 0) {
			// If the first set fails, the cookie manager is created and the set is tried once
			// more, and that second result is returned.
			if	(!CookieUtils.setCookie(URL, cookie)) {
				CookieUtils.createCookieManager(c);
				return CookieUtils.setCookie(URL, cookie);
			}
			else {
				return true;
			}
		}
		return false;
	}

	@Override
	public void OnVQmonAlert(int problemType, int severity, int value, String summary) {}

	@Override
	public void OnVQmonServerPostFinished(boolean aSuccess, Exception e) {}

    @Override
    public ProvRequest getLastLoginProvRequest() {
        return mLastLoginProvRequest;
    }

    /**
     * Set from applyProvisioningData only after a login's data has been committed.
     */
    public void setLastLoginProvRequest(ProvRequest mLastLoginProvRequest) {
        this.mLastLoginProvRequest = mLastLoginProvRequest;
    }

    @Override
    public ProvRequest getLastFinishedProvRequest() {
        return mLastFinishedProvRequest;
    }

	/**
	 * Null until initializeGuiKeyMap has run.
	 */
	@Override
	public ProvisioningMap getProvMap() {
		return mProvMap;
	}

	@Override
	public void OnCallDataUpdated(CallData mCallData) {
	}

	@Override
	public void OnNativeCallTerminated() {
	}

	@Override
	public void onAudioStreamChanged(int aAudioStream) {
		
	}

	@Override
	public void onMicrophoneMuteChanged() {
		
	}

}

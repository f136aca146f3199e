/*
 * Wraps the Facebook SDK session. It logs in and out, fetches friends' status messages through FQL
 * queries and their profile pictures over HTTPS, caches the results in three maps keyed by friend
 * id, and opens a feed dialog that shares a store link. Each request method runs asynchronously,
 * then writes its map and fires a matching observer event, after which callers read the cached
 * value through the matching get method. Requests and cache getters first check isLoggedIn, which
 * also requires the FeatureFacebook setting. The class also implements its own observer interface,
 * whose handlers only log.
 */
package com.lanvino.common.controller.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.billing.EBillingType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Utils;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookController extends RCtrlBase<IFacebookCtrlObserver, IFacebookCtrlActions> implements IFacebookCtrlActions, IFacebookCtrlObserver
{
	/**
	 * Outcome passed to onFacebookPublishCompleted; createPublishDialog maps each dialog result to
	 * one of these four values.
	 */
	public static enum FacebookPublishState {SUCCESS, CANCELLED, CLOSED, ERROR};
	
	private final String LOG_TAG			= "FacebookController";
	/**
	 * Size at which getFriendProfilePicture empties the picture cache.
	 */
	private final int IMAGE_CACHE_SIZE		= 10;
	
	/**
	 * Packages probed by isFacebookAppInstalledReal; finding any one of them switches login to
	 * single sign-on.
	 */
	private final String[] PACKAGE_NAMES = new String[] {
        "com.facebook.android",
        "com.facebook.katana",
    };

    /**
     * Read permissions requested on every login.
     */
    private final String[] READ_PERMISSIONS = new String[] {
        "user_about_me",
        "user_status",
        "friends_about_me",
        "friends_status",
        "friends_online_presence",
        "read_stream",
    };
    
    private IController 				controller;
    private ISettingsCtrlActions		settingsController;
    
    private Session 									session;
    /**
     * Latest status per friend id; a value may be null when the last request found no usable
     * status or failed.
     */
    private Map<String, FacebookStatus> 				friendStatus;
    /**
     * Up to 15 statuses per friend id, replaced only when a request returns at least one non-empty
     * status.
     */
    private Map<String, List<FacebookStatus>> 			statusesById;
    /**
     * Pictures per friend id, including null after a failed download; emptied by clearMemory and
     * when it reaches IMAGE_CACHE_SIZE.
     */
    private Map<String, Bitmap>							friendPicture;
    private String										packageName;
    
    /**
     * The settings controller is looked up once here and kept for every later feature check.
     */
    public FacebookController(IController controller)
    {
        this.controller 	  = controller;
        this.settingsController = controller.getSettingsCtrl().getEvents();
        this.friendStatus 	  = new HashMap<String, FacebookStatus>();
        this.friendPicture 	  = new HashMap<String, Bitmap>();
        this.statusesById 	  = new HashMap<String, List<FacebookStatus>>();
        this.packageName 	  = controller.getContext().getPackageName();
    }

    @Override
	public void clearMemory()
    {
    	friendPicture.clear();
	}
    
	@Override
	public Session getSession()
	{
		//show that not-logged-in won't have a session
		return !isLoggedIn() ? null : session;
	}
    
    /**
     * Returns true as soon as getApplicationInfo finds any listed package; a NameNotFoundException
     * moves on to the next name, so none installed gives false.
     */
    private boolean isFacebookAppInstalledReal(Context context) 
	{
        boolean result = false;
        
        for (String packageName  : PACKAGE_NAMES) 
        {
            try 
            {
                context.getPackageManager().getApplicationInfo(packageName, 0);
                result = true;
                break;
            } 
            catch (PackageManager.NameNotFoundException e) {}
        }
        
        return result;
    }
	
	/**
	 * Reports true whatever the device holds; doLogin uses isFacebookAppInstalledReal instead.
	 */
	@Override
	public boolean isFacebookAppInstalled(Context context)
	{
		return true;
	}
	
	@Override
	public boolean isLoggedIn()
	{
		//first check feature flag...
		boolean featureEnabled = settingsController.getBool(ESetting.FeatureFacebook);
		// An open session is ignored while the FeatureFacebook setting is off, because requests
		// and getters test this.
		return featureEnabled && (session != null) && session.isOpened();
	}

	@Override
	public void doLogout()
	{
		doLogoutWithoutFiringEvent();
		fireOnFacebookLoginStateChanged();
	}
	
	/**
	 * Closes and forgets the session without notifying observers; doLogout calls this and then
	 * fires the login event.
	 */
	public void doLogoutWithoutFiringEvent()
    {
    	if (session != null)
    	{
    		// Makes this session the SDK's active one before clearing its token, then resets the
    		// active session to null so no closed session stays global.
    		Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
            session.close();
            Session.setActiveSession(null);
        }
        
        // Nulls the field even when it was already null, so isLoggedIn is false afterwards.
        session = null;
    }
	
	@Override
	public void doLogin(Activity activity) 
	{
		// When already logged in nothing happens and no event fires.
		if (!isLoggedIn())
		{
			Session.OpenRequest openRequest = new Session.OpenRequest(activity);
			
			if (openRequest != null) 
			{
	            openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);

	            // With the app present, login goes only through single sign-on; otherwise SSO is
	            // suppressed.
	            if(isFacebookAppInstalledReal(activity))
	                openRequest.setLoginBehavior(SessionLoginBehavior.SSO_ONLY);
	            else
					openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
	            
	            openRequest.setPermissions(Arrays.asList(READ_PERMISSIONS));
	            
	            openRequest.setCallback(
	            		new Session.StatusCallback()
						{
							@Override
							public void call(Session session, SessionState state, Exception exception) 
							{
								// Only an opened state stores the session and fires the login
								// event; a failure is only logged and fires nothing.
								if (session.isOpened()) 
								{
									FacebookController.this.session = session;

									Session.setActiveSession(session);
									
									fireOnFacebookLoginStateChanged();
								}
								else if (exception != null)
									Log.e("FacebookController", "FacebookController", exception);
							}
						}
			           );

				// The field holds the new, not-yet-opened session right away, so isLoggedIn stays
				// false until the callback sees it opened.
				session = new Session.Builder(activity).build();
				Session.setActiveSession(session);
				session.openForRead(openRequest);
			}
		}
	}
	
	@Override
	public void requestLastFriendStatus(final String friendId)
	{
		if (isLoggedIn())
		{
			// The friend id is quoted by toFqlString; up to 10 rows are asked for and the first
			// non-empty one is picked.
			String fql = "SELECT message, time FROM status WHERE uid = " + toFqlString(friendId) + " LIMIT 10";

			Bundle params = new Bundle();
			params.putString("q", fql);
			
			Request request = new Request(session, "/fql", params, HttpMethod.GET,
					new Request.Callback()
					{
						public void onCompleted(Response response)
						{
							FacebookStatus returnStatus = null;
							try
							{
								// A missing graph object or data array throws here and lands in
								// the catch, leaving returnStatus null.
								JSONObject data = response.getGraphObject().getInnerJSONObject();
								JSONArray jsonarr = data.getJSONArray("data");
								
								// take the first non-empty status
								for (int i = 0; i < jsonarr.length(); i++)
								{
									JSONObject statusObject = jsonarr.getJSONObject(i);
									String status = statusObject.getString("message");
									String timestamp = statusObject.getString("time");
									
									if (status != null && status.trim().length() != 0)
									{
										returnStatus = new FacebookStatus(status.trim(), timestamp);
										break;
									}
								}
							}
							catch (Exception e)
							{
								if (e != null)
									Log.e(LOG_TAG, e.getMessage(), e);
							}

							// Stores the result even when null, replacing any earlier status, and
							// fires the event in every case so observers stop waiting.
							friendStatus.put(friendId, returnStatus);
							
							fireOnFacebookFriendStatusChanged();
						}
					});
			
			request.executeAsync();
		}
	} 
	
	@Override
	public void requestFriendsStatuses(final String friendId, int howMany)
	{
		if (isLoggedIn())
		{
			// Caps the row count at 15: 20 becomes 15, while 15 or less, zero and negatives
			// included, pass through unchanged.
			howMany = (howMany > 15 ? 15 : howMany); //fetch only up to 15 latest statuses
			String fql = "SELECT message, time FROM status WHERE uid = " + toFqlString(friendId) + " LIMIT " + howMany;
			
			Bundle params = new Bundle();
			params.putString("q", fql);
			
			Request request = new Request(session, "/fql", params, HttpMethod.GET,
					new Request.Callback()
					{
						public void onCompleted(Response response)
						{
							List<FacebookStatus> returnStatuses = new ArrayList<FacebookStatus>();
							
							try
							{
								JSONObject data = response.getGraphObject().getInnerJSONObject();
								JSONArray jsonarr = data.getJSONArray("data");
								
								for (int i = 0; i < jsonarr.length(); i++)
								{
									JSONObject statusObject = jsonarr.getJSONObject(i);
									String status = statusObject.getString("message");
									String timestamp = statusObject.getString("time");
									
									// Blank and whitespace-only messages are dropped; kept ones
									// are trimmed.
									if (status != null && status.trim().length() != 0)
									{
										FacebookStatus goodOne = new FacebookStatus(status.trim(), timestamp);
										returnStatuses.add(goodOne);
									}
								}
							}
							catch (Exception e)
							{
								if (e != null)
									Log.e(LOG_TAG, e.getMessage(), e);
							}
							
							
							// An empty result keeps the previous list for this friend; the event
							// still fires either way.
							if (returnStatuses.size() > 0)
							{
								statusesById.put(friendId, returnStatuses);
							}
							
							fireOnFacebookFriendStatusesDelivered();
						}
					});
			
			request.executeAsync();
		}
	}
	
	/**
	 * Wraps a value in single quotes for an FQL literal, escaping backslashes before quotes so the
	 * backslashes added for quotes are not doubled; O'Brien becomes 'O\'Brien' and null becomes
	 * ''.
	 */
	private static String toFqlString(String value)
	{
		String text = (value == null) ? "" : value;
		return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}
	
	/**
	 * Reads only the cache filled by requestLastFriendStatus; null means not logged in, a null id,
	 * never requested, or nothing usable found.
	 */
	@Override
	public FacebookStatus getLastFriendStatus(String friendId)
	{
		FacebookStatus returnStatus = null;
		
		if (isLoggedIn())
			if (friendId != null)
				returnStatus = friendStatus.get(friendId);
		
		return returnStatus;
	}

	/**
	 * Returns the list cached by requestFriendsStatuses, or null when not logged in, the id is
	 * null or no non-empty list was stored yet.
	 */
	@Override
	public List<FacebookStatus> getFriendsStatuses(String friendId)
	{
		List<FacebookStatus> returnStatuses = null;
		
		if (isLoggedIn())
			if (friendId != null)
			{
				returnStatuses = statusesById.get(friendId);
			}
		
		return returnStatuses;
	}
	
	@Override
	public void requestFriendProfilePicture(final String friendId)
	{
		// The AsyncTask runs both HTTP calls on a background thread and delivers the bitmap in
		// onPostExecute on the UI thread.
		if (isLoggedIn())
			new AsyncTask<Void, Void, Bitmap>()
			{
				@Override
				protected Bitmap doInBackground(Void... params)
				{
					Bitmap returnImage	= null;
					
					try
					{
						// Checked again on the worker thread because a logout between scheduling
						// and running would make getSession return null.
						if (isLoggedIn())
						{
							String token 		= getSession().getAccessToken();
							
							// The first request returns JSON describing the picture; the second
							// fetches the image at the URL it names.
							URL url 			= new URL("https://graph.facebook.com/" + friendId + "/?fields=picture.type(large).width(500).height(500)&token=" + token);
							// If getPhotoUrlFromJsonUrl returns an empty string, new URL throws
							// MalformedURLException, which is swallowed and leaves the bitmap
							// null.
							URL urlImage		= new URL(getPhotoUrlFromJsonUrl(url));
							InputStream in 		= urlImage.openConnection().getInputStream();
							returnImage 		= BitmapFactory.decodeStream(in);
						}
					} 
					catch (MalformedURLException e) {} 
					catch (IOException e) {} 
					catch (Exception e) {} 
					
					return returnImage;
				}
				
				@Override
				protected void onPostExecute(Bitmap result)
				{
					// A failed download still stores null under this friend and fires the event.
					friendPicture.put(friendId, result);
					fireOnFacebookFriendPictureChanged();
				}
			}.execute();
	}
	
	/**
	 * Downloads the JSON at jsonUrl and returns picture.data.url from it; a read failure, empty
	 * body, missing key or blank URL gives an empty string.
	 */
	public String getPhotoUrlFromJsonUrl(URL jsonUrl)
	{
		String returnUrl	= "";
		String response 	= null;
		
		try
		{
			BufferedReader br=null;
			try
			{
				br = new BufferedReader(new InputStreamReader(jsonUrl.openStream()));
				StringBuilder sb = new StringBuilder();
		        String line;
		        // Lines are joined with newlines into one body for JSONObject to parse.
		        while ((line = br.readLine()) != null) { sb.append(line + "\n"); }
				response = sb.toString();
			} 
			catch (Exception e) {Log.w(LOG_TAG, "Facebook: getPhotoUrlFromJsonUrl() ", e);}
			finally {try{br.close();}catch(Exception e1){}}

			if (response != null && !response.trim().isEmpty())
			{
				JSONObject jsonOb = new JSONObject(response);
				jsonOb = jsonOb.getJSONObject("picture");
				jsonOb = jsonOb.getJSONObject("data");
				returnUrl = jsonOb.getString("url");
				
				// A null or blank URL is thrown so the catch below normalizes the return to an
				// empty string.
				if (returnUrl == null || returnUrl.trim().isEmpty())
					throw new Exception("The picture URL was empty.");
			}
		}
		catch (Exception e) {Log.w(LOG_TAG, "Error parsing JSON ", e); returnUrl = "";}
		
		return returnUrl;
	}
	
	/**
	 * Returns the cached picture and trims the cache: at IMAGE_CACHE_SIZE or more entries it is
	 * emptied and only the picture just read is put back. With 10 entries, reading a present
	 * picture leaves one entry; reading a missing one leaves none.
	 */
	@Override
	public Bitmap getFriendProfilePicture(String friendId)
	{
		Bitmap returnBitmap = null;
		
		if (isLoggedIn())
		{
			if (friendId != null)
				returnBitmap = friendPicture.get(friendId);
			
    		if (friendPicture.size() >= IMAGE_CACHE_SIZE)
    			friendPicture.clear();
    	
    		if (friendId != null && returnBitmap != null)
    		{
    			friendPicture.put(friendId, returnBitmap);
    		}
		}
		
		return returnBitmap;
	}
	
	@Override
	public void createPublishDialog(Activity activity)
	{
    	Bundle paramsBundle = new Bundle();
    	String url = "";
    	
    	// The shared link depends on billing type: a store URL resource for Amazon billing,
    	// otherwise another store URL resource followed by the app's package name.
    	if (BillingUtils.getBillingType() == EBillingType.Amazon)
    		url = Utils.getResourceString("tAmazonStoreUrl");
    	else
    		url = Utils.getResourceString("tGooglePlayUrl") + Utils.getPackageName();
    	
        paramsBundle.putString("description", Utils.getResourceString("tSocialMediaShareFacebookText"));
        paramsBundle.putString("link", url);
        
		// getSession yields null when not logged in, so the builder then receives a null session.
		WebDialog feedDialog = new WebDialog.FeedDialogBuilder(activity, getSession(), paramsBundle)
				.setOnCompleteListener(new WebDialog.OnCompleteListener()
				{
		            @Override
		            public void onComplete(Bundle values, FacebookException error)
		            { 
		                // No error with a post_id reports SUCCESS; no error without one reports
		                // CANCELLED; a FacebookOperationCanceledException reports CLOSED; any
		                // other error reports ERROR.
		                if (error == null)
		                {
		                	final String postId = values.getString("post_id");
		                	
		                    if (postId != null)
		                    {
		                    	//success
		                    	fireOnFacebookPublishCompleted(FacebookPublishState.SUCCESS);
		                    }
		                    else
		                    {
		                    	//cancelled
		                    	fireOnFacebookPublishCompleted(FacebookPublishState.CANCELLED);
		                    }
		                }
		                else if (error instanceof FacebookOperationCanceledException)
		                {
		                	//closed
		                	fireOnFacebookPublishCompleted(FacebookPublishState.CLOSED);
		                }
		                else 
		                {
		                	//error
		                	fireOnFacebookPublishCompleted(FacebookPublishState.ERROR);
		                }
		            }
		        }).build();

		feedDialog.show();
	}
	
	/**
	 * Shutdown hooks do nothing; the session and caches are not released here.
	 */
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {}

	@Override
	public void shutDown() throws Throwable {}

	/**
	 * The controller is its own actions object, so callers get this instance.
	 */
	@Override
	public IFacebookCtrlActions getEvents() { return this; }
	
	/**
	 * The controller's own observer handlers only write debug logs.
	 */
	@Override
	public void onFacebookLoginStateChanged()
	{
		Log.d("FacebookController", "Facebook Controller login state changed");
	}
	
	@Override
	public void onFacebookFriendStatusChanged()
	{
		Log.d("FacebookController", "Facebook Controller friend status changed");
	}
	
	@Override
	public void onFacebookFriendStatusesDelivered()
	{
		Log.d("FacebookController", "Facebook Controller friend's statuses delivered");
	}
	
	@Override
	public void onFacebookFriendPictureChanged()
	{
		Log.d("FacebookController", "Facebook Controller friend picture changed");
	}

	@Override
	public void onFacebookPublishCompleted(FacebookPublishState state)
	{
		Log.d("FacebookController", "Facebook Controller Facebook Publish completed");
	}
	
	/**
	 * Each fire method wraps one observer call in an INotificationAction and hands it to
	 * notifyObserver from the base class.
	 */
	private void fireOnFacebookLoginStateChanged()
	{
		notifyObserver(new INotificationAction<IFacebookCtrlObserver>()
		{
			@Override
			public void execute(IFacebookCtrlObserver observer) { observer.onFacebookLoginStateChanged(); }
		});
	}
	
	private void fireOnFacebookFriendStatusChanged()
	{
		notifyObserver(new INotificationAction<IFacebookCtrlObserver>()
		{
			@Override
			public void execute(IFacebookCtrlObserver observer) {observer.onFacebookFriendStatusChanged();}
		});
	}
	
	private void fireOnFacebookFriendStatusesDelivered()
	{
		notifyObserver(new INotificationAction<IFacebookCtrlObserver>()
		{
			@Override
			public void execute(IFacebookCtrlObserver observer) {observer.onFacebookFriendStatusesDelivered();}
		});
	}
	
	private void fireOnFacebookFriendPictureChanged()
	{
		notifyObserver(new INotificationAction<IFacebookCtrlObserver>()
		{
			@Override
			public void execute(IFacebookCtrlObserver observer) { observer.onFacebookFriendPictureChanged(); }
		});
	}
	
	/**
	 * state is final so the anonymous action can capture it.
	 */
	private void fireOnFacebookPublishCompleted(final FacebookPublishState state)
	{
		notifyObserver(new INotificationAction<IFacebookCtrlObserver>()
		{
			@Override
			public void execute(IFacebookCtrlObserver observer) { observer.onFacebookPublishCompleted(state); }
		});
	}
}

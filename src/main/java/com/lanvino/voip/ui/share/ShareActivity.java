/*
 * Shows a share screen with Facebook, Twitter and email entries and launches the matching share
 * flow for the tapped entry. The Facebook path uses the shared controller's login and publish
 * actions, and this activity is attached as an observer so login and publish events come back
 * here. The native share dialog is tracked by UiLifecycleHelper, whose result returns through
 * onActivityResult to onComplete or onError. The Twitter path first shortens the store link in a
 * background task, dims the buttons meanwhile, and then hands the text to the first installed
 * client from a fixed list. Email goes through a system chooser.
 */
package com.lanvino.voip.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.billing.EBillingType;
import com.lanvino.common.controller.facebook.FacebookController.FacebookPublishState;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.coloring.ColoringHelper.EColoringMode;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.CustomToast;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.R;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.Callback;
import com.facebook.widget.FacebookDialog.PendingCall;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ShareActivity extends Activity implements OnClickListener, IFacebookCtrlObserver, StatusCallback, Callback {

	/**
	 * Obtained from the running service in onCreate; facebook and settings are its event
	 * interfaces, so every Facebook and settings call in this class goes through that one
	 * controller.
	 */
	private IController controller;
	private IFacebookCtrlActions facebook;
	private ISettingsCtrlActions settings;
	
	private LinearLayout layout;
	private View vFacebook;
	private View vEmail;
	private View vTwitter;
	
	private final String LOG_TAG = "ShareActivity";
	private final int ANIM_DURATION = 400;
	/**
	 * Set only when a Facebook click has to log in first; onFacebookLoginStateChanged consumes it
	 * so the publish dialog opens once after login completes.
	 */
	private boolean shouldPublishImmediately;
	/**
	 * Login state captured at the Facebook click, used after publishing to decide whether to log
	 * out again and restore that state.
	 */
	private boolean wasLoggedInBefore;
	/**
	 * Must receive every lifecycle call below, because it owns the Facebook session and any
	 * pending share-dialog call.
	 */
	private UiLifecycleHelper uiLifecycleHelper;
	
	/** Structure for detecting the installed twitter client
	 *  Key = Package name
	 *  Value = (optional) Title
	 */
	List<Pair<String,String>> twitterApps;
	
	/**
	 * Constructor
	 */
	public ShareActivity() {

	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Facebook Lifecycle-handling
		uiLifecycleHelper = new UiLifecycleHelper(this, this);
		// The helper is created before anything else so a session restored from savedInstanceState
		// is available before any click can reach the Facebook path.
		uiLifecycleHelper.onCreate(savedInstanceState);
		
		// List order is search priority in findTwitterClient: the first entry whose package is
		// installed wins, and the second value is the name shown to the user.
		twitterApps = new ArrayList<Pair<String, String>>();
		twitterApps.add( new Pair<String, String>("com.twitter.android", "Twitter"));
		twitterApps.add( new Pair<String, String>("com.levelup.touiteur", "Plume"));
		twitterApps.add( new Pair<String, String>("com.hootsuite.droid", "HootSuite"));
		twitterApps.add( new Pair<String, String>("com.twidroid", "UberSocial"));
		
		controller = BriaVoipService.Instance().GetController();
		settings = controller.getSettingsCtrl().getEvents();
		facebook = controller.getFacebookCtrl().getEvents();
		// Registers for login and publish events; onDestroy detaches it again so the controller
		// keeps no reference to a destroyed activity.
		controller.getFacebookCtrl().getObservable().attachObserver(this);
		
		setContentView(R.layout.share_activity_layout);
		setTitle(R.string.tSocialMediaShareTitle);

		layout = (LinearLayout) findViewById(R.id.ShareActivity_layout);

		vFacebook = layout.findViewById(R.id.ShareActivity_Facebook);
		vFacebook.setOnClickListener(this);

		vEmail = layout.findViewById(R.id.ShareActivity_Email);
		vEmail.setOnClickListener(this);

		vTwitter = layout.findViewById(R.id.ShareActivity_Twitter);
		vTwitter.setOnClickListener(this);

		// Fonts and colours are applied after the layout is inflated, since both work on the
		// existing view tree.
		Utils.applyFontsToAllChildViews(layout, true);
		recolorScreen();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
        super.onSaveInstanceState(outState);
        uiLifecycleHelper.onSaveInstanceState(outState);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() 
	{
	    super.onPause();
	    uiLifecycleHelper.onPause();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() 
	{
        super.onResume();
        uiLifecycleHelper.onResume();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() 
	{
        super.onStop();
        uiLifecycleHelper.onStop();
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
    {
		super.onDestroy();
		// Detaching here pairs with the attach in onCreate.
		controller.getFacebookCtrl().getObservable().detachObserver(this);
		uiLifecycleHelper.onDestroy();
    }
	
	/*
	 * (non-Javadoc)
	 * @see com.facebook.Session.StatusCallback#call(com.facebook.Session, com.facebook.SessionState, java.lang.Exception)
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) 
	{
		// Only logs the session change; the actual reaction to login happens through the
		// controller observer in onFacebookLoginStateChanged.
		Log.d(LOG_TAG, "Session date: " + session.getExpirationDate().toString());
		Log.d(LOG_TAG, "Session state: " + state.name());
		Log.d(LOG_TAG, "Exception: " + (exception == null ? "[null]" : exception.getMessage()));
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // Request code of the Facebook login activity
	    if (requestCode == 64206)
	    {
	    	// The session is fed the result only when one is active, so a result with this request
	    	// code and no session is just logged.
	    	if (Session.getActiveSession() != null)
	    	{
			    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			    Log.d(LOG_TAG, "Facebook session result: " + requestCode + " received!");
	    	}
	    }
	    Log.d(LOG_TAG, "Request Code: " + requestCode);
	    // Always forwarded with this activity as callback, which is how a tracked share dialog
	    // reports back through onComplete or onError.
	    uiLifecycleHelper.onActivityResult(requestCode, resultCode, data, this);
	}
	
	/**
	 * Recoloring the actionbar
	 */
	private void recolorScreen()
	{
		Collection<ColoringData> mapping = new ArrayList<ColoringData>();
		// Each entry binds a view id to a colour setting and a mode; the title uses Inverse on the
		// nav bar colour, while the three entries use the selection colour.
		mapping.add(new ColoringData(R.id.share_topActionBar, null, ESetting.ColorNavBar, EColoringMode.Simple));
		mapping.add(new ColoringData(R.id.share_title, null, ESetting.ColorNavBar, EColoringMode.Inverse));
		mapping.add(new ColoringData(R.id.ShareActivity_Facebook, null, ESetting.ColorSelection, EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.ShareActivity_Twitter, null, ESetting.ColorSelection, EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.ShareActivity_Email, null, ESetting.ColorSelection, EColoringMode.Simple, true));
		
		ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);
		ColoringHelper.colorViews(layout, mapping);
	}
	
	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();
		
		switch(viewId)
		{
		case R.id.ShareActivity_Facebook:
			Log.d(LOG_TAG, "Clicked on Facebook.");
			// Without the Facebook app installed, only a toast is shown and neither flag is
			// touched.
			if (facebook.isFacebookAppInstalled(this)) 
			{
				shouldPublishImmediately = false;
				// If already logged in, the dialog opens directly; otherwise login is started and
				// the dialog waits for the login-state callback.
				wasLoggedInBefore = facebook.isLoggedIn();
				if (wasLoggedInBefore) 
				{
					showPublishDialog();
				}
				else 
				{
					shouldPublishImmediately = true;
					facebook.doLogin(this);
				}
			}
			else 
			{
				CustomToast.makeCustText(this, getString(R.string.tFacebookNotInstalled), Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.ShareActivity_Twitter:
			Log.d(LOG_TAG, "Clicked on Twitter.");
			// This lookup only checks that a client exists; onPostExecute looks it up again once
			// the short URL is ready.
			Pair<String, Intent> tweetIntent = findTwitterClient();

			if (tweetIntent == null)
			{
				CustomToast.makeCustText(this, 
									getString(R.string.tSocialMediaShareTwitterClientNotFound), 
									Toast.LENGTH_LONG).show();
			}
			else 
			{
				// Buttons stay dimmed until onPostExecute re-enables them, whether shortening
				// succeeded or failed.
				disableButtons();
				doAsyncUrlShortening();
				CustomToast.makeCustText(this, 
									getString(R.string.tPleaseWaitShorteningUrl),
									Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.ShareActivity_Email:
			Log.d(LOG_TAG, "Clicked on Email.");
			// Email needs no login or network step, so the chooser opens straight away.
			sendEmail();
			break;
		default:
			Log.d(LOG_TAG, "Unknown item clicked.");
			break;
		}
	}
	
	/**
	 * Disables all buttons (e.g. while the link is shortening)
	 */
	private void disableButtons() 
	{
		View[] clickables = { vFacebook, vTwitter, vEmail };
		for(View v : clickables)
		{
			v.setClickable(false);
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.5f);
			anim.setDuration(ANIM_DURATION );
			// Fill-after keeps each view at half opacity once the 400 ms fade ends instead of
			// snapping back to full opacity.
			anim.setFillAfter(true);
			v.startAnimation(anim);
		}
	}
	
	/**
	 * Re-enables all buttons (e.g. after the link is shortened)
	 */
	private void enableButtons()
	{
		View[] clickables = { vFacebook, vTwitter, vEmail };
		for(View v : clickables)
		{
			v.setClickable(true);
			// Reverses disableButtons: fades from half to full opacity and keeps the end state.
			AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
			anim.setDuration(ANIM_DURATION );
			anim.setFillAfter(true);
			v.startAnimation(anim);
		}
	}
	
	/**
	 * 
	 * Makes a shortened link 
	 */
	private void doAsyncUrlShortening() 
	{
		AsyncTask<Void, Void, String> reporter = new AsyncTask<Void, Void, String>() 
		{
			@Override
			protected String doInBackground(Void... params) 
			{
				String result = null;
				try 
				{
					URL hostUrl = new URL(getString(R.string.tUrlShortenerApiUrl));
					URL longUrl = new URL(getString(R.string.tGooglePlayUrl) + Utils.getPackageName());
					 
					// URL.getPort returns -1 when the API URL has no explicit port, which HttpHost
					// takes as the scheme's default port.
					HttpHost httpHost = new HttpHost(hostUrl.getHost(), hostUrl.getPort(), hostUrl.getProtocol());
					DefaultHttpClient httpClient = new DefaultHttpClient();
					
					// Setting the Body (Long URL)
					Map<String,String> paramMap = new HashMap<String, String>();
					String encodedUrl = longUrl.toString();
					paramMap.put("longUrl", encodedUrl);
					// The request body is the JSON object {"longUrl": store URL + package name},
					// sent as a POST with a JSON content type.
					JSONObject forShortening = new JSONObject(paramMap);
					
					// Doing the Request (POST)
					HttpPost httpPost = new HttpPost(hostUrl.toExternalForm());
					httpPost.setHeader("Content-Type", "application/json");
					httpPost.setEntity(new StringEntity(forShortening.toString()));
					HttpResponse httpRes = httpClient.execute(httpHost, httpPost);
					HttpEntity httpEntity = httpRes.getEntity();
					
					// Reading the response
					if(httpEntity != null)
					{
						String bodyAsString = EntityUtils.toString(httpEntity, "utf-8");
						JSONObject jsonObject = new JSONObject(bodyAsString);
						// The short link is read from the "id" field of the response; a missing
						// field or non-JSON body throws and is caught below, leaving result null.
						result = (String) jsonObject.get("id");
					}
				} 
				catch (MalformedURLException e) 
				{
					Log.e(LOG_TAG, e.getLocalizedMessage());
				} 
				catch (IOException e) 
				{
					Log.e(LOG_TAG, e.getLocalizedMessage());
				}
				catch (Exception e) 
				{
					// Every failure only logs, so the task returns null and onPostExecute shows
					// the connection error.
					Log.e(LOG_TAG, e.getLocalizedMessage());
				}

				return result;
			}
			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				
				// Runs on the UI thread after the request, so the buttons come back whether or not
				// a link was produced.
				enableButtons();
				
				Pair<String, Intent> tweetIntent = findTwitterClient();
				if(tweetIntent.first != null && result != null)
				{
						String twitterAppNameText = String.format( getString(R.string.tSocialMediaShareTwitterClientNameMessage), tweetIntent.first );
						CustomToast.makeCustText(ShareActivity.this, 
												twitterAppNameText, 
												Toast.LENGTH_LONG).show();
						// The tweet text is the shared text resource plus a space and the short
						// link, put on the intent findTwitterClient built for the chosen package.
						tweetIntent.second.putExtra(Intent.EXTRA_TEXT, getString(R.string.tSocialMediaShareTwitterText) + " " + result);
						startActivity(tweetIntent.second);
				}
				else
				{
					CustomToast.makeCustText(ShareActivity.this, 
							getString(R.string.tServerConnectionError), 
							Toast.LENGTH_LONG).show();
				}
			}
		};
		
		reporter.execute();
	}
	

	/**
	 * Checks if a twitter client is installed, based on the twitter application list
	 */
	public Pair<String, Intent> findTwitterClient() 
	{
		// The query intent has only a text/plain type and no action; the same object is returned
		// with its package set, so the caller receives an intent aimed at that client.
		final Intent intent = new Intent();
		intent.setType("text/plain");
		final List<ResolveInfo> matches = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		Pair<String, Intent> result = null;
		// The outer loop walks the priority list and the inner loop the installed matches, so list
		// order decides. For example, with both "com.twidroid" and "com.twitter.android"
		// installed, the Twitter entry is returned because it comes first.
		for(int i = 0; i < twitterApps.size(); ++i)
		{
			for (final ResolveInfo info : matches)
			{				
				String packageName = info.activityInfo.packageName;
				// A prefix match, so a package such as "com.twitter.android.lite" also matches the
				// first entry.
				if(packageName != null && packageName.startsWith(twitterApps.get(i).first))
				{
					intent.setPackage(packageName);
					result = new Pair<String, Intent>(twitterApps.get(i).second, intent);
					return result;
				}
			}
		}

		// Null only when no listed prefix matches any resolved activity.
		return result;
	}
	
	/**
	 * Creates a Facebook dialog using the facebook associated class
	 */
	private void showPublishDialog() 
	{
		Log.d(LOG_TAG, "Creating Facebook Publish Dialog");
	    // The native share dialog is used when the installed Facebook app supports it; otherwise
	    // the controller's own publish dialog is shown.
	    if (FacebookDialog.canPresentShareDialog(getApplicationContext(),
	            FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) 
	    {
	    	String url;
			// The shared link depends on the billing type: the Amazon store URL for Amazon builds,
			// or the store URL plus the package name otherwise.
			if(BillingUtils.getBillingType() == EBillingType.Amazon)
			{
				url = Utils.getResourceString("tAmazonStoreUrl");
			}
			else
			{
				url = Utils.getResourceString("tGooglePlayUrl") + Utils.getPackageName();
			}
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
			        .setLink(url)
			        .setDescription(getString(R.string.tSocialMediaShareFacebookText))
			        .build();
			// Tracking the pending call lets uiLifecycleHelper match the dialog's result in
			// onActivityResult and dispatch it to onComplete or onError.
			uiLifecycleHelper.trackPendingDialogCall(shareDialog.present());
	    }
	    else
	    {
	    	facebook.createPublishDialog(this);
	    }
	}
	
	/* Methods needed for the Facebook Dialog to work:
	 * ----------------------------------------------- */
	@Override
	public void onError(PendingCall pendingCall, Exception error, Bundle data) 
	{
		// Only a non-null error is reported as a failed publish; with a null error no feedback is
		// shown.
		if (error != null) 
		{
        	Log.e(LOG_TAG, String.format("Share Error: %s", error.toString()));
        	onFacebookPublishCompleted(FacebookPublishState.ERROR);
	    } 
	}

	@Override
	public void onComplete(PendingCall pendingCall, Bundle data) 
	{
		Log.i(LOG_TAG, "Share Success!");
		// Both dialog callbacks reuse the observer method so native and controller-driven
		// publishing end with the same toast and logout rule.
		onFacebookPublishCompleted(FacebookPublishState.SUCCESS);
	}
	// ----------------------------------------------- */
	
	/**
     * Sends an Email
     */
    private void sendEmail() 
    {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, LocalString.getBrandedString(getString(R.string.tSocialMediaShareEmailSubject)));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.tSocialMediaShareEmailText));
		// The message/rfc822 type limits the chooser to apps that handle email messages.
		emailIntent.setType("message/rfc822");
		startActivity(Intent.createChooser(emailIntent, getString(R.string.tSocialMediaShareEmailChooserTitle)));
    }
	
	/*
	 * (non-Javadoc)
	 * @see com.lanvino.common.uicf.IRealCtrlObserver#onRCShuttingDown(com.lanvino.common.uicf.IRealCtrlBase)
	 */
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) 
	{}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanvino.common.controller.facebook.IFacebookCtrlObserver#onFacebookFriendStatusChanged()
	 */
	@Override
	public void onFacebookFriendStatusChanged() 
	{}

	/*
	 * (non-Javadoc)
	 * @see com.lanvino.common.controller.facebook.IFacebookCtrlObserver#onFacebookFriendStatusesDelivered()
	 */
	@Override
	public void onFacebookFriendStatusesDelivered() 
	{}

	/*
	 * (non-Javadoc)
	 * @see com.lanvino.common.controller.facebook.IFacebookCtrlObserver#onFacebookLoginStateChanged()
	 */
	@Override
	public void onFacebookLoginStateChanged() 
	{
		// Both conditions are needed: login events unrelated to a pending share, or a failed
		// login, must not open the dialog.
		if(facebook.isLoggedIn() && shouldPublishImmediately) 
		{
			// Cleared before showing the dialog so a later login-state change does not open it a
			// second time.
			shouldPublishImmediately = false;
			showPublishDialog();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvino.common.controller.facebook.IFacebookCtrlObserver#onFacebookPublishCompleted(com.lanvino.common.controller.facebook.FacebookController.FacebookPublishState)
	 */
	@Override
	public void onFacebookPublishCompleted(FacebookPublishState state) 
	{
		if(state == FacebookPublishState.SUCCESS)
		{
			CustomToast.makeCustText(this, getString(R.string.tSocialMediaShareFacebookFeedbackSuccess), Toast.LENGTH_LONG).show();
		}
		else
		{
			CustomToast.makeCustText(this, getString(R.string.tSocialMediaShareFacebookFeedbackFailure), Toast.LENGTH_LONG).show();
		}
		
		// Logging Out if "Feature Facebook" is DISABLED or 
		// if the logged in status was changed by this activity
		if(!settings.getBool(ESetting.FeatureFacebook) || !wasLoggedInBefore)
		{
			facebook.doLogout();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanvino.common.controller.facebook.IFacebookCtrlObserver#onFacebookFriendPictureChanged()
	 */
	@Override
	public void onFacebookFriendPictureChanged() 
	{}

}

/*
 * Builds the call management tab items from the branded custom GUI view settings and keeps their
 * active flags in step with the active rule reported by a web portal. requestActiveRule sends an
 * authenticated HTTP request, limited in rate unless a web page title carries a new hash, and the
 * inner SAX handler parses the XML reply into mCurrentActiveRule. Comparing that with
 * mLastActiveRule decides whether item flags change and whether observers get onActiveRuleUpdated,
 * and a nonzero expiry schedules the next request on the Handler. A failed parse or HTTP error
 * triggers another request, and shutDown removes any pending refresh.
 */
package com.lanvino.common.controller.callmanagement;

import android.os.Handler;
import android.telephony.SignalStrength;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.CustomGuiView;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.ERequestPriority;
import com.lanvino.common.util.http.HttpAuthUtil;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.common.util.rogers.WebViewStateChangeMoniter;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class CallManagementController extends RCtrlBase<ICallManagementCtrlObserver, ICallManagementCtrlEvents> implements ICallManagementCtrlEvents {
	
	ISettingsCtrlActions mSettingsCtrl;
	private IController	mController;
	/**
	 * Filled once by buildItemsFromSettings in the constructor; getItems returns this list itself,
	 * not a copy.
	 */
	private List<CallManagementItem> mItems = new ArrayList<CallManagementItem>();
	/**
	 * Replaced by a new object each time the handler meets an activeRule element, so it holds the
	 * rule from the latest reply.
	 */
	private ActiveRule mCurrentActiveRule = new ActiveRule();
	/**
	 * The rule from the previous parse, used to detect name and hash changes and to compare page
	 * hashes against.
	 */
	private ActiveRule mLastActiveRule = new ActiveRule();
	/**
	 * Posted on mHandler by both the limiter and a nonzero expiry; every request removes earlier
	 * posts, so only one is pending.
	 */
	private Runnable mActiveRuleRefreshTask;
	/**
	 * Created without a Looper argument, so it binds to the constructing thread's Looper and runs
	 * the refresh task on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Wall-clock time in milliseconds of the last request that passed the limiter; zero lets the
	 * first request go at once.
	 */
	private long mLastARRequestTimestamp = 0;
	private WebViewStateChangeMoniter mWebViewStateChangeMonitor;
	private boolean mSkipLimiter = false;		// Forces an active rule query on the next request
	/**
	 * Passed to observers so they can tell a refresh forced by a page title hash from a scheduled
	 * one.
	 */
	private boolean mIsFromTitleHash = false;
	
	/**
	 * An empty name means no active rule, and a zero expiry means no refresh is scheduled after
	 * the parse.
	 */
	private class ActiveRule {
		public String name = "";
		public int expiryInSeconds = 0;
		public String hash = "";
	}
	
	public CallManagementController(IController aController) 
	{
		mController = aController;
		mSettingsCtrl = mController.getSettingsCtrl().getEvents();
		mWebViewStateChangeMonitor = new WebViewStateChangeMoniter();
		buildItemsFromSettings();
		mActiveRuleRefreshTask = new Runnable(){
			public void run(){
				requestActiveRule();
			}
		};
	}
	
	@Override
	public void shutDown() throws Throwable 
	{
		Log.d("CallManagementController", "shutdown()");
		mHandler.removeCallbacks(mActiveRuleRefreshTask);
	}

	@Override
	public ICallManagementCtrlEvents getEvents() 
	{
		return this;
	}
	
	/**
	 * Returns tab items loaded from branding.
	 */
	@Override
	public List<CallManagementItem> getItems()
	{
		return mItems;
	}

	/**
	 * 
	 * @return true - if there is an active rule.	false otherwise.
	 */
	@Override
	public boolean hasActiveRule() 
	{
		return !TextUtils.isEmpty(mCurrentActiveRule.name);
	}
 	
	/**
	 * Lets the monitor parse the page title and checks the page hash only when the monitor flags a
	 * rule page.
	 */
	@Override
	public void webViewFinishedLoading(String a_url, String a_pageTitle) 
	{
		mWebViewStateChangeMonitor.parseTitle(a_url, a_pageTitle);
		
		if (mWebViewStateChangeMonitor.mIsRulePage) 
		{
			updateCurrentActiveRuleForNewHash();
		}
	}

	/**
	 * Triggers an active rule query if the current page hash does not match the last query.
	 */
	public void updateCurrentActiveRuleForNewHash(){
		// Comparison ignores case, and the hashes "0" and empty are treated as no hash, so only a
		// real change bypasses the limiter.
		if (		mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase("0")
				|| 	mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase("")
				|| 	mWebViewStateChangeMonitor.mPageHash.equalsIgnoreCase(mLastActiveRule.hash) )
		{
			return;
		}
		
		Log.d("CallManagementController" , "Current active RMR has changed, Requesting new info from server.");
		mSkipLimiter = true;	// bypass the request limiter
		requestActiveRule();
	}
	
	/**
	 * Looks up the view named "Call Management"; with no map or no such view the list stays empty.
	 * Each segment becomes one item: a single-entry segment shows that entry directly, while any
	 * other segment becomes a header named after the segment with an empty URL and icon and one
	 * sub-item per entry, so an empty segment gives a header with no sub-items.
	 */
	private void buildItemsFromSettings()
	{
		Map<String, CustomGuiView> guiViews = mSettingsCtrl.getMap(ESetting.CustomGuiViews, String.class, CustomGuiView.class);
		CustomGuiView customView = null;
		
		if (guiViews != null) 
		{
			customView = guiViews.get("Call Management");
		}
		
		if (customView != null) 
		{
			for (int segmentCounter = 0; segmentCounter < customView.segments.size(); segmentCounter++)
			{
				CustomGuiView.CustomGuiViewSegment segment = customView.segments.get(segmentCounter);
				CallManagementItem ciItem;

				// Display as top level item if only one item
				if (segment.items.size() == 1)
				{
					CustomGuiView.CustomGuiViewItem item = segment.items.get(0);
					ciItem = new CallManagementItem(item.name, item.url, item.icon);
				} 
				else
				{
					ciItem = new CallManagementItem(segment.name, "", "");
					
					Iterator<CustomGuiView.CustomGuiViewItem> iItr = segment.items.iterator();
					CustomGuiView.CustomGuiViewItem tItem;
					while( iItr.hasNext() )
					{
						tItem = iItr.next();
						ciItem.addSubItem( new CallManagementItem(tItem.name, tItem.url, tItem.icon) );						
					}				
				}
				
				mItems.add(ciItem);
			}
		}
	}
	
	
	private void fireOnActiveRuleUpdated(final boolean isFromTitleHash) 
	{
		notifyObserver(new INotificationAction<ICallManagementCtrlObserver>() 
		{
			@Override
			public void execute(ICallManagementCtrlObserver a_observer) 
			{
				a_observer.onActiveRuleUpdated(isFromTitleHash);
			}
		});
	}
	
	private void fireOnRefreshWebView(final CallManagementItem aCi) 
	{
		notifyObserver(new INotificationAction<ICallManagementCtrlObserver>() 
		{
			@Override
			public void execute(ICallManagementCtrlObserver a_observer) 
			{
				a_observer.onRefreshWebView(aCi);
			}
		});
	}
	
	@Override
	public void requestActiveRule() 
	{
		// Uses the current mSkipLimiter, which is set only by a page hash change.
		requestActiveRule(true, mSkipLimiter);
	}
	
	/**
	 * Every call first cancels the pending refresh, so a posted limiter or expiry task is replaced
	 * rather than duplicated.
	 */
	private void requestActiveRule(final boolean shouldRetry, boolean skipLimiter)
	{	
		mHandler.removeCallbacks(mActiveRuleRefreshTask);
		
		// Requests are limited to one per 30 seconds unless the limiter is skipped
		long tDelay = Math.max((mLastARRequestTimestamp + 30000) - Calendar.getInstance().getTimeInMillis(), 0);
		
		if (tDelay > 0 && skipLimiter == false)
		{
			mHandler.postDelayed(mActiveRuleRefreshTask, tDelay);
		} 
		else
		{
			// Records whether this request was forced by a hash change, then clears the field so
			// later requests are limited again.
			mIsFromTitleHash = false;
			if (mSkipLimiter)
			{
				mSkipLimiter = false;			// reset limiter to normal functionality
				mIsFromTitleHash = true;
			}
			
			// The timestamp is taken before the checks below, so a request skipped by them still
			// counts against the 30 second limit.
			mLastARRequestTimestamp = new Date().getTime();

			String sipIdentityURL = mSettingsCtrl.getStr(ESetting.RogersPortalApiBaseURL);
			String activeRuleURL = mSettingsCtrl.getStr(ESetting.RogersPortalApiActiveRule);
			String userPassword = mSettingsCtrl.getStr(ESetting.ProvisioningPassword);

			// Sends nothing, and schedules no refresh, unless the portal base URL, active rule
			// path and password are set and provisioning is logged in.
			if (	!TextUtils.isEmpty(sipIdentityURL) 
					&& EProvisioningLoginState.LoggedIn == mController.getProvisioningCtrl().getEvents().getLoginState()
					&& !TextUtils.isEmpty(userPassword) 
					&& !TextUtils.isEmpty(activeRuleURL)) 
			{
				// The path is appended directly to the base URL with no separator added.
				String serverURL = sipIdentityURL + activeRuleURL;
				Log.d("CallManagementController", "Requesting active reach me rule from URL: " + serverURL);
				HttpRequestParams requestParams = HttpAuthUtil.getRogersHTTPAuthParams(
						serverURL,
						mSettingsCtrl.getStr(ESetting.ProvisioningUsername),
						userPassword);
				requestParams.setRequestPriority(ERequestPriority.UIBackground);
				
				HttpRequestManager.getInstance(mController).newRequest(
						requestParams,
						new Response.Listener<String>() 
						{
							@Override
							public void onResponse(String aResponse) 
							{
								parseActiveRuleResponse(aResponse, shouldRetry);
							}
						},
						new Response.ErrorListener() 
						{
							@Override
							public void onErrorResponse(VolleyError aError) 
							{
								// An HTTP error is handled as an empty reply, which the SAX parser
								// rejects, so it takes the same retry path as bad XML.
								parseActiveRuleResponse("", shouldRetry);
							}
						},
						null);
			}
		}
	}
	
	/**
	 * Parses the reply into mCurrentActiveRule, compares it with mLastActiveRule to update item
	 * flags and notify observers, schedules the next refresh from the expiry, and then makes the
	 * current rule the new baseline.
	 */
	private void parseActiveRuleResponse(final String response, final boolean shouldRetryRequest)
	{	

		try 
		{
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			SAXParser saxParser = saxParserFactory.newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			try
			{
				// External entities are turned off where the parser supports these features; a
				// parser that rejects them is still used.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException ignored)
			{
			}
			xmlReader.setContentHandler(new ActiveRuleXMLHandler());
			xmlReader.parse(new InputSource(new ByteArrayInputStream(response.getBytes())));
			
		} 
		catch (Exception e) 
		{
			String errMsg = "parseActiveRuleResponse - exception while parsing XML";
			// On a parse failure the previous rule is restored; with retry allowed, a second
			// request without retry is sent and this reply is not processed further.
			mCurrentActiveRule = mLastActiveRule;
			
			if (shouldRetryRequest)
			{
				Log.w("CallManagementController", "Retrying active rule request");
				Log.w("CallManagementController", errMsg, e);
				requestActiveRule(false, mSkipLimiter);
				return;
			}
			else
			{
				Log.e("CallManagementController", errMsg, e);
			}
		}

		Boolean updateNeeded = false;
		
		Log.d("CallManagementController" , "Current active RMR: " + mCurrentActiveRule.name + ", hash: " + mCurrentActiveRule.hash + ", expiry: " + mCurrentActiveRule.expiryInSeconds);
		
		// A name change sets each leaf item's flag by comparing its rule name with the new rule
		// name, ignoring case; items that have sub-items are not flagged themselves.
		if (!mCurrentActiveRule.name.equalsIgnoreCase(mLastActiveRule.name))
		{
			// isActive update for items and sub items
			for (CallManagementItem cI : mItems) 
			{
				if ( cI.hasSubItems() )
				{
					for ( CallManagementItem sub : cI.getSubItems() )
						sub.setActive( sub.getRuleName().equalsIgnoreCase(mCurrentActiveRule.name)  );
				}
				else
					cI.setActive(cI.getRuleName().equalsIgnoreCase(mCurrentActiveRule.name));
			}
			
			updateNeeded = true;
		}
	
		// A hash change alone notifies observers without touching any item flags.
		if(!mCurrentActiveRule.hash.equalsIgnoreCase(mLastActiveRule.hash))
		{
			updateNeeded = true;
		}
		// Example: expiry 300 gives a 300000 ms delay. The request cleared the pending refresh, so
		// an unchanged hash schedules the next one too.
		if (mCurrentActiveRule.expiryInSeconds != 0)
		{
			mHandler.postDelayed(mActiveRuleRefreshTask, mCurrentActiveRule.expiryInSeconds * 1000);
		}
		
		if (true == updateNeeded)
		{
			Log.d("CallManagementController" , "Current active RMR has changed, updating UI.");
			fireOnActiveRuleUpdated(mIsFromTitleHash);		// set if we are refreshing due to title hash change
		}
		
		// The current rule becomes the baseline for the next comparison and for page hash checks.
		mLastActiveRule = mCurrentActiveRule;
		
	}
	
	@Override
	public void refreshBlockedNumberWebView()
	{		
		// Matches only top-level items by exact name; sub-items are not searched.
		for (CallManagementItem loItem : mItems) 
		{
			if (loItem.getName().equals("call_management_BlockNumbers"))
			{
				fireOnRefreshWebView(loItem);
			}
		}
	}
	
	/**
	 * Returns null when the network controller or its events are not available.
	 */
	@Override
	public SignalStrength getSignalStrength() 
	{
		SignalStrength signalStrength = null;
		IRealCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> networkCtrl = mController.getNetworkCtrl();
		
		if (networkCtrl != null)
		{
			INetworkCtrlEvents networkEvents = networkCtrl.getEvents();
			if (networkEvents != null) 
			{
				signalStrength = networkEvents.getConnectivityCtrl().getSignalStrength();
			}
		}
		
		return signalStrength;
	}
	
	/**
	 * Writes straight into mCurrentActiveRule as elements arrive; the two flags mark when
	 * character data belongs to an expiry or hash element.
	 */
	private class ActiveRuleXMLHandler extends DefaultHandler
	{
		private Boolean mParsingExpiry = false;
		private Boolean mParsingHash = false;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
		{
			if (localName.equalsIgnoreCase("activeRule")) 
			{
				// Each activeRule element starts a fresh rule, so a rule without expiryInSeconds
				// or hashCode children keeps a zero expiry and an empty hash.
				mCurrentActiveRule = new ActiveRule();
				if (attributes.getValue("name") != null) 
				{
					// The name is trimmed; a missing name attribute leaves it empty, which
					// hasActiveRule treats as no rule.
					mCurrentActiveRule.name = attributes.getValue("name").trim();
				}
			} 
			else if (localName.equalsIgnoreCase("expiryInSeconds"))
			{
				mParsingExpiry = true;
			} 
			else if (localName.equalsIgnoreCase("hashCode"))
			{
				mParsingHash = true;
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName)throws SAXException 
		{
			if (localName.equalsIgnoreCase("expiryInSeconds")) 
			{
				mParsingExpiry = false;
			}
			else if (localName.equalsIgnoreCase("hashCode"))
			{
				mParsingHash = false;
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException 
		{
			String value = new String(ch, start, length);
			
			if (mParsingExpiry) 
			{
				// A non-numeric expiry throws NumberFormatException out of the parse, which the
				// caller handles as a parse failure.
				mCurrentActiveRule.expiryInSeconds = Integer.parseInt(value);
			} 
			else if (mParsingHash)
			{
				// The hash is stored as received, without trimming.
				mCurrentActiveRule.hash = value;
			}
		}
	}
}

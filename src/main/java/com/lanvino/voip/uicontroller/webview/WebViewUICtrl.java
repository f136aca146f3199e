/*
 * Keeps one web view screen per call-management item, shows it in the main activity's details
 * container, and refreshes or clears the cached screens on request. All the methods share the
 * cache map and the reference to the screen on display: showWebView fills both, removeWebView and
 * clearWebViews take the shown screen off the container, and the refresh methods walk the cache.
 * Only showWebView creates screens, so refreshing an item that was never shown does nothing.
 */
package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.IBaseScreen;
import com.lanvino.voip.ui.customWebview.CustomWebViewScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

import java.util.HashMap;
import java.util.Map;

public class WebViewUICtrl extends SpecUICtrl< IWebViewUICtrlObserver, IWebViewUICtrlEvents, IWebViewUICtrlEvents.EWebViewUIState >
                          	implements IUIBaseType.WebViewUI, IWebViewUICtrlEvents
{
	
	/**
	 * Keyed by the item through its equals and hashCode; an entry can still hold a screen that has
	 * reached the Destroyed state until showWebView replaces it.
	 */
	private HashMap<CallManagementItem, CustomWebViewScreen> mCachedCallManagementWebViews = new HashMap<CallManagementItem, CustomWebViewScreen>();
	private Object currentCallManagementWebView;
	
	public WebViewUICtrl( UIController aUIController,  IRealCtrlBase<IControllerObserver,IController> aCtrl )
    {
    	
    }
	
	//-----------------------------------------------------
    //---to ----------> RealController ---------------------
    //-----------------------------------------------------
	
    @Override
	public IWebViewUICtrlEvents getUICtrlEvents()
    {
        return this;
    }
       
	@Override
    public void onUiCtrlShutDown(){
	}
	
	@Override
    public void onRCShuttingDown( IRealCtrlBase< ? extends IRealCtrlObserver, ? > aRealCtrl ){
    }
	
	
	//-------------------------------------------------------------
    //---from --------> IWebViewUICtrlEvents -----------------------
    //----------------------------------------------------------
	@Override
	public void showWebView(MainActivity aMainActivity, CallManagementItem cmItem) {

	    // reuse the cached screen unless it was never created or already destroyed
	    CustomWebViewScreen screenInstance = mCachedCallManagementWebViews.get(cmItem);
	    if (screenInstance == null || IBaseScreen.EScreenState.Destroyed == screenInstance.getScreenState()) {
    	    String title = "Unknown";
    	    // Looks up a string resource named after the item; getIdentifier returns 0 when none
    	    // exists, so an item whose name has no matching string keeps the title Unknown.
    	    int strId = aMainActivity.getResources().getIdentifier(cmItem.getName(), "string", aMainActivity.getPackageName());
    	    if (strId != 0) {
    	        title = aMainActivity.getString(strId);
    	    }
	    	screenInstance = new CustomWebViewScreen(aMainActivity, cmItem.getUrl(), title);
	    	// Overwrites any destroyed screen cached for this item.
	    	mCachedCallManagementWebViews.put(cmItem, screenInstance);
	    }
	    aMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenInstance);
	    currentCallManagementWebView = screenInstance;

	}
	
	@Override
    public void removeWebView(MainActivity aMainActivity, CustomWebViewScreen customWebViewScreen)
    {
        // A screen is taken off the details container only if it is cached and is also the one on
        // display; its cache entry is kept either way.
        if (mCachedCallManagementWebViews.containsValue(customWebViewScreen))
        {
            if (customWebViewScreen == currentCallManagementWebView) {
                aMainActivity.getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
                currentCallManagementWebView = null;
            }
        }
    }

    @Override
    public void refreshCallManagementWebView(CallManagementItem cmItem) {
        CustomWebViewScreen instance = mCachedCallManagementWebViews.get(cmItem);
        if (instance != null)
            instance.refresh();
    }

    @Override
    public void refreshAllCallManagementWebViewsExceptCurrent(CallManagementItem currentItem) {
        
        for (Map.Entry<CallManagementItem, CustomWebViewScreen> entry : mCachedCallManagementWebViews.entrySet()) {
            // Skips the entry equal to the current item; every other cached screen, shown or not,
            // is refreshed.
            if (!entry.getKey().equals(currentItem)) {
                entry.getValue().refresh();
            }
        }
        
    }

    @Override
    public void refreshAllCallManagementWebViews() {
        
        for (CustomWebViewScreen instance : mCachedCallManagementWebViews.values()) {
            instance.refresh();
        }
        
    }
    
    @Override
    public void clearWebViews(MainActivity aMainActivity) {
        mCachedCallManagementWebViews.clear();
        // The details container is only touched when a screen was shown through this controller.
        if (currentCallManagementWebView != null) {
            aMainActivity.getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
        }
    }
	
}

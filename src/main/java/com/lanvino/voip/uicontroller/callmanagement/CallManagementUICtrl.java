/*
 * Bridges the call management controller and UI observers. The constructor caches the controller's
 * events interface and attaches to call management events. It attaches to provisioning events only
 * when the FeatureProvisioning setting is on, and onRCShuttingDown detaches both under the same
 * setting check. UI queries and requests, such as item lookup, active rule checks and web view
 * load reports, are forwarded to the cached interface. Controller callbacks are relayed to UI
 * observers through notifyObserver, and a provisioning logout leaves a blocked-number web view
 * refresh pending for the next login.
 */
package com.lanvino.voip.uicontroller.callmanagement;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserverCallMgmt;

public class CallManagementUICtrl
	extends SpecUICtrl<ICallManagementUICtrlObserver, ICallManagementUICtrlActions, ICallManagementUICtrlActions.ECallManagementUIState>
	implements ICallManagementCtrlObserver, IUIBaseType.CallManagementinterface, ICallManagementUICtrlActions,
	IProvisioningUiCtrlObserverCallMgmt
{
	/**
	 * Item selected for the UI, stored and returned as given; null until setCallManagementItem is
	 * first called, and this class never reads it itself.
	 */
	private CallManagementItem				mCallManagementItem;
	/**
	 * True between a provisioning logout and the next login, so the blocked-number web view is
	 * refreshed once after logging back in.
	 */
	private boolean 						mWebviewRefreshRequired = false;

	private IController 					mCtrl;
	private IUIController 					mUiCtrl;
	private ICallManagementCtrlEvents 		mCallManagementController;

	public CallManagementUICtrl(IController ctrl, IUIController uiCtrl)
	{
		mCtrl = ctrl;
		mUiCtrl = uiCtrl;
		// Every forwarding method below calls into this cached interface rather than looking it up
		// again.
		mCallManagementController = mCtrl.getCallManagementCtrl().getEvents();

		// subscribe to CallManagement events
		mCtrl.getCallManagementCtrl().getObservable().attachObserver(this);

		boolean featureProvisioningEnabled =  mUiCtrl.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning);

		// subscribe to Provisioning events
		if (featureProvisioningEnabled)
		{
			// Without this attach, login state changes never arrive and no pending web view
			// refresh runs.
			mUiCtrl.getProvisioningUICBase().getObservable().attachObserver(this);
		}
	}

	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r)
	{
		// unsubscribe observers
		mCtrl.getCallManagementCtrl().getObservable().detachObserver(this);
		mCallManagementController = null;

		boolean featureProvisioningEnabled =  mUiCtrl.getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureProvisioning);
		if (featureProvisioningEnabled)
		{
			mUiCtrl.getProvisioningUICBase().getObservable().detachObserver(this);
		}
	}

	@Override
	public ICallManagementUICtrlActions getUICtrlEvents()
	{
		return this;
	}
	
	public void onUiCtrlShutDown()
	{
		// empty
	}

	/**
	 * Matches names, ignoring case, against top-level items and their direct sub-items only;
	 * deeper levels are not searched, and null comes back when nothing matches.
	 */
	@Override
	public CallManagementItem getItem(String name)
	{
		CallManagementItem tempItem = null;
		
		/* Loop through all call management items to look for given item name, not case sensitive */
		for(CallManagementItem m : mCallManagementController.getItems())
		{
			if(m.getName().equalsIgnoreCase(name))
			{
				tempItem = m;
				// A top-level match ends the whole search at once.
				break;
			}
			if(m.hasSubItems())
			{
				for(CallManagementItem sub : m.getSubItems())
				{
					if(sub.getName().equalsIgnoreCase(name))
					{
						tempItem = sub;
						break;
					}
				}
			}
		}
		return tempItem;
	}

	@Override
	public boolean hasActiveRule()
	{
		return mCallManagementController.hasActiveRule();
	}

	@Override
	public void webViewFinishedLoading(String url, String title)
	{
		Log.d("CallManagementUICtrl", "Page Title is: " + title);
		mCallManagementController.webViewFinishedLoading(url, title);
	}

	@Override
	public void onActiveRuleUpdated(final boolean isFromTitleHash)
	{
		fireOnActiveRuleUpdated(isFromTitleHash);
	}
	
	/**
	 * Each UI observer receives the flag exactly as the controller passed it.
	 */
	protected void fireOnActiveRuleUpdated(final boolean isFromTitleHash)
	{
		notifyObserver(new INotificationAction<ICallManagementUICtrlObserver>()
		{
			public void execute(ICallManagementUICtrlObserver aObserver)
			{
				aObserver.onActiveRuleUpdated(isFromTitleHash);
			}
		});
	}

	@Override
	public void requestActiveRule()
	{
		mCallManagementController.requestActiveRule();
	}

	@Override
	public CallManagementItem getCallManagementItem()
	{
		return mCallManagementItem;
	}

	@Override
	public void setCallManagementItem(CallManagementItem ci)
	{
		mCallManagementItem = ci;
		
	}
	
	/**
	 * Relays the controller's refresh request, with its item, to each UI observer's
	 * onRefreshWebview.
	 */
	public void onRefreshWebView(final CallManagementItem aCi)
	{
		notifyObserver(new INotificationAction<ICallManagementUICtrlObserver>()
		{
			public void execute(ICallManagementUICtrlObserver aObserver)
			{
				aObserver.onRefreshWebview(aCi);
			}
		});
	}

	@Override
	public void showRegeventDialog() {

	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState)
	{
		// States other than LoggedIn and LoggedOut leave the flag alone; for example, logout sets
		// it, the next login refreshes and clears it, and a second login without a logout does
		// nothing.
		if (loginState == EProvisioningLoginState.LoggedIn)
		{
			// Refresh the web view if a refresh is pending since logout
			if (mWebviewRefreshRequired)
			{
				mCallManagementController.refreshBlockedNumberWebView();
				mWebviewRefreshRequired = false;
			}
		}
		else if (loginState == EProvisioningLoginState.LoggedOut)
		{
			mWebviewRefreshRequired = true;
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error)
	{
		// no-op
	}

	
}

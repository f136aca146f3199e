/*
 * Builds the "more" tab: a list driven by MainMoreScreenListAdapter, a logout text button and a
 * media-route cast button, all colored and shown according to branding and feature settings. The
 * screen observes the billing and settings controllers always, and the call-management, E911,
 * provisioning and remote-debug controllers only when their feature flags are on. Most callbacks
 * end in refresh(), which re-syncs the adapter's data and then redraws the list. onDestroy
 * detaches the same observers, re-reading the same flags, so the attach and detach sets match only
 * while those flags keep the values they had at construction.
 */
package com.lanvino.voip.ui.more;

import android.app.Dialog;
import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.NotificationDialog;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserverCallMgmt;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlActions;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.facebook.android.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Serves as observer for six UI controllers and as the list's selection listener, while click
 * handling on list rows is given to the adapter instead.
 */
public class MainMoreScreen extends MoreBaseScreen implements AdapterView.OnItemSelectedListener, IBillingUiCtrlObserver,
		ICallManagementUICtrlObserver, IE911AddressManagementUICtrlObserver, IProvisioningUiCtrlObserverCallMgmt,
		IRemoteDebugUICtrlObserver, ISettingsUiObserver {

	private ListView						mListView;
	private MainMoreScreenListAdapter		mMainMoreScreenListAdapter;
	/**
	 * Item type under the list's current focus selection, set from the adapter by position, or
	 * null when the list reports no selection.
	 */
	private EMainMoreScreenItemType			mSelectedItem		= null;
	/**
	 * Dismissed in onDestroy if still showing, so it does not outlive the screen.
	 */
	private NotificationDialog				mNotificationDialog;

	/**
	 * Branding keys are resolved once by name in the constructor and read later through the
	 * getters and visibility checks below.
	 */
	private IGuiKey							mAboutAppendAppNameGuiKey;
	private IGuiKey							mAboutCopyRightsLicensorsGuiKey;
	private IGuiKey							mAboutCounterPathCopyRightsGuiKey;
	private IGuiKey							mAboutThirdPartyCreditsGuiKey;
	private IGuiKey							mCoBrandingLogo;
	/**
	 * The single help-desk dialog currently built; showHelpDeskDialog dismisses any earlier one
	 * before replacing it.
	 */
	private Dialog							mRemoteDebugDialog;
	/**
	 * Last non-null message passed to showHelpDeskDialog; a null call leaves the earlier value in
	 * place.
	 */
	public String							mHelpDeskCachedMessage;
	private MainActivity					mMainActivity;

	public MainMoreScreen(MainActivity parentActivity) {
		super(parentActivity);
		mMainActivity = parentActivity;
		// Only the SettingsData group is observed, so onSettingsChanged receives changes from that
		// group alone.
		getSettingsUICtrl().attachObserver(this, new ESettingGroup[] { ESettingGroup.SettingsData });

		mAboutAppendAppNameGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutAppendAppName");
		mAboutCopyRightsLicensorsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName(
				"AboutCopyRightsLicensors");
		mAboutCounterPathCopyRightsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName(
				"AboutCounterPathCopyRights");
		mAboutThirdPartyCreditsGuiKey = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("AboutThirdPartyCredits");
		mCoBrandingLogo = getSettingsUICtrl().getGuiKeyMap().getGuiKeyByName("CoBrandingLogo");

		mListView = (ListView) getScreenLayout().findViewById(R.id.lvMainMore);
		mMainMoreScreenListAdapter = new MainMoreScreenListAdapter(parentActivity, this);
		// The adapter is filled before it is attached, so the list's first layout already has
		// rows.
		mMainMoreScreenListAdapter.synchronizeViewWithData();

		// Row clicks go to the adapter, while focus selection changes come back to this screen.
		mListView.setOnItemClickListener(mMainMoreScreenListAdapter);
		mListView.setAdapter(mMainMoreScreenListAdapter);
		mListView.setOnItemSelectedListener(this);

		getMainActivity().getUIController().getBillingUICBase().getObservable().attachObserver(this);

		// Each optional controller is observed only when its feature flag is true now; onDestroy
		// checks the same flags to decide what to detach.
		if (getSettingsUICtrl().getBool(ESetting.FeatureRogersCallManagement)) {
			getMainActivity().getUIController().getCallManagementUICBase().getObservable().attachObserver(this);
		}
		if (getSettingsUICtrl().getBool(ESetting.FeatureRogersE911Address)) {
			getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().attachObserver(this);
		}
		if (getSettingsUICtrl().getBool(ESetting.FeatureProvisioning)) {
			getMainActivity().getUIController().getProvisioningUICBase().getObservable().attachObserver(this);
		}
		// Reads the remote-debug flag through the settings controller's events interface rather
		// than getSettingsUICtrl, as onDestroy also does.
		if (getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents()
				.getBool(ESetting.FeatureRemoteDebug)) {
			getMainActivity().getUIController().getRemoteDebugUICBase().getObservable().attachObserver(this);
		}
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.more_main_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.MainMoreScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onStart() {
		super.onStart();

		TextView logout = (TextView) getScreenLayout().findViewById(R.id.tvLogoutButton_MainMoreScreen);

		// Branding visibility decides first: Enabled or Readonly show the logout button, anything
		// else hides it.
		EGuiVisibility visible = getSettingsUICtrl().getGuiVisibility("ProvisionLogout");
		if (visible == EGuiVisibility.Enabled || visible == EGuiVisibility.Readonly) {
			logout.setVisibility(View.VISIBLE);
		} else {
			logout.setVisibility(View.GONE);
		}

		// Provisioning flags override branding when login options are on: both flags true shows
		// the button, provisioning off hides it. With login options off, the branding result
		// stands, for example Hidden stays hidden.
		if (getSettingsUICtrl().getBool(ESetting.FeatureProvisioning)
				&& getSettingsUICtrl().getBool(ESetting.FeatureProvisioningLoginOptions)) {
			logout.setVisibility(View.VISIBLE);
		} else if (!getSettingsUICtrl().getBool(ESetting.FeatureProvisioning)
				&& getSettingsUICtrl().getBool(ESetting.FeatureProvisioningLoginOptions)) {
			logout.setVisibility(View.GONE);
		}

		logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doLogout();
			}
		});

		// The logout view gets another font pass with false at the end of onStart, after this
		// blanket pass with true, so that later call decides its font.
		Utils.applyFontsToAllChildViews(getScreenLayout(), true);

		MediaRouteButton chromecastButton = (MediaRouteButton) getScreenLayout().findViewById(R.id.media_route_button);

		// The cast button needs both the feature flag and the user setting; its route selector
		// comes from the cast controller, and bringToFront lifts it above overlapping siblings.
		if (getSettingsUICtrl().getBool(ESetting.FeatureChromecast)
				&& getSettingsUICtrl().getBool(ESetting.ChromecastEnabled)) {
			chromecastButton.setVisibility(View.VISIBLE);
			chromecastButton.bringToFront();
			chromecastButton.setRouteSelector(mMainActivity.getUIController().getCastUICBase().getUICtrlEvents()
					.getMediaRouteSelector());
		} else {
			chromecastButton.setVisibility(View.GONE);
		}

		Utils.applyFontToTextView(logout, false);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Closes a still-visible notification before the observers are removed.
		if (mNotificationDialog != null && mNotificationDialog.isShown()) {
			mNotificationDialog.dismiss(getMainActivity());
		}
		getMainActivity().getUIController().getBillingUICBase().getObservable().detachObserver(this);
		// The settings observer was attached without a condition, so it is detached without one
		// too.
		getMainActivity().getUIController().getSettingsUICBase().getObservable().detachObserver(this);

		if (getSettingsUICtrl().getBool(ESetting.FeatureRogersCallManagement)) {
			getMainActivity().getUIController().getCallManagementUICBase().getObservable().detachObserver(this);
		}
		if (getSettingsUICtrl().getBool(ESetting.FeatureRogersE911Address)) {
			getMainActivity().getUIController().getE911AddressManagementUICBase().getObservable().detachObserver(this);
		}
		if (getSettingsUICtrl().getBool(ESetting.FeatureProvisioning)) {
			getMainActivity().getUIController().getProvisioningUICBase().getObservable().detachObserver(this);
		}
		if (getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents()
				.getBool(ESetting.FeatureRemoteDebug)) {
			getMainActivity().getUIController().getRemoteDebugUICBase().getObservable().detachObserver(this);
		}

		// The base teardown runs last, after every observer this screen added has been removed.
		super.onDestroy();
	}

	@Override
	protected void onRefresh() {
		super.onRefresh();
		// A screen refresh also rebuilds the list rows from current data.
		refresh();
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();

		// Header background takes the nav-bar color, the header text its inverse, the logout
		// button the brand color, and the list its selection color.
		addColorViewMapping(R.id.rlHeader_MoreMainScreen, null, ESetting.ColorNavBar);
		addColorViewMapping(R.id.tvHeader_MoreMainScreen, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.tvLogoutButton_MainMoreScreen, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);

		addColorViewMapping(R.id.lvMainMore, null, ESetting.ColorSelection);
	}

	/**
	 * Re-syncs the adapter's data before notifying, because notifying alone would redraw rows
	 * built from stale data.
	 */
	public void refresh() {
		mMainMoreScreenListAdapter.synchronizeViewWithData();
		mMainMoreScreenListAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns true only when the key's visibility is exactly Enabled; Readonly, Hidden or a null
	 * visibility all give false, so the result is never null.
	 */
	public Boolean isAboutAppendAppName() {
		Boolean blnVisible = false;
		EGuiVisibility guiVis = getSettingsUICtrl().getGuiVisibility(mAboutAppendAppNameGuiKey);

		if (guiVis != null && guiVis == EGuiVisibility.Enabled) {
			blnVisible = true;
		}
		return blnVisible;
	}

	/**
	 * Same rule for any key: only Enabled counts as shown, so Readonly returns false here even
	 * though onStart treats it as visible.
	 */
	public Boolean isShowThisGui(IGuiKey aGuiKey) {
		Boolean blnVisible = false;
		EGuiVisibility guiVis = getSettingsUICtrl().getGuiVisibility(aGuiKey);

		if (guiVis != null && guiVis == EGuiVisibility.Enabled) {
			blnVisible = true;
		}
		return blnVisible;
	}

	public IGuiKey getAboutCopyRightsLicensorsGuiKey() {
		return mAboutCopyRightsLicensorsGuiKey;
	}

	public IGuiKey getAboutCounterPathCopyRightsGuiKey() {
		return mAboutCounterPathCopyRightsGuiKey;
	}

	public IGuiKey getCoBrandingLogoGuiKey() {
		return mCoBrandingLogo;
	}

	public IGuiKey getAboutThirdPartyCreditsGuiKey() {
		return mAboutThirdPartyCreditsGuiKey;
	}

	/**
	 * Active-rule changes are shown by rebuilding the whole list.
	 */
	private void setupActiveRuleIndicator() {
		refresh();
	}

	/**
	 * Logs out of provisioning and tears down related state, but only when provisioning ends up
	 * enabled; otherwise nothing happens.
	 */
	private void doLogout() {
		ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
		// A once-only provisioning setup turns FeatureProvisioning back on, so the check below
		// passes and the logout proceeds.
		if (settings.getBool(ESetting.FeatureProvisioningOnce)) {
			settings.set(ESetting.FeatureProvisioning, true);
		}

		// Push unregistration runs before logOut, while the enabled SIP push accounts the check
		// relies on are still configured.
		if (settings.getBool(ESetting.FeatureProvisioning)) {
			// Unregister from the push server when SIP accounts with push are enabled
			if (settings.getBool(ESetting.FeaturePush)
					&& !getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents()
							.getEnabledPushAccounts(EAccountType.Sip).isEmpty()) {
				getMainActivity().getUIController().getPushUICBase().getUICtrlEvents().registerToPushServer(false);
			}

			if (settings.getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
				// The password is cleared inside an update transaction and takes effect at commit,
				// so the login name stays while the stored password becomes empty.
				SettingsCtrl.SettingsUpdateTransaction transaction = settings.startUpdateTransaction();
				transaction.set(ESetting.ProvisioningPassword, "");	// Clear password
				transaction.commitUpdates();
			}
			// The provisioning logout comes last, after push and password cleanup; the resulting
			// LoggedOut state reaches onProvisioningLoginStateChanged when provisioning is
			// observed.
			getMainActivity().getUIController().getProvisioningUICBase().getUICtrlEvents().logOut();

		}
	}

	@Override
	public void onItemPurchasedStateChange(EBillingItem aItem, boolean aPurchased) {
		// Logs every purchase-state change, including items this method then ignores.
		Log.d("MoreTab.onItemPurchaseStateChanged", aItem.name() + ", purchased: " + aPurchased);
		// Codec and BroadWorks purchases only rebuild the list; the IMPS purchase also switches
		// three messaging GUI keys.
		if (aItem == EBillingItem.G729Codec) {
			refresh();
		} else if (aItem == EBillingItem.IMPSFeature) {

			refresh();

			// The three keys are looked up by their preference-key strings and set in one
			// setGuiVisibilities call: Enabled when purchased, Hidden when not.
			Map<IGuiKey, EGuiVisibility> visibilities = new HashMap<IGuiKey, EGuiVisibility>();
			IGuiKeyMap guiKeyMap = getSettingsUICtrl().getGuiKeyMap();

			if (aPurchased) {
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Enabled);
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Enabled);
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Enabled);
				getSettingsUICtrl().setGuiVisibilities(visibilities);
			} else {
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.MessagingCateg_PrefKey)), EGuiVisibility.Hidden);
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalIMPres_PrefKey)), EGuiVisibility.Hidden);
				visibilities.put(guiKeyMap.getGuiKeyByPrefName(LocalString.getStr(R.string.GlobalSMS_PrefKey)), EGuiVisibility.Hidden);
				getSettingsUICtrl().setGuiVisibilities(visibilities);
			}

		} else if (aItem == EBillingItem.BroadWorksFeature) {
			Log.d("MoreTab.onItemPurchaseStateChanged", "FeatureBroadWorks updated.");
			refresh();
		}
	}

	@Override
	public void onBillingNotificationPending() {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Maps the focused row position to its item type through the adapter.
		mSelectedItem = mMainMoreScreenListAdapter.getItemType(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mSelectedItem = null;
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		// Only changes to GuiVisibilities rebuild the list; other settings in the observed group
		// are ignored.
		if (changedSettings.contains(ESetting.GuiVisibilities))
			refresh();
	}

	@Override
	public void onActiveRuleUpdated(boolean isFromTitleHash) {
		setupActiveRuleIndicator();
		// When the update comes from a title hash, the controller's current call-management item
		// is passed so the adapter can refresh all others except it; otherwise every item is
		// refreshed.
		if (isFromTitleHash) {
			mMainMoreScreenListAdapter.refreshAllExceptCurrent(getMainActivity().getUIController().getCallManagementUICBase()
					.getUICtrlEvents().getCallManagementItem());
		} else {
			mMainMoreScreenListAdapter.refreshAll();
		}
	}

	@Override
	public void onRefreshWebview(CallManagementItem aCallManagementItem) {
		// Reloads the web view for the given call-management item through the adapter.
		mMainMoreScreenListAdapter.refreshWebview(aCallManagementItem);
	}

	@Override
	public void onE911AddressUpdated() {
		// An E911 address change reloads the web view of the item with id call_management_911; a
		// null controller or missing item means nothing is reloaded.
		ICallManagementUICtrlActions _callManagementUICtrl = getMainActivity().getUIController().getCallManagementUICBase().getUICtrlEvents();
		if (_callManagementUICtrl != null) {
			CallManagementItem cmItem = _callManagementUICtrl.getItem("call_management_911");
			if (cmItem != null) {
				mMainMoreScreenListAdapter.refreshWebview(cmItem);
			}
		}
	}

	public void onE911WebViewDisplayRequested() {
	}

	@Override
	public void onProvisioningError(ProvisioningError provisioningError) {
	}

	@Override
	public void showRegeventDialog() {
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState aProvisioningLoginState) {
		// Only the LoggedOut state clears the adapter's web views; other login states are ignored.
		if (EProvisioningLoginState.LoggedOut == aProvisioningLoginState) {
			mMainMoreScreenListAdapter.clearWebViews();
		}
	}

	@Override
	public void showHelpDeskDialog(final String message) {
		// Dismisses any earlier help-desk dialog through the dialog controller, so at most one
		// built dialog is kept.
		if (mRemoteDebugDialog != null)
			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mRemoteDebugDialog);
		if (message != null)
			mHelpDeskCachedMessage = message;
		final IRemoteDebugUICtrlActions remoteDebugUICtrl = getMainActivity().getUIController().getRemoteDebugUICBase().getUICtrlEvents();
		mRemoteDebugDialog = new Dialog(getMainActivity());
		mRemoteDebugDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View inflatedView = View.inflate(getMainActivity(), R.layout.remote_debug_dlg, null);
		TextView tv = (TextView) inflatedView.findViewById(R.id.tvText_remoteDebugDialog);
		// The body shows the message argument itself, so a null call gives an empty body while
		// mHelpDeskCachedMessage keeps the earlier text.
		tv.setText(message);
		tv = (TextView) inflatedView.findViewById(R.id.tvTitleText_remoteDebugDialog);
		tv.setText(R.string.tSupportService);
		Button btn = (Button) inflatedView.findViewById(R.id.btnHide_remoteDebugDialog);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mRemoteDebugDialog);
			}
		});
		btn = (Button) inflatedView.findViewById(R.id.btnConnection_remoteDebugDialog);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the remote-debug session: disconnect when connected, otherwise start one
				// with the message this dialog was built with.
				if (remoteDebugUICtrl.isConnected())
					remoteDebugUICtrl.disconnect();
				else
					remoteDebugUICtrl.start(message);
			}
		});
		// The label reflects the connection state at the time the dialog is built, with Disconnect
		// when connected and Connect otherwise.
		btn.setText(remoteDebugUICtrl.isConnected() ? R.string.tRemoteDebugDisconnect : R.string.tRemoteDebugConnect);
		mRemoteDebugDialog.setContentView(inflatedView);
		// Shown through the dialog controller, the same controller used to dismiss it above and
		// from the Hide button.
		getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(mRemoteDebugDialog);
	}
}

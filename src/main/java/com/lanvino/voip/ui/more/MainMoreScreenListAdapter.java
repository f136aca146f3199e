/*
 * Backs the list on the main more screen. synchronizeViewWithData rebuilds an ordered list of item
 * types from settings flags, branding GUI visibilities and the app's base license type, and the
 * adapter methods serve rows and clicks from that list. getView turns each entry into either a
 * colored divider row or an icon-and-text row; call management rule rows also get an active or
 * inactive marker from the call management controller. onItemClick maps the clicked entry to a
 * screen, activity, dialog, web view or sign-out action. The list starts empty, so
 * synchronizeViewWithData must run before any rows can appear; the remaining public methods
 * forward refresh and clear requests to the web view controller.
 */
package com.lanvino.voip.ui.more;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.ui.AdvancedSettingsAct;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.PreferencesAct;
import com.lanvino.voip.ui.WebViewActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.share.ShareActivity;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"UnusedDeclaration"})
class MainMoreScreenListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        ISettingsUiObserver {

    // Ordered entries shown by the list; an adapter position is an index into this list.
    // synchronizeViewWithData rebuilds it from scratch, and eDivider can appear twice when both
    // call management and E911 are enabled.
    private ArrayList<EMainMoreScreenItemType> mItems = new ArrayList<EMainMoreScreenItemType>();
    private MainActivity mMainActivity;
    private MainMoreScreen mMainMoreScreen;

    // Web view controller fetched once in the constructor; every web screen display, refresh and
    // clear call goes through it.
    private IWebViewUICtrlEvents mWebviewUICtrl;

    public MainMoreScreenListAdapter(MainActivity mainActivity, MainMoreScreen mainMoreScreen) {
        mMainActivity = mainActivity;
        mMainMoreScreen = mainMoreScreen;
        // Registers for changes in the Test setting group only; because onSettingsChanged is
        // empty, a notification does not rebuild mItems.
        mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().attachObserver(this, new ESettingGroup[]{ESettingGroup.Test});
        mWebviewUICtrl = mainActivity.getUIController().getWebViewUICBase().getUICtrlEvents();
    }

    // Does nothing, so changed settings show up in the list only after synchronizeViewWithData is
    // called again.
    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
    }

    // Clears and refills mItems in display order. The sequence of add calls is the on-screen
    // order, so moving a block moves its rows. eAbout is added without a condition, so after this
    // call the list holds at least one entry.
    public void synchronizeViewWithData() {

        ISettingsUiCtrlActions settingsController = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        Map<IGuiKey, EGuiVisibility> visibilities = settingsController.getGuiVisibilities();
        IGuiKeyMap guiKeyMap = settingsController.getGuiKeyMap();

        // Clearing first keeps repeated calls from stacking duplicate rows.
        mItems.clear();

        // The web tab entry appears only when the feature is on and a URL is set; its click
        // handler reads that same WebUrl setting.
        if (settingsController.getBool(ESetting.FeatureShowWebTab) && !TextUtils.isEmpty(settingsController.getStr(ESetting.WebUrl))) {
            mItems.add(EMainMoreScreenItemType.eExtraSettingsItemOne);
        }

        // A GUI key absent from the visibility map gives null, which is not Hidden, so a missing
        // branding entry leaves the item visible.
        if (visibilities.get(guiKeyMap.getGuiKey(R.string.Accounts_GuiKey)) != EGuiVisibility.Hidden)
            mItems.add(EMainMoreScreenItemType.eAccounts2);
        if (visibilities.get(guiKeyMap.getGuiKey(R.string.UserPrefsScreen_PrefKey)) != EGuiVisibility.Hidden)
            mItems.add(EMainMoreScreenItemType.ePreferences);
        if (visibilities.get(guiKeyMap.getGuiKey(R.string.AdvancedSettingsGlobalScreen_PrefKey)) != EGuiVisibility.Hidden)
            mItems.add(EMainMoreScreenItemType.eAdvancedSettings);
        if (settingsController.broadWorksEnabled())
            mItems.add(EMainMoreScreenItemType.eBroadWorks);

        ILicenseUiCtrlActions licenceUiController = mMainActivity.getUIController().getLicenseUICBase().getUICtrlEvents();

        // Licensing rows depend on the base license type. eTrial adds none, eFree and
        // eAndroidMarket may add the in-app upgrade, and eCounterpath may add either the base
        // licence row or the premium upgrade row but not both. Any other value adds nothing, since
        // the switch has no default.
        EBaseLicenseType blt = LicenseUtil.getAppBaseLicenseType();
        switch (blt) {
            case eTrial:
                Log.d("Free/Trial mode. No need for licensing options");
                break;

            case eFree:
            case eAndroidMarket:
                // All three conditions must hold: billing is available, premium features are not
                // hidden by setting, and the premium GUI key is not Hidden.
                if (BillingUtils.isBillingAvailable() &&
                        !settingsController.getBool(ESetting.FeatureHidePremiumFeatures) &&
                        visibilities.get(guiKeyMap.getGuiKey(R.string.PremiumFeatures_GuiKey)) != EGuiVisibility.Hidden)
                    mItems.add(EMainMoreScreenItemType.eUpgradeToPremiumInApp);
                break;

            case eCounterpath:
                // With provisioning on, this break leaves the switch before any license check, so
                // no licensing row is added.
                if (settingsController.getBool(ESetting.FeatureProvisioning)) {
                    Log.d("Provisioning Server. No need for licensing options");
                    break;
                }

                // Without a base license only the base licence row is offered; the break skips the
                // G729 check below.
                if (!licenceUiController.isLicensed(ELicenseType.eBaseLicense)) {
                    mItems.add(EMainMoreScreenItemType.eBaseLicence);
                    break;
                }

                // eBaseLicense+
                if (!licenceUiController.isLicensed(ELicenseType.eG729License) && !settingsController.getBool(ESetting.FeatureHidePremiumFeatures))
                    mItems.add(EMainMoreScreenItemType.eUpgradeToPremium);
        }

        // Adds a divider followed by four call management rows in this order; getView draws the
        // active-rule marker on three of them.
        if (settingsController.getBool(ESetting.FeatureRogersCallManagement)) {
            //we add the Call Management web view
            mItems.add(EMainMoreScreenItemType.eDivider);
            mItems.add(EMainMoreScreenItemType.eDoNotDisturb);
            mItems.add(EMainMoreScreenItemType.eForwardMyCalls);
            mItems.add(EMainMoreScreenItemType.eRingMyNumbers);
            mItems.add(EMainMoreScreenItemType.eBlockedNumbersWebView);
        }

        // The divider here comes after the E911 row. With both features on, the list shows
        // divider, the four call management rows, E911, then divider.
        if (settingsController.getBool(ESetting.FeatureRogersE911Address)) {
            mItems.add(EMainMoreScreenItemType.e911WebView);
            mItems.add(EMainMoreScreenItemType.eDivider);
        }

        // Help needs three things: the hide setting off, the help GUI key not Hidden, and
        // FeatureWebHelp on. onItemClick also needs a non-empty HelpServerUrl before it opens
        // anything.
        if (!settingsController.getBool(ESetting.FeatureHideHelpScreen)) {
            if (visibilities.get(guiKeyMap.getGuiKey(R.string.Help_GuiKey)) != EGuiVisibility.Hidden) {
                if (settingsController.getBool(ESetting.FeatureWebHelp)) {
                    mItems.add(EMainMoreScreenItemType.eHelp);
                }
            }
        }

        if (settingsController.remoteDebugEnabled())
            mItems.add(EMainMoreScreenItemType.eRemoteDebug);

        mItems.add(EMainMoreScreenItemType.eAbout);

        if (settingsController.getBool(ESetting.FeatureSocialMediaShare))
            mItems.add(EMainMoreScreenItemType.eSocialMediaShare);

        // Sign out is listed whenever this setting is on, but its click acts only when
        // provisioning is enabled (see the eSignOut case in onItemClick).
        if (settingsController.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu))
            mItems.add(EMainMoreScreenItemType.eSignOut);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the item type; callers that need the type use
        // getItemType.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Maps a position to its item type; a position outside mItems throws
    // IndexOutOfBoundsException, as ArrayList.get does.
    public EMainMoreScreenItemType getItemType(int position) {
        return mItems.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not used, so each row starts from
        // the layout's default visibilities before the code below changes them.
        LinearLayout vg = (LinearLayout) LinearLayout.inflate(mMainActivity, R.layout.more_main_screen_list_item, null);
        final EMainMoreScreenItemType itemI = mItems.get(position);

        boolean isDivider = (itemI == EMainMoreScreenItemType.eDivider);

        // Divider and content share one layout, and exactly one of the two parts is made visible.
        vg.findViewById(R.id.MainMoreScreenItemDivider).setVisibility(isDivider ? View.VISIBLE : View.GONE);
        vg.findViewById(R.id.MainMoreScreenItemContent).setVisibility(isDivider ? View.GONE : View.VISIBLE);
        if (isDivider) {
            List<ColoringData> mapping = new ArrayList<ColoringData>();
            // The divider is tinted from the ColorSelection setting in Simple coloring mode.
            mapping.add(new ColoringData(R.id.MainMoreScreenItemDivider,
                    null,
                    ESetting.ColorSelection,
                    ColoringHelper.EColoringMode.Simple));
            ColoringHelper.colorViews(vg, mapping);
        } else {
            ImageView iv = (ImageView) vg.findViewById(R.id.iv_MainMoreScreenItem);

            // When icons are turned off, the ImageView is set to GONE rather than left empty, so
            // it takes no space in the row.
            if (mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowIconsInSettings)) {
                iv.setImageResource(itemI.getImageResId());
            } else {
                iv.setVisibility(View.GONE);
            }

            TextView tv = (TextView) vg.findViewById(R.id.tv_MainMoreScreenItem);
            // Enum names are compared as strings; names are unique per constant, so this matches
            // comparing the constants. The About label is either plain or the branded app-name
            // form, as chosen by the owning screen.
            if (itemI.name().contentEquals(EMainMoreScreenItemType.eAbout.name())) {
                if(!mMainMoreScreen.isAboutAppendAppName())
                {
                    tv.setText(LocalString.getStr(R.string.tAbout));
                }
                else
                {
                    tv.setText(LocalString.getBrandedString(LocalString.getStr(R.string.tAboutApp)));
                }
            } else if (mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureShowWebTab)) {
                if (itemI.name().contentEquals(EMainMoreScreenItemType.eExtraSettingsItemOne.name())) {
                    tv.setText(mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getStr(ESetting.WebName));
                } else {
                    tv.setText(itemI.getString());
                }
            } else {
                tv.setText(itemI.getString());
            }

            /*
                 * The call management rules (Do not disturb, forward my calls,
                 * ring my numbers) show an active icon if the rule is active,
                 * an inactive icon otherwise
                 */
            ImageView ivActiveRule = (ImageView) vg.findViewById(R.id.iv_MainMoreScreenItemActiveRule);
            // The active-rule marker is changed only when call management is on and the row is one
            // of the three rule rows; all other rows keep the layout's default state for this
            // ImageView.
            if (mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeatureRogersCallManagement)) {

                ICallManagementUICtrlActions callManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();

                if (itemI.name().contentEquals(EMainMoreScreenItemType.eDoNotDisturb.name()) || itemI.name().contentEquals(EMainMoreScreenItemType.eForwardMyCalls.name()) || itemI.name().contentEquals(EMainMoreScreenItemType.eRingMyNumbers.name())) {

                    //first make sure that it's visible
                    ivActiveRule.setVisibility(View.VISIBLE);
                    //then we make the default icon = inactive
                    ivActiveRule.setImageResource(R.drawable.icon_rmr_inactive);

                    // The marker starts as inactive. It switches to active only when the
                    // controller reports some active rule and this row's own rule item, looked up
                    // by key, is also active.
                    if (callManagementUICtrl.hasActiveRule()) {

                        //Do not disturb
                        if (itemI.name().contentEquals(EMainMoreScreenItemType.eDoNotDisturb.name())) {

                            // Rule items are looked up by fixed key names, and the click handlers
                            // in onItemClick use the same keys.
                            CallManagementItem cmItem = callManagementUICtrl.getItem("call_management_DoNotDisturb");

                            if (cmItem.isActive()) {
                                ivActiveRule.setImageResource(R.drawable.icon_rmr_active);
                            }
                        } else if (itemI.name().contentEquals(EMainMoreScreenItemType.eForwardMyCalls.name())) { //Call forwarding
                            CallManagementItem cmItem = callManagementUICtrl.getItem("call_management_CallForwarding");
                            if (cmItem.isActive()) {
                                ivActiveRule.setImageResource(R.drawable.icon_rmr_active);
                            }

                        } else if (itemI.name().contentEquals(EMainMoreScreenItemType.eRingMyNumbers.name())) {  //Ring my numbers

                            CallManagementItem cmItem = callManagementUICtrl.getItem("call_management_RingMyNumbers");
                            if (cmItem.isActive()) {
                                ivActiveRule.setImageResource(R.drawable.icon_rmr_active);
                            }
                        }
                    }
                }
            }
            // Fonts are applied only to content rows; divider rows skip this step.
            Utils.applyFontsToAllChildViews(vg, true);
        }

        return vg;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row, including dividers, reports itself as enabled and can receive clicks; a
        // divider click lands in the empty eDivider case.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The clicked position is used as an index into mItems, the same list that getView drew
        // from.
        EMainMoreScreenItemType eClickedItem = mItems.get(position);

        switch (eClickedItem) {
            case eAccounts2:
                Log.d("MoreScreen", "onItemClick() Accounts");
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountsMoreScreen2);
                break;
            case ePreferences:
                Log.d("MoreScreen", "onItemClick() Preferences");
                // The analytics event is sent before the preferences activity starts.
                mMainMoreScreen.sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessPreferenceSettings);
                Intent launchPreferencesIntent = new Intent().setClass(mMainActivity, PreferencesAct.class);
                mMainActivity.startActivity(launchPreferencesIntent);
                break;
            case eAdvancedSettings:
                Log.d("MoreScreen", "onItemClick() Advanced Settings");
                // A variable declared in one case stays in scope for the later cases of the same
                // switch, so this case reuses launchPreferencesIntent by assignment. intent,
                // callManagementUICtrl and cmItem are reused the same way further down.
                launchPreferencesIntent = new Intent().setClass(mMainActivity, AdvancedSettingsAct.class);
                mMainActivity.startActivity(launchPreferencesIntent);
                break;

            case eDivider:
                break;
            case eUpgradeToPremium:
                Log.d("MoreScreen", "onItemClick() UpgradeToPremium");
                // Both license rows open the same license screen and are told apart by the license
                // type in the screen key: G729 here, base license in the next case.
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.LicenseMoreScreen.getScreenID(), ELicenseType.eG729License));
                break;
            case eBaseLicence:
                Log.d("MoreScreen", "onItemClick() BaseLicence");
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenStateStorage.ScreenKey(EScreen.LicenseMoreScreen.getScreenID(), ELicenseType.eBaseLicense));
                break;
            case eUpgradeToPremiumInApp:
                Log.d("MoreScreen", "onItemClick() UpgradeToPremiumInApp");
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InAppBillingPremiumFeaturesMoreScreen);
                break;
            case eSignOut:
                Log.d("MoreScreen", "onItemClick() Sign Out");
                final ISettingsUiCtrlActions settingsUiController = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
                // With provisioning-once on, FeatureProvisioning is set to true before the check
                // below reads it.
                if (settingsUiController.getBool(ESetting.FeatureProvisioningOnce)) {
                    settingsUiController.set(ESetting.FeatureProvisioning, true);
                }
                // Without provisioning this case does nothing. With provisioning on, the stored
                // provisioning password is first blanked if configured, and then the provisioning
                // controller is asked to log out.
                if (settingsUiController.getBool(ESetting.FeatureProvisioning)) {
                    if (settingsUiController.getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
                        // The password is blanked through an update transaction, which is
                        // committed before logOut is called.
                        SettingsCtrl.SettingsUpdateTransaction transaction = settingsUiController.startUpdateTransaction();
                        transaction.set(ESetting.ProvisioningPassword, "");
                        transaction.commitUpdates();
                    }
                    mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents().logOut();
                }
                break;
            case eBroadWorks:
                Log.d("MoreScreen", "onItemClick() BroadWorks");

                // A short toast is shown first; then the service management activity is started by
                // its class name within this app's package.
                CustomToast.makeCustText(mMainActivity, R.string.tBroadWorksSettingsLoad, Toast.LENGTH_SHORT).show();

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(Utils.getPackageName(), "com.lanvino.voip.ui.bw.ServiceMgtActivity"));
                mMainActivity.startActivity(intent);
                break;
            case eRemoteDebug:
                Log.d("MoreScreen", "onItemClick() remote debug");
                // Opens the help desk dialog with the message cached on the owning screen.
                mMainMoreScreen.showHelpDeskDialog(mMainMoreScreen.mHelpDeskCachedMessage);
                break;
            case eAbout:
                Log.d("MoreScreen", "onItemClick() About");
                // A new AboutDialog is built on every click.
                AboutDialog aboutDialog = new AboutDialog(mMainActivity);
                aboutDialog.showAboutDialog();
                break;

            case eExtraSettingsItemOne:
                //open the configured web URL in a web view
                ISettingsUiCtrlActions settingsController = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
                // Every occurrence of the literal word loginusername in this URL is replaced by
                // the provisioning username. For example, a WebUrl of page?u=loginusername with
                // username user1 becomes page?u=user1.
                String extraSettingsItemUrl = settingsController.getStr(ESetting.WebUrl);
                //replace the loginusername keyword, if it exists, with the provisioning username
                extraSettingsItemUrl = extraSettingsItemUrl.replace("loginusername", settingsController.getStr(ESetting.ProvisioningUsername));
                Log.d("MainMoreScreen", "onItmeClick() to launch the web broswer: URL =  " + extraSettingsItemUrl);

                // The final URL is passed to WebViewActivity under the extra key webview_url.
                intent = new Intent(mMainActivity, WebViewActivity.class);
                Bundle bun = new Bundle();
                bun.putString("webview_url", extraSettingsItemUrl);
                intent.putExtras(bun);
                mMainActivity.startActivity(intent);
                break;

            case eHelp:
                mMainMoreScreen.sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_AccessHelpSettings);
                Log.d("MoreScreen", "onItemClick() Help");
                ISettingsUiCtrlActions settings = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
                String webHelpUrl = settings.getStr(ESetting.HelpServerUrl);
                boolean isFeatureWebHelp = settings.getBool(ESetting.FeatureWebHelp);

                // Nothing happens unless web help is on and HelpServerUrl is non-empty.
                if (isFeatureWebHelp && !TextUtils.isEmpty(webHelpUrl)) {
                    Locale curLocale = mMainActivity.getResources().getConfiguration().locale;
                    String langCode = curLocale.getLanguage();
                    // Every ${langCode} placeholder becomes the current locale's language code;
                    // with an English locale, help/${langCode}/index becomes help/en/index. The
                    // result is then passed through the branding substitution.
                    String helpUrl = webHelpUrl.replace("${langCode}", langCode);
                    helpUrl = LocalString.getBrandedString(helpUrl);
                    Log.d("MoreScreen", "Opening URL '" + helpUrl + "' in web browser");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
                    // The URL opens through ACTION_VIEW. REORDER_TO_FRONT brings an already
                    // running instance of the target activity to the front instead of creating
                    // another, and NEW_TASK lets it start in its own task.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    mMainActivity.startActivity(i);
                }
                break;
            case eSocialMediaShare:
                Log.d("MoreScreen", "onItemClick() SocialMediaShare");
                Intent i = new Intent(mMainActivity, ShareActivity.class);
                mMainActivity.startActivity(i);
                break;

            case eBlockedNumbersWebView:
                Log.d("MoreScreen", "onItemClick() block numbers webview");
                // Every call management row follows the same steps: look up the item by its fixed
                // key, make it the controller's current item, then open its web screen. The
                // current item is set before the web view is shown.
                ICallManagementUICtrlActions callManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                CallManagementItem cmItem = callManagementUICtrl.getItem("call_management_BlockNumbers");
                callManagementUICtrl.setCallManagementItem(cmItem);
                showWebScreen(cmItem);
                break;
            case eDoNotDisturb:
                Log.d("MoreScreen", "onItemClick() Do Not Disturb webview");
                callManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                cmItem = callManagementUICtrl.getItem("call_management_DoNotDisturb");
                callManagementUICtrl.setCallManagementItem(cmItem);
                showWebScreen(cmItem);
                break;
            case eRingMyNumbers:
                Log.d("MoreScreen", "onItemClick() Ring My Numbers webview");
                callManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                cmItem = callManagementUICtrl.getItem("call_management_RingMyNumbers");
                callManagementUICtrl.setCallManagementItem(cmItem);
                showWebScreen(cmItem);
                break;
            case eForwardMyCalls:
                Log.d("MoreScreen", "onItemClick() Forward My Calls webview");
                callManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                cmItem = callManagementUICtrl.getItem("call_management_CallForwarding");
                callManagementUICtrl.setCallManagementItem(cmItem);
                showWebScreen(cmItem);
                break;
            case e911WebView:
                Log.d("MoreScreen", "onItemClick() e911 webview");
                callManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
                cmItem = callManagementUICtrl.getItem("call_management_911");
                callManagementUICtrl.setCallManagementItem(cmItem);
                showWebScreen(cmItem);
                break;

            default:
                // Reached only by item types that have no case of their own; it logs an error and
                // does nothing else.
                Log.e("UI", "unexpected EMainMoreScreenItemType value");
        }
    }

    // Opens the web screen for the given call management item, with the main activity as host.
    private void showWebScreen(CallManagementItem cmItem) {
        mWebviewUICtrl.showWebView(mMainActivity, cmItem);
    }

    // Each method from here down forwards to the web view controller and keeps no state of its own
    // in this adapter.
    public void refreshWebview(CallManagementItem aCallManagementItem) {
        mWebviewUICtrl.refreshCallManagementWebView(aCallManagementItem);
    }

    // Refreshes every call management web view except the one for currentItem.
    public void refreshAllExceptCurrent(CallManagementItem currentItem) {
        mWebviewUICtrl.refreshAllCallManagementWebViewsExceptCurrent(currentItem);
    }

    public void refreshAll() {
        mWebviewUICtrl.refreshAllCallManagementWebViews();
    }

    // Passes the main activity so the controller can clear the web views it holds for it.
    public void clearWebViews() {
        mWebviewUICtrl.clearWebViews(mMainActivity);
    }

}

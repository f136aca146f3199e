/*
 * Gives short names to the app's typed UI controller interfaces. Every nested interface except
 * Widget extends ISpecUICtrlBase and fixes its three type arguments: one feature's observer
 * interface, that feature's actions or events interface, and a state enum nested inside that
 * second interface. Because the state enum is always taken from the same interface as the second
 * argument, each feature's three types stay together. IUIController's getters return these
 * aliases, so a caller gets the full generic form under one short name. No nested interface adds
 * members, so all behaviour comes from ISpecUICtrlBase and from whatever implements the alias.
 */
package com.lanvino.voip.uicontroller;

import com.lanvino.common.uicf.ISpecUICtrlBase;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.analytics.IAnalyticsUICtrlActions;
import com.lanvino.voip.uicontroller.analytics.IAnalyticsUICtrlObserver;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlObserver;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.cast.ICastUiCtrlActions;
import com.lanvino.voip.uicontroller.cast.ICastUiCtrlObserver;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.facebook.IFacebookContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.facebook.IFacebookContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.ldap.ILdapContactUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlObserver;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlObserver;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlObserver;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlEvents;
import com.lanvino.voip.uicontroller.im.rogers.ISmsSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.image.IImageUICtrlObserver;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiCtrlEvents;
import com.lanvino.voip.uicontroller.more_tab.IMoreTabUiCtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlActions;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.presence.IPresenceUIEvents;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.push.IPushUICtrlActions;
import com.lanvino.voip.uicontroller.push.IPushUICtrlObserver;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlActions;
import com.lanvino.voip.uicontroller.remotedebug.IRemoteDebugUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.bw.IBWServiceMgtUICtrlActions;
import com.lanvino.voip.uicontroller.settings.bw.IBWServiceMgtUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlEvents;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlObserver;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlObserver;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlObserver;

/**
 * Acts only as a namespace: it declares no methods or constants, and the language already treats
 * interfaces nested in an interface as public and static, so the explicit modifiers below change
 * nothing.
 */
public interface IUIBaseType {

    /**
     * The semicolon after the closing brace is an empty member declaration that Java permits and
     * ignores; the same holds on every line below.
     */
    public static interface RemoteDebug extends ISpecUICtrlBase<IRemoteDebugUICtrlObserver,IRemoteDebugUICtrlActions, IRemoteDebugUICtrlActions.ERemoteDebugUIState>{};
    /**
     * The second argument here is named Actions, while some other entries use an Events-named
     * interface, but in each case the state enum is nested in that same second interface.
     */
    public static interface Cast extends ISpecUICtrlBase<ICastUiCtrlObserver,ICastUiCtrlActions, ICastUiCtrlActions.ECastUiCtrlState>{};

    public static interface PushInterface extends ISpecUICtrlBase<IPushUICtrlObserver,IPushUICtrlActions, IPushUICtrlActions.EPushUIState>{};
    public static interface NabSyncInterface extends ISpecUICtrlBase<INabSyncUICtrlObserver,INabSyncUICtrlActions, INabSyncUICtrlActions.ENabSyncUIState>{};
    public static interface WebViewUI extends ISpecUICtrlBase<IWebViewUICtrlObserver,IWebViewUICtrlEvents, IWebViewUICtrlEvents.EWebViewUIState>{};

    public static interface FacebookContact extends ISpecUICtrlBase<IFacebookContactUICtrlObserver, IFacebookContactUICtrlEvents, IFacebookContactUICtrlEvents.EFacebookContactUIState>{};
    /**
     * Distinct from FacebookContact on the line above: its types come from the facebook package,
     * not from contact.facebook.
     */
    public static interface Facebook extends ISpecUICtrlBase<IFacebookUiCtrlObserver,IFacebookUiCtrlEvents, IFacebookUiCtrlEvents.EFacebookUiState>{};


    /**
     * Extends ISpecUICtrlBase as a raw type with no type arguments, so its observer, actions and
     * state parameters erase to their bounds, and calls through it that involve those types
     * compile with unchecked warnings instead of full type checks.
     */
    public static interface Widget extends ISpecUICtrlBase{};

    public static interface AnalyticsInterface extends ISpecUICtrlBase<IAnalyticsUICtrlObserver,IAnalyticsUICtrlActions, IAnalyticsUICtrlActions.EAnalyticsUIState>{};
    /**
     * The lowercase i in CallManagementinterface is part of the name, and getCallManagementUICBase
     * in IUIController refers to it exactly so.
     */
    public static interface CallManagementinterface extends ISpecUICtrlBase<ICallManagementUICtrlObserver,ICallManagementUICtrlActions, ICallManagementUICtrlActions.ECallManagementUIState>{};

    /**
     * Its observer and events types come from the im.rogers package, which sits below the im
     * package that Im uses further down.
     */
    public static interface SmsSyncInterface extends ISpecUICtrlBase<ISmsSyncUICtrlObserver,ISmsSyncUICtrlEvents, ISmsSyncUICtrlEvents.ESmsSyncUIState>{};
    public static interface DialogInterface extends ISpecUICtrlBase<IDialogUiCtrlObserver,IDialogUiCtrlActions, IDialogUiCtrlActions.EDialogUiState>{};
    public static interface ImageInterface extends ISpecUICtrlBase<IImageUICtrlObserver,IImageUICtrlActions, IImageUICtrlActions.EImageUIState>{};
    public static interface VideoInterface extends ISpecUICtrlBase<IVideoUICtrlObserver,IVideoUICtrlEvents, IVideoUICtrlEvents.EVideoUIState>{};
    public static interface PresenceInterface extends ISpecUICtrlBase<IPresenceUIObserver,IPresenceUIEvents, IPresenceUIEvents.EPresenceUIState>{};

    public static interface BuddyInterface extends ISpecUICtrlBase<IBuddyUICtrlObserver,IBuddyUICtrlEvents, IBuddyUICtrlEvents.EBuddyUIState>{};

    /**
     * LdapContact, GenbandContact, BWContact, FacebookContact, BuddyInterface and Contacts each
     * take their types from their own subpackage under contact, with Contacts using contact.local.
     */
    public static interface LdapContact extends ISpecUICtrlBase<ILdapContactUICtrlObserver, ILdapContactUICtrlEvents, ILdapContactUICtrlEvents.ELdapContactUIState>{};
    public static interface GenbandContact extends ISpecUICtrlBase<IGenbandContactUICtrlObserver, IGenbandContactUICtrlEvents, IGenbandContactUICtrlEvents.EGenbandContactUIState>{};

    /**
     * Takes its types from settings.bw, whereas BWContact on the next line takes them from
     * contact.bw; the two share a prefix but come from different packages.
     */
    public static interface BWServiceMgt extends ISpecUICtrlBase<IBWServiceMgtUICtrlObserver, IBWServiceMgtUICtrlActions, IBWServiceMgtUICtrlActions.EBWServiceMgtUIState> {};
    public static interface BWContact extends ISpecUICtrlBase<IBWContactUICtrlObserver, IBWContactUICtrlEvents, IBWContactUICtrlEvents.EBWContactUIState>{};

    public static interface Contacts extends ISpecUICtrlBase<IContactsUICtrlObserver,IContactsUICtrlEvents, IContactsUICtrlEvents.EContactsUIState>{};
    public static interface Im extends ISpecUICtrlBase<IImUICtrlObserver,IImUICtrlEvents, IImUICtrlEvents.EImUIState>{};

    public static interface Billing extends ISpecUICtrlBase<IBillingUiCtrlObserver,IBillingUiCtrlActions, IBillingUiCtrlActions.EBillingUiCtrlState>{};
    public static interface MoreTab extends ISpecUICtrlBase<IMoreTabUiCtrlObserver,IMoreTabUiCtrlEvents, IMoreTabUiCtrlEvents.EMoreTabUiCtrlState>{};
    public static interface License extends ISpecUICtrlBase<ILicenseUiCtrlObserver,ILicenseUiCtrlActions, ILicenseUiCtrlActions.ELicenseUiCtrlState>{};
    /**
     * The state enum for Tab is named ETamUIState, and code that refers to the Tab state type must
     * use that exact name.
     */
    public static interface Tab extends ISpecUICtrlBase<ITabUICtrlObserver, ITabUICtrlEvents, ITabUICtrlEvents.ETamUIState>{};

    public static interface E911AddressManagement extends ISpecUICtrlBase<IE911AddressManagementUICtrlObserver, IE911AddressManagementUICtrlActions, IE911AddressManagementUICtrlActions.E911AddressManagementUiState> {};
    /**
     * IUIController returns this alias from getLogUICBase, whose name does not repeat the alias
     * name the way the other getters do.
     */
    public static interface CommLog extends ISpecUICtrlBase<ICommLogUICtrlObserver, ICommLogUICtrlEvents, ICommLogUICtrlEvents.ECommLogUIState> {};
    public static interface StatusBar extends ISpecUICtrlBase<IStBarUICtrlObserver, IStBarUICtrlEvents, IStBarUICtrlEvents.EStBarUIState> {};

    /**
     * Provisioning, Accounts and Settings pair an observer with an Actions interface, while Phone
     * pairs IPhoneUIObserver with IPhoneUIEvents; in all four the state enum comes from that
     * second interface.
     */
    public static interface Provisioning extends ISpecUICtrlBase<IProvisioningUiCtrlObserver, IProvisioningUiCtrlActions,IProvisioningUiCtrlActions.EProvisioningUiState> {};
    public static interface Accounts extends ISpecUICtrlBase<IAccountsUiCtrlObserver, IAccountsUiCtrlActions, IAccountsUiCtrlActions.EAccountsUiCtrlState> {};
    public static interface Phone extends ISpecUICtrlBase<IPhoneUIObserver,IPhoneUIEvents, IPhoneUIEvents.EPhoneUIState>{};
    public static interface Settings extends ISpecUICtrlBase<ISettingsUiCtrlObserver,ISettingsUiCtrlActions, ISettingsUiCtrlActions.ESettingsUiCtrlState>{};
}

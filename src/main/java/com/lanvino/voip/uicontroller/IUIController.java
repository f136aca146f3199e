/*
 * Declares the app-wide UI controller contract on top of IUIControllerBase. It covers the main
 * activity and its lifecycle state, moving the app to the foreground or background, saving and
 * restoring per-screen state, and handing out one typed controller per UI feature. Each feature
 * getter returns an alias from IUIBaseType, so the caller gets fixed observer, actions and state
 * types. The main activity, its lifecycle state and the screen class id each have a matching
 * setter and getter.
 */
package com.lanvino.voip.uicontroller;

import android.content.Context;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IUIControllerBase;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;

/**
 *  Interface of UIController
 *  */

public interface IUIController extends IUIControllerBase {

    /** Bring app to the FG, using Main Activity*/
    public void bringMainActivityToForeground(String screenName);

    /** called when apk goes to background mode*/
    public void apkGoesToBackground(boolean finishing);

    /** called when apk returns to the foreground*/
    public void apkGoesToForeground();

    public Context getContext();

    /** return Main Activity */
    public MainActivity getMainActivity();

    /**
     * Takes the concrete MainActivity class from the ui package rather than a general Android
     * activity, so this interface depends on that class.
     */
    public void setMainActivity(MainActivity activity);

    /** Save/Restore states of individual UI Screens*/
    public ScreenStateStorage.ScreenState restoreScreenState (ScreenStateStorage.ScreenKey screenKey);
    /**
     * Keyed by the same ScreenKey type that restoreScreenState accepts, so saving and restoring a
     * screen's state go through one key type.
     */
    public void saveScreenState (ScreenStateStorage.ScreenKey screenKey, ScreenStateStorage.ScreenState screenState);

    public void playDTMF (int tone);

    public void showNotification (int toast_text, SimpleNotification simpleNotification);
    /**
     * Returns one SimpleNotification rather than a collection, matching the single
     * SimpleNotification that showNotification accepts.
     */
    public SimpleNotification getNotificationsToShow ();

    public EActivityState getMainActivityState ();
    /**
     * Uses EActivityState from this package, whose values follow the activity lifecycle steps plus
     * a Running state.
     */
    public void setMainActivityState (EActivityState newState);

    public int getScreenClassId ();
    public void setScreenClassId (int screenClass);

    /**
     * Unlike the feature getters below, returns IRealCtrlBase with only observer and actions type
     * arguments and no state enum, declared directly rather than through an IUIBaseType alias.
     */
    public IRealCtrlBase<IBluetoothCtrlObserver, IBluetoothCtrlActions> getBluetoothCtrl ();

    /**
     * Each getter from here to the end returns one IUIBaseType alias, and most getter names repeat
     * the alias name followed by UICBase.
     */
    public IUIBaseType.E911AddressManagement getE911AddressManagementUICBase();

    public IUIBaseType.Im getImUICBase();
    public IUIBaseType.Contacts getContactsUICBase();

    public IUIBaseType.LdapContact getLdapContactUICBase();
    public IUIBaseType.GenbandContact getGenbandContactUICBase();
    public IUIBaseType.BWServiceMgt getBWServiceMgtUICBase();
    public IUIBaseType.BWContact getBWContactUICBase();

    public IUIBaseType.StatusBar getStatusBarUICBase();
    public IUIBaseType.Phone getPhoneUICBase();
    public IUIBaseType.Provisioning getProvisioningUICBase();

    public IUIBaseType.VideoInterface getVideoUICBase();
    public IUIBaseType.PresenceInterface getPresenceUICBase();
    public IUIBaseType.BuddyInterface getBuddyUICBase();

    public IUIBaseType.Billing getBillingUICBase();
    public IUIBaseType.License getLicenseUICBase();
    public IUIBaseType.MoreTab getMoreTabUICBase();
    public IUIBaseType.Tab getTabUICBase();
    public IUIBaseType.CommLog getLogUICBase();
    public IUIBaseType.ImageInterface getImageUICBase();
    public IUIBaseType.DialogInterface getDialogUICBase();
    public IUIBaseType.Accounts getAccountsUICBase();
    public IUIBaseType.Settings getSettingsUICBase();
    public IUIBaseType.SmsSyncInterface getSmsSyncUICBase();
    public IUIBaseType.CallManagementinterface getCallManagementUICBase();
    public IUIBaseType.AnalyticsInterface getAnalyticsUICBase();

    public IUIBaseType.Facebook getFacebookUICBase();
    public IUIBaseType.FacebookContact getFacebookContactUICBase();
    public IUIBaseType.WebViewUI getWebViewUICBase();
    public IUIBaseType.RemoteDebug getRemoteDebugUICBase();
    public IUIBaseType.NabSyncInterface getNabSyncUICBase();
    public IUIBaseType.PushInterface getPushUICBase();
    public IUIBaseType.Cast getCastUICBase();
}

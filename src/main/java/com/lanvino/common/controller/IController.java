/*
 * Central access point to the application's Android context, its feature controllers and DTMF
 * playback. Each getter returns an IRealCtrlBase parameterised first by the feature's observer
 * interface and second by its actions or events interface. A caller therefore gets a controller
 * whose observer and operation types are fixed at compile time, and an observer written for one
 * feature will not type-check against another feature's controller.
 */
package com.lanvino.common.controller;

import android.content.Context;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlObserver;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlObserver;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlEvents;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.cast.ICastCtrlActions;
import com.lanvino.common.controller.cast.ICastCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlEvents;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlActions;
import com.lanvino.common.controller.contact.discovery.IContactDiscoveryCtrlObserver;
import com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlEvents;
import com.lanvino.common.controller.contact.facebook.IFacebookContactCtrlObserver;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlEvents;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.controller.dialog.IDialogCtrlObserver;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlEvents;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.image.IImageCtrlActions;
import com.lanvino.common.controller.image.IImageCtrlObserver;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.nabsync.INabSyncCtrlActions;
import com.lanvino.common.controller.nabsync.INabSyncCtrlObserver;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.controller.video.IVideoCtrlEvents;
import com.lanvino.common.controller.video.IVideoCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;

public interface IController
{
  /**
   * Context shared by the controllers, so callers can reach Android resources and services without
   * keeping a reference of their own.
   */
  Context getContext();

  /**
   * Most getters in this group are typed with an Actions interface. The call management, network
   * and phone controllers use an Events interface as their second type argument instead.
   */
  IRealCtrlBase<IAccountsCtrlObserver,IAccountsCtrlActions> getAccountsCtrl();
  IRealCtrlBase<IAnalyticsCtrlObserver,IAnalyticsCtrlActions> getAnalyticsCtrl();
  IRealCtrlBase<IBillingCtrlObserver,IBillingCtrlActions> getBillingCtrl();
  IRealCtrlBase<IBluetoothCtrlObserver,IBluetoothCtrlActions> getBluetoothCtrl();
  IRealCtrlBase<ICallManagementCtrlObserver,ICallManagementCtrlEvents> getCallManagementCtrl();
  IRealCtrlBase<IDialogCtrlObserver,IDialogCtrlActions> getDialogCtrl();
  IRealCtrlBase<IFacebookCtrlObserver,IFacebookCtrlActions> getFacebookCtrl();
  IRealCtrlBase<IImageCtrlObserver,IImageCtrlActions> getImageCtrl();
  IRealCtrlBase<ILicenseCtrlObserver,ILicenseCtrlActions> getLicenseCtrl();
  IRealCtrlBase<INabSyncCtrlObserver,INabSyncCtrlActions> getNabSyncCtrl();
  IRealCtrlBase<INetworkCtrlObserver,INetworkCtrlEvents> getNetworkCtrl();
  IRealCtrlBase<IPhoneCtrlObserver,IPhoneCtrlEvents> getPhoneCtrl();
  IRealCtrlBase<IProvisioningCtrlObserver,IProvisioningCtrlActions> getProvisioningCtrl();
  IRealCtrlBase<IPushCtrlObserver,IPushCtrlActions> getPushCtrl();
  IRealCtrlBase<IRemoteDebugCtrlObserver,IRemoteDebugCtrlActions> getRemoteDebugCtrl();
  IRealCtrlBase<ISettingsCtrlObserver,ISettingsCtrlActions> getSettingsCtrl();

  // Contacts
  IRealCtrlBase<IContactsCtrlObserver,IContactsCtrlEvents> getContactsCtrl();
  /**
   * Each contact source has its own getter with its own observer and events types, so an observer
   * written for one source cannot be used with another.
   */
  IRealCtrlBase<IContactDiscoveryCtrlObserver,IContactDiscoveryCtrlActions> getContactDiscoveryCtrl();
  IRealCtrlBase<IBuddyCtrlObserver,IBuddyCtrlEvents> getBuddyCtrl();
  IRealCtrlBase<ILdapContactCtrlObserver,ILdapContactCtrlEvents> getLdapContactCtrl();
  IRealCtrlBase<IFacebookContactCtrlObserver,IFacebookContactCtrlEvents> getFacebookContactCtrl();
  IRealCtrlBase<IGenbandContactCtrlObserver,IGenbandContactCtrlEvents> getGenbandContactCtrl();
  IRealCtrlBase<IBWContactCtrlObserver, IBWContactCtrlEvents> getBWContactCtrl();
  IRealCtrlBase<IBWServiceMgtCtrlObserver, IBWServiceMgtCtrlActions> getBWServiceMgtCtrl();
  /**
   * The two call log getters share the same observer and events types, so code written against
   * those types works with either call log controller.
   */
  IRealCtrlBase<ICommLogCtrlObserver,ICommLogCtrlEvents> getLocalCommLogCtrl();
	IRealCtrlBase<ICommLogCtrlObserver,ICommLogCtrlEvents> getBroadWorksCommLogCtrl();

  // Im
  IRealCtrlBase<IImCtrlObserver,IImCtrlEvents> getImCtrl();
  /**
   * The SMS sync controller is grouped with instant messaging but has its own observer and actions
   * types.
   */
  IRealCtrlBase<ISmsSyncCtrlObserver,ISmsSyncCtrlActions> getSmsSyncCtrl();

  // Video
  IRealCtrlBase<IVideoCtrlObserver, IVideoCtrlEvents> getVideoCtrl();

  // Cast
  IRealCtrlBase<ICastCtrlObserver, ICastCtrlActions> getCastCtrl();

  // Presence
  IRealCtrlBase<IPresenceCtrlObserver,IPresenceCtrlEvents> getPresenceCtrl();

  //E911
  IRealCtrlBase<IE911AddressManagementCtrlObserver,IE911AddressManagementCtrlEvents> getE911AddressCtrl();

  /**
   * Takes the digit as an int. The controller that handles it is not specified by this interface.
   */
  void playDTMF(int digit);
}

/*
 * Connects the buddy controller to the UI layer. The constructor registers this object as an
 * observer of the buddy controller obtained from the real controller. Controller callbacks are
 * turned into notifications for IBuddyUICtrlObserver listeners, and UI requests to add, remove,
 * filter or answer subscription requests are passed straight to the controller's event interface.
 * Only two values are kept here, the buddy chosen for display and the contact filter type; the
 * buddy filter type, buddy lists and request counts are read from the controller each time. A
 * subscription request also brings the main activity forward, wakes the screen and plays a sound
 * through other UI controllers. The attach in the constructor is undone only by onUiCtrlShutDown.
 */
package com.lanvino.voip.uicontroller.contact.buddy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;

import java.util.ArrayList;
import java.util.List;

public class BuddyUICtrl
                    extends SpecUICtrl<IBuddyUICtrlObserver, IBuddyUICtrlEvents, IBuddyUICtrlEvents.EBuddyUIState>
                    implements IBuddyCtrlObserver, IUIBaseType.BuddyInterface, IBuddyUICtrlEvents {

    private IUIController mUIController;
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;
    /**
     * Event interface of the buddy controller, cached once in the constructor; every forwarding
     * method below goes through it rather than through mCtrl.
     */
    private IBuddyCtrlEvents mBuddyController;

    private Handler mMainThreadHandler;

    /**
     * Held only here and never passed to the buddy controller, unlike the buddy filter type, which
     * the controller stores.
     */
    private EContactFilterType mContactFilterType;

    /**
     * Set and read only by the UI through setBuddyForDisplay and getBuddyForDisplay; it is null
     * until the first set.
     */
    private IBuddy mBuddy;

    public BuddyUICtrl(UIController aUIController, IRealCtrlBase<IControllerObserver, IController> aCtrl) {
        mUIController = aUIController;
        mCtrl = aCtrl;
        mMainThreadHandler = new Handler(mUIController.getContext().getMainLooper());
        // The UI state is set to eReady here and never changed in this class.
        mState = EBuddyUIState.eReady;
        mContactFilterType = EContactFilterType.eContacts;
        mBuddyController = mCtrl.getEvents().getBuddyCtrl().getEvents();
        // Registering here means buddy callbacks can arrive as soon as construction ends;
        // onUiCtrlShutDown removes this registration.
        mCtrl.getEvents().getBuddyCtrl().getObservable().attachObserver(this);
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aController) {}

    @Override
    public IBuddyUICtrlEvents getUICtrlEvents() {
        // This object implements IBuddyUICtrlEvents itself, so callers get the same instance that
        // receives the controller callbacks.
        return this;
    }

    @Override
    public void onUiCtrlShutDown() {
        mCtrl.getEvents().getBuddyCtrl().getObservable().detachObserver(this);
    }

    @Override
    public void setBuddyForDisplay(IBuddy aBuddy){
        mBuddy = aBuddy;
    }

    @Override
    public IBuddy getBuddyForDisplay(){
        return mBuddy;
    }

    @Override
    public void onSubscriptionRequest() {
        // Order matters: the main activity is brought forward, the screen is woken, and only then
        // is the notification sound played.
        mUIController.getTabUICBase().getUICtrlEvents().bringMainActToForeground();
        wakeUpApplication();
        mUIController.getImUICBase().getUICtrlEvents().playNotificationSound();
    }

    @Override
    public void onBuddyListUpdated() {
        fireOnBuddyListUpdated();
    }

    @Override
    public void onBuddyPresenceChanged(Presence aPresence) {
        // The presence argument is not passed on; observers get the same list-updated event as for
        // a list change and must re-read the buddy lists.
        fireOnBuddyListUpdated();
    }

    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
        fireOnBuddyFilterChanged(aBuddyFilterType);
    }

    @Override
    public boolean addNewBuddyWithName(String aAccountId, String aRemoteAddress, int aContactId, String aDisplayName, String aSubscribeMessage, EAccountType aAccountType) {
        return mBuddyController.addNewBuddyWithName(aAccountId, aRemoteAddress, aContactId, aDisplayName, aSubscribeMessage, aAccountType);
    }

    @Override
	public boolean addNewBuddyWithName(String aAccountId, String aRemoteAddress, int aContactId, String aFirstName, String aLastName, String aSubscribeMessage, EAccountType aAccountType) {
        return mBuddyController.addNewBuddyWithName(aAccountId, aRemoteAddress, aContactId, aFirstName, aLastName, aSubscribeMessage, aAccountType);
    }

    @Override
    public void removeBuddy(String aRemoteAddress) {
        // The account id is passed as null, so which account is used is left to the buddy
        // controller.
        mBuddyController.removeBuddy(null, aRemoteAddress);
    }

    @Override
    public void removeBuddy(String aAccountId, String aRemoteAddress) {
        mBuddyController.removeBuddy(aAccountId, aRemoteAddress);
    }

    @Override
    public void editBuddyName(String aAccountId, String aRemoteAddress, String aDisplayName) {
        mBuddyController.editBuddyName(aAccountId, aRemoteAddress, aDisplayName);
    }

    @Override
    public ArrayList<IBuddy> getListOfBuddies() {
        return mBuddyController.getListOfBuddies();
    }

    @Override
    public ArrayList<IBuddy> getListOfOnlineBuddies() {
        return mBuddyController.getListOfOnlineBuddies();
    }

    @Override
    public ArrayList<IBuddy> getListOfSubscribedBuddies() {
        return mBuddyController.getListOfSubscribedBuddies();
    }

    @Override
    public void setContactFilterType(EContactFilterType aContactFilterType) {
        // The field is set before observers are told, because fireOnContactFilterChanged reads it
        // rather than taking the value as an argument.
        mContactFilterType = aContactFilterType;
        fireOnContactFilterChanged();
    }

    @Override
    public IBuddyCtrlEvents.EBuddyFilterType getBuddyFilterType() {
        return mBuddyController.getBuddyFilterType();
    }

    @Override
    public void setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType eBuddyFilterType) {
        mBuddyController.setBuddyFilterType(eBuddyFilterType);
    }

    /**
     * Note the argument order: remote address first, then account id, which is the reverse of
     * removeBuddy and editBuddyName.
     */
    @Override
    public IBuddy getBuddy(String aRemoteAddress, String aAccountId) {
        return mBuddyController.getBuddy(aRemoteAddress, aAccountId);
    }

    @SuppressLint("Wakelock")
    private void wakeUpApplication() {
        PowerManager loPowerManager = (PowerManager) mUIController.getContext().getSystemService(Context.POWER_SERVICE);
        // The wake lock is taken only while the screen is off; with the screen already on, nothing
        // is acquired.
        if (!loPowerManager.isScreenOn()) {
            // SCREEN_BRIGHT_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when
            // the lock is acquired instead of only keeping it on.
            PowerManager.WakeLock loWakeLock = loPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "BuddyUICtrl");
            // The timed acquire makes the system release the lock after 3000 ms, so no release
            // call is needed.
            loWakeLock.acquire(3000);
        }
    }
    
    private void fireOnBuddyListUpdated() {
        // Each fire method wraps one observer callback in an INotificationAction and hands it to
        // notifyObserver, which applies it to the registered observers.
        notifyObserver(new INotificationAction<IBuddyUICtrlObserver>(){			
			@Override
			public void execute(IBuddyUICtrlObserver observer) {
				observer.onBuddyListUpdated();
			}});
    }

    private void fireOnBuddyFilterChanged(final IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
        notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
            @Override
            public void execute(IBuddyUICtrlObserver aObserver) {
                aObserver.onBuddyFilterChanged(aBuddyFilterType);
            }
        });
    }

    private void fireOnContactFilterChanged() {
        notifyObserver(new INotificationAction<IBuddyUICtrlObserver>() {
            @Override
            public void execute(IBuddyUICtrlObserver aObserver) {
                // mContactFilterType is read when each observer is notified and is not copied when
                // the action is created.
                aObserver.onContactFilterChanged(mContactFilterType);
            }
        });
    }

    // ### Subscription requests handling

    private void fireOnBuddyRequestNumberChanged(final int newRequestsCounter, final int allRequestsCounter) {
        notifyObserver(new INotificationAction<IBuddyUICtrlObserver>(){
            @Override
            public void execute(IBuddyUICtrlObserver aObserver) {
                aObserver.onBuddyRequestNumberChanged(newRequestsCounter, allRequestsCounter);
            }
        });
    }

    @Override
    public ContactFullInfo getContactFromXmppBuddy(XmppBuddy xmppBuddy) {
        return mBuddyController.getContactFromXmppBuddy(xmppBuddy);
    }

    @Override
    public List<BuddyRequest> getBuddyRequestsList() {
        return mBuddyController.getBuddyRequestsList();
    }

    @Override
    public int getBuddyRequestsCount() {
        return mBuddyController.getBuddyRequestsCount();
    }

    @Override
    public int getNewRequestsCount() {
        return mBuddyController.getNewRequestsCount();
    }

    @Override
    public void setAllBuddyRequestsSeen() {
        mBuddyController.setAllBuddyRequestsSeen();
    }

    @Override
    public void onBuddyRequestNumberChanged(int newRequestsCounter, int allRequestsCounter) {
        // UI observers receive the new and total counts first; after that, the status bar
        // controller is asked to refresh its subscription-request notification.
        fireOnBuddyRequestNumberChanged(newRequestsCounter, allRequestsCounter);
        mUIController.getStatusBarUICBase().getUICtrlEvents().updateBuddySubscReqNotification(true);
    }

    @Override
    public void handleGenbandResponse(BuddyRequest request, IBuddyRequest.EGenbandResponseType type) {
        mBuddyController.handleGenbandResponse(request, type);
    }

    @Override
    public void handleXmppResponse(BuddyRequest request, IBuddyRequest.EXmppResponseType type) {
        mBuddyController.handleXmppResponse(request, type);
    }

    @Override
    public void acceptAllBuddyRequests() {
        mBuddyController.acceptAllBuddyRequests();
    }

    @Override
    public void declineAllBuddyRequests() {
        mBuddyController.declineAllBuddyRequests();
    }
}

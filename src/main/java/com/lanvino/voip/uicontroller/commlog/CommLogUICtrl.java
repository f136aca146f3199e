/*
 * Gives the call-log screens one set of operations and sends each to either the local comm-log
 * backend or the BroadWorks one, re-choosing through isLocalCommLog on every call from the current
 * settings. The constructor stores the current time through checkUser, then attaches this object
 * as an observer of the phone UI, the contacts UI and each backend that exists. Backend and
 * contacts callbacks are turned into ICommLogUICtrlObserver notifications through notifyObserver,
 * which the fire* helpers wrap. onUiCtrlShutDown detaches only from the phone and contacts UI
 * controllers.
 */
package com.lanvino.voip.uicontroller.commlog;

import android.os.Handler;
import android.os.Message;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.local.ContactsUICtrl;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.phone.PhoneUICtrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts both as the UI controller handed out through getUICtrlEvents and as an observer of the
 * comm-log backends, the contacts UI and the phone UI.
 */
public class CommLogUICtrl extends SpecUICtrl<ICommLogUICtrlObserver, ICommLogUICtrlEvents, ICommLogUICtrlEvents.ECommLogUIState>
        implements ICommLogCtrlObserver, IUIBaseType.CommLog, ICommLogUICtrlEvents, IContactsUICtrlObserver, IPhoneUIObserver  {

    /**
     * Holds the same object as mController, typed for the real-controller framework.
     */
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;
    private ISettingsCtrlActions mSettingsCtrl;
    private IUIController mUic;
    /**
     * Loaded from settings in the constructor, then replaced with the current time by checkUser.
     */
    private long mTimeStamp;
    private String mLastUser;
    private IController mController;

    private ICommLogCtrlEvents mCommLogCtrlEvents;
    private IContactsCtrlEvents mContactsCtrl;
    /**
     * Stays null unless a BroadWorks comm-log controller existed when the constructor ran.
     */
    private ICommLogCtrlEvents mBroadWorksCommLogCtrlEvents;

    /**
     * Built without an explicit Looper, so it runs on the Looper of the thread that constructs
     * this controller.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message whose what is 100 makes observers re-read the log list; any other message
            // is ignored.
            if (msg.what == 100) {
                Log.i("CommLogUICtrl", "Contacts synchronization finished!");
                fireOnLogListUpdated();
            }
        }
    };

    /**
     * Both backends that exist get their events reference and have this controller attached as
     * observer, since isLocalCommLog() may pick the other one once the BroadWorks settings change
     * after construction. The BroadWorks backend exists only when BroadWorks was enabled as the
     * controllers were made.
     */
    public CommLogUICtrl(IUIController a_uic, IRealCtrlBase<IControllerObserver, IController> a_ctrl) {
        super();
        // The controller starts on the list screen, not on eDefault.
        this.mState = ECommLogUIState.eMainScreen;
        mUic = a_uic;
        mCtrl = a_ctrl;

        // The cast throws ClassCastException if the real controller passed in does not also
        // implement IController.
        mController = (IController) mCtrl;

        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        mTimeStamp = mSettingsCtrl.getLong(ESetting.TimeStamp);
        mLastUser = mSettingsCtrl.getStr(ESetting.LastUser);

        // Lists the two UI controllers whose observables are joined on the next two lines.
        mDependentUics = new Class[]{PhoneUICtrl.class,ContactsUICtrl.class};
        mUic.getPhoneUICBase().getObservable().attachObserver(this);
        mUic.getContactsUICBase().getObservable().attachObserver(this);

        // Must run after mTimeStamp and mLastUser have been read, since it logs the stored
        // timestamp and writes the user back.
        checkUser();

        // The local backend is always wired; the BroadWorks one only if present.
        mCommLogCtrlEvents = mController.getLocalCommLogCtrl().getEvents();
        mController.getLocalCommLogCtrl().getObservable().attachObserver(this);
        if (mController.getBroadWorksCommLogCtrl() != null) {
            mBroadWorksCommLogCtrlEvents = mController.getBroadWorksCommLogCtrl().getEvents();
            mController.getBroadWorksCommLogCtrl().getObservable().attachObserver(this);
        }

        mContactsCtrl = mController.getContactsCtrl().getEvents();
    }

    /**
     * Package-private so that the Handler and the backend callbacks share one notification path.
     */
    void fireOnLogListUpdated() {
        notifyObserver(new INotificationAction<ICommLogUICtrlObserver>() {
            @Override
            public void execute(ICommLogUICtrlObserver a_observer) {
                a_observer.onLogListUpdated();
            }
        });
    }

    /**
     * Logs the timestamp stored by the last run, then writes the current wall-clock time and the
     * LastUser value read in the constructor in one settings transaction.
     */
    private void checkUser() {
        ///timestamp checkup
        long nowTimestamp = mTimeStamp;
        Log.i("CommLogUICtrl","OnRCCreated. CommLogRequest, Timestamp is " + nowTimestamp);

        Date date = new Date();
        long currentTimestamp = date.getTime();

        // For example, a stored value of 1000 is logged, then replaced by Date.getTime(), the
        // milliseconds since the epoch.
        mTimeStamp = currentTimestamp;

        SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
        transaction.set(ESetting.TimeStamp, mTimeStamp);
        transaction.set(ESetting.LastUser, mLastUser);
        Log.i("CommLogUICtrl","OnRCCreated. Saving new CommLogs, User:  " + mSettingsCtrl.getStr(ESetting.LastUser) + " and time " + mSettingsCtrl.getLong(ESetting.TimeStamp));
        // Both values are applied together on commit.
        transaction.commitUpdates();
    }

    /**
     * Callers get this controller itself, so every events call goes through the routing below.
     */
    @Override
    public ICommLogUICtrlEvents getUICtrlEvents() {
        return this;
    }

    /**
     * Reverses the two attachObserver calls from the constructor; the backend subscriptions
     * remain.
     */
    @Override
    public void onUiCtrlShutDown() {
        mUic.getPhoneUICBase().getObservable().detachObserver(this);
        mUic.getContactsUICBase().getObservable().detachObserver(this);
    }

    /**
     * Like every routing method here, it calls isLocalCommLog on each call, so a settings change
     * takes effect at the next request without rebuilding this controller.
     */
    @Override
    public void deleteAllLog() {
        if (isLocalCommLog()) {
            mCommLogCtrlEvents.deleteAllLog();
        } else {
            mBroadWorksCommLogCtrlEvents.deleteAllLog();
        }
    }

    @Override
    public void deleteIncomingCallsLog() {
        if (isLocalCommLog()) {
            mCommLogCtrlEvents.deleteIncomingCallsLog();
        } else {
            mBroadWorksCommLogCtrlEvents.deleteIncomingCallsLog();
        }
    }

    @Override
    public void deleteOutgoingCallsLog() {
        if (isLocalCommLog()) {
            mCommLogCtrlEvents.deleteOutgoingCallsLog();
        } else {
            mBroadWorksCommLogCtrlEvents.deleteOutgoingCallsLog();
        }
    }

    @Override
    public void deleteMissedCallsLog() {
        if (isLocalCommLog()) {
            mCommLogCtrlEvents.deleteMissedCallsLog();
        } else {
            mBroadWorksCommLogCtrlEvents.deleteMissedCallsLog();
        }
    }

    @Override
    public void deleteLog(int id, String recFileName, int callStatus) {
        if (isLocalCommLog()) {
            mCommLogCtrlEvents.deleteLog(id, recFileName, callStatus);
        } else {
            mBroadWorksCommLogCtrlEvents.deleteLog(id, recFileName, callStatus);
        }
    }

    /**
     * Returns whatever count the chosen backend reports.
     */
    @Override
    public int markAllRead() {
        return isLocalCommLog() ? mCommLogCtrlEvents.markAllRead() : mBroadWorksCommLogCtrlEvents.markAllRead();
    }

    /**
     * Backend callback, passed on to UI observers with the same count.
     */
    @Override
    public void onMissedCallListUpdated(int missedCallCount) {
        fireOnMissedCallCountChanged(missedCallCount);
    }


    /**
     * The position goes unchanged to the chosen backend; read getListSize from the same backend,
     * because a backend switch between calls changes the list.
     */
    @Override
    public CommLogDataObject getCommLogItem(int position) {
        return isLocalCommLog() ? mCommLogCtrlEvents.getCommLogItem(position) : mBroadWorksCommLogCtrlEvents.getCommLogItem(position);
    }

    @Override
    public int getListSize() {
        return isLocalCommLog() ? mCommLogCtrlEvents.getListSize() : mBroadWorksCommLogCtrlEvents.getListSize();
    }

    @Override
    public int updateContactNameById(String a_newName, long id) {
        return isLocalCommLog() ? mCommLogCtrlEvents.updateContactNameById(a_newName, id) : mBroadWorksCommLogCtrlEvents.updateContactNameById(a_newName, id);
    }

    @Override
    public int updateContactIdByPhoneNumberAndName(String a_newName, String a_newPhoneNumber, long a_newContactId) {
        return isLocalCommLog() ? mCommLogCtrlEvents.updateContactIdByPhoneNumberAndName(a_newName, a_newPhoneNumber, a_newContactId) :
                mBroadWorksCommLogCtrlEvents.updateContactIdByPhoneNumberAndName(a_newName, a_newPhoneNumber, a_newContactId);
    }

    @Override
    public int getMissedCallCount() {
        return isLocalCommLog() ? mCommLogCtrlEvents.getMissedCallCount() : mBroadWorksCommLogCtrlEvents.getMissedCallCount();
    }

    @Override
    public void refreshCallList() {
        if (isLocalCommLog()) {
            mCommLogCtrlEvents.refreshCallList();
        } else {
            mBroadWorksCommLogCtrlEvents.refreshCallList();
        }
    }

    /**
     * After the filter is set, the value sent to observers is read back through
     * getCallLogFilterType, so observers get what the backend now holds, not just the argument.
     */
    @Override
    public void setCallLogFilterType(LocalCommLogController.ECallLogFilterType callLogFilterType) {
        if (isLocalCommLog()) {
            mCommLogCtrlEvents.setCallLogFilterType(callLogFilterType);
        } else {
            mBroadWorksCommLogCtrlEvents.setCallLogFilterType(callLogFilterType);
        }
        fireOnChangeFilterType(getCallLogFilterType());
    }

    @Override
    public LocalCommLogController.ECallLogFilterType getCallLogFilterType() {
        return isLocalCommLog() ? mCommLogCtrlEvents.getCallLogFilterType() : mBroadWorksCommLogCtrlEvents.getCallLogFilterType();
    }

    @Override
    public String getLastMissedCallDisplayName() {
        return isLocalCommLog() ? mCommLogCtrlEvents.getLastMissedCallDisplayName() : mBroadWorksCommLogCtrlEvents.getLastMissedCallDisplayName();
    }

    /**
     * The position is stored in the backend, so after a backend switch getPositionForScreen
     * returns the other backend's value.
     */
    @Override
    public void setPositionForScreen(int position) {
        if (isLocalCommLog()) {
            mCommLogCtrlEvents.setPositionForScreen(position);
        } else {
            mBroadWorksCommLogCtrlEvents.setPositionForScreen(position);
        }
    }

    @Override
    public int getPositionForScreen() {
        return isLocalCommLog() ? mCommLogCtrlEvents.getPositionForScreen() : mBroadWorksCommLogCtrlEvents.getPositionForScreen();
    }

    /**
     * Like the position, the current item lives in the chosen backend rather than in this
     * controller.
     */
    @Override
    public CommLogDataObject getCommLogDataObject() {
        return isLocalCommLog() ? mCommLogCtrlEvents.getCommLogDataObject() : mBroadWorksCommLogCtrlEvents.getCommLogDataObject();
    }

    @Override
    public void setCommLogDataObject(CommLogDataObject callLogItem) {
        if (isLocalCommLog()) {
            mCommLogCtrlEvents.setCommLogDataObject(callLogItem);
        } else {
            mBroadWorksCommLogCtrlEvents.setCommLogDataObject(callLogItem);
        }
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl){
    }

    /**
     * Public but not part of ICommLogUICtrlEvents; onNewCommLog uses it to store incoming entries.
     */
    public void createNewLog(ICommLog callLogDataObject) {
        if (isLocalCommLog()) {
            mCommLogCtrlEvents.createNewLog(callLogDataObject);
        } else {
            mBroadWorksCommLogCtrlEvents.createNewLog(callLogDataObject);
        }
    }

    @Override
    public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState a_state, Object[] a_params) {
        if (a_state.equals(IPhoneUIEvents.EPhoneUIState.eIdle)) {
        }
    }

    @Override
    public void onPhoneUIShutdown() {

    }

    /**
     * The entry is given to the active backend before observers are told to refresh, so the
     * notification follows the store call.
     */
    @Override
    public void onNewCommLog(ICommLog callLog) {
        createNewLog(callLog);
        fireOnLogListUpdated();
    }

    /**
     * Changes in contacts are reported to UI observers as a call-log cursor refresh, the same as
     * onContactsLoaded and onCallLogCursorRefreshed.
     */
    @Override
    public void onContactListChanged() {
        fireOnCursorRefreshed();
    }

    @Override
    public void onContactsLoaded() {
        fireOnCursorRefreshed();
    }

    @Override
    public void onGoodQualityProven() {

    }

    @Override
    public void onPktLossInfo(int lossPercent) {

    }

    @Override
    public void onPoorNetworkQuality(boolean poor) {

    }

    @Override
    public void onLogListUpdated() {
        fireOnLogListUpdated();
    }


    /**
     * BroadWorks is chosen only when both BroadWorks and its enterprise call log are switched on;
     * for example, enabled with BroadWorksEnterpriseCallLog false still gives the local log.
     */
    private boolean isLocalCommLog() {
        return !mSettingsCtrl.broadWorksEnabled() || !mSettingsCtrl.getBool(ESetting.BroadWorksEnterpriseCallLog);
    }

    @Override
    public void OnCallVideoStateChanged(CallData a_callData) {

    }

    /**
     * The parameter is final so that the anonymous action can capture it.
     */
    private void fireOnChangeFilterType(final LocalCommLogController.ECallLogFilterType callLogFilterType) {
        notifyObserver(new INotificationAction<ICommLogUICtrlObserver>() {
            @Override
            public void execute(ICommLogUICtrlObserver observer) {
                observer.onChangeCallLogFilterType(callLogFilterType);
            }
        });
    }

    @Override
    public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType ntkType) {

    }

    @Override
    public void onSetPhoneNumber(String a_dialNumber) {

    }

    @Override
    public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType ntkType) {

    }

    @Override
    public void onSetAddCallPhoneNumber(String a_dialNumber) {

    }

    @Override
    public void onWiredHeadsetStateChanged(boolean a_isConnected) {

    }

    @Override
    public void onMicrophoneMuteStateChanged() {

    }

    @Override
    public void OnCallDataUpdated(CallData a_callData) {

    }


    /**
     * Passes the backend's missed-call count unchanged to each observer.
     */
    private void fireOnMissedCallCountChanged(final int missedCallCount) {
        notifyObserver(new INotificationAction<ICommLogUICtrlObserver>() {
            @Override
            public void execute(ICommLogUICtrlObserver a_observer) {
                a_observer.onMissedCallListUpdated(missedCallCount);
            }
        });
    }

    @Override
    public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState a_status) {

    }

    @Override
    public void onNativeCallTerminated() {

    }

    @Override
    public int updateNumberType(String phoneNumberType, int id) {
        return isLocalCommLog() ? mCommLogCtrlEvents.updateNumberType(phoneNumberType, id) : mBroadWorksCommLogCtrlEvents.updateNumberType(phoneNumberType, id);
    }

    @Override
    public void onContactDeleted() {

    }

    /**
     * Each check call and its matching update call choose the backend on their own, so a list from
     * one backend reaches the other if the settings change between the two calls.
     */
    @Override
    public ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject callLogDataObject) {
        return isLocalCommLog() ? mCommLogCtrlEvents.checkGenericOnly(callLogDataObject) : mBroadWorksCommLogCtrlEvents.checkGenericOnly(callLogDataObject);
    }

    @Override
    public int updateGenericList(ArrayList<ContactIDPhoneNumberPair> contactIDPhoneNumberPairList, CommLogDataObject callLogDataObject) {
        return isLocalCommLog() ? mCommLogCtrlEvents.updateGenericList(contactIDPhoneNumberPairList, callLogDataObject) :
                mBroadWorksCommLogCtrlEvents.updateGenericList(contactIDPhoneNumberPairList, callLogDataObject);
    }

    @Override
    public List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject callLogDataObject) {
        return isLocalCommLog() ? mCommLogCtrlEvents.checkGenbandOnly(callLogDataObject) : mBroadWorksCommLogCtrlEvents.checkGenbandOnly(callLogDataObject);
    }

    @Override
    public int updateGenband(List<GenbandContactDataObject> friends, CommLogDataObject callLogDataObject) {
        return isLocalCommLog() ? mCommLogCtrlEvents.updateGenband(friends, callLogDataObject) : mBroadWorksCommLogCtrlEvents.updateGenband(friends, callLogDataObject);
    }

    /**
     * The backend's cursor refresh and the two contacts callbacks all end in the same observer
     * notification.
     */
    @Override
    public void onCallLogCursorRefreshed() {
        fireOnCursorRefreshed();
    }

    /**
     * Package-private, like fireOnLogListUpdated.
     */
    void fireOnCursorRefreshed() {
        notifyObserver( new INotificationAction<ICommLogUICtrlObserver>() {
            @Override
            public void execute(ICommLogUICtrlObserver a_observer ) {
                a_observer.onCallLogCursorRefreshed();
            }
        });
    }

    /**
     * Both number formats come from the chosen backend; this class does not touch the domain part.
     */
    @Override
    public String getNumberWithDomain(CommLogDataObject callLogDataObject) {
        return isLocalCommLog() ? mCommLogCtrlEvents.getNumberWithDomain(callLogDataObject) : mBroadWorksCommLogCtrlEvents.getNumberWithDomain(callLogDataObject);
    }

    @Override
    public String getNumberWithoutDomain(CommLogDataObject callLogDataObject) {
        return isLocalCommLog() ? mCommLogCtrlEvents.getNumberWithoutDomain(callLogDataObject) : mBroadWorksCommLogCtrlEvents.getNumberWithoutDomain(callLogDataObject);
    }

    @Override
    public ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject callLogDataObject) {
        return isLocalCommLog() ? mCommLogCtrlEvents.checkXMPPBuddiesOnly(callLogDataObject) : mBroadWorksCommLogCtrlEvents.checkXMPPBuddiesOnly(callLogDataObject);
    }

    @Override
    public int updateXMPPBuddies(ArrayList<XmppBuddy> buddyArrayList, CommLogDataObject callLogDataObject) {
        return isLocalCommLog() ? mCommLogCtrlEvents.updateXMPPBuddies(buddyArrayList, callLogDataObject) :
                mBroadWorksCommLogCtrlEvents.updateXMPPBuddies(buddyArrayList, callLogDataObject);
    }
}

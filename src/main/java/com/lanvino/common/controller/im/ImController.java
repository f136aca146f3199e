/*
 * Keeps the in-memory table of chat sessions and routes outgoing messages, typing notifications,
 * group chat invites and presence updates to the SIP or XMPP manager according to each session's
 * account type. It also acts as observer of those managers and of the accounts, settings, billing,
 * contacts, provisioning and SMS sync controllers, updating sessions and the database helper in
 * their callbacks and reporting every change to its own observers through the fireOn methods.
 * Sessions come from the database when loadAllSessions passes the shared map to a history loader,
 * and finishedLoadSessions then marks loading done and starts SMS sync. The database helper only
 * exists after construction without provisioning or after a provisioning login, so methods that
 * use it depend on that order. SMS thread sync rewrites sessions in background tasks that hold
 * mImUpdatingLock, and the older-messages task also holds mWaitingForLoading.
 */
package com.lanvino.common.controller.im;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.analytics.IAnalyticsCtrlActions;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage.EInstantMessageType;
import com.lanvino.common.controller.im.db.ImConversationsHistory;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.im.protocols.IImManager.MessageReturn;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsMessage;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.im.rogers.SmsSyncController.ESmsMessageDirection;
import com.lanvino.common.controller.im.rogers.SmsThread;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.presence.XmppManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.sip.SipUri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 *
 * Purpose: manages all ongoing instant message sessions
 *
 */
public class ImController extends RCtrlBase<IImCtrlObserver, IImCtrlEvents>
implements IAccountsCtrlObserver, IBillingCtrlObserver, IContactsCtrlObserver, IImCtrlEvents, IImManagerObserver, ISmsSyncCtrlObserver, IProvisioningCtrlObserver, ISettingsObserver {
	
	// Controllers
    private IController                  mController;
    /**
     * Action interfaces of the other controllers, fetched once in the constructor and used for
     * account lookups, settings reads, contact matching and buddy lookups.
     */
    private IAccountsCtrlActions         mAccountsCtrl;
    private ISettingsCtrlActions         mSettingsCtrl;
    private IContactsCtrlEvents          mContactsCtrl;
    private IBuddyCtrlEvents             mBuddyCtrl;
    /**
     * Read once at construction. When false, mSmsSyncCtrl stays null; finishedLoadSessions,
     * provisioning login and logout check this flag before using it, and the sync callbacks only
     * arrive if this object registered as a sync observer, which the same flag gates.
     */
    private boolean                      mSMSSyncEnabled;
    private ISmsSyncCtrlActions          mSmsSyncCtrl;
    
    // Util Managers
    private SIPImManager                 mSIPImManager;
	private XMPPImManager                mXMPPImManager;
	
	/**
	 * mPresence is the last accepted own presence and mForcedPresence overrides it: getPresence
	 * returns a copy of mPresence only while both statuses match, otherwise the forced object. The
	 * forced one starts offline, is set to the same object as mPresence when a presence is
	 * accepted, and is replaced by a fresh offline presence when no account can do IM presence.
	 */
	private Presence    			     mPresence;
	private Presence    			     mForcedPresence;
	
	/**
	 * Cached unread totals per session type, recomputed by updateNumberOfUnreadMessages and
	 * finishedLoadSessions; each is forced to zero there when its feature flag is off.
	 */
	private int		                     mNumberOfUnreadIM;
	private int		                     mNumberOfUnreadSMS;
	
	/**
	 * Cached copies of the IM presence and SMS settings, refreshed in refreshIMPSStuff when those
	 * settings change or the presence feature is bought.
	 */
	private boolean	                     mIMPSEnabled;
	private boolean	                     mSMSEnabled;
	
	/**
	 * Null until created, in the constructor only when provisioning is off and otherwise on
	 * provisioning login; most message, read and delete paths call it directly.
	 */
	private ImDatabaseHelper             mImDbHelper;
	/**
	 * Set by finishedLoadSessions; UpdateSMSListTask polls it before rewriting the session list.
	 */
	private boolean                      mSessionsLoadedFromDB;
	private boolean                      mFeatureProvisioning;
	
	/**
	 * Session type returned by getAllActiveSessions and used when deleting a session triggers a
	 * recount. It is eSMS only when IM presence is off and SMS is on at start; refreshIMPSStuff
	 * can switch it later.
	 */
	private ImSession.ESessionType       mSessionType;
	/**
	 * Keys are the strings from getImSessionKey or getGroupChatSessionKey. A ConcurrentHashMap
	 * lets the background tasks and the daily timer iterate while other threads add or remove
	 * entries; its iterators are weakly consistent and never throw
	 * ConcurrentModificationException.
	 */
	private ConcurrentHashMap<String,ImSession> mSessionList;
	
	/**
	 * Held by UpdateSMSThreadTask around its work and exposed through getLoadingLock;
	 * finishedLoadSessions releases it only when the finishing thread is its holder.
	 */
	private final ReentrantLock          mWaitingForLoading = new ReentrantLock();
	/**
	 * Taken by both SMS update tasks while they rewrite sessions; getImUpdateLock hands it out so
	 * other code can wait for those rewrites.
	 */
	private ReentrantLock                mImUpdatingLock = new ReentrantLock();
	
	/**
	 * True after a presence was accepted by at least one account, by a self-presence callback, or
	 * after a forced offline; false after a rejected update.
	 */
	private boolean                      mIsPresenceChanged;
	/**
	 * Names the per-user database passed to ImDatabaseHelper and the history loader. It is still
	 * null when the constructor creates the helper without provisioning, and it is not cleared on
	 * logout.
	 */
	private String						 mOwner = null; // init from provisioning
	private boolean             		 mFeatureImapSync;
	/**
	 * Timer whose daily task refreshes the last-message info of each session.
	 */
	private Timer						 mUpdateLastMessageDates;	
	/**
	 * Set by resendFailedMessage just before the resend; onImErrorResponse uses it in preference
	 * to an id lookup and clears it on the next error response for any session it finds.
	 */
	private InstantMessage				 mLastMessageToBeReSent;
    
    // /////////////////////////////////////////////////////////////////////
    // life cycle
    public ImController( IController aController ){
    	
        // Wiring follows a fixed order: the settings interface must be set before the sync flag,
        // the initial presence and the feature flags are read from it, and the managers attach
        // this object as observer before any other controller does.
        mController            = aController;
        mAccountsCtrl          = mController.getAccountsCtrl().getEvents();
        mSettingsCtrl          = mController.getSettingsCtrl().getEvents();
        mContactsCtrl          = mController.getContactsCtrl().getEvents();
        mBuddyCtrl             = mController.getBuddyCtrl().getEvents();
        // The sync controller is only looked up when this flag is set, so everything using
        // mSmsSyncCtrl depends on it.
        mSMSSyncEnabled        = mSettingsCtrl.getBool( ESetting.FeatureRogersSmsSync );
        
        if(mSMSSyncEnabled){
        	mSmsSyncCtrl       = mController.getSmsSyncCtrl().getEvents();
        }
        
        // The saved presence string wins when it holds a status; the given default is used only
        // when nothing valid is saved. getPresenceFromSettings needs mSettingsCtrl, which was set
        // above.
        mPresence              = getPresenceFromSettings(mSettingsCtrl.genbandEnabled() ? Presence.EPresenceStatus.eConnected :
                  Presence.EPresenceStatus.eAvailable);
        
        // Starting offline means getPresence reports this forced value until an accepted update
        // makes both statuses equal, unless the saved status is itself offline.
        mForcedPresence = new Presence(null, null);
        mForcedPresence.setStatus(EPresenceStatus.eOffline);
        
        // The managers are shared instances; init must run before attachObserver so their
        // callbacks reach onImArrived, onImErrorResponse and the other handlers here.
        mSIPImManager          = SIPImManager.getInstance();
        mSIPImManager.init( null, aController );
        mSIPImManager.attachObserver( this );
        
        mXMPPImManager         = XMPPImManager.getInstance();
        mXMPPImManager.init( mSettingsCtrl, aController, mAccountsCtrl );
        mXMPPImManager.attachObserver( this );
        
        mNumberOfUnreadIM      = 0;
        mNumberOfUnreadSMS     = 0;
        
        mIMPSEnabled           = mSettingsCtrl.getBool( ESetting.ImPresence );
    	mSMSEnabled            = mSettingsCtrl.getBool( ESetting.Sms );
        mFeatureProvisioning   = mSettingsCtrl.getBool( ESetting.FeatureProvisioning );
    	
        mSessionType           = ESessionType.eIM;
		// Only IM off with SMS on gives eSMS; with both on, the default eIM stays.
		if ((!mIMPSEnabled) && (mSMSEnabled)) {
			mSessionType = ESessionType.eSMS;
		}
		
		mSessionList           = new ConcurrentHashMap<String, ImSession>();
		
		mIsPresenceChanged     = false;
		
		// Registers for billing, accounts, settings, optional sync, optional provisioning and
		// contacts callbacks; shutDown detaches most of these again.
		mController.getBillingCtrl().getObservable().attachObserver(this);
		mController.getAccountsCtrl().getObservable().attachObserver( this );
		mController.getSettingsCtrl().getObservable().attachObserver( this );
    	if(mSMSSyncEnabled){
    		mController.getSmsSyncCtrl().getObservable().attachObserver(this);
    	}
    	
        if(mFeatureProvisioning){
        	mController.getProvisioningCtrl().getObservable().attachObserver(this);
        }
        
    	mController.getContactsCtrl().getObservable().attachObserver(this);
    	mFeatureImapSync = mSettingsCtrl.getBool(ESetting.FeatureIMAPSync);
    	        
        // update last msg info once a day, starting at midnight
		Calendar midnight = Calendar.getInstance();
		// These fields give 00:01:00 of the current day, which is normally already past, so
		// Timer.schedule runs the task at once and then every 24 * 60 * 60 * 1000 = 86,400,000 ms.
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 1);
		midnight.set(Calendar.SECOND, 0);
		
    	mUpdateLastMessageDates = new Timer();
    	mUpdateLastMessageDates.schedule(new TimerTask() {

			@Override
			public void run() {
                // Iterating the concurrent map here is allowed while other threads change it;
                // sessions added during the loop may or may not be visited.
                for(Map.Entry<String, ImSession> entry : mSessionList.entrySet()){
                    entry.getValue().updateLastMsgInfo();
                }
			}
    		
    	}, midnight.getTime(), 24 * 60 * 60 * 1000);
    	
        // without provisioning the database helper is created now, otherwise after login
        if(!mFeatureProvisioning){
    		
        	// mOwner is still null at this point, so the helper is created for no particular user.
        	mImDbHelper  = ImDatabaseHelper.getInstance( mController, mOwner );
        }
        
    }

    /**
     * Looks up the session's account; only an enabled SIP or XMPP account sends, and any other
     * case returns false. On success the typing flag is copied to the stored session, because the
     * argument may be a different object than the one held in mSessionList.
     */
    @Override
    public boolean sendTypingNotification( ImSession aImSession){
    	boolean lbReturnValue = false;
    	
    	Account lAccount = mAccountsCtrl.getAccount( aImSession.getAccountId() );
        if ( lAccount != null){
        	if (lAccount.isEnabled()) {
        		EAccountType lAccountType = lAccount.getType();
            	
        		switch ( lAccountType ){
        		
        		case Sip:
            		lbReturnValue = mSIPImManager.sendTypingNotification( aImSession );
            		break;
            		
            	case Xmpp:
            		lbReturnValue = mXMPPImManager.sendTypingNotification( aImSession );
            		break;
            		
            	default:
            		//do nothing
            		break;
                }
        	}
        }else{
        	// Only a missing account is logged; a disabled account or other type returns false
        	// silently.
        	Log.e( "ImController", "Account for address: " + aImSession.getRemoteAddress() + " is NULL!" );
        }
        
        if ( lbReturnValue ){
        	// The key is always built as eIM, so only an IM session with the same account, address
        	// and room receives the flag.
        	String lsSessionKey = getImSessionKey(aImSession.getAccountId(), aImSession.getRemoteAddress(), ESessionType.eIM, aImSession.getMUCRoom());
        	
        	ImSession lImSession = mSessionList.get( lsSessionKey );
        	if ( lImSession != null ){
        		lImSession.setUserTyping( aImSession.isUserTyping() );
        	}
        }
        
    	return lbReturnValue;
    }
    
    @Override
	public boolean sendMessage(InstantMessage aMessage) {
    	Log.d("ImController", "sendMessage()");
		// Observers get onMessageSend even when the message has no session or sending fails;
		// analytics are collected only when a session exists, whatever the send result.
		boolean sendResult = false;
		ImSession lImSession = aMessage.getImSession(); 
					
		if ( lImSession != null ) {
			sendResult = appendImMessageToSession( lImSession, aMessage );
	    	collectAnalyticsData(aMessage);
		}else{
			Log.e("ImController", "unable to get session");
		}
        
		fireOnMessageSend(aMessage);
		
		return sendResult;
    }
    
	// invite into group chat.
    @Override
	public boolean sendInvite(ImSession imSession, String invitee){ 

    	// Starts as a failed, empty result so a missing, disabled or non-SIP/XMPP account returns
    	// false.
    	MessageReturn lMessageReturn = new MessageReturn();
    	lMessageReturn.MessageID = "";
    	lMessageReturn.ValidSending = false;

		Log.d("ImController","GroupChatLog sendInvite - " + imSession.getMUCRoom() + " " + invitee );

		// The invite goes through the manager of the account type with the session's room; the
		// return value is the manager's ValidSending flag.
		Account lAccount = mAccountsCtrl.getAccount( imSession.getAccountId() );
		if ( lAccount != null && lAccount.isEnabled() ){
			EAccountType lAccountType = lAccount.getType();
			
			switch ( lAccountType ){
			
				case Sip:
				{
					Log.d("ImController","GroupChatLog mSIPImManager.sendGroupChatInvite - " + invitee );
					lMessageReturn = mSIPImManager.sendGroupChatInvite(imSession.getAccountId(), imSession.getMUCRoom(),  invitee);
					break;
				}
				case Xmpp:
				{
					Log.d("ImController","GroupChatLog mXMPPImManager.sendGroupChatInvite - " + invitee );
					lMessageReturn = mXMPPImManager.sendGroupChatInvite(imSession.getAccountId(), imSession.getMUCRoom(), invitee);
					break;
				}
				default:
					{
						// do nothing
					}
			}
	
			if ( lMessageReturn.ValidSending ) {
			}
		} else {
			Log.e( "ImController", "Bad accout info");
		}
		
		return lMessageReturn.ValidSending;
	}
	
	// Used for adhoc group chat
	@Override
	public boolean createMUCRoom(ImSession imSession, String invitee1, String invitee2) {
		
		// Same dispatch as sendInvite, asking the account's manager to create the room named by
		// the session with the two invitees; false when the account is missing, disabled or of
		// another type.
		MessageReturn lMessageReturn = new MessageReturn();
    	lMessageReturn.MessageID = "";
    	lMessageReturn.ValidSending = false;

		Log.d("ImController","createMUCRoom createMUCRoom - " + imSession.getMUCRoom() + " " + invitee1 + " " + invitee2);

		Account lAccount = mAccountsCtrl.getAccount( imSession.getAccountId() );
		if ( lAccount != null && lAccount.isEnabled() ){
			EAccountType lAccountType = lAccount.getType();
			
			switch ( lAccountType ){
			
				case Sip:
				{
					Log.d("ImController","GroupChatLog sendRoomCreationRequest - " + invitee1 + " " + invitee2);
					lMessageReturn = mSIPImManager.sendRoomCreationRequest(imSession.getAccountId(), imSession.getMUCRoom(), invitee1, invitee2);
					break;
				}
				case Xmpp:
				{
					Log.d("ImController","GroupChatLog sendRoomCreationRequest - " + invitee1 + " " + invitee2);
					lMessageReturn = mXMPPImManager.sendRoomCreationRequest(imSession.getAccountId(), imSession.getMUCRoom(), invitee1, invitee2);
					break;
				}
				default:
					{
						// do nothing
					}
			}
	
			if ( lMessageReturn.ValidSending ) {
			}
		} else {
			Log.e( "ImController", "Bad accout info");
		}
		
		return lMessageReturn.ValidSending;
		
	}

	@Override
	public void updatePresence(Presence aPresence, boolean manuallyTriggered) {
		// Sends the presence through every enabled SIP or XMPP account and counts the accounts
		// whose manager accepted it; disabled accounts and other types are skipped.
		Log.d("ImController", "updatePresence() - " + manuallyTriggered);
		boolean lbReturnValue = false;
		EAccountType lAccountType;
		String lNickname;
		
		int countregisteredAccountsWithIMPS = 0;
		ArrayList<Account> lAccounts = (ArrayList<Account>) mAccountsCtrl.getAccounts();
		Iterator<Account> it = lAccounts.iterator();
		while (it.hasNext()) {
			Account tAccount = it.next();
			lAccountType = tAccount.getType();
			lNickname = tAccount.getNickname();
			Log.d("ImController", "foreach: " + tAccount.getId() + " " + lNickname + " type: " + lAccountType);
			
			if (tAccount.isEnabled()) {
				switch (lAccountType) {
				
					case Sip:
						lbReturnValue = mSIPImManager.sendPresenceUpdate( tAccount, aPresence, manuallyTriggered );
						if(lbReturnValue == true){
							countregisteredAccountsWithIMPS++;
						};
						break;
						
					case Xmpp:
						lbReturnValue = mXMPPImManager.sendPresenceUpdate( tAccount, aPresence, manuallyTriggered );
						if(lbReturnValue == true){
							countregisteredAccountsWithIMPS++;
						};
						break;
	            		
					default:
					// do nothing
				}
			}
		}
		
		// only accept the new presence if at least one account sent it
		if ((lbReturnValue) || (countregisteredAccountsWithIMPS > 0)){
			// Assigning the same object to both fields makes their statuses equal, so getPresence
			// returns a copy of this presence from now on. When no account accepted it, the stored
			// presence stays and only the changed flag drops.
			mPresence = aPresence;
			mForcedPresence = mPresence;
			fireOnPresenceUpdate(aPresence);
			mIsPresenceChanged = true;
		} else {
			mIsPresenceChanged = false;
		}
	}

	@Override
	public boolean isPresenceChanged() {
		return mIsPresenceChanged;
	}

	@Override
	public void savePresenceToSettings(Presence presence) {
		// Stores the status ordinal and the note joined by the separator, e.g. ordinal 2 with note
		// "Busy" gives "2#!#!#Busy"; a null note gives "2#!#!#". A null presence writes nothing.
		if (presence != null) {
			String status = ""+presence.getStatus().ordinal();
					
			String presn = presence.getRealPresenceNote() != null ? presence.getRealPresenceNote() : "";
			String value = String.format("%s%s%s", status, "#!#!#", presn); 
			SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
			transaction.set(ESetting.ImPresenceData, value);
			transaction.commitUpdates();
		}
	}

	/**
	 * Maps a stored ordinal back to a status. A non-number such as "abc" throws inside the try and
	 * an ordinal with no matching value such as "99" finds nothing; both give eUnknown.
	 */
	private Presence.EPresenceStatus getPresenceStatus(String statusStr) {
		Presence.EPresenceStatus eps = Presence.EPresenceStatus.eUnknown;
		try {
			int statusOrdinal = Integer.parseInt(statusStr);
			for (Presence.EPresenceStatus pStatusTmp : Presence.EPresenceStatus.values()) {
				if (pStatusTmp.ordinal() == statusOrdinal) {
					eps = pStatusTmp;
					break;
				}
			}
		}
		catch (Exception e) {
			Log.e("ImController", "getPresenceStatus from " + statusStr + " - error: " + e.getLocalizedMessage());
		}
		
		return eps;
	}
	
	@Override
	public Presence getPresenceFromSettings(Presence.EPresenceStatus forcedStatus) {
		// forcedStatus and an empty note are the result unless the stored string is non-empty, not
		// just the separator and contains it.
		Presence presence = new Presence(null, null);
		presence.setStatus(forcedStatus);
		presence.setPresenceNote("");
		String presenceStr = mSettingsCtrl.getStr(ESetting.ImPresenceData);

		if (!TextUtils.isEmpty(presenceStr) && !presenceStr.equals("#!#!#") && presenceStr.contains("#!#!#")) {
			// String.split drops trailing empty parts, so "2#!#!#" yields one element and the note
			// stays empty.
			String[] presenceArr = presenceStr.split("#!#!#");
			String statusStr = presenceArr[0];
			presence.setStatus(getPresenceStatus(statusStr));
			if (presenceArr.length > 1)
				presence.setPresenceNote(presenceArr[1]);
		}
		
		return presence;
	}
	
	@Override
	public boolean deleteMessage(InstantMessage instantMessage) {
		// The database row is deleted first, then the message is removed from the stored session
		// found by key; observers hear of it only if the database delete succeeded.
		boolean success = false;
		
		if (instantMessage != null && instantMessage.getImSession() != null) {
			ImSession imSession = instantMessage.getImSession();
			success = mImDbHelper.deleteImMessage(instantMessage);
	    	
	    	String sessionKey = getImSessionKey(imSession);
			ImSession imSession1 = mSessionList.get(sessionKey);	    	
	    	imSession1.deleteInstantMessageFromSession(instantMessage);	    	
	    	
	    	if(success){
	    		fireOnMessageDeleted(instantMessage);
	    	}
		} else {
			Log.e("ImController", "deleteMessage error message or imSession is null");
		}
		
		return success;
	}

	@Override
	public boolean deleteImSession(ImSession imSession) {
		// Deletes by the key built from the session's account, address, type and room, so a
		// different object with the same fields deletes the same entry.
		return deleteImSession(getImSessionKey(imSession));
	}

	@Override
	public ImSession startImSession(String aAccountId, String aRemoteAddress, ESessionType aSessionType) {
		// Passes false for both saving and notifying; the session factory still stores eIM
		// sessions, but a new SMS session is only returned and gets stored later, when
		// appendImMessageToSession sends its first message.
		return getImSessionOrCreate8Param(aAccountId, aRemoteAddress, null, null, null, aSessionType, false, null);
	}

	// start group chat session locally
	@Override
	public ImSession startGroupChatSession(String aAccountId,
			String aRemoteAddress1, String aRemoteAddress2, ESessionType aSessionType) {
		// A non-null second address makes the factory generate a new room id and use the group
		// key, and the session is saved and announced.
		return getImSessionOrCreate8Param(aAccountId, aRemoteAddress1, aRemoteAddress2, null, null, aSessionType, true, null);
	}
	
	@Override
	public Presence getPresence() {
		// Example: mPresence available and mForcedPresence offline return the offline object
		// itself; when statuses match, a new copy is returned so callers cannot change the stored
		// presence.
		return mPresence.getStatus().equals(mForcedPresence.getStatus()) ? getPresenceCopy(mPresence) : mForcedPresence;
	}
	
	private Presence getPresenceCopy(Presence origPresence){

		// Rebuilds the presence field by field, resolving the account again from the original's
		// account id; null input gives null.
		Presence copyPresence = null;
		
		if (origPresence != null) {
			copyPresence = new Presence(origPresence.getAddress(),
					mAccountsCtrl.getAccount(origPresence.getAccountId()));

			copyPresence.setImage(origPresence.getImage());
			copyPresence.setNickname(origPresence.getNickname());
			copyPresence.setPresenceNote(origPresence.getRealPresenceNote());
			copyPresence.setStatus(origPresence.getStatus());
			copyPresence.setSubscription(origPresence.isSubscribed());
		}
		
		return copyPresence;
	}

    @Override
    public Collection<ImSession> getAllActiveSessions(){
    	// Returns a new list of sessions of the current mSessionType, newest last-message date
    	// first; a session lacking a date compares equal to every other session.
    	ArrayList<ImSession> loReturnValues  = new ArrayList<ImSession>();

        Collection<ImSession> lSessions = mSessionList.values();
        for ( ImSession tImSession : lSessions ){
        	if ( tImSession.getSessionType() == mSessionType ){
        		loReturnValues.add( tImSession );
        	}
        }
        
        Collections.sort(loReturnValues, new Comparator<ImSession>() {
        	public int compare(ImSession aImSession1, ImSession aImSession2) {
        		int liReturnValue = 0;
        		
        		if ( aImSession1.getLastMessageDate() != null && aImSession2.getLastMessageDate() != null ){
        			liReturnValue = aImSession2.getLastMessageDate().compareTo( aImSession1.getLastMessageDate() );
        		}
        		    		
				return liReturnValue;
			}	
        });
        
    	return loReturnValues;
    }
    
    @Override
    public Collection<ImSession> getAllSessions(){
    	// Same newest-first order as getAllActiveSessions but across all session types; the list
    	// is a copy, so callers can change it without touching the map.
    	ArrayList<ImSession> loReturnValues  = new ArrayList<ImSession>();

        Collection<ImSession> lSessions = mSessionList.values();
        for ( ImSession tImSession : lSessions ){
        	loReturnValues.add( tImSession );
        }
        
        Collections.sort(loReturnValues, new Comparator<ImSession>() {
        	public int compare(ImSession aImSession1, ImSession aImSession2) {
        		int liReturnValue = 0;
        		
        		if ( aImSession1.getLastMessageDate() != null && aImSession2.getLastMessageDate() != null ){
        			liReturnValue = aImSession2.getLastMessageDate().compareTo( aImSession1.getLastMessageDate() );
        		}
        		    		
				return liReturnValue;
			}	
        });
        
    	return loReturnValues;
    }
    
    
	@Override
	public void loadAllSessions() {
		// The loader fills the live session map for the current owner's database; progress and
		// completion come back through loadedSomeSessions and finishedLoadSessions.
		ImConversationsHistory history = new ImConversationsHistory(mController, mOwner);
		history.loadConversations(mSessionList);
	}
	
	@Override
	public void loadedSomeSessions() {
		// Lets the UI show sessions while loading is still in progress.
		fireOnImSessionListChanged();
	}
	
	@Override
	public void finishedLoadSessions() {
		// Set first so a waiting UpdateSMSListTask can proceed; unread totals are then taken from
		// the database rather than from the sessions.
		mSessionsLoadedFromDB = true;
		mNumberOfUnreadIM = mImDbHelper.getNoOfUnreadMessages(ESessionType.eIM);
		mNumberOfUnreadSMS = mImDbHelper.getNoOfUnreadMessages(ESessionType.eSMS);
		
		// Notify presence and session list
		fireOnPresenceUpdate(mPresence);
		fireOnImSessionListChanged();
		
		// ReentrantLock.unlock by a thread that does not hold the lock throws
		// IllegalMonitorStateException, so the release happens only for the holder.
		if(mWaitingForLoading.isHeldByCurrentThread()){
			Log.d("ImController","Unlocking WaitForLoading");
			mWaitingForLoading.unlock();
		}
		
		// Contact matching runs in a background task, and sync starts only after the sessions are
		// in the map so the sync sees them.
		checkSessionListForContacts();
		
        if(mSMSSyncEnabled){
        	mSmsSyncCtrl.startSmsSync();
        }
	}
	
    @Override
	public void disconnectedFromAccount(Account aAccount) {
		// Marks the remote presence offline for every session whose account id equals the
		// account's nickname, then fires a list change even if no session matched.
		Log.d( "ImController", "disconnectedFromAccount()" );
		ImSession lImSession;
		Presence lPresence;
		Collection<ImSession> lSessions = mSessionList.values();
		Iterator<ImSession> it = lSessions.iterator();
		while ( it.hasNext() ){
			lImSession = it.next();
			
			if ( isSessionForAccount( aAccount, lImSession )){
				lPresence = lImSession.getPresence();
				if ( lPresence != null ){
					lPresence.setStatus( EPresenceStatus.eOffline );
				}
			}
		}
		
		// Fire pres update
		fireOnImSessionListChanged();
	}

	/**
	 * With a room the key is "account|room", the same format as getImSessionKey. Otherwise the
	 * domain is cut, SMS addresses keep their last 7 characters and the second address and type
	 * ordinal are appended, e.g. "12345678901@host" with second address "5061" gives
	 * "A|5678901|5061|" plus the eSMS ordinal. Needs a non-null first address when there is no
	 * room.
	 */
	public String getGroupChatSessionKey(String aAccountId, String aRemoteAddress, String aRemoteAddress2, ESessionType aSessionType, String aRoom) {
		String key;
		if ( aRoom != null) {
			key = String.format("%s|%s", aAccountId, aRoom);  //format - A|room
		} else {
			String remAddress = aRemoteAddress;
			if (remAddress.contains("@")) {
				int indexOfAt = remAddress.indexOf("@");
				remAddress = remAddress.substring(0, indexOfAt);
			}
			// SMS numbers are matched on their last 7 digits
			if (aSessionType.ordinal() == ESessionType.eSMS.ordinal()) {
				int numberOfDigitisForIdentification = 7;
				if (remAddress.length() > numberOfDigitisForIdentification) {
					remAddress = remAddress.substring(remAddress.length() - numberOfDigitisForIdentification);
				}
			}
			key = String.format("%s|%s|%s|%d", aAccountId, remAddress, aRemoteAddress2, aSessionType.ordinal());  //format - A|1023|5061|1
		}
		
		return key;
	}
	
	@Override
	public String getImSessionKey(String aAccountId, String aRemoteAddress, ESessionType aSessionType, String aRoom) {
		String key;
		if ( aRoom != null) {
			key = String.format("%s|%s", aAccountId, aRoom);   //format - A|room1
		} else {
			String remAddress = aRemoteAddress;
			if (remAddress.contains("@")) {
				int indexOfAt = remAddress.indexOf("@");
				remAddress = remAddress.substring(0, indexOfAt);
			}
			// SMS numbers are matched on their last 10 digits
			if (aSessionType.ordinal() == ESessionType.eSMS.ordinal()) {
				int numberOfDigitisForIdentification = 10;
				if (remAddress.length() > numberOfDigitisForIdentification) {
					remAddress = remAddress.substring(remAddress.length() - numberOfDigitisForIdentification);
				}
			}
			
			key = String.format("%s|%s|%d", aAccountId, remAddress, aSessionType.ordinal());   //format - A|user|1
		}
		return key;
	}

	@Override
	public String getImSessionKey(ImSession aImSession) {
		// A null session gives a null key.
		return aImSession == null ? null : getImSessionKey( aImSession.getAccountId(), aImSession.getRemoteAddress(), aImSession.getSessionType(), aImSession.getMUCRoom() );
	}

	@Override
	public void setSessionType (ESessionType aSessionType) {
		// The filter of getAllActiveSessions changes, so observers must rebuild the list.
		mSessionType = aSessionType;
		
		// Fire pres update
		fireOnImSessionListChanged();
	}
	
	@Override
	public ESessionType getSessionType (){
		return mSessionType;
	}
	
	@Override
	public int getNumberOfUnreadIMandSMSMessages(){
		// Sum of the cached totals, which are already zero for a disabled feature.
		return mNumberOfUnreadIM + mNumberOfUnreadSMS;
	}
	
	@Override
	public int getNumberOfUnreadIMMessages(){
		return mNumberOfUnreadIM;
	}
	
	@Override
	public int getNumberOfUnreadSMSMessages(){
		return mNumberOfUnreadSMS;
	}
	
	@Override
	public ReentrantLock getImUpdateLock(){
		return mImUpdatingLock;
	}
	
	public ReentrantLock getLoadingLock(){
		return mWaitingForLoading;
	}
	
	@Override
	public void markInstantMessageAsUnread( InstantMessage aInstantMessage ){
		// The message and its database row are marked unread even when it has no session; the
		// stored session's counter grows by one and the totals are then recomputed, from the
		// database when the helper exists.
		ImSession lImSession = aInstantMessage.getImSession();

		aInstantMessage.setRead( false );
		mImDbHelper.updateReadForInstantMessage(aInstantMessage);
				
		if ( lImSession != null ){
			String   lsSessionKey    = getImSessionKey( lImSession );
		  	
			ImSession lMessageImSession = mSessionList.get(lsSessionKey);
			if (lMessageImSession != null) {
				lMessageImSession.addUnreadMessage();
				updateNumberOfUnreadMessages(lMessageImSession.getSessionType());
				fireOnImSessionListChanged();
			}
		}else{
			Log.e( "ImController", "markInstantMessageAsUnread() - ImSession is null !!!" );
		}
	}

	@Override
	public void markInstantMessageAsRead( InstantMessage aInstantMessage ){
		// Only notifies observers; the message flag and the database are not changed here.
		fireOnMessageRead(aInstantMessage);
	}

	@Override
	public void markImSessionAsRead( ImSession aImSession ){
		// mark all messages in session as read
		markImSessionAsRead(aImSession, true);
		fireOnImSessionRead(aImSession);
	}

	protected void markImSessionAsRead( ImSession aImSession, boolean notifyUpdated ){
	
		// Does nothing unless the stored session exists and has unread messages. With
		// notifyUpdated false, as the SMS sync uses it, totals and the list event are left to the
		// caller.
		String   lsSessionKey    = getImSessionKey( aImSession );
	  	
		ImSession mResetSession = mSessionList.get(lsSessionKey);
		if (mResetSession != null &&
			mResetSession.getNumberOfUnreadMessages() > 0) {
			mResetSession.resetUnreadMessages();
			mImDbHelper.markConversationAsRead(mResetSession);
		// Fire unread messages update
			if (notifyUpdated) {
				updateNumberOfUnreadMessages(mResetSession.getSessionType());
				fireOnImSessionListChanged();
			}
		}
	}

	@Override
	public String getLastUnreadMessageBodyText() {
		String ret = null;
		// Only when the total is exactly one; the result comes from the last session with a
		// positive count in map order, and is null when none has one.
		if ( getNumberOfUnreadIMandSMSMessages() == 1 ){
			for ( ImSession loImSession : mSessionList.values() ){
			  	if ( loImSession.getNumberOfUnreadMessages() > 0 )
			  	{
			  		ret = loImSession.getLastMessage().getMessage();
			  	}
			}
		}
		return ret;
	}
	@Override
	public String getLastUnreadMessageDisplayName() {
		String ret = null;
		// Same rule as getLastUnreadMessageBodyText, returning that session's nickname instead of
		// its last message text.
		if ( getNumberOfUnreadIMandSMSMessages() == 1 ){
			for ( ImSession loImSession : mSessionList.values() ){
			  	if ( loImSession.getNumberOfUnreadMessages() > 0 )
			  	{
			  		ret = loImSession.getNickname();
			  	}
			}
		}
		return ret;
	}
	@Override
	public List<InstantMessage> getMessages4Session(ImSession imSession) {

		List<InstantMessage> list;
		// A null session gives an empty list; otherwise messages are loaded from the database on
		// first use and a read-only view is returned.
		if ( imSession == null ){
			list = new ArrayList<InstantMessage>();
		}else{
			if (!imSession.areMessagesLoaded()) {
				mImDbHelper.getAllConversationMessages(imSession);
			}
			list = imSession.getReadOnlyList();
		}
		return list;
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRCBase) {
	}

	@Override
	public void shutDown() throws Throwable {
		// Detaches from the managers and controllers, destroys the XMPP manager instance and the
		// database helper for the current owner, and notifies observers last; the SIP manager
		// instance is left in place.
		Log.d( "ImController", "shutdown()" );
		mSIPImManager.detachObserver(this);
		mXMPPImManager.detachObserver(this);
		mController.getAccountsCtrl().getObservable().detachObserver(this);
		mController.getSettingsCtrl().getObservable().detachObserver(this);
    	if(mSMSSyncEnabled)mController.getSmsSyncCtrl().getObservable().detachObserver(this);
    	if(mFeatureProvisioning)mController.getProvisioningCtrl().getObservable().detachObserver(this);
		mController.getBillingCtrl().getObservable().detachObserver(this);
		XMPPImManager.destroyInstance();
		mXMPPImManager = null;

		ImDatabaseHelper.destroyInstance(mOwner);
		fireOnShutdown();
	}

	@Override
	public IImCtrlEvents getEvents() {
		return this;
	}

	@Override
	public void onRemotePartyList(String aAccountId, XmppBuddy aBuddy) {
		// Only an existing IM session for the buddy's address gets the buddy's presence; nothing
		// is created.
		String lsImSessionKey = getImSessionKey(aAccountId, aBuddy.getImAddress(), ESessionType.eIM, null);
		ImSession tImSession = mSessionList.get(lsImSessionKey);
		if (tImSession != null) {
			tImSession.setPresence(aBuddy.getPresence());
		}
	}

	@Override
	public void onRemotePartyPresenceStatusChanged(String aAccountId, String aRemoteAddress, EPresenceStatus aPresenceStatus, String aStatusMessage, EAccountType aAccountType) {
		// Only an existing IM session is updated; a Presence is created for it when missing,
		// marked subscribed and given the new status and note before observers are told.
		Log.d( "ImController", "onRemotePartyPresenceStatusChanged()" );
		Presence lPresence;
		ImSession lImSession;
		Account lAccount;
		String lImSessionKey = getImSessionKey( aAccountId, aRemoteAddress, ESessionType.eIM, null);
		Log.d( "ImController", "session key " + lImSessionKey );
		lImSession = mSessionList.get( lImSessionKey );
		
		if ( lImSession != null ){
			Log.d( "ImController", "updating session " + lImSessionKey );
			lPresence = lImSession.getPresence();
			if ( lPresence == null ){
				lAccount = mAccountsCtrl.getAccount( aAccountId );
				lPresence = new Presence( aRemoteAddress, lAccount );
			}
			
			lPresence.setSubscription(true);
			
			lPresence.setStatus( aPresenceStatus );
			lPresence.setPresenceNote( aStatusMessage );
			lImSession.setPresence( lPresence );
			
			fireOnRemotePartyPresenceUpdate( lPresence );
		}
	}

	@Override
	public void onSelfPresenceStatusChanged( String aAccountId, EPresenceStatus aPresenceStatus, String aStatusMessage, EAccountType aAccountType ){
		// Replaces both own presence fields with a fresh presence lacking address and account,
		// without sending it to any account as updatePresence does.
		Presence loPresence = new Presence( null, null );

		loPresence.setStatus( aPresenceStatus );
		loPresence.setPresenceNote( aStatusMessage );
		
		mPresence = loPresence;
		mForcedPresence = mPresence;
		
		fireOnPresenceUpdate( loPresence );
		mIsPresenceChanged = true;
	}

	@Override
	public void onVCard(String aAccountId, VCard aVCard) {
		// Updates an existing IM session only: the photo comes from the vCard, and the display
		// name of a known buddy is preferred over the vCard's formatted name.
		Log.d( "ImController", "onVCard()" );
		ImSession lImSession;
		IBuddy lBuddy;
		
		String lsImSessionKey = getImSessionKey( aAccountId, aVCard.getJid(), ESessionType.eIM, null );
		lImSession = mSessionList.get( lsImSessionKey );
		
		if ( lImSession != null ){
			lImSession.setContactPhoto( aVCard.getAvatar() );

			String lsDisplayName = aVCard.getFormattedName();
			lBuddy = mBuddyCtrl.getBuddy( aVCard.getJid(), aAccountId );
			if ( lBuddy != null ){
				lsDisplayName =  lBuddy.getDisplayName();
			}

			lImSession.setNickname( lsDisplayName );
			
			// Fire vcard update
			fireOnImSessionListChanged();
		}
	}

	
	@Override
	public void onImErrorResponse(String aAccountId, int aStatus, String aRemoteAddress, String aInstantMessageId) {
		// Ignores responses lacking an address or message id. The "sip:" scheme is removed so the
		// address matches session keys, and the IM session is tried before the SMS one.
		Log.d( "ImController", "onImErrorResponse " + aAccountId + "aStatus " + aStatus + " aRemoteAddress " + aRemoteAddress + " aInstantMessageId " + aInstantMessageId);
		if ( !TextUtils.isEmpty( aRemoteAddress ) && !TextUtils.isEmpty( aInstantMessageId ) ){
			EImErrorType lErrorType = EImErrorType.eNoError;
			InstantMessage lInstantMessage;
			
			if ( aRemoteAddress.contains( "sip:" ) ){
				aRemoteAddress = aRemoteAddress.replace( "sip:", "" );
			}
			String lsImSessionKey = getImSessionKey( aAccountId, aRemoteAddress, ESessionType.eIM, null);
			ImSession lImSession = mSessionList.get( lsImSessionKey );
			if ( lImSession == null ){
				lsImSessionKey = getImSessionKey( aAccountId, aRemoteAddress, ESessionType.eSMS, null);
				lImSession = mSessionList.get( lsImSessionKey );
			}

			if ( lImSession != null ){
				// A pending resend wins over the id, an id of "-1" means the session's last
				// message, otherwise the message is found by id.
				if ( mLastMessageToBeReSent != null) {
					lInstantMessage = mLastMessageToBeReSent;
				} else if ("-1".equals(aInstantMessageId)) {
					// this accounts for any call-back that comes back with "-1" as the ID.
					lInstantMessage = lImSession.getLastMessage();
				} else {
					lInstantMessage = lImSession.getInstantMessageById(aInstantMessageId);
				}
				
				if(lInstantMessage != null){
					Account lAccount = mAccountsCtrl.getAccount(lImSession.getAccountId());
					EAccountType lAccountType = lAccount.getType();
					
					switch(lAccountType){
					case Sip:
						lErrorType = mSIPImManager.getImErrorType(aStatus);
						break;
	                	
					case Xmpp:
						lErrorType = mXMPPImManager.getImErrorType(aStatus);
						break;
	
					default:
						// do nothing
					}
					
					// Cleared before the update, so a success response also ends a pending resend.
					mLastMessageToBeReSent = null;
					// Only when the session applied the response and the type is an error do
					// observers hear of the failure and the database store delivered = false.
					if ( lImSession.updateInstantMessageFromResponse(lInstantMessage, lErrorType ) 
							&& lErrorType != EImErrorType.eNoError){
						fireOnMessageDeliveryFailed(lInstantMessage);
						
						// store the failed delivery state in the DB
						lInstantMessage.setDelivered(false);
						mImDbHelper.updateImMessageDeliveryState( lInstantMessage );
					}
				}else{
					Log.e( "ImController", "unexpected IM error response " + aInstantMessageId );
				}
			}
		}
	}

	
	@Override
	public void onImArrived(String aAccountId, String aContactNumber, String aContactDisplayName, String aMessage, Date aTimeStamp, String pAssertedIdentity,
			ESessionType aForcedSessionType, String callId, String aRoom, String aMsgID) {

		// Creates or finds the session, builds an incoming message, stores it in memory and in the
		// database and notifies observers; empty sender or body is ignored.
		Log.d("ImController", "onImArrived a:" + aAccountId + " sender:" + aContactNumber + " m:" + aMessage + " r:" + aRoom + " cid:" + callId);
		ImSession lImSession;
		
				lImSession = null;
				
				if (!TextUtils.isEmpty(aContactNumber) && !TextUtils.isEmpty(aMessage)){
	
					// A '+' after the first character cuts off the prefix, e.g. "sip:+1234@host"
					// becomes "+1234@host"; a '+' at index 0 or none leaves the number as is.
					int StartFrom = aContactNumber.indexOf("+");
					int EndAt = aContactNumber.length();
					
					if (StartFrom > 0){
						 aContactNumber = (String) aContactNumber.subSequence(StartFrom, EndAt);
					}
					
					boolean lbEnabled = false;
					boolean lbImEnabled  = mController.getSettingsCtrl().getEvents().getBool( ESetting.ImPresence );
					boolean lbSmsEnabled =mController.getSettingsCtrl().getEvents().getBool( ESetting.Sms );
					ESessionType lSessionType = ESessionType.eIM;
					
					// group chat messages are always accepted
					if ( aRoom != null ) {
						lbEnabled = true;
					}
					else {
						// Direct messages need an account that is XMPP or has SMS or IM presence
						// enabled; otherwise nothing is created and the message is only logged.
						Account lAccount = mAccountsCtrl.getAccount(aAccountId);
						if (lAccount != null){									
							if ( ( lAccount.getType().ordinal() == EAccountType.Xmpp.ordinal() ) || 
									   lAccount.getIsSms() || 
									   lAccount.getIsIMPresence()) {
								lbEnabled = true;
							}
							
							// Type choice: XMPP always gives eIM; for others, only global IM on
							// gives eIM and only global SMS on gives eSMS. With both on, a SIP
							// account's own flags decide, and with both of those set a forced type
							// wins; in every other case eIM stays.
							if ( lAccount.getType().ordinal() == EAccountType.Xmpp.ordinal() ){
								lSessionType = ESessionType.eIM;
							}else{
								
								if ( lbImEnabled && ( !lbSmsEnabled ) ){
									lSessionType = ESessionType.eIM;
								}else if ( ( !lbImEnabled ) && lbSmsEnabled ){
									lSessionType = ESessionType.eSMS;
								}else if ( lbImEnabled && lbSmsEnabled && lAccount != null ){
									if (lAccount.getType() == EAccountType.Sip) {
										if( lAccount.getIsIMPresence() && !lAccount.getIsSms() ){
											lSessionType = ESessionType.eIM;
										} else if ( !lAccount.getIsIMPresence() && lAccount.getIsSms() ) {
											lSessionType = ESessionType.eSMS;
										} else if( lAccount.getIsIMPresence() && lAccount.getIsSms() ) {
										
											if (aForcedSessionType != null) {
												lSessionType = aForcedSessionType;
											} else {
												IBuddy lBuddy = mBuddyCtrl.getBuddy(aContactNumber, aAccountId);
												if ( lBuddy != null ){
													lSessionType = ESessionType.eIM;
												}
											}
										}
									}
								}
							}
						}	
					}
					
					Log.d("ImController", "Session type chosen: " + lSessionType);
					
					if ( lbEnabled ){
						// The sender prefix turns "user1@conf" with "hi" into "user1: hi" for room
						// messages.
						lImSession = getImSessionOrCreate8Param( aAccountId, aContactNumber, null, aContactDisplayName, pAssertedIdentity, lSessionType, true, aRoom );
						if (aRoom != null) {
							int idx = aContactNumber.indexOf('@');
							if(idx > -1) {
								aContactNumber = aContactNumber.substring(0, idx);
							}
							if (aContactNumber != null && !aContactNumber.trim().equals("")) {
								aMessage = aContactNumber + ": " + aMessage;
							}
						}
						InstantMessage lInstantMessage = new InstantMessage( lImSession, InstantMessage.EInstantMessageType.Incoming, aMessage );
						lInstantMessage.setErrorType(EImErrorType.eNoError);
						// without a message id the call id is used as external id
						if(TextUtils.isEmpty(aMsgID)){
	
							Log.d("ImController", "callId: " + callId);
							lInstantMessage.setExternalId(callId);
						}else{
							Log.d("ImController", "aMsgID: " + aMsgID);
							lInstantMessage.setExternalId(aMsgID);
						}
						// The message joins the session in memory before the conversation row, the
						// message row and the modification time are written.
						lImSession.addInstantMessageToSession(lInstantMessage);
	
						mImDbHelper.createImConversation(lImSession);
						mImDbHelper.createImMessage(lInstantMessage);
						mImDbHelper.updateImConversationModTime(lImSession);
						
				    	collectAnalyticsData(lInstantMessage);
						
						// Fire unread messages update and message timestamp update
						fireOnMessageReceived(lInstantMessage);
					} else {
						Log.d("ImController", String.format("account %s is null or has both IM & SMS disabled", aAccountId));
					}
				}
	}

	@Override
	public void onGCStatusUpdated() {
		fireOnImSessionListChanged();
	}
	
	/**
	 * Even a notice about the user's own account creates or finds the room session before it is
	 * ignored. Status 0 and 1 remove or add the participant and post a local note; 2 posts a note
	 * only; any other value adds nothing. Notes go to the session and observers but not to the
	 * database.
	 */
	@Override // updates the visual presentation of participant joined and participant left for group chats
	public void onGCParticipantStatusChanged(int status, String aAccountId,  String aRoom, String aParticipant ) {
		Log.d("ImController", "onGCParticipantStatusChanged s:" + status + " a:" + aAccountId + " r:" + aRoom + " p:" + aParticipant);
		ImSession lImSession;
		boolean lbImEnabled  = mController.getSettingsCtrl().getEvents().getBool( ESetting.ImPresence );

		if (lbImEnabled) {
			lImSession = getImSessionOrCreate8Param( aAccountId, aParticipant, null, null, null, ESessionType.eIM, true, aRoom );
			Account lAccount = mAccountsCtrl.getAccount(aAccountId);
			if(lAccount != null){
				Log.d("ImController", "Account is " + lAccount.getAccountName() + " " + lAccount.getDomain() + " " + lAccount.getUserName() );
			
				// The participant is compared in full with the account's "user@domain".
				if (aParticipant.equals(lAccount.getUserName() + "@" + lAccount.getDomain())) {
					// Ignore notification from myself
					Log.d("ImController", "Notification from myself. Ignore");
					return;
				}
			}
			
			int idx = aParticipant.indexOf('@');
			if(idx > -1) {
				aParticipant = aParticipant.substring(0, idx);
			}
			
			String aMessage = null;
			if (status == 0) {
				aMessage = LocalString.getStr(Utils.getResourceStringId("tParticipantLeft"), aParticipant);
				lImSession.addRemoveParticipant(aParticipant, false);
			} else if (status == 1) {
				aMessage = LocalString.getStr(Utils.getResourceStringId("tParticipantJoined"), aParticipant);
				lImSession.addRemoveParticipant(aParticipant, true);
			} else if (status == 2) {
				aMessage = LocalString.getStr(Utils.getResourceStringId("tParticipantDeclined"), aParticipant);
			}
			
			if ( aMessage != null ) {
				InstantMessage lInstantMessage = new InstantMessage( lImSession, InstantMessage.EInstantMessageType.Local, "(" + aMessage + ")" );
				lInstantMessage.setErrorType(EImErrorType.eNoError);
				lImSession.addInstantMessageToSession(lInstantMessage);
				fireOnMessageReceived(lInstantMessage);
			}
			
		}
	}
	
	@Override
	public void onInviteArrived(String aAccountId, String aRoom, String aContactNumber, String aContactDisplayName, String aMessage, Date aTimeStamp, String pAssertedIdentity,
			ESessionType aForcedSessionType) {
		// The +1 means a number starting with '+' loses it ("+1234" becomes "1234"), text up to a
		// later '+' is cut with it, and no '+' gives 0 so nothing is cut. Only the IM presence
		// setting gates the invite; the room is marked active and the message is not written to
		// the database.
		Log.d("ImController", "onInviteArrived account: " + aAccountId + " room:" + aRoom + " from:" + aContactNumber + " msg:" + aMessage);
		ImSession lImSession;
		lImSession = null;
		
		if (!TextUtils.isEmpty(aContactNumber) && !TextUtils.isEmpty(aMessage)){
			int StartFrom = aContactNumber.indexOf("+")+1;
			int EndAt = aContactNumber.length();
			
			if (StartFrom > 0){
				 aContactNumber = (String) aContactNumber.subSequence(StartFrom, EndAt);
			}
			
			boolean lbImEnabled  = mController.getSettingsCtrl().getEvents().getBool( ESetting.ImPresence );
			ESessionType lSessionType = ESessionType.eIM;
			
			Log.d("ImController", "Session type chosen: " + lSessionType);
			
			if (lbImEnabled) {
				lImSession = getImSessionOrCreate8Param( aAccountId, aContactNumber, null, aContactDisplayName, pAssertedIdentity, lSessionType, true, aRoom );
				lImSession.setMUCRoomActive(true);
				// group chat should display name of person sending message.
				if (aContactNumber != null) {
					int idx = aContactNumber.indexOf('@');
					if (idx > -1){
						aMessage = aContactNumber.substring(0, idx).trim() + ": " + aMessage;
					}
				}
				InstantMessage lInstantMessage = new InstantMessage( lImSession, InstantMessage.EInstantMessageType.Incoming, aMessage );
				lInstantMessage.setErrorType(EImErrorType.eNoError);
				lImSession.addInstantMessageToSession(lInstantMessage);
				fireOnMessageReceived(lInstantMessage);
			} else {
				Log.d("ImController", String.format("account %s is null or has both IM & SMS disabled", aAccountId));
			}
		}	
	}

	@Override
	public void onTypingMessage(String aAccountId, String aRemoteAddress, int aTyping, String pAssertedIdentity) {
		ImSession lImSession;
		// The IM key is tried first and the asserted identity second; a positive value means the
		// user is typing.
		String   lsSessionKey    = getImSessionKey( aAccountId, aRemoteAddress, ESessionType.eIM, null );
    	lImSession = mSessionList.get( lsSessionKey );
    	if( lImSession == null ){
    		lImSession = getImSessionByAssertedIdentity( aAccountId, pAssertedIdentity, ESessionType.eIM );
    	}
		
    	if ( lImSession != null ){
    		lImSession.setUserTyping( aTyping > 0 );
    		
    		
    		// Fire typing update
    		fireOnTypingMessage(lImSession);
    	}
	}

	@Override
	public void onSubscriptionRequest(String aAccountId,
			String aContactNumber, String aMessage) {
	}

	@Override
	public void onItemSubscribed(String aAccountId, String aRemoteAddress) {
	}

	@Override
	public void onItemAdded(String aAccountId, XmppBuddy aXmppBuddy, String aGroup, int aSubscription) {

	}

	@Override
	public void onItemUpdated(String aAccountId, String aRemoteAddress,
			String aName, String aGroup, int aSubscription) {
			// Renames only an existing IM session for that roster entry.
			String lImSessionKey = getImSessionKey(aAccountId, aRemoteAddress, ESessionType.eIM, null);
			ImSession tImSession = mSessionList.get(lImSessionKey);
			if (tImSession != null) {
				tImSession.setNickname(aName);
			}
	}

	@Override
	public void onItemRemoved(String aAccountId, String aRemoteAddress) {
		// Removing the roster entry deletes its IM session, including the database record and
		// leaving an active room.
		String lImSessionKey = getImSessionKey(aAccountId, aRemoteAddress, ESessionType.eIM, null);
		deleteImSession(lImSessionKey);
	}

	@Override
	public void onConnect(String aAccountId) {
		// Unless passive presence is on, the saved presence is sent again with the current status
		// as fallback; updatePresence sends it through every enabled account, not only the one
		// that connected.
		if(!mSettingsCtrl.getBool( ESetting.FeaturePassivePresence )){
			Presence lPresence = getPresenceFromSettings( mPresence.getStatus() );
			updatePresence(lPresence, false);
		}
	}

	@Override
	public void onDisconnect(String aAccountId, int aReason) {
	}

	@Override
	public void onError(String aAccountId, String aInstantMessageId, String aRemoteAddress, int aStatus, BriaError aError) {
		InstantMessage lInstantMessage = null;
		EImErrorType lErrorType = EImErrorType.eNoError;
		
		// getRealSessionKey prefers an existing SMS session over the IM one.
		String lsSessionKey = getRealSessionKey(aAccountId, aRemoteAddress);
		ImSession lImSession = mSessionList.get(lsSessionKey);
		if (lImSession != null) {
			lInstantMessage = lImSession.getInstantMessageById(aInstantMessageId);
			if(lInstantMessage != null){
				Account lAccount = mAccountsCtrl.getAccount(lImSession.getAccountId());
				EAccountType lAccountType = lAccount.getType();
				
				switch(lAccountType){
				case Sip:
					lErrorType = mSIPImManager.getImErrorType(aStatus);
					break;
		            	
				case Xmpp:
					lErrorType = mXMPPImManager.getImErrorType(aStatus);
					break;

				default:
					// do nothing
				}
			}
			// Fires whenever the session exists, with eNoError and a null object when the message
			// id is not found.
			fireOnError(lErrorType, aError, lInstantMessage);
		}
	}

	@Override
	public void onAccountStatusChanged(Account aAccount,
			EAccountStatus aNewAccountStatus, int aErrorCode,
			String aErrorMessage) {
		// Counts enabled active SIP and XMPP accounts that can carry IM presence: SIP needs the
		// app feature, the IM setting and the account's own flag, XMPP only the app feature.
		boolean lbIsIMPSAllowed = ((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).checkAppFeature(ESetting.FeatureImps);	
		boolean lbImPresenceEnabled  = mController.getSettingsCtrl().getEvents().getBool( ESetting.ImPresence );
		int countregisteredAccountsWithIMPS = 0;
		List<Account> activeAccounts = mAccountsCtrl.getActiveAccounts(EAccountType.Sip, EAccountType.Xmpp) ;
		for (Account account : activeAccounts) {
			EAccountType accountType = account.getType();
			if (account.isEnabled()) {
				boolean isThereActiveAccountWithIMPS = false;
				switch (accountType) {
					case Sip:
						isThereActiveAccountWithIMPS = (lbIsIMPSAllowed && lbImPresenceEnabled && account.getIsIMPresence());
                        if(isThereActiveAccountWithIMPS == true){
                            countregisteredAccountsWithIMPS++;
                        };
                        break;
	            	
					case Xmpp:
						isThereActiveAccountWithIMPS = lbIsIMPSAllowed;						
                        if(isThereActiveAccountWithIMPS == true){
                            countregisteredAccountsWithIMPS++;
                        };
                        break;
	            		
	            	default:
	            		//do nothing
                }
			}
		}
		
		// With no such account the forced presence becomes offline, which getPresence then
		// reports.
		if (countregisteredAccountsWithIMPS == 0) {
			mForcedPresence = new Presence(null, null);
	        mForcedPresence.setStatus(EPresenceStatus.eOffline);
	        mIsPresenceChanged = true; 
	        fireOnPresenceUpdate(mForcedPresence);
        }
		
		// Any status other than Registered resets the presence of that account's sessions.
		if (aNewAccountStatus != EAccountStatus.Registered) {
			removeAccountStatusChange(aAccount);
		}  
	}

	@Override
	public void onPrimaryAccountChanged(Account aPrimaryAccount) {
		
	}
	
	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {
		// The nickname serves as the account id; if it no longer resolves, the account was deleted
		// and its sessions are handled as unregistered.
		Account loAccount = mAccountsCtrl.getAccount(aAccount.getNickname());
		
		if (loAccount == null) {
			removeAccountStatusChange(aAccount);
		}
	}

	private void removeAccountStatusChange(Account aAccount) {

		// Only SIP accounts are handled: each session with a presence gets eUnknown and its own
		// notice, followed by one list event if any changed.
		if (aAccount.getType() == EAccountType.Sip) {
			boolean lbImSessionsChanged = false;
			ImSession lImSession;
			Presence loPresence;
			Iterator<ImSession> iterState = mSessionList.values().iterator();
			
			while (iterState.hasNext()) {
				lImSession = iterState.next();
				
				if (isSessionForAccount(aAccount, lImSession)) {
					loPresence = lImSession.getPresence();
					if ( loPresence != null ){
						loPresence.setStatus(EPresenceStatus.eUnknown);
						fireOnRemotePartyPresenceUpdate(loPresence);
						
						lbImSessionsChanged = true;
					}
				}
			}
			
			// Fire pres update
			if ( lbImSessionsChanged ){
				fireOnImSessionListChanged();
			}

		}
	}
	
	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {
	}
	
	@Override
	public void onVpnConnectionFailed( int errCode, String msg ){
	}

	@Override 
	public void onSmsThreadsRetrieved(SmsThreadsParsedResult threads){
		Log.d("ImController", "Received SMS thread list from server for synchronization");
		
		// Threads are reversed before use; API version 2 is handled in a background task, older
		// versions on the calling thread.
		threads.reverseThreads();
		if (threads.apiVersion == 2) {
			new UpdateSMSListTask(threads).execute();
		} else {
			threadListReceivedFromWebService(threads.getThreads());
		}
	}
	
	@Override
	public void onSmsMessagesOlderOrEqualRetrieved(SmsMessagesParsedResult aMessagessParsedResult, String aThreadId) {
		// The result's last message is dropped before the task puts the remainder at the front of
		// the thread's session.
		aMessagessParsedResult.removeLastMessage();
		new UpdateSMSThreadTask(aMessagessParsedResult, aThreadId).execute();
	}
	
	@Override 
	public void onFailedToRetrieveSmsMessagesOlderOrEqual(String threadId) {
		failedToReceiveMessagesFromWebService(threadId);
	}
	
	@Override
	public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason reason) {
	}

	@Override
	public void onSmsSyncSucceeded() {
	}

	@Override
	public void onSmsSyncPaused() {
		
	}
	
	@Override
	public void onSmsSyncResumed() {
		
	}
	
	@Override
	public void onSettingsChanged(Set<ESetting> aChangedSettings) {
		// Passing false means only the changed IM presence and SMS settings trigger work.
		refreshIMPSStuff(aChangedSettings, false);
				
	}
	
	
	private void refreshIMPSStuff(Set<ESetting> aChangedSettings, boolean refreshAnyway) {
		
		// A null set without refreshAnyway does nothing. An IM change recounts and, when IM is now
		// off, pushes an offline presence to all accounts. An SMS change selects eSMS whenever SMS
		// is on, even with IM on, unlike the constructor's rule.
		if (refreshAnyway || aChangedSettings != null) {
			boolean fireChanged = false;
			if(refreshAnyway || aChangedSettings.contains(ESetting.ImPresence)){
				mIMPSEnabled = mSettingsCtrl.getBool( ESetting.ImPresence );
				
				updateNumberOfUnreadMessages(ESessionType.eIM);
	
				fireChanged = true;
				
				if (!mIMPSEnabled) {
		            Presence presence = new Presence( null, null );
		            presence.setStatus( Presence.EPresenceStatus.eOffline );
		            presence.setPresenceNote( "" );
		            updatePresence( presence, false );
				}
			}
			if(refreshAnyway || aChangedSettings.contains(ESetting.Sms)){
				mSMSEnabled = mSettingsCtrl.getBool( ESetting.Sms );
				if (mSMSEnabled) {
					setSessionType(ImSession.ESessionType.eSMS);
				} else {
					setSessionType(ImSession.ESessionType.eIM);
				}
				
				updateNumberOfUnreadMessages(ESessionType.eSMS);
				
				fireChanged = true;
			}
			Log.v("ImController", "Fire UI event if needed - "+fireChanged);
			if(fireChanged){
				fireOnImSessionListChanged();
			}
		}
	}


	@Override
	public void onContactListChanged() {
		
	}

	@Override
	public void onContactsLoaded() {
	}
	
	@Override
	public void onPhoneNumberListUpdated() {
		// A changed phone number list may change which contact each session matches.
		checkSessionListForContacts();
	}
	
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
		// On login the owner comes from the provisioning user name and the matching database
		// helper is fetched. A new owner, including the first login from null, clears the map and
		// reloads, and sync then starts from finishedLoadSessions; the same owner only restarts
		// sync. mOwner survives logout, so logging in again as the same user skips the reload.
		if(loginState == EProvisioningLoginState.LoggedIn){
			String previousOwner = null;
			if (mOwner != null) {
				previousOwner = new String(mOwner);
			}
			mOwner = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			mImDbHelper  = ImDatabaseHelper.getInstance( mController, mOwner );
			if(!TextUtils.equals(previousOwner, mOwner)){
				mSessionList.clear();
				loadAllSessions();
			}else{

		        if(mSMSSyncEnabled){
		        	mSmsSyncCtrl.startSmsSync();
		        }
			}
		}
		else if (loginState == EProvisioningLoginState.LoggedOut) {
	        if(mSMSSyncEnabled)mSmsSyncCtrl.pauseSmsSync();
			ImDatabaseHelper.destroyInstance(mOwner);
		}
	}
	
	@Override
	public void onProvisioningError(ProvisioningError error) {
	}

	// refresh unread counts and the session list on the main thread
	@Override
	public void newIMAPMessagesArrived() {
		// Observers are told on the main thread, whatever thread reported the new messages.
		Threading.executeOnMainThread(new Runnable () {
			public void run() {
				updateNumberOfUnreadMessages(getSessionType());
				fireOnImSessionListChanged();
			}
		});
	}
	
	private void updateNumberOfUnreadMessages(ESessionType aSessionType){
		// Totals come from the database when the helper exists, otherwise from the sessions'
		// counters, and a disabled feature forces its total to zero. Example: IM 3, SMS 2 with SMS
		// off fires 0 for eSMS and 3 for eIM; any type other than eSMS reports the IM total.
		mNumberOfUnreadIM = 0;
		mNumberOfUnreadSMS = 0;
		
		if (mImDbHelper != null) {
			mNumberOfUnreadIM = mImDbHelper.getNoOfUnreadMessages(ESessionType.eIM);
			mNumberOfUnreadSMS = mImDbHelper.getNoOfUnreadMessages(ESessionType.eSMS);
		} else {
			for ( ImSession tImSession : mSessionList.values() ){
				if ( tImSession.getSessionType() == ESessionType.eIM ){
					mNumberOfUnreadIM += tImSession.getNumberOfUnreadMessages();
				}else{
					mNumberOfUnreadSMS += tImSession.getNumberOfUnreadMessages();
				}
			}
		}
		
        if ( !mIMPSEnabled ){
			mNumberOfUnreadIM = 0;
		}
		
		if ( !mSMSEnabled ){
			mNumberOfUnreadSMS = 0;
		}
		
		int liNumberOfUnreadMessages = mNumberOfUnreadIM;
		
		if ( aSessionType == ESessionType.eSMS ){
			liNumberOfUnreadMessages = mNumberOfUnreadSMS;
		}
		
		fireOnUnreadMessageNumberUpdated(liNumberOfUnreadMessages, aSessionType);
	}
	
	
	public int getNumberOfGroupChatSessions() {
		// Counts sessions with a room, active or not, across all accounts.
		int num = 0;
		
		if (mSessionList != null) {
			for (ImSession tImSession : mSessionList.values()) {
				if (tImSession.getMUCRoom() != null) {
					num++;
				}
			}
		}
		return num;
	}
	
	public void setGroupChatSessionsInactive(String accountId) {
		// accountId must be non-null; only that account's room sessions become inactive.
		if (mSessionList != null) {
			for (ImSession tImSession : mSessionList.values()) {
				if (tImSession.getMUCRoom() != null && accountId.equals(tImSession.getAccountId())) {
					tImSession.setMUCRoomActive(false);
				}
			}
		}
	}
	
	/**
	 *
	 * Marks the room's session active.
	 * Returns value will be the last IM in yyyy-mm-ddTHH:MI:SSZ GMT format +1 second
	 */
	public String updateGroupChatStatus(String room) {
				
		// Only the first session with a matching room is activated and used, and it must have a
		// last-message date. Date is lenient, so seconds 59 + 1 roll over: a last message at
		// 10:15:59 UTC gives a string ending "T10:16:00Z". No match or a null room gives null.
		String result = null;
		if (room != null) {
			for (ImSession tImSession : mSessionList.values()) {
				if (tImSession.getMUCRoom() != null && room.equals(tImSession.getMUCRoom())) {
					tImSession.setMUCRoomActive(true);
					
					// Add 1 second
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date tempDate = (Date) tImSession.getLastMessageDate().clone();
					tempDate.setSeconds(tempDate.getSeconds() + 1);
					result = sdf.format(tempDate);					
					break;
				}
			}
		}
		return result;
	}
	
	private boolean appendImMessageToSession(ImSession aImSession, InstantMessage aInstantMessage){
		Log.d("ImController", "appendImMessageToSession(" + aImSession.getRemoteAddress() + ", " + aImSession.getAccountId() + ")");
		boolean result = false;
		// Local messages are only added to the given session; they are neither sent nor stored in
		// the database.
		if(aInstantMessage.getMessageType() ==  InstantMessage.EInstantMessageType.Local){
			Log.d("ImController", "appendImMessageToSession(" + aImSession.getRemoteAddress() + ", " + aImSession.getAccountId() + ")");
			aImSession.addInstantMessageToSession( aInstantMessage );
			result = true;
		}else{
			String lsImSessionKey   = "";
			
			MessageReturn lMessageReturn = new MessageReturn();
			lMessageReturn.MessageID = "";
			lMessageReturn.ValidSending = false;

			Account lAccount = mAccountsCtrl.getAccount( aImSession.getAccountId() );
			if ( lAccount != null && lAccount.isEnabled() ){
				EAccountType lAccountType = lAccount.getType();
				
				switch ( lAccountType ){
				
					case Sip:
					{
						// Over SIP, SMS sessions also report an analytics event before sending.
						if ( aInstantMessage.getImSession().getSessionType() == ESessionType.eSMS ){
							sendAnalyticsReport( AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_SendSMS );
						}
						lMessageReturn = mSIPImManager.sendInstantMessage( aInstantMessage, aImSession.getMUCRoom() );
						break;
					}
					case Xmpp:
					{
						
						lMessageReturn = mXMPPImManager.sendInstantMessage( aInstantMessage, aImSession.getMUCRoom() );
						break;
					}
					default:
						// do nothing
				}

				// On success the protocol id becomes the external id, which error responses later
				// match. putIfAbsent then get puts the message into the stored session even when
				// the argument is another object with the same key; only then are the
				// conversation, message and modification time written and the queued notice fired.
				if ( lMessageReturn.ValidSending ) {
					aInstantMessage.setExternalId(lMessageReturn.MessageID);
					
					lsImSessionKey = getImSessionKey(aImSession);
					mSessionList.putIfAbsent(lsImSessionKey, aImSession);
					ImSession aImSession1 = mSessionList.get( lsImSessionKey );
					
					
					aImSession1.addInstantMessageToSession( aInstantMessage );
				  	mImDbHelper.createImConversation(aImSession1);
				  	mImDbHelper.createImMessage( aInstantMessage);
				  	mImDbHelper.updateImConversationModTime(aImSession1);
					fireOnMessageQueued(aInstantMessage, lMessageReturn.MessageID);
				}
			} else {
				Log.e( "ImController", "Bad accout info");
			}
			
			result = lMessageReturn.ValidSending;
		}
		
		return result;
	}
	
	@Override
	/**
	 * 
	 * Re-sends an outgoing message that failed to be delivered.
	 * 
	 */
	public boolean resendFailedMessage(InstantMessage aInstantMessage) {
		// Only outgoing messages are resent, and the message is not added to the session or
		// written again. Recording it as the pending resend before sending lets the next error
		// response be matched to it whatever id comes back.
		ImSession lImSession = aInstantMessage.getImSession();
		boolean result = false;
		Log.d("ImController", "ResendFailedMessage(" + lImSession.getRemoteAddress() + ", " + lImSession.getAccountId() + ")");
		if (aInstantMessage.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {

			MessageReturn lMessageReturn = new MessageReturn();
			lMessageReturn.MessageID = "";
			lMessageReturn.ValidSending = false;

			Account lAccount = mAccountsCtrl.getAccount( lImSession.getAccountId() );
			if ( lAccount != null && lAccount.isEnabled() ){
				EAccountType lAccountType = lAccount.getType();
				
				switch ( lAccountType ){
				
					case Sip:
					{
						if ( aInstantMessage.getImSession().getSessionType() == ESessionType.eSMS ){
							sendAnalyticsReport( AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_SendSMS );
						}
						mLastMessageToBeReSent = aInstantMessage;
						lMessageReturn = mSIPImManager.sendInstantMessage( aInstantMessage, lImSession.getMUCRoom() );
						break;
					}
					case Xmpp:
					{
						mLastMessageToBeReSent = aInstantMessage;
						lMessageReturn = mXMPPImManager.sendInstantMessage( aInstantMessage, lImSession.getMUCRoom() );
						break;
					}
					default:
						// do nothing
				}
			} else {
				Log.e( "ImController", "Bad accout info");
			}
			
			result = lMessageReturn.ValidSending;	
		}
		
		return result;	
	}
	
	// Get or create a session without notifying observers
	@Override
	public ImSession getImSessionOrCreateNew( String aAccountId, String aRemoteAddress, ESessionType aSessionType, int aNumberOfUnreadMessages, String chatRoom ){
		// Saving is on, so a new session is stored and written to the database; the unread count
		// is handed to the session's constructor.
		return getImSessionOrCreate10Param(aAccountId, aRemoteAddress, null, null, null, aSessionType, true, false, chatRoom, aNumberOfUnreadMessages);
	}

	
	private ImSession getImSessionOrCreate8Param(String aAccountId, String aRemoteAddress, String aRemoteAddress2, String aRemoteName, String pAssertedIdentity,
			ESessionType aSessionType, boolean saveSession, String aRoom) {	
		// The single flag decides both saving and notifying.
		return getImSessionOrCreate10Param(aAccountId, aRemoteAddress, aRemoteAddress2, aRemoteName, pAssertedIdentity, aSessionType, saveSession, saveSession, aRoom, null);
	}

	private ImSession getImSessionOrCreate10Param( String aAccountId, String aRemoteAddress, String aRemoteAddress2, String aRemoteName, String pAssertedIdentity, ESessionType aSessionType, boolean saveSession, boolean notifyUpdated, String aRoom, Integer aNumberOfUnreadMessages ){
		// Empty or unknown account ids give null. The address is normalized first; an existing
		// session takes the normalized address, while a session found by asserted identity is
		// returned unchanged. A new session is stored and written when saving is on or it is an IM
		// session, and only announced when notifying is on.
		Log.d("ImController", "getImSessionOrCreateNew account:" + aAccountId + " remoteAddress:" + aRemoteAddress + " remoteAddress2:" + aRemoteAddress2 + " remoteName:" + aRemoteName + " sessionType:" + aSessionType + " room:" + aRoom);

		ImSession lImSession;
		
		if ( ! TextUtils.isEmpty( aAccountId) ) {

			Account lAccount = mAccountsCtrl.getAccount( aAccountId );
			if (lAccount != null ) {

				
				String fixedAddress = fixAddress (aRemoteAddress, lAccount);
				
				String   lsImSessionKey    = getImSessionKey( aAccountId, fixedAddress, aSessionType, aRoom );
				if (aRemoteAddress2 != null) {
					// With a room the group key has the same "account|room" form as
					// getImSessionKey, so later lookups by session find it.
					lsImSessionKey    = getGroupChatSessionKey( aAccountId, fixedAddress, aRemoteAddress2, aSessionType, aRoom );
				}
				
				Log.d("ImController", "Session key: " + lsImSessionKey);
				lImSession = mSessionList.get( lsImSessionKey );
				if ( lImSession != null ){
					Log.d("ImController", "Session key exists: " + lsImSessionKey);	
					if (!lImSession.getRemoteAddress().equals(fixedAddress)) {
						// possible rename
						lImSession.setRemoteAddress(fixedAddress);
					}
				} else {
					lImSession = getImSessionByAssertedIdentity(aAccountId, pAssertedIdentity,	aSessionType);
					Log.d("ImController", "Found session? - " + (lImSession != null));
					if (lImSession == null) {
						
						Log.d("ImController", "creat New Session");
						if(aNumberOfUnreadMessages == null) {
							lImSession = new ImSession( lAccount, 
														fixedAddress,
														aSessionType );
						}else{
							lImSession = new ImSession( lAccount, 
														fixedAddress,
														aSessionType,
														aNumberOfUnreadMessages);
						}
						
						lImSession.setRemoteName( aRemoteName );
						lImSession.setMUCRoom( aRoom );
						
						// ad hoc group chat: build a new room id from the device id and the current time
						if (aRemoteAddress2 != null) {
							// The room id is a name-based UUID of the device id, the same on each
							// call for one device, without dashes, followed by the current millis,
							// "@" and the group chat server. Any failure, such as a missing device
							// id, falls back to a random UUID.
							String deviceId = Utils.getDeviceId();							
							UUID uuid;
							try {
								uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
							} catch (Exception e) {
								Log.e("ImController", "Error - using random uuid");
								uuid = UUID.randomUUID();
							}
							String mucServer = XmppManager.getGroupChatServer(lAccount.getDomain());
							String roomId = uuid.toString();
							Log.i("ImController", "roomId1 - " + roomId);
							roomId = roomId.replaceAll("-", "");
							Log.i("ImController", "roomId2 - " + roomId);
							roomId = roomId + System.currentTimeMillis() + "@" + mucServer;
							lImSession.setMUCRoom( roomId );
							// The key is rebuilt with the generated room, so the stored key is
							// "account|roomId" and matches getImSessionKey for this session.
							lsImSessionKey    = getGroupChatSessionKey( aAccountId, fixedAddress, aRemoteAddress2, aSessionType, roomId ); 
						} else {
							
							// Buddy data is only filled in for one-to-one sessions.
							populateImSession( lImSession );
						}
						
						
						
						// Contact matching runs on every new session before it is stored.
						checkImSessionForContact(lImSession);
						if ( saveSession || aSessionType == ESessionType.eIM ){
							mSessionList.put( lsImSessionKey, lImSession );
						  	mImDbHelper.createImConversation(lImSession);
						  	if(notifyUpdated){
								// Fire session list update
								fireOnImSessionListChanged();
						  	}
						}
					}
				}
				
			} else {
				Log.e("ImController", "Invalid Account " + aAccountId);
				lImSession = null;
			}
		} else {
			Log.e("ImController", "Invalid Account info");
			lImSession = null;
		}
		
		return lImSession;
	}
	
	// appends the account domain, or replaces a numeric IP domain with it
	private String fixAddress(String address, Account account) {

		if (!address.contains("@")) {
			if (account != null) {
				address = String.format("%s@%s", address, account.getDomain());
			}
		} else {
			if (account != null) {
				int atIdx = address.indexOf("@");
				if (atIdx > -1) {
					String domainPart = address.substring(atIdx + 1);
					Log.e("ImController", "Checking replace: " + account.getNickname() + " " + domainPart);
					boolean replaceIt = true;
					String IPChars = "0123456789.";
					for (int j = 0; j < domainPart.length(); j++) {
						if (!IPChars.contains("" + domainPart.charAt(j))) {
							replaceIt = false;
							break;
						}
					}
					if (replaceIt) {
						Log.e("ImController", "replace domain with " + account.getDomain());
						address = String.format("%s@%s", address.substring(0, atIdx), account.getDomain());
					}
				}
				
			}
		}

		return address;
	}
	
	/**
	 * 
	 * Looks up an existing session by the user and domain parsed from the asserted identity.
	 * Returns null if there is no asserted identity or no matching session.
	 * 
	 */
	private ImSession getImSessionByAssertedIdentity( String aAccountId, String pAssertedIdentity, ESessionType aSessionType ) {
		ImSession lImSession;
		if (!TextUtils.isEmpty(pAssertedIdentity)) {
			SipUri.ParsedSipContactInfos parsedSipContactInfos = SipUri.parseSipContact(pAssertedIdentity);
			// Parameters after ';' are dropped, e.g. "host;transport=tcp" gives "host", and the
			// lookup key is built as "user@host".
			String[] domainStr = parsedSipContactInfos.domain.split(";");
			
			String   lsImSessionKey    = getImSessionKey( aAccountId, 
															parsedSipContactInfos.userName + "@" + domainStr[0],   // domain part without parameters
															aSessionType, null );
			
			lImSession = mSessionList.get( lsImSessionKey );
			
			if( lImSession != null ){
				Log.d("ImController", "Session key exists by asserted identity");	

				return lImSession;
			}
		}
		return null;
	}

	private void populateImSession( ImSession lImSession ){
		Account lAccount = lImSession.getAccount();
		// XMPP sessions take presence, display name and avatar from a known buddy. Other sessions
		// take presence and contact id from a SIP buddy, or use the remote name as nickname when
		// there is none.
		if ( lAccount.getType() == EAccountType.Xmpp ){
			XmppBuddy lBuddy = (XmppBuddy) mBuddyCtrl.getBuddy( lImSession.getRemoteAddress(), lImSession.getAccountId() );
			
			if ( lBuddy != null ){
				Presence lPresence = lBuddy.getPresence();
				lImSession.setPresence(lPresence);
				lImSession.setNickname( lBuddy.getDisplayName() );
				VCard lVCard = lBuddy.getVCard();
				if ( lVCard != null ){
					lImSession.setContactPhoto( lVCard.getAvatar() );
				}
			}
		}else{
			SipBuddy lBuddy = (SipBuddy) mBuddyCtrl.getBuddy( lImSession.getRemoteAddress(), lImSession.getAccountId() );

			if ( lBuddy != null ){
				Presence lPresence = lBuddy.getPresence();
				lImSession.setPresence(lPresence);
				lImSession.setContactId( lBuddy.getContactId() );
			}else{
				lImSession.setNickname(lImSession.getRemoteName());
			}
		}
	}
	
	private String getRealSessionKey( String aAccountId, String aRemoteAddress ){
		// Returns the SMS key if such a session exists, otherwise the IM key whether or not it
		// exists.
		String lsReturnValue = getImSessionKey( aAccountId, aRemoteAddress, ESessionType.eSMS, null );
		if ( !mSessionList.containsKey( lsReturnValue ) ){
			lsReturnValue = getImSessionKey( aAccountId, aRemoteAddress, ESessionType.eIM, null );
		}
		
		return lsReturnValue;
	}
	
	private boolean deleteImSession( String aSessionKey ){
		boolean lReturnValue = false;
		final ImSession loImSession = mSessionList.get( aSessionKey );
		if ( loImSession != null ){
			// The entry is removed first; an active room is left through the account's manager,
			// totals are recomputed if it had unread messages and observers see the list change
			// before the database record is removed in the background.
			mSessionList.remove( aSessionKey );
			
			/**
			 * if this is a MUC room and the session is still active, we must leave the room.
			 */
			if ((loImSession.getMUCRoom() != null) && (loImSession.getMUCRoomActive())) {
				
				final Account lAccount = mAccountsCtrl.getAccount( loImSession.getAccountId() );
				if ( lAccount != null && lAccount.isEnabled() ){
					EAccountType lAccountType = lAccount.getType();
					
					switch ( lAccountType ){
					
						case Sip:
						{
							Log.d("ImController", "deleteImSession leaveRoomUponDeletion - " + loImSession.getAccountId() + " " + loImSession.getMUCRoom());
							mSIPImManager.leaveRoomUponDeletion( loImSession.getAccountId(), loImSession.getMUCRoom() );
							break;
						}
						case Xmpp:
						{
							Log.d("ImController", "deleteImSession leaveRoomUponDeletion - " + loImSession.getAccountId() + " " + loImSession.getMUCRoom());
							mXMPPImManager.leaveRoomUponDeletion( loImSession.getAccountId(), loImSession.getMUCRoom() );
							break;
						}
						default:
							// do nothing
					}
				}
			}
					
			if(loImSession.getNumberOfUnreadMessages() > 0){
				updateNumberOfUnreadMessages(mSessionType);
			}
			
			// Fire session list update
			fireOnImSessionListChanged();
			
			AsyncTask<Void, Void, Boolean> deleteTask = new AsyncTask<Void, Void, Boolean> () {

		    	// With IMAP sync on, the session's messages are loaded from the database before
		    	// the conversation is deleted; success means at least one conversation row was
		    	// deleted.
		    	@Override
		    	protected Boolean doInBackground(Void... params) {
		    		
					// With IMAP sync, load all messages of the session before deleting it
                      if (!loImSession.areMessagesLoaded() && mSettingsCtrl.getBool(ESetting.FeatureImIMAPSync)) {
						mImDbHelper.getAllConversationMessages(loImSession);
					}
					int conversations = mImDbHelper.deleteImConversation( loImSession );
		    		
		    		return (conversations > 0);
		    	}
		    	
		    	// onPostExecute runs on the main thread after the delete, so the recount and the
		    	// deleted notice come after the database change, whatever its result.
		    	protected void onPostExecute (Boolean success) {
		    		super.onPostExecute(success);
		    		
					// Fire unread messages update
					updateNumberOfUnreadMessages(mSessionType);
		    		
					fireOnImSessionDeleted(loImSession);
		    	}
			};
			
	        deleteTask.execute();
			
			lReturnValue = true;	
		}
		
		return lReturnValue;
	}
	
	private void checkSessionListForContacts() {
		// Matching touches contact data for every session, so it runs in an AsyncTask instead of
		// the calling thread.
		new CheckSessionListForContactsTask().execute();		
	}
	
	class CheckSessionListForContactsTask extends AsyncTask<Void, Void, Boolean> {
	
		private boolean lbHasChanges = false;
		
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		Log.v("ImController", "Background Task: Matching IM sessions with contacts");

    		for(ImSession tImSession : mSessionList.values()){
    			// checkImSessionForContact returns true for every non-null session, so any
    			// non-empty map leads to a list-change event on the main thread.
    			lbHasChanges |= checkImSessionForContact(tImSession);
    		}
			
    		Log.v("ImController", "Background Task: Finished matching IM sessions with contacts - "+lbHasChanges);

			return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean ignore) {
    		
    		if(lbHasChanges){
    			fireOnImSessionListChanged();
    		}
    	}
    }
	
	@Override
	public void onContactDeleted() {
		
	}
	
	
	private boolean isSessionForAccount(Account aAccount, ImSession aImSession) {
		// The account's nickname is the id that sessions store.
		return aAccount.getNickname().equals(aImSession.getAccountId());
	}

	private boolean checkImSessionForContact(ImSession aImSession) {
		// Returns true for every non-null session and false for null. SMS and SIP sessions are
		// matched by number; any session still lacking a contact is tried by address; finally
		// non-XMPP sessions fall back to an XMPP buddy by phone number or have name and photo
		// cleared.
		boolean result = true;
		boolean lbReturnValue = false;
		ContactDataBase loContact;
		
		if ( aImSession != null ){
			loContact = null;
			
			if ( aImSession.getSessionType() == ESessionType.eSMS || ( aImSession.getAccountType() == EAccountType.Sip ) ){
				
  				// When this check holds and the session has no contact id, the first contact for
  				// the full address, or else for the part before '@', supplies presence, name and
  				// photo and ends the method.
  				if ( mSettingsCtrl.genbandEnabled() && aImSession.getContactId() <= 0 ) {
  					IGenbandContactCtrlEvents genbandCtrl = mController.getGenbandContactCtrl().getEvents();
  					GenbandContactDataObject lGFriend = null;
  					String address = aImSession.getRemoteAddress();
  					List<GenbandContactDataObject> lGFriends = genbandCtrl.getContactByAddressAndPhone(address, aImSession.getAccountId());
  					if((lGFriends == null || lGFriends.isEmpty()) && address != null && address.contains("@")){
  						lGFriends = genbandCtrl.getContactByAddressAndPhone(address.substring(0, address.indexOf("@")), aImSession.getAccountId());
  					}
  					if (lGFriends != null && !lGFriends.isEmpty()) {
  						lGFriend = lGFriends.get(0);
  					}
  					
  					if (lGFriend != null) {
  						aImSession.setPresence(lGFriend.getPresence());
  						aImSession.setNickname(lGFriend.getDisplayName());
  						aImSession.setContactPhoto( lGFriend.getPhotoBitmap(null) );
  						return result;
  					}
  				}
				
  				//if we don't have the contact id do the look up again,
  				//we already have it then look up if the only thing they changed was the number prefix +
  				if(aImSession.getContactId() <= 0){
  					
  					// A number starting with '+' is tried without the plus first and with it
  					// second.
  					if(aImSession.getUser().indexOf("+")==0){
  						loContact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser().substring(1) );
  						if(loContact == null)
  							loContact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser());
  					}else{
  						loContact = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser());
  					}
  					
  				} else {
  					ContactDataBase contactBySessionUser;

  					if(aImSession.getUser().indexOf("+")==0){
  						contactBySessionUser = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser().substring(1) );
  						if(contactBySessionUser == null)
  							contactBySessionUser = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser());
  					}else{
  						contactBySessionUser = mContactsCtrl.getBaseContactDataForNumber(aImSession.getUser());
  					}
  					//if not found, assume the number changed and invalidate the id
  					if(contactBySessionUser == null){
  						aImSession.setContactId(-1);
  					}else{
  						loContact = contactBySessionUser;
  					}
  						
  				}
			}
	
			// Every id of -1 or above is looked up by remote address; only ids below -1 skip this.
			if( loContact == null && -1 <= aImSession.getContactId() ){
				loContact = mContactsCtrl.getBaseContactById(mContactsCtrl.getContactID(aImSession.getRemoteAddress()));
			}
			
			if ( loContact != null ){
				aImSession.setContactId( loContact.getId() );
				aImSession.setNickname( loContact.getDisplayName() );
				aImSession.setContactPhoto( loContact.getPhoto() );
			}else if ( aImSession.getAccountType() != EAccountType.Xmpp ){
				IBuddy aBuddy = mBuddyCtrl.getXmppBuddyByPhoneNumber( aImSession.getUser() );
				
				if ( aBuddy != null ){
					aImSession.setContactId( -1 );
					aImSession.setNickname( aBuddy.getDisplayName() );
					aImSession.setContactPhoto( aBuddy.getPresence().getImage() );
				}else{
					aImSession.setContactId( -1 );
					aImSession.setNickname( null );
					aImSession.setContactPhoto( null );
				}
			}
			
			lbReturnValue = true;
		}
		
		result = lbReturnValue;
		
		return result;
	}
	
	/***** SMS Sync  *****/
    private void threadListReceivedFromWebService(ArrayList<SmsThread> threads){
        // In-memory sync in this order: drop all externally known messages, remove sessions whose
        // thread is gone, drop older local messages, remove empty local sessions, then attach each
        // server thread to its session, creating SMS sessions on the primary account. If a thread
        // needs a new session and there is no primary account, the method returns before
        // recounting and before sync success is recorded.
        deleteExternalMessages();
        
        HashMap<String, SmsThread> lmThreads = new HashMap<String, SmsThread>(threads.size());
        for(SmsThread tSmsThread : threads){
            lmThreads.put(tSmsThread.threadId, tSmsThread);
        }
        //Delete all local session that no longer exist on the server
        ImSession tImSession;
        Iterator<ImSession> iterator = mSessionList.values().iterator();
        while(iterator.hasNext()){
            tImSession = iterator.next();
            String lsSessionId = tImSession.getExternalId();
            
            if(!TextUtils.isEmpty(lsSessionId)){
                SmsThread loSmsThread = lmThreads.get(lsSessionId);
                if(loSmsThread == null){
                    iterator.remove();
                }
            }
        }
        //Delete non-external messages older than the sync request date
        Date lastSyncDate = mSmsSyncCtrl.getSmsSyncRequestDate();
        // Local messages without an external id dated before the sync request are dropped; newer
        // ones survive.
        deleteNonExternalMessagesOlderThan(lastSyncDate);
        
        //Delete local sessions without any messages
        iterator = mSessionList.values().iterator();
        while(iterator.hasNext()){
            
        	tImSession = iterator.next();
            if(tImSession.getExternalId() == null && tImSession.getNumberOfTotalMessages() == 0){
                iterator.remove();
            }
        }
        
        HashMap<String, ImSession> localImSessionsWithSessionId = new HashMap<String, ImSession>();

        iterator = mSessionList.values().iterator();
        while(iterator.hasNext()){
            tImSession = iterator.next();
            if(tImSession.getExternalId() != null){
                localImSessionsWithSessionId.put(tImSession.getExternalId(), tImSession);
            }
        }

        //Update sessions with messages from thread list
        Iterator<SmsThread> threadIterator = threads.iterator();
        while(threadIterator.hasNext()){
        	SmsThread tSmsThread = threadIterator.next();
            ImSession loImSession = localImSessionsWithSessionId.get(tSmsThread.threadId);
            
            if(loImSession == null){
                	if (mAccountsCtrl.getPrimaryAccount() == null) {
                		return;
                	}
                	String accountId = mAccountsCtrl.getPrimaryAccount().getNickname();
                	String remotePartyNumber = tSmsThread.otherPartysNumber();
                	
                	ESessionType sessionType = ESessionType.eSMS;
	                loImSession = getImSessionOrCreate8Param(accountId, remotePartyNumber, null, null, null, sessionType, true, null);
                // New sessions get the thread id as external id and are marked read, which also
                // fires the read notice.
                loImSession.setExternalId(tSmsThread.threadId);
            	
                //Mark session as read
                markImSessionAsRead(loImSession);
            }
            
            loImSession.setOlderMessagesAvailable(true);
            
            if(tSmsThread.messages.size() > 0){
                // Only the thread's first message is added; older ones are fetched later because
                // the session is flagged as having more.
                loImSession.addInstantMessageToSession(convertSmsMessageToInstantMessage(loImSession, tSmsThread.messages.get(0)));
            }
        }           
        
		// Fire unread messages update
		updateNumberOfUnreadMessages(ESessionType.eSMS);
        
		fireOnImSessionListChanged();
		mSmsSyncCtrl.smsSyncSucceeded(new Date());
    }
    
    class UpdateSMSListTask extends AsyncTask<Void, Void, Boolean>{
    
    	private SmsThreadsParsedResult mThreadsParsedResult = null;
    	
    	public UpdateSMSListTask(SmsThreadsParsedResult aThreadsParsedResult){
    		mThreadsParsedResult = aThreadsParsedResult;
    	}
    	
    	@Override
    	protected Boolean doInBackground(Void... obj) {
    		// Waits for the database load at most five times 2 seconds, about 10 seconds, and then
    		// proceeds even if loading has not finished.
    		int attempts = 0;
    		
    		while(!mSessionsLoadedFromDB && (attempts++ < 5)){
    			Log.d("ImController", "UpdateSMSListTask - sessions are not loaded from DB, wait for 2 sec");
    			
        		try {
        			Thread.sleep(2000);
        		} catch (InterruptedException e) {
        			Log.e("ImController", "UpdateSMSListTask - error", e);
        		}
    		}
    		
			Lock updateLock = getImUpdateLock();
			updateLock.lock();
			
			try {
				threadListReceivedFromWebServiceV2();
			} finally {
				
				// The history load is cancelled in the finally block, while the update lock is
				// still held, so it runs even when the rewrite throws.
				ImSessionHistory.getInstance(mController).cancelLoadTask();
				updateLock.unlock();
			}
    		
    		return Boolean.TRUE;
    	}
    	
        private void threadListReceivedFromWebServiceV2(){
        	// Unlike the older handler, this version also deletes database records. Sessions of
        	// other users are removed, sessions of vanished threads are removed unless they have
        	// send errors, old local messages and empty local sessions are removed, and each
        	// thread then updates or creates its session.
        	if(mAccountsCtrl.getPrimaryAccount() == null){
        		return;
        	}
        	
            ArrayList<SmsThread> threads = mThreadsParsedResult.getThreads();

            Account primaryAcc = mAccountsCtrl.getPrimaryAccount();
            String primaryAccountName = primaryAcc.getUserName();
            
            Iterator<ImSession> it = mSessionList.values().iterator();
        	ImSession session;
            while(it.hasNext()){
            	
            	session = it.next();
            	Account lAccount = session.getAccount();
            	
            	// Sessions whose account user name differs from the primary one, ignoring case,
            	// are deleted from the database and the map.
            	if(!lAccount.getUserName().equalsIgnoreCase(primaryAccountName)){
            		
        			mImDbHelper.deleteImConversation( session );
            		it.remove();
            	}
            }
            
            //Adds all SmsThread into a Map
            HashMap<String, SmsThread> lmThreads = new HashMap<String, SmsThread>(threads.size());
            for(SmsThread tSmsThread : threads){
                lmThreads.put(tSmsThread.threadId, tSmsThread);
            }
            
            //Delete all local session that no longer exist on the server
            ImSession tImSession;
            it = mSessionList.values().iterator();
            while(it.hasNext()){
                tImSession = it.next();
                String lsSessionId = tImSession.getExternalId();
                
                if(!TextUtils.isEmpty(lsSessionId)){
                    SmsThread loSmsThread = lmThreads.get(lsSessionId);
                    if(loSmsThread == null && !(tImSession.containsMessagesWithSendErrors())){
                    	mImDbHelper.deleteImConversation( tImSession );
                        it.remove();
                    }
                }
            }
            
            //Delete non-external messages older than the sync request date
            Date lastSyncDate = mSmsSyncCtrl.getSmsSyncRequestDate();            
    		mImDbHelper.deleteNonExternalMessagesOlderThan( lastSyncDate, true );

            it = mSessionList.values().iterator();
            while(it.hasNext()){
            	tImSession = it.next();
            	List<InstantMessage> toRemove = new ArrayList<InstantMessage>();
            	Iterator<InstantMessage> itMessage = tImSession.getInstantMessageIterator();
            	while(itMessage.hasNext()){
            		InstantMessage tInstantMessage = itMessage.next();
            		// A local message is removed from memory when it has no external id, is dated
            		// at or before the sync date and has no error; failed messages are kept so
            		// they can be resent.
            		if(TextUtils.isEmpty(tInstantMessage.getExternalId())
            				&& tInstantMessage.getMessageDate().compareTo(lastSyncDate) <= 0
            				&& (tInstantMessage.getErrorType() == null || tInstantMessage.getErrorType() == EImErrorType.eNoError)){
            			toRemove.add(tInstantMessage);
            		}
            	}
            	tImSession.removeInstantMessages(toRemove);
            }
            
            //Delete local sessions without any messages
            it = mSessionList.values().iterator();
            while(it.hasNext()){
                
            	tImSession = it.next();
                if(tImSession.getExternalId() == null && tImSession.getNumberOfTotalMessages() == 0){
                	mImDbHelper.deleteImConversation( tImSession );
                    it.remove();
                }
            }
            
            HashMap<String, ImSession> localImSessionsWithSessionId = new HashMap<String, ImSession>();

            it = mSessionList.values().iterator();
            while(it.hasNext()){
                tImSession = it.next();
                if(tImSession.getExternalId() != null){
                    localImSessionsWithSessionId.put(tImSession.getExternalId(), tImSession);
                }
            }
            
            ImSession loImSession;
            String accountId;
            String remotePartyNumber;
            
            //Update sessions with messages from thread list
            	for (SmsThread tSmsThread : threads) {
	            loImSession = localImSessionsWithSessionId.get(tSmsThread.threadId);
	            
	            if(loImSession == null){
	            	
		            if ( mAccountsCtrl.getPrimaryAccount() == null ) {
		               	return;
		            }

		            
		            accountId = primaryAcc.getNickname();
		            remotePartyNumber = tSmsThread.otherPartysNumber();
		            
		            // The new session is not saved or announced by the factory; it is put into the
		            // map and written below after it has its thread id.
		            loImSession = getImSessionOrCreate10Param(accountId, remotePartyNumber, null, null, null, ImSession.ESessionType.eSMS, false, false, null, 0);
		            loImSession.setExternalId(tSmsThread.threadId);
		            
	            	markImSessionAsRead(loImSession, false);
	            	
	            	mSessionList.put(getImSessionKey(loImSession), loImSession);
		            mImDbHelper.createImConversation(loImSession);

		            for(SmsMessage tSmsMessage : tSmsThread.messages){
		            	InstantMessage message = convertSmsMessageToInstantMessage(loImSession, tSmsMessage);
		            	mImDbHelper.createImMessage(message, true);
		            	loImSession.addInstantMessageToSession(message);
		            }
	            }else{
	            	
	            	String lastExtId = mImDbHelper.getRogersLastExtId(loImSession);
	            	
	            	// drop the already stored message and everything before it
	            	if ( !TextUtils.isEmpty( lastExtId ) ) {
                		// Scans from the end for the last stored external id and removes it and
                		// everything before it. Example: messages m1..m4 with m2 stored last leave
                		// m3 and m4; no match leaves the list unchanged.
                		ListIterator<SmsMessage> itr = tSmsThread.messages.listIterator(tSmsThread.messages.size());
                		while (itr.hasPrevious()) {
                		    if(itr.previous().messageId.equals(lastExtId)) {
                		        itr.remove();
                		        while (itr.hasPrevious()) {
                		        	itr.previous();
            		                itr.remove();
                		        }
            		        }
                		}
	            	}
	            	
    				// Messages with external ids lacking the "VAS-SMS-" prefix are removed from
    				// the database and memory before the thread's messages are added again.
    				mImDbHelper.deleteNonRogersExtMsgsFromConversation( loImSession );

            		ArrayList<InstantMessage> toRemove = new ArrayList<InstantMessage>();
    				Iterator<InstantMessage> itMessage = loImSession.getInstantMessageIterator();
            		while (itMessage.hasNext()) {
            		    InstantMessage message = itMessage.next();
            		    if ( message.getExternalId() != null && !message.getExternalId().startsWith( "VAS-SMS-" ) ) {
            		    	toRemove.add(message);
            		    }
            		}
            		
            		loImSession.removeInstantMessages(toRemove);
	           		
	            	for (SmsMessage tSmsMessage : tSmsThread.messages ) {
	            		InstantMessage message = convertSmsMessageToInstantMessage(loImSession, tSmsMessage);
	            		mImDbHelper.createImMessage(message, true);
	            		loImSession.addInstantMessageToSession(message);
	            	}
	            	
	            }
	            
	            // Example with 20 requested: 19 or more messages set the older-messages flag; 18
	            // leave it as it was.
	            if(tSmsThread.messages.size() >= mThreadsParsedResult.messagesRequested - 1){
	            	loImSession.setOlderMessagesAvailable(true);
	            }
	            
	            // Synced threads count as read, and timestamps and last-message info are rebuilt
	            // from the new message list.
	            loImSession.resetUnreadMessages();
	            loImSession.recreateTimestamps();
	            loImSession.updateLastMsgInfo();
        	}
        }
        
       
        
        @Override
    	protected void onPostExecute (Boolean success) {
    		// Fire unread messages update
    		updateNumberOfUnreadMessages(ESessionType.eSMS);
            
    		fireOnImSessionListChanged();
    		mSmsSyncCtrl.smsSyncSucceeded(new Date());
        }
    }
    
    class UpdateSMSThreadTask extends AsyncTask<Void, Void, Boolean>{
    	
    	private SmsMessagesParsedResult mMessagesParsedResult;
    	private String mThreadId;
    	
    	public UpdateSMSThreadTask(SmsMessagesParsedResult aMessagessParsedResult, String aThreadId) {
    		mMessagesParsedResult = aMessagessParsedResult;
    		mThreadId = aThreadId;
    	}
    	
    	@Override
    	protected Boolean doInBackground(Void... obj) {

    		// Takes the loading lock before the update lock and releases them in reverse order.
    		Lock updateLock = getImUpdateLock();
    		Lock mWaitingForLoad = getLoadingLock();
    		
			Log.d("ImController","Acquiring WaitingForLoad update lock.");
    		mWaitingForLoad.lock();
			Log.d("ImController","Acquired WaitingForLoad update lock.");
        	
			Log.d("ImController","Acquiring IM update lock.");
    		updateLock.lock();
			Log.d("ImController","Acquired IM update lock.");

    		try {
    			messagesReceivedFromWebService();			
    		} finally {
    		
    			Log.d("ImController","Releasing IM update lock.");
    			updateLock.unlock();
    		
    			Log.d("ImController","Releasing WaitingForLoad update lock.");
    			mWaitingForLoad.unlock();
    		}
    		
    		return true;
    	}
    	
    	private void messagesReceivedFromWebService() {
			// Without a primary account nothing changes. The first session whose external id
			// equals the thread id receives the messages; with no such session nothing is added
			// and its querying flag is not cleared.
			Account primaryAcc = mAccountsCtrl.getPrimaryAccount();
			if ( primaryAcc == null ) {
				return;
			}

			ArrayList<SmsMessage> messages = mMessagesParsedResult.getMessages();
			InstantMessage message;
			
			ImSession lImSession = null;
			Iterator<ImSession> iterator = mSessionList.values().iterator();
            while(iterator.hasNext()){
                ImSession tImSession = iterator.next();
                if(TextUtils.equals(tImSession.getExternalId(), mThreadId)){
                	lImSession = tImSession;
                	break;
                }
            }
            
            if (lImSession != null) {
            	// reverse the list, then add each message to the front of the session
            	Collections.reverse(messages);
            	
	            Iterator<SmsMessage> messageIterator = messages.iterator();
	            while(messageIterator.hasNext()){
	            	SmsMessage tSmsMessage = messageIterator.next();
	            	message = convertSmsMessageToInstantMessage( lImSession, tSmsMessage );
	            	mImDbHelper.createImMessage(message, true);
	            	lImSession.addToFront(message);
	            }
	            
	            lImSession.recreateTimestamps();
	            lImSession.updateLastMsgInfo();
	            
	            // Unlike the thread list sync, a short page clears the flag, since fewer than
	            // requested minus one means no older messages remain.
	            if (messages.size() >= (mMessagesParsedResult.messagesRequested - 1)) {
	            	lImSession.setOlderMessagesAvailable(true);
	            } else {
	            	lImSession.setOlderMessagesAvailable(false);
	            }
	            
	            lImSession.setQueryingOlderMessages( false ); 
            }
       }
    	
    	@Override
    	protected void onPostExecute (Boolean completed) {
    		// Observers are told even when no session matched.
    		fireOnMessagesAddedToSession();
    	}
    }
    
    /**
     * Clears the querying flag on each session for the thread and notifies observers, as a
     * successful fetch would.
     */
    private void failedToReceiveMessagesFromWebService(String threadId) {
        for (ImSession tImSession : mSessionList.values() ) {
			// Ids are compared by their text, so equal ids from another source still match.
			if (TextUtils.equals(tImSession.getExternalId(), threadId)) {
				tImSession.setQueryingOlderMessages( false );
				}
        }
       
     	fireOnMessagesAddedToSession();
    }
    
    private void deleteExternalMessages(){
        // Keeps only messages without an external id in every session, replacing each session's
        // list.
        for(ImSession tImSession : mSessionList.values()){
            ArrayList<InstantMessage> loNewMessageList = new ArrayList<InstantMessage>();
            Iterator<InstantMessage> itMessage = tImSession.getInstantMessageIterator();
            while(itMessage.hasNext()){
                InstantMessage tInstantMessage = itMessage.next();
                if(TextUtils.isEmpty(tInstantMessage.getExternalId())){
                    loNewMessageList.add(tInstantMessage);
                }
            }
            tImSession.setAllSessionMessages(loNewMessageList);
        }
    }
    
    private void deleteNonExternalMessagesOlderThan(Date aDate){
        // Keeps messages with an external id or dated at or after aDate. Example with aDate 12:00:
        // a local message at 11:59 is dropped, one at 12:00 is kept; the version 2 task removes
        // local messages dated at or before the sync date.
        for(ImSession tImSession : mSessionList.values()){
            ArrayList<InstantMessage> loNewMessageList = new ArrayList<InstantMessage>();
            Iterator<InstantMessage> itMessage = tImSession.getInstantMessageIterator();
            while(itMessage.hasNext()){
                InstantMessage tInstantMessage = itMessage.next();
                if(!TextUtils.isEmpty(tInstantMessage.getExternalId()) || (tInstantMessage.getMessageDate().compareTo(aDate) >=0)){
                    loNewMessageList.add(tInstantMessage);
                }
            }
            tImSession.setAllSessionMessages(loNewMessageList);
        }
    }
    
    private InstantMessage convertSmsMessageToInstantMessage(ImSession aImSession, SmsMessage aSmsMessage){
        // The server date serves as both message dates, and the server message id becomes the
        // external id that later syncs match.
        InstantMessage.EInstantMessageType instantMessageType = getInstantMessageTypeFromSmsMessageDirection(aSmsMessage.direction);
        Date messageDate = aSmsMessage.date;
        
        InstantMessage localMessage = new InstantMessage(aImSession, instantMessageType, aSmsMessage.body, messageDate, messageDate);
        localMessage.setExternalId(aSmsMessage.messageId);
        
        return localMessage;
    }
    
    private InstantMessage.EInstantMessageType getInstantMessageTypeFromSmsMessageDirection(ESmsMessageDirection aSmsMessageDirection){
        // Any direction other than received, including null, gives an outgoing message.
        return (aSmsMessageDirection == ESmsMessageDirection.eSMSMessageDirectionReceived) ? EInstantMessageType.Incoming : EInstantMessageType.Outgoing; 
    }
	
	/************************************************************************************************************
	 * Events Firing
	 */
	
	private void fireOnError( final EImErrorType aImErrorType, final BriaError aBriaError, final Object aErrorObject ){
		// notifyObserver runs the action once per observer; the error object is the message and
		// may be null.
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onError( aImErrorType, aBriaError, aErrorObject );
			}
		} );
	}
	
	private void fireOnPresenceUpdate( final Presence aPresence ){
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onPresenceUpdate( aPresence );
			}
		} );
	}
	
	
	private void fireOnRemotePartyPresenceUpdate( final Presence aPresence ){
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onRemotePartyPresenceUpdate( aPresence );
			}
		} );
	}
	
	private void fireOnTypingMessage( final ImSession aImSession ){
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onUserTyping( aImSession );
			}
		} );
	}

	private void fireOnImSessionListChanged() {
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute(IImCtrlObserver aObserver) {
				aObserver.onImSessionListChanged();
			}
		} );
	}
	
	private void fireOnImSessionDeleted( final ImSession imSession ){
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ){
				aObserver.onImSessionDeleted( imSession );
	}
		} );
	}
	
	private void fireOnMessageQueued( final InstantMessage aInstantMessage, final String aResult ){
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onMessageQueued( aInstantMessage, aResult );
			}
		} );
	}

	private void fireOnMessageDeliveryFailed( final InstantMessage aInstantMessage ){
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onMessageDeliveryFailed( aInstantMessage );
			}
		} );
	}
	
	private void fireOnMessageReceived( final InstantMessage aInstantMessage ){
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onMessageReceived( aInstantMessage );
			}
		} );
	}
	
	private void fireOnUnreadMessageNumberUpdated(final int aNumberOfUnreadMessages, final ESessionType aSessionType){
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onUnreadMessageNumberUpdated( aNumberOfUnreadMessages, aSessionType);
			}
		});
	}
	
	private void fireOnShutdown(){
		// The controller is passed as a raw IRealCtrlBase to match the observer's shutdown
		// callback.
		final ImController controller = this;
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onRCShuttingDown( (IRealCtrlBase) controller );
				}
		});
	}
	
	private void fireOnMessagesAddedToSession() {
		notifyObserver(new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onMessagesAddedToSession();
				}
		});
	}
	
	private void fireOnMessageSend( final InstantMessage aMessage ){
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onMessageSend( aMessage );
				}
		});
	}
	
	private void fireOnMessageRead( final InstantMessage aMessage ){
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onMessageRead( aMessage );
				}
		});
	}
	
	private void fireOnMessageDeleted( final InstantMessage aMessage ){
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onMessageDeleted( aMessage );
				}
		});
	}
	
	private void fireOnImSessionRead( final ImSession aImSession ){
		notifyObserver( new INotificationAction<IImCtrlObserver>() {
			public void execute( IImCtrlObserver aObserver ) {
				aObserver.onImSessionRead(aImSession);
			}
		});
	}

    private void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents event){
        // Reported only when the analytics feature setting is on.
        if(mSettingsCtrl.getBool(ESetting.FeatureAnalytics)){
            IAnalyticsCtrlActions ananlyticsController = mController.getAnalyticsCtrl().getEvents();
            ananlyticsController.collectAnalyticsData( event );
        }
    }
    
	@Override
	public void onItemPurchasedStateChange(EBillingItem item, boolean purchased) {
		// A purchase or loss of the IMPS feature forces a full refresh of both IM and SMS state;
		// any exception is only logged.
		try{
			Log.v("ImController", "onItemPurchasedStateChange");
			if (item == EBillingItem.IMPSFeature){
				Log.v("ImController", "IMPS");
				refreshIMPSStuff(null, true);
				}
		}catch (Exception e){
			Log.v("ImController", "e: "+e);
		}
		
	}

	@Override
	public void onBillingNotificationPending() {
		
	}

    private void collectAnalyticsData(InstantMessage aMessage) {
        // Unlike sendAnalyticsReport, this is not gated by the analytics setting; the message
        // itself is attached as a parameter.
        AnalyticsData data = new AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_NewIM);
        data.setParam("instantMessage", aMessage);
        mController.getAnalyticsCtrl().getEvents()
                .collectAnalyticsData(data);
	}

}

/*
 * Connects the SIP and XMPP IM managers to the presence observers. The constructor registers this
 * controller as an observer on both manager singletons. Of all the manager callbacks, only a
 * remote party's presence change does anything: the account id is turned into an Account through
 * the accounts controller, and the status and note are passed on to IPresenceCtrlObserver
 * observers. Self presence, IM, roster, group chat, connection and error callbacks are received
 * and ignored. shutDown detaches from both managers and then clears the references.
 */
package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.Date;

/**
 * Presence controller.
 * Presence controller receives notifications about presence status change of the remote parties and
 * forwards them to UI. The status set by the user itself (self status) is not forwarded.
 * 
 */
public class PresenceController extends RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> 
							    implements IImManagerObserver, IPresenceCtrlEvents {
	
	final private static String sModuleTag = "PresenceController";
	
	private IAccountsCtrlActions mAccountController;
	private SIPImManager mSipManager;
	private XMPPImManager mXmppManager;

	public PresenceController(IController aController) {
		
        // The accounts controller's events are fetched once here and reused on every remote
        // presence change to map account ids to Account objects.
        mAccountController = aController.getAccountsCtrl().getEvents();
		mSipManager = SIPImManager.getInstance();
	    // Both singletons get this same instance as observer, so SIP and XMPP presence changes
	    // arrive through the same callback.
	    mSipManager.attachObserver(this);
	    mXmppManager = XMPPImManager.getInstance();
	   	mXmppManager.attachObserver(this);
	}

	@Override
	public void shutDown() throws Throwable {
		Log.d(sModuleTag, "shutdown()");
		// Detaching comes before the fields are cleared, because a presence callback that ran
		// after mAccountController was nulled would throw on its getAccount call.
		mSipManager.detachObserver(this);
	    mXmppManager.detachObserver(this);
		mSipManager = null;
		mXmppManager = null;
		mAccountController = null;
	}

	
	@Override
	public IPresenceCtrlEvents getEvents() {
		// The controller serves as its own events interface, but IPresenceCtrlEvents declares no
		// methods, so callers get no actions through it.
		return this;
	}

    @Override
    public void onRemotePartyList(String aAccountId, XmppBuddy aBuddy) {
    	
    }

    @Override
    public void onRemotePartyPresenceStatusChanged(String aAccountId, String aRemoteAddress, Presence.EPresenceStatus aPresenceStatus
            , String aStatusMessage, EAccountType aAccountType) {
    	
    	// The lookup result is passed on without a null check, so observers receive whatever
    	// getAccount gives for an id it does not know.
    	Account lAccount = mAccountController.getAccount(aAccountId);
    	
    	// aAccountType is dropped here; observers get only the account, the address, the status
    	// and the note.
    	fireOnPresenceStatusChanged(lAccount, aRemoteAddress, aPresenceStatus, aStatusMessage);
	}
    
    /**
     * Self presence changes are not forwarded, so observers only ever hear about remote parties.
     */
    @Override
	public void onSelfPresenceStatusChanged(String aAccountId, Presence.EPresenceStatus aPresenceStatus, String aPresenceNote, EAccountType aAccountType) {
		
	}

    @Override
    public void onVCard(String aAccountId, VCard aVCard) {}

	@Override
	public void onImErrorResponse(String aAccountId, int aStatus,	String aRemoteAddress, String aInstantMessageId) {
	}

	@Override
	public void onImArrived(String aAccountId, String aContactNumber, String aContactDisplayName, String aMessage
			, Date aTimeStamp, String aAssertedIdentity, ImSession.ESessionType aSessionType, String aCallId, String aRoom, String aMsgId) {
	}
	
	@Override
	public void onGCParticipantStatusChanged(int status, String aAccountId, String aRoom, String aParticipant)
	{
		
	}
	
	@Override
    public void onGCStatusUpdated(){}

	@Override
	public void onInviteArrived(String aAccountId, String aRoom, String aContactNumber,
            String aContactDisplayName, String aMessage, Date aTimeStamp, String aAssertedIdentity, ImSession.ESessionType aSessionType) {
	}

    @Override
    public void onTypingMessage(String aAccountId, String aRemoteAddress, int aTyping,
                                String aAssertedIdentity) {
    }

	@Override
	public void onSubscriptionRequest(String aAccountId, String aContactNumber, String aMessage) {
	}

	@Override
	public void onItemSubscribed(String aAccountId, String aRemoteAddress) {
	}

	@Override
	public void onItemAdded(String aAccountId, XmppBuddy aXmppBuddy, String aGroup, int aSubscription) {
	}


	@Override
	public void onItemUpdated(String aAccountId, String aRemoteAddress, String aName, String aGroup, int aSubscription) {
	}
	
	@Override
	public void onItemRemoved(String aAccountId, String aRemoteAddress) {
	}

	@Override
    public void onConnect(String aAccountId) {}

	@Override
    public void onDisconnect(String aAccountId, int aReason) {}

	@Override
	public void onError(String aAccountId, String aInstantMessageId, String aRemoteAddress, int aStatus, BriaError aError) {}

	/**
	 * Notifies observers about a change of remote party presence.
	 * 
	 * @param aNewPresenceStatus status that has been reported for aRemoteAddress
	 */
	private void fireOnPresenceStatusChanged(final Account aAccount, final String aRemoteAddress, final Presence.EPresenceStatus aNewPresenceStatus, final String aPresenceNote) {
		// The parameters are final so that this anonymous action can capture them. The base class
		// supplies the observer that execute is called with.
		notifyObserver(new INotificationAction<IPresenceCtrlObserver>() {
			@Override
			public void execute(IPresenceCtrlObserver aObserver) {
				aObserver.onPresenceStatusChanged(aAccount, aRemoteAddress, aNewPresenceStatus, aPresenceNote);
			}
		});
	}
}

/*
 * Mirrors instant messages into IMAP and reads them back. The controller observes the IM
 * controller from construction until shutDown. When a message is received, sent or deleted, or a
 * session is deleted, it checks that the account has sync enabled and that checkIMAPAccount
 * passes. It then converts each IM into a MimeMessage carrying CpcExtId, CpcType and CpcHasBody
 * headers and passes it to the IMAP sync controller to append or delete. convertIMAPToIMMessage
 * reverses the conversion, so the header names and the values "yes"/"no" and "im"/"sms" must stay
 * the same on both sides.
 */
package com.lanvino.common.controller.sync.im;

import android.util.Log;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.sync.IIMAPSyncCtrlActions;
import com.lanvino.common.controller.sync.IMAPSyncController;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ImIMAPSyncController
	extends RCtrlBase<IImIMAPSyncCtrlObserver, IImIMAPSyncCtrlActions>
	implements IImCtrlObserver, IImIMAPSyncCtrlActions{

    // ------------ Controllers ----------    
    private Controller mController;
    private IImCtrlEvents mIMCtrl;
    private IIMAPSyncCtrlActions mIMAPSyncCtrl;
    private IAccountsCtrlActions mAccountsCtrl;
    private final String LOG_TAG = ImIMAPSyncController.class.getSimpleName();
    
    /**
     * Custom header names written by convertIMToIMAPMessage and read by convertIMAPToIMMessage;
     * IMAPThread's deletion searches on the same "CpcExtId" name.
     */
    private final String CPCEXTID_LABEL = "CpcExtId";
	private final String CPCTYPE_LABEL = "CpcType";
	private final String CPCHASBODY_LABEL = "CpcHasBody";
	/**
	 * CpcType values; when reading back, any value other than "im" becomes an SMS session.
	 */
	private final String CPCTYPELABEL_IM = "im";
	private final String CPCTYPELABEL_SMS = "sms";
    /**
     * Constructor.
     */
    public ImIMAPSyncController(Controller aController) {
        mController = aController;
        // The IMAP sync, IM and accounts controllers must already be available from aController
        // when this one is built.
        mIMAPSyncCtrl = aController.getIMAPSyncCtrl().getEvents();
        mIMCtrl = aController.getImCtrl().getEvents();
        mAccountsCtrl = aController.getAccountsCtrl().getEvents();
        // Attaching makes the on* handlers below run for IM events; shutDown detaches it again.
        aController.getImCtrl().getObservable().attachObserver(this); 
    }
    
    /**
     * Object destroyer.
     */
    @Override
    public void shutDown() throws Throwable {
    	mController.getImCtrl().getObservable().detachObserver(this);
    }

    @Override
    public IImIMAPSyncCtrlActions getEvents() {
        return this;
    }
    
    /************ Event handlers ************/
    
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRC) {
		
	}

    @Override
    public void onPresenceUpdate(Presence aPresence) {
        
    }
    
    @Override
    public void onRemotePartyPresenceUpdate(Presence aPresence) {
        
    }

    @Override
    public void onMessageReceived(InstantMessage aInstantMessage) {
    	// A received message is written into IMAP
    	Account acc = aInstantMessage.getImSession().getAccount();
		// Check only if this account is allowed to sync with IMAP
    	if(mIMAPSyncCtrl.isSyncEnabledForAccount(acc)) {
    		// Both checks must pass before anything is appended; a conversion or append failure is
    		// only printed.
    		if(mIMAPSyncCtrl.checkIMAPAccount()) {
				try {
					Message msg = convertIMToIMAPMessage(aInstantMessage);
					mIMAPSyncCtrl.appendToIMAP(msg, acc, IMAPSyncController.EIMAPMessageType.IM);
				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}
    	}    	    
    }

    @Override
    public void onMessageRead(InstantMessage aMessage) {
    }

    @Override
    public void onMessageSend(InstantMessage aInstantMessage) {
    	// A message sent from Bria has to be written into IMAP
		// Check only if this account is allowed to sync with IMAP
    	Account acc = aInstantMessage.getImSession().getAccount();
    	if(mIMAPSyncCtrl.isSyncEnabledForAccount(acc)) {
    		// Same gate as for received messages; the message goes to the IM folder of its
    		// session's account.
    		if(mIMAPSyncCtrl.checkIMAPAccount()) {
    			try {					
					Message msg = convertIMToIMAPMessage(aInstantMessage);
					mIMAPSyncCtrl.appendToIMAP(msg, aInstantMessage.getImSession().getAccount(), IMAPSyncController.EIMAPMessageType.IM);
				} catch (MessagingException e) {
					e.printStackTrace();
				}
    		}
    	}    	    
    }

    @Override
    public void onMessageDeleted(InstantMessage aInstantMessage) {
		// Check only if this account is allowed to sync with IMAP
    	Account acc = aInstantMessage.getImSession().getAccount();
    	if(mIMAPSyncCtrl.isSyncEnabledForAccount(acc)) {
    		if(mIMAPSyncCtrl.checkIMAPAccount()) {
    			try {
					// The rebuilt message matters here for its CpcExtId header, which holds the
					// IM's external id and is what IMAPThread's deletion searches the folder for.
					Message msg = convertIMToIMAPMessage(aInstantMessage);
					Message[] messages = new Message[] {msg};
					List<Account> listAccounts = new ArrayList<Account>();
					listAccounts.add(aInstantMessage.getImSession().getAccount());
					mIMAPSyncCtrl.deleteMessages(messages, listAccounts);
				} catch (MessagingException e) {
					e.printStackTrace();
				}
    		}
    	}
    }

    @Override
    public void onMessageQueued(InstantMessage aInstantMessage, String aResult) {
        
    }

    @Override
    public void onMessageDeliveryFailed(InstantMessage aMessage) {
        
    }

    @Override
    public void onUserTyping(ImSession aImSession) {

    }

    @Override
    public void onImSessionListChanged() {
        
    }
    
    @Override
    public void onImSessionDeleted(ImSession aImSession) {
		// Check only if this account is allowed to sync with IMAP
    	Account acc = aImSession.getAccount();
    	if(mIMAPSyncCtrl.isSyncEnabledForAccount(acc) && mIMAPSyncCtrl.checkIMAPAccount()) {
        	InstantMessage imMessage;
        	// The array is sized to the session's message count. Each failed conversion leaves i
        	// one step behind, so trailing slots stay null, and IMAPThread's deletion skips null
        	// messages.
        	Message[] messages = new Message[aImSession.getReadOnlyList().size()];
        	int i=0;
        	for (Iterator<InstantMessage> iter = aImSession.getReadOnlyList().iterator(); iter.hasNext();) {
        		imMessage=iter.next();
    			try {
					Message msg = convertIMToIMAPMessage(imMessage);			
					messages[i] = msg;
					i++;
				} catch (MessagingException e) {
					e.printStackTrace();
				}
    		}
        	List<Account> listAccounts = new ArrayList<Account>();
			listAccounts.add(aImSession.getAccount());
			mIMAPSyncCtrl.deleteMessages(messages, listAccounts);
    	}    	
    }

    @Override
    public void onImSessionRead(ImSession aImSession) {
    } 

    /**
     * This method converts the IM type message to IMAP type.
     * @param message InstantMessage to be converted to IMAP type.
     * @return The constucted IMAP type email Message.
     * @throws MessagingException
     */
    private Message convertIMToIMAPMessage(InstantMessage message) throws MessagingException {
    	
    	Session session = mIMAPSyncCtrl.getIMAPSession(); 
    	
    	Message msg = new MimeMessage(session);  
		
		// Local address from the account
		String userName = message.getImSession().getAccount().getUserName()+
				"@"+message.getImSession().getAccount().getDomain();
		
		// Remote address from the IM session
		String remoteAddress = message.getImSession().getRemoteAddress();
		Address fromAdr = null, toAdr = null;
		// For a message type that is neither Incoming nor Outgoing, both addresses stay null.
		if(message.getMessageType() == InstantMessage.EInstantMessageType.Incoming) {
			fromAdr =  new InternetAddress(remoteAddress);
			toAdr = new InternetAddress(userName);
		} else if (message.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {
			fromAdr =  new InternetAddress(userName);
			toAdr =  new InternetAddress(remoteAddress);
		}
		
		msg.setFrom(fromAdr);
		msg.setRecipient(MimeMessage.RecipientType.TO,
                toAdr);
		//Custom Header Properties         
		msg.addHeader(CPCEXTID_LABEL, message.getExternalId());
		
		String cpcTypeLabel;
		// Any session type other than eIM is labelled "sms".
		if(message.getImSession().getSessionType().equals(ImSession.ESessionType.eIM)) {
			cpcTypeLabel = CPCTYPELABEL_IM;
		} else {
			cpcTypeLabel = CPCTYPELABEL_SMS;
		}
		msg.addHeader(CPCTYPE_LABEL, cpcTypeLabel);
		// Texts over 78 characters go in the body, with their first 15 characters as subject and
		// CpcHasBody "yes". Shorter texts are stored whole in the subject with an empty body. For
		// example, a 100-character text gets subject characters 0–14 and the full body, while a
		// 78-character text becomes the subject.
		if (message.getMessage().length() > 78) {
			msg.addHeader(CPCHASBODY_LABEL, "yes");
			msg.setSubject(message.getMessage().substring(0,15));
			msg.setText(message.getMessage());
		} else {
			msg.addHeader(CPCHASBODY_LABEL, "no");
			msg.setSubject(message.getMessage());
			msg.setText("");
		}
		return msg;
    }

    /**
     * This method converts IMAP type Message to IM message type.
     * @param message IMAP type Message that needs to be converted to ImMessage.
     * @return ImMessage object which is converted from IMAP type Message.
     * @throws MessagingException
     */
    @Override
    public InstantMessage convertIMAPToIMMessage(UIDFolder uiFolder, Message message, Account acc) throws MessagingException{
    	// get the external ID from the IMAP message.
    	String externalID = message.getHeader(CPCEXTID_LABEL)[0];
    	// Only the first value of each custom header is used; these are the headers
    	// convertIMToIMAPMessage writes.
    	String imSessionName = message.getHeader(CPCTYPE_LABEL)[0];
		Date sentDate = message.getSentDate();
		Flags flags = message.getFlags() ;
		boolean read = false;
		// The message counts as read only if the SEEN system flag is set.
		for (Flags.Flag flag : flags.getSystemFlags() ) {
			if (flag.equals(Flags.Flag.SEEN)) {
				read = true;
			}
		}
		// The message's UID in this folder becomes the IM's sync UID.
		long syncUID = uiFolder.getUID(message);
		
		ImSession.ESessionType eSessionType;
		if(imSessionName.equals(CPCTYPELABEL_IM)) {
			eSessionType = ImSession.ESessionType.eIM;
		} else {
			eSessionType = ImSession.ESessionType.eSMS;
		}
		
		String fromTmp;
		// Only the first sender and the first recipient are used; a null address array gives a
		// null address.
		Address[] fromAddr = message.getFrom();
		if (fromAddr == null) {
			fromTmp = null;
		} else {
			InternetAddress ia = (InternetAddress) fromAddr[0];
			fromTmp = ia.getAddress();
		}
		
		String toTmp;
		Address[] toAddr = message.getAllRecipients();
		if (toAddr == null) {
			toTmp = null;
		} else {
			InternetAddress ia = (InternetAddress) toAddr[0];
			toTmp = ia.getAddress();
		}
		String hasBody = message.getHeader(CPCHASBODY_LABEL)[0];
		String text = "";
		// With "yes", the text is read from the body through getText, and an IOException leaves it
		// empty. Otherwise, the subject holds the whole text.
		if (hasBody.equals("yes")) {
			try {
				text = mIMAPSyncCtrl.getText(message);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			text = message.getSubject();
		}
		
		// Direction comes from comparing against the account's user@domain. If the sender matches,
		// the message is Outgoing and the remote is the recipient; otherwise, if the recipient
		// matches, it is Incoming and the remote is the sender. If neither matches, it stays
		// Incoming with an empty remote and an error is logged. For example, local "u@d", from
		// "u@d", to "r@d" gives Outgoing with remote "r@d".
		InstantMessage.EInstantMessageType messageType = InstantMessage.EInstantMessageType.Incoming;
		String remoteAddress = "";
		String localAddress = acc.getUserName()+"@"+acc.getDomain();
		if(fromTmp != null && fromTmp.equals(localAddress)) {
			messageType = InstantMessage.EInstantMessageType.Outgoing;
			remoteAddress = toTmp;
		} else if(toTmp != null && toTmp.equals(localAddress)) {
			messageType = InstantMessage.EInstantMessageType.Incoming;
			remoteAddress = fromTmp;
		} else {
			Log.e(LOG_TAG,"unsupported message direction");
		}
		
		// The message belongs to an existing or new session for the remote address; the caller
		// adds it to that session only when it isn't stored yet.
		ImSession imSession = mIMCtrl.getImSessionOrCreateNew(acc.getNickname(), remoteAddress, eSessionType, 0, null);
		// The IMAP sent date is used for both dates of the rebuilt message.
		InstantMessage im = new InstantMessage(imSession, messageType, text, sentDate, sentDate);
		im.setExternalId(externalID);
		im.setSyncUid(syncUID);
		im.setRead(read);
		return im;
    } 
    
    @Override
	public void onError(IImManager.EImErrorType aImErrorType,
			BriaError aBriaError, Object aErrorObject) {
	}

    @Override
    public void onUnreadMessageNumberUpdated(int aNumberOfUnreadMessages, ImSession.ESessionType aSessionType) {
    }

    @Override
    public void onMessagesAddedToSession() {
    }
}

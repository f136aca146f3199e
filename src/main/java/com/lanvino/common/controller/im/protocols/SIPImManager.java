/*
 * Sends SIP instant messages, typing notices, group-chat requests and presence updates through the
 * inherited SimpleManager calls, and maps SIP response codes onto EImErrorType. One lazily created
 * instance is shared: getInstance builds it on first use, and destroyInstance clears it so the
 * next getInstance builds a fresh one. The group-chat and message methods mark ValidSending true
 * without checking connection state. Presence is published only for a registered account.
 */
package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.suainterface.SimpleManager;

public class SIPImManager extends SimpleManager implements IImManager
{	
    
    //Singleton -->
    private static SIPImManager mSingletonInstance;
    
    private SIPImManager()
    {
        super();
    }
    
    public static SIPImManager getInstance()
    {   
        if(mSingletonInstance == null)
            mSingletonInstance = new SIPImManager();       
        return mSingletonInstance;
    }
    
    public static void destroyInstance()
    {
        mSingletonInstance = null;
    }
    //Singleton <--
    
    public EImErrorType getImErrorType(int aStatus)
    {
        // Ranges are tested first: 400-499 gives eClientError, 500-599 eServerError, 600-699
        // eGlobalFailure, and anything else, such as 200, stays eNoError.
        EImErrorType lEImSipErrorType = EImErrorType.eNoError;
        
        if(aStatus >= 400 && aStatus < 500)
            lEImSipErrorType = EImErrorType.eClientError;
        else if(aStatus >= 500 && aStatus < 600)
            lEImSipErrorType = EImErrorType.eServerError;
        else if(aStatus >= 600 && aStatus < 700)
            lEImSipErrorType = EImErrorType.eGlobalFailure;
        
        // The switch runs after the range check so it can override it: 404 becomes eNotFound
        // instead of eClientError, and 501 becomes eNotImplemented instead of eServerError.
        switch(aStatus)
        {
            case 404:
                lEImSipErrorType = EImErrorType.eNotFound;
                break;
                
            case 501: //Feature not supported (Not implemented)
                lEImSipErrorType = EImErrorType.eNotImplemented;
                break;
        }
        return lEImSipErrorType;
    }
	
    public boolean sendTypingNotification(ImSession aImSession)
    {
        boolean lbSent = false;
        
        String lsAccountId = aImSession.getAccountId();
        String lsAddress = aImSession.getRemoteAddress();
        
        // SendTyping takes the typing state as an int here: 1 while the user is typing, 0
        // otherwise.
        lbSent = SendTyping(lsAccountId, lsAddress, aImSession.isUserTyping() ? 1 : 0);
        
        return lbSent;
    }

    public MessageReturn sendGroupChatInvite(String aAccountId, String aRoom, String invitee)
    {
        MessageReturn loReturnValue = new MessageReturn();
        // ValidSending is true whatever SendGCInvite does, and MessageID stays null.
        loReturnValue.ValidSending = true;
            
        SendGCInvite(aAccountId, aRoom, invitee);
        
        return loReturnValue;
    }
    
    public MessageReturn sendRoomCreationRequest(String aAccountId, String aRoom,String invitee1, String invitee2)
    {
        MessageReturn loReturnValue = new MessageReturn();
        loReturnValue.ValidSending = true;
        
        SendGCCreationReq(aAccountId, aRoom, invitee1, invitee2);
        
        return loReturnValue;
    }
    
    public void leaveRoomUponDeletion(String aAccountId, String aRoom){}

	public MessageReturn sendInstantMessage(InstantMessage aMessage,String aRoom)
	{
	    MessageReturn loReturnValue = new MessageReturn();
        loReturnValue.ValidSending = true;	
	    
	    String lAccountId 	= aMessage.getImSession().getAccountId();
	    String lMessage		= aMessage.getMessage();
	    String lsAddress = aMessage.getImSession().getRemoteAddress();
	    
	    // The "#SMS_SESSION#" prefix is stripped only from SMS sessions, so "#SMS_SESSION#12345"
	    // is sent to "12345"; other session types keep the full address.
	    if (aMessage.getImSession().getSessionType()== ImSession.ESessionType.eSMS && lsAddress.startsWith("#SMS_SESSION#") )
        {
            String smsSession = "#SMS_SESSION#";
            lsAddress = lsAddress.substring(smsSession.length(), lsAddress.length());
        }
	        
	    // MessageID is whatever SendMessage returns; the session type is passed along with the
	    // fixed flag false.
	    loReturnValue.MessageID = SendMessage(lAccountId, lsAddress, lMessage, aMessage.getImSession().getSessionType(), false);
	    
	    return loReturnValue;
	}
	
    public boolean sendPresenceUpdate(Account aAccount, Presence aPresence, boolean manuallyTriggered)
	{
	    boolean lbSent;
	    
	    // A missing or unregistered account returns false without reaching PublishMyPresence.
	    if(aAccount == null || aAccount.getAccountStatus() != EAccountStatus.Registered)
        {           
            lbSent = false;
        }
        else
        {
            String lAccountId = aAccount.getNickname();
            Presence.EPresenceStatus lPresenceStatus = aPresence.getStatus();
            // The SIP path publishes getRealPresenceNote rather than getPresenceNote.
            String lStatusNote = aPresence.getRealPresenceNote();   
            lbSent = PublishMyPresence(lAccountId, lPresenceStatus, lStatusNote, manuallyTriggered);
        }
	    
	    return lbSent;
	}
}

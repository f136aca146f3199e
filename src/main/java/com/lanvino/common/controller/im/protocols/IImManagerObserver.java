package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.BriaError;

import java.util.Date;

/**
 * Callbacks raised by the protocol managers for incoming messages, errors, connection changes,
 * roster and presence events.
 */
public interface IImManagerObserver
{

    /**
     * Function called when message has been received from some remote party.
     * 
     * @param aAccountId - Name of local account which received the message
     * @param aFrom - Remote party who sent the message
     * @param aMessageId - Identifier of message for future referencing
     * @param aRoom - SIP Room name for GC messages, null for all other types of messages
     * @param aDate - Date when original message was sent
     * @param aMessageBody - Actual message contents
     * @param aSessionType - IM session type (GC, XMPP, EMB)
     * @param aContentType - Content type (INVITE, COMPOSING, MESSAGE)
     * @param aSubject - Message subject, if included in message
     * @param aImError - IM success/failure values sent by some SIP parties
     */
    public void onImArrived(String aAccountId, String aFrom, String aMessageId, String aRoom, Date aDate, String aMessageBody,
            ImSession.ESessionType aSessionType, String aContentType, String aSubject, String aImError);
    
    /**
     * Function called when arbitrary error was encountered. 
     * 
     * @param aAccountId - Local account name
     * @param aFrom - Remote party
     * @param aMessage - Error message
     * @param aType - Error type
     * @param aError - Error details
     */
    public void onError(String aAccountId, String aFrom, String aMessage, int aType, BriaError aError);
    
    /**
     * Function called when error message is received from remote server
     * 
     * @param aAccountId Local account name
     * @param aErrorCode SIP error code
     * @param aFrom Remote party
     * @param aMessage Error message (in SIP syntax)
     */
    public void onImErrorResponse(String aAccountId, int aErrorCode, String aFrom, String aMessage);
    
    /**
     * Function called when local account has been successfully connected to server
     * 
     * @param aAccountId Local account name
     */
    public void onConnect(String aAccountId);
    
    /**
     * Function called when local account has been disconnected from server
     * 
     * @param aAccountId Local account name
     * @param aErrorCode Error code (if account was disconnected due to error)
     */
    public void onDisconnect(String aAccountId, int aErrorCode);
    
    /**
     * Function called when local endpoint receives a private invite from certain remote party into certain room
     * 
     * @param aAccountId
     * @param aRoomName 
     * @param aFrom
     * @param invitee
     * @param aUserName
     * @param aCurrentTime
     * @param aReason
     * @param aConvType
     */
    public void onInviteArrived(
            String aAccountId,
            String aRoomName,
            String aFrom,
            String invitee,
            String aUserName,
            Date   aCurrentTime,
            String aReason,
            ImSession.ESessionType aConvType
            );
    
    /**
     * Delivers a received vCard for the given local account.
     */
    public void onVCard(String aAccountId, VCard aVCard);
    
    public void onGCStatusUpdated();
    
    /**
     * aStatus is a participant state code for aContactAddress in aRoomName.
     */
    public void onGCParticipantStatusChanged(int aStatus, String aAccountId, String aContactAddress, String aRoomName);
    
    public void onItemSubscribed(String aAccount, String aJID);
    public void onItemRemoved(String aAccountId, String aJID);
    /**
     * aAsk carries the pending subscription request state reported by the server.
     */
    public void onItemUpdated(String aAccountId, String aJID, String aItemName, String aSubscription, int aAsk);
    public void onItemAdded(String aAccountId, XmppBuddy aBuddy, String aSubscription, int aAsk);
    public void onRemotePartyList(String aAccountId, XmppBuddy aBuddy);
    public void onSubscriptionRequest(String aAccountId, String aJID, String aNick);
    /**
     * Presence change of a remote contact; aType tells which account protocol reported it.
     */
    public void onRemotePartyPresenceStatusChanged(String aAccountId, String aRemotePartyUri, Presence.EPresenceStatus aPresenceStatus, String aPresenceNote, EAccountType aType);
    public void onSelfPresenceStatusChanged(String aAccountId, Presence.EPresenceStatus aPresenceStatus, String aPresenceNote, EAccountType aType);
    
    /**
     * typingState uses the same int encoding the sender passes; room is set for group chat typing.
     */
    public void onTypingMessage(String accountId, String remoteParty, int typingState, String room);
        
}

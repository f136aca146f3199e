/*
 * Sends XMPP instant messages, typing notices, group-chat requests, room leaves and presence
 * updates through the inherited XmppManager calls, with one lazily created shared instance.
 * Group-chat, leave and message requests go out only when isConnected reports the account
 * connected. Otherwise the result keeps ValidSending false and an error is logged, or, for a
 * leave, nothing happens. getImErrorType returns eNoError for every status, and presence is
 * published only for a registered account.
 */
package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.presence.XmppManager;
import com.lanvino.common.util.Log;

public class XMPPImManager extends XmppManager implements IImManager {

    private static final String LOG_TAG = "XMPPImManager";

    // Singleton -->
    private static XMPPImManager mSingletonInstance;

    private XMPPImManager() {
        super();
    }

    public static XMPPImManager getInstance() {
        if (mSingletonInstance == null)
            mSingletonInstance = new XMPPImManager();
        return mSingletonInstance;
    }

    public static void destroyInstance() {
        mSingletonInstance = null;
    }

    // Singleton <--

    public boolean sendTypingNotification(ImSession aImSession) {
        String lsAccountId = aImSession.getAccountId();
        String lsAddress = aImSession.getRemoteAddress();
        boolean lbTyping = aImSession.isUserTyping();

        // Unlike the SIP path, the typing state is passed to SendTyping as a boolean.
        return SendTyping(lsAccountId, lsAddress, lbTyping);
    }

    public EImErrorType getImErrorType(int aStatus) {

        EImErrorType lEImSipErrorType = EImErrorType.eNoError;

        return lEImSipErrorType;
    }

    public MessageReturn sendGroupChatInvite(String lAccountId,
            String aRoom, String invitee) {
        MessageReturn loReturnValue = new MessageReturn();

        // Starting at false means a disconnected account returns a failed result with no request
        // sent.
        loReturnValue.ValidSending = false;

        if (isConnected(lAccountId)) {
            SendGCInvite(lAccountId, aRoom, invitee);
            loReturnValue.ValidSending = true;
        } else {
            Log.e(LOG_TAG, "Account is not connected!");
        }
        return loReturnValue;
    }

    public MessageReturn sendRoomCreationRequest(String lAccountId, String aRoom, String invitee1, String invitee2) {
        MessageReturn loReturnValue = new MessageReturn();

        loReturnValue.ValidSending = false;

        if (isConnected(lAccountId)) {
            SendGCCreationReq(lAccountId, aRoom, invitee1, invitee2);
            loReturnValue.ValidSending = true;
        } else
            Log.e(LOG_TAG, "Account is not connected!");
        return loReturnValue;
    }

    /**
     * Leaving is skipped without logging when the account is not connected.
     */
    public void leaveRoomUponDeletion(String lAccountId, String aRoom) {
        if (isConnected(lAccountId))
            SendLeaveReq(lAccountId, aRoom);
    }

    public MessageReturn sendInstantMessage(InstantMessage aMessage, String aRoom) {
        MessageReturn loReturnValue = new MessageReturn();

        loReturnValue.ValidSending = false;

        String lAccountId = aMessage.getImSession().getAccountId();
        String lAddress = aMessage.getImSession().getRemoteAddress();
        String lMessage = aMessage.getMessage();

        if (isConnected(lAccountId)) {
            // aRoom is passed to SendMessage, and MessageID is set only on this connected path;
            // otherwise it stays null.
            loReturnValue.MessageID = SendMessage(lAccountId, lAddress, lMessage, aRoom);
            loReturnValue.ValidSending = true;
        } else
            Log.e(LOG_TAG, "Account is not connected!");

        return loReturnValue;
    }

    public boolean sendPresenceUpdate(Account aAccount, Presence aPresence, boolean manuallyTriggered) {

        boolean lbSent;

        // A missing or unregistered account returns false without publishing.
        if (aAccount == null || aAccount.getAccountStatus() != EAccountStatus.Registered) {
            lbSent = false;
        }

        else {
            String lAccountId = aAccount.getNickname();
            Presence.EPresenceStatus lPresenceStatus = aPresence.getStatus();
            // The XMPP path publishes getPresenceNote, not getRealPresenceNote.
            String lStatusNote = aPresence.getPresenceNote();
            lbSent = PublishMyPresence(lAccountId, lPresenceStatus, lStatusNote, manuallyTriggered);
        }

        return lbSent;
    }
}

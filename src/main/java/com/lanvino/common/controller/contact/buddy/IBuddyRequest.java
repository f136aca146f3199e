/*
 * Read-only view of a buddy request, with the protocol kinds a request can come from and the
 * responses allowed for XMPP and Genband requests.
 */
package com.lanvino.common.controller.contact.buddy;

public interface IBuddyRequest {

    enum EBuddyRequestType {
        Xmpp,
        Sip,
        Genband
    }
    
    enum EXmppResponseType {
        Accept,
        Block,
        Ignore
    }
    
    enum EGenbandResponseType {
        Approve,
        ApproveAndAdd,
        Decline,
        ShowOffline
    }
    
    String getUri();
    String getDisplayName();
    String getAccountNickname();
    EBuddyRequestType getType();   
}

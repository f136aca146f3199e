/*
 * Read side of a buddy as the controller sees it; only the display name and presence can be set
 * through it, and the type tells SIP from XMPP.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.presence.Presence;

public interface IBuddy {
    enum EBuddyType {
        SIP,
        XMPP
    }

    String getImAddress();

    void setDisplayName(String aDisplayName);
    String getDisplayName();

    String getFirstName();

    String getLastName();

    void setPresence(Presence aPresence);
    Presence getPresence();

    String getAccount();

    // Buddy's type
    EBuddyType getBuddyType();
}

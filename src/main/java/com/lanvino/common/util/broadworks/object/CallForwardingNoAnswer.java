/*
 * Mutable, Serializable value for the Call Forwarding No Answer service: the active flag, the
 * target number and the ring count; BroadWorksConnectionManager reads it with XsiParser and writes
 * it with XsiSerializer.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * Call Forwarding No Answer service settings of a BroadWorks user. The number of rings is kept as
 * the text the server sends ("0" when none is set).
 */
public class CallForwardingNoAnswer implements Serializable {
    private static final long serialVersionUID = 5120486622911376815L;

    private boolean active;
    private String forwardToPhoneNumber;
    /**
     * The "0" default applies only with the no-argument constructor; the three-argument
     * constructor and the setter store whatever they get, null included, so the field can be null.
     */
    private String numberOfRings = "0";

    public CallForwardingNoAnswer() {
    }

    public CallForwardingNoAnswer(boolean active, String forwardToPhoneNumber, String numberOfRings) {
        this.active = active;
        this.forwardToPhoneNumber = forwardToPhoneNumber;
        this.numberOfRings = numberOfRings;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getForwardToPhoneNumber() {
        return forwardToPhoneNumber;
    }

    public void setForwardToPhoneNumber(String forwardToPhoneNumber) {
        this.forwardToPhoneNumber = forwardToPhoneNumber;
    }

    public String getNumberOfRings() {
        return numberOfRings;
    }

    public void setNumberOfRings(String numberOfRings) {
        this.numberOfRings = numberOfRings;
    }

    @Override
    public String toString() {
        return "CallForwardingNoAnswer [active=" + active + ", forwardToPhoneNumber=" + forwardToPhoneNumber + ", numberOfRings=" + numberOfRings + "]";
    }

    @Override
    public CallForwardingNoAnswer clone() {
        // The copy goes through the three-argument constructor, so a null ring count stays null
        // rather than reverting to "0".
        return new CallForwardingNoAnswer(active, forwardToPhoneNumber, numberOfRings);
    }
}

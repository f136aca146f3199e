/*
 * Mutable, Serializable value for the Call Forwarding Busy service, holding the active flag and
 * the target number; BroadWorksConnectionManager loads and stores it as one object.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * Call Forwarding Busy service settings of a BroadWorks user.
 */
public class CallForwardingBusy implements Serializable {
    private static final long serialVersionUID = -1851373263398127634L;

    private boolean active;
    /**
     * Null until set; the no-argument constructor also leaves active false.
     */
    private String forwardToPhoneNumber;

    public CallForwardingBusy() {
    }

    public CallForwardingBusy(boolean active, String forwardToPhoneNumber) {
        this.active = active;
        this.forwardToPhoneNumber = forwardToPhoneNumber;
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

    @Override
    public String toString() {
        return "CallForwardingBusy [active=" + active + ", forwardToPhoneNumber=" + forwardToPhoneNumber + "]";
    }

    @Override
    public CallForwardingBusy clone() {
        // Copies through the constructor with the same field values, so calling setters on the
        // copy leaves the original unchanged.
        return new CallForwardingBusy(active, forwardToPhoneNumber);
    }
}

/*
 * Mutable, Serializable value for the Call Forwarding Always service: the active flag, the target
 * number and the ring-splash flag, read and written as one object by BroadWorksConnectionManager
 * through XsiParser and XsiSerializer.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * Call Forwarding Always service settings of a BroadWorks user.
 */
public class CallForwardingAlways implements Serializable {
    private static final long serialVersionUID = 2716324158890170391L;

    private boolean active;
    /**
     * Null after the no-argument constructor, which also leaves both flags false.
     */
    private String forwardToPhoneNumber;
    private boolean ringSplash;

    public CallForwardingAlways() {
    }

    public CallForwardingAlways(boolean active, String forwardToPhoneNumber, boolean ringSplash) {
        this.active = active;
        this.forwardToPhoneNumber = forwardToPhoneNumber;
        this.ringSplash = ringSplash;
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

    public boolean isRingSplash() {
        return ringSplash;
    }

    public void setRingSplash(boolean ringSplash) {
        this.ringSplash = ringSplash;
    }

    @Override
    public String toString() {
        return "CallForwardingAlways [active=" + active + ", forwardToPhoneNumber=" + forwardToPhoneNumber + ", ringSplash=" + ringSplash + "]";
    }

    @Override
    public CallForwardingAlways clone() {
        // Copies through the constructor rather than Object.clone, so no Cloneable is needed; the
        // number string is shared between original and copy, and strings cannot change.
        return new CallForwardingAlways(active, forwardToPhoneNumber, ringSplash);
    }
}

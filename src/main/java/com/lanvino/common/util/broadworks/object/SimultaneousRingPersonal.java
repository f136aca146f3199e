package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * Simultaneous Ring Personal service settings of a BroadWorks user: the incoming calls rule and
 * the numbers rung together with the user's own.
 */
public class SimultaneousRingPersonal implements Serializable {
    private static final long serialVersionUID = -7069316430387761553L;

    private boolean active;
    private String incomingCalls;
    private SimRingLocations simRingLocations;

    /**
     * Starts with a null incomingCalls rule and a null locations list.
     */
    public SimultaneousRingPersonal() {
    }

    /**
     * Keeps the given locations object itself, not a copy, so later changes by the caller show
     * here; use clone to detach.
     */
    public SimultaneousRingPersonal(boolean active, String incomingCalls, SimRingLocations simRingLocations) {
        this.active = active;
        this.incomingCalls = incomingCalls;
        this.simRingLocations = simRingLocations;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getIncomingCalls() {
        return incomingCalls;
    }

    public void setIncomingCalls(String incomingCalls) {
        this.incomingCalls = incomingCalls;
    }

    public SimRingLocations getSimRingLocations() {
        return simRingLocations;
    }

    /**
     * Stores the reference as given; null is allowed and is kept by clone.
     */
    public void setSimRingLocations(SimRingLocations simRingLocations) {
        this.simRingLocations = simRingLocations;
    }

    @Override
    public String toString() {
        // Includes the locations through their own toString, or "null" when there are none.
        return "SimultaneousRingPersonal [active=" + active + ", incomingCalls=" + incomingCalls + ", simRingLocations=" + simRingLocations + "]";
    }

    /**
     * Deep copy: the locations are cloned, and a null list stays null.
     */
    @Override
    public SimultaneousRingPersonal clone() {
        return new SimultaneousRingPersonal(active, incomingCalls, simRingLocations != null ? simRingLocations.clone() : null);
    }
}

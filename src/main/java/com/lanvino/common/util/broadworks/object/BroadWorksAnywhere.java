/*
 * Mutable, Serializable holder for the Anywhere flag on alerting all locations for click-to-dial
 * calls, plus its list of locations; BroadWorksConnectionManager loads it through XsiParser and
 * sends it back through XsiSerializer.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * BroadWorks Anywhere service settings of a BroadWorks user and its locations.
 */
public class BroadWorksAnywhere implements Serializable {
    private static final long serialVersionUID = -3119864245587112346L;

    private boolean alertAllLocationsForClickToDialCalls;
    /**
     * May be null, as the no-argument constructor leaves it; toString prints it as null and clone
     * keeps it null.
     */
    private Locations locations;

    public BroadWorksAnywhere() {
    }

    public BroadWorksAnywhere(boolean alertAllLocationsForClickToDialCalls, Locations locations) {
        this.alertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls;
        this.locations = locations;
    }

    public boolean isAlertAllLocationsForClickToDialCalls() {
        return alertAllLocationsForClickToDialCalls;
    }

    public void setAlertAllLocationsForClickToDialCalls(boolean alertAllLocationsForClickToDialCalls) {
        this.alertAllLocationsForClickToDialCalls = alertAllLocationsForClickToDialCalls;
    }

    public Locations getLocations() {
        return locations;
    }

    public void setLocations(Locations locations) {
        this.locations = locations;
    }

    @Override
    public String toString() {
        return "BroadWorksAnywhere [alertAllLocationsForClickToDialCalls=" + alertAllLocationsForClickToDialCalls + ", locations=" + locations + "]";
    }

    /**
     * Deep copy: the locations are cloned, and a null list stays null.
     */
    @Override
    public BroadWorksAnywhere clone() {
        // Overridden as public with a covariant return, building the copy through the constructor
        // instead of Object.clone, so the class needs no Cloneable and no
        // CloneNotSupportedException can arise.
        return new BroadWorksAnywhere(alertAllLocationsForClickToDialCalls, locations != null ? locations.clone() : null);
    }
}

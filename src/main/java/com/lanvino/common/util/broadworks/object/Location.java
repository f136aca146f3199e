/*
 * Holds a location's uri, phone number, active flag and description as a serializable value. Only
 * the phone number has a getter; the other fields are written through setters or the constructor
 * and appear in toString. clone returns a new instance with the same four values and shares the
 * immutable strings.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class Location implements Serializable {
    private static final long serialVersionUID = 4595273248750020390L;
    
    private String locationUri;
    private String phoneNumber;
    private boolean active;
    private String description;

    public Location() {}

    /**
     * Assigns all four fields with no checks, so null strings stay null.
     */
    public Location(String locationUri, String phoneNumber, boolean active, String description) {
        this.locationUri = locationUri;
        this.phoneNumber = phoneNumber;
        this.active = active;
        this.description = description;
    }

    public void setLocationUri(String locationUri) {
        this.locationUri = locationUri;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "Location [locationUri=" + locationUri + ", phoneNumber=" + phoneNumber + ", active=" + active + ", description=" + description + "]";
    }

    @Override
    public Location clone() {
        return new Location(locationUri, phoneNumber, active, description);
    }    

}

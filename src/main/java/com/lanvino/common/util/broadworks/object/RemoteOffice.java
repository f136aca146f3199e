/*
 * Holds whether the service is on and the number it uses. After the no-argument constructor the
 * flag is false and the number null. clone returns an independent copy.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * Remote Office service settings of a BroadWorks user.
 */
public class RemoteOffice implements Serializable {
    private static final long serialVersionUID = -4477305687093920476L;

    private boolean active;
    private String remoteOfficeNumber;

    public RemoteOffice() {
    }

    public RemoteOffice(boolean active, String remoteOfficeNumber) {
        this.active = active;
        this.remoteOfficeNumber = remoteOfficeNumber;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getRemoteOfficeNumber() {
        return remoteOfficeNumber;
    }

    public void setRemoteOfficeNumber(String remoteOfficeNumber) {
        this.remoteOfficeNumber = remoteOfficeNumber;
    }

    @Override
    public String toString() {
        return "RemoteOffice [active=" + active + ", remoteOfficeNumber=" + remoteOfficeNumber + "]";
    }

    @Override
    public RemoteOffice clone() {
        // The number is an immutable String, so sharing it does not tie the copy to the source.
        return new RemoteOffice(active, remoteOfficeNumber);
    }
}

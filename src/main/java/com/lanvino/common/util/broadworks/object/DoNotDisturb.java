/*
 * Holds two service flags, both false after the no-argument constructor, read by isActive and
 * isRingSplash and changed by their setters. clone copies both values into a new, independent
 * object.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * Do Not Disturb service settings of a BroadWorks user.
 */
public class DoNotDisturb implements Serializable {
    private static final long serialVersionUID = 8329751905214360281L;

    private boolean active;
    private boolean ringSplash;

    public DoNotDisturb() {
    }

    public DoNotDisturb(boolean active, boolean ringSplash) {
        this.active = active;
        this.ringSplash = ringSplash;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isRingSplash() {
        return ringSplash;
    }

    public void setRingSplash(boolean ringSplash) {
        this.ringSplash = ringSplash;
    }

    @Override
    public String toString() {
        return "DoNotDisturb [active=" + active + ", ringSplash=" + ringSplash + "]";
    }

    @Override
    public DoNotDisturb clone() {
        // Booleans are values, so this copy shares nothing with the source.
        return new DoNotDisturb(active, ringSplash);
    }
}

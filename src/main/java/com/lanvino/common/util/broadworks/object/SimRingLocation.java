/*
 * Holds one ring target as an address string and a confirmation flag.
 * SimultaneousRingPersonal.clone deep-copies its location list, so this clone must return a new
 * object for each entry rather than the same instance.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * One number rung by Simultaneous Ring Personal.
 */
public class SimRingLocation implements Serializable {
    private static final long serialVersionUID = 3065513716632590724L;

    private String address;
    private boolean answerConfirmationRequired;

    public SimRingLocation() {
    }

    public SimRingLocation(String address, boolean answerConfirmationRequired) {
        this.address = address;
        this.answerConfirmationRequired = answerConfirmationRequired;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isAnswerConfirmationRequired() {
        return answerConfirmationRequired;
    }

    public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
        this.answerConfirmationRequired = answerConfirmationRequired;
    }

    @Override
    public String toString() {
        return "SimRingLocation [address=" + address + ", answerConfirmationRequired=" + answerConfirmationRequired + "]";
    }

    @Override
    public SimRingLocation clone() {
        // Copies both fields in constructor order. The String is immutable, so the result is
        // independent of the source.
        return new SimRingLocation(address, answerConfirmationRequired);
    }
}

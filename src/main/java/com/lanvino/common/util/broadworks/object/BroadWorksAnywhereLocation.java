/*
 * Holds the settings of one BroadWorks Anywhere location as a serializable value object. These are
 * a phone number, a description, an outbound alternate number, four flags and a linked
 * CriteriaActivation. Both constructors store what they are given without validation; the
 * no-argument one leaves the strings and criteriaActivation null and the flags false. clone builds
 * a fresh instance through the full constructor and also clones the CriteriaActivation, so a copy
 * can be changed without touching the original.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

public class BroadWorksAnywhereLocation implements Serializable {
    /**
     * Fixed stream version, so Java serialization does not derive one from the class shape;
     * changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = -5382840530595163568L;
    
    private String phoneNumber;
    private String description;
    private boolean active;
    private String outboundAlternateNumber;
    private boolean broadworksCallControl;
    private boolean useDiversionInhibitor;
    private boolean answerConfirmationRequired;
    /**
     * May be null; clone copies this object rather than sharing it.
     */
    private CriteriaActivation criteriaActivation;

    public BroadWorksAnywhereLocation() {
    }

    /**
     * Assigns every field straight from the arguments; the CriteriaActivation reference is stored,
     * not copied, so later changes made to it elsewhere are seen here.
     */
    public BroadWorksAnywhereLocation(String phoneNumber, String description, boolean active,
            String outboundAlternateNumber, boolean broadworksCallControl, boolean useDiversionInhibitor,
            boolean answerConfirmationRequired, CriteriaActivation criteriaActivation) {
        super();
        this.phoneNumber = phoneNumber;
        this.description = description;
        this.active = active;
        this.outboundAlternateNumber = outboundAlternateNumber;
        this.broadworksCallControl = broadworksCallControl;
        this.useDiversionInhibitor = useDiversionInhibitor;
        this.answerConfirmationRequired = answerConfirmationRequired;
        this.criteriaActivation = criteriaActivation;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * outboundAlternateNumber and criteriaActivation can only be set through the full constructor,
     * since this class has no setter for them.
     */
    public String getOutboundAlternateNumber() {
        return outboundAlternateNumber;
    }

    public boolean isBroadworksCallControl() {
        return broadworksCallControl;
    }

    public boolean isUseDiversionInhibitor() {
        return useDiversionInhibitor;
    }

    public boolean isAnswerConfirmationRequired() {
        return answerConfirmationRequired;
    }

    public CriteriaActivation getCriteriaActivation() {
        return criteriaActivation;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBroadworksCallControl(boolean broadworksCallControl) {
        this.broadworksCallControl = broadworksCallControl;
    }

    public void setUseDiversionInhibitor(boolean useDiversionInhibitor) {
        this.useDiversionInhibitor = useDiversionInhibitor;
    }

    public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
        this.answerConfirmationRequired = answerConfirmationRequired;
    }

    @Override
    public String toString() {
        return "BroadWorksAnywhereLocation [phoneNumber=" + phoneNumber + ", description=" + description + ", active="
                + active + ", outboundAlternateNumber=" + outboundAlternateNumber + ", broadworksCallControl="
                + broadworksCallControl + ", useDiversionInhibitor=" + useDiversionInhibitor
                + ", answerConfirmationRequired=" + answerConfirmationRequired + ", criteriaActivation="
                + criteriaActivation + "]";
    }

    /**
     * Overrides Object.clone without calling super.clone, so no Cloneable check takes place; the
     * strings are shared because they are immutable, and a null criteriaActivation stays null.
     */
    @Override
    public BroadWorksAnywhereLocation clone() {
        return new BroadWorksAnywhereLocation(phoneNumber, description, active, outboundAlternateNumber,
                broadworksCallControl, useDiversionInhibitor, answerConfirmationRequired,
                criteriaActivation != null ? criteriaActivation.clone() : null);
    }
}

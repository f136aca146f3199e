package com.lanvino.common.controller.phone;

/**
 * interface for call statistics
 */
public interface IPhoneCtrlCallStat
{
    /**
     * @enum Call statistic events
     */
    public enum ECallStatEvent
    {
        /**
         * Carries the audio TX loss percent and fires on each check when packet loss display is
         * on.
         */
        ePacketLossEvent, // Lost packets has been detected during a call
        /**
         * Its boolean argument is true while a network issue is detected and false once quality
         * recovers.
         */
        eNetworkissueEvent
    }

    public abstract void fireCallStatEvent(final ECallStatEvent eEvent, final boolean networkIssueDetected, final int packageLossInPercent, final int callID);    

    public abstract boolean showingPacketLossInfo();
    
    public abstract boolean isThisVersionRated();
    
    public abstract void updateReceivingVideostate(int callID, boolean active);

    
}

/*
 * Read access to one call-log entry, with setters for its id and recording file and a check of
 * whether the entry is valid; CommLog implements it.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCommLogController;

import java.util.Date;

public interface ICommLog
{
    /**
     * Each status stores an int code in mStatus: 0 to 7 in declaration order, then 100 for
     * CALL_STATUS_UNKNOWN, whose ordinal() is 8, so ordinal and code differ there.
     */
    public static enum ECallStatus
    {
        CALL_STATUS_IDLE(0),
        CALL_STATUS_ANSWERED(1),
        CALL_STATUS_TERMINATED(2),
        CALL_STATUS_MISSED(3),
        CALL_STATUS_REJECTED(4),
        CALL_STATUS_CANCELLED(5),
        CALL_STATUS_VM(6),
        CALL_STATUS_TRANSFERED(7),
        CALL_STATUS_UNKNOWN(100);
        
        private int mStatus;
        private ECallStatus(int status)
        {
            mStatus = status;
        }            
    }

    long getCallDuration();

    ECallStatus getCallStatus();

    int getDirection();

    int getId();

    void setId(int pId);

    String getRemoteExtension();

    Date getTime();

    String getRemoteName();
    
    String getAccountNickname();
    
    long getContactID();
    
    int getOrigCallId();

    public String getRecordingFile();
    
    public void setRecordingFile( String recordingFile );
    
    public String getForwardTo();
    
    boolean validateCallLog();

    public String getAccountDomain();
    
    public String getAccountUsername();
    
    boolean isEnterpriseCall();

    LocalCommLogController.ECallLogFilterType getCallFilterType();
    
    public String getRemoteDomain();
}

/*
 * Holds one call-log entry as a mutable record behind the ICommLog interface. Callers fill it
 * through setters, of which only setId and setRecordingFile belong to the interface, and read it
 * back through the interface getters. validateCallLog accepts the entry only when a remote
 * extension is present. Fields never set keep Java defaults: null for objects, zero for numbers
 * and false for enterpriseCall.
 */
package com.lanvino.common.controller.commlog;

import android.text.TextUtils;

import com.lanvino.common.controller.commlog.local.LocalCommLogController;

import java.util.Date;

public class CommLog implements ICommLog
{
    
    private int         mId;
    private Date        mTime;
    private String      mRemoteExtension;
    private String      mRemoteName;
    /**
     * Integer status stored by setStatus, held apart from the enum in mCallStatus; setting one
     * does not change the other.
     */
    private int         mStatus;
    private int         mDirection;
    /**
     * Returned by getCallDuration exactly as stored; no unit conversion happens here.
     */
    private long        mCallDuration;
    private long        mContactID;
    private int         mOrigCallId;

    private String      mRecordingFile;
    private String      mForwardTo;
    private String      mAccountNickname;
    private String      mAccountDomain;
    private String      mAccountUsername;
    private String      mRemoteDomain;

    /**
     * Stays false unless setEnterpriseCall is called.
     */
    private boolean enterpriseCall = false;
    private ECallStatus mCallStatus;
    private LocalCommLogController.ECallLogFilterType mCallLogFilterType;

    @Override
    public long getCallDuration()
    {
        return mCallDuration;
    }

    public void setCallDuration( long pCallDuration )
    {
        mCallDuration = pCallDuration;
    }

    @Override
    public ECallStatus getCallStatus()
    {
        return mCallStatus;
    }

    public void setCallStatus( ECallStatus pCallStatus )
    {
        mCallStatus = pCallStatus;
    }

    @Override
    public int getDirection()
    {
        return mDirection;
    }

    public void setDirection( int pDirection )
    {
        mDirection = pDirection;
    }

    @Override
    public int getId()
    {
        return mId;
    }

    /**
     * Part of the interface, so code holding only an ICommLog can still assign the id.
     */
    @Override
    public void setId( int pId )
    {
        mId = pId;
    }

    @Override
    public String getRemoteExtension()
    {
        return mRemoteExtension;
    }

    public void setRemoteExtension( String pRemoteExtension )
    {
        mRemoteExtension = pRemoteExtension;
    }

    public void setStatus( int pStatus )
    {
        mStatus = pStatus;
    }

    @Override
    public Date getTime()
    {
        return mTime;
    }

    public void setTime( Date pTime )
    {
        mTime = pTime;
    }

    @Override
    public String getRemoteName()
    {
        return mRemoteName;
    }

    public void setRemoteName( String pRemoteName )
    {
        mRemoteName = pRemoteName;
    }
    
    @Override
    public String getAccountNickname()
    {
        return mAccountNickname;
    }
    
    public void setAccountNickname( String val )
    {
        mAccountNickname = val;
    }
    
    public void setContactID( long contactID )
    {
        mContactID = contactID;
    }

    @Override
    public long getContactID()
    {
        return mContactID;
    }

    @Override
    public int getOrigCallId()
    {
        return mOrigCallId;
    }

    public void setOrigCallId( int pOrigCallId )
    {
        mOrigCallId = pOrigCallId;
    }

    @Override
    public String getRecordingFile()
    {
        return mRecordingFile;
    }
    
    /**
     * Also declared in ICommLog, so the recording file can be set through the interface.
     */
    @Override
    public void setRecordingFile( String recordingFile )
    {
        mRecordingFile = recordingFile;
    }
    
    /**
     * TextUtils.isEmpty is true for null or an empty string, so the entry is valid only when the
     * remote extension has at least one character: "" and null give false, "101" gives true; no
     * other field is checked.
     */
    @Override
    public boolean validateCallLog()
    {
        boolean isValidLog = false;
        if( !TextUtils.isEmpty( mRemoteExtension ))
        {
            isValidLog = true;
        }
        return isValidLog;
    }

    @Override
    public String getForwardTo()
    {
        return mForwardTo;
    }

    public void setForwardTo( String forwardTo )
    {
        mForwardTo = forwardTo;
    }    
    
    @Override
    public String getAccountDomain()
    {
        return mAccountDomain;
    }

    public void setAccountDomain( String domain )
    {
        mAccountDomain = domain;
    }
    
    @Override
    public String getAccountUsername()
    {
        return mAccountUsername;
    }
    
    public void setAccountUsername( String username )
    {
        mAccountUsername = username;
    }

    public void setEnterpriseCall( boolean enterpriseCall )
    {
        this.enterpriseCall = enterpriseCall;
    }

    @Override
    public boolean isEnterpriseCall()
    {
        return enterpriseCall;
    }
    
    @Override
    public LocalCommLogController.ECallLogFilterType getCallFilterType()
    {
        return mCallLogFilterType;
    }

    /**
     * Stores the filter type as given, with no check; null is accepted.
     */
    public void setCallFilterType( LocalCommLogController.ECallLogFilterType pCallLogFilterType )
    {
        mCallLogFilterType = pCallLogFilterType;
    }

    @Override
    public String getRemoteDomain()
    {
        return mRemoteDomain;
    }
    
    public void setRemoteDomain( String domain )
    {
        mRemoteDomain = domain;
    }

}

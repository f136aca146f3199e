/*
 * Carries one row of call-log data for display and sorting, filled by a single constructor call
 * and read through getters afterwards. The constructor derives the anonymous flag from the number,
 * and compareTo orders entries newest first by time. Only the number, the account domain and one
 * extra key can be changed later through setters.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.util.Validator;

public class CommLogDataObject implements Comparable<CommLogDataObject>
{
    private int    id;
    private String number;
    private boolean anonymous;
    private int    contactId;
    private String name;
    private String account;
    private String numberType;
    private long   time;
    private int    action;
    private int    callStatus;
    private int    transfer;
    private int    duration;
    private String recordingFile;
    private String forwardedTo;
    private String accountDomain;
    private String accountUsername;
    /**
     * Not a constructor argument: it is null until setGenbandKey stores a value.
     */
    private String genbandKey;
    private String remoteHost;
    private String user;

    public CommLogDataObject(
            int id, String number, int contactId, String name,
            String account, String numberType, long time, int action,
            int callStatus, int transfer, int duration, String recordingFile,
            String forwardedTo, String accountDomain, String accountUsername,
            String remoteHost, String user )
    {
        this.id                 = id;
        this.number             = number;
        // The number must not be null, since equalsIgnoreCase is called on it; the flag is true
        // when Validator reports an anonymous address or the number reads "anonymous" in any case,
        // e.g. "Anonymous".
        this.anonymous          = Validator.isAnonymousAddress(number);
        if( number.equalsIgnoreCase("anonymous") ) {
            this.anonymous = true;
        }

        this.contactId          = contactId;
        this.name               = name;
        this.account            = account;
        this.numberType         = numberType;
        this.time               = time;
        this.action             = action;
        this.callStatus         = callStatus;
        this.transfer           = transfer;
        this.duration           = duration;
        this.recordingFile      = recordingFile;
        this.forwardedTo        = forwardedTo;
        this.accountDomain      = accountDomain;
        this.accountUsername    = accountUsername;
        this.genbandKey         = null;
        this.remoteHost         = remoteHost;
        this.user               = user;
    }

    public int getId( ){ return id; }
    public String getNumber( ){ return number; }
    public boolean isAnonymous() { return anonymous; }
    public int getContactId( ){ return contactId; }
    public String getName( ){ return name; }
    public String getAccount( ){ return account; }
    public String getNumberType( ){ return numberType; }
    public long getTime( ){ return time; }
    public int getAction( ){ return action; }
    public int getCallStatus( ){ return callStatus; }
    public int getTransfer( ){return transfer; }
    public int getDuration( ){ return duration; }
    
    /**
     * Sorts in reverse time order: with this at 2000 and another at 1000 the difference is
     * positive, giving -1, so the 2000 entry comes first; equal times give 0.
     */
    public int compareTo( CommLogDataObject another )
    {
        return time - another.time > 0 ? -1:
               time - another.time < 0 ? 1:
               0;
    }

    /**
     * @return the recordingFile
     */
    public String getRecordingFile( ) {
        return recordingFile;
    }
    
    /**
     * @return the forwardedTo
     */
    public String getForwardedTo( ) {
        return forwardedTo;
    }
    
    /**
     * @return the accountDomain
     */
    public String getAccountDomain( ) {
        return accountDomain;
    }
    
    
   /**
    * @return the accountUsername
    */
   public String getAccountUsername( ) {
       return accountUsername;
   }

    /**
     * Replaces the account domain given to the constructor.
     */
    public void setAccountDomaine(String domain )
    {
        this.accountDomain = domain;
    }

    /**
     * The anonymous flag is computed only in the constructor, so changing the number here leaves
     * isAnonymous unchanged.
     */
    public void setNumber( String number )
    {
        this.number = number;
    }

    public void setGenbandKey( String key )
    {
        this.genbandKey = key;
    }

    public String getGenbandKey()
    {
        return genbandKey;
    }
    
    public String getRemoteHost()
    {
        return remoteHost;
    }
}

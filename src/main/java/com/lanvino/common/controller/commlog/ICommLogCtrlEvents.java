/*
 * Declares the operations a call-log controller offers to its callers. Entries are read by list
 * position together with a list size and a current entry set through setCommLogDataObject. Further
 * methods count and mark missed calls, delete single, all or per-direction logs, create a log from
 * an ICommLog, and update contact names, ids and number types on stored entries.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;

import java.util.ArrayList;
import java.util.List;

public interface ICommLogCtrlEvents
{

    int getPositionForScreen();

    void setPositionForScreen( final int pPosition );
    
    void reloadCommLogData();

    int getMissedCallCount();

    int markAllRead();

    void deleteLog( int rowId, String username, int pFrom );

    void deleteAllLog();

    CommLogDataObject getCommLogItem( int position );

    void setCommLogDataObject( CommLogDataObject pCommLogDataObject );

    CommLogDataObject getCommLogDataObject();

    int getListSize();

    String getNumberWithoutDomain( final CommLogDataObject callLog );
    String getNumberWithDomain( final CommLogDataObject callLog );

    int updateContactNameById( String pName, long pId );

    /**
     * The three check...Only methods each return a list whose element type matches the list that
     * the update method beside them accepts for the same CommLogDataObject, and each update method
     * returns an int.
     */
    int updateGenband( List<GenbandContactDataObject> contacts, CommLogDataObject callLog );

    ArrayList<XmppBuddy> checkXMPPBuddiesOnly( CommLogDataObject callLog );

    int updateXMPPBuddies( ArrayList<XmppBuddy> buddies, CommLogDataObject callLog );

    List<GenbandContactDataObject> checkGenbandOnly( CommLogDataObject callLog );

    ArrayList<ContactIDPhoneNumberPair> checkGenericOnly( CommLogDataObject callLog );

    int updateGenericList( ArrayList<ContactIDPhoneNumberPair> listValues, CommLogDataObject callLog );

    int updateNumberType( String username, int numberType );

    void refreshCallList();

    int updateContactIdByPhoneNumberAndName( String pPhoneNumber, String pName, long pContactId );
    
    void deleteIncomingCallsLog();
    
    void deleteOutgoingCallsLog();
    
    void deleteMissedCallsLog();

    String getLastMissedCallDisplayName();

    void createNewLog( ICommLog pCommLog );
 
    /**
     * Paired with getCallLogFilterType, using the filter type enum declared in
     * LocalCommLogController.
     */
    void setCallLogFilterType(LocalCommLogController.ECallLogFilterType pCallLogFilterType);
    
    LocalCommLogController.ECallLogFilterType getCallLogFilterType();
}

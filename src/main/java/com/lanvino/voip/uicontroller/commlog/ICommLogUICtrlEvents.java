/*
 * Declares what call-log screens can ask of the comm-log UI controller: reading and selecting
 * entries, filtering, deleting, marking read and matching entries to contacts from several
 * sources. Callers reach it through getUICtrlEvents, and CommLogUICtrl passes each call on to the
 * active backend.
 */
package com.lanvino.voip.uicontroller.commlog;

import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.ArrayList;
import java.util.List;

public interface ICommLogUICtrlEvents extends IUICtrlEvents {
    /**
     * The UI states of the call-log screens; CommLogUICtrl starts in eMainScreen.
     */
    enum ECommLogUIState implements IUIStateEnum {
        eDefault,
        eMainScreen,
        eDetailedScreen
    }

    /**
     * Get and set a single current item, separate from the indexed list read through
     * getCommLogItem.
     */
    CommLogDataObject getCommLogDataObject();

    void setCommLogDataObject(CommLogDataObject a_commLogItem);

    void deleteAllLog();

    void deleteIncomingCallsLog();

    void deleteOutgoingCallsLog();

    void deleteMissedCallsLog();

    /**
     * Index into the list whose length getListSize reports.
     */
    CommLogDataObject getCommLogItem(int position);

    int getListSize();

    int getMissedCallCount();

    void refreshCallList();

    /**
     * Setting a filter also notifies observers with the filter type then in effect.
     */
    void setCallLogFilterType(LocalCommLogController.ECallLogFilterType a_callLogFilterType);

    LocalCommLogController.ECallLogFilterType getCallLogFilterType();

    String getLastMissedCallDisplayName();

    void setPositionForScreen(int a_positionForScreen);

    int getPositionForScreen();

    /**
     * Returns an int from the backend instead of void.
     */
    int markAllRead();

    void deleteLog(int a_id, String a_recFileName, int a_callStatus);

    int updateContactNameById(String a_newContactName, long a_id);

    int updateContactIdByPhoneNumberAndName(String a_newContactName, String a_newPhoneNumber, long a_newContactId);

    int updateNumberType(String phoneNumberType, int id);

    /**
     * Each check method returns contacts that match an entry, and the matching update method takes
     * such a list with the same entry.
     */
    ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject callLogDataObject);

    int updateGenericList(ArrayList<ContactIDPhoneNumberPair> contactIDPhoneNumberPair, CommLogDataObject callLogDataObject);

    List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject callLogDataObject);

    int updateGenband(List<GenbandContactDataObject> friends, CommLogDataObject callLogDataObject);

    String getNumberWithDomain(CommLogDataObject callLogDataObject);

    String getNumberWithoutDomain(CommLogDataObject callLogDataObject);

    ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject callLogDataObject);

    int updateXMPPBuddies(ArrayList<XmppBuddy> buddyArrayList, CommLogDataObject callLogDataObject);
}

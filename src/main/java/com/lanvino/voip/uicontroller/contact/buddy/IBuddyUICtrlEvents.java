/*
 * Declares the operations the UI can call on the buddy UI controller. They cover adding, renaming
 * and removing buddies, reading full, online or subscribed buddy lists, the contact and buddy
 * filters, a buddy held for display, and pending subscription requests. Requests can be counted,
 * marked as seen, answered one at a time with either of two response types, or accepted or
 * declined all at once.
 */
package com.lanvino.voip.uicontroller.contact.buddy;

import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.ArrayList;
import java.util.List;

public interface IBuddyUICtrlEvents extends IUICtrlEvents{

	/**
	 * The implementation starts in eReady and does not switch to eNot.
	 */
	public enum EBuddyUIState implements IUIStateEnum {
        eReady,
        eNot 
	}

    /**
     * Chooses whether contacts or buddies are listed; the implementation stores it locally and
     * only notifies observers.
     */
    public enum EContactFilterType {

        eContacts,
        eBuddies
    }

	void setBuddyForDisplay(IBuddy mBuddy);
	IBuddy getBuddyForDisplay();
    boolean addNewBuddyWithName(String aAccountId, String aRemoteAddress, int aContactId, String aDisplayName, String aSubscribeMessage, EAccountType aAccountType);
    boolean addNewBuddyWithName(String aAccountId, String aRemoteAddress, int aContactId, String aFirstName, String aLastName, String aSubscribeMessage, EAccountType aAccountType);
    /**
     * Names no account; the implementation forwards a null account id to the buddy controller.
     */
    void removeBuddy(String aRemoteAddress);
    void removeBuddy(String aAccountId, String aRemoteAddress);

    void editBuddyName(String aAccountId, String aRemoteAddress, String aDisplayName);

    ArrayList<IBuddy> getListOfBuddies();
    ArrayList<IBuddy> getListOfOnlineBuddies();
    ArrayList<IBuddy> getListOfSubscribedBuddies();

    void setContactFilterType(EContactFilterType aContactFilterType);

    IBuddyCtrlEvents.EBuddyFilterType getBuddyFilterType();
    void setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType);

    /**
     * Takes the remote address before the account id, unlike the other methods here.
     */
    IBuddy getBuddy(String aRemoteAddress, String aAccountId);

    // Subscription requests handling
    ContactFullInfo getContactFromXmppBuddy(XmppBuddy xmppBuddy);
    List<BuddyRequest> getBuddyRequestsList();
    int getBuddyRequestsCount();
    /**
     * Counts only unseen requests; getBuddyRequestsCount gives the total, and
     * setAllBuddyRequestsSeen clears the unseen count.
     */
    int getNewRequestsCount();
    void setAllBuddyRequestsSeen();
    void handleGenbandResponse(BuddyRequest request, IBuddyRequest.EGenbandResponseType type);
    void handleXmppResponse(BuddyRequest request, IBuddyRequest.EXmppResponseType type);
    void acceptAllBuddyRequests();
    void declineAllBuddyRequests();
}

/*
 * Declares the buddy controller's operations: pending buddy requests and the responses to them,
 * buddy lists by type, subscription or online state, the active list filter, and adding, renaming
 * and removing buddies. A buddy is addressed by its IM address together with an account name.
 */
package com.lanvino.common.controller.contact.buddy;

import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.ArrayList;
import java.util.List;

public interface IBuddyCtrlEvents {

   //Number of requests
   int getBuddyRequestsCount();
   int getNewRequestsCount();
   
   List<BuddyRequest> getBuddyRequestsList();
   List<BuddyRequest> getBuddyRequestsList(IBuddyRequest.EBuddyRequestType ofType);
   void addNewBuddyRequest(BuddyRequest aRequest);
   void removeRequestFromList(BuddyRequest aRequest);
   
   IBuddy getBuddy(String aImAddress, String aAccountName);
   /**
    * Each protocol has its own response set from IBuddyRequest: Genband requests take
    * EGenbandResponseType, and XMPP requests take EXmppResponseType.
    */
   void handleGenbandResponse(BuddyRequest aRequest, IBuddyRequest.EGenbandResponseType response);
   void handleXmppResponse(BuddyRequest aRequest, IBuddyRequest.EXmppResponseType response);
   void acceptAllBuddyRequests();
   void declineAllBuddyRequests();
   void setAllBuddyRequestsSeen();
   
   
   //Buddies list
   ArrayList<IBuddy> getListOfBuddies();
   ArrayList<IBuddy> getListOfBuddies(IBuddy.EBuddyType type);
   
   ArrayList<IBuddy> getListOfSubscribedBuddies();
   ArrayList<IBuddy> getListOfOnlineBuddies();

   //Buddy filter
   void setBuddyFilterType(EBuddyFilterType aFilterType);
   EBuddyFilterType getBuddyFilterType();
   enum EBuddyFilterType {
       eAll,
       eOnline,
       eRequests
   }

   //Buddy management
   boolean addNewBuddyWithName(String aFirstName, String aLastName, int aContactId, String aAddress, String shortSipAccountName, String fullSipAccountName, EAccountType aType);

   boolean addNewBuddyWithName(String aFirstName, String aLastName, int aContactId, String aAddress, String aShortXmppName, EAccountType aType);

   void  editBuddyName(final String imAddress, final String firstName, final String lastName);
   
   
   void removeBuddy(String aImAddress, String aAccountName);
   
   int getNumberOfContactsWithPresence();
   
   public ContactFullInfo getContactFromXmppBuddy(final XmppBuddy jabberBuddy);
   
   public ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(final String phoneNumber);
   public XmppBuddy getXmppBuddyByPhoneNumber(final String phoneNumber);
}

/*
 * Interface for callbacks on subscription start and stop results and on address book changes,
 * given as a change type and an XML document.
 */
package com.lanvino.common.suainterface;

public interface ISopiAddrBookCtrlObserver {

   void onSubscriptionStartResult(int resultCode);
   void onSubscriptionStopResult(int reasonCode);
   void onAddressBookChanged(int aChangeType, String aAddressBookXmlDoc);
}

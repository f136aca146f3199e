/*
 * Keeps the directory search results and the friends lists, serves them to the UI by position or
 * name, and notifies observers when they change. A directory search runs on a new worker thread
 * that fetches and sorts results through LdapManager and swaps in the new list. The worker then
 * posts to the main thread to clear the busy flag and fire onDirectoryContactListUpdated. Requests
 * that arrive during a search are held in one pending string, so only the latest runs next.
 * Friends-list edits and reloads also run on background threads and report back on the main
 * thread. Failures are stored in errorMessage, which getAndEraseErrorMessage hands out once.
 */
package com.lanvino.common.controller.contact.ldap;

import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.suainterface.ISopiAddrBookCtrlObserver;
import com.lanvino.common.suainterface.LdapManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.ldap.LdapException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Class processing Genband Enterprise directory and address book services.
 */
public class LdapContactController
        extends RCtrlBase<ILdapContactCtrlObserver, ILdapContactCtrlEvents>
        implements ILdapContactCtrlEvents, IPresenceCtrlObserver, ISettingsObserver, ISopiAddrBookCtrlObserver {
    static final String LOG_TAG = "LdapContactController";

    /**
     * The four friends lists are synchronized wrappers because worker threads and the main thread
     * both touch them; getData picks one of them.
     */
    private List<LdapContactDataObject> mFriendsAllContact = Collections.synchronizedList(new ArrayList<LdapContactDataObject>());
    private List<LdapContactDataObject> mFriendsOnlineContact = Collections.synchronizedList(new ArrayList<LdapContactDataObject>());
    private List<LdapContactDataObject> mFriendsAllSearchData = Collections.synchronizedList(new ArrayList<LdapContactDataObject>());
    private List<LdapContactDataObject> mFriendsOnlineSearchData = Collections.synchronizedList(new ArrayList<LdapContactDataObject>());
    /**
     * Directory results are never changed in place: each finished search or cleared search
     * replaces the whole list.
     */
    private List<LdapContactDataObject> mDirectorySearchData = new ArrayList<LdapContactDataObject>();
    /**
     * When non-empty, getData serves the search lists instead of the full friends lists.
     */
    private String friendsSearchString = null;
    /**
     * Last failure text set by a worker thread; null means there is no pending error.
     */
    private String errorMessage = null;


    /**
     * Non-null while a friends reload runs; onAddressBookChanged starts no new reload until the
     * main thread clears it.
     */
    Thread runningLoadingFriendsContactDataThread = null;

    private IController mController;
    private ISettingsCtrlActions mSettingsCtrl;
    /**
     * Gate for onAddressBookChanged; while false, address book change events are ignored.
     */
    private boolean friendsListEnabled = false;
    /**
     * True from the moment a directory search is started until the main-thread callback that
     * follows it.
     */
    private boolean mIsSearching = false;
    /**
     * Written on the caller's thread and read by the worker, hence volatile; a later request
     * overwrites the pending string, so only the newest one runs.
     */
    private volatile boolean mRestartSearch = false;
    private volatile String mReSearchString = null;

    /**
     * Reads the settings actions first, then registers with both the presence controller and the
     * settings controller for the group it passes, so it receives their callbacks.
     */
    public LdapContactController(IController controller) {
        mController = controller;
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();
        mController.getPresenceCtrl().getObservable().attachObserver(this);
        mSettingsCtrl.attachObserver(this, ESettingGroup.GenbandData);
    }

    @Override
    public void shutDown() throws Throwable {
    }

    /**
     * The controller serves as its own events interface.
     */
    @Override
    public ILdapContactCtrlEvents getEvents() {
        return this;
    }

    // ILdapContactCtrlEvents

    @Override
    public LdapContactDataObject getContact(String key) throws LdapException {
        // Searches the directory results, not the friends lists, by contact name; returns null
        // when nothing matches.
        return getContactByKey(key);
    }


    ////////////////////////////////////////////////////////////////
    ////////////  Friends Contact Controller  /////////////////////
    /////////////////////////////////////////////////////////////

    public LdapContactDataObject getContactItem(int position, boolean showAllFriendsContacts) throws LdapException {

        // Throws IndexOutOfBoundsException when position is outside the list that getData chooses.
        return getData(showAllFriendsContacts).get(position);
    }


    public int getListSize(boolean showAllFriendsContacts) throws LdapException {
        // Returns 0 when the all-friends list is null; otherwise returns the size of whichever
        // list getData picks for the flag and search state.
        return mFriendsAllContact == null ? 0 : getData(showAllFriendsContacts).size();
    }

    public void reSortFriends() {
        // Sorts in place by the natural order of LdapContactDataObject.
        if (mFriendsAllContact != null) Collections.sort(mFriendsAllContact);
        if (mFriendsOnlineContact != null) Collections.sort(mFriendsOnlineContact);
    }


    ////////////////////////////////////////////////////////////////
    ////////////  Directory Contact Controller  ///////////////////
    ////////////////////////////////////////////////////////////////


    public int getDirectoryListSize() throws LdapException {
        return mDirectorySearchData.size();
    }


    public LdapContactDataObject getDirectoryContactItem(int position) throws LdapException {
        // Reads the current list reference; position must be below getDirectoryListSize, and a
        // search that finishes between the two calls can replace the list.
        return mDirectorySearchData.get(position);
    }

    public LdapContactDataObject getDirectoryContact(String key) throws LdapException {
        // Unlike getContact, this fails with LdapException when results exist but none has this
        // name.
        return getDirectoryContactByKey(key);
    }


    /**
     * Starts a directory search on a background thread; a search requested while another
     * one is running is queued and performed after it.
     */
    public synchronized void setDirectorySearchString(final String searchString) {
        Log.d(LOG_TAG, "setDirectorySearchString " + searchString);
        // The busy flag is set under the lock before the worker starts, so a second call in quick
        // succession queues its search instead of starting another.
        if (!mIsSearching) {
            // Null or empty input starts no thread: the results are cleared and observers are told
            // at once.
            if (searchString != null && !searchString.equals("")) {
                synchronized (this) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mIsSearching = true;
                                loadDirectoryContactData(searchString);
                                errorMessage = null;
                                // Each pass clears the flag before searching, so a request that
                                // arrives during the pass triggers one more. Example: while "ab"
                                // runs, calls with "abc" and then "abcd" leave only "abcd"
                                // pending, and that search runs next.
                                while (mRestartSearch) {
                                    mRestartSearch = false;
                                    loadDirectoryContactData(mReSearchString);
                                    errorMessage = null;
                                }
                            } catch (Exception e) {
                                // Any failure ends the loop and leaves the message for
                                // getAndEraseErrorMessage; a request still pending is picked up by
                                // the main-thread callback below.
                                errorMessage = "Directory searching has failed.";
                                Log.e(LOG_TAG, "Directory searching has failed. " + e.getMessage());
                            }
                            // Runs once per worker, after all queued searches, so observers get
                            // one update for the whole chain.
                            Threading.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Holding the lock keeps the flag reset and the late-request
                                    // check from interleaving with a caller inside
                                    // setDirectorySearchString.
                                    synchronized (LdapContactController.this) {
                                        mIsSearching = false;
                                        fireOnDirectoryContactListUpdated();
                                        // Catches a request queued after the worker's loop had
                                        // already exited and starts it as a fresh search; the
                                        // re-entrant lock permits the nested call.
                                        if (mRestartSearch) {
                                            mRestartSearch = false;
                                            setDirectorySearchString(mReSearchString);
                                        }
                                    }
                                }
                            });
                        }
                    };
                    mIsSearching = true;
                    new Thread(runnable).start();
                }
            } else {
                mDirectorySearchData = new ArrayList<LdapContactDataObject>();
                fireOnDirectoryContactListUpdated();
            }
        } else {
            // While busy, only the newest string is remembered; if it is empty, the worker's loop
            // produces an empty result list.
            mReSearchString = searchString;
            mRestartSearch = true;
            Log.d(LOG_TAG, "new search started before last one finished");
        }
    }

    private void loadDirectoryContactData(String searchString) throws LdapException {
        Log.d(LOG_TAG, "loadDirectoryContactData " + searchString);
        List<LdapContactDataObject> newDirectorySearchData = new ArrayList<>();
        // Empty input gives an empty result list rather than an error.
        if (!TextUtils.isEmpty(searchString)) {
            LdapManager ldapManager = LdapManager.getInstance(mController, mSettingsCtrl);
            newDirectorySearchData = ldapManager.search(searchString);
        } else {
            Log.w(LOG_TAG, " Search text doesn't exist or is empty!");
        }
        Collections.sort(newDirectorySearchData);
        // The list is built and sorted locally and only then published, so readers see either the
        // old results or the complete new ones.
        mDirectorySearchData = newDirectorySearchData;
    }


    ///////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// Loading Contact Data  /////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////

    private void loadContactData() throws LdapException {
        Log.d(LOG_TAG, "loadContactData");

        List<LdapContactDataObject> newFriendsContact = new ArrayList<>();

        List<LdapContactDataObject> staleFriendsContact = new ArrayList<LdapContactDataObject>();


        // Stale entries leave both the all and online lists; new entries go only into the all
        // list, and only that list is re-sorted.
        if (staleFriendsContact != null && staleFriendsContact.size() > 0) {
            mFriendsAllContact.removeAll(staleFriendsContact);
            mFriendsOnlineContact.removeAll(staleFriendsContact);
        }
        if (newFriendsContact != null && newFriendsContact.size() > 0) {
            mFriendsAllContact.addAll(newFriendsContact);
        }
        Collections.sort(mFriendsAllContact);

    }


    ///////////////////////////////////////////////////////////////////////////////////
    ////////////////// Processing Contact Data on Device   ///////////////////////////
    //////////////////////////////////////////////////////////////////////////////////


    /**
     * Adds Genband address book entry.
     */
    public void addAddressBookEntry(final LdapContactDataObject dataObject) throws LdapException {
        Log.d(LOG_TAG, "addAddressBookEntry ");

        // The lock covers only creating and starting the worker; the work itself runs unlocked on
        // the new thread.
        synchronized (this) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // An empty name is built from the first and last names, e.g. "Ann" and
                        // "Lee" give "Ann Lee".
                        if (dataObject.getName() == null || dataObject.getName().equals("")) {
                            dataObject.setName(dataObject.getFirstName() + " " + dataObject.getLastName());
                        }
                        // Each later non-null number overwrites the earlier one, so home beats
                        // business, which beats mobile: mobile "1", business null and home "3"
                        // give "3".
                        if (dataObject.getPrimaryContact() == null || dataObject.getPrimaryContact().equals("")) {
                            if (dataObject.getMobile() != null) dataObject.setPrimaryContact(dataObject.getMobile());
                            if (dataObject.getBusinessPhoneNumber() != null)
                                dataObject.setPrimaryContact(dataObject.getBusinessPhoneNumber());
                            if (dataObject.getHomePhoneNumber() != null)
                                dataObject.setPrimaryContact(dataObject.getHomePhoneNumber());

                        }

                        // Only the all-friends list gains the entry; the online list is left as it
                        // is.
                        mFriendsAllContact.add(dataObject);
                        Collections.sort(mFriendsAllContact);
                        errorMessage = null;
                    } catch (Exception e) {
                        errorMessage = "Adding data is failed. " + e.getMessage();
                    }
                    // Observers are notified on the main thread whether the add succeeded or
                    // failed.
                    Threading.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            fireOnFriendsContactListUpdated();
                        }
                    });
                }
            };
            new Thread(runnable).start();
        }
    }

   public void modifyAddressBookEntryService(final String addressBookEntryName,final LdapContactDataObject dataObject) throws LdapException {
       Log.d(LOG_TAG, "modifyAddressBookEntryService ");

   }
    public void deleteAddressBookEntryService(final String addressBookEntryName) throws LdapException {
        Log.d(LOG_TAG, "deleteAddressBookEntryService ");

    }



    /**
     * Linear scan of the directory results for the first entry whose name equals key; entries with
     * a null name are skipped.
     */
    private LdapContactDataObject getContactByKey(String key) {
        Log.d(LOG_TAG, "getContactByKey " + key);

        boolean found = false;
        int i = 0;
        LdapContactDataObject contactObject = null;
        while (!found && i < mDirectorySearchData.size()) {
            contactObject = mDirectorySearchData.get(i);
            if (contactObject.getName() != null && contactObject.getName().equals(key)) {
                found = true;
            }
            i++;
        }
        // Without this reset, a miss would return the last item scanned.
        if (!found) {
            contactObject = null;
        }
        return contactObject;
    }


    public List<LdapContactDataObject> getContactByAddress(String address) throws LdapException {
        Log.d(LOG_TAG, "getContactByAddress " + address);

        return (mFriendsAllContact == null) ? null : new ArrayList<LdapContactDataObject>();
    }

    private LdapContactDataObject getDirectoryContactByKey(String key) throws LdapException {
        Log.d(LOG_TAG, "getDirectoryContactByKey " + key);

        // No results at all gives null, while results without a match throw. Example: with results
        // "a" and "b", key "b" returns the second entry and key "c" throws LdapException.
        if (mDirectorySearchData != null && !mDirectorySearchData.isEmpty()) {
            boolean found = false;
            int i = 0;
            LdapContactDataObject contactObject = null;
            while (!found && i < mDirectorySearchData.size()) {
                contactObject = mDirectorySearchData.get(i);
                // A result with a null name is skipped.
                if (contactObject.getName() != null && contactObject.getName().equals(key)) {
                    found = true;
                }
                i++;
            }
            if (!found) {
                throw new LdapException("Directory contact with nick name " + key + " is not found.");
            }
            return contactObject;
        } else {
            return null;
        }
    }


    ////////////////////////////////////////////////////////////
    ////////////////// Private Util Methods  /////////////////
    ///////////////////////////////////////////////////////////

    private List<LdapContactDataObject> getData(boolean showAllFriendsContacts) {
        Log.d(LOG_TAG, "getData ");

        // Example: an empty search string with showAll false gives the online friends list; a
        // non-empty string with showAll true gives the all-friends search results.
        return (friendsSearchString == null || friendsSearchString.equals("")) ? (showAllFriendsContacts ? mFriendsAllContact : mFriendsOnlineContact)
                : (showAllFriendsContacts ? mFriendsAllSearchData : mFriendsOnlineSearchData);
    }

    private void fireOnFriendsContactListUpdated() {
        // Wraps the friends callback in an action handed to the base class's notifyObserver.
        notifyObserver(new INotificationAction<ILdapContactCtrlObserver>() {
            @Override
            public void execute(final ILdapContactCtrlObserver a_observer) {
                a_observer.onFriendsContactListUpdated();
            }
        });
    }

    private void fireOnDirectoryContactListUpdated() {
        // Wraps the directory callback in an action handed to the base class's notifyObserver.
        notifyObserver(new INotificationAction<ILdapContactCtrlObserver>() {
            @Override
            public void execute(final ILdapContactCtrlObserver a_observer) {
                a_observer.onDirectoryContactListUpdated();
            }
        });
    }

    //////////////////////////////////////////////
    ////// SUA  User and Accounts ////////////////
    //////////////////////////////////////////////


    @Override
    public void onAddressBookChanged(final int accId, final String nickName) {
        if (friendsListEnabled) {
            synchronized (this) {
                // A change that arrives while a reload is running is dropped, not queued; the
                // thread field is cleared on the main thread only after observers have been told.
                if (runningLoadingFriendsContactDataThread == null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                loadContactData();
                            } catch (LdapException e) {
                                // A failed reload is only logged; observers are still notified
                                // below.
                                Log.e(LOG_TAG, "Reload Genband address book is failed.", e);
                            }
                            Threading.executeOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    fireOnFriendsContactListUpdated();
                                    runningLoadingFriendsContactDataThread = null;
                                }
                            });
                        }
                    };
                    runningLoadingFriendsContactDataThread = new Thread(runnable);
                    runningLoadingFriendsContactDataThread.start();
                }
            }
        }
    }


    @Override
    public void onSubscriptionStartResult(final int retCode) {

    }

    @Override
    public void onSubscriptionStopResult(final int retCode) {

    }

    @Override
    public void onRCShuttingDown(final IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
        mController.getPresenceCtrl().getObservable().attachObserver(this);
    }


    @Override
    public void onPresenceStatusChanged(final Account aAccount, final String aRemoteAddress,
                                        final Presence.EPresenceStatus aNewPresenceStatus,
                                        final String aPresenceNote) {
    }

    public void reloadBuddyList() {

    }

    // ISettingsObserver
    @Override
    public void onSettingsChanged(final Set<ESetting> changedSettings) {
    }


    // ILdapContactCtrlEvents
    @Override
    public String getAndEraseErrorMessage() {
        // Reading and clearing together mean each error is reported at most once; a second call
        // returns null until a worker sets a new message.
        String retErrorMessage = errorMessage;
        errorMessage = null;
        return retErrorMessage;
    }
}

/*
 * Keeps the friends lists that the UI reads. These merge address-book (PAB) entries pulled per
 * account from a server with local buddies from the buddy controller, and add online-only and
 * search-filtered views plus a separate directory search result list. Add, modify, delete and
 * directory search each run on a new background thread that calls AddressBookSopiClient, then post
 * the list update and observer notification to the main thread. Address-book change events start
 * loadFriendContactData, which either seeds mPabAllContactSync on first load or diffs it against
 * the fresh list into new, modified and deprecated lists that friendsContactListUpdated applies to
 * mPabAll, mFriendsAll and mFriendsOnline. Presence subscriptions start in initSubscription,
 * capped by the account's max-subscribers setting through presenceSubscriptionsCounter, and end in
 * endSubscription. Account, settings and provisioning events enable, reset or clear this state.
 */
package com.lanvino.common.controller.contact.genband;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.IPresenceWatcherSubsObserver;
import com.lanvino.common.suainterface.ISopiAddrBookCtrlObserver;
import com.lanvino.common.suainterface.PresenceWatcherSubsClient;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.suainterface.SopiAddrBookSubsClient;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.adrbook.AddressBookSopiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves as both the controller and its own events interface, because getEvents returns this. It
 * also observes the accounts, buddy, presence, provisioning and settings controllers, the
 * presence-watcher client and the address-book subscription client, which the constructor
 * attaches.
 */
public class GenbandContactsCtrlNew extends RCtrlBase<IGenbandContactCtrlObserver, IGenbandContactCtrlEvents>
        implements IAccountsCtrlObserver, IBuddyCtrlObserver, IGenbandContactCtrlEvents, IPresenceCtrlObserver,
        IProvisioningCtrlObserver, ISettingsObserver, IPresenceWatcherSubsObserver, ISopiAddrBookCtrlObserver {

    static final String LOG_TAG = "GenbandContactsCtrlNew";
    /**
     * Within this class it is only ever set to true, by initSubscription when an account has a
     * non-blank presence list URI. initSubscription then reads it to decide whether a contact that
     * already has a Presence object keeps it.
     */
    public static boolean PRESENCE_LIST_ENABLED = false;

    /**
     * Master copy of the PAB entries as loaded from the server. Background threads mutate it, so
     * every iteration and every compound update holds the list's own monitor. The UI lists never
     * hold these objects directly: friendContactListInitialised fills mPabAll with clones of them.
     */
    private List<GenbandContactDataObject> mPabAllContactSync;
    /**
     * Filled by the incremental diff in loadFriendContactData on the loading thread, then passed
     * to friendsContactListUpdated on the main thread. Each load clears these three lists first.
     */
    private List<GenbandContactDataObject> mNewFriendsLoaded;
    private List<GenbandContactDataObject> mDeprecatedFriendsLoaded;
    private List<GenbandContactDataObject> mModifiedLoaded;
    /**
     * Cleared at the start of each call and given at most one entry, which the main-thread
     * callback then applies through friendsContactListUpdated.
     */
    private List<GenbandContactDataObject> mModified; //only used in modifyAddressBookEntry
    private List<GenbandContactDataObject> mNewFriends; //only used in addAddressBookEntry
    private List<GenbandContactDataObject> mDeprecatedFriends; //only used in deleteAddressBookEntry

    /**
     * Replaced with a new list rather than mutated, so a caller that still holds the old list
     * keeps consistent data while a search runs.
     */
    private List<GenbandContactDataObject> mDirectorySearchData;
    /**
     * Latest directory search text. A finished search is stored and announced only if its text
     * still equals this value, so stale results are dropped.
     */
    private String mDirectorySearchString;
    /**
     * Passed to every AddressBookSopiClient call. It stays false until onSettingsChanged or a
     * primary SIP registration reads it from the account settings.
     */
    private boolean ignoreSopiCertVerify;

    /**
     * isFirstLoadingFriends reports true only while this is eInProgress. onAddressBookChanged
     * moves it forward; cleanFriendList and a primary registration reset it.
     */
    private FirstLoadingFriendsStatusType firstLoadingFriendsStatus;

    /**
     * Set true on the main thread after the first load attempt ends, even a failed one. It selects
     * between a full rebuild (friendContactListInitialised) and an incremental diff in both
     * loadFriendContactData and the main-thread callback.
     */
    private boolean mPabFriendsInitialised;
    /**
     * When false, onAddressBookChanged ignores server change events. onSettingsChanged clears all
     * friend lists whenever it reads false.
     */
    private boolean mFriendsEnabled;
    private String httpUserAgent;
    private IBuddyCtrlEvents mBuddyCtrl;

    //Thread for loading data from network
    Thread runningLoadingFriendsContactDataThread;
    /**
     * Counts SIP subscriptions that succeeded. initSubscription refuses new ones once it reaches
     * the account's max-subscribers setting. endSubscription lowers it only on a real unsubscribe
     * of a subscribed contact, and cleanFriendList resets it to zero.
     */
    private int presenceSubscriptionsCounter;
    /**
     * Shared by all background tasks: a task sets it, and its main-thread callback shows and
     * clears it. getAndEraseErrorMessage also reads and clears it.
     */
    private String errorMessage;
    /**
     * Set true by unsubscribeFriendList. Set false by subscribeFriendList on the calling thread
     * and at the end of every load thread.
     */
    private boolean mAllFriendsUnsubscribedInBackground;
    /**
     * Contacts queued during a load for the batch subscription that runs on the same thread after
     * the lists are published.
     */
    private HashSet<GenbandContactDataObject> mFriendsToSubscribe;
    /**
     * A new change event and the start of each load set this true, which breaks the batch
     * subscription loop. loadFriendContactData sets it false only after a load succeeds, so a
     * failed load also skips the batch.
     */
    private boolean mBatchSubscribeToStop;
    /**
     * Set by the worker thread and cleared on the main thread once the new buddy lists are swapped
     * in. reloadBuddyList starts no worker while it is true.
     */
    private boolean mReloadBuddyListThreadrunning;

    /**
     * Cached so that onAccountStatusChanged can tell whether provisioning is logged in when a
     * registration event arrives.
     */
    private EProvisioningLoginState provisioningLoginState;

    //FRIENDS LISTS

    private List<GenbandContactDataObject> mPabAll; //List of totally pulled PAB presentities.
    private List<GenbandContactDataObject> mLocalBuddiesAll; //List of local buddies.
    private List<GenbandContactDataObject> mLocalBuddiesOnline; //List of online local buddies.
    /**
     * Holds the mPabAll objects together with the mLocalBuddiesAll objects and is kept sorted.
     * friendContactListInitialised replaces it with a new list object.
     */
    private List<GenbandContactDataObject> mFriendsAll; //List of all presentities.
    private List<GenbandContactDataObject> mFriendsOnline; //List of only online presentities.
    private List<GenbandContactDataObject> mFriendsSearchedAll; //List of all presentities + search filter.
    private List<GenbandContactDataObject> mFriendsSearchedOnline; //List of only online presentities + search filter.
    /**
     * An empty string or null means no filter, and getList then serves the unfiltered lists.
     */
    private String mFriendsSearchString;
    private Context mContext;
    private IController mController;
    /**
     * True while a batch subscription loop runs. onPresenceStatusChanged still updates the lists
     * during that time but skips the observer notification, so the UI is not refreshed once per
     * subscribed contact.
     */
    private boolean mPreventRefresh;

    //needed from controllers
    private IAccountsCtrlActions mAccountsCtrl;
    private PresenceWatcherSubsClient mPresenceWatcherSubs;
    private ISettingsCtrlActions mSettingsCtrl;
    private SIPImManager mSIPImManager;

    /**
     * Registers this object with every controller and singleton client it listens to, and reads
     * the current login state. It builds all lists empty, so nothing is shown until an
     * address-book change event or a buddy update arrives.
     */
    public GenbandContactsCtrlNew(IController ctrl, Context context) {
        mPabAllContactSync = Collections.synchronizedList(new ArrayList<GenbandContactDataObject>());
        mNewFriendsLoaded = new ArrayList<GenbandContactDataObject>();
        mDeprecatedFriendsLoaded = new ArrayList<GenbandContactDataObject>();
        mModifiedLoaded = new ArrayList<GenbandContactDataObject>();
        mModified = Collections.synchronizedList(new ArrayList<GenbandContactDataObject>());
        mNewFriends = Collections.synchronizedList(new ArrayList<GenbandContactDataObject>());
        mDeprecatedFriends = Collections.synchronizedList(new ArrayList<GenbandContactDataObject>());
        mDirectorySearchData = new ArrayList<GenbandContactDataObject>();
        mDirectorySearchString = null;
        firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eUninitialised;
        mPabFriendsInitialised = false;
        mFriendsEnabled = false;

        runningLoadingFriendsContactDataThread = null;
        presenceSubscriptionsCounter = 0;
        errorMessage = null;
        mAllFriendsUnsubscribedInBackground = false;
        mFriendsToSubscribe = null;
        mBatchSubscribeToStop = false;
        mReloadBuddyListThreadrunning = false;

        mPreventRefresh = false;
        mController = ctrl;
        mContext = context;
        mAccountsCtrl = ctrl.getAccountsCtrl().getEvents();
        ctrl.getAccountsCtrl().getObservable().attachObserver(this);

        mSettingsCtrl = ctrl.getSettingsCtrl().getEvents();

        ctrl.getPresenceCtrl().getObservable().attachObserver(this);

        provisioningLoginState = ctrl.getProvisioningCtrl().getEvents()
                .getLoginState();
        ctrl.getProvisioningCtrl().getObservable().attachObserver(this);

        mSIPImManager = SIPImManager.getInstance();

        // Read once here. Later changes to the user-agent setting do not reach the server calls
        // made by this object.
        httpUserAgent = LocalString.getBrandedString(mSettingsCtrl.getStr(ESetting.HttpUserAgent));
        mBuddyCtrl = ctrl.getBuddyCtrl().getEvents();
        ctrl.getBuddyCtrl().getObservable().attachObserver(this);

        // Either singleton can be null. Then the failure is only logged and this object misses
        // that client's events.
        SopiAddrBookSubsClient mSopiAddrBookSubs = SopiAddrBookSubsClient.getInstance(ctrl.getAccountsCtrl());
        if (mSopiAddrBookSubs != null) {
            mSopiAddrBookSubs.attachObserver(this);
        } else {
            Log.e(LOG_TAG, "Failed to get instace of SopiAddrBookSubsClient");
        }
        mPresenceWatcherSubs = PresenceWatcherSubsClient.getInstance(ctrl.getAccountsCtrl(), mBuddyCtrl);
        if (mPresenceWatcherSubs != null) {
            mPresenceWatcherSubs.attachObserver(this);
        } else {
            Log.e(LOG_TAG, "Failed to get instace of PresenceWatcherSubsClient");
        }

        mPabAll = new ArrayList<GenbandContactDataObject>();
        mLocalBuddiesAll = new ArrayList<GenbandContactDataObject>();
        mLocalBuddiesOnline = new ArrayList<GenbandContactDataObject>();

        mFriendsAll = new ArrayList<GenbandContactDataObject>();
        mFriendsOnline = new ArrayList<GenbandContactDataObject>();
        mFriendsSearchedAll = new ArrayList<GenbandContactDataObject>();
        mFriendsSearchedOnline = new ArrayList<GenbandContactDataObject>();
        mFriendsSearchString = "";
    }

    @Override
    public void onRCShuttingDown(
            IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
        mController.getPresenceCtrl().getObservable().attachObserver(this);
    }

    @Override
    public void shutDown() throws Throwable {
    }

    /**
     * Returns this, because this class implements its own events interface.
     */
    @Override
    public IGenbandContactCtrlEvents getEvents() {
        return this;
    }

    /**
     * Picks one of four lists through getList and indexes it directly. The index must lie in
     * 0..size-1 of that same list, as reported by getListSize with the same flags, or List.get
     * throws.
     */
    @Override
    public GenbandContactDataObject getContactItem(int i, boolean allFriends, boolean ignoreSearch) throws GenbandException {
        List<GenbandContactDataObject> list = getList(allFriends, ignoreSearch);
        return list.get(i);
    }

    @Override
    public int getListSize(boolean allFriends, boolean ignoreSearch) throws GenbandException {
        List<GenbandContactDataObject> list = getList(allFriends, ignoreSearch);
        return list.size();

    }

    /**
     * Linear search of mFriendsAll for the first entry whose name equals displayName and whose
     * account id equals accountString. A null accountString or a null entry name never matches.
     * Returns null when the list is empty or nothing matches.
     */
    @Override
    public GenbandContactDataObject getContact(String displayName, String accountString) {
        GenbandContactDataObject contactObject = null;

        if (mFriendsAll == null || mFriendsAll.isEmpty()) {
            return contactObject;
        }
        int counter = 0;
        boolean found = false;
        // contactObject is reassigned on every pass, so it must be reset to null below when the
        // loop ends without a match; otherwise the last entry scanned would be returned.
        while (!found && counter < mFriendsAll.size()) {
            contactObject = mFriendsAll.get(counter);
            if (contactObject.getName() != null) {
                if (contactObject.getName().equals(displayName) && accountString != null
                        && contactObject.getAccountId().equals(accountString)) {
                    found = true;
                }
            }
            counter++;
        }
        if (!found) {
            contactObject = null;
        }

        return contactObject;
    }

    /**
     * Collects every mFriendsAll entry whose primary contact equals address exactly and whose
     * account id equals accountString. Returns null only if the list itself is null, and an empty
     * list when nothing matches.
     */
    @Override
    public List<GenbandContactDataObject> getContactByAddress(String address, String accountString) {
        if (mFriendsAll == null) {
            return null;
        }
        List<GenbandContactDataObject> result = new ArrayList<GenbandContactDataObject>();

        int counter = 0;
        while (counter < mFriendsAll.size()) {
            GenbandContactDataObject contactObject = mFriendsAll.get(counter);
            // A contact with a null primary contact never matches.
            if (contactObject.getPrimaryContact() != null && contactObject.getPrimaryContact().equals(address) && contactObject.getAccountId().equals(accountString)) {
                    result.add(contactObject);
            }
            counter++;
        }

        return result;
    }

    /**
     * Like getContactByAddress, but the address may match the primary contact, the business phone,
     * the fax, the home phone or the mobile number. A null address returns null instead of an
     * empty list.
     */
    @Override
    public List<GenbandContactDataObject> getContactByAddressAndPhone(String address, String accountString) {
        if (mFriendsAll == null) {
            return null;
        }
        if (address == null) {
            return null;
        }
        List<GenbandContactDataObject> result = new ArrayList<GenbandContactDataObject>();

        int counter = 0;
        while (counter < mFriendsAll.size()) {
            GenbandContactDataObject contactObject = mFriendsAll.get(counter);
            if (contactObject.getAccountId().equals(accountString) && (address.equals(contactObject.getPrimaryContact())
                    || address.equals(contactObject.getBusinessPhoneNumber())
                    || address.equals(contactObject.getFax()) || address.equals(contactObject.getHomePhoneNumber())
                    || address.equals(contactObject.getMobile()))) {
                    result.add(contactObject);
            }
            counter++;
        }

        return result;
    }

    /**
     * The synchronized block only guards creating and starting the worker thread. The call returns
     * at once, and failures are reported later through errorMessage and onDisplayMessage, not
     * thrown to the caller.
     */
    @Override
    public void addAddressBookEntry(final GenbandContactDataObject dataObject) throws GenbandException {
        synchronized (this) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    try {

                        boolean showUriDomain;
                        mNewFriends.clear();
                        // A null nickname makes getGenbandAccount return the primary account, so
                        // new entries always go to the primary account's address book.
                        Account genbandAcc = getGenbandAccount(null);
                        dataObject.setAccountId(genbandAcc.getNickname());
                        // A missing or empty display name is built as first name, a space, then
                        // last name.
                        if (dataObject.getName() == null || dataObject.getName().equals("")) {
                            dataObject.setName(dataObject.getFirstName() + " " + dataObject.getLastName());
                        }
                        // When ShowUriDomain is on, a primary contact without '@' gets the account
                        // domain appended. For example "1001" becomes "1001@" followed by the
                        // domain.
                        if (dataObject.getPrimaryContact() != null && !dataObject.getPrimaryContact().equals("")) {
                            showUriDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);
                            if (showUriDomain && !dataObject.getPrimaryContact().contains("@")) {
                                dataObject.setPrimaryContact(dataObject.getPrimaryContact() + "@"
                                        + genbandAcc.getDomain());
                            }
                        } else {
                            // With no primary contact, each later non-null number overwrites the
                            // earlier one, so the home number wins over the business number, which
                            // wins over the mobile number. An entry with mobile and home numbers
                            // gets the home number.
                            if (dataObject.getMobile() != null) {
                                dataObject.setPrimaryContact(dataObject.getMobile());
                            }
                            if (dataObject.getBusinessPhoneNumber() != null) {
                                dataObject.setPrimaryContact(dataObject.getBusinessPhoneNumber());
                            }
                            if (dataObject.getHomePhoneNumber() != null) {
                                dataObject.setPrimaryContact(dataObject.getHomePhoneNumber());
                            }
                        }
                        // A directory (eGab) entry saved here becomes an entry of the user's own
                        // address book, so its type is switched to ePab before upload.
                        if (dataObject.getType() == GenbandContactDataObject.ContactType.eGab) {
                            dataObject.setType(GenbandContactDataObject.ContactType.ePab);
                        }
                        // The server call comes first. If it throws, nothing local changes and
                        // only errorMessage is set.
                        AddressBookSopiClient.addAddressBookEntry(genbandAcc.getUserName() + "@" + genbandAcc.getDomain(),
                                genbandAcc.getPassword(), genbandAcc.getStr(EAccSetting.GenbandAccSopiServer),
                                dataObject, httpUserAgent, ignoreSopiCertVerify);

                        //Init subscription for this contact
                        initSubscription(dataObject);
                        // contains uses the object's equals, so an object already in the list is
                        // not added twice. The sort keeps the master list ordered for later
                        // lookups and clones.
                        synchronized (mPabAllContactSync) {
                            if (!mPabAllContactSync.contains(dataObject)) {
                                mPabAllContactSync.add(dataObject);
                            }
                            Collections.sort(mPabAllContactSync);
                        }

                        mNewFriends.add(dataObject);
                        errorMessage = null;
                    } catch(GenbandException e) {
                        errorMessage = e.getMessage();
                        Log.e(LOG_TAG, "Adding data is failed. " + errorMessage);
                    }

                    // Runs on the main thread. It shows any error, applies mNewFriends to the UI
                    // lists and notifies observers. After a failure mNewFriends is empty, so
                    // friendsContactListUpdated only re-sorts and refilters.
                    Threading.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {

                            if (errorMessage != null) {
                                fireOnDisplayMessage(Utils.getResourceString("tSaveContactErrorTitle"), errorMessage);
                                errorMessage = null;
                            }

                            // Holding the synchronized list's own monitor blocks its other
                            // operations while friendsContactListUpdated iterates over it.
                            synchronized (mNewFriends) {
                                friendsContactListUpdated(mNewFriends, null, null);
                            }
                            fireOnFriendsContactListUpdated();
                        }
                    });
                }
            };

            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Same threading as addAddressBookEntry. The entry is located on the server and in the master
     * list by its old name addressBookEntryName, and the account comes from dataObject.
     */
    @Override
    public void modifyAddressBookEntryService(final String addressBookEntryName,
            final GenbandContactDataObject dataObject) throws GenbandException {

        synchronized (this) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    try {
                        mModified.clear();
                        String accountId = dataObject.getAccountId();
                        Account genbandAcc = getGenbandAccount(accountId);

                        AddressBookSopiClient.modifyAddressBookEntryService(
                                genbandAcc.getUserName() + "@" + genbandAcc.getDomain(),
                                genbandAcc.getPassword(), genbandAcc.getStr(EAccSetting.GenbandAccSopiServer),
                                addressBookEntryName, dataObject, httpUserAgent, ignoreSopiCertVerify);

                        //If it is subscribed, end subscription

                        GenbandContactDataObject localDataObject = getPabContact(addressBookEntryName, accountId);
                        // If the primary contact changed, the old address's subscription ends and
                        // a new one starts if the entry is still a buddy. If it is unchanged, an
                        // existing subscription carries over while the entry stays a buddy, ends
                        // if it stopped being one, and starts if the entry only now became a
                        // buddy.
                        if (!localDataObject.getPrimaryContact().equals(dataObject.getPrimaryContact())) {
                            if (localDataObject.isBuddy() && localDataObject.isSubscribed()) {
                                endSubscription(localDataObject, false);
                            }
                            if (dataObject.isBuddy() && !dataObject.isSubscribed()) {
                                initSubscription(dataObject);
                            }
                        } else {
                            if (localDataObject.isBuddy() && localDataObject.isSubscribed()) {
                                if (dataObject.isBuddy()) {
                                    dataObject.setSubscribed(true);
                                } else {
                                    endSubscription(localDataObject, false);
                                    dataObject.setSubscribed(false);
                                }
                            } else {
                                if (dataObject.isBuddy() && !dataObject.isSubscribed()) {
                                    initSubscription(dataObject);
                                }
                            }
                        }

                        // Copies the new data into the master object in place, so every holder of
                        // that object sees it. The master object, not dataObject, is queued for
                        // the UI update.
                        localDataObject.clone(dataObject, true);
                        mModified.add(localDataObject);
                        // The name may have changed, and the list is sorted by the entries'
                        // natural order, so it is re-sorted.
                        synchronized (mPabAllContactSync) {
                            Collections.sort(mPabAllContactSync);
                        }

                        errorMessage = null;
                        // friendsContactListUpdated matches UI entries by name. The clones in
                        // mPabAll, mFriendsAll and mFriendsOnline still carry the old name, so
                        // each list's first match is renamed here, which lets the later update
                        // find and refresh it.
                        if (!addressBookEntryName.equals(localDataObject.getName())) {
                            Log.d(LOG_TAG,
                                    "Old name: " + addressBookEntryName + " new: " + localDataObject.getName());
                            for (GenbandContactDataObject contact : mPabAll) {
                                if (contact.getName().equals(addressBookEntryName)) {
                                    contact.setName(localDataObject.getName());
                                    break;
                                }
                            }

                            for (GenbandContactDataObject fContact : mFriendsAll) {
                                if (fContact.getName().equals(addressBookEntryName)) {
                                    fContact.setName(localDataObject.getName());
                                    break;
                                }
                            }

                            for (GenbandContactDataObject fContactOnline : mFriendsOnline) {
                                if (fContactOnline.getName().equals(addressBookEntryName)) {
                                    fContactOnline.setName(localDataObject.getName());
                                    break;
                                }
                            }
                        }
                    } catch(Exception e) {
                        errorMessage = e.getMessage();
                        Log.e(LOG_TAG, "Modifiying data is failed. " + errorMessage);
                    }
                    Threading.executeOnMainThread(new Runnable() {

                        @Override
                        public void run() {
                            if (errorMessage != null) {
                                fireOnDisplayMessage(Utils.getResourceString("tSaveContactErrorTitle"), errorMessage);
                                errorMessage = null;
                            }

                            synchronized (mModified) {
                                friendsContactListUpdated(null, mModified, null);
                            }
                            fireOnFriendsContactListUpdated();
                        }
                    });
                }
            };

            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Deletes on the server by entry name, then removes the local master entry if one exists. The
     * deletion is queued in mDeprecatedFriends only when a local entry was found.
     */
    @Override
    public void deleteAddressBookEntryService(final GenbandContactDataObject dataObject) throws GenbandException {
        synchronized (this) {
            Runnable runnable = new Runnable() {

                @Override
                public void run() {

                    try {
                        mDeprecatedFriends.clear();
                        String addressBookEntryName = dataObject.getName();
                        String accountId = dataObject.getAccountId();
                        Account genbandAcc = getGenbandAccount(accountId);

                        AddressBookSopiClient.deleteAddressBookEntryService(
                                genbandAcc.getUserName() + "@" + genbandAcc.getDomain(),
                                genbandAcc.getPassword(), genbandAcc.getStr(EAccSetting.GenbandAccSopiServer),
                                addressBookEntryName, httpUserAgent, ignoreSopiCertVerify);

                        GenbandContactDataObject contactForRemoving = getPabContact(addressBookEntryName, accountId);
                        if (contactForRemoving != null) {
                            synchronized (mPabAllContactSync) {
                                mPabAllContactSync.remove(contactForRemoving);
                            }

                            mDeprecatedFriends.add(dataObject);

                            // Ending a real subscription frees a slot. If the counter is then
                            // below the account's max-subscribers setting, the first buddy in
                            // master-list order that is not subscribed gets subscribed. For
                            // example, with a limit of 10 and a counter of 10, deleting one
                            // subscribed buddy drops it to 9, and the next unsubscribed buddy
                            // takes the slot.
                            if (contactForRemoving.isBuddy() && contactForRemoving.isSubscribed()) {

                                endSubscription(contactForRemoving, false);

                                if ((genbandAcc.getInt(EAccSetting.GenbandAccMaxSubscribers)) > presenceSubscriptionsCounter) {
                                    boolean found = false;
                                    int counter = 0;
                                    synchronized (mPabAllContactSync) {
                                        while (!found && counter < mPabAllContactSync.size()) {
                                            if (mPabAllContactSync.get(counter).isBuddy()) {
                                                if (!mPabAllContactSync.get(counter).isSubscribed()) {
                                                    initSubscription(mPabAllContactSync.get(counter));
                                                    found = true;
                                                }
                                            }
                                            counter++;
                                        }
                                    }
                                }
                            }
                        }

                        errorMessage = null;
                    } catch(GenbandException e) {
                        errorMessage = e.getMessage();
                        Log.e(LOG_TAG, "Removing data is failed. " + errorMessage);
                    }

                    Threading.executeOnMainThread(new Runnable() {

                        @Override
                        public void run() {
                            if (errorMessage != null) {
                                fireOnDisplayMessage(Utils.getResourceString("tSaveContactErrorTitle"), errorMessage);
                                errorMessage = null;
                            }

                            synchronized (mDeprecatedFriends) {
                                friendsContactListUpdated(null, null, mDeprecatedFriends);
                            }
                            fireOnFriendsContactListUpdated();
                        }
                    });
                }
            };

            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Returns without doing anything, PWA subscriptions included, when mFriendsAll is empty.
     * Otherwise a worker thread subscribes every buddy that is not XMPP and not yet subscribed,
     * while the calling thread starts PWA subscriptions for each account that has PWA enabled.
     */
    @Override
    public void subscribeFriendList() {
        if ((mFriendsAll == null) || (mFriendsAll.size() < 1)) {
            return;
        }

        synchronized (this) {
            final Runnable subscr = new Runnable() {

                @Override
                public void run() {
                    mPreventRefresh = true;
                    int counter = 0;

                    List<GenbandContactDataObject> toSubscribeList = new ArrayList<GenbandContactDataObject>();
                    // Works on a copy, because main-thread updates can add to or remove from
                    // mFriendsAll while this loop runs.
                    toSubscribeList.addAll(mFriendsAll);
                    for (GenbandContactDataObject contact : toSubscribeList) {
                        counter++;
                        if (contact.getType() != GenbandContactDataObject.ContactType.eXmpp) {
                            if (contact.isBuddy()) {
                                if (!contact.isSubscribed()) {
                                    if (initSubscription(contact)) {
                                        // counter counts every contact in the copy, not only
                                        // subscriptions. The thread therefore pauses 500 ms after
                                        // a subscription attempt only at positions 5, 10, 15 and
                                        // so on.
                                        if (counter % 5 == 0) {
                                            try {
                                                Thread.sleep(500);
                                            } catch (Exception e) {
                                            }
                                        }
                                    } else {
                                        Log.w(LOG_TAG, "Failed to subscribe friend: " + contact.getName());
                                    }
                                }
                            }
                        }
                    }
                    toSubscribeList.clear();
                    mPreventRefresh = false;
                    Log.d(LOG_TAG, "Done subscribe");
                }
            };
            Thread subscriptionThread = new Thread(subscr);
            subscriptionThread.start();
        }
        // Cleared on the calling thread right away, before the worker has subscribed anyone.
        mAllFriendsUnsubscribedInBackground = false;

        // subscribe to PWA servers
        List<Account> accounts = mAccountsCtrl.getAccountsWithEnabledPWA();
        for (Account acct : accounts) {
            mPresenceWatcherSubs.initPresenceWatcherSubscription(acct.getNickname(), acct.getUserName(), acct.getDomain());
        }
    }

    /**
     * Ends every subscribed contact with dueToBG passed through. Once one contact's account has a
     * non-blank presence list URI, the presence list subscription is also stopped, once. The
     * presence-watcher subscription is stopped last.
     */
    @Override
    public void unsubscribeFriendList(boolean dueToBG) {
        if ((mFriendsAll == null) || (mFriendsAll.size() < 1)) {
            return;
        }
        boolean toUnsubscribePresenceList = false;
        for (GenbandContactDataObject contact : mFriendsAll) {
            Account genbandAcc = null;
            // The account only decides whether a presence list exists, so lookups stop after the
            // first account that has one.
            if (!toUnsubscribePresenceList) {
                try {
                    genbandAcc = getGenbandAccount(contact.getAccountId());
                } catch(GenbandException e) {
                    Log.w(LOG_TAG, e.getMessage());
                }
                if (genbandAcc != null) {
                    String presList = genbandAcc.getStr(EAccSetting.GenbandPresenceListUri);
                    if ((presList != null) && (!presList.trim().equals(""))) {
                        toUnsubscribePresenceList = true;
                    }
                }
            }
            if (contact.isSubscribed()) {
                endSubscription(contact, dueToBG);
            }
        }
        mAllFriendsUnsubscribedInBackground = true;

        if (toUnsubscribePresenceList) {
            mSIPImManager.stopPresenceListSubscription(null, null, null, null);
        }

        // unsubscribe from PWA
        if (mPresenceWatcherSubs != null) {
            mPresenceWatcherSubs.stopPresenceWatcherSubscription();
        }
    }

    @Override
    public boolean getAllFriendsUnsubscribedInBackground() {
        return mAllFriendsUnsubscribedInBackground;
    }

    /**
     * A worker rebuilds the local buddy lists for all accounts. The main thread then swaps them
     * into the combined lists: it removes the previous local buddy objects by equals and adds the
     * new ones. For example, with 3 old and 4 new buddies, mFriendsAll loses the 3 and gains the
     * 4.
     */
    @Override
    public void reloadBuddyList() {
        if ((!mReloadBuddyListThreadrunning)) {
            Runnable runnable = new Runnable() {
                // Fields of this runnable, so the worker thread fills them and the main-thread
                // callback reads the same lists.
                List<GenbandContactDataObject> newbuddies = new ArrayList<GenbandContactDataObject>();
                List<GenbandContactDataObject> newbuddiesOnline = new ArrayList<GenbandContactDataObject>();

                @Override
                public void run() {
                    mReloadBuddyListThreadrunning = true;
                    for (final Account account : mAccountsCtrl.getAccounts()) {
                        reloadBuddyList(account, newbuddies, newbuddiesOnline);
                    }
                    Threading.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mReloadBuddyListThreadrunning = false;
                            mFriendsAll.removeAll(mLocalBuddiesAll);
                            mFriendsAll.addAll(newbuddies);
                            Collections.sort(mFriendsAll);
                            mLocalBuddiesAll = newbuddies;

                            mFriendsOnline.removeAll(mLocalBuddiesOnline);
                            mFriendsOnline.addAll(newbuddiesOnline);
                            Log.d(LOG_TAG, "Updating mFriendsOnline list. Depricated " + mLocalBuddiesOnline.size() + ", new added " + newbuddiesOnline.size());
                            Collections.sort(mFriendsOnline);
                            mLocalBuddiesOnline = newbuddiesOnline;

                            Log.d(LOG_TAG, "Online Buddies list changed. Current count: " + newbuddiesOnline.size());
                            updateFriendsSearched();
                            fireOnFriendsContactListUpdated();
                        }

                    });
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * Clears every friend list, removes each PAB entry's buddy from the buddy controller by
     * account and primary contact, and resets the load state and the subscription counter. It
     * sends no unsubscribe. The callers in this class end subscriptions before calling it.
     */
    @Override
    public void cleanFriendList() {
        mFriendsAll.clear();
        mFriendsOnline.clear();
        mFriendsSearchString = "";
        mFriendsSearchedAll.clear();
        mFriendsSearchedOnline.clear();
        mLocalBuddiesOnline.clear();
        mLocalBuddiesAll.clear();

        for (GenbandContactDataObject contact : mPabAll) {
            mBuddyCtrl.removeBuddy(contact.getAccountId(), contact.getPrimaryContact());
        }

        mPabAll.clear();
        synchronized (mPabAllContactSync) {
            mPabAllContactSync.clear();
        }

        mPabFriendsInitialised = false;
        presenceSubscriptionsCounter = 0;
        firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eUninitialised;
        fireOnFriendsContactListUpdated();
    }

    @Override
    public String getFriendsSearchString() {
        return mFriendsSearchString;
    }

    /**
     * Rebuilds the filtered lists at once but sends no observer notification.
     */
    @Override
    public void setFriendsSearchString(String search_string) {
        mFriendsSearchString = search_string;
        updateFriendsSearched();
    }

    @Override
    public int getDirectoryListSize() throws GenbandException {
        return mDirectorySearchData.size();
    }

    @Override
    public GenbandContactDataObject getDirectoryContactItem(int i) throws GenbandException {
        return mDirectorySearchData.get(i);
    }

    public GenbandContactDataObject getDirectoryContact(String displayName) throws GenbandException {
        return getDirectoryContactByKey(displayName);
    }

    /**
     * Records the text as the latest search. Non-empty text is searched on a new thread, and the
     * result is applied and announced only if the text is still current. For example, when "an" is
     * followed quickly by "ann", a late result for "an" is dropped. Empty or null text clears the
     * results synchronously and notifies observers.
     */
    @Override
    public void setDirectorySearchString(final String search_string) {
        mDirectorySearchString = search_string;
        if ((search_string != null) && (!search_string.equals(""))) {
            Runnable runnableDirSearch = new Runnable() {

                @Override
                public void run() {

                    try {
                        loadDirectoryContactData(search_string);
                        errorMessage = null;
                    } catch (GenbandException e) {
                        errorMessage = e.getMessage();
                        // Falls back to a generic message when the exception carries no text.
                        errorMessage = (errorMessage != null && !errorMessage.isEmpty()) ? errorMessage
                                : Utils.getResourceString("tDirectorySearchError");
                        Log.e(LOG_TAG, "Directory search has failed.", e);
                    }

                    Threading.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // TextUtils.equals also treats two nulls as equal, so this compares
                            // the current search text with the one this thread searched for.
                            if (TextUtils.equals(mDirectorySearchString, search_string)) {
                                fireOnDirectoryContactListUpdated();
                            }
                        }
                    });
                }
            };

            Thread thrDirSearch = new Thread(runnableDirSearch);
            thrDirSearch.start();

        } else {
            mDirectorySearchData = new ArrayList<GenbandContactDataObject>();
            fireOnDirectoryContactListUpdated();
        }
    }

    public int removeNonPabContactsByAddress(String address, String account) throws GenbandException {
        return 0;
    }

    @Override
    public boolean isFirstLoadingFriends() {
        return (firstLoadingFriendsStatus == FirstLoadingFriendsStatusType.eInProgress);
    }

    @Override
    public boolean areFriendsLoaded() {
        return mPabFriendsInitialised;
    }

    /**
     * Returns the pending error once and clears it, so a second call returns null.
     */
    @Override
    public String getAndEraseErrorMessage() {
        String retErrorMessage = errorMessage;
        errorMessage = null;
        return retErrorMessage;
    }

    /**
     * On LoggedIn, the PAB enable flag is read from the primary account. If that account is
     * missing, the previous flag value stays.
     */
    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
        provisioningLoginState = loginState;
        if (loginState == EProvisioningLoginState.LoggedIn) {
            try {
                Account genbandAcc = getGenbandAccount(null);
                mFriendsEnabled = genbandAcc.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);

            } catch(GenbandException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBuddyListUpdated() {
        reloadBuddyList();
    }

    /**
     * Keeps mLocalBuddiesOnline and mFriendsOnline in step with a buddy's presence, matched by
     * primary contact. A buddy not known locally is fetched from the buddy controller and added to
     * all four local and combined lists.
     */
    @Override
    public void onBuddyPresenceChanged(Presence aPresence) {
        Log.d(LOG_TAG, "onBuddyPresenceChanged status: address:" + aPresence.getAddress()
                + " status:" + aPresence.getStatus().toString());

        boolean fGuiUpdateNeeded = false;

        if (aPresence.isStatusOffline()) {
            //remove buddy from the online lists if it is there
            for (GenbandContactDataObject bdyObj : mLocalBuddiesOnline) {
                if (bdyObj.getPrimaryContact() != null && bdyObj.getPrimaryContact().equals(aPresence.getAddress())) {
                    // Removing while a for-each runs is only safe because of the break right after
                    // it. Going on with the loop would make the iterator throw.
                    mLocalBuddiesOnline.remove(bdyObj);
                    mFriendsOnline.remove(bdyObj);
                    fGuiUpdateNeeded = true;
                    break;
                }
            }
        } else {
            //check if buddy in online list and do nothing if so
            boolean found = false;
            for (GenbandContactDataObject bdyObj : mLocalBuddiesOnline) {
                if (bdyObj.getPrimaryContact() != null && bdyObj.getPrimaryContact().equals(aPresence.getAddress())) {
                    found = true;
                    break;
                }
            }

            //if not add buddy to online list
            if (!found) {
                found = false;
                // A known but offline local buddy is moved into the online lists, and
                // mFriendsOnline is re-sorted to keep its order.
                for (GenbandContactDataObject bdyObj : mLocalBuddiesAll) {
                    if (bdyObj.getPrimaryContact() != null && bdyObj.getPrimaryContact().equals(aPresence.getAddress())) {
                        mLocalBuddiesOnline.add(bdyObj);
                        mFriendsOnline.add(bdyObj);
                        Collections.sort(mFriendsOnline);
                        fGuiUpdateNeeded = true;
                        found = true;
                        break;
                    }
                }
                //if not add it to the all list too
                if (!found) {
                    // A buddy that the buddy controller does not know either is ignored.
                    IBuddy tBuddy = mBuddyCtrl.getBuddy(aPresence.getAddress(), aPresence.getAccountId());
                    if (tBuddy == null) {
                        return;
                    }
                    GenbandContactDataObject newContactData = null;
                    if (mAccountsCtrl.getAccount(aPresence.getAccountId()).getType() == EAccountType.Sip) {
                        SipBuddy sipBuddy = (SipBuddy) tBuddy;
                        newContactData = GenbandContactDataConversion.getDataObject(sipBuddy);
                    } else
                    if (mAccountsCtrl.getAccount(aPresence.getAccountId()).getType() == EAccountType.Xmpp) {
                        XmppBuddy xmppBuddy = (XmppBuddy) tBuddy;
                        newContactData = GenbandContactDataConversion.getDataObject(xmppBuddy);
                    }
                    mLocalBuddiesOnline.add(newContactData);
                    mFriendsOnline.add(newContactData);
                    mFriendsAll.add(newContactData);
                    mLocalBuddiesAll.add(newContactData);
                    Collections.sort(mFriendsOnline);
                    Collections.sort(mFriendsAll);
                    fGuiUpdateNeeded = true;
                }
            }
        }

        if (fGuiUpdateNeeded) {
            fireOnFriendsContactListUpdated();
        }
    }

    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {

    }

    /**
     * Any settings change re-reads the PAB enable flag and the certificate flag from the primary
     * account. With PAB disabled, PAB subscriptions end and all friend lists are cleared.
     * Observers are notified in every case.
     */
    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        try {
            Account genbandAcc = getGenbandAccount(null);
            mFriendsEnabled = genbandAcc.getBool(EAccSetting.GenbandAccEnablePersonalAddressBook);
            ignoreSopiCertVerify = genbandAcc.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);
        } catch(GenbandException e) {
            e.printStackTrace();
        }

        if (!mFriendsEnabled) {
            unsubscribePabFromFriendList();
            cleanFriendList();
        }

        fireOnFriendsContactListUpdated();
    }

    /**
     * Reacts only to the primary account. A SIP registration while provisioning is logged in drops
     * the stored PAB data and resets the load state, so the next address-book change does a full
     * initial load. Disabled or Unregistered ends that account's subscriptions and then clears all
     * friend lists.
     */
    @Override
    public void onAccountStatusChanged(Account acc, EAccountStatus accountStatus, int arg2, String arg3) {
        try {
            if (mAccountsCtrl.isPrimaryAccount(acc)) {
                if (accountStatus == EAccountStatus.Registered && (provisioningLoginState == EProvisioningLoginState.LoggedIn)) {
                    if (acc.getType() == EAccountType.Sip) {

                        Log.d(LOG_TAG, "Account registered!");
                        //remove all stored data
                        synchronized (mPabAllContactSync) {
                            mPabAllContactSync.clear();

                        }
                        mPabFriendsInitialised = false;
                        firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eUninitialised;
                        ignoreSopiCertVerify = acc.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);

                    }
                } else
                if (accountStatus == EAccountStatus.Disabled || accountStatus == EAccountStatus.Unregistered) {
                    unsubscribeFromFriendList(acc);
                    cleanFriendList();
                }
            }
        } catch(Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Looks up contacts by address among the master PAB entries first, falling back to
     * mFriendsAll. Each buddy whose status differs gets the new status, and the changed entries
     * are then applied as modifications.
     */
    @Override
    public void onPresenceStatusChanged(Account acc, String address, Presence.EPresenceStatus presenceStatus, String presenceNote) {
        Log.d(LOG_TAG, "onPresenceStatusChanged entered. aRemoteAddress is " + address
                + ". aNewPresenceStatus is " + presenceStatus);

        List<GenbandContactDataObject> modified = new ArrayList<GenbandContactDataObject>();

        // Events with no account are ignored.
        if (acc != null) {
            List<GenbandContactDataObject> dataObjects = getPabContactByAddress(address, acc.getNickname());

            if (dataObjects.size() == 0) {
                dataObjects = getContactByAddress(address, acc.getNickname());
            }

            for (GenbandContactDataObject dataObject : dataObjects) {
                if (dataObject == null) {
                    continue;
                }
                if (dataObject.isBuddy()) {
                    // Entries without a Presence object, such as buddies not yet subscribed, are
                    // skipped.
                    if (!dataObject.isBuddy() || dataObject.getPresence() == null) {
                        Log.d(LOG_TAG, "dataObject  is not Buddy or its presence status is null!");
                        continue;
                    }
                    Log.d(LOG_TAG, "dataObject presence is "
                            + dataObject.getPresence().getStatus().toString());

                    if (!dataObject.getPresence().getStatus().equals(presenceStatus)) {
                        dataObject.getPresence().setStatus(presenceStatus);
                        modified.add(dataObject);
                    }
                }
            }

            Log.d(LOG_TAG, "onPresenceStatusChanged finished. Modified " + modified.size() + " elements!");

            if (!modified.isEmpty()) {
                // The changed objects are usually master entries. friendsContactListUpdated finds
                // their UI clones by name and copies the new presence into them, which also moves
                // them in or out of mFriendsOnline.
                friendsContactListUpdated(null, modified, null);
                if (!mPreventRefresh) {
                    fireOnFriendsContactListUpdated();
                } else {
                    Log.d(LOG_TAG, "Skipping UI update.");
                }
            }
        }
    }

    /**
     * Runs only when PAB is enabled. It stops any running batch subscription, then starts a load
     * thread unless one is already running, in which case this event is dropped. The first ever
     * load marks the status eInProgress.
     */
    @Override
    public void onAddressBookChanged(int aVersion, final String nickName) {
        if (mFriendsEnabled) {
            mBatchSubscribeToStop = true; //Stop batch subscription
            synchronized (this) {
                if (runningLoadingFriendsContactDataThread == null) {
                    if (firstLoadingFriendsStatus == FirstLoadingFriendsStatusType.eUninitialised) {
                        firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eInProgress;
                    }

                    Runnable runnManagFriends = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A missing account ends the load silently without a toast. A
                                // server failure shows a toast, and the main-thread callback below
                                // still runs.
                                loadFriendContactData(nickName);
                            } catch (GenbandException e) {
                                Threading.executeOnMainThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext, Utils.getResourceString("tReloadGenbandAddressBookFailed"), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }

                            //This method will be executed even when the loading data failed
                            Threading.executeOnMainThread(new Runnable() {

                                @Override
                                public void run() {

                                    // Clearing the thread reference on the main thread lets the
                                    // next change event start a new load.
                                    runningLoadingFriendsContactDataThread = null;
                                    if (firstLoadingFriendsStatus == FirstLoadingFriendsStatusType.eInProgress) {
                                        firstLoadingFriendsStatus = FirstLoadingFriendsStatusType.eFinished;
                                    }

                                    // The first finished load, even a failed one, builds the lists
                                    // from scratch. Later loads apply only the diff that
                                    // loadFriendContactData left in the three *Loaded lists.
                                    if (!mPabFriendsInitialised) {
                                        mPabFriendsInitialised = true;
                                        friendContactListInitialised();
                                    } else {
                                        friendsContactListUpdated(mNewFriendsLoaded, mModifiedLoaded, mDeprecatedFriendsLoaded);
                                    }
                                    fireOnFriendsContactListUpdated();
                                }
                            });

                            // The batch runs on the load thread after the callback is posted, so
                            // the UI can show the list before subscriptions finish. A new change
                            // event sets mBatchSubscribeToStop and ends the loop early.
                            if (!mBatchSubscribeToStop && (mFriendsToSubscribe != null) && (mFriendsToSubscribe.size() > 0)) {
                                Log.d(LOG_TAG, "Number of friends to subscribe: " + mFriendsToSubscribe.size());
                                mPreventRefresh = true;
                                int counter = 0;
                                // A HashSet has no defined iteration order, so contacts are
                                // subscribed in no particular order. As in subscribeFriendList,
                                // the thread pauses 500 ms at every fifth position when that
                                // attempt returned true.
                                for (GenbandContactDataObject anObj : mFriendsToSubscribe) {
                                    counter++;
                                    if (mBatchSubscribeToStop) {
                                        break;
                                    }
                                    if (initSubscription(anObj)) {
                                        if (counter % 5 == 0) {
                                            try {
                                                Thread.sleep(500);
                                            } catch (Exception e) {

                                            }
                                        }
                                    } else {
                                        Log.w(LOG_TAG, "Failed to subscribe friend: " + anObj.getName());
                                    }
                                }
                                mPreventRefresh = false;
                                mFriendsToSubscribe = null;
                                Log.d(LOG_TAG, "Done subscribe");
                            }
                            mAllFriendsUnsubscribedInBackground = false;
                        }
                    };

                    runningLoadingFriendsContactDataThread = new Thread(runnManagFriends);
                    runningLoadingFriendsContactDataThread.start();

                }
            }
        }
    }

    /**
     * Returns the first directory result whose name equals displayName. An empty result list gives
     * null, but a non-empty list with no match throws GenbandException.
     */
    private GenbandContactDataObject getDirectoryContactByKey(String displayName)
            throws GenbandException {
        GenbandContactDataObject contactObject = null;

        if (mDirectorySearchData == null || mDirectorySearchData.isEmpty()) {
            return contactObject;
        }
        int counter = 0;
        boolean found = false;

        synchronized (mDirectorySearchData) {
            while (!found && counter < mDirectorySearchData.size()) {
                contactObject = mDirectorySearchData.get(counter);
                if (contactObject.getName().equals(displayName)) {
                    found = true;
                }
                counter++;
            }
        }

        if (!found) {
            throw new GenbandException("Directory contact with nick name " + displayName
                    + " is not found.");
        }

        return contactObject;
    }

    /**
     * Appends to the first list each entry of the second list whose name is not already in the
     * first. Matches are checked only against the first list's original entries, so duplicates
     * inside the second list are kept. For example, [A,B] merged with [B,C,C] becomes [A,B,C,C].
     */
    private void addOnlyDifferentlyItems(
            List<GenbandContactDataObject> searchGABByNameRange,
            List<GenbandContactDataObject> searchGABByPhoneNumberRange) {
        List<GenbandContactDataObject> forAddingContactDataObjects = new ArrayList<GenbandContactDataObject>();
        for (GenbandContactDataObject forAddingContactDataObject : searchGABByPhoneNumberRange) {
            boolean allreadyMember = false;
            Iterator<GenbandContactDataObject> iteratorNewDirectorySearchData = searchGABByNameRange.iterator();
            while(iteratorNewDirectorySearchData.hasNext() && !allreadyMember) {
                GenbandContactDataObject contactDataObject = iteratorNewDirectorySearchData.next();
                if (forAddingContactDataObject.getName().equals(contactDataObject.getName())) {
                    allreadyMember = true;
                }
            }

            if (!allreadyMember) {
                forAddingContactDataObjects.add(forAddingContactDataObject);
            }
        }

        // Additions wait until the loop ends, so later candidates are compared only with the first
        // list's original entries.
        searchGABByNameRange.addAll(forAddingContactDataObjects);
    }

    /**
     * Runs a name search, then merges phone-number and user-name searches in that order, removing
     * duplicates by name. The merged list is sorted and stored only if this text is still the
     * latest search. If any server call throws, the previous results stay.
     */
    private void loadDirectoryContactData(String search_string) throws GenbandException {
        List<GenbandContactDataObject> newDirectorySearchData = null;

        Account genbandAcc = getGenbandAccount(null);

        if (!TextUtils.isEmpty(search_string)) {
            Log.i(LOG_TAG, "SearchDirectory: " + genbandAcc.getUserName() + "@" + genbandAcc.getDomain()
                    + " " + genbandAcc.getStr(EAccSetting.GenbandAccSopiServer));

            newDirectorySearchData = AddressBookSopiClient.searchGABByNameRange(
                    genbandAcc.getUserName() + "@" + genbandAcc.getDomain(),
                    genbandAcc.getPassword(), genbandAcc.getStr(EAccSetting.GenbandAccSopiServer),
                    search_string, httpUserAgent, ignoreSopiCertVerify, genbandAcc.getNickname());

            addOnlyDifferentlyItems(
                    newDirectorySearchData,
                    AddressBookSopiClient.searchGABByPhoneNumberRange(
                            genbandAcc.getUserName() + "@" + genbandAcc.getDomain(),
                            genbandAcc.getPassword(), genbandAcc.getStr(EAccSetting.GenbandAccSopiServer),
                            search_string, httpUserAgent, ignoreSopiCertVerify, genbandAcc.getNickname()));

            addOnlyDifferentlyItems(newDirectorySearchData,
                    AddressBookSopiClient.searchGABByUserNameRange(
                            genbandAcc.getUserName() + "@" + genbandAcc.getDomain(),
                            genbandAcc.getPassword(), genbandAcc.getStr(EAccSetting.GenbandAccSopiServer),
                            search_string, httpUserAgent, ignoreSopiCertVerify, genbandAcc.getNickname()));
        } else {
            Log.w(LOG_TAG, " Search text doesn't exist or is empty!");
        }

        if (TextUtils.equals(mDirectorySearchString, search_string)) {
            Collections.sort(newDirectorySearchData);
            mDirectorySearchData = newDirectorySearchData;
        }
    }

    @Override
    public void reSortFriends() {
    }

    private void cleanFriendSearchData() {
        mFriendsSearchedAll.clear();
        mFriendsSearchedOnline.clear();
    }

    /**
     * Case-insensitive substring match on first name, last name or display name, with null fields
     * skipped. For example, the filter "team" matches the display name "Sales Team".
     */
    private boolean isMatchingSearchedFilter(GenbandContactDataObject fcontact) {
        return (fcontact.getFirstName() != null && fcontact.getFirstName().toLowerCase().contains(mFriendsSearchString.toLowerCase()))
            || (fcontact.getLastName() != null && fcontact.getLastName().toLowerCase().contains(mFriendsSearchString.toLowerCase()))
            || (fcontact.getName() != null && fcontact.getName().toLowerCase().contains(mFriendsSearchString.toLowerCase())); 
    }

    /**
     * Rebuilds both filtered lists from mFriendsAll. The online subset needs a non-null presence
     * that is not offline. With an empty filter both stay empty, and getList serves the unfiltered
     * lists instead.
     */
    private void updateFriendsSearched() {
        cleanFriendSearchData();
        if ((mFriendsSearchString != null) && (!mFriendsSearchString.equals(""))) {
            for(GenbandContactDataObject contact : mFriendsAll){
                if(isMatchingSearchedFilter(contact)){
                    mFriendsSearchedAll.add(contact);
                    if((contact.getPresence() != null) && (!contact.getPresence().isStatusOffline())) {
                        mFriendsSearchedOnline.add(contact);
                    }
                }
            }
        }
    }

    /**
     * Ends subscriptions for the UI clones in mPabAll, passing dueToBG as false.
     */
    private void unsubscribePabFromFriendList() {
        if ((mPabAll == null) || (mPabAll.size() < 1)) {
            return;
        }
        for (GenbandContactDataObject contact : mPabAll) {
            if (contact.isSubscribed()) {
                endSubscription(contact, false);
            }
        }
    }

    
    /**
     * Ends only the subscribed buddies that belong to acc.
     */
    private void unsubscribeFromFriendList(Account acc){  
        if((mFriendsAll == null) || (mFriendsAll.size() < 1)) { 
            return;
        } 
        
        for(GenbandContactDataObject contact : mFriendsAll) { 
            if (contact.getAccountId().equals(acc.getNickname()) && contact.isBuddy() && contact.isSubscribed()) {
                endSubscription(contact, false);
            }
        }
    }
    
    
    /**
     * Same match as getContactByAddress, but over the master list and under its lock, so it
     * returns master objects that a caller may change in place.
     */
    private List<GenbandContactDataObject> getPabContactByAddress(String address, String accountString) {
        if (mPabAllContactSync == null) {
            return null;
        }

        List<GenbandContactDataObject> result = new ArrayList<GenbandContactDataObject>();

        synchronized (mPabAllContactSync) {
            for (GenbandContactDataObject contactObject : mPabAllContactSync) {
                if (contactObject.getPrimaryContact() != null && contactObject.getPrimaryContact().equals(address) && contactObject.getAccountId().equals(accountString)) {
                    result.add(contactObject);
                }
            }
        }

        return result;
    }

    /**
     * Returns the master object itself, not a clone. Modify and delete rely on that to update or
     * remove the stored entry. A null accountString or an empty list gives null.
     */
    private GenbandContactDataObject getPabContact(String displayName, String accountString) {
        if (mPabAllContactSync == null || mPabAllContactSync.isEmpty()) {
            return null;
        }
        int counter = 0;
        boolean found = false;
        GenbandContactDataObject contactObject = null;

        synchronized (mPabAllContactSync) {
            while (!found && counter < mPabAllContactSync.size()) {
                contactObject = mPabAllContactSync.get(counter);
                if (contactObject.getName() != null) {
                    if (contactObject.getName().equals(displayName) && accountString != null
                            && contactObject.getAccountId().equals(accountString)) {
                        found = true;
                    }
                }
                counter++;
            }
        }

        if (!found) {
            contactObject = null;
        }

        return contactObject;
    }

    /**
     * With a non-empty filter and ignoreSearch false, returns the filtered all or online list.
     * Otherwise it returns the unfiltered one. For example, with the filter "a" set,
     * getList(false, true) returns mFriendsOnline.
     */
    private List<GenbandContactDataObject> getList(boolean allFriends, boolean ignoreSearch) {
        if (!ignoreSearch && (mFriendsSearchString != null) && (!mFriendsSearchString.equals(""))) {
            return allFriends ? mFriendsSearchedAll : mFriendsSearchedOnline;
        } else {
            return allFriends ? mFriendsAll : mFriendsOnline;
        }
    }

    /**
     * mPabAll becomes clones of the master list, so the UI lists hold objects that background
     * threads do not change directly. The local buddies are then rebuilt for every account, and
     * new sorted combined lists replace mFriendsAll and mFriendsOnline.
     */
    private void friendContactListInitialised() {
        List<GenbandContactDataObject> newList = new ArrayList<GenbandContactDataObject>();
        List<GenbandContactDataObject> newListOnline = new ArrayList<GenbandContactDataObject>();

        mPabAll.clear();
        cloneList(mPabAll);
        for (GenbandContactDataObject fobj : mPabAll) {
            if (fobj.isBuddy() && fobj.getPresence() != null && !fobj.getPresence().isStatusOffline()) {
                newListOnline.add(fobj);
            }
        }

        newList.addAll(mPabAll);

        mLocalBuddiesAll.clear();
        mLocalBuddiesOnline.clear();
        for (final Account account : mAccountsCtrl.getAccounts()) {
            reloadBuddyList(account, mLocalBuddiesAll, mLocalBuddiesOnline);
        }

        for (GenbandContactDataObject lobj : mLocalBuddiesAll) {
            newList.add(lobj);
        }

        Collections.sort(newList);
        mFriendsAll = newList;

        newListOnline.addAll(mLocalBuddiesOnline);
        Collections.sort(newListOnline);
        mFriendsOnline = newListOnline;

        updateFriendsSearched();
        Log.d(LOG_TAG, "Frieds list initialised. Size = " + mFriendsAll.size() + ", online: " + mFriendsOnline.size());
    }

    // newadded, modified and deleted mPabAll list elements
    private void friendsContactListUpdated(List<GenbandContactDataObject> newadded, List<GenbandContactDataObject> modified,
            List<GenbandContactDataObject> deleted) {
        // Applies deletions, then modifications, then additions to the UI lists, matching PAB
        // entries by name only. Both lists are sorted and the filtered views rebuilt at the end,
        // even when all three inputs are null or empty.
        Log.d(LOG_TAG, "Updating friends list...");
        if ((deleted != null) && (!deleted.isEmpty())) {
            Log.d(LOG_TAG, "Number of deleted: " + deleted.size());
            List<GenbandContactDataObject> todel = new ArrayList<GenbandContactDataObject>();
            for (GenbandContactDataObject delobj : deleted) {
                for (GenbandContactDataObject fobj : mPabAll) {
                    // Every ePab entry with the deleted name is removed, so two entries that share
                    // a name are removed together.
                    if (fobj.getType() == GenbandContactDataObject.ContactType.ePab && fobj.getName().equals(delobj.getName())) {
                        todel.add(fobj);
                        if (fobj.isBuddy() && fobj.getPresence() != null && !fobj.getPresence().isStatusOffline()) {
                            Log.d(LOG_TAG, "Removing contact with name " + fobj.getName() + " from the onlines!  mFriendsOnline.size=" + mFriendsOnline.size());
                            mFriendsOnline.remove(fobj);
                        }
                    }
                }
            }
            if (!todel.isEmpty()) {
                mPabAll.removeAll(todel);
                mFriendsAll.removeAll(todel);
            }
        }

        // A modification that makes an online buddy offline, or that drops its buddy status or
        // presence, removes it from mFriendsOnline. An offline buddy that becomes online is added
        // after the copy. An entry without a presence object keeps its online-list membership.
        if ((modified != null) && (!modified.isEmpty())) {
            Log.d(LOG_TAG, "Number of modified: " + modified.size());
            for (GenbandContactDataObject modobj : modified) {
                for (GenbandContactDataObject fobj : mPabAll) {
                    if (fobj.getType() == GenbandContactDataObject.ContactType.ePab && fobj.getName().equals(modobj.getName())) {
                        //Remove user from online list if he will be offline
                        boolean fAddToOnline = false;
                        if (fobj.isBuddy() && fobj.getPresence() != null) {
                            if (!fobj.getPresence().isStatusOffline()) {
                                if (modobj.isBuddy() && modobj.getPresence() != null) {
                                    if (modobj.getPresence().isStatusOffline()) {
                                        mFriendsOnline.remove(fobj);
                                    }
                                } else {
                                    mFriendsOnline.remove(fobj);
                                }
                            } else {
                                if (modobj.isBuddy() && modobj.getPresence() != null && !modobj.getPresence().isStatusOffline()) {
                                    fAddToOnline = true;
                                }
                            }
                        }

                        //Copy updated information to local object
                        fobj.clone(modobj, true);

                        if (fAddToOnline) {
                            Log.d(LOG_TAG, "Adding contact with name " + fobj.getName() + " to the onlines! mFriendsOnline.size="
                                    + mFriendsOnline.size());
                            // The contains check stops an entry that is already online from
                            // appearing twice.
                            if (!mFriendsOnline.contains(fobj)) {
                                mFriendsOnline.add(fobj);
                            }
                        }
                    }
                }
            }
        }

        if ((newadded != null) && (!newadded.isEmpty())) {
            Log.d(LOG_TAG, "Number of newadded: " + newadded.size());
            for (GenbandContactDataObject newobj : newadded) {
                // Each added entry is cloned, so the UI list never shares an object with
                // mNewFriends or the load lists, which are cleared and reused.
                GenbandContactDataObject temp = new GenbandContactDataObject();
                temp.clone(newobj, true);

                mPabAll.add(temp);
                mFriendsAll.add(temp);
                if (temp.isBuddy() && temp.getPresence() != null && !temp.getPresence().isStatusOffline()) {
                    Log.d(LOG_TAG, "Adding contact with name " + temp.getName() + " to the onlines! mFriendsOnline.size=" + mFriendsOnline.size());
                    mFriendsOnline.add(temp);
                }
            }
            // Clears mNewFriends after any non-empty addition batch, whichever list was passed in.
            mNewFriends.clear();
        }
        Collections.sort(mFriendsOnline);
        Collections.sort(mFriendsAll);
        updateFriendsSearched();
    }

    /**
     * Appends to the given lists, and never clears them, the buddies of this one account,
     * converted by the account type. A buddy counts as online when its converted presence is
     * non-null and not offline.
     */
    private void reloadBuddyList(Account account, List<GenbandContactDataObject> newbuddies, List<GenbandContactDataObject> newbuddiesOnline) {
        Log.d(LOG_TAG, "reloadBuddyList enteres...");
        for (IBuddy tBuddy : mBuddyCtrl.getListOfBuddies()) {
            if (tBuddy.getAccount().equals(account.getNickname())) {
                GenbandContactDataObject newContactData = null;

                if ((account.getType() == EAccountType.Sip)) {
                    SipBuddy sipBuddy = (SipBuddy) tBuddy;
                    newContactData = GenbandContactDataConversion.getDataObject(sipBuddy);
                } else {
                    if ((account.getType() == EAccountType.Xmpp)) {
                        XmppBuddy xmppBuddy = (XmppBuddy) tBuddy;
                        newContactData = GenbandContactDataConversion.getDataObject(xmppBuddy);
                    }
                }

                newbuddies.add(newContactData);

                if ((newContactData.getPresence() != null) && (!newContactData.getPresence().isStatusOffline())) {
                    newbuddiesOnline.add(newContactData);
                }
            }
        }
    }

    /**
     * Copies the master entries with clone(…, true) while holding the master list's lock, so a
     * load thread cannot replace the entries mid-copy.
     */
    private void cloneList(List<GenbandContactDataObject> clonedList){
        synchronized (mPabAllContactSync) {
            for(GenbandContactDataObject friendObj: mPabAllContactSync){
                GenbandContactDataObject newObj = new GenbandContactDataObject();
                newObj.clone(friendObj, true);

                clonedList.add(newObj);
            }
        }
    }

    /**
     * Returns the first entry of list that matches both name and account id. A null accountString
     * never matches. The load diff uses it to pair old and fresh entries.
     */
    private GenbandContactDataObject getContact(String displayName, String accountString,
            List<GenbandContactDataObject> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        GenbandContactDataObject contactObject = null;

        Iterator<GenbandContactDataObject> iter = list.iterator();
        while (iter.hasNext()) {
            contactObject = iter.next();
            if (contactObject.getName() != null && contactObject.getName().equals(displayName)
                    && accountString != null && contactObject.getAccountId().equals(accountString)) {
                return contactObject;
            }
        }
        return null;
    }

    /**
     * notifyObserver comes from the base class and hands this action to each attached observer.
     */
    private void fireOnFriendsContactListUpdated() {
        notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
            @Override
            public void execute(final IGenbandContactCtrlObserver observer) {
                observer.onFriendsContactListUpdated();
            }
        });
    }

    private void fireOnDirectoryContactListUpdated() {
        notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
            @Override
            public void execute(final IGenbandContactCtrlObserver observer) {
                observer.onDirectoryContactListUpdated();
            }
        });
    }

    private void fireOnDisplayMessage(final String title, final String message) {
        notifyObserver(new INotificationAction<IGenbandContactCtrlObserver>() {
            @Override
            public void execute(final IGenbandContactCtrlObserver observer) {
                observer.onDisplayMessage(title, message);
            }
        });
    }

    /**
     * A null or empty nickname selects the primary account. This method never returns null: an
     * unknown account throws GenbandException.
     */
    private Account getGenbandAccount(String accountNickname) throws GenbandException {
        Account genbandAcc;
        if (TextUtils.isEmpty(accountNickname)) {
             genbandAcc = mAccountsCtrl.getPrimaryAccount();
        } else {
            genbandAcc = mAccountsCtrl.getAccount(accountNickname);
        }

        if (genbandAcc == null) {
            throw new GenbandException("That account does not exist.");
        }
        return genbandAcc;
    }

    /**
     * Returns true only when a SIP subscribe request was attempted, whether or not it succeeded.
     * The batch loops use that value to pace their pauses. It returns false when the contact is
     * already subscribed, its account is missing or not registered, the stack is not initialized,
     * the account uses a presence list, the contact is not a buddy, the limit is reached, or an
     * exception occurs.
     */
    private boolean initSubscription(GenbandContactDataObject contact) {
        if (contact.isSubscribed()) {
            Log.d(LOG_TAG, "Already subscribed - " + contact.getDisplayName());
            return false;
        }

        Account genbandAcc;
        try {
            genbandAcc = getGenbandAccount(contact.getAccountId());
        } catch(GenbandException e) {
            Log.w(LOG_TAG, e.getMessage());
            return false;
        }
        if ((genbandAcc == null) || (genbandAcc.getAccountStatus() != EAccountStatus.Registered)) {
            Log.w(LOG_TAG, "initSubscription - account not registered");
            return false;
        }

        //Subscribe only once the stack is initialized
        if (!RegistrationManager.getInstance().isInitialized()) {
            Log.w(LOG_TAG, "initSubscription - stack not initialized");
            return false;
        }

        boolean realSub = true;
        Log.w(LOG_TAG, "initSubscription - " + genbandAcc.getStr(EAccSetting.GenbandPresenceListUri));
        if ((genbandAcc.getStr(EAccSetting.GenbandPresenceListUri) != null)
                && (!genbandAcc.getStr(EAccSetting.GenbandPresenceListUri).trim().equals(""))) {
            PRESENCE_LIST_ENABLED = true; //Enable this flag if at least one account has enabled GenbandPresenceList
            realSub = false;
        }

        /* If the presence list is used, only an offline presence object is attached to the contact
         * and no real subscription is sent.
         */
        if (contact.isBuddy()) {
            if (!contact.isSubscribed()) {
                // The limit is strict: with a max-subscribers setting of 3 and a counter of 3, no
                // new subscription starts. A setting of 0 blocks every subscription.
                if ((genbandAcc.getInt(EAccSetting.GenbandAccMaxSubscribers)) > (presenceSubscriptionsCounter)) {
                    try {
                        if (!PRESENCE_LIST_ENABLED || contact.getPresence() == null) {
                            Presence presence = new Presence(contact.getPrimaryContact(), genbandAcc);
                            presence.setStatus(Presence.EPresenceStatus.eOffline);
                            presence.setNickname(contact.getDisplayName());
                            presence.setSubscription(true);
                            contact.setPresence(presence);

                            // On an account with a presence list, the contact only gets an offline
                            // Presence and is marked subscribed. No SIP subscribe is sent, and the
                            // counter does not change.
                            if (!realSub) {
                                contact.setSubscribed(true);
                                return false;
                            }
                        }

                        // A successful request raises the counter and marks the contact. A refused
                        // one removes the Presence object again, so the contact looks
                        // unsubscribed.
                        if (mSIPImManager.Subscribe(genbandAcc.getNickname(), contact.getPrimaryContact())) {
                            presenceSubscriptionsCounter++;
                            contact.setSubscribed(true);
                        } else {
                            contact.setPresence(null);
                            contact.setSubscribed(false);
                        }
                        return true;
                    } catch(Exception e) {
                        Log.w(LOG_TAG, e.getMessage());
                    }
                }
            }
        }
        return false;
    }

    /**
     * Always marks the contact unsubscribed. Its Presence object is dropped unless its account
     * uses a presence list and the call comes from backgrounding. A SIP unsubscribe is sent only
     * when the account uses no presence list.
     */
    private void endSubscription(GenbandContactDataObject contact, boolean dueToBG) {
        Account genbandAcc = null;
        try {
            genbandAcc = getGenbandAccount(contact.getAccountId());
        } catch(GenbandException e) {
            Log.w(LOG_TAG, e.getMessage());
        }

        boolean realEndSub = true;
        if (genbandAcc != null) {
            if ((genbandAcc.getStr(EAccSetting.GenbandPresenceListUri) != null)
                    && (!genbandAcc.getStr(EAccSetting.GenbandPresenceListUri).trim().equals(""))) {
                realEndSub = false;
            }
        }
        Log.w(LOG_TAG, "endSubscription - " + realEndSub);

        if (realEndSub || (dueToBG == false)) {
            if ((contact.getPresence() != null) && contact.getPresence().isStatusOffline()) {
                mFriendsOnline.remove(contact);
            }
            contact.setPresence(null);
        }

        // Captured before the flag is cleared, so the counter drops only for a contact that was
        // subscribed. For example, a counter of 5 becomes 4 after a successful unsubscribe of a
        // subscribed contact and stays 5 otherwise.
        boolean wasSubscribed = contact.isSubscribed();
        contact.setSubscribed(false);

        if (realEndSub) {
            if (mSIPImManager.Unsubscribe(contact.getPrimaryContact())) {
                if (wasSubscribed) {
                    presenceSubscriptionsCounter--;
                }
                Log.d(LOG_TAG, "Unsubscribed : " + contact.getPrimaryContact());
            }
        }

    }

    /**
     * Tracks only the first load after a reset. Later loads leave it at eFinished until
     * cleanFriendList or a primary registration sets it back to eUninitialised.
     */
    private enum FirstLoadingFriendsStatusType {
        eUninitialised, //the loading process has not started
        eInProgress, //the loading process is in progress
        eFinished //the loading process finished
    }

    /**
     * Fetches the whole address book of the named account and sorts it, then starts a new
     * subscription queue. A missing account returns quietly. A server failure throws before any
     * state changes except mBatchSubscribeToStop, which then stays true.
     */
    private void loadFriendContactData(String nickName) throws GenbandException {
        Account genbandAcc;
        try {
            genbandAcc = getGenbandAccount(nickName);
        } catch(GenbandException e) {
            //it doesn't exist
            return;
        }

        mBatchSubscribeToStop = true;
        Log.i(LOG_TAG, "GetAddressBook: " + genbandAcc.getUserName() + "@" + genbandAcc.getDomain() + " " + genbandAcc.getStr(EAccSetting.GenbandAccSopiServer));
        List<GenbandContactDataObject> freshLoadedFriendsContact = AddressBookSopiClient.getAddressBook(genbandAcc.getUserName() + "@" + genbandAcc.getDomain(), genbandAcc.getPassword(),
                genbandAcc.getStr(EAccSetting.GenbandAccSopiServer), httpUserAgent, ignoreSopiCertVerify, genbandAcc);

        Log.d(LOG_TAG, "Friends contacts loaded. Size: " + freshLoadedFriendsContact.size());

        Collections.sort(freshLoadedFriendsContact);
        if (mFriendsToSubscribe != null) {
            mFriendsToSubscribe = null;
        }
        mFriendsToSubscribe = new HashSet<GenbandContactDataObject>();

        // On first load the fresh list becomes the master list, and every entry is queued for
        // subscription.
        if (!mPabFriendsInitialised) {
            synchronized (mPabAllContactSync) {
                Log.d(LOG_TAG, "PabFriends initializing!");
                mPabAllContactSync.clear();
                mPabAllContactSync.addAll(freshLoadedFriendsContact);
                for (GenbandContactDataObject friendObj : mPabAllContactSync) {
                    if (!mFriendsToSubscribe.contains(friendObj)) {
                        mFriendsToSubscribe.add(friendObj);
                    }
                }
            }
        } else {
            // Incremental load: old and fresh entries are paired by name and account. For example,
            // with old {A,B} and fresh {B',C}, A becomes deprecated, B' becomes modified only if
            // compareFull finds a difference, and C becomes new and is queued.
            mModifiedLoaded.clear();
            mNewFriendsLoaded.clear();
            mDeprecatedFriendsLoaded.clear();

            List<GenbandContactDataObject> section = new ArrayList<GenbandContactDataObject>();
            synchronized (mPabAllContactSync) {
                for (GenbandContactDataObject oldObj : mPabAllContactSync) {
                    GenbandContactDataObject tempObj = getContact(oldObj.getName(), oldObj.getAccountId(),
                            freshLoadedFriendsContact);
                    if (tempObj != null) {
                        // An entry that has just become a buddy is queued for subscription. One
                        // that stays a buddy keeps its old presence and subscribed flag, so it is
                        // not subscribed again.
                        if (tempObj.isBuddy()) {
                            if (!oldObj.isBuddy()) {
                                if (!mFriendsToSubscribe.contains(tempObj)) {
                                    mFriendsToSubscribe.add(tempObj);
                                }
                            } else {
                                tempObj.setPresence(oldObj.getPresence());
                                tempObj.setSubscribed(oldObj.isSubscribed());
                            }
                        }

                        section.add(tempObj);
                        if (tempObj.compareFull(oldObj) != 0) {
                            mModifiedLoaded.add(tempObj);
                        }
                    } else {
                        mDeprecatedFriendsLoaded.add(oldObj);
                    }
                }
            }

            for (GenbandContactDataObject freshObj : freshLoadedFriendsContact) {
                GenbandContactDataObject tempObj = getContact(freshObj.getName(), freshObj.getAccountId(), section);
                if (tempObj == null) {
                    mNewFriendsLoaded.add(freshObj);
                    if (!mFriendsToSubscribe.contains(freshObj)) {
                        mFriendsToSubscribe.add(freshObj);
                    }
                }
            }

            // The fresh objects replace the stored ones. Entries that stayed buddies carry their
            // presence and subscribed flag over.
            synchronized (mPabAllContactSync) {
                mPabAllContactSync.clear();
                mPabAllContactSync.addAll(freshLoadedFriendsContact);
            }
        }
        // Cleared only after a successful load, which lets the batch subscription in
        // onAddressBookChanged run.
        mBatchSubscribeToStop = false;
    }

    public boolean subscribeNativeNumbers(Map<Integer, List<PhoneNumber>> collectedContacts) throws GenbandException {
        return false;
    }

    public boolean isCommunityNumber(int cid) {
        return false;
    }

    /**
     * Collects the friend's numbers of the plain phone type, then the softphone numbers, then the
     * SIP address as an eSipAddress entry with subtype 0. It returns the subtype text of the first
     * entry whose number equals phone exactly, or "" when none matches.
     */
    @Override
    public String getPhoneTypeForGenbandFriend(String phone, GenbandContactDataObject dataObject) {
        String retType = "";
        ContactFullInfo phoneContactObj = GenbandContactDataConversion.getFriendsContactFullInfo(dataObject);
        ArrayList<PhoneNumber> allPhoneNumbers = new ArrayList<PhoneNumber>();

        for (PhoneNumber aPhoneNumber : phoneContactObj.getPhones()) {
            PhoneNumber tPhone = aPhoneNumber;
            if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber) {
                allPhoneNumbers.add(tPhone);
            }
        }

        for (PhoneNumber aSoftphones : phoneContactObj.getSoftphones()) {
            PhoneNumber tPhone = aSoftphones;
            allPhoneNumbers.add(tPhone);
        }

        if (!TextUtils.isEmpty(phoneContactObj.getSipAddress())) {
            PhoneNumber phoneNumber = new PhoneNumber();
            phoneNumber.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
            phoneNumber.setSubType(0);
            phoneNumber.setNumber(phoneContactObj.getSipAddress());
            allPhoneNumbers.add(phoneNumber);
        }

        for (int counter = 0; counter < allPhoneNumbers.size(); counter++) {
            PhoneNumber phoneTmp = allPhoneNumbers.get(counter);
            if (!TextUtils.isEmpty(phoneTmp.getNumber())) {
                if (phoneTmp.getNumber().equals(phone)) {
                    PhoneNumber phoneFromLog = allPhoneNumbers.get(counter);

                    retType = phoneFromLog.getSubTypeString();
                    break;
                }
            }
        }

        return retType;
    }

    @Override
    public void onPrimaryAccountChanged(Account acc) {
    }

    @Override
    public void onAccountChangedDeletedOrAdded(Account acc) {
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
    }

    @Override
    public void onVpnConnectionFailed(int arg0, String arg1) {
    }

    @Override
    public void onProvisioningError(ProvisioningError error) {
    }

    @Override
    public void onSubscriptionStartResult(int retCode) {
    }

    @Override
    public void onSubscriptionStopResult(int retCode) {
    }

    @Override
    public void onSubscriptionRequest() {
    }

    @Override
    public void onPresenceWatcherListChanged(int version, String account) {
    }

    @Override
    public void onBuddyRequestNumberChanged(int version, int arg1) {
    }
}

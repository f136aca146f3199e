package com.lanvino.common.controller.contact.discovery;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.DialPlanHelper;
import com.lanvino.common.controller.accounts.DialPlanHelper.DialPlan;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.discovery.ContactDiscoverySyncThread.Number;
import com.lanvino.common.controller.contact.local.ContactsObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

public class ContactDiscoveryController extends
        RCtrlBase<IContactDiscoveryCtrlObserver, IContactDiscoveryCtrlActions>
        implements
            IAccountsCtrlObserver,
            IContactDiscoveryCtrlActions,
            IContactDiscoveryCtrlObserver,
            ContactsObserver.ContactsChangeListener,
            IContactsCtrlObserver {

    private final String LOG_TAG = "ContactDiscoveryController";

    /*
     * Maps a contact id to its discovered number
     */
    private SparseArray<Number> mDiscovered;

    /*
     * Set of delta differences (to be synced). Holds contact ids and the delta type with the
     * associated number
     */
    private Set<ContactPair> mDelta;

    /*
     * The loading thread. Populates the mDelta and mContactsCache members
     */
    private ContactDiscoveryLoadingThread mLoadingThread;

    private boolean mIsLoadingScheduled = false; // indicates if the loading task should be
                                                 // executed again

    /*
     * The sync thread. Does the actual server requests and parses server answers.
     */
    private ContactDiscoverySyncThread mSyncThread;

    private boolean mIsSyncScheduled = true; // indicates if the sync task should be executed again

    /*
     * This is the last accessed contact cache and maps a number to a set of matched contact ids.
     * This is the main footprint of the DC and can be set to null to save memory
     */
    private Map<String, HashSet<Integer>> mContactsCache;

    /*
     * The contact content observer. Used to register and unregister from the content observer
     */
    private ContactsObserver mContactsObserver;

    private IController mController;
    private ISettingsCtrlActions mSettings;
    private IAccountsCtrlActions mAccounts;
    private Context mAppContext;

    /*
     * The discovery account. This is the account that offers discovery service.
     */
    private Account mDiscoveryAccount;

    /*
     * Lazily created object used for synchronization.
     */
    private Object mLock;

    /*
     * Holds the cookie received from the server. Reused for further communication.
     */
    private Header[] mCookies;

    /*
     * Indicates the current page and the remaining contacts to request.
     */
    private int mCurrentPage = -1, mRemainingContacts = -1;

    /*
     * Timer used to schedule automatic refresh of numbers
     */
    private Timer mRefresher;
    private TimerTask mScheduledRefresh;

    public enum ECommand {
        /* reloads local contact list */
        RELOAD_CONTACTS,
        /* synchronize delta with server */
        SYNCHRONIZE
    }

    /*
     * Defines the change type of a contact/phone number pair. These can be DELETE (the number was
     * deleted from the record), EDIT (the number was edited in the user's record, but had an older
     * version in the user's record) and ADD (an entire new phone number was added in the user's
     * record)
     */
    protected enum EDeltaType {
        DELETE,
        EDIT,
        ADD;

        @Override
        public String toString() {
            return name();
        }
    }

    /*
     * Attaches to the contacts and accounts controllers and the contacts content observer, then
     * initializes if discovery is enabled.
     */
    public ContactDiscoveryController(IController controller) {
        mAppContext = controller.getContext();
        mController = controller;
        mSettings = controller.getSettingsCtrl().getEvents();
        mAccounts = controller.getAccountsCtrl().getEvents();
        mContactsObserver = ContactsObserver.register(mAppContext);
        mController.getContactsCtrl().getObservable().attachObserver(this);
        mController.getAccountsCtrl().getObservable().attachObserver(this);
        mContactsObserver.addContactsChangeListener(this);
        // Initialization is skipped while disabled; enabling it later through an account change
        // calls initialize.
        if (isDiscoveryEnabled()) {
            initialize();
        }

    }

    /*
     * Check the local register to see if the consumer supports discovery
     */
    public boolean isDiscoveryEnabled() {
        return mSettings.getBool(ESetting.FeatureContactDiscovery);
    }

    /*
     * Prepares the working environment. Basically, starts the timer then executes a contact loading
     * task
     */
    public synchronized void initialize() {
        // The timer starts only when discovery is enabled; the stored results are still restored
        // either way.
        if (isDiscoveryEnabled()) {
            /*
             * Start the auto-refresh timer
             */
            startTimer();
        }
        if (readDiscoveredFromFile()) {
            Log.i(LOG_TAG, "Restored data from file");
        }
        runTask(ECommand.RELOAD_CONTACTS);
    }

    private void startTimer() {
        if (mSettings != null) {
            /*
             * Get the refresh delay
             */
            long refresh = mSettings.getLong(ESetting.ContactDiscoveryRefreshInterval);
            if (mRefresher != null) {
                mRefresher.cancel();
                mRefresher.purge();
            }
            if (mScheduledRefresh != null) {
                mScheduledRefresh.cancel();
            }
            /*
             * Create the refresh task
             */
            mScheduledRefresh = new TimerTask() {
                @Override
                public void run() {
                    Log.i(LOG_TAG, "Auto-refresh initiated");
                    // Auto-refresh is skipped while a batch is paging (page is not -1) so a paged
                    // exchange is not interrupted; the timer re-arms itself either way.
                    if (getCurrentPage() == -1) {
                        mIsSyncScheduled = false;
                        runTask(ECommand.SYNCHRONIZE);
                    } else {
                        Log.d(LOG_TAG, "Auto-refresh is disabled because the server is in batch mode");
                    }
                    // Each run schedules the next one, creating a new Timer and cancelling the old
                    // one, so only one refresh task is pending at a time.
                    startTimer();
                }
            };
            // Daemon timer, so a pending refresh does not keep the process alive.
            mRefresher = new Timer(true);
            // Example: a refresh interval of 60000 ms gives a first run after 61000 ms.
            mRefresher.schedule(mScheduledRefresh, refresh + 1000); // + 1 sec delay bias
        }
    }

    /*
     * Facade method to execute async tasks.
     */
    protected synchronized void runTask(ECommand command) {
        if (isDiscoveryEnabled()) {
            switch (command) {
                case RELOAD_CONTACTS: {
                    // Cancelling a live loader only marks a reload as pending; the new loader
                    // starts from onOperationCanceled or onSyncCompleted once the cancelled task
                    // reports back, so two loaders never run at once.
                    if (mLoadingThread != null && !mLoadingThread.isCancelled()) {
                        mIsLoadingScheduled = true;
                        mLoadingThread.cancel(true);
                        mLoadingThread = null;
                    } else if (!mIsLoadingScheduled) {
                        mLoadingThread = new ContactDiscoveryLoadingThread(this, mAppContext);
                        mLoadingThread.execute((Void)null);
                    }
                }
                    break;

                case SYNCHRONIZE: {
                    // Same handshake as loading: a running sync is cancelled and flagged, and a
                    // new sync starts only once mIsSyncScheduled has been cleared by a caller such
                    // as onSyncNeeded or the refresh timer.
                    if (mSyncThread != null && !mSyncThread.isCancelled()) {
                        mIsSyncScheduled = true;
                        mSyncThread.cancel(true);
                        mSyncThread = null;
                    } else if (!mIsSyncScheduled) {
                        mSyncThread = new ContactDiscoverySyncThread(this, mSettings);
                        mSyncThread.execute((Void)null);
                    }
                }
                    break;
            }
        }
    }

    /*
     * Obtains the lock instance lazily
     */
    protected synchronized Object getLock() {
        if (mLock == null) {
            mLock = new Object();
        }
        return mLock;
    }

    /*
     * Sets the contacts cache. The given map loses reference!
     * 
     * @param contacts
     */
    protected synchronized void setContactsCache(Map<String, HashSet<Integer>> contacts) {
        mContactsCache = contacts;
    }

    /*
     * Retrieves the mappings from number to contact
     */
    protected synchronized Map<String, HashSet<Integer>> getContactsCache() {
        return mContactsCache;
    }

    /*
     * Sets and retrieves the internal delta object. The given set loses its reference.
     * 
     * @param toBeProcessed
     */
    protected synchronized void setDelta(Set<ContactPair> toBeProcessed) {
        this.mDelta = toBeProcessed;
    }

    protected synchronized Set<ContactPair> getDelta() {
        return mDelta;
    }

    /**
     * Never returns null; an empty map is created on first access.
     */
    protected synchronized SparseArray<Number> getDiscovered() {
        if (mDiscovered == null) {
            mDiscovered = new SparseArray<ContactDiscoverySyncThread.Number>();
        }
        return mDiscovered;
    }

    protected synchronized void setDiscovered(SparseArray<Number> discovered) {
        mDiscovered = discovered;
    }

    /*
     * Sets the cookies received on the first response from the DS
     */
    protected synchronized void setCookies(Header[] cookies) {
        this.mCookies = cookies;
    }

    protected synchronized Header[] getCookies() {
        return mCookies;
    }

    /*
     * Returns the configured discovery account. If there is none, it returns null, but discovery
     * would be disabled
     */
    protected synchronized Account getAccount() {
        return mDiscoveryAccount;
    }

    /*
     * Checks if discovery should work and is enabled
     */
    protected synchronized void checkForDiscovery() {
        if (mAccounts != null && mSettings != null) {
            Account discoveryAcc = null;
            // The first account with discovery enabled becomes the discovery account; with none,
            // the feature setting is turned off.
            if (mAccounts.getAccountsSize() > 0) {
                for (Account acc : mAccounts.getAccounts()) {
                    if (acc.getBool(EAccSetting.CdEnabled)) {
                        discoveryAcc = acc;
                        break;
                    }
                }
            }
            mDiscoveryAccount = discoveryAcc;
            boolean isEnabled = false;
            if (mDiscoveryAccount != null) {
                isEnabled = mDiscoveryAccount.getBool(EAccSetting.CdEnabled);
            }
            mSettings.set(ESetting.FeatureContactDiscovery, isEnabled);
        }
    }

    /*
     * Retrieves and sets the current page. -1 means no batch request is in progress
     */
    protected synchronized int getCurrentPage() {
        return mCurrentPage;
    }

    protected synchronized void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
    }

    /*
     * Returns the number of contacts remaining to be synced
     */
    protected synchronized int getRemainingContacts() {
        return mRemainingContacts;
    }

    protected synchronized void setRemainingContacts(int remaining) {
        mRemainingContacts = remaining;
    }

    /*
     * Applies the dial plan of the discovery account
     * 
     * @param num
     */
    protected synchronized String applyDialPlan(String num) {
        // Null or blank numbers are returned unchanged; without a discovery account no dial plan
        // is applied.
        if (num != null && !num.trim().isEmpty()) {
            if (mDiscoveryAccount != null) {
                // we need to apply the dial plan here
                num = DialPlanHelper.applyDialPlan(num, mDiscoveryAccount);
            }
        }
        return num;
    }

    /*
     * Directly updates the collected numbers, as well as the delta, then writes the discovered
     * numbers to file
     * 
     * @param toAdd
     * 
     * @param toDelete
     * 
     * @param batchDelta
     */
    protected synchronized boolean mergeLists(Set<Number> toAdd, Set<Number> toDelete,
            Set<ContactPair> batchDelta, long revision) {
        boolean dirty = false;
        // All three sets, a non-negative revision and a loaded contacts cache are required;
        // otherwise nothing changes and false is returned.
        if (toAdd != null && toDelete != null && batchDelta != null && revision >= 0
                && mContactsCache != null) {
            /*
             * Deleting outdated contact/number mappings
             */
            mSettings.set(ESetting.ContactDiscoveryLocalRevision, revision);
            // Deletions run before additions, so a number present in both sets ends up discovered.
            for (Number num : toDelete) {
                // Server numbers map back to every local contact holding that number; numbers not
                // in the cache are ignored.
                Set<Integer> contacts = mContactsCache.get(num.num);
                if (contacts != null) {
                    for (int cid : contacts) {
                        getDiscovered().remove(cid);
                    }
                }
            }
            /*
             * Adding new or edited contact/number mappings
             */
            for (Number num : toAdd) {
                Set<Integer> contacts = mContactsCache.get(num.num);
                if (contacts != null) {
                    for (int cid : contacts) {
                        getDiscovered().put(cid, num);
                    }
                }
            }
            if (mDelta != null) {
                // Only the pairs sent in this batch leave the delta; pairs added by a concurrent
                // reload stay queued.
                mDelta.removeAll(batchDelta);
            }
            // The return value only reports whether the file write succeeded.
            dirty = writeDiscoveredToFile();
        }
        return dirty;
    }

    /*
     * read the discovered file from file and populate mDiscovered.
     */
    private synchronized boolean readDiscoveredFromFile() {
        try {
            Context context = mController.getContext();
            BufferedReader reader = new BufferedReader(new FileReader(new File(
                    context.getFilesDir(), "DiscoveryContacts.dsc")));
            String line = reader.readLine();
            List<String> lines = new ArrayList<String>();
            // Reading stops at the first blank line; the file holds groups of three lines: contact
            // id, number, aor.
            while (line != null && !line.trim().isEmpty()) {
                lines.add(line.trim());
                line = reader.readLine();
            }
            reader.close();
            // A truncated group throws, and the catch then returns false, although entries parsed
            // earlier stay in the discovered map.
            for (int i = 0; i < lines.size();) {
                int id = Integer.parseInt(lines.get(i++));
                String num = lines.get(i++);
                String aor = lines.get(i++);
                getDiscovered().put(id, new Number(num, aor));
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.w(LOG_TAG, "File not found");
            return false;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Something went wrong - ", e);
            return false;
        }
    }

    private synchronized void deleteFile() {
        try {
            mController.getContext().deleteFile("DiscoveryContacts.dsc"); // delete existing file
        } catch (Exception e) {
            Log.d(LOG_TAG, "Could not delete the storage file.", e);
        }
    }

    /*
     * write the discovered set to file (contact id, number, aor)
     */
    private synchronized boolean writeDiscoveredToFile() {
        try {
            // The old file is removed first; if the write then fails, no stored copy remains until
            // the next successful write.
            deleteFile();
            // new file
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < getDiscovered().size(); i++) {
                int id = getDiscovered().keyAt(i);
                Number num = getDiscovered().get(id);
                sb.append(id).append("\n").append(num.num).append("\n").append(num.aor).append("\n");
            }
            // The trim removes the trailing newline so the reader does not meet an empty last
            // line.
            String dataToSave = sb.toString().trim();
            FileOutputStream fos = mController.getContext()
                    .openFileOutput("DiscoveryContacts.dsc", Context.MODE_PRIVATE);
            fos.write(dataToSave.getBytes());
            fos.close();
            return true;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Error while writing to file - ", e);
            return false;
        }
    }

    @Override
    public boolean isDiscoveryContact(int contactId) {
        return getDiscoveryNumber(contactId) != null;
    }

    @Override
    public Number getDiscoveryNumber(int contactId) {
        return getDiscovered().get(contactId);
    }

    /**
     * Called when a task is cancelled, to start the run that was marked as pending when it was
     * cancelled.
     */
    protected void onOperationCanceled(AsyncTask<Void, Void, Boolean> op) {
        if (op instanceof ContactDiscoverySyncThread) {
            if (mIsSyncScheduled) {
                onSyncNeeded();
            }
        } else if (op instanceof ContactDiscoveryLoadingThread) {
            // A pending reload waits while a sync is also pending; onSyncCompleted later picks it
            // up with the same condition, so the two threads are not restarted together.
            if (mIsLoadingScheduled && !mIsSyncScheduled) {
                mIsLoadingScheduled = false;
                runTask(ECommand.RELOAD_CONTACTS);
            }
        }
    }

    @Override
    public synchronized void onSyncNeeded() {
        // No sync starts for an empty or not yet loaded delta.
        if (mDelta != null && mDelta.size() > 0) {
            mIsSyncScheduled = false;
            runTask(ECommand.SYNCHRONIZE);
        }
    }

    /*
     * Gets called either when we finish a sync cycle or we don't even run it
     */
    @Override
    public synchronized void onSyncCompleted() {
        int dsize = mDelta == null ? 0 : mDelta.size(), disize = mDiscovered == null ? 0
                : mDiscovered.size();
        // A pending reload takes priority over further paging, so the next sync works from a fresh
        // delta and contacts cache.
        if (mIsLoadingScheduled && !mIsSyncScheduled) {
            mIsLoadingScheduled = false;
            mIsSyncScheduled = false;
            runTask(ECommand.RELOAD_CONTACTS);
        } else if (mIsSyncScheduled && getRemainingContacts() == -1) {
            onSyncNeeded();
        } else if (getRemainingContacts() <= 0 && dsize <= 0) { // nothing left to sync
            setCurrentPage(-1);
            setRemainingContacts(-1);
            setCookies(null);
            Log.i(LOG_TAG, "Sync finished! Current delta: " + dsize + ", discovered: " + disize);
        } else { // there is still something left to sync
            mIsSyncScheduled = false;
            runTask(ECommand.SYNCHRONIZE);
        }
    }

    /*
     * Gets called when an account is deleted or added. We want to know if discovery changed and
     * react accordingly
     */
    @Override
    public void onAccountChangedDeletedOrAdded(Account account) {
        // Old state and dial plans are captured before checkForDiscovery replaces the discovery
        // account, so changes can be detected.
        boolean oldDiscoveryState = isDiscoveryEnabled();
        List<DialPlan> oldList = DialPlanHelper.getAllDialPlans(mDiscoveryAccount);
        checkForDiscovery();
        boolean newDiscoveryState = isDiscoveryEnabled();
        List<DialPlan> newList = DialPlanHelper.getAllDialPlans(mDiscoveryAccount);
        // Dial plans are compared as sets in both directions, so order and duplicates do not count
        // as a change.
        boolean dialplansEqual = oldList.containsAll(newList) && newList.containsAll(oldList);

        boolean doRefresh = newDiscoveryState;

        if (newDiscoveryState) {
            // Newly enabled state is only possible with a discovery account set, so the account is
            // not null here.
            int maxContacts = mDiscoveryAccount.getInt(EAccSetting.CdPageSize);
            long refreshTime = mDiscoveryAccount.getLong(EAccSetting.CdRefreshTime);
            String url = mDiscoveryAccount.getStr(EAccSetting.CdServiceUrl);
            mSettings.set(ESetting.FeatureContactDiscovery, true);
            mSettings.set(ESetting.ContactDiscoveryMaxEntries, maxContacts);
            mSettings.set(ESetting.ContactDiscoveryRefreshInterval, refreshTime);
            mSettings.set(ESetting.ContactDiscoveryUrl, url);
            if (!oldDiscoveryState) {
                // discovery was just enabled, so we need to reinit the environment
                initialize();
            }
        }
        // Cached numbers were normalised with the old dial plan, so any plan change or disable
        // discards all discovered data, resets the server revision to 0 and forces a full reload.
        if (!newDiscoveryState || !dialplansEqual) {
            // means we either disabled discovery or modified the dial plans and we need to
            // invalidate our cache (existing cached numbers will now become invalid)
            setContactsCache(null);
            setCurrentPage(-1);
            setCookies(null);
            setDelta(null);
            setDiscovered(new SparseArray<Number>());
            setRemainingContacts(-1);
            mSettings.set(ESetting.ContactDiscoveryLocalRevision, 0);
            deleteFile();
            doRefresh = true;
        }
        if (doRefresh) {
            onContactListChanged();
        }
    }

    /*
     * Gets called when the contact list is loaded or changed. This is just another facade for
     * loading the contacts again
     */
    @Override
    public void onContactListChanged() {
        Log.i(LOG_TAG, "onContactListChanged(). Scheduled loading? [" + mIsLoadingScheduled + "]");
        // An explicit change notification clears any pending reload so runTask can start a loader
        // if none is running.
        mIsLoadingScheduled = false;
        runTask(ECommand.RELOAD_CONTACTS);
    }

    @Override
    public void onContactsChange() {
        Log.i(LOG_TAG, "onContactsChange()");
        onContactListChanged();
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> source) {
        /*
         * unregister/unattach from everywhere
         */
        mController.getContactsCtrl().getObservable().detachObserver(this);
        // Detaches this instance from its own observable, which is the one it is registered with,
        // and not from the accounts controller it attached to in the constructor.
        mController.getContactDiscoveryCtrl().getObservable().detachObserver(this);
        mContactsObserver.unregister();
        if (mLoadingThread != null) {
            mLoadingThread.cancel(true);
        }
        if (mSyncThread != null) {
            mSyncThread.cancel(true);
        }
    }

    @Override
    public void onPrimaryAccountChanged(Account newPrimaryAccount) {
    }

    protected void fireOnSyncNeeded() {
        notifyObserver(new INotificationAction<IContactDiscoveryCtrlObserver>() {
            @Override
            public void execute(IContactDiscoveryCtrlObserver observer) {
                observer.onSyncNeeded();
            }
        });
    }

    protected void fireOnSyncCompleted() {
        notifyObserver(new INotificationAction<IContactDiscoveryCtrlObserver>() {
            @Override
            public void execute(IContactDiscoveryCtrlObserver observer) {
                observer.onSyncCompleted();
            }
        });
    }

    @Override
    public void shutDown() throws Throwable {

    }

    @Override
    public void onAccountStatusChanged(Account account, EAccountStatus newStatus,
            int statusResourceId, String statusResourceParam) {

    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail vm) {

    }

    @Override
    public void onVpnConnectionFailed(int statusResourceId, String statusResourceParam) {

    }

    @Override
    public IContactDiscoveryCtrlActions getEvents() {
        return this;
    }

    @Override
    public void onContactDeleted() {

    }

    @Override
    public void onContactsLoaded() {

    }

    @Override
    public void onPhoneNumberListUpdated() {

    }
}

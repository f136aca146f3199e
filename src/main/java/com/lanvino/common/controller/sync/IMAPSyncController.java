/*
 * Keeps instant messages and call logs in step with an IMAP mailbox configured in settings,
 * running server work on a background IMAPThread fed with QueueElement tasks. When the feature
 * flag is on, construction and later settings changes call init, which reads mailbox, password and
 * host, builds a JavaMail session, and queues InitStore then CreateFolder before starting the
 * thread. Account registration, appends and deletes queue further tasks, starting a new thread
 * when the current one has ended. The store, default folder and INBOX fields set by initStore are
 * shared by the folder helpers and by fetchFromIMAP, which copies new messages into the local IM
 * database. Connection events from the store update a state field that callers can read.
 */
package com.lanvino.common.controller.sync;

import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.FolderEvent;
import javax.mail.event.FolderListener;
import javax.mail.event.StoreEvent;
import javax.mail.event.StoreListener;

public class IMAPSyncController extends RCtrlBase<IIMAPSyncCtrlObserver, IIMAPSyncCtrlActions>
        implements IAccountsCtrlObserver, IProvisioningCtrlObserver, ISettingsObserver, IIMAPSyncCtrlActions,
        ConnectionListener, FolderListener, StoreListener {

    /**
     * Folder name parts: both sync folders live under INBOX, joined by FOLDER_DELIMITER, with one
     * subfolder per account named by makeFolderName.
     */
    final String IM_FOLDER = "IMSYNC";
    final String INBOX_FOLDER = "INBOX";
    final String FOLDER_DELIMITER = ".";
    final String CALLLOG_FOLDER = "CALLSYNC";

    /**
     * Read from settings by init; once getPort has run, mHost holds only the bare host name and
     * mPort the port derived from the setting.
     */
    private String mUsername = "";
    private String mHost = "";
    private String mMailBox = "";
    private String mPassword = "";
    private int mPort;


    private Controller      mController;
    private IAccountsCtrlActions mAccountsCtrl;
    private ISettingsCtrlActions mSettingsCtrl;

    private ImDatabaseHelper mIMDBHelper;

    /**
     * Set by initProtocol and initStore; the folder helpers do nothing while mInbox is still null,
     * that is before InitStore has run.
     */
    private Session mIMAPSession;
    private Store mStore;
    private Folder mDefaultFolder;
    private Folder mInbox;

    private IMAPAccount mIMAPAccount;

    /**
     * Runs queued tasks; replaced by a fresh instance whenever a task is queued after it has
     * stopped.
     */
    private IMAPThread       mIMAPThread;

    /**
     * Changed only by the ConnectionListener callbacks, so it stays Default until the store
     * reports its first connection event.
     */
    private EIMAPConnectionState mIMAPConnectionState = EIMAPConnectionState.Default;

    /**
     * Used when the host setting names no port or cannot be parsed as a URL.
     */
    private final int DEFAULT_PORT = 9143;
    /**
     * Caps the UID window requested in fetchFromIMAP.
     */
    private final int NUMBER_OF_MESSAGES_TO_FETCH = 500;
    /**
     * Set by getText to record whether the last text part it returned was HTML.
     */
    private boolean textIsHtml = false;

    public IMAPSyncController(Controller aController) {

        mController = aController;
        mAccountsCtrl = mController.getAccountsCtrl().getEvents();
        mSettingsCtrl = mController.getSettingsCtrl().getEvents();

        // With the feature flag off, no observers are attached and init is skipped, so the
        // controller stays idle for its whole life.
        if(!mSettingsCtrl.getBool(ESetting.FeatureIMAPSync)) {
            Log.i("IMAPSyncController", "IMAP sync feature not enabled");
            return;
        }else{
            mController.getAccountsCtrl().getObservable().attachObserver(this);
            mSettingsCtrl.attachObserver(this, new ESettingGroup[]{ESettingGroup.IMAPSyncSettings});
            // With provisioning, the database helper is bound per user at login in
            // onProvisioningLoginStateChanged; without it a single shared helper is taken at once.
            if(mSettingsCtrl.getBool(ESetting.FeatureProvisioning))
                mController.getProvisioningCtrl().getObservable().attachObserver(this);
            else
                mIMDBHelper = ImDatabaseHelper.getInstance(aController);

            init();
        }


    }

    @Override
    public void shutDown() throws Throwable {
        // Undoes the constructor's setup only when both the feature flag and the user's sync
        // setting are on; otherwise nothing is detached or closed.
        if(!isSyncEnabled()){
            Log.i("IMAPSyncController", "IMAP sync feature not enabled");
        }else{
            mController.getAccountsCtrl().getObservable().detachObserver(this);
            mSettingsCtrl.detachObserver(this);
            if(mSettingsCtrl.getBool(ESetting.FeatureProvisioning))
                mController.getProvisioningCtrl().getObservable().detachObserver(this);
            else
                ImDatabaseHelper.destroyInstance();

            if(mStore != null)
                removeStoreListeners();
            close();
        }
    }
    @Override
    public IIMAPSyncCtrlActions getEvents() {
        return this;
    }


    private void init(){

        // getPort runs after the host is read and replaces mHost with the bare host name, so
        // checkIMAPAccount below sees the parsed value.
        mMailBox = mSettingsCtrl.getStr(ESetting.IMAPSyncMailbox);
        mPassword = mSettingsCtrl.getStr(ESetting.IMAPSyncPassword);
        mHost = mSettingsCtrl.getStr(ESetting.IMAPSyncHost);
        mPort = getPort();

        Log.d("IMAPSyncController", "mMailBox: " + mMailBox + ", mHost: " + mHost + ", mPort: " + mPort);

        // Incomplete mailbox, host or password skips setup without error; a later settings change
        // calls init again.
        if(!isSyncEnabled()){
            Log.i("IMAPSyncController", "IMAP sync feature not enabled");
        }else if(checkIMAPAccount()) {
            mIMAPAccount = new IMAPAccount(mMailBox, mPassword, mHost, mPort);
            initProtocol();
            // InitStore is queued before CreateFolder so that the store, default folder and INBOX
            // exist when the folders are created.
            mIMAPThread = new IMAPThread(this);
            QueueElement elem = new QueueElement(ETask.InitStore, null, null, null, null);
            mIMAPThread.addToQueue(elem);
            QueueElement elem1 = new QueueElement(ETask.CreateFolder, null, null, null, null);
            mIMAPThread.addToQueue(elem1);
            mIMAPThread.start();
        }
    }

    private void initProtocol()
    {
        // Host, port and credentials are passed explicitly to Store.connect in initStore, so the
        // session mainly needs the protocol choice.
        Properties props = new Properties();
        props.setProperty("mail.store.protocol", "imap");
        props.setProperty("mail.imaps.host", mIMAPAccount.mHost);
        props.setProperty("mail.smtp.socketFactory.fallback", "true");
        mIMAPSession = Session.getInstance(props);

    }

    /**
     * Replaces any earlier store: the old one loses its listeners and is closed first, so repeated
     * calls do not leave this controller listening to a stale connection. If connect throws,
     * mDefaultFolder and mInbox keep their previous values.
     */
    void initStore() throws MessagingException
    {
        if(mStore != null)
            removeStoreListeners();
        close();
        mStore = mIMAPSession.getStore("imap");
        addStoreListeners();
        Log.d("IMAPSyncController", "connecting store..");
        mStore.connect(mIMAPAccount.mHost, mPort, mIMAPAccount.mMailbox, mIMAPAccount.mPassword);
        Log.d("IMAPSyncController", "connected");
        mDefaultFolder = mStore.getDefaultFolder();
        // INBOX is only looked up here, not opened; its subfolders are listed by the create and
        // lookup helpers.
        mInbox = mStore.getFolder("INBOX");
    }


    private void addStoreListeners(){
        mStore.addConnectionListener(this);
        mStore.addStoreListener(this);
        mStore.addFolderListener(this);
    }

    private void removeStoreListeners(){
        mStore.removeConnectionListener(this);
        mStore.removeStoreListener(this);
        mStore.removeFolderListener(this);
    }

    /**
     * Public entry point; the private overload below creates the per-account folders whatever name
     * is passed.
     */
    public boolean createFolder(String folderName) throws MessagingException
    {
        return createFolder(mDefaultFolder, folderName);
    }


    /**
     * Acts only once initStore has set mInbox; errors from folder creation are logged and not
     * rethrown.
     */
    private boolean createFolder(Folder parent, String folderName)
    {
        boolean isCreated = false;

        if(mInbox != null){
            try {
                createMultiAccountFolders();
            }catch (Exception e){
                Log.e("IMAPSyncController", "Error creating folder: " + e.getMessage());
                e.printStackTrace();
            }
        }

        return isCreated;
    }

    /**
     * IM folders are made for every Sip or Xmpp account with IMAP sync on, while call-log folders
     * are made for every Sip account regardless of that flag.
     */
    private void createMultiAccountFolders()
    {

        List<Account> accounts = mAccountsCtrl.getAccountsWithIMAPEnabled(EAccountType.Sip, EAccountType.Xmpp);
        int i;
        for(i= 0; i < accounts.size(); i++){
            Account acc = accounts.get(i);
            createIMSingleAccountFolder(acc);
        }

        accounts = mAccountsCtrl.getAccounts(EAccountType.Sip);
        for(i= 0; i < accounts.size(); i++){
            Account acc = accounts.get(i);
            createCallLogSingleAccountFolder(acc);
        }
    }

    /**
     * Looks for the account's IM folder among INBOX's subscribed folders before creating it, so a
     * second call for the same account does nothing. Example: user alice on example.com gives the
     * pattern IMSYNC.alice_example_com and the created folder INBOX.IMSYNC.alice_example_com.
     */
    void createIMSingleAccountFolder(Account account)
    {
        if(mInbox != null){
            /*The folder is created if folder does not exist */
            String username = account.getUserName();
            String domain = account.getDomain();

            try {
                String pattern = makeFolderName(IM_FOLDER, FOLDER_DELIMITER, (username + "@" + domain));
                // Listing under mInbox makes the pattern relative to INBOX, while creation below
                // uses the full name from the default folder, so both refer to the same folder.
                Folder[] listOfCustomFolders = mInbox.listSubscribed(pattern);
                if(listOfCustomFolders.length == 0){
                    String accountFolderName = makeFolderName(INBOX_FOLDER, FOLDER_DELIMITER, IM_FOLDER, FOLDER_DELIMITER, (username + "@" + domain));
                    Folder accountFolder = mDefaultFolder.getFolder(accountFolderName);
                    // HOLDS_FOLDERS makes this IM folder a container for further folders rather
                    // than for messages.
                    boolean isCreated = accountFolder.create(Folder.HOLDS_FOLDERS);
                    // Subscribing is what lets the listSubscribed check above find the folder on
                    // later calls.
                    accountFolder.setSubscribed(true);
                    Log.d("IMAPSyncController", "isCreated im sync folder: " + isCreated + ", " + accountFolderName);
                }

            }catch (MessagingException e){
                Log.e("IMAPSyncController", "Error creating accounts folder: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }


    /**
     * Same check-then-create steps as the IM case, but under CALLSYNC and as a folder that holds
     * messages.
     */
    private void createCallLogSingleAccountFolder(Account account)
    {
        if(mInbox != null){
            /*The folder is created if folder does not exist */
            String username = account.getUserName();
            String domain = account.getDomain();

            try {
                String pattern = makeFolderName(CALLLOG_FOLDER, FOLDER_DELIMITER, (username + "@" + domain));
                Folder[] listOfCustomFolders = mInbox.listSubscribed(pattern);
                if(listOfCustomFolders.length == 0){
                    String accountFolderName = makeFolderName(INBOX_FOLDER, FOLDER_DELIMITER, CALLLOG_FOLDER, FOLDER_DELIMITER, (username + "@" + domain));
                    Folder accountFolder = mDefaultFolder.getFolder(accountFolderName);
                    boolean isCreated = accountFolder.create(Folder.HOLDS_MESSAGES);
                    accountFolder.setSubscribed(true);
                    Log.d("IMAPSyncController", "isCreated call log sync folder: " + isCreated + ", " + accountFolderName);
                }

            }catch (MessagingException e){
                Log.e("IMAPSyncController", "Error creating accounts folder: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }


    String makeFolderName(String ... names)
    {
        String folderName = "";

        for(int i = 0; i < names.length; i++){
            String currentString = names[i];

            if(!currentString.equals("."))
                currentString = currentString.replace("@", "_").replace(".", "_");

            folderName += currentString;
        }

        return folderName;
    }

    /**
     * Closes INBOX without expunging, then the store; failures are printed and swallowed so
     * callers such as initStore and shutDown carry on.
     */
    public void close()
    {
        try {
            // isOpen guards against closing a folder that is not open, which JavaMail rejects with
            // an exception.
            if(mInbox !=  null && mInbox.isOpen())
                mInbox.close(false);
            if(mStore != null)
                mStore.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrlBase) {

    }

    @Override
    public void onAccountChangedDeletedOrAdded(Account aAccount) {

        // Only logs; account changes do not create folders or trigger a fetch here.
        if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureIMAPSync)){
            Log.i("IMAPSyncController", "IMAP sync feature not enabled");
        }
    }

    @Override
    public void onAccountStatusChanged(Account aAccount, EAccountStatus aNewAccountStatus, int aMwiCount, String aStatusDescription) {
        if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureIMAPSync)){
            Log.i("IMAPSyncController", "IMAP sync feature not enabled");
            return;
        }else{
            // Fetching starts only when the account has just registered, sync is on for it and the
            // mailbox settings are complete.
            if(isSyncEnabledForAccount(aAccount) && checkIMAPAccount() && aNewAccountStatus == EAccountStatus.Registered){
                List<Account> accounts = new ArrayList<Account>();
                accounts.add(aAccount);
                QueueElement elem = new QueueElement(ETask.FetchMessages, accounts, null, null, null);
                // The task goes to the current thread first; if that thread has already ended, a
                // new thread is started with the same task so it is still processed.
                mIMAPThread.addToQueue(elem);
                Thread.State state;
                state = mIMAPThread.getState();
                Log.d("IMAPSyncController", "thread state: " + state.name());
                Log.d("IMAPSyncController", "mIMAPThread.isAlive(): " + mIMAPThread.isAlive());
                if(!mIMAPThread.isAlive()){
                    mIMAPThread = new IMAPThread(this);
                    mIMAPThread.addToQueue(elem);
                    mIMAPThread.start();
                }

            }
        }
    }

    @Override
    public void onPrimaryAccountChanged(Account aNewPrimaryAccount) {

    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {

    }

    @Override
    public void onVpnConnectionFailed(int aFailReasonSource, String aFailReasonDescription) {

    }

    @Override
    public void onSettingsChanged(Set<ESetting> aSettings) {
        // Starts true, so unless sync was just switched off, every notification for this settings
        // group re-runs init.
        boolean shouldResync = true;

        if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureIMAPSync)){
            Log.i("IMAPSyncController", "IMAP sync feature not enabled");
            return;
        }else{
            if(aSettings.contains(ESetting.IMAPSyncEnabled)){
                shouldResync = mSettingsCtrl.getBool(ESetting.IMAPSyncEnabled);
                // Switching sync off closes the store and INBOX; the worker thread and observers
                // stay in place.
                if(!shouldResync){
                    close();
                    return;
                }
            }
            if(aSettings.contains(ESetting.IMAPSyncMailbox) || aSettings.contains(ESetting.IMAPSyncHost) ||
                    aSettings.contains(ESetting.IMAPSyncPassword))
                shouldResync = true;
            if(shouldResync)
                init();
        }
    }

    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState aLoginState) {
        // The IM database is per provisioned user: login opens that user's helper and logout
        // releases it by the same user name.
        if(aLoginState == EProvisioningLoginState.LoggedIn)
            mIMDBHelper = ImDatabaseHelper.getInstance(mController, mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
        else if(aLoginState == EProvisioningLoginState.LoggedOut)
            ImDatabaseHelper.destroyInstance(mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
    }

    @Override
    public void onProvisioningError(ProvisioningError aProvisioningError) {

    }

    /**
     * Resolves the per-account sync folder for a message type: IM and SMS share the IMSYNC folder,
     * Calllog uses CALLSYNC, and other types leave the pattern empty. Returns null before INBOX is
     * known or unless exactly one subscribed folder matches.
     */
    public Folder getFolderForMessage(Account account, EIMAPMessageType msgType) throws MessagingException
    {
        Folder folder = null;
        String pattern = "";

        switch (msgType){
            case IM:
            case SMS:
                pattern = makeFolderName(IM_FOLDER, FOLDER_DELIMITER, (account.getUserName() + "@" + account.getDomain()));
                break;
            case Calllog:
                pattern = makeFolderName(CALLLOG_FOLDER, FOLDER_DELIMITER, (account.getUserName() + "@" + account.getDomain()));
                break;
            case Default:
            case Contact:
            default:
                break;
        }

        // Makes sure the IM folder exists before the lookup; call-log folders are not created by
        // this step.
        createIMSingleAccountFolder(account);

        if(mInbox != null){
            Folder[] listOfCustomFolders = mInbox.listSubscribed(pattern);
            if (listOfCustomFolders.length == 1)
                folder = listOfCustomFolders[0];
        }

        return folder;
    }

    @Override
    public Session getIMAPSession() {
        return mIMAPSession;
    }

    /**
     * Queues the message as an AppendMessages task for this account instead of writing to the
     * server on the caller's thread, restarting the worker the same way as onAccountStatusChanged.
     */
    @Override
    public void appendToIMAP(Message message, Account account, com.lanvino.common.controller.sync.IMAPSyncController.EIMAPMessageType msgType) throws MessagingException
    {
        if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureIMAPSync)){
            Log.i("IMAPSyncController", "IMAP sync feature not enabled");
            return;
        }else{
            List<Account> accounts = new ArrayList<Account>();
            accounts.add(account);

            QueueElement elem = new QueueElement(ETask.AppendMessages, accounts, null, null, new Message[]{message});
            mIMAPThread.addToQueue(elem);
            Thread.State state;
            state = mIMAPThread.getState();
            Log.d("IMAPSyncController", "thread state: " + state.name());
            Log.d("IMAPSyncController", "mIMAPThread.isAlive(): " + mIMAPThread.isAlive());
            if(!mIMAPThread.isAlive()){
                mIMAPThread = new IMAPThread(this);
                mIMAPThread.addToQueue(elem);
                mIMAPThread.start();
            }

        }
    }

    /**
     * Copies new IM messages from each sync-enabled account's IMSYNC folder into the local
     * database. The next UID to sync is stored per account nickname; a message is handled only if
     * its UID is at least that value, and the stored value moves past each message handled.
     */
    public void fetchFromIMAP(List<Account> accounts) throws MessagingException
    {
        if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureIMAPSync)){
            Log.i("IMAPSyncController", "IMAP sync feature not enabled");
            return;
        }else{
            for(Account account: accounts){
                if(account.getBool(EAccSetting.AccountIMAPSyncEnabled)){
                    long localNextSyncUID = mIMDBHelper.getImNextSyncUidForAccount(account.getNickname());
                    Folder folder = this.getFolderForMessage(account, EIMAPMessageType.IM);

                    if(folder != null) {
                        // Opened read-only; the finally block closes it without expunging on every
                        // path out of the try, including the continue statements below.
                        folder.open(Folder.READ_ONLY);
                        try {
                        Message[] msgs;
                        int messagesCount = folder.getMessageCount();
                        if(messagesCount == 0)
                            continue;
                        UIDFolder uidFolder = (UIDFolder) folder;
                        // UIDVALIDITY is saved alongside each next UID, since IMAP UIDs are
                        // comparable only within one validity value.
                        long uidValidity = uidFolder.getUIDValidity();
                        Log.d("IMAPSyncController", "getUIDValidity: " + uidFolder.getUIDValidity());


                        FetchProfile fp = new FetchProfile();
                        fp.add(UIDFolder.FetchProfileItem.UID);
                        // Bounds the request by NUMBER_OF_MESSAGES_TO_FETCH: with 800 messages it
                        // asks for UIDs 300 up to the last (-1 is UIDFolder.LASTUID); with 120 it
                        // asks from UID 1.
                        if(messagesCount > NUMBER_OF_MESSAGES_TO_FETCH){
                            msgs = uidFolder.getMessagesByUID(messagesCount - NUMBER_OF_MESSAGES_TO_FETCH, -1);
                        } else {
                            msgs = uidFolder.getMessagesByUID(1, -1);
                        }
                        int size = msgs.length;

                        if(size == 0)
                            continue;
                        else {
                            Message lastMessage = msgs[size - 1];
                            long lastUID = uidFolder.getUID(lastMessage);
                            // A newest UID below the stored next UID means nothing new has
                            // arrived, so the account is skipped.
                            if(lastUID < localNextSyncUID)
                                continue;
                        }

                        for (int i = 0; i <= msgs.length-1; i++) {

                            Message nextMessage = msgs[i];
                            long nextSyncUID = uidFolder.getUID(nextMessage);
                            // Example: stored value 41 and UIDs 40, 41, 42 handle 41 and 42,
                            // leaving 43 stored. The value is saved before conversion, so a
                            // message whose conversion throws is not picked up again.
                            if(nextSyncUID >= localNextSyncUID){
                                localNextSyncUID = nextSyncUID + 1;
                                mIMDBHelper.updateImNextSyncUid(localNextSyncUID, uidValidity, account.getNickname());
                                InstantMessage im = mController.getImIMAPSyncCtrl().getEvents().convertIMAPToIMMessage(uidFolder, nextMessage, account);
                                String extId = im.getExternalId();
                                // A message whose external ID is already stored for this account
                                // is skipped, so refetching does not duplicate it.
                                int msgId = mIMDBHelper.getMessageIdWithExternalId(extId, account.getNickname());
                                if(msgId <= 0) {
                                    im.getImSession().addInstantMessageToSession(im);
                                    mIMDBHelper.createImMessage(im);
                                    Log.d("IMAPSyncController", "message: " + nextMessage.getSubject());
                                }
                            }
                        }
                        // Reached only when the folder held messages at or past the stored UID,
                        // even if all of them were already stored.
                        mController.getImCtrl().getEvents().newIMAPMessagesArrived();
                        } finally {
                            folder.close(false);
                        }
                    }

                }
            }

        }
    }

    @Override
    public void deleteMessages(Message[] messages, List<Account> accounts)
    {
        // Returns at the first account that fails the check, so later accounts are not handled;
        // each passing account queues a DeleteMessages task carrying the whole account list.
        for(Account account: accounts){
            if(!isSyncEnabledForAccount(account) || !checkIMAPAccount())
                return;
            QueueElement elem = new QueueElement(ETask.DeleteMessages, accounts, null, null, messages);
            mIMAPThread.addToQueue(elem);
            Thread.State state;
            state = mIMAPThread.getState();
            Log.d("IMAPSyncController", "thread state: " + state.name());
            Log.d("IMAPSyncController", "mIMAPThread.isAlive(): " + mIMAPThread.isAlive());
            if(!mIMAPThread.isAlive()){
                mIMAPThread = new IMAPThread(this);
                mIMAPThread.addToQueue(elem);
                mIMAPThread.start();
            }
        }
    }

    @Override
    public void closed(ConnectionEvent connectionEvent) {
        // The three connection callbacks only record the latest state for getIMAPConnectionState;
        // none of them reconnects.
        mIMAPConnectionState = EIMAPConnectionState.Closed;
        Log.d("IMAPSyncController", "connection closed: " + connectionEvent.getType());
    }

    @Override
    public void disconnected(ConnectionEvent connectionEvent) {
        mIMAPConnectionState = EIMAPConnectionState.Disconnected;
        Log.d("IMAPSyncController", "connection disconnected: " + connectionEvent.getType());

    }

    @Override
    public void opened(ConnectionEvent connectionEvent) {
        mIMAPConnectionState = EIMAPConnectionState.Opened;
        Log.d("IMAPSyncController", "connection opened: " + connectionEvent.getType());

    }

    @Override
    public void folderCreated(FolderEvent folderEvent) {
        // Folder and store events are only logged.
        Log.d("IMAPSyncController", "folder created: " + folderEvent.getFolder().getFullName());
    }

    @Override
    public void folderDeleted(FolderEvent folderEvent) {
        Log.d("IMAPSyncController", "folder deleted: " + folderEvent.getFolder().getFullName());
    }

    @Override
    public void folderRenamed(FolderEvent folderEvent) {
        Log.d("IMAPSyncController", "folder renamed: " + folderEvent.getFolder().getFullName() + " to " + folderEvent.getNewFolder().getFullName());
    }

    @Override
    public void notification(StoreEvent storeEvent) {
        Log.d("IMAPSyncController", "store notification: " + storeEvent.getMessage());
    }

    public EIMAPConnectionState getIMAPConnectionState() {
        return mIMAPConnectionState;
    }

    public boolean isSyncEnabled() {
        // Both the feature flag and the user's on/off setting must be true.
        return mSettingsCtrl.getBool(ESetting.FeatureIMAPSync) && mSettingsCtrl.getBool(ESetting.IMAPSyncEnabled);
    }

    @Override
    public boolean isSyncEnabledForAccount(Account account)
    {
        // Adds the account's own enabled state and its per-account IMAP sync flag to
        // isSyncEnabled.
        return account.isEnabled() && isSyncEnabled() && account.getBool(EAccSetting.AccountIMAPSyncEnabled);
    }

    public int getPort()
    {
        String http = "http://";
        String https = "https://";

        mHost = mSettingsCtrl.getStr(ESetting.IMAPSyncHost);

        URL hostUrl;
        String uri;
        int port;

        // The scheme is prefixed only so URL can parse the value; it plays no part in connecting.
        if(!mHost.startsWith(http) && !mHost.startsWith(https))
            uri = http + mHost;
        else
            uri = mHost;

        try{
            hostUrl = new URL(uri);
            port = hostUrl.getPort();
            mHost = hostUrl.getHost();

            if(port <= 0)
                port = DEFAULT_PORT;
        }catch (MalformedURLException e){
            // On a malformed value mHost keeps the raw setting text and the default port is used.
            e.printStackTrace();
            port = DEFAULT_PORT;
        }

        return port;
    }

    @Override
    public boolean checkIMAPAccount()
    {
        // True only when mailbox, host and password are all non-empty; the port always has a value
        // from getPort.
        return !(TextUtils.isEmpty(mMailBox) || TextUtils.isEmpty(mHost) || TextUtils.isEmpty(mPassword));
    }

    /**
     * Extracts body text, recursing into multiparts. For multipart/alternative HTML is preferred:
     * the first plain part is kept as a fallback, the first HTML part with text is returned, and
     * any other subtype is returned at once. Other multiparts give their first part that yields
     * text; non-text parts give null.
     */
    @Override
    public String getText(Part p) throws
            MessagingException, IOException {
        if (p.isMimeType("text/*")) {
            // For text parts JavaMail returns the decoded content as a String, which the cast
            // relies on.
            String s = (String)p.getContent();
            textIsHtml = p.isMimeType("text/html");
            return s;
        }

        if (p.isMimeType("multipart/alternative")) {
            // prefer html text over plain text
            Multipart mp = (Multipart)p.getContent();
            String text = null;
            for (int i = 0; i < mp.getCount(); i++) {
                Part bp = mp.getBodyPart(i);
                if (bp.isMimeType("text/plain")) {
                    if (text == null)
                        text = getText(bp);
                    continue;
                } else if (bp.isMimeType("text/html")) {
                    String s = getText(bp);
                    if (s != null)
                        return s;
                } else {
                    return getText(bp);
                }
            }
            return text;
        } else if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart)p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String s = getText(mp.getBodyPart(i));
                if (s != null)
                    return s;
            }
        }

        return null;
    }

    /**
     * One unit of work for the IMAP thread: the task kind plus the accounts and messages it
     * applies to; the calls in this class pass null for the pattern and folder.
     */
    public static class QueueElement{
        public List<Account>      _accounts;
        public String             _pattern;
        public Folder _folder;
        public ETask              _task;
        public Message[]  _messages;

        public QueueElement(ETask task, List<Account> accounts, String pattern, Folder folder, Message[] messages){
            _accounts = accounts;
            _pattern = pattern;
            _folder = folder;
            _messages = messages;
            _task = task;
        }
    }

    /**
     * Kinds of work a QueueElement can name; this class queues InitStore, CreateFolder,
     * FetchMessages, AppendMessages and DeleteMessages.
     */
    public enum ETask
    {
        CreateFolder,
        CreateAccountFolder,
        GetFolder,
        AppendMessages,
        FetchMessages,
        InitStore,
        DeleteMessages,
        DeleteAllMessagesForAccount,
        Default
    }

    /**
     * Default means no connection event has been received yet.
     */
    public enum EIMAPConnectionState
    {
        Closed,
        Disconnected,
        Opened,
        Default
    }

    /**
     * Picks the sync folder in getFolderForMessage; Contact and Default map to no folder.
     */
    public enum EIMAPMessageType
    {
        IM,
        SMS,
        Calllog,
        Contact,
        Default
    }

}

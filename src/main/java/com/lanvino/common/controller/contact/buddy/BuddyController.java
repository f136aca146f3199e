/*
 * Keeps an in-memory buddy roster for SIP and XMPP accounts, plus a list of pending buddy
 * (presence subscription) requests, and reports every change to IBuddyCtrlObserver listeners.
 * Buddies live in one Hashtable keyed by account and IM address. XMPP buddies enter it through the
 * IM manager callbacks. SIP buddies are built from local contacts that carry extensions, at
 * construction, on contact changes and when the IM presence setting turns on. Account, settings,
 * billing and provisioning events reset presence, drop buddies or clear requests, and the query
 * methods return sorted copies of the table. Requests are answered through the XMPP manager or,
 * for the other request type, through a SOPI client call on a background thread, and are then
 * taken off the list.
 */
package com.lanvino.common.controller.contact.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlObserver;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactsObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.PresenceWatcherSubsClient;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.pwa.PresenceAuthorizationSopiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Acts as both the real controller and its own events interface, so getEvents hands out this
 * instance. It also registers itself as an observer of the IM managers, accounts, settings,
 * billing, provisioning and the native contacts observer, and each of those callbacks edits the
 * same two collections.
 */
public class BuddyController extends RCtrlBase<IBuddyCtrlObserver, IBuddyCtrlEvents>
                              implements IAccountsCtrlObserver, IBuddyCtrlEvents,
                                         ContactsObserver.ContactsChangeListener, IImManagerObserver,
                                         ISettingsObserver, IBillingCtrlObserver,
                                         IProvisioningCtrlObserver
{
    private IController mController;
    private IAccountsCtrlActions mAccountsController;
    private IContactsCtrlEvents mContactsController;
    private XMPPImManager mXMPPImManager;
    private SIPImManager mSIPImManager;
    private Context mAppContext;
    private ContactsObserver mContactsObserver;

    /**
     * Only stored and re-broadcast by setBuddyFilterType; no query method in this class filters by
     * it.
     */
    private EBuddyFilterType mBuddyFilterType;
    /**
     * Maps getBuddyKey(account, imAddress) to the buddy. A key is unique per account, so the same
     * address under two accounts gives two entries. The table is replaced wholesale in
     * onDisconnect and set to null in shutDown.
     */
    private Hashtable<String, IBuddy> mBuddyList;
    /**
     * Pending incoming subscription requests in arrival order. Duplicates are kept out by
     * BuddyRequest.equals in isRequestInList, and the new-or-seen flag on each entry drives the
     * counts sent to observers.
     */
    private List<BuddyRequest> mBuddyRequstsList;

    /**
     * Wires up collaborators and observers, then creates empty collections with the filter set to
     * eAll. The database load runs last because it reads mBuddyList and the accounts and contacts
     * controllers set up above.
     */
    public BuddyController(IController aController)
    {
        mController = aController;
        mAccountsController = mController.getAccountsCtrl().getEvents();
        mContactsController = mController.getContactsCtrl().getEvents();

        mXMPPImManager = XMPPImManager.getInstance();
        mXMPPImManager.attachObserver(this);

        mSIPImManager = SIPImManager.getInstance();
        mSIPImManager.attachObserver(this);

        // register for notifications
        mController.getBillingCtrl().getObservable().attachObserver(this);
        mController.getAccountsCtrl().getObservable().attachObserver(this);
        mController.getSettingsCtrl().getObservable().attachObserver(this);
        mController.getProvisioningCtrl().getObservable().attachObserver(this);

        mAppContext = aController.getContext();
        mContactsObserver = ContactsObserver.register(mAppContext);
        mContactsObserver.addContactsChangeListener(this);

        mBuddyFilterType = EBuddyFilterType.eAll;
        mBuddyList = new Hashtable<String, IBuddy>();
        mBuddyRequstsList = new ArrayList<BuddyRequest>();

       // SIP buddies are loaded only while the IM presence setting is on. Turning the setting on
       // later reloads them through refreshBuddyStuff.
       if (mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence))
       {
           loadSipBuddiesFromDB();
       }
    }

    @Override
    public IBuddyCtrlEvents getEvents()
    {
       return this;
    }

    /**
     * Detaches from every observable attached in the constructor except the contacts observer,
     * which onRCShuttingDown unregisters. It also destroys both IM manager singletons. Because the
     * managers and both collections are set to null, no buddy or request method may be called
     * after this.
     */
    @Override
    public void shutDown() throws Throwable
    {
        Log.d("BuddyController", "shutdown()");

        mXMPPImManager.detachObserver(this);
        mSIPImManager.detachObserver(this);
        XMPPImManager.destroyInstance();
        SIPImManager.destroyInstance();

        mController.getAccountsCtrl().getObservable().detachObserver(this);
        mController.getSettingsCtrl().getObservable().detachObserver(this);
        mController.getBillingCtrl().getObservable().detachObserver(this);
        mController.getProvisioningCtrl().getObservable().detachObserver(this);

        mXMPPImManager = null;
        mSIPImManager = null;
        mBuddyList = null;
        mBuddyRequstsList = null;
    }

    /**
     * The native contacts observer is unregistered here rather than in shutDown, so contact change
     * callbacks stop at this earlier shutdown stage.
     */
    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r)
    {
        mContactsObserver.unregister();
    }

    /*---------------------------------------------------------------------------------
     *  Public overrides
     *---------------------------------------------------------------------------------*/
    @Override
    public void onRemotePartyList(String aAccountId, XmppBuddy aBuddy)
    {
        Log.d("BuddyController", "onRemotePartyList()");
        // The roster entry from the XMPP manager replaces any existing buddy with the same key, so
        // the newest object from the server always wins.
        String lsBuddyKey = getBuddyKey(aAccountId, aBuddy.getImAddress());
        // replace an already existing buddy
        if (mBuddyList.containsKey(lsBuddyKey))
        {
            mBuddyList.remove(lsBuddyKey);
        }

        mBuddyList.put(lsBuddyKey, aBuddy);
        fireOnBuddyListUpdated();
    }

    /**
     * Only buddies already in the table are updated; presence for unknown addresses is dropped.
     * The buddy keeps its Presence object when it has one, otherwise a new one is built for the
     * account. Observers get a presence-changed event but no list-updated event.
     */
    @Override
    public void onRemotePartyPresenceStatusChanged(String aAccountId, String aRemoteAddress,
                                                   Presence.EPresenceStatus aPresenceStatus, String aStatusMessage,
                                                   com.lanvino.common.controller.settings.branding.EAccountType aAccountType)
    {
        Log.i("BuddyController", "onRemotePartyPresenceStatusChanged - accountId: " + aAccountId
                                 + ", remoteAddress:" + aRemoteAddress + ", presenceStatus:"
                                 + aPresenceStatus + ", aStatusMessage:" + aStatusMessage
                                 + " accountType:" + aAccountType.toString());

        String lsBuddyKey = getBuddyKey(aAccountId, aRemoteAddress);
        if (mBuddyList.containsKey(lsBuddyKey))
        {
            IBuddy loBuddy = mBuddyList.get(lsBuddyKey);
            Presence loPresence = loBuddy.getPresence();
            if (loPresence != null)
            {
                loPresence.setStatus(aPresenceStatus);
                loPresence.setPresenceNote(aStatusMessage);
            }
            else
            {
                Account loAccount = mAccountsController.getAccount(aAccountId);
                loPresence = new Presence(aRemoteAddress, loAccount);
                loPresence.setStatus(aPresenceStatus);
                loPresence.setPresenceNote(aStatusMessage);
            }

            // SIP buddies are always marked subscribed when a presence update arrives for them,
            // since the update itself shows the subscription is active.
            if (loBuddy.getBuddyType() == IBuddy.EBuddyType.SIP)
            {
                loPresence.setSubscription(true);
            }
            loBuddy.setPresence(loPresence);

            fireOnBuddyPresenceChanged(loPresence);
        }
    }

    @Override
    public void onSelfPresenceStatusChanged(String aAccountId,
            com.lanvino.common.controller.presence.Presence.EPresenceStatus aPresenceStatus,
            String aStatusMessage, EAccountType aAccountType)
    {
    }

    /**
     * Attaches the vCard to a known XMPP buddy. A list-updated event is fired even when no buddy
     * matches the vCard's JID.
     */
    @Override
    public void onVCard(String aAccountId, VCard aVCard)
    {
        String lsBuddyKey = getBuddyKey(aAccountId, aVCard.getJid());
        if (mBuddyList.containsKey(lsBuddyKey))
        {
            XmppBuddy loBuddy = (XmppBuddy) mBuddyList.get(lsBuddyKey);
            Bitmap vCardImage = aVCard.getAvatar();
            if (vCardImage != null && loBuddy.getPresence() != null)
            {
                // The avatar is copied to the buddy's presence only when the buddy has one and
                // the vCard carries one.
                loBuddy.getPresence().setImage(vCardImage);
            }

            loBuddy.setVCard(aVCard);
        }
        fireOnBuddyListUpdated();
    }

    @Override
    public void onImErrorResponse(String aAccountId, int aStatus, String aRemoteAddress,
            String aInstantMessageId)
    {
    }

    @Override
    public void onImArrived(String aAccountId, String aContactNumber,
            String aContactDisplayName, String aMessage, Date aTimeStamp,
            String pAssertedIdentity, ImSession.ESessionType aForcedSessionType,
            String callId, String aRoom, String msgID)
    {
    }

    @Override
    public void onGCParticipantStatusChanged(int status, String aAccountId,
            String aRoom, String aParticipant)
    {
    }

    @Override
    public void onGCStatusUpdated()
    {

    }

    @Override
    public void onInviteArrived(String aAccountId, String aRoom,
            String aContactNumber, String aContactDisplayName, String aMessage,
            Date aTimeStamp, String pAssertedIdentity, ImSession.ESessionType aForcedSessionType)
    {
    }

    @Override
    public void onTypingMessage(String aAccountId, String aRemoteAddress, int aTyping, String pAssertedIdentity)
    {
    }

    @Override
    public void onSubscriptionRequest(String aAccountId, String aContactNumber, String aMessage)
    {
        // An XMPP subscription request starts with an empty display name. addNewBuddyRequest drops
        // it when IM presence is off or when an equal request is already listed.
        BuddyRequest newRequest = new BuddyRequest(aContactNumber, "", aAccountId, IBuddyRequest.EBuddyRequestType.Xmpp, true);
        addNewBuddyRequest(newRequest);
    }

    /**
     * Marks an existing buddy's subscription as active. Unknown addresses are only logged.
     */
    @Override
    public void onItemSubscribed(String aAccountId, String aRemoteAddress)
    {
        String lsBuddyKey = getBuddyKey(aAccountId, aRemoteAddress);
        if (mBuddyList.containsKey(lsBuddyKey))
        {
            IBuddy loBuddy = mBuddyList.get(lsBuddyKey);
            Presence loPresence = loBuddy.getPresence();
            if (loPresence == null)
            {
                Account loAccount = mAccountsController.getAccount(aAccountId);
                loPresence = new Presence(aRemoteAddress, loAccount);
            }

            loPresence.setSubscription(true);

            fireOnBuddyListUpdated();
        }
        else
        {
            Log.d("BuddyController", "onItemSubscribed - " + aRemoteAddress + " NOT in buddy list!");
        }
    }

    /**
     * A null buddy from the XMPP manager is logged and ignored. Otherwise it replaces any entry
     * with the same key, as in onRemotePartyList.
     */
    @Override
    public void onItemAdded(String aAccountId, XmppBuddy aXmppBuddy, String aGroup, int aSubscription)
    {
        if (aXmppBuddy != null)
        {
            String lsBuddyKey = getBuddyKey(aAccountId, aXmppBuddy.getImAddress());
            // replace an already existing buddy
            if (mBuddyList.containsKey(lsBuddyKey))
            {
                mBuddyList.remove(lsBuddyKey);
            }

            mBuddyList.put(lsBuddyKey, aXmppBuddy);
            fireOnBuddyListUpdated();
        }
        else
        {
            Log.d("BuddyController", "onItemAdded - XMPPBuddy is NULL");
        }
    }

    /**
     * Renames a known buddy and sets its subscription flag from the numeric subscription state.
     * Any value other than 8 counts as not subscribed, so 8 gives true and 0 gives false.
     */
    @Override
    public void onItemUpdated(String aAccountId, String aRemoteAddress, String aName,
            String aGroup, int aSubscription)
    {
        String lsBuddyKey = getBuddyKey(aAccountId, aRemoteAddress);
        if (mBuddyList.containsKey(lsBuddyKey))
        {
            IBuddy loBuddy = mBuddyList.get(lsBuddyKey);
            loBuddy.setDisplayName(aName);

            // subscription type 8 means subscribed
            boolean lbIsSubscribed = (aSubscription == 8);

            // update presence subscription status
            Presence loPresence = loBuddy.getPresence();
            if (loPresence == null)
            {
                Account loAccount = mAccountsController.getAccount(aAccountId);
                loPresence = new Presence(aRemoteAddress, loAccount);
            }

            loPresence.setSubscription(lbIsSubscribed);

            fireOnBuddyListUpdated();
        }
        else
        {
            Log.d("BuddyController", "onItemUpdated - " + aRemoteAddress + " NOT in buddy list!");
        }
    }

    /**
     * Removes the buddy without firing a list-updated event. Observers see the change on their
     * next query.
     */
    @Override
    public void onItemRemoved(String aAccountId, String aRemoteAddress)
    {
        String lsBuddyKey = getBuddyKey(aAccountId, aRemoteAddress);
        if (mBuddyList.containsKey(lsBuddyKey))
        {
            mBuddyList.remove(lsBuddyKey);
        }
        else
        {
            Log.d("BuddyController", "onItemRemoved - " + aRemoteAddress + " NOT in buddy list!");
        }
    }

    @Override
    public void onConnect(String aAccountId)
    {
    }

    /**
     * Drops every buddy of the disconnected account by building a new table from the rest and
     * swapping it in, rather than removing entries from the live table while iterating its values.
     */
    @Override
    public void onDisconnect(String aAccountId, int aReason)
    {
        // remove all buddies for account Id
        Hashtable<String, IBuddy> loTmpBuddyList = new Hashtable<String, IBuddy>();
        String lsBuddyKey;
        for (IBuddy tBuddy : new ArrayList<IBuddy>(mBuddyList.values()))
        {
            if (!tBuddy.getAccount().equals(aAccountId))
            {
                // The key is rebuilt from the buddy's own account and address, so each kept buddy
                // ends up under the same key format getBuddyKey produces everywhere else.
                lsBuddyKey = getBuddyKey(tBuddy.getAccount(), tBuddy.getImAddress());
                loTmpBuddyList.put(lsBuddyKey, tBuddy);
            }
        }

        mBuddyList = loTmpBuddyList;
        fireOnBuddyListUpdated();

        // Pending requests of the same account are also discarded. That call fires a request-count
        // event even when nothing was removed.
        removeRequestsForDisconectedAccount(aAccountId);
    }

    @Override
    public void onError(String aAccountId, String aInstantMessageId, String aRemoteAddress,
            int aStatus, BriaError aError)
    {
    }

    /**
     * Any status other than Registered, such as an unregistered or failed state, resets the
     * presence of that account's SIP buddies to unknown. XMPP buddies are not touched here.
     */
    @Override
    public void onAccountStatusChanged(Account aAccount, EAccountStatus aNewAccountStatus, int aErrorCode, String aErrorMessage)
    {
        if (aNewAccountStatus != EAccountStatus.Registered)
        {
            removeAccountPresenceChange(aAccount);
        }
    }

    @Override
    public void onPrimaryAccountChanged(Account aPrimaryAccount)
    {
    }

    @Override
    public void onAccountChangedDeletedOrAdded(Account aAccount)
    {
        // The account is looked up again by nickname. A null result means it was deleted, so its
        // SIP buddies lose their presence. Added or edited accounts change nothing here.
        Account loAccount = mAccountsController.getAccount(aAccount.getNickname());
        if (loAccount == null)
        {
            // account deleted
            removeAccountPresenceChange(aAccount);

        }
    }

    @Override
    public void onVpnConnectionFailed(int errCode, String msg)
    {
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings)
    {
        refreshBuddyStuff(changedSettings, false);
    }

    /**
     * Runs on settings changes with refreshAnyway false, or on a purchase change with a null set
     * and refreshAnyway true. A null set without refreshAnyway does nothing. Only the IM presence
     * setting has an effect.
     */
    private void refreshBuddyStuff(Set<ESetting> changedSettings, boolean refreshAnyway)
    {
        if (refreshAnyway || null != changedSettings)
        {
            Log.d("BuddyController", "onSettingsChanged()");

            if (refreshAnyway || changedSettings.contains(ESetting.ImPresence))
            {
                boolean newImPresence = mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence);
                // When presence is turned off, buddies stay in the table but their presence is
                // forced to unknown. When it is turned on, the whole table is cleared, including
                // XMPP buddies, and SIP buddies are reloaded from the database.
                if (!newImPresence)
                {
                    boolean lbRefreshBuddyList = false;
                    // set all buddies to unknown presence state
                    for (IBuddy tBuddy : new ArrayList<IBuddy>(mBuddyList.values()))
                    {
                        Presence loPresence = tBuddy.getPresence();
                        // Only presences not already unknown are changed and announced. This way a
                        // second off-switch sends no events, and one list-updated event follows
                        // only if something changed.
                        if (loPresence != null && loPresence.getStatus().ordinal() != Presence.EPresenceStatus.eUnknown.ordinal())
                        {
                            loPresence.setStatus(Presence.EPresenceStatus.eUnknown);
                            fireOnBuddyPresenceChanged(loPresence);
                            lbRefreshBuddyList = true;
                        }
                    }

                    if (lbRefreshBuddyList)
                    {
                        fireOnBuddyListUpdated();
                    }
                }
                else
                {
                    mBuddyList.clear();
                    loadSipBuddiesFromDB();
                }
            }
        }
    }

    /**
     * Passes the accept or reject answer for an XMPP subscription request straight to the XMPP
     * manager and returns its result unchanged.
     */
    public boolean AcknowledgeSubscriptionRequest(String aAccountId, String aRemoteAddress, String buddyNickname, boolean aResponse)
    {
        return mXMPPImManager.AcknowledgeSubscriptionRequest(aAccountId, aRemoteAddress, buddyNickname, aResponse);
    }

    /**
     * Splits a display name at spaces into a first name and the rest as last name. For example, "A
     * B C" gives first "A" and last "B C", and "A" gives first "A" and an empty last name. Then it
     * delegates to the overload that takes both parts.
     */
    @Override
    public boolean addNewBuddyWithName(String aAccountId, String aRemoteAddress, int aContactId,
            String aDisplayName, String aSubscribeMessage, EAccountType aAccountType)
    {
        Log.d("BuddyController", "addNewBuddy(" + aAccountId + ", " + aRemoteAddress + ", "  + aDisplayName + ", " + aAccountType);
        String firstName = aDisplayName;
        String lastName = "";
        if (!TextUtils.isEmpty(aDisplayName) && aDisplayName.contains(" "))
        {
            String[] nameArr = aDisplayName.split(" ");
            firstName = nameArr[0];
            for (int i = 1; i < nameArr.length; i++)
            {
                lastName = lastName + nameArr[i] + " ";
            }
            lastName = lastName.trim();
        }

        return this.addNewBuddyWithName(aAccountId, aRemoteAddress, aContactId, firstName, lastName, aSubscribeMessage, aAccountType);
    }

    @Override
    public boolean addNewBuddyWithName(String aAccountId, String aRemoteAddress, int aContactId,
            String aFirstName, String aLastName, String aSubscribeMessage, EAccountType aAccountType)
    {
        // The display name is rebuilt from the parts and trimmed, so an empty last name leaves no
        // trailing space.
        String aDisplayName = (aFirstName + " " + aLastName).trim();
        boolean lbReturnValue = false;
        String lsRemoteAddress = aRemoteAddress;
        String lsAccountId = aAccountId;
        String lsDomain = "";
        // if account Id is null, try to get Account from remote address
        if (TextUtils.isEmpty(lsAccountId))
        {
            // With no account given, the account is inferred from the address domain.
            // getAccountFromImUri succeeds only for buddies already in the table, so a new buddy
            // with no account id normally ends with lsAccountId empty and a false return.
            Account loAccount = getAccountFromImUri(lsRemoteAddress);
            if (loAccount != null)
            {
                lsAccountId = loAccount.getNickname();
                lsDomain = loAccount.getDomain();
            }
        }
        else
        {
            Account loAccount = mAccountsController.getAccount(lsAccountId);
            if (loAccount != null)
            {
                lsDomain = loAccount.getDomain();
            }
        }

        if (!TextUtils.isEmpty(lsAccountId))
        {
            if (aAccountType == EAccountType.Xmpp)
            {
                // A bare XMPP user part gets the account domain appended, so "bob" with domain
                // "dom" becomes "bob@dom". Without a domain the bare address is used as is and an
                // error is logged.
                if(!lsRemoteAddress.contains("@"))
                {
                    if (!TextUtils.isEmpty(lsDomain))
                    {
                        lsRemoteAddress = String.format("%s@%s", lsRemoteAddress, lsDomain);
                    }
                    else
                    {
                        Log.e("BuddyController", "Domain for: " + lsRemoteAddress + "is NULL!");
                    }
                }

                // Nothing is sent while the account is disconnected, and the method returns false.
                // The roster entry is added first, then a subscribe is sent. The new XMPP buddy
                // reaches mBuddyList only later, through onItemAdded or onRemotePartyList.
                if (mXMPPImManager.isConnected(lsAccountId))
                {
                    if (TextUtils.isEmpty(aDisplayName))
                    {
                        mXMPPImManager.Add(lsAccountId, lsRemoteAddress);
                    }
                    else
                    {
                        mXMPPImManager.Add(lsAccountId, lsRemoteAddress, aDisplayName);
                    }

                    // send subscribe request
                    lbReturnValue = mXMPPImManager.Subscribe(lsAccountId, lsRemoteAddress, aSubscribeMessage);
                }
            }
            else if (aAccountType == EAccountType.Sip)
            {
                // send subscribe request
                lbReturnValue = mSIPImManager.Subscribe(lsAccountId, lsRemoteAddress);

                // A SIP buddy is created only after a successful subscribe. It takes its photo and
                // first and last names from the local contact with aContactId. If the account
                // lookup fails, it is stored without a Presence.
                if (lbReturnValue)
                {
                    SipBuddy loSipBuddy = new SipBuddy();
                    String lsBuddyKey = getBuddyKey(lsAccountId, lsRemoteAddress);

                    loSipBuddy.setAccount(lsAccountId);
                    loSipBuddy.setContactId(aContactId);
                    loSipBuddy.setDisplayName(aDisplayName);
                    loSipBuddy.setImAddress(lsRemoteAddress);

                    Account loAccount = mAccountsController.getAccount(lsAccountId);
                    if (loAccount != null)
                    {
                        Presence loPresence = new Presence(lsRemoteAddress, loAccount);
                        loPresence.setSubscription(true);
                        loPresence.setNickname(aDisplayName);

                        // get remote party information
                        ContactDataBase loContactBaseInfo = mContactsController.getBaseContactById(aContactId);
                        if (loContactBaseInfo != null)
                        {
                            loPresence.setImage(loContactBaseInfo.getPhoto());
                            ContactData cData = mContactsController.getContactFullName(loContactBaseInfo);

                            if (cData != null) {
                                loSipBuddy.setFirstName(cData.getFirstName());
                                loSipBuddy.setLastName(cData.getLastName());
                            }
                        }

                        loSipBuddy.setPresence(loPresence);
                    }

                    // A SIP buddy added here replaces any buddy already stored under the same key.
                    mBuddyList.put(lsBuddyKey, loSipBuddy);
                }
            }
        }

        // Observers are notified only on success, so a failed add produces no event.
        if (lbReturnValue)
        {
            fireOnBuddyListUpdated();
        }

        return lbReturnValue;
    }

    @Override
    public void removeBuddy(String aAccountId, String aRemoteAddress)
    {
        String lsAccountId = aAccountId;
        // As in addNewBuddyWithName, a missing account id is resolved from the address domain. If
        // that fails, the key becomes "null|" plus the address, which matches nothing, and only
        // the list-updated event fires.
        if (TextUtils.isEmpty(lsAccountId))
        {
            Account loAccount = getAccountFromImUri(aRemoteAddress);
            if (loAccount != null)
            {
                lsAccountId = loAccount.getNickname();
            }
        }

        String lsBuddyKey = getBuddyKey(lsAccountId, aRemoteAddress);
        if (mBuddyList.containsKey(lsBuddyKey))
        {
            IBuddy loBuddy = mBuddyList.get(lsBuddyKey);
            // XMPP buddies are unsubscribed and removed from the server roster. SIP buddies only
            // get their presence subscription cancelled by address.
            if (loBuddy.getBuddyType() == IBuddy.EBuddyType.XMPP)
            {
                mXMPPImManager.Unsubscribe(lsAccountId, aRemoteAddress);
                mXMPPImManager.Remove(lsAccountId, aRemoteAddress);
            }
            else if (loBuddy.getBuddyType() == IBuddy.EBuddyType.SIP)
            {
                mSIPImManager.Unsubscribe(aRemoteAddress);
            }

            mBuddyList.remove(lsBuddyKey);

            // reset presence in IM sessions with the removed buddy
            IImCtrlEvents imCtrlEvents = mController.getImCtrl().getEvents();
            // After removal, every IM session with the same address and account gets a fresh
            // Presence that keeps only the old nickname. This keeps chat windows from showing the
            // removed buddy's last known status.
            ArrayList<ImSession> allIMSessions = (ArrayList<ImSession>)imCtrlEvents.getAllSessions();
            for (ImSession imSession : allIMSessions)
            {
                if (imSession.getRemoteAddress().equals(aRemoteAddress) && imSession.getAccountId().equals(lsAccountId) )
                {
                    Presence newPresence = new Presence(aRemoteAddress, mAccountsController.getAccount(lsAccountId));
                    Presence oldPresence = imSession.getPresence();
                    newPresence.setNickname(oldPresence.getNickname());
                    imSession.setPresence(newPresence);
                }
            }
        }
        fireOnBuddyListUpdated();
    }

    /**
     * Renames the local buddy, then pushes the name to the XMPP server by re-adding the roster
     * entry while the account is connected. An empty name uses the overload without a name.
     */
    @Override
    public void editBuddyName(String aAccountId, String aRemoteAddress, String aDisplayName)
    {
        String lsBuddyKey = getBuddyKey(aAccountId, aRemoteAddress);
        if (mBuddyList.containsKey(lsBuddyKey))
        {
            IBuddy loBuddy = mBuddyList.get(lsBuddyKey);
            loBuddy.setDisplayName(aDisplayName);

            // change buddy name on server
            if (mXMPPImManager.isConnected(aAccountId))
            {
                if (TextUtils.isEmpty(aDisplayName))
                {
                    mXMPPImManager.Add(aAccountId, aRemoteAddress);
                }
                else
                {
                    mXMPPImManager.Add(aAccountId, aRemoteAddress, aDisplayName);
                }
            }

        }

        fireOnBuddyListUpdated();
    }

    /**
     * Returns a new list that the caller may change. Syncing with native contacts can delete SIP
     * buddies from mBuddyList as a side effect before the list is sorted.
     */
    @Override
    public ArrayList<IBuddy> getListOfBuddies()
    {
        // list all available buddies
        ArrayList<IBuddy> buddyList = new ArrayList<IBuddy>(mBuddyList.values());
        syncWithNativeContactList(buddyList);
        sortBuddyList(buddyList);

        return buddyList;
    }

    /**
     * Filters by buddy type on a snapshot of the table and sorts the result. Unlike the full and
     * online lists, it does not sync with native contacts.
     */
    @Override
    public ArrayList<IBuddy> getListOfBuddies(IBuddy.EBuddyType aBuddyType)
    {
        // list all buddies of the given type
        ArrayList<IBuddy> loBuddyList = new ArrayList<IBuddy>();
        for (IBuddy tBuddy : new ArrayList<IBuddy>(mBuddyList.values()))
        {
            if (tBuddy.getBuddyType() == aBuddyType)
            {
                loBuddyList.add(tBuddy);
            }
        }
        sortBuddyList(loBuddyList);

        return loBuddyList;
    }

    @Override
    public ArrayList<IBuddy> getListOfOnlineBuddies()
    {
        // list all online buddies
        ArrayList<IBuddy> buddyList = new ArrayList<IBuddy>();
        for (IBuddy tBuddy : new ArrayList<IBuddy>(mBuddyList.values()))
        {
            // check if remote party is online (or offline/unknown)
            Presence loPresence = tBuddy.getPresence();
            // A buddy counts as online only when it has a Presence whose status
            // Presence.isOfflineOrUnknown rejects. Buddies without a Presence never appear here.
            if (loPresence != null && !Presence.isOfflineOrUnknown(loPresence.getStatus()))
            {
                buddyList.add(tBuddy);
            }
        }
        syncWithNativeContactList(buddyList);
        sortBuddyList(buddyList);

        return buddyList;
    }

    /**
     * A buddy is included only when its Presence exists and reports an active subscription. No
     * native-contact sync is done.
     */
    @Override
    public ArrayList<IBuddy> getListOfSubscribedBuddies()
    {
        // list all subscribed buddies
        ArrayList<IBuddy> loBuddyList = new ArrayList<IBuddy>();
        for (IBuddy tBuddy : new ArrayList<IBuddy>(mBuddyList.values()))
        {
            // check if remote party is subscribed
            Presence loPresence = tBuddy.getPresence();
            if (loPresence != null && loPresence.isSubscribed())
            {
                loBuddyList.add(tBuddy);
            }
        }
        sortBuddyList(loBuddyList);

        return loBuddyList;
    }

    /**
     * For each buddy whose type ordinal equals the SIP account type ordinal, checks the local
     * contact by id. Missing contacts are removed from both the given list and mBuddyList through
     * the iterator. Renamed contacts update the buddy's display name, presence nickname and name
     * parts.
     */
    private void syncWithNativeContactList(ArrayList<IBuddy> buddyList)
    {
        for (Iterator<IBuddy> iterator = buddyList.iterator(); iterator.hasNext();)
        {
            IBuddy buddy = iterator.next();
            // get contact from buddy
            if (buddy.getBuddyType().ordinal() == EAccountType.Sip.ordinal())
            {
                SipBuddy sipBuddy = (SipBuddy) buddy;
                ContactDataBase cdb = mContactsController.getBaseContactById(sipBuddy.getContactId());
                if (cdb == null)
                {
                    iterator.remove();
                    String buddyKey = getBuddyKey(buddy.getAccount(), buddy.getImAddress());
                    mBuddyList.remove(buddyKey);
                }
                else
                {
                    String dName = cdb.getDisplayName();
                    // Nothing is written when both the buddy name and the presence nickname
                    // already equal the contact name. A change in either one rewrites all of them,
                    // including the first and last names when the contacts controller returns full
                    // name data.
                    if (TextUtils.equals(sipBuddy.getDisplayName(), dName) && TextUtils.equals(sipBuddy.getPresence().getNickname(), dName))
                    {
                        //no need to refresh
                    }
                    else
                    {
                        //somebody has externally changed the contact name, so propagate this to buddy as well!!
                        sipBuddy.setDisplayName(dName);
                        sipBuddy.getPresence().setNickname(dName);
                        ContactData cData = mContactsController.getContactFullName(cdb);
                        if (cData != null)
                        {
                            sipBuddy.setFirstName(cData.getFirstName());
                            sipBuddy.setLastName(cData.getLastName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Parameters come in the order address then account, the reverse of getBuddyKey. An empty
     * account is resolved from the address domain, and null is returned when no entry matches.
     */
    @Override
    public IBuddy getBuddy(String aRemoteAddress, String aAccountId)
    {
        String lsAccountId = aAccountId;

        if (TextUtils.isEmpty(lsAccountId))
        {
            Account loAccount = getAccountFromImUri(aRemoteAddress);
            if (loAccount != null)
            {
                lsAccountId = loAccount.getNickname();
            }
        }

        String lsBuddyKey = getBuddyKey(lsAccountId, aRemoteAddress);
        IBuddy loBuddy = null;
        if (mBuddyList.containsKey(lsBuddyKey))
        {
            loBuddy = mBuddyList.get(lsBuddyKey);
        }

        return loBuddy;
    }

    @Override
    public XmppBuddy getXmppBuddyByPhoneNumber(String aNumber)
    {
        XmppBuddy loBuddy = null;
        // iterate over a copy of the buddy list
        Hashtable<String, IBuddy> tempBuddyList = (Hashtable<String, IBuddy>) mBuddyList.clone();

        // An empty or null number returns null without scanning. Otherwise the first XMPP buddy,
        // in Hashtable iteration order, whose vCard phone list holds an exact string match is
        // taken, and the labeled break ends both loops.
        if (!TextUtils.isEmpty(aNumber))
        {
            outerLoop:
            for (IBuddy buddy : tempBuddyList.values())
            {
                if (buddy.getBuddyType().ordinal() == IBuddy.EBuddyType.XMPP.ordinal())
                {
                    XmppBuddy buddyTmp = (XmppBuddy)buddy;
                    if (buddyTmp.getVCard() != null)
                    {
                        // check if we have matching phone number
                        for (VCard.PhoneNumberType phone :  buddyTmp.getVCard().getPhoneList())
                        {
                            if (aNumber.equals(phone.number))
                            {
                                loBuddy = buddyTmp;
                                break outerLoop;
                            }
                        }
                    }
                }
            }
        }

        // make sure that retrieved Xmpp buddy is still in list
        if (loBuddy != null && mBuddyList.contains(loBuddy))
        {
            // all good
        }
        else
        {
            // buddy can be removed, reset field
            loBuddy = null;
        }

        // Because the scan ran on a clone, the match is checked against the live table's values
        // with Hashtable.contains. A buddy removed meanwhile gives null instead of a stale object.
        return loBuddy;
    }

    /**
     * Collects every XMPP buddy whose vCard lists exactly this number, scanning a clone of the
     * table. A buddy whose vCard holds the same number twice is added twice, and an empty number
     * gives an empty list.
     */
    @Override
    public ArrayList<XmppBuddy> getXmppBuddiesByPhoneNumber(String aNumber) {
        ArrayList<XmppBuddy> buddyList = new ArrayList<XmppBuddy>();
        // iterate over a copy of the buddy list
        Hashtable<String, IBuddy> tempBuddyList = (Hashtable<String, IBuddy>) mBuddyList
                .clone();

        if (!TextUtils.isEmpty(aNumber)) {
            for (IBuddy buddy : tempBuddyList.values()) {
                if (buddy.getBuddyType().ordinal() == IBuddy.EBuddyType.XMPP.ordinal()) {
                    XmppBuddy buddyTmp = (XmppBuddy) buddy;
                    if (buddyTmp.getVCard() != null) {
                        // check if we have matching phone number
                        for (VCard.PhoneNumberType phone : buddyTmp.getVCard().getPhoneList()) {
                            if (aNumber.equals(phone.number)) {
                                buddyList.add(buddyTmp);
                            }
                        }
                    }
                }
            }
        }

        return buddyList;
    }

    /**
     * Builds a contact view of an XMPP buddy that reuses its Presence object and marks that
     * presence subscribed.
     */
    @Override
    public ContactFullInfo getContactFromXmppBuddy(XmppBuddy xmppBuddy)
    {
        ContactFullInfo contact = new ContactFullInfo();
        contact.setBuddyContact(true);
        contact.setDisplayName(xmppBuddy.getDisplayName());
        contact.setFirstName(xmppBuddy.getFirstName());
        contact.setLastName(xmppBuddy.getLastName());
        contact.setPresence(xmppBuddy.getPresence());
        if (contact.getPresence() != null)
        {
            contact.getPresence().setSubscription(true);
        }

        Bitmap image = null;
        if (xmppBuddy.getPresence() != null)
        {
            image = xmppBuddy.getPresence().getImage();
        }

        // When a vCard exists, its avatar replaces the presence image even if the avatar is null.
        // In that case no photo is set. Without a vCard, the presence image is used.
        if(xmppBuddy.getVCard() != null) {
            image = xmppBuddy.getVCard().getAvatar();
        }
        if (image != null)
        {
            contact.setPhoto(image);
        }

        return contact;
    }

    @Override
    public EBuddyFilterType getBuddyFilterType()
    {
        return mBuddyFilterType;
    }

    /**
     * The new filter is stored before the event fires, and the observers read the field when they
     * run.
     */
    @Override
    public void setBuddyFilterType(EBuddyFilterType aBuddyFilterType)
    {
        mBuddyFilterType = aBuddyFilterType;
        fireOnBuddyFilterChanged();
    }

    /**
     * Only SIP accounts are handled. Each buddy of that account that has a Presence gets status
     * unknown and an empty note, with one presence event per buddy and one list-updated event at
     * the end if any changed.
     */
    private void removeAccountPresenceChange(Account aAccount)
    {
        if (aAccount.getType() == EAccountType.Sip)
        {
            boolean lbRefreshBuddyList = false;
            for (IBuddy tBuddy : new ArrayList<IBuddy>(mBuddyList.values()))
            {
                if (tBuddy.getAccount().equals(aAccount.getNickname()))
                {

                    Presence loPresence = tBuddy.getPresence();
                    if (loPresence != null)
                    {
                        loPresence.setStatus(Presence.EPresenceStatus.eUnknown);
                        loPresence.setPresenceNote("");
                        fireOnBuddyPresenceChanged(loPresence);

                        lbRefreshBuddyList = true;
                    }
                }
            }
            if (lbRefreshBuddyList)
            {
                fireOnBuddyListUpdated();
            }
        }
    }

    /**
     * Joins account and address with a pipe, so "acc1" and "bob" give "acc1|bob". A null account
     * turns into the text "null" rather than failing.
     */
    public String getBuddyKey(String aAccount, String aImAddress)
    {
        return String.format("%s|%s", aAccount, aImAddress);
    }

    // sort by First/Last name name
    private void sortBuddyList(ArrayList<IBuddy> aBuddyList)
    {
        // The contact sort order is read once per sort, not per comparison. Names compare without
        // regard to case, so "bob" and "Bob" compare equal.
        final int sortOrder = Utils.getContactSortOrder();
        Collections.sort(aBuddyList, new Comparator<IBuddy>() {
            @Override
            public int compare(IBuddy aBuddy1, IBuddy aBuddy2) {
                String c1 = getName4Compare(aBuddy1, sortOrder);
                String c2 = getName4Compare(aBuddy2, sortOrder);
                return c1.compareToIgnoreCase(c2);
            }
        });

    }

    /**
     * With sort order 1, the first name is used and falls back to the last name. Any other value
     * uses last then first. An empty result falls back to the display name and finally to "", so
     * the comparator never sees null.
     */
    private String getName4Compare(IBuddy buddy, int sortOrder)
    {
        String retVal;

        // 1 is ContactsContract.Preferences.SORT_ORDER_PRIMARY, which the SDK no longer exposes.
        if (sortOrder == 1)
        {
            retVal = buddy.getFirstName();
            if (TextUtils.isEmpty(retVal))
            {
                retVal = buddy.getLastName();
            }
        }
        else
        {
            retVal = buddy.getLastName();
            if (TextUtils.isEmpty(retVal))
            {
                retVal = buddy.getFirstName();
            }
        }

        if (TextUtils.isEmpty(retVal))
        {
            retVal = buddy.getDisplayName();
        }

        if (retVal == null)
        {
            retVal = "";
        }

        return retVal;
    }

    /**
     * Needs a domain in the address. It returns the first account whose domain matches exactly and
     * that already has this address in the buddy table. So it finds accounts only for existing
     * buddies, and null otherwise.
     */
    private Account getAccountFromImUri(String aRemoteAddress)
    {
        Account lsReturnValue = null;

        IImCtrlEvents.SplittedAddress loSplittedAddress = new IImCtrlEvents.SplittedAddress(aRemoteAddress);
        if (loSplittedAddress.hasDomain())
        {
            String lsAccountDomain = loSplittedAddress.Domain;
            for (Account tAccount : mAccountsController.getAccounts())
            {
                if (tAccount.getDomain().equals(lsAccountDomain))
                {
                    // check if buddy is in buddies list
                    String lsBuddyKey = getBuddyKey(tAccount.getNickname(), aRemoteAddress);
                    if (mBuddyList.containsKey(lsBuddyKey))
                    {
                        lsReturnValue = tAccount;
                        break;
                    }
                }
            }
        }

        return lsReturnValue;
    }

    /**
     * Synchronized because it runs from the constructor, settings changes and contact-change
     * callbacks. Builds or updates one SIP buddy per local contact that has an extension address.
     * It adds and refreshes entries but never removes any.
     */
    private synchronized void loadSipBuddiesFromDB()
    {
        Log.d("BuddyController", "loadSipBuddiesFromDB()");
        ArrayList<Account> loSipAccounts = (ArrayList<Account>)mController.getAccountsCtrl().getEvents().getAccounts(EAccountType.Sip);

        // Without SIP accounts the database is never opened and nothing changes.
        if (loSipAccounts != null && loSipAccounts.size() > 0)
        {
            ContactsDB loContactsDB = new ContactsDB(Utils.getContext());

            ArrayList<Integer> loSipBuddyList = loContactsDB.getAllContactsWithExtensions();

            for (Integer tContactId : loSipBuddyList)
            {
                // Contacts with no extension address, or missing from the contacts controller, are
                // skipped.
                String lsImAddress = loContactsDB.getExtensionWithDomainForUser(tContactId);
                if (!TextUtils.isEmpty(lsImAddress))
                {
                    // get remote party information
                    ContactDataBase loContactBaseInfo = mContactsController.getBaseContactById(tContactId);
                    if (loContactBaseInfo != null)
                    {
                        // try to get Account from DB
                        Account lAccount = null;
                        // The account saved for the contact in the database wins. If it is missing
                        // or unknown, the first SIP account whose domain ends the address is used;
                        // with domain "dom", "1001@dom" matches.
                        String lAccNick = loContactsDB.getAccountForUser(tContactId);
                        if(!TextUtils.isEmpty(lAccNick))
                        {
                            lAccount = mAccountsController.getAccount(lAccNick);
                        }

                        // try to find account by remote URI domain
                        if(null == lAccount)
                        {
                            for(Account tAccount : loSipAccounts)
                            {
                                if(lsImAddress.endsWith(tAccount.getDomain()))
                                {
                                    lAccount = tAccount;
                                    break;
                                }
                            }
                        }

                        if (null != lAccount)
                        {
                            String lsBuddyKey = getBuddyKey(lAccount.getNickname(), lsImAddress);
                            ContactData cData = mContactsController.getContactFullName(loContactBaseInfo);

                            boolean alreadyInList = false;
                            SipBuddy loSipBuddy;
                            // An existing SIP buddy under the same key is updated in place and
                            // keeps its Presence. Any other entry under that key, or no entry, is
                            // replaced by a new SipBuddy.
                            if (mBuddyList.containsKey(lsBuddyKey) && mBuddyList.get(lsBuddyKey) instanceof SipBuddy)
                            {
                                // buddy is already in list, update it
                                loSipBuddy = (SipBuddy) mBuddyList.get(lsBuddyKey);
                                alreadyInList = true;
                            }
                            else
                            {
                                // create new buddy and add it to the list
                                loSipBuddy = new SipBuddy();
                                mBuddyList.put(lsBuddyKey, loSipBuddy);
                            }

                            loSipBuddy.setContactId(tContactId);
                            loSipBuddy.setImAddress(lsImAddress);
                            loSipBuddy.setDisplayName(loContactBaseInfo.getDisplayName());

                            if(cData != null)
                            {
                                loSipBuddy.setFirstName(cData.getFirstName());
                                loSipBuddy.setLastName(cData.getLastName());
                            }
                            loSipBuddy.setAccount(lAccount.getNickname());

                            // Presence is created only for buddies new in this pass, so a reload
                            // keeps live presence data. The new presence starts unknown when the
                            // account has IM presence off or the account is disabled.
                            if (!alreadyInList)
                            {
                                if (lAccount.getIsIMPresence())
                                {
                                    Presence loPresence = new Presence(lsImAddress, lAccount);
                                    loPresence.setNickname(loContactBaseInfo.getDisplayName());
                                    loPresence.setImage(loContactBaseInfo.getPhoto());
                                    if(!lAccount.isEnabled())
                                    {
                                        loPresence.setStatus(Presence.EPresenceStatus.eUnknown);
                                    }
                                    loSipBuddy.setPresence(loPresence);
                                }
                                else
                                {
                                    Presence loPresence = new Presence(lsImAddress, lAccount);
                                    loPresence.setNickname(loContactBaseInfo.getDisplayName());
                                    loPresence.setStatus(Presence.EPresenceStatus.eUnknown);
                                    loSipBuddy.setPresence(loPresence);
                                }
                            }
                        }
                    }
                }
            }
            // The database is closed after the loop; a failure while closing is only logged.
            if (loContactsDB != null)
            {
                try
                {
                    loContactsDB.close();
                }
                catch (Exception e)
                {
                    Log.e("BuddyController", "DB close failed " + e);
                }
            }
        }
    }

    /*---------------------------------------------------------------------------------
     *  Private notifications
     *---------------------------------------------------------------------------------*/
    private void fireOnBuddyListUpdated()
    {
        // Every change event goes through notifyObserver with a small action object, so each
        // helper differs only in which observer method it calls.
        notifyObserver(new INotificationAction<IBuddyCtrlObserver>()
        {
            @Override
            public void execute(IBuddyCtrlObserver aObserver)
            {
                aObserver.onBuddyListUpdated();
            }
        });
    }

    private void fireOnBuddyPresenceChanged(final Presence aPresence)
    {
        notifyObserver(new INotificationAction<IBuddyCtrlObserver>()
        {
            @Override
            public void execute(IBuddyCtrlObserver aObserver)
            {
                aObserver.onBuddyPresenceChanged(aPresence);
            }
        });
    }

    private void fireOnBuddyFilterChanged()
    {
        notifyObserver(new INotificationAction<IBuddyCtrlObserver>()
        {
            @Override
            public void execute(IBuddyCtrlObserver aObserver)
            {
                // The filter value is read from the field when each observer runs, not when the
                // event was queued.
                aObserver.onBuddyFilterChanged(mBuddyFilterType);
            }
        });
    }

    private void fireOnSubscriptionRequest()
    {
        notifyObserver(new INotificationAction<IBuddyCtrlObserver>()
        {
            @Override
            public void execute(IBuddyCtrlObserver aObserver)
            {
                aObserver.onSubscriptionRequest();
            }
        });
    }

    private void fireOnBuddyRequestNumberChanged(final int newRequestCount, final int allRequestsCount)
    {
        // The new and total counts are computed by the caller before the event is queued, so
        // observers get the numbers as they stood at that moment.
        notifyObserver(new INotificationAction<IBuddyCtrlObserver>()
        {
            @Override
            public void execute(IBuddyCtrlObserver aObserver)
            {
                aObserver.onBuddyRequestNumberChanged(newRequestCount, allRequestsCount);
            }
        });
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail) {
    }

    @Override
    public int getNumberOfContactsWithPresence()
    {
        // Counts all buddies in the table, with or without a Presence.
        return mBuddyList.keySet().size();
    }

    @Override
    public void onContactsChange()
    {
        // Changes in native contacts only add or refresh SIP buddies here. Buddies whose contact
        // was deleted are pruned the next time a synced list is requested.
        loadSipBuddiesFromDB();
    }

    @Override
    public void onItemPurchasedStateChange(EBillingItem item, boolean purchased)
    {
        try
        {
            Log.v("BuddyController", "onItemPurchasedStateChange");
            // Only a change of the IMPSFeature item forces the presence refresh, whatever the
            // purchase state. Exceptions from the refresh are logged and swallowed.
            if(item == EBillingItem.IMPSFeature)
            {
                Log.v("BuddyController", "IMPS");
                refreshBuddyStuff(null, true);
            }
        }
        catch(Exception e)
        {
            Log.v("BuddyController", "e: " + e);
        }
    }

    @Override
    public void onBillingNotificationPending()
    {
    }

    @Override
    public List<BuddyRequest> getBuddyRequestsList()
    {
        // Returns the live request list itself, so changes made by a caller bypass the count
        // events.
        return mBuddyRequstsList;
    }

    /**
     * Returns a new list holding only requests of the given type, in their original order.
     */
    @Override
    public List<BuddyRequest> getBuddyRequestsList(IBuddyRequest.EBuddyRequestType type)
    {
        Log.d("BuddyController", "getBuddyRequestsList() called for type: " + type.toString());

        List<BuddyRequest> result = new ArrayList<BuddyRequest>();
        for (BuddyRequest request : mBuddyRequstsList)
        {
            if (request.getType() == type)
            {
                result.add(request);
            }
        }

        return result;
    }

    @Override
    public void addNewBuddyRequest(BuddyRequest newRequest)
    {
        Log.d("BuddyController", "Adding request to list: " + newRequest.getUri());
        // if new request, add to list and fire signal
        if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence))
        {
            Log.d("BuddyController", "Adding request to list - IMPS disabled, ignore");
            return;
        }

        // A request equal to one already listed is ignored. A new one is flagged as new, then a
        // count event and a subscription-request event fire, in that order.
        if (!isRequestInList(newRequest))
        {
            newRequest.setIsNewRequest(true);
            mBuddyRequstsList.add(newRequest);
            int newCount = getNewRequestsCount();
            int allCount = getBuddyRequestsCount();
            fireOnBuddyRequestNumberChanged(newCount, allCount);
            fireOnSubscriptionRequest();
        }
        for (BuddyRequest request : mBuddyRequstsList)
        {
            Log.i("BuddyController", " request a "+request);
        }
    }

    @Override
    public void removeRequestFromList(BuddyRequest request)
    {
        Log.d("BuddyController", "Removing request from list: " + request.getUri());
        // Nothing fires when the request is not listed. Otherwise the first equal entry is removed
        // and the recalculated counts are broadcast.
        if (isRequestInList(request))
        {
            mBuddyRequstsList.remove(request);
            int newCount = getNewRequestsCount();
            int allCount = getBuddyRequestsCount();
            fireOnBuddyRequestNumberChanged(newCount, allCount);
        }
        for (BuddyRequest req : mBuddyRequstsList)
        {
            Log.i("BuddyController", " request r "+req);
        }
    }

    @Override
    public int getBuddyRequestsCount()
    {
        Log.d("BuddyController", "getBuddyRequestsCount() called : " + mBuddyRequstsList.size());
        return mBuddyRequstsList.size();
    }

    /**
     * Counts requests still flagged as new. This number drops to zero after
     * setAllBuddyRequestsSeen.
     */
    @Override
    public int getNewRequestsCount()
    {
        Log.d("BuddyController", "getNewRequestsCount() called");
        int count = 0;

        for (BuddyRequest request : mBuddyRequstsList)
        {
            if (request.isNewRequest())
            {
                count++;
            }
        }

        return count;
    }

    @Override
    public void setAllBuddyRequestsSeen()
    {
        Log.d("BuddyController", "getNewRequestsCount() called");
        for (BuddyRequest request : mBuddyRequstsList)
        {
            request.setIsNewRequest(false);
        }

        int allCount = getBuddyRequestsCount();
        // The new count is sent as 0 because every flag was just cleared.
        fireOnBuddyRequestNumberChanged(0, allCount);
    }

    /**
     * Clears the list without any count event, so observers keep showing the old numbers until the
     * next request change.
     */
    private void clearBuddyRequestsList()
    {
        Log.d("BuddyController", "Deleting buddy requests list!");
        mBuddyRequstsList.clear();
    }

    @Override
    public void handleGenbandResponse(final BuddyRequest request, final IBuddyRequest.EGenbandResponseType responseType)
    {
        // The request's account nickname picks the account whose credentials sign the SOPI call.
        // Without that account, the request is logged and left in the list.
        Account genbandAccount = mAccountsController.getAccount(request.getAccountNickname());

        if (genbandAccount == null)
        {
            Log.e("BuddyController", "Genband account not defined!");
        }
        else
        {
            // All values are read on the calling thread and captured as finals, so the background
            // thread does not touch account or settings objects.
            final String username = genbandAccount.getUserName() + "@" + genbandAccount.getDomain();
            final String password = genbandAccount.getPassword();
            final String server = genbandAccount.getStr(EAccSetting.GenbandAccSopiServer);
            final String URI = request.getUri();
            final String httpUserAgent = LocalString.getBrandedString(mController.getSettingsCtrl().getEvents().getStr(ESetting.HttpUserAgent));
            final boolean ignoreSopiCertVerify = genbandAccount.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);

            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        switch (responseType) {
                            case Decline:
                                PresenceAuthorizationSopiClient.addBannedUserRequest(username, password, server, URI, httpUserAgent, ignoreSopiCertVerify);
                                break;

                            case ShowOffline:
                                PresenceAuthorizationSopiClient.addPoliteBlockedUserRequest(username, password, server, URI, httpUserAgent, ignoreSopiCertVerify);
                                break;

                            case Approve:
                                PresenceAuthorizationSopiClient.addAuthorizedUserRequest(username, password, server, URI, httpUserAgent, ignoreSopiCertVerify);
                                break;

                            case ApproveAndAdd:
                                // ApproveAndAdd sends the same authorization call as Approve; any
                                // address-book entry is added by the caller, as in
                                // acceptAllBuddyRequests.
                                PresenceAuthorizationSopiClient.addAuthorizedUserRequest(username, password, server, URI, httpUserAgent, ignoreSopiCertVerify);
                                break;

                            default:
                                Log.d("BuddyController", "Unknown response type!");
                                break;
                        }
                    }
                    catch (GenbandException e)
                    {
                        Log.d("BuddyController", "Error executing SOPI request: " + e.getMessage());
                    }
                }
            };
            // The HTTP request runs on its own thread so the caller is not blocked. SOPI errors
            // are only logged and are not reported back.
            Thread thread = new Thread(runnable);
            thread.start();

            // The request is removed right away, without waiting for the server call, so a failed
            // call still drops it from the list.
            removeRequestFromList(request);
        }
    }

    @Override
    public void handleXmppResponse(final BuddyRequest request, final IBuddyRequest.EXmppResponseType responseType)
    {
        switch (responseType) {
            case Accept:
            {
                // The nickname comes from the request's display name, but an existing buddy's
                // display name overrides it. It stays null when neither exists.
                String buddyNickname = null;
                if (!TextUtils.isEmpty(request.getDisplayName()))
                {
                    // display name from request
                    buddyNickname = request.getDisplayName();
                }
                IBuddy buddy = getBuddy(request.getUri(), request.getAccountNickname());
                if (buddy != null)
                {
                    // display name from contact list
                    buddyNickname = buddy.getDisplayName();
                }
                AcknowledgeSubscriptionRequest(request.getAccountNickname(), request.getUri(), buddyNickname, true);
                break;
            }

            // Ignoring sends nothing to the server; the request is still removed from the list
            // below.
            case Ignore:
            {
                // nothing to do
                break;
            }

            case Block:
            {
                // Blocking is sent as a negative acknowledgement with no nickname.
                AcknowledgeSubscriptionRequest(request.getAccountNickname(), request.getUri(), null, false);
                break;
            }

            default:
            {
                Log.d("BuddyController", "Unknown response type!");
                break;
            }
        }

        // Every response type, including unknown ones, ends with the request removed.
        removeRequestFromList(request);
    }

    /**
     * Compares by BuddyRequest.equals and scans the whole list even after a match.
     */
    private boolean isRequestInList(BuddyRequest newRequest)
    {
        boolean found = false;
        for (BuddyRequest request : mBuddyRequstsList)
        {
            if (request.equals(newRequest))
            {
                found = true;
            }
        }
        return found;
    }

    /**
     * Accepts every listed request of the two supported types. Requests of other types stay
     * listed.
     */
    @Override
    public void acceptAllBuddyRequests()
    {
        // When the setting checked by genbandEnabled is on, presence watcher refresh is suppressed
        // before the batch of approvals is sent.
        if(mController.getSettingsCtrl().getEvents().genbandEnabled())
        {
            // with Genband we have Pwa client for this
            PresenceWatcherSubsClient mPwaClient = PresenceWatcherSubsClient.getInstance();
            if(mPwaClient != null)
            {
                mPwaClient.suppressPresenceWatcherRefresh(true);
            }
        }
        // We need temp list here to avoid concurrent modification, RequestList changes when a request is handled
        List<BuddyRequest> tempList = new ArrayList<BuddyRequest>();
        tempList.addAll(mBuddyRequstsList);
        for (BuddyRequest request : tempList)
        {
            if (request.getType() == IBuddyRequest.EBuddyRequestType.Genband)
            {
                // approve request
                handleGenbandResponse(request, IBuddyRequest.EGenbandResponseType.Approve);

                // add contact to PAB if not there yet
                List<GenbandContactDataObject> contacts = mController.getGenbandContactCtrl().getEvents().getContactByAddress(request.getUri(), request.getAccountNickname());
                // After approval, an address-book entry of type ePab, marked as buddy, is added
                // only when no contact exists for this address and account. A failure to add it is
                // logged without undoing the approval.
                if (contacts == null || contacts.isEmpty())
                {
                    GenbandContactDataObject genbandContactDataObject = new GenbandContactDataObject();
                    genbandContactDataObject.setAccountId(request.getAccountNickname());
                    genbandContactDataObject.setPrimaryContact(request.getUri());
                    // The entry name falls back to the request address when the request has no
                    // display name.
                    genbandContactDataObject.setName(TextUtils.isEmpty(request.getDisplayName())?request.getUri():request.getDisplayName());
                    genbandContactDataObject.setType(GenbandContactDataObject.ContactType.ePab);
                    genbandContactDataObject.setBuddy(true);
                    try
                    {
                        mController.getGenbandContactCtrl().getEvents().addAddressBookEntry(genbandContactDataObject);
                    }
                    catch (GenbandException e)
                    {
                        Log.e("BuddyController", "Exception while adding friend to the PAB: " + request.getUri());
                        e.printStackTrace();
                    }
                }
            }
            else if (request.getType() == IBuddyRequest.EBuddyRequestType.Xmpp)
            {
                // response: accept
                handleXmppResponse(request, IBuddyRequest.EXmppResponseType.Accept);
            }
        }
    }

    /**
     * Declines every listed request: Decline for SOPI requests and Block for XMPP requests,
     * working on a copy because each handler removes its request from the live list.
     */
    @Override
    public void declineAllBuddyRequests()
    {
        if(mController.getSettingsCtrl().getEvents().genbandEnabled())
        {
            // with Genband we have Pwa client for this
            PresenceWatcherSubsClient mPwaClient = PresenceWatcherSubsClient.getInstance();
            if(mPwaClient != null)
            {
                mPwaClient.suppressPresenceWatcherRefresh(true);
            }
        }
        // We need temp list here to avoid concurrent modification, RequestList changes when a request is handled
        List<BuddyRequest> tempList = new ArrayList<BuddyRequest>();
        tempList.addAll(mBuddyRequstsList);
        for (BuddyRequest request : tempList)
        {
            if (request.getType() == IBuddyRequest.EBuddyRequestType.Genband)
            {
                // decline request
                handleGenbandResponse(request, IBuddyRequest.EGenbandResponseType.Decline);
            }
            else if (request.getType() == IBuddyRequest.EBuddyRequestType.Xmpp)
            {
                // response: block
                handleXmppResponse(request, IBuddyRequest.EXmppResponseType.Block);
            }
        }
    }

    /**
     * Removes through the iterator so the list can shrink while it is being walked. The count
     * event fires even when no request belonged to the account.
     */
    private void removeRequestsForDisconectedAccount(String accountId)
    {
        for (Iterator<BuddyRequest> buddyRequestsIt = mBuddyRequstsList.iterator(); buddyRequestsIt.hasNext();)
        {
            if (buddyRequestsIt.next().getAccountNickname().equals(accountId))
            {
                buddyRequestsIt.remove();
            }
        }
        int newCount = getNewRequestsCount();
        int allCount = getBuddyRequestsCount();
        fireOnBuddyRequestNumberChanged(newCount, allCount);
    }

    /**
     * Logging out clears all pending requests. Other login states leave them untouched.
     */
    @Override
    public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState)
    {
        if (loginState == EProvisioningLoginState.LoggedOut)
        {
            clearBuddyRequestsList();
        }
    }

    @Override
    public void onProvisioningError(ProvisioningError error)
    {
    }
}

/*
 * Feeds a list view of buddies. refreshData pulls all or only online buddies from the buddy UI
 * controller, narrows them by an optional name filter, rebuilds a map from initial letter to first
 * position for fast scrolling, and then tells the owning screen and the list to redraw. getView
 * binds each row's names, presence note, status icon and avatar from the buddy at that position.
 * Item clicks and context-menu choices subtract one from the position they receive, then pass the
 * chosen buddy to the IM, buddy and contact controllers and the screen manager to open details,
 * chat, edit or delete flows. The list, the section map and the sorted section array are replaced
 * together in refreshData, so section lookups only match the list after that call.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BuddyListScreenAdapter extends BaseAdapter
        implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, SectionIndexer
{

    /**
     * Buddies currently shown. Each refreshData replaces or refills it, and getView, getItem and
     * the click handlers all index into it directly.
     */
    private ArrayList<IBuddy> mBuddyList = new ArrayList<IBuddy>();
    
    private IImUICtrlEvents mImUIController;
    private IBuddyUICtrlEvents mBuddyUIController;
    private IContactsUICtrlEvents mContactsUIController;
    private ISettingsUiCtrlActions mSettingsUIController;

    private MainActivity mMainActivity;
    
    /**
     * Intrinsic width of the unknown-presence icon, read once in the constructor. Each row uses
     * half of it as the avatar's left margin.
     */
    private int mPresenceIconWidth = 0;
    
    /**
     * Owning screen. refreshData notifies it of changes, and onItemClick clears its search field.
     */
    private BuddyListScreen mBuddyListScreen;
    
    /**
     * Maps an upper-case initial, or "#" for names that do not start with a letter, to the list
     * position of the first buddy with that initial.
     */
    private Map<String,Integer> mIndexer;
    /**
     * Sorted keys of mIndexer, offered as sections to the SectionIndexer fast scroller.
     */
    private String[] mSections;

    /**
     * Create buddy list adapter.
     * @param aActivity Main activity.
     * @param aBuddyListScreen Screen showing the buddy list.
     */
    public BuddyListScreenAdapter(final MainActivity aActivity, BuddyListScreen aBuddyListScreen)
    {
        mMainActivity = aActivity;
        // Each controller is resolved once here and kept for the adapter's lifetime.
        mImUIController = aActivity.getUIController().getImUICBase().getUICtrlEvents();
        mBuddyUIController = aActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
        mContactsUIController = aActivity.getUIController().getContactsUICBase().getUICtrlEvents();
        mSettingsUIController = aActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mBuddyListScreen = aBuddyListScreen;
        
        mPresenceIconWidth = aActivity.getResources().getDrawable(R.drawable.ic_presence_unknown)
                .getIntrinsicWidth();
        
        // Empty starting state lets getCount, getSections and getListPositionForSection answer
        // before the first refreshData.
        mBuddyList = new ArrayList<IBuddy>();
        mIndexer = new HashMap<String, Integer>();
        mSections = new String[0];
    }

    /**
     * Update buddy list.
     */
    public void refreshData(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType, String aFilterString)
    {
        Log.d("BuddyListScreenAdapter", "updateBuddyList(" + aBuddyFilterType.name() + ")");
        
        ArrayList<IBuddy> loTmpBuddyList = null;
        // Only eAll and eOnline fetch a list. Any other filter type leaves loTmpBuddyList null.
        switch (aBuddyFilterType)
        {
        case eAll:
            loTmpBuddyList = mBuddyUIController.getListOfBuddies();
            break;

        case eOnline:
            loTmpBuddyList = mBuddyUIController.getListOfOnlineBuddies();
            break;

        default:
            break;
        }
        
        // With no filter, the controller's list object itself becomes mBuddyList. With a filter,
        // the current list is cleared and refilled with the matches.
        if(TextUtils.isEmpty(aFilterString))
        {
            mBuddyList = loTmpBuddyList;
        }
        else
        {
            mBuddyList.clear();
            for (IBuddy tBuddy : loTmpBuddyList)
            {
                // The display name is lower-cased and compared with the filter as given. A buddy
                // matches when the name, or any word after a space, begins with the filter: "sm"
                // matches "John Smith" through " sm".
                String lsCompareString = tBuddy.getDisplayName().toLowerCase();
                
                if(lsCompareString.startsWith(aFilterString) || lsCompareString.indexOf(" " + aFilterString) >= 0)
                    mBuddyList.add(tBuddy);
            }
        }
        
        // A fresh map drops the sections of buddies that are no longer listed.
        mIndexer = new HashMap<String, Integer>();
        

        int size = mBuddyList.size();
        //create new mIndexer with index of the first occurrence of the item by the section
        for (int x = 0; x<size; x++)
        {
            // The list is walked in order and only the first position for each initial is kept.
            // For "alice", "Bob", "bart", "7up" the map becomes A→0, B→1, #→3.
            IBuddy data = mBuddyList.get(x);
            char ch = data.getDisplayName().charAt(0);
            if(!Character.isLetter(ch))
            {
                ch = '#';
            }
            String lsSection = new String(""+ch).toUpperCase();
            if (!mIndexer.containsKey(lsSection))
            {
                mIndexer.put(lsSection, x);
            }

        }

        Set<String> sectionLetters = mIndexer.keySet();
        // create a list from the set to sort
        ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
        // The sorted keys set the section order. With the map above, mSections is ["#","A","B"],
        // because '#' sorts before letters.
        Collections.sort(sectionList);
        mSections = new String[sectionList.size()];
        mSections = sectionList.toArray(mSections);
        
        // The screen is told of the change first, then the attached list redraws from the new
        // data.
        mBuddyListScreen.onBuddiesChanged();
        notifyDataSetChanged();
    }
    
    @Override
    public int getPositionForSection(int section)
    {
        // Turns a section index into its initial and returns that initial's first list position.
        // The index must be within mSections.
        return mIndexer.get(mSections[section]);
    }

    @Override
    public int getSectionForPosition(int position)
    {
        
        // Returns the same section for every position.
        return 1;
    }
    
    @Override
    public Object[] getSections()
    {
        return mSections;
    }
    
    public int getListPositionForSection(String letter)
    {
        // Returns the first position for an initial such as "B", or -1 when no listed buddy starts
        // with it. Keys are upper case or "#".
        return mIndexer.containsKey("" + letter) ? mIndexer.get(letter) : -1;
    }
        
    @Override
    public int getCount()
    {
        return mBuddyList.size();
    }

    @Override
    public Object getItem(int aPosition)
    {
        return mBuddyList.get(aPosition);
    }

    @Override
    public long getItemId(int position)
    {
        return position - 1;
    }

    /**
     * Create/populate item of list
     */
    @Override
    public View getView(int aPosition, View aView, ViewGroup aParent)
    {
        // A recycled row is reused, and the BuddyItemWrapper kept in its tag saves repeated child
        // lookups.
        View lRow = aView;
        BuddyItemWrapper loItem = null;
        if (lRow == null)
        {
            lRow = View.inflate(mMainActivity, R.layout.buddy_list_item, null);
            loItem = new BuddyItemWrapper(lRow);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) loItem.getBuddyImage().getLayoutParams();
            // Only the avatar's left margin changes, to half the presence icon width. The other
            // margins keep their layout values.
            lp.setMargins(mPresenceIconWidth / 2, lp.topMargin, lp.rightMargin, lp.bottomMargin);
            lRow.setTag(loItem);
        }
        else
        {
            loItem = (BuddyItemWrapper) lRow.getTag();
        }

        // Update UI with real values
        IBuddy loBuddy = mBuddyList.get(aPosition);

        changeGuiForFirstLastName(loItem.getBuddyFirstName(), loItem.getBuddyLastName(), loBuddy);

        // Without presence, only the status icon is set, to the unknown icon.
        Presence loPresence = loBuddy.getPresence();
        if (loPresence != null)
        {
            // An empty custom note falls back to getRealPresenceNote.
            if (TextUtils.isEmpty(loPresence.getPresenceNote()))
            {
                loItem.getBuddyNote().setText(loPresence.getRealPresenceNote());
            }
            else
            {
                loItem.getBuddyNote().setText(loPresence.getPresenceNote());
            }
            loItem.getPresenceStatus().setImageDrawable(loPresence.getStatus().getIcon());

            // XMPP buddy image support
            boolean lbImageDone = false;
            // The provider icon starts hidden and is shown only for XMPP buddies whose address
            // matches a known chat domain.
            loItem.getPredefinedProviderIcon().setVisibility(View.GONE);
            if (loBuddy.getBuddyType() == IBuddy.EBuddyType.XMPP)
            {
                VCard loVCard = ((XmppBuddy) loBuddy).getVCard();
                // A vCard avatar takes priority over the presence image.
                if (loVCard != null && loVCard.getAvatar() != null)
                {
                    loItem.getBuddyImage().setImageBitmap(loVCard.getAvatar());
                    lbImageDone = true;
                }
                // provider icon
                if (loBuddy.getImAddress() != null)
                {
                    loItem.getPredefinedProviderIcon().setVisibility(View.VISIBLE);
                    // These are regular expressions over the whole address that pick an icon by
                    // domain suffix. Any other domain hides the icon again.
                    if (loBuddy.getImAddress().matches(".*@chat.facebook.com"))
                        loItem.getPredefinedProviderIcon().setBackgroundResource(R.drawable.facebook_status_icon);
                    else if (loBuddy.getImAddress().matches(".*@gmail.com") || loBuddy.getImAddress().matches(".*@public.talk.google.com"))
                        loItem.getPredefinedProviderIcon().setBackgroundResource(R.drawable.gmail_status_icon);
                    else
                        loItem.getPredefinedProviderIcon().setVisibility(View.GONE);
                }
            }

            // Non-XMPP buddies, and XMPP buddies without a vCard avatar, use the presence image or
            // fall back to the default avatar.
            if (!lbImageDone)
            {
                Bitmap loBitmap = loPresence.getImage();
                if (loBitmap != null)
                {
                    loItem.getBuddyImage().setImageBitmap(loBitmap);
                }
                else
                {
                    loItem.getBuddyImage().setImageResource(R.drawable.default_avatar);
                }
            }
        }
        else
        {
            loItem.getPresenceStatus().setImageDrawable(Presence.EPresenceStatus.eUnknown.getIcon());
        }

        // Fonts are applied to every child on each bind, recycled rows included.
        Utils.applyFontsToAllChildViews((ViewGroup) lRow, true);
        return lRow;
    }

    /**
     * Fills the two name views by the display-order setting. Order 1 puts the first name in the
     * first view and the last name in the second, and any other value swaps them. An empty name
     * hides its view: order 2 with "Ann"/"Lee" shows "Lee" then "Ann". If either view is null,
     * nothing changes.
     */
    private void changeGuiForFirstLastName(TextView tvFirstName, TextView tvLastName, IBuddy buddy)
    {
        if (tvFirstName != null && tvLastName != null)
        {
            String firstName = buddy.getFirstName();
            String lastName = buddy.getLastName();
            if (buddy != null)
            {
                if (Utils.getContactDisplayOrder() == 1)
                {
                    if (!TextUtils.isEmpty(firstName))
                    {
                        tvFirstName.setText(firstName);
                        tvFirstName.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        tvFirstName.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(lastName))
                    {
                        tvLastName.setText(lastName);
                        tvLastName.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        tvLastName.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (!TextUtils.isEmpty(lastName))
                    {
                        tvFirstName.setText(lastName);
                        tvFirstName.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        tvFirstName.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(firstName))
                    {
                        tvLastName.setText(firstName);
                        tvLastName.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        tvLastName.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Item click action: set corresponding buddy as Buddy for Display and start Buddy View.
     */
    @Override
    public void onItemClick(AdapterView<?> aAdapter, View aView, int aPosition, long aRowId)
    {
        // The position is shifted down by one before indexing mBuddyList, as in both context-menu
        // methods but not in getView.
        IBuddy loBuddy = mBuddyList.get(aPosition-1);
        
        // XMPP buddies open the vCard viewer and SIP buddies open contact details. Any other type
        // only clears the search and hides the keyboard.
        if (loBuddy.getBuddyType() == IBuddy.EBuddyType.XMPP)
        {
            mBuddyUIController.setBuddyForDisplay(loBuddy);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
        }
        else if (loBuddy.getBuddyType() == IBuddy.EBuddyType.SIP)
        {
            // Same as BW buddies, show details view.
            int liContactId = ((SipBuddy) loBuddy).getContactId();

            // Only positive contact ids are looked up. Otherwise an error is logged and no screen
            // opens.
            if (liContactId > 0)
            {
                ContactFullInfo lContact = mContactsUIController.getFullContactData(liContactId);
                // The full contact is stored in the contacts controller first, so the details
                // screen keyed with the Buddy view type can show it.
                mContactsUIController.setContactForScreens(lContact);
                // Show BW format details view
                mMainActivity.getScreenManager().showScreen(
                        EScreenContainer.DetailsScreen,
                        new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
                                ContactDetailsScreen.ContactViewScreenType.Buddy));
            }
            else
            {
                Log.e("BuddyListScreenAdapter", "ContactId for " + loBuddy.getImAddress() + " is NULL!");
            }
        }
        // After any click, the search text is emptied and the soft keyboard is hidden.
        if(mBuddyListScreen.mSearchEdit != null)
        {
            mBuddyListScreen.mSearchEdit.setText("");
        }
        
        mMainActivity.forceHideKeyboard();
            
    }

    /**
     * Context menu item click actions
     */
    @Override
    public boolean onMenuItemClick(MenuItem aMenuItem)
    {

        ContextMenu.ContextMenuInfo loMenuInfo = aMenuItem.getMenuInfo();
        AdapterView.AdapterContextMenuInfo lInfo = (AdapterView.AdapterContextMenuInfo) loMenuInfo;
        IBuddy loBuddy;
        // A position outside the list is caught and logged, and the menu event still counts as
        // handled.
        try 
        {
            loBuddy = mBuddyList.get(lInfo.position-1);
            if(loBuddy == null)
            {
                return true;
            }
        }
        catch (Exception e) 
        {
            Log.e("BuddyListScreenAdapter", "Unexpected case. There is no buddy in list at position " + lInfo.position);
            return true;
        }
        // Item ids match those added in onCreateContextMenu: 2 starts a chat, 3 removes, 4 shows
        // the vCard, 5 edits.
        switch (aMenuItem.getItemId())
        {
        case 2:
            // A session is requested up front for the buddy's own account and address. For non-SIP
            // buddies, a null result is reported as no active account.
            ImSession imSession = mImUIController.startImSession(loBuddy.getAccount(), loBuddy.getImAddress(),
                    ImSession.ESessionType.eIM);
            if (loBuddy.getBuddyType() == IBuddy.EBuddyType.SIP)// BW special case
            {

                String account = loBuddy.getAccount();
                Account lAccount = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(account);
                SipBuddy buddy = (SipBuddy) loBuddy;
                ContactFullInfo contact = mContactsUIController.getFullContactData(buddy.getContactId());
                // For SIP buddies, the buddy's own account is kept only if it is registered and
                // has IM/presence enabled. Otherwise the first active IM account for the contact's
                // domain is taken, if any.
                if (lAccount == null || !(lAccount.isRegistered() && lAccount.getIsIMPresence()))
                {

                    // We should find active account associated with same domain as selected BW buddy
                    if (contact.getDomain() != null)
                    {
                        List<Account> accountsForDomain = mMainActivity.getUIController().getAccountsUICBase()
                                .getUICtrlEvents().getActiveImAccountsForDomain(contact.getDomain());

                        if (accountsForDomain.size() != 0)
                        {
                            lAccount = accountsForDomain.get(0);
                        }
                    }
                }
                // Chat opens only when the chosen account is registered and IM-enabled. The
                // session goes to the contact's extension under that account's nickname, gets the
                // contact's name and id, and is stored as the last IM session before the
                // conversation screen opens.
                if (lAccount != null && lAccount.isRegistered() && lAccount.getIsIMPresence())
                {
                    String lsExtension = contact.getExtensionWithDomain();
                    String lsDisplayName = contact.getDisplayNameForUI();

                    if (!TextUtils.isEmpty(lsExtension))
                    {
                        ImSession lImSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
                                .startImSession(lAccount.getNickname(), lsExtension, ImSession.ESessionType.eIM);
                        lImSession.setNickname(lsDisplayName);
                        lImSession.setContactId(contact.getId());
                        mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);
                        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
                    }
                    else
                    {
                        // An empty extension leaves the conversation closed and shows a toast.
                        CustomToast.makeCustText(mMainActivity, R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    CustomToast.makeCustText(mMainActivity, R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
                }

            }
            else if (imSession != null)
            {
                imSession.setNickname(loBuddy.getDisplayName());
                mImUIController.setLastIMSession(imSession);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
            }
            else
            {
                CustomToast.makeCustText(Utils.getContext(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
            }

            break;
        case 3:

            // XMPP buddies are removed straight away. Every other buddy is cast to SipBuddy and
            // must be confirmed in a dialog first.
            if (loBuddy.getBuddyType() == IBuddy.EBuddyType.XMPP)
            {
                mBuddyUIController.removeBuddy(loBuddy.getAccount(), loBuddy.getImAddress());
            }
            else
            {
                SipBuddy loSipBuddy = (SipBuddy) loBuddy;
                AlertDialog loAlertDialog = createDeleteContactDialog(loSipBuddy.getContactId());
                loAlertDialog.show();
            }
            break;
        case 4:

            // The vCard view opens only for XMPP buddies and edit only for SIP buddies. Other
            // types fall through silently.
            if (loBuddy instanceof XmppBuddy)
            {
                XmppBuddy loXmppBuddy = (XmppBuddy) loBuddy;
                mBuddyUIController.setBuddyForDisplay(loXmppBuddy);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
            }

            break;
        case 5:
            if (loBuddy instanceof SipBuddy)
            {
                SipBuddy loSipBuddy = (SipBuddy) loBuddy;
                ContactFullInfo loContact = mContactsUIController.getFullContactData(loSipBuddy.getContactId());
                // The contact is stored for the screens before the edit screen opens, so the
                // screen can read it.
                mContactsUIController.setContactForScreens(loContact);
                mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
            }
            break;
        default:
            break;
        }
        // Every path reports the click as consumed.
        return true;
    }

    /**
     * Create context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu aContextMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo)
    {
        AdapterView.AdapterContextMenuInfo loContextInfo = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
        // Uses the same one-down position shift as the click handlers, so menu positions match
        // onMenuItemClick.
        IBuddy loBuddy = mBuddyList.get(loContextInfo.position-1);
        aContextMenu.setHeaderTitle(loBuddy.getDisplayName());
        // Chat is offered only when the ImPresence setting is on. Remove is always offered, the
        // vCard item only for XMPP buddies that have a vCard, and Edit only for SIP buddies. Each
        // item calls back into this adapter's onMenuItemClick.
        if(mSettingsUIController.getBool(ESetting.ImPresence))
        {
            aContextMenu.add(0, 2, 0, LocalString.getStr(R.string.tBuddySendIM))
                    .setOnMenuItemClickListener(this); // Initiate Chat
        }
        aContextMenu.add(0, 3, 0, LocalString.getStr(R.string.tBuddyRemove))
                .setOnMenuItemClickListener(this); // Remove Buddy
        if (loBuddy.getBuddyType() == IBuddy.EBuddyType.XMPP)
        {
            XmppBuddy loXmppBuddy = (XmppBuddy) loBuddy;
            
            if(loXmppBuddy.getVCard()!=null)
                aContextMenu.add(0, 4, 0, LocalString.getStr(R.string.tShowVCardView))
                    .setOnMenuItemClickListener(this); //Menu Option Item Show VCard View
        }
        else if (loBuddy.getBuddyType() == IBuddy.EBuddyType.SIP)
        {
            aContextMenu.add(0, 5, 0, LocalString.getStr(R.string.tBuddyEdit))
            .setOnMenuItemClickListener(this);       //Menu Option Item Edit BW Buddy
        }

    }

    /**
     * Builds a yes/no confirmation that cannot be dismissed by back or an outside tap. Yes removes
     * the SIP buddy and its stored extension, then reloads the list.
     */
    private AlertDialog createDeleteContactDialog(final int aContactId)
    {
        AlertDialog.Builder loDialogBuilder = new AlertDialog.Builder(mMainActivity);
        loDialogBuilder.setMessage(LocalString.getStr(R.string.tAreYouSureDialog))
                .setCancelable(false)
                .setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface aDialog, int aId)
                    {
                        ContactsDB loContactsDB = new ContactsDB(Utils.getContext());
                        // The buddy's address and account are read from the contacts database by
                        // contact id. With no extension stored, nothing is removed but the list is
                        // still reloaded.
                        String lsImAddress = loContactsDB.getExtensionWithDomainForUser(aContactId);
                        if (lsImAddress != null)
                        {
                            String lsAccount = loContactsDB.getAccountForUser(aContactId);
                            mBuddyUIController.removeBuddy(lsAccount, lsImAddress);

                            // Extension is deleted if it exists.
                            loContactsDB.deleteExtension(aContactId);
                        }
                        // The database is closed on both paths before the refresh.
                        loContactsDB.close();
                        // The reload always uses eAll with no filter, whatever filter the screen
                        // was showing.
                        refreshData(IBuddyCtrlEvents.EBuddyFilterType.eAll, null);
                    }
                })
                .setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface aDialog, int aId)
                    {
                        // No just cancels the dialog and changes no data.
                        aDialog.cancel();
                    }
                });
        return loDialogBuilder.create();
    }

}

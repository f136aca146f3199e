/*
 * Binds the call log list to its rows and handles the actions a user takes on an entry. getView
 * reads each entry from the log UI controller by position, reshapes its name and number per the
 * ShowUriDomain setting or Metaswitch formatting, and wires the row's call and transfer icons; the
 * call icon opens the action dialog built by callDialog. onCreateContextMenu stores the pressed
 * entry in mSelectedCommLogDataObject and adds items by numeric id, which onMenuItemClick then
 * dispatches, so the menu must be built before an item is clicked. When scrolling stops or
 * contacts change, the visible entries are queued to a background CommLogUpdateThread that matches
 * them against contacts and buddies and posts a redraw, while touch scrolling or an incoming call
 * stops it. Phone and provisioning events redraw the list and recompute whether transfer is
 * offered.
 */
package com.lanvino.voip.ui.calllog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.facebook.FacebookContactDataObject;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.voip.ui.AccountChooserDialog;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.IAccountChooserDialogCallback;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contact.ContactDetailsScreen;
import com.lanvino.voip.ui.contact.ContactTabScreenListAdapter;
import com.lanvino.voip.ui.contact.ContactsAddToExisting;
import com.lanvino.voip.ui.contact.IContactsAddToExistingCallback;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.commlog.ICommLogUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Acts at once as the list adapter, the click, scroll and context-menu listener for the rows, and
 * an observer of phone, contacts and provisioning controllers, so these callbacks all share the
 * same fields below.
 */
public class CallLogMainScreenAdapter extends BaseAdapter implements OnMenuItemClickListener,
OnClickListener, OnCreateContextMenuListener, OnScrollListener, OnItemClickListener, IContactsAddToExistingCallback, 
IContactsUICtrlObserver, IPhoneUIObserver, IProvisioningUiCtrlObserver
{
	private MainActivity mMainActivity;
	private ListView mListView; 
	/**
	 * Icons indexed by the entry's action, call status and transfer values: 0 incoming, 1
	 * outgoing, 2 missed, 3 small call button, 4 small transfer button. Those values must stay in
	 * the range 0 to 4 or getView fails on the array index.
	 */
	private Drawable mArDrawables[] = new Drawable[5];
	/**
	 * The action dialog for the entry whose call icon was last tapped; callDialog replaces it on
	 * each tap, and its button handlers dismiss whichever dialog this field holds at that moment.
	 */
	private Dialog mDialog;
	private ContactsAddToExisting mContactsAddToExisting;
	/**
	 * Entry under the current context menu, set in onCreateContextMenu and read by every branch of
	 * onMenuItemClick.
	 */
	private CommLogDataObject mSelectedCommLogDataObject;
	/**
	 * Background name-matching thread, or null when none runs. It is read and replaced under the
	 * adapter's monitor, and the thread itself sets it back to null when its queue runs dry.
	 */
	private CommLogUpdateThread mCommLogUpdateThread = null;
	private int mUpdatedId;
	/**
	 * Set by callDialog: true when the entry's account offers no separate video button. The call
	 * icon handler reads it right after callDialog, so it reflects the entry just tapped.
	 */
	private boolean mNoVideoButton = false;
	private ICommLogUICtrlEvents mLogUiCtrl;
	private IContactsUICtrlEvents mContactsUiCtrl;
	private IAccountsUiCtrlActions mAccountsUiCtrl;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IImUICtrlEvents mImUiCtrl;
	private IBuddyUICtrlEvents mBuddyUiCtrl;
	private IPhoneUIEvents mPhoneUiCtrl;
	/**
	 * When true, neither the row transfer icon nor the transfer context item is offered.
	 * Recomputed on each provisioning login change.
	 */
	private boolean mCallTransferDisabled;
	/**
	 * Cached Metaswitch mode; switches getView and the context menu header to Metaswitch number
	 * formatting.
	 */
	private boolean mIsMetaswitch;
	
	/**
	 * Caches the UI controller facades, registers this adapter as observer of the phone, contacts
	 * and provisioning controllers, loads the icons and works out the initial transfer setting.
	 */
	public CallLogMainScreenAdapter(MainActivity aMainActivity, ListView aListView) 
	{
		mListView = aListView;
		mMainActivity = aMainActivity;
		
		mLogUiCtrl = mMainActivity.getUIController().getLogUICBase().getUICtrlEvents();
		mContactsUiCtrl = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mAccountsUiCtrl = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
		mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mImUiCtrl = mMainActivity.getUIController().getImUICBase().getUICtrlEvents();
		mBuddyUiCtrl = mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
		mPhoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
		
		// Registration makes onPhoneStatusChanged and onContactListChanged reach this adapter;
		// nothing shown here detaches it.
		mMainActivity.getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		mMainActivity.getUIController().getContactsUICBase().getObservable().attachObserver(this);
		
		mArDrawables[0] = mMainActivity.getResources().getDrawable(R.drawable.cl_call_incoming);
		mArDrawables[1] = mMainActivity.getResources().getDrawable(R.drawable.cl_call_outgoing);
		mArDrawables[2] = mMainActivity.getResources().getDrawable(R.drawable.cl_call_missed);
		mArDrawables[3] = mMainActivity.getResources().getDrawable(R.drawable.btn_call_small);
		mArDrawables[4] = mMainActivity.getResources().getDrawable(R.drawable.btn_transfer_small);
		
		// Default is transfer allowed; with Genband enabled it stays allowed unless the primary
		// account is registered, because only then are its settings consulted.
		mCallTransferDisabled = false;
        if(mSettingsUiCtrl.genbandEnabled())
        {
	    	Account primAcc = mAccountsUiCtrl.getPrimaryAccount();
	    	// Example: Genband on, primary account Registered, GenbandAccDisableCallTransfer false
	    	// but the CallControlTransfer GUI key Hidden gives mCallTransferDisabled true, since
	    	// either condition alone disables transfer.
	    	if(primAcc != null && primAcc.getAccountStatus().equals(EAccountStatus.Registered)){
            	boolean gnbCallTransf = primAcc.getBool(EAccSetting.GenbandAccDisableCallTransfer);
            	EGuiVisibility cct = mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer"));
    	        Log.d("CommLogMainScreenAdapter", "onProvisioningLoginStateChanged: GenbandAccDisableCallTransfer="+(gnbCallTransf ? "true" : false)+", CallControlTransfer is "+cct.toString());
    	
    	        mCallTransferDisabled = primAcc.getBool(EAccSetting.GenbandAccDisableCallTransfer) 
    	        		|| mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden;
	    	}
        }
        else
        {
        	// Without Genband only the GUI visibility of CallControlTransfer decides.
        	mCallTransferDisabled = mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden;
        }
           
        mMainActivity.getUIController().getProvisioningUICBase().getObservable().attachObserver(this);
        mIsMetaswitch = Utils.isMetaswitch();
	}
	
	/**
	 * Fills one row from the log entry at pos, reusing the recycled view's CommLogItemWrapper held
	 * in its tag. Each call resets texts, colours, visibilities and click listeners, since a
	 * recycled view still carries those of the row it showed before.
	 */
	public View getView(final int pos, View aInView, ViewGroup parent) 
	{
		CommLogItemWrapper loItem;
		View loView;
		
		// First use of a row view: inflate the layout and keep its child lookups in a wrapper
		// stored as the tag, so later calls skip findViewById.
		if (aInView == null) 
		{
			LayoutInflater inflater = (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			loView = inflater.inflate(R.layout.commlog_item_2, null);
			loItem = new CommLogItemWrapper(loView);
			loView.setTag(loItem);
		}
		else
		{
			loView = aInView;
			loItem = (CommLogItemWrapper) loView.getTag();
		}		
			
		// Entries are fetched by list position each time, so the adapter shows whatever the log
		// controller holds at that index when the row is drawn.
		CommLogDataObject commLogDataObject = mLogUiCtrl.getCommLogItem(pos);
		String lsNumber = commLogDataObject.getNumber();
		String lsName = commLogDataObject.getName();
		String lsAccount = commLogDataObject.getAccount();
		String lsNumberType = commLogDataObject.getNumberType();
		long llDate = commLogDataObject.getTime();
		int llAction = commLogDataObject.getAction();
		int llCallStatus = commLogDataObject.getCallStatus();
		final int llTransfer = commLogDataObject.getTransfer();	

		// Read on every row, so a change of this setting shows up on the next redraw without
		// rebuilding the adapter.
		boolean showUriDomain = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);
		
		CharSequence lsDate = Utils.makeFormattedTimeString(new Date(llDate));
		
		// Metaswitch branch: a missing name is replaced by the formatted number, and the number
		// line shows the formatted number.
		if(mIsMetaswitch){
			Log.i("CommLogMainScreenAdapter", "getView - scrollingState == ?");
			boolean lbDisplayNumber = true;
			
			if(TextUtils.isEmpty(lsName)){
				lbDisplayNumber = true;
				String formatedMetaswitchNumber = lsNumber;
				lsName = Validator.getMetaswitchFormattedNumber(formatedMetaswitchNumber);
			}
			
			// If we displayed a name from contacts then, we don't display originalRemotePartyNumber. (gray text)
			if(lbDisplayNumber){
				// Keeps the raw number so it can be shown again if formatting returns only blanks.
				String originalRemotePartyExtension = lsNumber;
				lsNumber = Validator.getMetaswitchFormattedNumber(lsNumber);
				
				// A null result is only logged; the row then shows no number text.
				if(lsNumber == null){
					Log.e("CommLogMainScreenAdapter", "Validator.getMetaswitchFormattedNumber(lsNumber) is null");
				}
				else if(lsNumber.trim().length() == 0){
					lsNumber = originalRemotePartyExtension;
					if(lsNumber == null){
						Log.e("CommLogMainScreenAdapter", "originalRemotePartyExtension is null");
					}
				}
			}
			
			else{
				lsNumber = "";
			}
		}
		else{
			
			// Domain hidden: the number loses everything from the first "@", e.g. "1001@host"
			// becomes "1001". A leading "@" (index 0) is left untouched.
			if(!showUriDomain)
			{
				int liRemoveFrom = lsNumber.indexOf("@");
				if(liRemoveFrom > 0)
				{
					lsNumber = (String) lsNumber.subSequence(0, liRemoveFrom);
				}
				
				if (!TextUtils.isEmpty(lsName))
				{
					liRemoveFrom = lsName.indexOf("@");
					// When the name is just the number with a domain, e.g. name "1001@host" and
					// stripped number "1001", the name is replaced by the formatted number so the
					// domain does not show through the name line.
					if(liRemoveFrom > 0 && ((String) lsName.subSequence(0, liRemoveFrom)).compareTo(lsNumber) == 0)
					{
						lsName = mPhoneUiCtrl.getFormattedNumber((String) lsName.subSequence(0, liRemoveFrom), true);
					}
				}
				
			}
			else
			{
				// Domain shown: a bare number gets the remote host, or failing that the account's
				// domain, e.g. "1001" with remote host "host" becomes "1001@host".
				if(!lsNumber.contains("@")){
					
					if (!TextUtils.isEmpty(commLogDataObject.getRemoteHost())) {
						lsNumber = lsNumber + "@" + commLogDataObject.getRemoteHost();
					} else {
						lsNumber = lsNumber + "@" + commLogDataObject.getAccountDomain();
					}
				}
				
				// URI parameters after ";" are cut, e.g. "1001@host;user=phone" becomes
				// "1001@host"; the name gets the same treatment when it equals the number.
				int liRemoveFrom = lsNumber.indexOf(";");
				if(liRemoveFrom > 0)
				{
					lsNumber = (String) lsNumber.subSequence(0, liRemoveFrom);
				}			
				if (!TextUtils.isEmpty(lsName))
				{
					liRemoveFrom = lsName.indexOf(";");
					if(liRemoveFrom > 0 && ((String) lsName.subSequence(0, liRemoveFrom)).compareTo(lsNumber) == 0)
					{
						lsName = mPhoneUiCtrl.getFormattedNumber((String) lsName.subSequence(0, liRemoveFrom), true);
					}
				}

			}
			// With no name the number moves to the name line (URIs as they are, plain numbers
			// formatted) and the number is cleared, so the row shows a single line.
			if(TextUtils.isEmpty(lsName))
			{
				if (lsNumber.contains("@")) 
					lsName = lsNumber;
				else
					lsName = mPhoneUiCtrl.getFormattedNumber(lsNumber, true);
				
				lsNumber = "";
			}
		}
		
		// Voicemail entries are matched by their name equalling the localized voicemail string and
		// show only that string.
		boolean isVoiceMail = TextUtils.equals(lsName, mMainActivity.getResources().getText(R.string.tVoiceMail));
		if (isVoiceMail) {
			
			loItem.getLastName().setVisibility(View.GONE);
			loItem.getNumber().setVisibility(View.GONE);
			loItem.getLabel().setVisibility(View.GONE);
			loItem.getFirstName().setText(mMainActivity.getResources().getString(R.string.tVoiceMail));
			loItem.getNumber().setText(TextUtils.isEmpty(lsNumber) ? lsName : lsNumber);
			
		}
		else {
	
			// Names are split on spaces: "First Middle Last" shows "First" on the first-name view
			// and "Middle Last" on the last-name view. Whichever name part is shown hides the
			// number line.
			if (lsName != null) {
				if(lsName.contains(" ")){
					// Trimming before the split keeps leading and trailing spaces from producing
					// empty parts, while inner double spaces leave empty pieces that the later
					// trims absorb.
					final String[] splitName = lsName.trim().split(" ");
					final String firstName = splitName[0].trim();
					String lastName = "";
					for(int i1=1; i1 < splitName.length; i1++){
						lastName = lastName + " " + splitName[i1];
					}
					if (firstName.trim().isEmpty())
						loItem.getFirstName().setVisibility(View.GONE);
					else {
						loItem.getFirstName().setText(firstName.trim());
						loItem.getFirstName().setVisibility(View.VISIBLE);
						loItem.getNumber().setVisibility(View.GONE);
					}
					if (lastName.trim().isEmpty())
						loItem.getLastName().setVisibility(View.GONE);
					else {
						loItem.getLastName().setText(lastName.trim());
						loItem.getLastName().setVisibility(View.VISIBLE);
						loItem.getNumber().setVisibility(View.GONE);
					}
				}
				else{
					loItem.getLastName().setVisibility(View.GONE);
					if (lsName.trim().isEmpty())
						loItem.getFirstName().setVisibility(View.GONE);
					else 
					{
						loItem.getFirstName().setText(lsName.trim());
						loItem.getFirstName().setVisibility(View.VISIBLE);
						loItem.getNumber().setVisibility(View.GONE);
					}
				}
			}

			loItem.getNumber().setText(lsNumber);
		}
		
		// The date column shows the entry's time formatted by Utils, despite the view being named
		// for duration.
		loItem.getDuration().setText(lsDate);
		
		// The label is made visible first so a row recycled from a hidden-label row shows it
		// again; the branches below hide it only when nothing applies.
		loItem.getLabel().setVisibility(View.VISIBLE);
		// A number type with a positive contact id comes from a local contact; the two known type
		// names are swapped for their localized strings and any other type is shown as stored.
		if (!TextUtils.isEmpty(lsNumberType) && commLogDataObject.getContactId() > 0) 
		{	//only local contacts
			if(lsNumberType.trim().equalsIgnoreCase("Softphone"))
				lsNumberType = mMainActivity.getString(R.string.tPhoneTypeSoftphone);
			else if(lsNumberType.trim().equalsIgnoreCase("Home"))
				lsNumberType = mMainActivity.getString(R.string.tPhoneTypeHome);
			loItem.getLabel().setText(lsNumberType);
		}
		else if (mSettingsUiCtrl.genbandEnabled())
		{
			if (!TextUtils.isEmpty(lsNumberType))
			{	
				loItem.getLabel().setText(lsNumberType);
			}
			else
			{
				loItem.getLabel().setText(mMainActivity.getString(R.string.tPhone));
			}
		}
		else if (commLogDataObject.getContactId() == -5)
		{
			// Entries whose contact id is -5 show their stored number type even without a local
			// contact or Genband.
			loItem.getLabel().setText(lsNumberType);			
		}
		else
		{
			loItem.getLabel().setVisibility(View.GONE);
		}
		
		//call recording indicator
		if(mSettingsUiCtrl.callRecordingEnabled())
		{
			// The recording mark depends on the recording file still existing, so deleting the
			// file through the context menu clears it on the next redraw.
			loItem.getCallRecordedIndicator().setVisibility(RecordingUtils.fileExists(commLogDataObject.getRecordingFile()) ? View.VISIBLE : View.GONE);	
		}
		else 
		{
			loItem.getCallRecordedIndicator().setVisibility(View.GONE);
		}

		// Tapping uses the displayed number, or the displayed name when the number line was
		// cleared above.
		final String numberForCall = lsNumber != null && !lsNumber.isEmpty() ? lsNumber : lsName;
		final int pos2 = pos; 
		final BaseAdapter adapter = this;
		// The action value picks the call icon from mArDrawables.
		loItem.getCallIcon().setImageDrawable(mArDrawables[llAction]);
		// Tag format "number, action, account" is what onClick splits; changing the separator or
		// order here breaks that parsing.
		loItem.getCallIcon().setTag(numberForCall +", " + llAction + ", "+ lsAccount);
		// The call icon gets its own listener here, so only the transfer icon, which gets this
		// adapter, reaches onClick below.
		loItem.getCallIcon().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// Re-reads the entry at click time by the captured position, so the dialog shows
				// what is at that position now.
				final CommLogDataObject dataObj = (CommLogDataObject)getItem(pos2);
				IUIController uiCtrl = mMainActivity.getUIController();
				
				// callDialog must run before the check below, because it sets mNoVideoButton for
				// this entry's account.
				callDialog(dataObj, adapter);
				
				// Single-touch calling dials at once, but only when there is nothing else to
				// choose: no video button, no callback and no prefix calling. Otherwise the dialog
				// is shown.
				if(mSettingsUiCtrl.getBool(ESetting.SingleTouchtoCall) && mNoVideoButton && 
						!mSettingsUiCtrl.isCallbackEnabled() &&
						!mSettingsUiCtrl.prefixCallingEnabled())
				{					
					if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().call(dataObj.getNumber(), dataObj.getAccount()))
					{
	    				BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
	    				uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
	    				
	    				adapter.notifyDataSetChanged();
					}
				}
				else
				{
					// The window size is set after show, stretching the dialog to full width with
					// height fitted to its content.
					mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mDialog);
					if( mDialog != null )
					{
						WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
						lp.width = WindowManager.LayoutParams.MATCH_PARENT;
						lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
						mDialog.getWindow().setAttributes(lp);
					}
				}
			}
		});
		
		// Call status 2 is a missed call, matching the missed icon at that index, and paints all
		// name and number text red; other statuses reset it to black for recycled rows.
		loItem.getCallTypeIcon().setImageDrawable(mArDrawables[llCallStatus]);		
		if (llCallStatus == 2) // missed call
		{
			loItem.getFirstName().setTextColor(Color.RED);
			loItem.getLastName().setTextColor(Color.RED);
			loItem.getNumber().setTextColor(Color.RED);
		}
		else 
		{
			loItem.getFirstName().setTextColor(Color.BLACK);
			loItem.getLastName().setTextColor(Color.BLACK);
			loItem.getNumber().setTextColor(Color.BLACK);
			
		}
		
		// The transfer value picks this icon; onClick reads it back from the tag to choose between
		// calling (3) and transferring (4).
		loItem.getTransferIcon().setImageDrawable(mArDrawables[llTransfer]);
		loItem.getTransferIcon().setTag(numberForCall+", " + llTransfer + ", "+ lsAccount);
		
		loItem.getTransferIcon().setOnClickListener(this);
		
		// Runs after the name texts are set, since it decides the number line's visibility from
		// the name views' visibility.
		_updateVisibilities(loItem, commLogDataObject.isAnonymous());
		
		Utils.applyFontsToAllChildViews((ViewGroup)loView, true);
        
        // Tints the call and transfer icons with the phone-call colour, falling back to the brand
        // default.
        Collection<ColoringData> mapping = new ArrayList<ColoringData>();
		mapping.add(new ColoringData(R.id.ivCall_CommLogMain, ESetting.ColorPhoneCall, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
		mapping.add(new ColoringData(R.id.ivTransfer_CommLogMain, ESetting.ColorPhoneCall, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
		
		ColoringHelper.colorViews((ViewGroup)loView, mapping);
		
		return loView;
	}
	
	
	/**
	 * Builds the action dialog for one entry without showing it; the caller shows it. Each button
	 * dials, calls back, prefix-calls or starts video, reports failure on the status bar, and
	 * dismisses the dialog.
	 */
	private void callDialog(final CommLogDataObject dataObj,  final BaseAdapter superAdapter)
	{
        // A new dialog is made on each tap and replaces the old reference, so handlers always
        // dismiss the newest one.
        mDialog = new Dialog(mMainActivity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		mDialog.setContentView(R.layout.commlog_actions);
		
		TextView callButton = (TextView) mDialog.findViewById(R.id.commlog_accounts_tvCallNumber);					
		TextView videoButton = (TextView) mDialog.findViewById(R.id.commlog_accounts_tvVideoNumber);
		String lsNumber = dataObj.getNumber();
		boolean showUriDomain = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);

		
		// The display number follows the same ShowUriDomain rules as getView, but the dial
		// handlers below build their own address from the raw number and remote host.
		if (lsNumber != null && !showUriDomain)
		{
			int liRemoveFrom = lsNumber.indexOf("@");
			if (liRemoveFrom > 0)
			{
				lsNumber = (String) lsNumber.subSequence(0, liRemoveFrom);
			}
		}
		if(showUriDomain){
			if(lsNumber != null && !lsNumber.contains("@"))
			{
				
				if (!TextUtils.isEmpty(dataObj.getRemoteHost())) {
					lsNumber = lsNumber + "@" + dataObj.getRemoteHost();
				} else {
					lsNumber = lsNumber + "@" + dataObj.getAccountDomain();
				}

			}
			
		}
		// Button labels are the localized action word plus the display number, e.g. the call label
		// followed by "1001@host".
		callButton.setText(LocalString.getStr(R.string.tCallNumber) + " "  + lsNumber);
		videoButton.setText(LocalString.getStr(R.string.tVideoNumber) + " "  + lsNumber);

		final IAccountsUiCtrlActions accCtrl = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
		Account acc = accCtrl.getAccount(dataObj.getAccount());
        
		// Callback row is shown only when the callback setting is on; it calls back the display
		// number, not the raw one.
		if (mSettingsUiCtrl.isCallbackEnabled())
		{
			mDialog.findViewById(R.id.commlog_accounts_llCallBack).setVisibility(View.VISIBLE);
			mDialog.findViewById(R.id.commlog_accounts_llCallBack_div).setVisibility(View.VISIBLE);
			TextView callBackButton = (TextView) mDialog.findViewById(R.id.commlog_accounts_tvCallBackNumber);
			callBackButton.setText(LocalString.getStr(R.string.tCallBack) + " "  + lsNumber);
			
			// Copied to a final local so the anonymous listener can capture it.
			final String number = lsNumber; 
			callBackButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0) 
				{
					mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callBack(number);						   
					if (mDialog != null && mDialog.isShowing())
					{
						mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);        
					}   
				}
			});
			
			// With callback on the video row is hidden here when the previous tap found no video
			// button; the branch at the end of this method hides it for the current entry anyway.
			if(mNoVideoButton)
			{
				mDialog.findViewById(R.id.commlog_accounts_llVideoCall).setVisibility(View.GONE);
				mDialog.findViewById(R.id.commlog_accounts_llVideoCall_div).setVisibility(View.GONE);
			}
		}
		
		// Prefix calling row dials the raw number, with "@remote host" added only when the entry
		// has a remote host.
		if (mSettingsUiCtrl.prefixCallingEnabled())
		{
			mDialog.findViewById(R.id.commlog_accounts_llPrefixCalling).setVisibility(View.VISIBLE);
			mDialog.findViewById(R.id.commlog_accounts_llPrefixCalling_div).setVisibility(View.VISIBLE);
			TextView prefixCallButton = (TextView) mDialog.findViewById(R.id.commlog_accounts_tvPrefixCallNumber);
			prefixCallButton.setText(LocalString.getStr(R.string.tPrefixCall) + " "  + lsNumber);
			
			prefixCallButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0) 
				{
					IUIController uiCtrl = mMainActivity.getUIController();
					String numberToDial;
					
					// Example: number "1001" and remote host "host" dial "1001@host"; an empty
					// remote host dials "1001" as stored.
					if (TextUtils.isEmpty(dataObj.getRemoteHost())) {
						numberToDial = dataObj.getNumber();
					} else {
						numberToDial = dataObj.getNumber() + "@" + dataObj.getRemoteHost();
					}
					
					if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().prefixCall(numberToDial, dataObj.getAccount(), null))
					{
	    				BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
	    				uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
	    				
	    				superAdapter.notifyDataSetChanged();
					}
					if (mDialog != null && mDialog.isShowing())
					{
						mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);        
					}      
				}
			});
		}
		
		// Plain call button: on failure the controller's last error goes to the status bar and the
		// list is redrawn; on success a Genband call code may bring up a wait notice.
		callButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0) 
			{
				IUIController uiCtrl = mMainActivity.getUIController();
				String numberToDial;
				
				if (TextUtils.isEmpty(dataObj.getRemoteHost())) {
					numberToDial = dataObj.getNumber();
				} else {
					numberToDial = dataObj.getNumber() + "@" + dataObj.getRemoteHost();
				}
				
				if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().call(numberToDial, dataObj.getAccount()))
				{
    				BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
    				uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
    				
    				superAdapter.notifyDataSetChanged();
				}
				else
				{
					// Codes 100 and 101 from the phone controller show the call-in-progress
					// notice; any other code shows nothing.
					switch(uiCtrl.getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode())
					{
					case 100:
					case 101:
						AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
						builder.setMessage(R.string.tCallInProgressWait)
							.setCancelable(true)
							.setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
					            	dialog.dismiss();
								}
							});
						mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
						break;
					default:
						break;
					}
				}
				// The dialog is dismissed after either outcome.
				if (mDialog != null && mDialog.isShowing())
				{
					mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);        
				}                   
			}
		});
		
		// Long press lets the user pick the SIP account to call from, offered only with more than
		// one active SIP account; otherwise it does nothing.
		callButton.setOnLongClickListener(new OnLongClickListener()
		{
			public boolean onLongClick(View arg0) 
			{
				if(accCtrl.getNumberActiveAccounts(EAccountType.Sip)>1)
				{
					
					final IPhoneUIEvents phoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();							
					AccountChooserDialog accountDialog = 
						new AccountChooserDialog(mMainActivity, 
								accCtrl, 
								EAccountType.Sip, 
								accCtrl.getPrimaryAccount(),
								new IAccountChooserDialogCallback()
						{
							public void onAccountChosen(String accountNickname)
							{
								String numberToDial;
								
								if (TextUtils.isEmpty(dataObj.getRemoteHost())) {
									numberToDial = dataObj.getNumber();
								} else {
									numberToDial = dataObj.getNumber() + "@" + dataObj.getRemoteHost();
								}	
								// The chosen-account path checks the address first and shows a
								// toast instead of dialing when it is neither a valid user name
								// nor a valid phone number.
								if ((!Validator.isValidUserName(numberToDial)) && (!Validator.isValidPhoneNumber(numberToDial)))
				    			{
				        			CustomToast.makeCustText(mMainActivity, R.string.tDialNumberIncorrect1, Toast.LENGTH_LONG).show();
				    			}
				    			else
				    			{
					        		if (!phoneUiCtrl.call(numberToDial, accountNickname))
					    			{
					    				BriaError error = phoneUiCtrl.getLastError();
					    				StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
					    		        mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
					    			}
				    			}
							}
						}
					);
					accountDialog.show();
					if (mDialog != null && mDialog.isShowing())
					{
						mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);        
					}
				}
				// Returning true consumes the long press so the plain click handler does not also
				// dial.
				return true;
			}
		});
		
		// A separate video button is offered only when the entry's account has video and does not
		// already offer video on every call; mNoVideoButton records which case applied.
		if (accCtrl.isVideoEnabled(acc) && !acc.getBool(EAccSetting.AlwaysOfferVideo))
		{
			mNoVideoButton = false;
			videoButton.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0) 
				{
					IUIController uiCtrl = mMainActivity.getUIController();
					if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().callVideo(dataObj.getNumber(), dataObj.getAccount()))
					{
	    				BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
	    				uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
	    				
	    				superAdapter.notifyDataSetChanged();
					}
					if (mDialog != null && mDialog.isShowing())
					{
						mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);        
					}     				                    
				}
			});			

			videoButton.setOnLongClickListener(new OnLongClickListener()
			{
				public boolean onLongClick(View arg0) 
				{
					if(accCtrl.getNumberActiveAccounts(EAccountType.Sip)>1)
					{
						final IPhoneUIEvents phoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();							
						AccountChooserDialog accountDialog = 
							new AccountChooserDialog(mMainActivity, 
									accCtrl, 
									EAccountType.Sip, 
									accCtrl.getPrimaryAccount(),
									new IAccountChooserDialogCallback()
							{
								public void onAccountChosen(String accountNickname)
								{
					        		String callNum = dataObj.getNumber();
					        	    if ((!Validator.isValidUserName(callNum)) && (!Validator.isValidPhoneNumber(callNum)))
					    			{
					        			CustomToast.makeCustText(mMainActivity, R.string.tDialNumberIncorrect1, Toast.LENGTH_LONG).show();
					    			}
					    			else
					    			{
						        		if (!phoneUiCtrl.callVideo(dataObj.getNumber(), accountNickname))
						    			{
						        			BriaError error = phoneUiCtrl.getLastError();
						    				StatusMessage statMsg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
						    		        mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statMsg);
						    			}
					    			}
					       		}
							}
						);
						accountDialog.show();
						if (mDialog != null && mDialog.isShowing())
						{
							mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);        
						}
					}
					return true;
				}
			});
		}
		else
		{
			// Without a video button both the row and its divider are hidden.
			mDialog.findViewById(R.id.commlog_accounts_llVideoCall).setVisibility(View.GONE);
			mDialog.findViewById(R.id.commlog_accounts_llVideoCall_div).setVisibility(View.GONE);

			mNoVideoButton = true;
		}
		
	}

	/**
	 * Sets row icon and number visibility from the current call state; called on each getView, so
	 * rows update whenever the list is redrawn.
	 */
	private void _updateVisibilities(CommLogItemWrapper listItem, boolean anonymous)
	{
		int callCount = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount();
		// The ternary binds looser than ||, so the icon is hidden when there are exactly two calls
		// or the entry is anonymous.
		listItem.getCallIcon().setVisibility(
				callCount == 2 || 
				anonymous ? View.GONE : View.VISIBLE);
		
		// Transfer needs exactly one call in the in-call state, transfer not disabled, and a
		// non-anonymous entry.
		if (callCount == 1 &&
				mMainActivity.getUIController().getPhoneUICBase().getState().getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall &&
				!mCallTransferDisabled &&
				!anonymous)
			listItem.getTransferIcon().setVisibility(View.VISIBLE);
		else
			listItem.getTransferIcon().setVisibility(View.GONE);
		
		// The number line appears only when neither name view is visible, so a row never shows the
		// number twice; anonymous rows never show it.
		if (!anonymous &&
				listItem.getFirstName().getVisibility() != View.VISIBLE &&
				listItem.getLastName().getVisibility() != View.VISIBLE)
		{
			listItem.getNumber().setVisibility(View.VISIBLE);
		}
		else {
			listItem.getNumber().setVisibility(View.GONE);
		}
			
	}
	
	/**
	 * Builds the long-press menu for the pressed entry and remembers it for onMenuItemClick. Item
	 * ids: 1 delete, 2 call, 3 add contact, 4 view contact, 5 delete all, 6 transfer, 7 add to
	 * existing, 8 video, 9 to 11 delete by filter, 12 delete recording, 13 SMS, 14 IM, 15 prefix
	 * call.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) 
	{
		Log.d("CommLogMainScreenAdapter", "onCreateContextMenu!");    	
    	AdapterView.AdapterContextMenuInfo menuInfo;    	
        // Only adapter-list menu info carries the pressed position; any other kind is logged and
        // no menu items are added.
        try 
        {
        	menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        } 
        catch(ClassCastException e) 
        {
            Log.e("CommLogMainScreenAdapter", "bad menuInfoIn", e);
            return;
        }
        
        boolean showUriDomain = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.ShowUriDomain);
        
        // Stored for onMenuItemClick, which runs later and reads all its data from this field.
        mSelectedCommLogDataObject = mLogUiCtrl.getCommLogItem(menuInfo.position);
        
        String number = mSelectedCommLogDataObject.getNumber();
        String name = mSelectedCommLogDataObject.getName();
        String numberWithoutAt = mLogUiCtrl.getNumberWithoutDomain(mSelectedCommLogDataObject);
        String numberWithDomain = mLogUiCtrl.getNumberWithDomain(mSelectedCommLogDataObject);
        
        // With Genband the entry is matched to a Genband contact; its name is kept as the entry's
        // Genband key, or "" when none matches.
        if (mSettingsUiCtrl.genbandEnabled())
        {
	        IGenbandContactUICtrlEvents genbandUic =
	        	mMainActivity.getUIController().getGenbandContactUICBase().getUICtrlEvents();
        	List<GenbandContactDataObject> friends = genbandUic.getContactByNumber(number, mSelectedCommLogDataObject.getAccount());
        	// No match retries with the other address form: "1001@host" retries as "1001", and
        	// "1001" retries as "1001@" plus the account's domain.
        	if (friends == null || friends.isEmpty()) {
				Account acc = mAccountsUiCtrl.getAccount(mSelectedCommLogDataObject.getAccount());
				if (acc != null) {
					String numberTmp;
					if (number.contains("@")) { 
						numberTmp = number.substring(0, number.indexOf("@"));
					} else {
						numberTmp = String.format("%s@%s", number, acc.getDomain());
					}
					friends = genbandUic.getContactByNumber(numberTmp, mSelectedCommLogDataObject.getAccount());							
				}
			}        	
	        if (friends != null && !friends.isEmpty())
	        {
	        	mSelectedCommLogDataObject.setGenbandKey(friends.get(0).getName());
	        }
	        else {
	        	mSelectedCommLogDataObject.setGenbandKey("");
	        }
        }
        
        // Header number follows the ShowUriDomain rules, then Metaswitch formatting if that mode
        // is on.
        if(showUriDomain)
        {	
        	if(!number.contains("@")){
        		
        		if (!TextUtils.isEmpty(mSelectedCommLogDataObject.getRemoteHost())) {
        			number = number + "@" + mSelectedCommLogDataObject.getRemoteHost();
				} else {
					number = number + "@" + mSelectedCommLogDataObject.getAccountDomain();
				}

        	}
        }
        else
		{
			int len = number.indexOf('@');
			if(len > 0)
			{
				number = number.substring(0, len);
			}
		}
        
        if(mIsMetaswitch){
        	number = Validator.getMetaswitchFormattedNumber(number);
        }
			
        // The header shows the name when there is one, otherwise the formatted number.
        if (!TextUtils.isEmpty(name))
        	menu.setHeaderTitle(name);
		else
			menu.setHeaderTitle(number);		
		
        // Call, prefix, video and transfer items are never offered for anonymous entries.
        if (!mSelectedCommLogDataObject.isAnonymous()) {
			menu.add(Menu.NONE, 2, Menu.NONE,
					mMainActivity.getText(R.string.callLog) + " " + number)
					.setOnMenuItemClickListener(this);
			
			final String account = mSelectedCommLogDataObject.getAccount();
			String nickname = account;
			// An account stored as null or the text "null" falls back to the primary account for
			// the video check.
			if (nickname == null || nickname.equals("null"))
				nickname = "";
			final Account acc;
			if (nickname.equals(""))
				acc = mAccountsUiCtrl.getPrimaryAccount();
			else
				acc = mAccountsUiCtrl.getAccount(nickname);
			
			if (mSettingsUiCtrl.prefixCallingEnabled())
				menu.add(Menu.NONE, 15, Menu.NONE,
						mMainActivity.getText(R.string.tPrefixCall) + " " + number)
						.setOnMenuItemClickListener(this);
			
			if (acc != null && mAccountsUiCtrl.isVideoEnabled(acc)
					&& !acc.getBool(EAccSetting.AlwaysOfferVideo))
				menu.add(Menu.NONE, 8, Menu.NONE,
						mMainActivity.getText(R.string.videoCallLog) + " " + number)
						.setOnMenuItemClickListener(this);
			
			IPhoneUIEvents phoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
			
			// Transfer needs exactly one active call, BroadWorks off and transfer not disabled.
			if ((phoneUiCtrl.getCallCount() == 1) && (!mSettingsUiCtrl.broadWorksEnabled()) && !mCallTransferDisabled) 
			{
				menu.add(Menu.NONE, 6, Menu.NONE,
						mMainActivity.getText(R.string.callTransferLog) + " " + number)
						.setOnMenuItemClickListener(this);
			}
		}
        
        // BroadWorks hides the delete items, and also the recording delete, add-contact and
        // SMS-independent IM items further down.
        if(mSettingsUiCtrl.broadWorksEnabled() == false)
        {
        	menu.add(Menu.NONE, 1, Menu.NONE, R.string.deletLog)
        		.setOnMenuItemClickListener(this);
        }
   		
        // Recording delete is offered only while the recording file exists.
        if((RecordingUtils.fileExists(mSelectedCommLogDataObject.getRecordingFile())) && (mSettingsUiCtrl.broadWorksEnabled() == false))
        {
        	menu.add(Menu.NONE, 12, Menu.NONE, R.string.tDeleteCallRecording).setOnMenuItemClickListener(this);
        }
        
        // Do NOT show this to anonymous calls.
        if (!mSelectedCommLogDataObject.isAnonymous()) 
        {
       		// An entry counts as unknown only when neither address form is in local contacts and
       		// no Genband key was found; unknown entries get add items, known ones get view
       		// details.
       		if ((mContactsUiCtrl.isNumberExistingInContacts(numberWithoutAt) == false) 
       	    		&& (mContactsUiCtrl.isNumberExistingInContacts(numberWithDomain) == false) 
       	    		&& TextUtils.isEmpty(mSelectedCommLogDataObject.getGenbandKey())) 
        	{
 
				if ((mSettingsUiCtrl.broadWorksEnabled() == false) && (number != null) && (number.length() != 0)) 
				{
					menu.add(Menu.NONE, 3, Menu.NONE,
							R.string.addLogToContacts).setOnMenuItemClickListener(this);
					
					try
					{
						// Building a contact list adapter tells whether any contacts exist; "add
						// to existing" is offered only when there is at least one.
						ContactTabScreenListAdapter mAdapter = new ContactTabScreenListAdapter(mMainActivity);
						if (mAdapter.getCount() > 0)
						{
							menu.add(Menu.NONE, 7, Menu.NONE, 
									R.string.updateExistingLogContactDetails)
									.setOnMenuItemClickListener(this);
						}
					}
					catch (Exception e)
					{
						Log.e("CommLogMainScreenAdapter", "caught exception #02");
						throw new RuntimeException(e);
					}
				}
			}
			else 
       		{
       			menu.add(Menu.NONE, 4, Menu.NONE,
       				 R.string.viewLogContactDetails).setOnMenuItemClickListener(this);
			}
		}
        
        // The bulk delete item matches the current filter: all, incoming, outgoing or missed; only
        // delete-all ignores BroadWorks.
        if(mLogUiCtrl.getCallLogFilterType() == LocalCommLogController.ECallLogFilterType.eAll)
        {
        	menu.add(Menu.NONE, 5, Menu.NONE, R.string.tDeleteAllLog)
        		.setOnMenuItemClickListener(this);
        }
        else if(mLogUiCtrl.getCallLogFilterType() == LocalCommLogController.ECallLogFilterType.eIn)
        {
        	if(mSettingsUiCtrl.broadWorksEnabled() == false)
        	{
        		menu.add(Menu.NONE, 9, Menu.NONE, R.string.tDeleteInLog)
        			.setOnMenuItemClickListener(this);
        	}
        }
        else if(mLogUiCtrl.getCallLogFilterType() == LocalCommLogController.ECallLogFilterType.eOut)
        {
        	if(mSettingsUiCtrl.broadWorksEnabled() == false)
        	{
        		menu.add(Menu.NONE, 10, Menu.NONE, R.string.tDeleteOutLog)
        			.setOnMenuItemClickListener(this);
        	}
        }
        else if(mLogUiCtrl.getCallLogFilterType() == LocalCommLogController.ECallLogFilterType.eMissed)
        {
        	if(mSettingsUiCtrl.broadWorksEnabled() == false)
        	{
        		menu.add(Menu.NONE, 11, Menu.NONE, R.string.tDeleteMissedLog).setOnMenuItemClickListener(this);
        	}
        }
        
        if (!mSelectedCommLogDataObject.isAnonymous())
        {
	        // SMS needs the IMPS feature, the SMS setting and an SMS-capable account for this
	        // entry.
	        boolean featureImps = mSettingsUiCtrl.checkAppFeature(ESetting.FeatureImps);        	
	        Account account = mAccountsUiCtrl.getAccount(mSelectedCommLogDataObject.getAccount());
	        if (featureImps && mSettingsUiCtrl.getBool(ESetting.Sms) && account != null && account.getIsSms())
	        {
	        	menu.add(Menu.NONE, 13, Menu.NONE, R.string.tSendSms).setOnMenuItemClickListener(this);
	        }
	        if (featureImps && mSettingsUiCtrl.getBool(ESetting.ImPresence) && account != null && 
	        		account.getIsIMPresence() && !mSettingsUiCtrl.broadWorksEnabled())
	        {
				// IM is offered only when a buddy exists for the header number joined with the
				// account's domain on that account.
				IBuddy buddy = mBuddyUiCtrl.getBuddy(number + "@" + account.getDomain(), account.getNickname());
	        	if (buddy != null)
	        	{
	        		menu.add(Menu.NONE, 14, Menu.NONE, R.string.tBuddySendIM).setOnMenuItemClickListener(this);
	        	}
	        }
        }
	}

	/**
	 * Handles the ids added in onCreateContextMenu, acting on mSelectedCommLogDataObject. Known
	 * ids return true; an unknown id is logged and returns false so other handlers may take it.
	 */
	public boolean onMenuItemClick(MenuItem item) 
	{
		Log.d("CommLogMainScreenAdapter", "onContextItemSelected! Item id is: " + item.getItemId());
		
        String number =mSelectedCommLogDataObject.getNumber();
        String name = mSelectedCommLogDataObject.getName();
    	String account = mSelectedCommLogDataObject.getAccount();
    	// Example: "1001@host" gives "1001"; a number without "@" is used whole.
    	String numberWithoutAt = number;
    	if (number.contains("@")) {
    		int positionOfAt = number.indexOf("@");
    		numberWithoutAt = number.substring(0, positionOfAt);
    	}
    	IUIController uiCtrl = mMainActivity.getUIController();
        switch (item.getItemId()) 
        {
        case 1: // delete call log
        {
        	int id = mSelectedCommLogDataObject.getId();
        	String recFileName = mSelectedCommLogDataObject.getRecordingFile();
        	// Deletion passes the id, the recording file and the call status to the log
        	// controller.
        	uiCtrl.getLogUICBase().getUICtrlEvents().deleteLog(id, recFileName, mSelectedCommLogDataObject.getCallStatus());
            return true;
        }
            
        case 2: // call
    		if (!mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().call(number, account))
    		{
    			BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
    			uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
    		}
    		else
    		{
				// Same wait notice as the dialog's call button for Genband codes 100 and 101.
				switch(mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode())
				{
				case 100:
				case 101:
					AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
					builder.setMessage(R.string.tCallInProgressWait)
						.setCancelable(true)
						.setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
				            	dialog.dismiss();
							}
						});
					mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
					break;
				default:
					break;
				}
    		}
        	return true;
        	
        case 3: // add to contacts
        {
			// Contacts get the raw number with "@remote host" only when a remote host is stored.
			if (TextUtils.isEmpty(mSelectedCommLogDataObject.getRemoteHost())) {
				number = mSelectedCommLogDataObject.getNumber();
			} else {
				number = mSelectedCommLogDataObject.getNumber() + "@"
						+ mSelectedCommLogDataObject.getRemoteHost();
			}
        	PhoneNumber lNumber = new PhoneNumber();
        	lNumber.setNumber(number);
        	boolean haveSoftphone = mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType);
        	// Non-numeric addresses get subtype -999 when the softphone type setting is on;
        	// everything else gets subtype 2, as in onExistingContactSelected.
        	if (!Validator.isNumeric(number) && haveSoftphone)
        		lNumber.setSubType(-999);
        	else 
        		lNumber.setSubType(2);
        	ContactFullInfo lContact = new ContactFullInfo();
        	lContact.getPhones().add(lNumber);
        	if (!TextUtils.isEmpty(name))
        		lContact.setFirstName(name);
        	mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents()
    		.setContactForScreens(lContact);
        	mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
        	
            return true;
        }
        	
        case 4: // view contact details
        {
        	ContactFullInfo lContact = null;
        	// A contact id of -1 triggers a lookup by the number without domain; any id of 0 or
        	// more is then treated as a local contact.
        	int id1 = mSelectedCommLogDataObject.getContactId();
        	ContactData cd = null;
        	if (id1  == -1 ) {
        		cd = mContactsUiCtrl.getContactByNumber(numberWithoutAt);
        		if (cd != null)
        			id1 = cd.getId();
        	}
        	if (id1 > -1) {
        		if (cd != null)
        			lContact = new ContactFullInfo(cd);
        		else {
        			lContact = mContactsUiCtrl.getFullContactData(id1);
        		}
        		
        		// With Facebook on and Facebook data for the contact, the details are rebuilt from
        		// the contact matched by number and name, marked as merged and carrying the
        		// Facebook link and id.
        		if (mSettingsUiCtrl.getBool(ESetting.FeatureFacebook)) {
        			FacebookContactDataObject fbContact = mContactsUiCtrl.getFacebookDataByContactId(id1);
        			if (fbContact != null) {
        				ContactData smallData = mContactsUiCtrl.getContactByNumberAndName(number, name);
        				if (smallData != null) {
	        				smallData.setIsFacebookMerged(true);
	        				smallData.setFacebookLink(fbContact.getLink());
	        				smallData.setFacebookUid(fbContact.getId());
	        				lContact = new ContactFullInfo(smallData);
        				}
        			}
        		}
        			
        	}
        	else if (mSettingsUiCtrl.genbandEnabled())
        	{
            	// Not a local contact: the Genband key stored when the menu was built fetches the
            	// Genband contact; a lookup failure is printed and no screen opens.
            	String key = mSelectedCommLogDataObject.getGenbandKey();
            	if (!TextUtils.isEmpty(key))
            	{
    				try {
    					GenbandContactDataObject friend = mMainActivity.getUIController().getGenbandContactUICBase()
    		        		.getUICtrlEvents().getContact(key, mSelectedCommLogDataObject.getAccount());
    					if (friend != null)
    					{
    						lContact = GenbandContactDataConversion.getFriendsContactFullInfo(friend);
    					}
    				} catch (GenbandException e) {
    					e.printStackTrace();
    				}
            	}
        	}
        	
			if (lContact != null)
			{
        		mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents()
        		.setContactForScreens(lContact);
				// The details screen key selects the Genband or regular view by whether Genband is
				// enabled.
				ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(
						EScreen.ViewContacts.getScreenID(),
						mSettingsUiCtrl.genbandEnabled()
									? ContactDetailsScreen.ContactViewScreenType.Genband
									: ContactDetailsScreen.ContactViewScreenType.Regular
				);

				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, key);
            
            }
            
            return true;
        }
        
        case 5: // delete all logs
        	mLogUiCtrl.deleteAllLog();
        	return true;

        case 6: // call transfer
        	// Transfers the only active call to the entry's number and account; with no call or
        	// more than one it does nothing.
        	IPhoneUIEvents phoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
        	if (phoneUiCtrl.getCallCount() == 1)
        	{
	        	CallData call = phoneUiCtrl.getCallListCopy().get(0);
	
	        	if(call.isTransferPossible())
	        	{
	        		phoneUiCtrl.transfer(call.getCallId(), number, account);
	        		super.notifyDataSetChanged();
	        	}
	        	else
	        	{
	        		mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible,StatusMessage.EStatusMsgCategory.PHONE_CATEGORY)));
	        	}
        	}	            	
        	return true;
        	        

		case 7: // add to existing contact
			try
			{
				if (TextUtils.isEmpty(mSelectedCommLogDataObject.getRemoteHost())) {
					number = mSelectedCommLogDataObject.getNumber();
				} else {
					number = mSelectedCommLogDataObject.getNumber() + "@"
							+ mSelectedCommLogDataObject.getRemoteHost();
				}
				int theme = 0;
				// API levels above 10 use the custom dialog theme; lower levels pass 0.
				if(Utils.getApiLevel() > 10)
					theme = R.style.CustomDialog_v10;
				mContactsAddToExisting =
					new ContactsAddToExisting(mMainActivity, this, number,theme);
				// The picker reports back through onExistingContactSelected, since this adapter is
				// passed as its callback.
				mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(mContactsAddToExisting);
			}
			catch (Exception e)
			{
				Log.e("CommLogMainScreenAdapter", "caught exception #03");
				throw new RuntimeException(e);
			}
			return true;
			
		case 8: // video call
    		if (!mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callVideo(number, account))
    		{
				BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
				uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
    		}
        	return true;
        
        case 9: // delete incoming logs
        	mLogUiCtrl.deleteIncomingCallsLog();
        	return true;
            
        case 10: // delete outgoing logs
        	mLogUiCtrl.deleteOutgoingCallsLog();
        	return true;
        	
        case 11: // delete missed logs
        	mLogUiCtrl.deleteMissedCallsLog();
        	return true;
        	
        case 12: // delete call recording
        {
        	// Captured now so the confirmation deletes this entry's recording even if another
        	// context menu changes the selection meanwhile.
        	final CommLogDataObject commLogDataObjectCopy = mSelectedCommLogDataObject;
            AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
            builder.setMessage(R.string.tAreYouSureToDeleteCallLog)
                .setCancelable(true)
                .setPositiveButton(R.string.tYes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                    	RecordingUtils.deleteFile(commLogDataObjectCopy.getRecordingFile());
                    	notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.tNo, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
            
            mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
        	
        	return true;
        }
        	
        case 13: // send SMS
        {
        	int id1 = mSelectedCommLogDataObject.getContactId();
        	String remoteAddress = mSelectedCommLogDataObject.getNumber();
        	String nickName = mSelectedCommLogDataObject.getName();
        	Account lAccount;
        	// Known contact: the entry's account is used if it sends SMS, else the primary.
        	// Unknown: the primary account, with the raw number as both address and nickname.
        	if (id1  > -1) {
        		lAccount = mAccountsUiCtrl.getAccount(account);
        		if (lAccount ==null || !lAccount.getIsSms())
        		{
        			lAccount = mAccountsUiCtrl.getPrimaryAccount();
        		}
        	}
        	else 
        	{
        		lAccount = mAccountsUiCtrl.getPrimaryAccount();
        		remoteAddress = number;
        		nickName = number;
        	}
        	
        	// The session starts only on a registered SMS-capable account; otherwise a toast
        	// explains that no SMS account is available.
        	if (lAccount != null && lAccount.getIsSms() && lAccount.isRegistered()) {
    			ImSession lImSession = mImUiCtrl.startImSession(
    					lAccount.getNickname(), remoteAddress,
    					ImSession.ESessionType.eSMS);
    			if (lImSession != null)
    			{
    				if (id1 > -1)
    					lImSession.setContactId(id1);
    				// SMS sessions carry a presence built from the fixed marker string and the
    				// account.
    				Presence presence = new Presence("#SMS_SESSION#", lAccount);
    				lImSession.setPresence(presence);
    				lImSession.setNickname(nickName);
    				mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
    				.setLastIMSession(lImSession);
    				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
    			}
        	} else {
				CustomToast.makeCustText(mMainActivity,
						LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT).show();
        	}
    		return true;
        }  
        
        case 14: // send IM
        {
        	// IM is handled only for entries with a contact id of 0 or more; other ids are logged.
        	int id = mSelectedCommLogDataObject.getContactId();
        	Account lAccount;
        	if (id  > -1) {
        		lAccount = mAccountsUiCtrl.getAccount(account);
        		if (lAccount == null || !lAccount.isRegistered()) 
        		{					
					// A missing or unregistered account falls back to the first active IM account
					// for the entry's domain.
					List<Account> accountsForDomain = mAccountsUiCtrl.getActiveImAccountsForDomain(
									mSelectedCommLogDataObject.getAccountDomain());
					if (accountsForDomain.size() != 0)
					{
						lAccount = accountsForDomain.get(0);
					}
        		}
    			if (lAccount != null && lAccount.getIsIMPresence() && lAccount.isRegistered())
    			{ 
					String remoteAddress = mSelectedCommLogDataObject.getNumber();

					// A bare number gets the chosen account's domain, e.g. "1001" on domain "host"
					// becomes "1001@host".
					if(!remoteAddress.contains("@")){
						remoteAddress = remoteAddress + "@" + lAccount.getDomain();
					}
        			ImSession lImSession = mImUiCtrl.startImSession(
        					lAccount.getNickname(),
        					remoteAddress,
        					ImSession.ESessionType.eIM);
        			if (lImSession != null)
        			{
        				lImSession.setContactId(id);
        				mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
        				.setLastIMSession(lImSession);
        				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen); 
        			}
    			}
    			else
    			{
    				CustomToast.makeCustText(mMainActivity,
    						LocalString.getStr(R.string.tNoBuddiesToastAccountsIM), Toast.LENGTH_LONG).show();            
    			}    			
        	}
        	else
        	{
        		Log.e("CommLogMainScreenAdapter", "unexpected case: no contact for selected call log");
        	}
        	return true;
        }
        case 15: // prefix call
 
        	if (!mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().prefixCall(number, account, null))
        	{
				BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
				uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
        	}
        	return true;       	        	
        
        default:
        	Log.w("CommLogMainScreenAdapter", "onContextItemSelected! Wrong!");
        	return false;
        }
	}
	
	
	/**
	 * Row tap: stores position and entry in the log controller, then opens the detail screen keyed
	 * by that position.
	 */
	public void onItemClick (AdapterView<?> adapter, View v, int position, long rowId)
	{
		Log.d("CommLogMainScreenAdapter", "Clicked item View:" + v.getId() +" on position: " + position + " rowID:" + rowId);
		
		CommLogDataObject commLogDataObject = mLogUiCtrl.getCommLogItem(position);
		
		mLogUiCtrl.setPositionForScreen(position);
		mLogUiCtrl.setCommLogDataObject(commLogDataObject);
		mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, 
				new ScreenStateStorage.ScreenKey(EScreen.CommLogDetailScreen2.getScreenID(),
						(Object)position));
	}

	
	/**
	 * Handles the transfer icon's taps, reading the "number, action, account" tag written in
	 * getView.
	 */
	public void onClick(View v) 
	{
		String t = (String)v.getTag();
		Log.d("qqq", "tag " + t);		
		// The limit of 3 keeps any commas inside the account part together, e.g. "1001, 4, acc"
		// splits into "1001", "4", "acc".
		String[] nt =  t.split(",", 3);
		for (int i = 0;  i < nt.length; i++)
			nt[i] = nt[i].trim();
		
		if(nt != null)
		{
			String account = nt[2].trim();
			// An account written as the text "null" (a null account joined into the tag) becomes
			// "", which the phone controller receives as no account.
			if (account == null || account.equals("null"))
				account = "";
			
			Log.d("CommLogMainScreenAdapter","onClick. Address is: " + nt[0]);
			Log.d("CommLogMainScreenAdapter","onClick. Action is: " + nt[1]);
			Log.d("CommLogMainScreenAdapter","onClick. Account is: " + account);
			
			// Value 3 (call button icon) dials the tagged number, with the same error report and
			// Genband wait notice as the dialog.
			if(nt[1].equals("3"))
			{
				IUIController uiCtrl = mMainActivity.getUIController();
				if (!uiCtrl.getPhoneUICBase().getUICtrlEvents().call(nt[0], account))
				{
					BriaError error = uiCtrl.getPhoneUICBase().getUICtrlEvents().getLastError();
					uiCtrl.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(error, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
					
					super.notifyDataSetChanged();
				}
				else
				{
					switch(mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getGenbandSpecificCallCode())
					{
					case 100:
					case 101:
						AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
						builder.setMessage(R.string.tCallInProgressWait)
							.setCancelable(true)
							.setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
					            	dialog.dismiss();
								}
							});
						mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().show(builder.create());
						break;
					default:
						break;
					}
				}
			}
			// Value 4 (transfer icon) transfers the only active call to the tagged number; with no
			// call or more than one nothing happens.
			if(nt[1].equals("4"))
			{
				IPhoneUIEvents phoneUiCtrl = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
				if (phoneUiCtrl.getCallCount() == 1)
				{
		        	CallData call = phoneUiCtrl.getCallListCopy().get(0);
		
		        	if(call.isTransferPossible())
		        	{
		        		phoneUiCtrl.transfer(call.getCallId(), nt[0], account);
		        		super.notifyDataSetChanged();
		        	}
		        	else
		        	{
		        		mMainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(LocalString.getStr(R.string.tPhoneTabTransferNotPossible,StatusMessage.EStatusMsgCategory.PHONE_CATEGORY)));
		        	}
				}	
			}
			else
			{
				Log.d("CommLogMainScreenAdapter","onClick. Action Type is IM.");
				
			}
			
		}
	}
	
	/**
	 * Row count comes straight from the log controller, so notifyDataSetChanged is enough to show
	 * changes made there.
	 */
	public int getCount() 
	{
		return mLogUiCtrl.getListSize();
	}

	public Object getItem(int id) {
		return mLogUiCtrl.getCommLogItem(id);
	}

	/**
	 * Ids are positions, so they are not stable across deletions.
	 */
	public long getItemId(int id) {
		return id;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) 
	{
		
	}

	/**
	 * Name matching runs only while the list is still: idle starts it, touch scrolling stops it,
	 * and a fling leaves a running thread alone.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		switch(scrollState) 
		{
		case OnScrollListener.SCROLL_STATE_IDLE://only update names when screen is stationary
			updateCommLogEntryNames();
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			stopCommLogUpdateThread();
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			break;
		}
	}
	
	/**
	 * Queues entries for matching, starting a thread when none runs. Synchronized with
	 * stopCommLogUpdateThread and the thread's queue access, so elements are never added to a
	 * thread being cleared.
	 */
	private synchronized void updateCommLogEntryName(QueueElement[] elems)
	{
		if (!mSettingsUiCtrl.broadWorksEnabled())
		{
			// A null field means no thread, or a thread that already ended on an empty queue and
			// cleared this field.
			if(mCommLogUpdateThread == null) {
				Log.i("CommLogMainScreenAdapter", "updateCommLogEntryName - Creating thread.");
				mCommLogUpdateThread = new CommLogUpdateThread();
				mCommLogUpdateThread.addToQueue(elems);
				mCommLogUpdateThread.start();
			}
			else {
				Log.i("CommLogMainScreenAdapter", "updateCommLogEntryName - Adding to queue of existing thread.");
				mCommLogUpdateThread.addToQueue(elems);
			}
	
			// Cleared on every queueing so a thread flagged by an earlier stop-free path processes
			// the new elements.
			mCommLogUpdateThread.setShouldStopThread(false);
		}
	}
	
	/**
	 * Flags, empties and interrupts the running thread and drops the reference, so the next
	 * queueing starts a new thread.
	 */
	public synchronized void stopCommLogUpdateThread()
	{
		Log.i("CommLogMainScreenAdapter", "stopCommLogUpdateThread()");
		
		if(mCommLogUpdateThread != null) 
		{
			Log.i("CommLogMainScreenAdapter", "stopCommLogUpdateThread() - thread is not null.");
			
			mCommLogUpdateThread.setShouldStopThread(true);
			mCommLogUpdateThread.clearQueue();
			mCommLogUpdateThread.interrupt();
			mCommLogUpdateThread = null;
		}
	}
	
	/**
	 * Collects the visible entries and queues them; does nothing while the list is empty or the
	 * contacts cursor is not loaded yet.
	 */
	public void updateCommLogEntryNames() {
		
        if(mListView.getAdapter().isEmpty() == false)
        {
			if(mContactsUiCtrl.isCursorLoaded() == true)
			{
		        int firstVisiblePosition = mListView.getFirstVisiblePosition();
		        int lastVisiblePosition = mListView.getLastVisiblePosition();
		        // Example: first visible 10 and last visible 14 give an array of 5, filled for
		        // positions 10 to 14 at indices 0 to 4.
		        QueueElement[] elems = new QueueElement[lastVisiblePosition - firstVisiblePosition + 1];
		        CommLogDataObject cldo;
		        for(int i = firstVisiblePosition; i <= lastVisiblePosition; i++)
		        {
		        	cldo = mLogUiCtrl.getCommLogItem(i);
		        	if(cldo != null)
		        	{
		        		int i1 = i - firstVisiblePosition;
		        		try
		        		{
		        			elems[i1] = new QueueElement(cldo.getContactId(), cldo.getNumber(), i, cldo.getName());
		        		}
						catch(NullPointerException e)
						{
							Log.e("CommLogMainScreenAdapter", e.toString());
						}
		        	}
		        }
		        
		        updateCommLogEntryName(elems);
			}
        }
	}
	
	/**
	 * Matches queued entries one by one against local contacts, Genband contacts and XMPP buddies,
	 * writes the results through the log controller, and refreshes the list once at the end if
	 * anything changed.
	 */
	public class CommLogUpdateThread extends Thread
	{
		/**
		 * Guarded by the adapter's monitor: adding, taking and clearing all happen while holding
		 * it.
		 */
		private ArrayList<QueueElement> queue = new ArrayList<QueueElement>();
		/**
		 * Set by the adapter to make the thread skip remaining elements and post no redraw.
		 */
		private boolean shouldStopThread;
		
		public CommLogUpdateThread()
		{
			
		}
		
		/**
		 * Called only from updateCommLogEntryName, which already holds the adapter's monitor.
		 */
		public void addToQueue(QueueElement[] elems)
		{
			for (int i = 0; i < elems.length; i++)
			{
				queue.add(elems[i]);
			}
		}
	
		public void clearQueue()
		{
			synchronized (CallLogMainScreenAdapter.this) {
				if(!queue.isEmpty())
				{
					queue.clear();
				}
			}
		}
		
		/**
		 * FIFO removal from the front; returns null when empty, which run takes as the signal to
		 * end.
		 */
		private QueueElement getFromQueue()
		{
			QueueElement element;
			if(queue.size() == 0)
			{
				element = null;
			}
			else
			{
				element = queue.get(0);
				queue.remove(0);
			}
			return element;
		}
		
		/**
		 * Loops until interrupted, taking one element per pass under the adapter's monitor and
		 * doing the lookups outside it, so the UI thread is not blocked during matching.
		 */
		public void run()
		{
			QueueElement elem;
			int update = 0;
			
			while(!isInterrupted())
			{
				synchronized (CallLogMainScreenAdapter.this) {
					elem = getFromQueue();
					if(elem == null)
					{
						Log.i("CommLogMainScreenAdapter", "CommLogUpdateThread.run() - empty queue, stopping thread.");
						
						// An empty queue ends the thread: it interrupts itself and clears the
						// adapter's reference while still holding the monitor, so a concurrent
						// queueing sees null and starts a new thread.
						this.interrupt();
						mCommLogUpdateThread = null;
					}
				}
				
				// Elements taken after a stop request are dropped without lookups.
				if(elem != null && !shouldStopThread)
				{
					CommLogDataObject callLogDataObject;
					List<GenbandContactDataObject> gBuddies = null;
					
					mUpdatedId = elem._id;
					// The entry is re-read by position, so it reflects the list as it is now.
					callLogDataObject = mMainActivity.getUIController().getLogUICBase().getUICtrlEvents().getCommLogItem(elem._position);
					if(callLogDataObject != null)
					{
						String emergencyString = mMainActivity.getResources().getString(R.string.tVoiceMail);
						// Voicemail entries are never matched.
						if(!(callLogDataObject.getName().equals(emergencyString)))
						{
							// Each matcher's update count is added to update; any positive total
							// triggers the refresh after the loop.
							ArrayList<ContactIDPhoneNumberPair> genericContacts = mLogUiCtrl.checkGenericOnly(callLogDataObject);
							gBuddies = mLogUiCtrl.checkGenbandOnly(callLogDataObject);
							ArrayList<XmppBuddy> xbuddies = mLogUiCtrl.checkXMPPBuddiesOnly(callLogDataObject);
							if(!genericContacts.isEmpty()) {
								update += mLogUiCtrl.updateGenericList(genericContacts, callLogDataObject);
							}
							if(!gBuddies.isEmpty())	update += mLogUiCtrl.updateGenband(gBuddies, callLogDataObject);
							if (!xbuddies.isEmpty()) update += mLogUiCtrl.updateXMPPBuddies(xbuddies, callLogDataObject);
							// With no match of any kind, stored contact links, names and number
							// types are cleared: a positive or -3 contact id is reset to -1, a
							// name is blanked and a number type emptied.
							if(genericContacts.isEmpty() && gBuddies.isEmpty() && xbuddies.isEmpty())
							{
								if ((callLogDataObject.getContactId() > 0) ||
									(callLogDataObject.getContactId() == -3))
								{	
									update += mLogUiCtrl.updateContactIdByPhoneNumberAndName(
											callLogDataObject.getName(),
											callLogDataObject.getNumber(),
											-1L);
								}
								if(!TextUtils.isEmpty(callLogDataObject.getName()))
								{
									update += mLogUiCtrl.updateContactNameById(
											"",
											-1L);
								}
								if(!TextUtils.isEmpty(callLogDataObject.getNumberType()))
									update += mLogUiCtrl.updateNumberType("", -1);
							}
						}
					}
				}
			}
	       // The list is reloaded and redrawn once per run, not once per element.
	       if (update > 0)
	       {
	           mLogUiCtrl.refreshCallList();
	    
	           notifyCommLogItemChanged();
	       }
		}
		
		public void notifyCommLogItemChanged()
		{
			// A thread stopped by stopCommLogUpdateThread posts no redraw. After the
			// self-interrupt on an empty queue the redraw is posted.
			if(!shouldStopThread)
			{
				Threading.executeOnMainThread(new Runnable()
				{
					public void run() {
						Log.i("CommLogMainScreenAdapter", "CommLogUpdateThread.notifyCommLogItemNameChanged()");
						notifyDataSetChanged();
					}
				});
			}
		}
		
		/**
		 * Plain field write from the adapter's monitor-holding methods, read by this thread
		 * between elements.
		 */
		public void setShouldStopThread(boolean shouldStopThread)
		{
			this.shouldStopThread = shouldStopThread;
		}
	}
	
	/**
	 * Snapshot of one visible entry for the thread; run uses only the id and the position.
	 */
	public static class QueueElement
	{
		public QueueElement(int id, String number, int position, String name)
		{
			_id = id;
			_number = number;
			_position = position;
			_name = name;
		}
		
		public String _name;
		public String _number;
		public int _id;
		public int _position;
	}

	//====================================================================================================
	// IContactsAddToExistingCallback
	//====================================================================================================
	@Override
	public void onExistingContactSelected(ContactFullInfo aContactsFullInfo,
			String aNumber) {
		// Facebook-only contacts are left unchanged; others get the log number appended as a phone
		// number and open in the edit screen.
		if (!aContactsFullInfo.isFacebookOnly())
		{
			PhoneNumber lNumber = new PhoneNumber();
        	lNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
        	// Same subtype rule as the add-to-contacts item: -999 for non-numeric addresses when
        	// the softphone type setting is on, else 2.
        	if (!Validator.isNumeric(aNumber) && mSettingsUiCtrl.getBool(ESetting.HaveSoftphoneType))
        		lNumber.setSubType(-999);
        	else 
        		lNumber.setSubType(2);
        	lNumber.setNumber(aNumber);
        	aContactsFullInfo.getPhones().add(lNumber);
			//send to edit contact screen
			mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().
					setContactForScreens(aContactsFullInfo);
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eEditContacts);
		}

	}
	//====================================================================================================
	// IPhoneUIObserver
	//====================================================================================================	
	@Override
	public void onPhoneStatusChanged(IPhoneUIEvents.EPhoneUIState uiState, Object[] params) 
	{
		// Every phone state change redraws the rows, since call and transfer icons depend on the
		// call count and state.
		notifyDataSetChanged();
		Log.d("CommLogMainScreenAdapter", "onPhoneStatusChanged uiState: " + uiState);
		// An incoming call stops name matching.
		if (uiState == IPhoneUIEvents.EPhoneUIState.eIncomingVoipCall)
		{
			stopCommLogUpdateThread();
		}
	}
	@Override
	public void onNewCommLog(ICommLog aCommLog) { }
	@Override
	public void onWiredHeadsetStateChanged(boolean aPlugged) { }
	@Override
	public void onMicrophoneMuteStateChanged() { }
	@Override
	public void OnCallDataUpdated(final CallData callData) {}
	@Override
	public void OnCallVideoStateChanged(CallData aCallData) {}
	@Override
	public void onPktLossInfo(int lossPercentage) { }
	@Override
	public void onGoodQualityProven() { }
	@Override
	public void onPoorNetworkQuality(boolean lossIndication) { }
	@Override
	public void onDataConnectionStatusChanged(INetworkCtrlObserver.EConnType type) { }
	@Override
	public void onSetAddCallPhoneNumber(String aNumber) { }
	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState status) { }
	@Override
	public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType ntkType) { }
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) 
	{
		// Same calculation as the constructor, except that with Genband the primary account's
		// settings count only when the new login state is LoggedIn.
		mCallTransferDisabled = false;
        if(mSettingsUiCtrl.genbandEnabled())
        {
	    	Account primAcc = mAccountsUiCtrl.getPrimaryAccount();
	    	if(primAcc != null && loginState == EProvisioningLoginState.LoggedIn)
	    	{
            	boolean gnbCallTransf = primAcc.getBool(EAccSetting.GenbandAccDisableCallTransfer);
            	EGuiVisibility cct = mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer"));
    	        Log.d("CommLogMainScreenAdapter", "onProvisioningLoginStateChanged: GenbandAccDisableCallTransfer="+(gnbCallTransf ? "true" : false)+", CallControlTransfer is "+cct.toString());
    	
    	        mCallTransferDisabled = primAcc.getBool(EAccSetting.GenbandAccDisableCallTransfer) 
    	        		|| mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden;
	    	}
        }
        else
        {
        	mCallTransferDisabled = mSettingsUiCtrl.getGuiVisibility(mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden;
        }
        
        // Metaswitch mode is refreshed too, as provisioning may change it.
        mIsMetaswitch = Utils.isMetaswitch();
		
	}
	@Override
	public void onSetPhoneNumber(String aNumber) {}
	@Override
	public void onNativeCallTerminated() {}
	@Override
	public void onProvisioningError(ProvisioningError error) {}
	@Override
	public void onPhoneUIShutdown() {
	}
	//====================================================================================================
	// IContactsUICtrlObserver
	//====================================================================================================
	@Override
	public void onContactListChanged() {
		// Contact changes rerun name matching for the visible entries.
		updateCommLogEntryNames();
	}	
	@Override
	public void showRegeventDialog() {
	}
	@Override
	public void onContactsLoaded()
	{
		
	}
	@Override
	public void onContactDeleted()
	{
		
	}
	

}

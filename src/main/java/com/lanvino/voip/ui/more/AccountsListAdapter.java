/*
 * Shows one row per account and handles the actions taken on those rows. Each row has an enable
 * checkbox, the account name, a primary-account marker, a registration status icon, an optional
 * error line and a push status icon. getCount and getView read a list cached by
 * synchronizeViewWithData, while the context-menu handlers read the controller's current list
 * directly. Each row view holds its Account as its tag, so a checkbox click can find its account
 * from the view alone. Enabling an account is posted to a Handler, which lets the checked image
 * appear before the enable call runs.
 */
package com.lanvino.voip.ui.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.AccountDetailsAct;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance acts as the adapter and also receives row clicks, checkbox clicks, context-menu
 * creation and menu-item clicks, so every handler works on the same account data.
 */
class AccountsListAdapter extends BaseAdapter implements MenuItem.OnMenuItemClickListener, View.OnClickListener, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener{

	private MainActivity mMainActivity;
	private IAccountsUiCtrlActions mAccountsUiCtrl;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	/**
	 * Cached by synchronizeViewWithData and read by getCount and getView. After the model changes,
	 * callers must resync and call notifyDataSetChanged so that row positions match the accounts.
	 */
	private List<Account> mAccounts;
	
	public AccountsListAdapter(MainActivity mainActivity) {
		mMainActivity = mainActivity;
		mSettingsUiCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsUiCtrl = mainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
		// Fills the cache here because getCount dereferences mAccounts on its first call.
		synchronizeViewWithData();
	}
	/**
	 * Synchronizes the data from model to local adapter cache
	 */
	public void synchronizeViewWithData() {
		Log.d("AccountsListAdapter2", "synchronizeViewWithData()");
		// Replaces the cached reference with the list the controller returns; nothing else assigns
		// mAccounts.
		mAccounts = mAccountsUiCtrl.getAccounts();
	}

	@Override
	public int getCount() {
		return mAccounts.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the Account. Code that needs the account uses the row
		// tag or mAccounts instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused. As a result v never
		// equals convertView, and the checkbox listener is attached to every row.
		ViewGroup v = (ViewGroup) View.inflate(mMainActivity, R.layout.more_accounts_list_item_2, null);
		final Account associatedAccount = mAccounts.get(position);
		// onClick relies on this tag to find which account a tapped checkbox belongs to.
		v.setTag(associatedAccount);

		//enable/disable
		ImageView iv = (ImageView) v.findViewById(R.id.ivAccountEnabled__MoreAccountListItem);
		iv.setImageResource(associatedAccount.getAccountStatus().isEnabled() ? R.drawable.check_box_selected : R.drawable.check_box_unselected);
		if(v != convertView){
			iv.setOnClickListener(this);
		}
		//Account name
		TextView tv = (TextView) v.findViewById(R.id.tvAccountNickname_MoreAccountListItem);	
		String accName = associatedAccount.getStr(EAccSetting.AccountName);
		if (TextUtils.isEmpty(accName)) {
			// A null or empty name falls back to a localized placeholder, so the row is never
			// blank.
			accName = LocalString.getStr(R.string.tEmptyAccountName);
		}

		tv.setText(accName);
		TextView tv2 = (TextView) v.findViewById(R.id.tvAccountNickname_MoreAccountLine2);	
		
		//Default account
		ImageView ivPrimaryAcc = (ImageView) v.findViewById(R.id.ivPrimaryAccount_MoreAccountListItem);
		// Hidden by default. Only a non-Xmpp account that the controller reports as primary makes
		// it visible.
		ivPrimaryAcc.setVisibility(View.INVISIBLE);
		ImageView ivAccountStatus = (ImageView) v.findViewById(R.id.ivAccountStatus_MoreAccountListItem);
		// Xmpp accounts use the IM icon set and never show the primary marker. A status outside
		// the four handled here leaves the icon and the second line as inflated.
		if (associatedAccount.getType() == EAccountType.Xmpp)
		{
			if (associatedAccount.getAccountStatus() == EAccountStatus.Registered) {
				ivAccountStatus.setImageResource(R.drawable.im_account_status_registred);
				tv2.setVisibility(View.GONE);	
			}
			else if (associatedAccount.getAccountStatus() == EAccountStatus.TryingToRegister) {
				ivAccountStatus.setImageResource(R.drawable.im_account_status_trying_to_register);
				tv2.setVisibility(View.GONE);	
			}
			else if (associatedAccount.getAccountStatus() == EAccountStatus.RegistrationFailed) {
				ivAccountStatus.setImageResource(R.drawable.im_account_status_registration_failed);
				tv2.setVisibility(View.VISIBLE);
				tv2.setText(associatedAccount.getRegistrationErrorMessage());
			}
			else if (associatedAccount.getAccountStatus() == EAccountStatus.Disabled)
			{
				ivAccountStatus.setImageResource(R.drawable.im_account_status_disabled);
				String errorMsg = associatedAccount.getRegistrationErrorMessage();
				if(errorMsg == null || errorMsg.length() == 0) {
					tv2.setVisibility(View.GONE);	
				} else {
					tv2.setVisibility(View.VISIBLE);	
					tv2.setText(errorMsg);
				}
			}
		}
		else
		{
			if(mAccountsUiCtrl.isPrimaryAccount(associatedAccount)) {
				ivPrimaryAcc.setVisibility(View.VISIBLE);
			}
			EAccountStatus status = associatedAccount.getAccountStatus(); 
			// A status that no case matches falls to default and passes 0 to setImageResource.
			int iconResId = 0;
			switch(status){
			// RegistrationFailed and Unregistered share the failed icon, and both show the
			// registration error text on the second line.
			case RegistrationFailed:
			case Unregistered:
				iconResId = R.drawable.account_status_registration_failed;
				tv2.setVisibility(View.VISIBLE);
				tv2.setText(associatedAccount.getRegistrationErrorMessage());
				break;
			case TryingToRegister:
				iconResId = R.drawable.account_status_trying_to_register;
				tv2.setVisibility(View.GONE);	
				break;
			case Registered:
				iconResId = R.drawable.account_status_registred;
				tv2.setVisibility(View.GONE);
				break;
			case Disabled:
				iconResId = R.drawable.account_status_disabled;
				// A disabled account shows its error line only when a message exists. For example,
				// an account disabled after a failed registration keeps that failure text visible.
				String errorMsg = associatedAccount.getRegistrationErrorMessage();
				if(errorMsg == null || errorMsg.length() == 0) {
					tv2.setVisibility(View.GONE);	
				} else {
					tv2.setVisibility(View.VISIBLE);	
					tv2.setText(errorMsg);
				}
				break;
			case RegisteredOutboundOnly:
				iconResId = R.drawable.account_status_registred_outgoing;
				tv2.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			ivAccountStatus.setImageResource(iconResId);
		}
		
		//Show push status of the account if applicable
		ImageView ivAccountPushStatus = (ImageView) v.findViewById(R.id.ivAccountPushStatus_MoreAccountListItem);
		// The push icon is hidden when the push feature is off, when the account is Xmpp or when
		// no push server URL is set. Otherwise it is shown, in its active form only when the
		// account is enabled and has UsePushNotifications on.
		if (!mSettingsUiCtrl.getBool(ESetting.FeaturePush) 
				|| associatedAccount.getType() == EAccountType.Xmpp 
				|| TextUtils.isEmpty(mSettingsUiCtrl.getStr(ESetting.PushServerUrl)))
		{
			ivAccountPushStatus.setVisibility(View.GONE);
		}
		else
		{
			ivAccountPushStatus.setVisibility(View.VISIBLE);
			if (associatedAccount.isEnabled() && associatedAccount.getBool(EAccSetting.UsePushNotifications)) {
				ivAccountPushStatus.setImageResource(R.drawable.account_status_registred_push);
			} else {
				ivAccountPushStatus.setImageResource(R.drawable.account_status_disabled_push);
			}
		}
		
		// Runs last so the fonts reach every child view after all text and visibility are set.
		Utils.applyFontsToAllChildViews(v, true);
		return v;
	}

	@Override
	public boolean isEnabled (int position) {
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		// Looks up this account's visibility for the root account preference screen. Enabled opens
		// the editor, any other value does nothing, and a missing entry (null) also opens the
		// editor.
		IGuiKey mRootAccountPrefScreenGuiKey = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByName("RootAccountPrefScreen");
		Map<IGuiKey, EGuiVisibility> mAccountGuiVisibilities = new HashMap<IGuiKey, EGuiVisibility>();
		mAccountGuiVisibilities = mAccountsUiCtrl.getAccGuiVisibilities(mAccountsUiCtrl.getAccount(mAccounts.get(position).getNickname()));
		EGuiVisibility guiVis = mAccountGuiVisibilities.get(mRootAccountPrefScreenGuiKey);
		if(guiVis != null) 
		{
			if(guiVis == EGuiVisibility.Enabled) 
			{
				// The edit action constant carries the account. It is set before the action goes
				// to the controller and before the details activity starts.
				EAccountAction.eEdit.setAccount(mAccounts.get(position));
				mAccountsUiCtrl.setAccountAction(EAccountAction.eEdit);
				_launchAccountDetailsActivity();
			}
		}
		else {
			Log.i("MoreTab onItemClick, It's not expected without setting RootAccountPRefScreen which is enabled by default in generic.xml");
			EAccountAction.eEdit.setAccount(mAccounts.get(position));
			mAccountsUiCtrl.setAccountAction(EAccountAction.eEdit);
			_launchAccountDetailsActivity();
		}
	}

	private void _launchAccountDetailsActivity() {
		Intent accountIntent = new Intent().setClass(mMainActivity, AccountDetailsAct.class);		
		mMainActivity.startActivity(accountIntent);
	}
	@Override
	public void onClick(View v) {
		// Assumes the checkbox's grandparent is the inflated row root that carries the tag. A
		// layout that nests the checkbox at a different depth would break this cast.
		final View parentView = (View) v.getParent().getParent();
		final Account associatedAccount = (Account) parentView.getTag();
		
		EAccountStatus eAccountStatus = associatedAccount.getAccountStatus();
		final ImageView iv = (ImageView) v;
		// Only Disabled counts as unchecked. Any other status, including failed or trying to
		// register, is treated as enabled, so a tap disables the account.
		if (eAccountStatus == EAccountStatus.Disabled) {
			// An Xmpp account cannot be enabled while IM presence is off. The toast explains this
			// and the checkbox stays unchecked.
			if (associatedAccount.getType() == EAccountType.Xmpp && !mSettingsUiCtrl.getBool(ESetting.ImPresence)) {
				CustomToast.makeCustText(mMainActivity, LocalString.getStr(R.string.tIMDisabled), Toast.LENGTH_LONG).show();	
			} else {
				iv.setImageResource(R.drawable.check_box_selected);
				//posting enabling account will permit us to update the ui in the mean time
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						EAccountResult result = mAccountsUiCtrl.enableAccount(associatedAccount);
						// Success and LicenseCheckFailed keep the box checked without a dialog.
						// CellDataNotEnabled unchecks it silently. Any other result unchecks it
						// and shows that result's error message.
						if(!EnumSet.of(EAccountResult.Success, EAccountResult.LicenseCheckFailed, EAccountResult.CellDataNotEnabled).contains(result)) {
							iv.setImageResource(R.drawable.check_box_unselected);
							showAlertDialog(result.getErrorMessage());
						} else if (result == EAccountResult.CellDataNotEnabled) {
							//reverting checkbox state back to the unchecked state
                            iv.setImageResource(R.drawable.check_box_unselected);
						}
					}
				});
			}		
		}
		else {
			// Disabling needs no confirmation. The image is updated before the controller call, in
			// the same order as the enable path.
			iv.setImageResource(R.drawable.check_box_unselected);
			mAccountsUiCtrl.disableAccount(associatedAccount);
		}		
	}

	/**
	 * Not cancelable, so the user must dismiss it with the single OK button.
	 */
	private void showAlertDialog(String baseMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		builder.setMessage(baseMessage)
		.setCancelable(false)
		.setNeutralButton(R.string.tOk, null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The cast assumes the menu was registered on an AdapterView, so menuInfo carries a row
		// position.
		AdapterView.AdapterContextMenuInfo adaptContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		List<Account> accounts = mAccountsUiCtrl.getAccounts();
		// The live list is checked because the cache may be stale. If the position is past its
		// end, the adapter resyncs and redraws, and no menu items are added.
		if(adaptContextMenuInfo.position >= accounts.size()) {
			Log.e("AccountsListAdapter2", "Unexpected case: account list not up to date!");
			synchronizeViewWithData();
			notifyDataSetChanged();
		} else {
			final Account account = accounts.get(adaptContextMenuInfo.position);
			// Set-as-primary is offered only for an enabled non-Xmpp account that is not already
			// primary, and only when changing the default account is allowed.
			if (account.getType() != EAccountType.Xmpp && account.isEnabled() && 
					!mAccountsUiCtrl.isPrimaryAccount(account) && !mSettingsUiCtrl.getBool(ESetting.FeatureDisableChangeDefaultAccount)) {
				menu.add(0, R.id.miSetPrimaryAccount, 0, R.string.tSetAsPrimaryAccount).setOnMenuItemClickListener(this);
			}
    		// Delete is offered unless the account is provisioned and the setting that hides
    		// deletion of provisioned accounts is on.
    		if(!(account.getTemplateType() == EAccTemplateType.Provisioned && mSettingsUiCtrl.getBool(ESetting.FeatureHideDeleteProvAccount))) {
    			menu.add(0, R.id.miDeleteAccount, 0, R.string.tDeleteAccount).setOnMenuItemClickListener(this);
            }

		}
	}

	@Override
	public boolean onMenuItemClick(final MenuItem menuItem) {
		boolean res = true;
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
		int itemIndex = adapterContextMenuInfo.position;
		// Finds the account again from the controller's current list, using the position the
		// context menu was opened for.
		List<Account> accounts = mAccountsUiCtrl.getAccounts();
		final Account account = accounts.get(itemIndex);
		if(menuItem.getItemId() == R.id.miDeleteAccount){
			AlertDialog alert = createDeleteAccountDialog(account);
			alert.show();
		}
		else if(menuItem.getItemId() == R.id.miSetPrimaryAccount) {
			// Repeats the non-Xmpp condition that decided whether this item was shown.
			if(account.getType() != EAccountType.Xmpp){
				mAccountsUiCtrl.setPrimaryAccount(account);
			}
		} else {
			Log.e("AccountsListAdapter2", "Unexpected context menu item clicked !");
			// Returning false marks the click as not handled here.
			res = false;
		}
		return res;
	} 

	protected enum EStringIDs {
		E_ARE_YOU_SURE,
		EMENU_YES,
		EMENU_NO
	};
	/**
	 * Maps each dialog string key to its resource. The three enum constants are all covered, so
	 * default is reached only if a constant is added without a case.
	 */
	private int getStringId(EStringIDs id) {
		switch (id) {
		case E_ARE_YOU_SURE:
			return R.string.tAreYouSureDialog;
		case EMENU_YES:
			return R.string.tYes;
		case EMENU_NO:
			return R.string.tNo;
		default:
			return -1;
		}
	}
	
	private AlertDialog createDeleteAccountDialog(final Account acctId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		builder.setMessage(mMainActivity.getString(getStringId(EStringIDs.E_ARE_YOU_SURE)))
		.setCancelable(false)
		.setPositiveButton(mMainActivity.getString(getStringId(EStringIDs.EMENU_YES)), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Only a CallInProgress result is reported, with a toast. Every other result
				// closes the dialog with no message, and this handler does not refresh the list.
				EAccountResult result = mAccountsUiCtrl.removeAccount(acctId);
				if(result == EAccountResult.CallInProgress) {
					CustomToast.makeCustText(mMainActivity, R.string.tCantDeleteAccCallInProgress, Toast.LENGTH_LONG).show();
				}
			}
		}).setNegativeButton(mMainActivity.getString(getStringId(EStringIDs.EMENU_NO)), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancels the dialog and leaves the account untouched.
				dialog.cancel();
			}
		});

		return builder.create();
	}
}

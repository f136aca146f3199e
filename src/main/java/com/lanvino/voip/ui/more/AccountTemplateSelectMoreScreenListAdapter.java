/*
 * Builds and drives the list of account templates on a "more" screen, where the user picks a
 * template to create a new account. synchronizeViewWithData filters the settings controller's
 * templates by feature flags and sorts them by template type. It puts generic templates first or
 * last, adds section header rows and, while ITSP data is still loading, a progress row; getView
 * draws these three row kinds. onItemClick checks per-type account limits and XMPP licensing, then
 * stores the template in the create-new action and opens the account details activity. ITSP
 * results come back through onItspResult, which rebuilds and redraws the list.
 */
package com.lanvino.voip.ui.more;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.ui.AccountDetailsAct;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.EAccountAction;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.IAccountTemplatesUiObserver;
import com.lanvino.voip.uicontroller.settings.IItspUiObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class AccountTemplateSelectMoreScreenListAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener, IAccountTemplatesUiObserver, IItspUiObserver {
	private static String LOG_TAG = AccountTemplateSelectMoreScreenListAdapter.class
			.getSimpleName();

	private MainActivity mMainActivity;
	private Context mContext;

	/**
	 * Visible rows in display order: templates, header rows and the progress row. Every adapter
	 * method indexes into this list by position.
	 */
	private ArrayList<AccTemplate> mItems = new ArrayList<AccTemplate>();
	private ArrayList<Account> mAccounts = new ArrayList<Account>();
	private ISettingsUiCtrlActions mSettingsCtrl;
	private IAccountsUiCtrlActions mAccountsCtrl;
	/**
	 * A single placeholder template that marks the progress row. _getAccountType recognizes it by
	 * reference, not by its name.
	 */
	private AccTemplate loadingProgressItem;
	/**
	 * The limits are read once here, so setting changes made later are not seen by this adapter.
	 */
	private int mMaxSipAccounts;
	private int mMaxXmppAccounts;

	public AccountTemplateSelectMoreScreenListAdapter(
			MainActivity mainActivity,
			AccountTemplateSelectMoreScreen accTemplateScreen) {
		mMainActivity = mainActivity;
		mContext = mMainActivity;
		mSettingsCtrl = mainActivity.getUIController().getSettingsUICBase()
				.getUICtrlEvents();
		mAccountsCtrl = mainActivity.getUIController().getAccountsUICBase()
				.getUICtrlEvents();
		loadingProgressItem = new AccTemplate(null);
		loadingProgressItem.setName(LocalString
				.getStr(R.string.tProgressDialogMessage));
		mMaxSipAccounts = mSettingsCtrl.getInt(ESetting.MaxSipAccounts);
		mMaxXmppAccounts = mSettingsCtrl.getInt(ESetting.MaxXmppAccounts);

		// Registering before scheduling the refresh lets the ITSP result reach onItspResult.
		mSettingsCtrl.attachObserver(this);
		mSettingsCtrl.scheduleItspRefresh();
	}

	/**
	 * Rebuilds mItems from scratch. The caller must call notifyDataSetChanged afterwards, as
	 * onItspResult does.
	 */
	public void synchronizeViewWithData() {
		synchronized (this) {
			mItems.clear();
			// create a list of available templates
			List<AccTemplate> templates = mSettingsCtrl.getAccountTemplates();
			List<AccTemplate> genericTemplates = new ArrayList<AccTemplate>();

			for (int i = 0; i < templates.size(); i++) {
				AccTemplate template = templates.get(i);

				boolean isFeatureImps = mSettingsCtrl
						.getBool(ESetting.FeatureImps);
				boolean isFeatureHideXmpp = mSettingsCtrl
						.getBool(ESetting.FeatureHideXmppAcc);

				// A non-generic XMPP template is shown only when IMPS is on and XMPP is not
				// hidden. Other non-generic templates appear only while provisioning login options
				// are off. Generic non-XMPP templates are always collected here and are dropped
				// later only by FeatureHideGenericAcc.
				if (template.getTemplateType() != EAccTemplateType.Generic) {
					if (template.getAccountType() == EAccountType.Xmpp) {
						if (isFeatureImps && !isFeatureHideXmpp) {
							mItems.add(template);
						}
					} else {
						if (!mSettingsCtrl
								.getBool(ESetting.FeatureProvisioningLoginOptions)) {
							mItems.add(template);
						}
					}
				} else { // generic accounts
					if (template.getAccountType() == EAccountType.Xmpp) {
						if (isFeatureImps && !isFeatureHideXmpp) {
							genericTemplates.add(template);
						}
					} else {
						genericTemplates.add(template);
					}
				}

			}

			// sort non-generic templates
			Collections.sort(mItems, new AccTemplateOrderComparator());

			// sort Generic temlates
			Collections.sort(genericTemplates, new AccTemplateOrderComparator());

			// put Generic Template into item list
			if (!mSettingsCtrl.getBool(ESetting.FeatureHideGenericAcc)) {
				if (mSettingsCtrl.getBool(ESetting.FeatureShowGenericAccLast)) {
					for (int i = 0; i < genericTemplates.size(); i++) {
						mItems.add(genericTemplates.get(i));
					}
				} else {
					// Walking backwards while inserting at index 0 keeps the sorted order. For
					// generic [A, B], B is inserted first, then A ahead of it, so the list starts
					// A, B.
					for (int i = genericTemplates.size() - 1; i >= 0; i--) {
						mItems.add(0, genericTemplates.get(i));
					}
				}
			}

			// Each index marks the first row of its kind, with -1 meaning none. The XMPP index is
			// stored one past the generic "Presence and IM" row, so its header goes after that
			// row. The scan stops once all three are found.
			int firstXmppTemplate = -1;
			int firstItspTemplate = -1;
			int firstGenericTemplate = -1;

			// mItems currently contains all the lists we show
			// now find the index of each different type of list
			for (int i = 0; i < mItems.size(); i++) {
				AccTemplate temp = mItems.get(i);
				if (temp.getTemplateType() == EAccTemplateType.Generic) {
					if (temp.getAccountType() == EAccountType.Xmpp
							&& temp.getName().equalsIgnoreCase("Presence and IM")) {
						if (firstXmppTemplate == -1)
							firstXmppTemplate = i + 1;
					} else {
						if (firstGenericTemplate == -1)
							firstGenericTemplate = i;
					}
				} else if (temp.getTemplateType() == EAccTemplateType.Itsp) {
					if (firstItspTemplate == -1)
						firstItspTemplate = i;
				}

				if (firstItspTemplate != -1 && firstXmppTemplate != -1
						&& firstGenericTemplate != -1) {
					break;
				}
			}

			// now add the section header
			AccTemplate sectionHeaderSip = new AccTemplate(
					LocalString
							.getStr(R.string.tAccountTemplatesSectionHeaderSipTemplate),
					false);
			AccTemplate sectionHeaderXmpp = new AccTemplate(
					LocalString
							.getStr(R.string.tAccountTemplatesSectionHeaderXMPPTemplate),
					false);
			AccTemplate sectionHeaderNoTemplate = new AccTemplate(
					LocalString
							.getStr(R.string.tAccountTemplatesSectionHeaderNoTemplate),
					false);

			// The stored indices are used as they are, and each insert shifts the rows at or after
			// it. The order of these inserts therefore decides where each header finally lands.
			if (mSettingsCtrl.getBool(ESetting.FeatureShowGenericAccLast)) {
				if (firstGenericTemplate != -1) {
					mItems.add(firstGenericTemplate, sectionHeaderNoTemplate);
				}

				if (firstItspTemplate != -1) {
					mItems.add(firstItspTemplate, sectionHeaderSip);
				}

				if (firstXmppTemplate != -1) {
					mItems.add(firstXmppTemplate, sectionHeaderXmpp);
				}
			} else {
				if (firstItspTemplate != -1) {
					mItems.add(firstItspTemplate, sectionHeaderSip);
				}

				if (firstXmppTemplate != -1) {
					mItems.add(firstXmppTemplate, sectionHeaderXmpp);
				}

				if (firstGenericTemplate != -1) {
					mItems.add(firstGenericTemplate, sectionHeaderNoTemplate);
				}
			}

			// remove the three predefined chat account templates following the XMPP header
			if (mSettingsCtrl.getBool(ESetting.FeatureHidePredefinedChatAccounts)) {
				// This removes up to three rows right after the XMPP header, whose current
				// position is looked up after the earlier inserts.
				if (firstXmppTemplate != -1) {
					int xmppHeaderPos = mItems.indexOf(sectionHeaderXmpp);
					for (int i = 0; i < 3 && xmppHeaderPos + 1 < mItems.size(); i++) {
						mItems.remove(xmppHeaderPos + 1);
					}
				}
			}
			
			// Appends the progress row and starts a refresh. A later rebuild leaves the row out
			// only when isItspRefreshed reports true.
			if (mSettingsCtrl.getBool(ESetting.FeatureItsp)
					&& !mSettingsCtrl.isItspRefreshed()) {
				mItems.add(loadingProgressItem);
				mSettingsCtrl.refreshItsp();
			}
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The header check comes first. The progress row is found by identity with the placeholder
	 * built in the constructor.
	 */
	private EItemType _getAccountType(AccTemplate accountTemplate) {
		return accountTemplate.isSectionHeader() ? EItemType.sectionHeader
				: (accountTemplate == loadingProgressItem ? EItemType.loadingProgressItem
						: EItemType.commonAccountTemplate);
	}

	@Override
	public int getItemViewType(int position) {
		AccTemplate accTemplate = mItems.get(position);
		// The ordinal lies in 0..count-1, matching getViewTypeCount, so the ListView recycles a
		// view only for a row of the same kind.
		return _getAccountType(accTemplate).ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return EItemType.values().length;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AccTemplate accTempl = mItems.get(position);
		EItemType eItemType = _getAccountType(accTempl);
		ItemWrapper itemWrapper;

		// Uses the view holder pattern. Progress rows get a wrapper with no fields set, because
		// their layout has nothing to fill.
		if (convertView == null) {
			itemWrapper = new ItemWrapper();

			switch (eItemType) {
			case commonAccountTemplate:
				convertView = mMainActivity.getLayoutInflater().inflate(
						R.layout.acc_teml_list_item_account, null);
				itemWrapper.icon = (ImageView) convertView
						.findViewById(R.id.accTemplListItemAccount_iv);
				itemWrapper.title = (TextView) convertView
						.findViewById(R.id.accTemplListItemAccount_tv);
				break;

			case sectionHeader:
				convertView = mMainActivity.getLayoutInflater().inflate(
						R.layout.acc_teml_list_item_sect_header, null);
				itemWrapper.title = (TextView) convertView
						.findViewById(R.id.AccountTemplates_SectionHeader);
				break;
			case loadingProgressItem:
				convertView = mMainActivity.getLayoutInflater().inflate(
						R.layout.acc_teml_list_item_progress, null);
				break;
			default:
				throw new RuntimeException("unexpected item type #1");
			}
			// Fonts are applied only on fresh inflation; recycled views keep the fonts they
			// already have.
			Utils.applyFontsToAllChildViews((ViewGroup) convertView, true);
			convertView.setTag(itemWrapper);
		} else {
			itemWrapper = (ItemWrapper) convertView.getTag();
		}

		switch (eItemType) {
		case commonAccountTemplate:
			itemWrapper.title.setText(accTempl.getName());
			itemWrapper.icon.setImageDrawable(accTempl.getIcon());
			break;
		case sectionHeader:
			itemWrapper.title.setText(accTempl.getSectionHeader());
			break;
		case loadingProgressItem:
			break;
		default:
			throw new RuntimeException("unexpected item type #2");
		}

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row, including headers and the progress row, reports as clickable. onItemClick
		// ignores the latter two.
		return true;
	}

	static class ItemWrapper {
		ImageView icon;
		TextView title;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		AccTemplate selectedAccountTemplate = mItems.get(position);

		if (selectedAccountTemplate == null) {
			Log.e(LOG_TAG, "not expected: selectedAccountTemplate==null");
			return;
		}

		if (selectedAccountTemplate.isSectionHeader()
				|| selectedAccountTemplate == loadingProgressItem) {
			return;
		}

		// Counts existing accounts per type and stops at the first count that reaches the limit
		// for the chosen type. Example: with mMaxSipAccounts 2 and two SIP accounts, the second
		// raises sipAccs to 2, so choosing a SIP template shows the toast and returns.
		mAccounts = (ArrayList<Account>) mAccountsCtrl.getAccounts();
		int sipAccs = 0;
		int xmppAccs = 0;

		for (Account acc : mAccounts) {
			if (acc.getType() == EAccountType.Sip) {
				sipAccs++;
				if (sipAccs >= mMaxSipAccounts) {
					if (selectedAccountTemplate.getAccountType() == EAccountType.Sip) {
						CustomToast.makeCustText(
								mMainActivity,
								String.format(
										LocalString
												.getStr(R.string.tNotPossibleToAddSipAccount),
										mMaxSipAccounts), Toast.LENGTH_LONG)
								.show();
						return; // SIP accounts limit reached -> SIP Template disabled
					}
				}
			} else if (acc.getType() == EAccountType.Xmpp) {
				xmppAccs++;
				if (xmppAccs >= mMaxXmppAccounts) {
					if (selectedAccountTemplate.getAccountType() == EAccountType.Xmpp) {
						CustomToast.makeCustText(
								mMainActivity,
								String.format(
										LocalString
												.getStr(R.string.tNotPossibleToAddXmppAccount),
										mMaxXmppAccounts), Toast.LENGTH_LONG)
								.show();
						return; // XMPP accounts limit reached -> XMPP Template disabled
					}
				}
			}
		}

		IBillingUiCtrlActions inAppBillinigUICtrl = mMainActivity
				.getUIController().getBillingUICBase().getUICtrlEvents();
		// Only XMPP templates go through licensing checks; every other account type goes straight
		// to creation.
		if (selectedAccountTemplate.getAccountType() == EAccountType.Xmpp) {
			// Without a trial license, an IMPS purchase is required unless auto-buy is on, and IM
			// presence must be enabled. In either license branch, a click does nothing when
			// FeatureImps is off.
			if (!(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial)) {
				if (mSettingsCtrl.getBool(ESetting.FeatureImps) == true) {
					if (!mSettingsCtrl.getBool(ESetting.FeatureAutoBuyImps)) {
						if (!inAppBillinigUICtrl
								.isPurchased(EBillingItem.IMPSFeature)) {
							CustomToast
									.makeCustText(
											mContext,
											LocalString
													.getStr(R.string.tXmppPremiumFeatureAlert),
											Toast.LENGTH_LONG).show();
							return;
						}
					}
					if (!mSettingsCtrl.getBool(ESetting.ImPresence)) {
						CustomToast.makeCustText(mContext,
								LocalString.getStr(R.string.tXmppEnableIMPSAlert),
								Toast.LENGTH_LONG).show();
						return;
					}
					createNewAccount(selectedAccountTemplate);
				}
			} else if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial) {
				// A trial license skips the purchase check but still requires IM presence.
				if (mSettingsCtrl.getBool(ESetting.FeatureImps) == true) {
					if (!mSettingsCtrl.getBool(ESetting.ImPresence)) {
						CustomToast.makeCustText(mContext,
								LocalString.getStr(R.string.tXmppEnableIMPSAlert),
								Toast.LENGTH_LONG).show();
						return;
					}
					createNewAccount(selectedAccountTemplate);
				}
			}
		} else {
			createNewAccount(selectedAccountTemplate);
		}
	}

	private void createNewAccount(AccTemplate selectedAccountTemplate) {
		// The template is stored on the shared eCreateNew constant before that action is set and
		// the activity is started.
		EAccountAction.eCreateNew.setAccTemplate(selectedAccountTemplate);
		mAccountsCtrl.setAccountAction(EAccountAction.eCreateNew);
		_launchAccountDetailsActivity();
	}

	private void _launchAccountDetailsActivity() {
		// The skip flag is set before the details activity starts.
		mMainActivity.getUIController().getMoreTabUICBase().getUICtrlEvents()
				.setSkipAccTemplateScreen(true);
		Intent accountIntent = new Intent().setClass(mMainActivity,
				AccountDetailsAct.class);
		mMainActivity.startActivity(accountIntent);
	}

	// IItspUiObserver
	@Override
	public void onItspResult(EItspResult result) {
		// A failure only adds a toast; the list is still rebuilt so the progress row reflects the
		// current refresh state.
		if (result == EItspResult.Failure) {
			CustomToast.makeCustText(mMainActivity, R.string.tItspError, Toast.LENGTH_SHORT).show();
		}

		synchronizeViewWithData();
		notifyDataSetChanged();
	}

	// IAccountTemplatesUiObserver
	@Override
	public void onAccTemplateAdded(AccTemplate template) {
	}

	@Override
	public void onAccTemplateRemoved(AccTemplate template) {
	}

	@Override
	public void onAccTemplateChanged(AccTemplate template) {
		// Only redraws the rows. mItems is not rebuilt, so rows keep their order and membership.
		notifyDataSetChanged();
	}

	enum EItemType {
		commonAccountTemplate, sectionHeader, loadingProgressItem
	}

	/**
	 * Enum compareTo orders by the declaration order of EAccTemplateType. Collections.sort is
	 * stable, so templates of the same type keep the controller's order.
	 */
	public class AccTemplateOrderComparator implements Comparator<AccTemplate> {

		@Override
		public int compare(AccTemplate at1, AccTemplate at2) {
			return at1.getTemplateType().compareTo(at2.getTemplateType());
		}
	}
}

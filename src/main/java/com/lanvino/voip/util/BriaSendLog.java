/*
 * Runs a user-confirmed upload of the app's diagnostic log. uploadFile shows a Yes/No dialog; on
 * Yes it writes general, network, settings, provisioning and account details into the log, closes
 * the log files and starts a SendLog built from the primary account. SendLog reports back through
 * the ISendLogObserver callbacks here, which update or dismiss a progress dialog and then show a
 * result dialog, or an urgent status-bar message when there is no usable activity. Both dialogs
 * live in fields that the lifecycle methods dismiss and clear, and setActivityContext swaps the
 * activity used for later dialogs.
 */
package com.lanvino.voip.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.ISendLogObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.SendLog;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;

public class BriaSendLog implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
		DialogInterface.OnDismissListener, ISendLogObserver {

	private IUIController uictrl;
	private Activity ctx;
	private IStBarUICtrlEvents stbar;
	private ProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;
	private String httpUserAgent;
	private ISendLogObserver slobsrvr;
	private SendLog mSendLog;
	/**
	 * False from the moment createNotificationDialog shows a result dialog until its OK button is
	 * pressed; showLogSuccess re-shows the dialog only while this is false.
	 */
	private boolean mLogShown = false;
	/**
	 * True only when the caller asked for a simplified log and the feature setting is on; it
	 * selects the SendLog mode and whether the extra post parameters are set.
	 */
	private boolean mSendSimplified = false;
	private boolean mFeatureSimplifiedCL = false;
	/**
	 * Set by either button of the confirmation dialog and never reset.
	 */
	private boolean mAlertDialogButtonTriggered;

	public BriaSendLog(Activity context, IUIController controller, IStBarUICtrlEvents statusbar) {
		ctx = context;
		uictrl = controller;
		// The instance is its own observer, so every SendLog created in uploadFile reports to the
		// callbacks below.
		slobsrvr = this;
		stbar = statusbar;
		String httpUserAgent = uictrl.getSettingsUICBase().getUICtrlEvents().getStr(ESetting.HttpUserAgent);
		this.httpUserAgent = LocalString.getBrandedString(httpUserAgent);
	}

	public BriaSendLog(Activity context, IUIController controller, IStBarUICtrlEvents statusbar, boolean sendSimplifiedLog) {
		this(context, controller, statusbar);
		mFeatureSimplifiedCL = controller.getSettingsUICBase().getUICtrlEvents()
				.getBool(ESetting.FeatureSimplifiedClientLog);

		// Example: a request of true with the feature off gives false, so a full log is sent and
		// OnSendLogSuccess shows no warning; a request of false with the feature on also gives
		// false, but then the no-simplified warning is shown.
		mSendSimplified = (sendSimplifiedLog && mFeatureSimplifiedCL);
	}

	/**
	 * Always returns true right after showing the confirmation dialog; nothing is logged or sent
	 * until Yes is pressed.
	 */
	public boolean uploadFile() {
		Log.d("BriaSendLog", "uploadFile() start");
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(LocalString.getStr(R.string.tSendingLogTitle))
			.setMessage(LocalString.getStr(R.string.msgSendingLog))
			.setCancelable(false)
			.setPositiveButton(LocalString.getStr(R.string.tYes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						String userName;
						String domain;
						// All of this logging happens before the log files are closed further down
						// in this handler.
						LogUtils.logGeneralInfo();
						LogUtils.logBaseNetworkInfo();
						ISettingsUiCtrlActions settingsCtrl = uictrl.getSettingsUICBase().getUICtrlEvents();
						LogUtils.logAppSettingsToSimplifiedClientLog();
						logSettingsToLog(settingsCtrl);
						uictrl.getProvisioningUICBase().getUICtrlEvents().logLastProvisioningResponse();
						List<Account> accounts = uictrl.getAccountsUICBase().getUICtrlEvents().getAccounts();
						LogUtils.logAllAccounts(accounts);
						Account primaryAccount = uictrl.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount(); 

						// Without a primary account the fixed values "default" and "domain" are
						// passed to SendLog.
						if (primaryAccount == null){
							userName = "default";
						}
						else{
							userName = primaryAccount.getUserName();
						}
						if(primaryAccount == null){
							domain = "domain";					
						}
						else{
							domain = primaryAccount.getDomain();
						}


						mSendLog = new SendLog(userName, domain, httpUserAgent, mSendSimplified);
						mSendLog.setObserver(slobsrvr);

						// Simplified mode also needs the customer post URL, domain, user and post
						// credentials from the settings.
						if (mSendSimplified) {
							String url4scl = settingsCtrl.getStr(ESetting.LogCustomerPostUrl);
							String domain4scl = settingsCtrl.getStr(ESetting.LogCustomerDomain);
							String user4scl = settingsCtrl.getStr(ESetting.LogCustomerUser);
							String postUsername = settingsCtrl.getStr(ESetting.LogCustomerPostUsername);
							String postPassword = settingsCtrl.getStr(ESetting.LogCustomerPostPassword);
							
							mSendLog.setParams4SimplifiedLog(url4scl, domain4scl, user4scl, postUsername, postPassword);
						}

						// The progress dialog is set up before sendLog so the archive callbacks
						// find mProgressDialog set; the log files are closed before the send
						// starts.
						showProgressDialog(ctx);
						Log.closeFile();
						Log.closeSimplifiedFile();

						mSendLog.sendLog();
						mAlertDialogButtonTriggered = true;
					}
				})
			.setNegativeButton(LocalString.getStr(R.string.tNo),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						// The field is cleared because this dialog is finished with.
						dialog.cancel();
						mAlertDialog = null;
						mAlertDialogButtonTriggered = true;
					}
				});
		mAlertDialog = builder.create();
		mAlertDialog.show();
		Log.d("BriaSendLog", "uploadFile() end");
		return true;
	}

	private void showProgressDialog(Context context) {
		// When the dialog leaves the window the field is cleared, so later callbacks skip the
		// message update and the identity check in onClick no longer matches.
		mProgressDialog = new ProgressDialog(context) {
			@Override
			public void onDetachedFromWindow() {
				Log.d("BriaSendLog", "onDetachedFromWindow called");
				mProgressDialog = null;
			}
		};
		mProgressDialog.setMessage(LocalString.getStr(R.string.msgPreparingLogProgress));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		// Cancelling by Back goes to onCancel and the Cancel button goes to onClick; both cancel
		// the running SendLog.
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.setOnDismissListener(this);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, LocalString.getStr(R.string.tCancel), this);
		mProgressDialog.show();
	}

	/**
	 * Does nothing when no dialog is held; otherwise the field is cleared even if the dialog was
	 * already hidden.
	 */
	private void dismissProgressDialog() {
		if (null != mProgressDialog) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		}
	}

	private void dismissAlertDialog() {
		if (null != mAlertDialog) {
			if (mAlertDialog.isShowing()) {
				mAlertDialog.dismiss();
			}
			mAlertDialog = null;
		}
	}

	/**
	 * Pausing or stopping drops any pending result dialog too, so showLogSuccess has nothing to
	 * re-show afterwards.
	 */
	public void activityPaused() {
		dismissProgressDialog();
		dismissAlertDialog();
	}

	public void activityStopped() {
		dismissProgressDialog();
		dismissAlertDialog();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only a cancelled progress dialog stops the upload; a cancel of any other dialog just
		// logs.
		if (dialog instanceof ProgressDialog && mSendLog != null) {
			mSendLog.cancel();
		}
		Log.d("BriaSendLog", "onCancel called");
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.d("BriaSendLog", "onDismiss called");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Matches by identity with the current progress dialog, so a click after it was cleared is
		// ignored.
		if (dialog == mProgressDialog && which == DialogInterface.BUTTON_NEGATIVE &&
				mSendLog != null) {
			mSendLog.cancel();
		}

	}

	@Override
	public void OnSendLogArchiveCreated() {
		// The archive is ready, so the message changes from preparing to sending.
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(LocalString.getStr(R.string.msgSendingLogProgress));
		}
	}

	@Override
	public void OnSendLogArchiveCreationFailed() {
		dismissProgressDialog();
		createNotificationDialog(LocalString.getStr(R.string.tSendingLogFailureTitle),
				LocalString.getStr(R.string.msgPreparingLogFailed));
	}

	@Override
	public void OnSendLogFailed() {
		OnSendLogFailed(null);
	}

	@Override
	public void OnSendLogFailed(String message) {
		dismissProgressDialog();
		String failmsg;
		// A null or empty message falls back to the generic failure text.
		if (null == message || 0 == message.length()) {
			failmsg = LocalString.getStr(R.string.msgSendingLogFailure);
		}
		else {
			failmsg = message;
		}
		createNotificationDialog(LocalString.getStr(R.string.tSendingLogFailureTitle), failmsg);
	}

	@Override
	public void OnSendLogCanceled() {
		Log.d("BriaSendLog", "Send log cancelled");
		createNotificationDialog(LocalString.getStr(R.string.tSendingLogTitle),
				LocalString.getStr(R.string.msgSendingLogCancelled));
	}

	@Override
	public void OnSendLogSuccess(String refCode) {
		// The reference code is formatted into an HTML template and parsed; toString keeps only
		// the plain text for the dialog.
		CharSequence msgStr = Html.fromHtml(String.format(LocalString.getStr(R.string.msgSendingLogSuccess), refCode));

		// The warning text replaces the normal one when the feature is on but a full log was sent.
		boolean showNoSimplifiedLogWarning = mFeatureSimplifiedCL && !mSendSimplified;
		if (showNoSimplifiedLogWarning) {
			msgStr = Html.fromHtml(String.format(LocalString.getStr(R.string.msgSendingLogSuccessNoSimplified),
					refCode));
		}

		if (mProgressDialog != null) {
			dismissProgressDialog();
		}

		createNotificationDialog(LocalString.getStr(R.string.tSendingLogSuccessTitle), msgStr.toString());
	}

	public void createNotificationDialog(String title, String message) {
		// Example: if the activity is finishing, the title and message go to the status bar under
		// the send-log category instead of a dialog.
		if (null != ctx && !ctx.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(title).setMessage(message).setCancelable(false)
					.setPositiveButton(LocalString.getStr(R.string.tOk),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, final int id) {
									dialog.dismiss();
									mAlertDialog = null;
									mLogShown = true;
								}
							});
			mAlertDialog = builder.create();
			mAlertDialog.show();
			// Marks the new dialog as not yet acknowledged.
			mLogShown = false;
		}
		else {
			stbar.sendNewUrgentMsg(title, message, StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY);
		}
	}

	/**
	 * Brings a pending result dialog back to the front: a showing one is hidden and shown again, a
	 * hidden one is shown; nothing happens once OK was pressed.
	 */
	public void showLogSuccess() {
		if (!mLogShown) {
			if (null != mAlertDialog && mAlertDialog.isShowing()) {
				mAlertDialog.hide();
				mAlertDialog.show();
			}

			if (null != mAlertDialog && !mAlertDialog.isShowing()) {
				mAlertDialog.show();
			}
		}
	}

	/**
	 * Dialogs created later use this activity; dialogs already held keep the old one.
	 */
	public void setActivityContext(Activity act) {
		ctx = act;
	}

	/**
	 * Builds one text block with a "--- Title ---" header per group and an "[Info] Name:\t\tvalue"
	 * line per setting, then writes it to the normal log and to the simplified log at level 4.
	 * Static, so it needs only the settings controller.
	 */
	public static void logSettingsToLog(ISettingsUiCtrlActions settingsCtrl) {
		String settingsTitle;
		ESetting settings[];
		String settingName;
		String value = "";
		ArrayList<Pair<String, ESetting[]>> settingsList = getAllSettingsByGroups(settingsCtrl);
		StringBuilder logStr = new StringBuilder(100);
		String prefix = "[Info] ";
		String settingsStr = "";

		if (settingsList != null) {
			if (!settingsList.isEmpty()) {

				for (Pair<String, ESetting[]> settingPair : settingsList) {
					settingsTitle = settingPair.first;
					settings = settingPair.second;

					if (!TextUtils.isEmpty(settingsTitle)) {
						// Puts a space before each capital that follows another character, e.g.
						// "MessagingSettings" becomes "Messaging Settings".
						settingsTitle = settingsTitle.replaceAll("(.)(\\p{Lu})", "$1 $2"); //add spaces in the beginning of upper case letter		
					}

					if (settings != null) {
						if (settings.length > 0) {
							if (!TextUtils.isEmpty(settingsTitle)) {
								logStr.append("--- " + settingsTitle + " ---");
								logStr.append("\n");
							}

							for (ESetting eSetting : settings) {

								// GuiVisibilities is never printed.
								if (eSetting.ordinal() != ESetting.GuiVisibilities.ordinal()) {
									settingName = eSetting.name();
									SettingValue setVal = settingsCtrl.getSettingValue(eSetting);

									if (setVal != null) {
										value = setVal.toString();

									}
									else {
										value = "";
									}

									// Example: a name such as "AccountPassword" with a non-empty
									// value is printed as "****** "; names also containing "Clear"
									// or "Remember", and empty values, are printed as they are.
									if (settingName.contains("Password") && !settingName.contains("Clear") && !settingName.contains("Remember")
											&& !TextUtils.isEmpty(value)) {
										value = "****** ";
									}
									logStr.append(prefix + settingName + ":\t\t" + value);
									logStr.append("\n");
								}
							}
						}
					}
				}
			}
		}
		settingsStr = logStr.toString();
		Log.d(settingsStr);
		Log.printlnSimplified(4, "", settingsStr);
	}

	/*
	 * Returns all settings arranged by groups, for logging.
	 */
	private static ArrayList<Pair<String, ESetting[]>> getAllSettingsByGroups(ISettingsUiCtrlActions settingsCtrl) {
		// Groups are visited in enum order; only those that printSettings allows and that have at
		// least one setting are returned.
		ArrayList<Pair<String, ESetting[]>> settingsList = new ArrayList<Pair<String, ESetting[]>>();
		String settingsTitle;
		ESetting settingsByGroup[];

		for (ESettingGroup group : ESettingGroup.values()) {
			if (printSettings(group, settingsCtrl)) {
				settingsTitle = group.name();
				settingsByGroup = settingsCtrl.getSettingsByGroup(group);

				if (settingsByGroup != null && settingsByGroup.length != 0) {
					Pair<String, ESetting[]> settingArr = new Pair<String, ESetting[]>(settingsTitle, settingsByGroup);
					settingsList.add(settingArr);
				}
			}
		}

		return settingsList;
	}

	/**
	 * Starts at true, so any group not named in the switch is printed.
	 */
	private static boolean printSettings(ESettingGroup group, ISettingsUiCtrlActions settingsCtrl) {
		boolean retValue = true;

		switch (group) {
			case MessagingSettings:
				retValue = settingsCtrl.getBool(ESetting.FeatureImps);
				break;
			case BroadWorksData:
				retValue = settingsCtrl.broadWorksEnabled();
				break;
			case GenbandData:
				retValue = settingsCtrl.genbandEnabled();
				break;
			// This case and the next read a URL without using it, then fall through, so their
			// result is the ldapEnabled value.
			case RogersData: {
				String portal = settingsCtrl.getStr(ESetting.RogersPortalApiBaseURL);
				if (!TextUtils.isEmpty(portal)) {

				}
				// falls through
			}
			case PhytterData: {
				String url = settingsCtrl.getStr(ESetting.PhytterRegisterUrl);
				if (!TextUtils.isEmpty(url)) {

				}
				// falls through
			}
			case LdapSettings:
			case LdapMapListData:
				retValue = settingsCtrl.ldapEnabled();
				break;
			case ProvisioningSettings:
				retValue = settingsCtrl.getBool(ESetting.FeatureProvisioning);
				break;
			case ItspSettings:
				retValue = settingsCtrl.getBool(ESetting.FeatureItsp);
				break;
			case VideoSettings:
			case VideoCodecSettings:
				retValue = settingsCtrl.getBool(ESetting.FeatureVideo);
				break;
			case AppFeatures:
			case GlobalSettings:
			case SipExtSettings:
			case HttpSettings:
			case AccountsSettings:
			case AccountsData:
			case AccountTemplatesData:
			case HelpSettings:
			case CommLogData:
			case LicenseSettings:
			case LicenseData:
			case MarketLicenseData:
			case Billing:
			case TravStrategySettings:
			case EulaSettings:
			case EulaData:
			case OtherData:
			case Test:
			case TravStrategyData:
				// These groups are never printed.
				retValue = false;
				break;
			default:
				break;
		}

		return retValue;
	}

	public boolean isAlertDialogButtonTriggered() {
		return mAlertDialogButtonTriggered;
	}
}

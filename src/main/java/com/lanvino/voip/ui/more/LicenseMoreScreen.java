/*
 * Screen where the user types a license key for one license type, submits it for verification, or
 * opens a purchase link. The license type, and optionally the screen it was opened from, come from
 * the screen key's parameters in onCreate. The screen then observes the license UI controller and
 * gets the verification result in onRequestedLicenseVerified2. A cancellable progress dialog
 * covers the wait, and cancelling it tells the controller to cancel validation. Entered text and
 * any open notification dialog's title and message go into static fields in onDestroy and are
 * restored in the next onStart, so they survive the screen being recreated.
 */
package com.lanvino.voip.ui.more;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.INotificationDialogButtonClick;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.NotificationDialog;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;

public class LicenseMoreScreen extends MoreBaseScreen implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, View.OnClickListener, INotificationDialogButtonClick, ILicenseUiCtrlObserver {
	private static final String LOG_TAG = "LicenseMoreScreen";
	
	private EditText							mEditText;
	private Button								mBtnPurchaseLicense;
	private ELicenseType						mLicenseType;
	private ProgressDialog						mProgressDialog1;
	private NotificationDialog					mNotificationDialog1;
	private ILicenseUiCtrlActions				mLicenceUiController;

	/**
	 * Static, so the values outlive this instance: written in onDestroy and read back by the next
	 * instance's onStart.
	 */
	private static String smEnteredText = "";
	private static boolean smbNotificationDialogShown = false;
	private static String smNotifDlgTitle = "";
	private static String smNotifDlgMessage = "";
		
	@Override
	protected int getLayoutResourceId(){ return R.layout.more_license_screen_2; }

	/**
	 * Wires both buttons to this screen's onClick; mLicenseType stays null until onCreate reads
	 * the screen parameters.
	 */
	public LicenseMoreScreen(MainActivity ma) {
        super(ma);
        mEditText = (EditText)getScreenLayout().findViewById(R.id.etLicenseKey_LicScr);
        Button submitBtn = (Button) getScreenLayout().findViewById(R.id.btnSubmit_LicScr);
        submitBtn.setOnClickListener(this);
        mLicenceUiController = getMainActivity().getUIController().getLicenseUICBase().getUICtrlEvents();
        mBtnPurchaseLicense = (Button) getScreenLayout().findViewById(R.id.btnPurchaseLicense_LicScr);
        mBtnPurchaseLicense.setOnClickListener(this);
        Utils.applyFontsToAllChildViews(getScreenLayout(), true);
	}
	
	// TAKE CARE ABOUT LIFE CYCLE OF DIFFERNT FOR EXAMPLE SCREEN ========================================================================================================
	
	@Override @SuppressWarnings("rawtypes")
	protected void onCreate() {
		super.onCreate();		
		// Index 0 holds the license type and index 1 the screen this was opened from. An empty
		// list leaves mLicenseType null, and null is then passed to getStringOnTheTop and used in
		// later comparisons.
		ArrayList listOfParams = getScreenKey().getScreenInstanceId();
		if(listOfParams.size() > 0){
			mLicenseType = (ELicenseType) listOfParams.get(0);
			if(listOfParams.size()>1){
				EScreen screen = (EScreen)listOfParams.get(1);
				// When opened from the G729 key screen the purchase button is hidden; INVISIBLE
				// keeps its space in the layout.
				if(screen == EScreen.G729LicenceKey){
					mBtnPurchaseLicense.setVisibility(View.INVISIBLE);
				}
			}
		}
		TextView tvOnTheTop = (TextView)getScreenLayout().findViewById(R.id.tvOnTheTop_LicScr);
		tvOnTheTop.setText(mLicenceUiController.getStringOnTheTop(mLicenseType));
		// Must be paired with the detachObserver call in onDestroy so results stop reaching a
		// destroyed screen.
		getMainActivity().getUIController().getLicenseUICBase().getObservable().attachObserver(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		mEditText.setText(smEnteredText);
		mEditText.clearFocus();
		
		ILicenseUiCtrlActions.ELicenseUiCtrlState licUiCtrlState = getMainActivity().getUIController().getLicenseUICBase().getState();
		// A verification for this license type is still running, for example after the screen was
		// recreated mid-request, so the progress dialog is shown again instead of the keyboard.
		if(licUiCtrlState == mLicenceUiController.getVerifyingUiState(mLicenseType)){
			showProgressDialog();
		} else if (smbNotificationDialogShown){
			showNotificationDialog(smNotifDlgTitle, smNotifDlgMessage);
			smbNotificationDialogShown = false;
		} else {
			// Only when no dialog is pending: focus the key field, force the keyboard and hide the
			// navigation screen, which onStop shows again.
			mEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager)getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
			((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).hideNavigationScreen();
		}
	}
	
	@Override
	protected void onStop() {
		// The progress dialog is dismissed so it does not outlive the screen; onStart recreates it
		// if the controller is still verifying.
		dismissProgressDialog();
		((NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen)).showNavigationScreen();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Saved for the next instance, whose onStart puts the text back into the field.
		smEnteredText = mEditText.getText().toString();
		if(mNotificationDialog1 != null && mNotificationDialog1.isShown()){
			smbNotificationDialogShown = true;
			smNotifDlgTitle = mNotificationDialog1.getTitle();
			smNotifDlgMessage = mNotificationDialog1.getMessage();
			mNotificationDialog1.dismiss(getMainActivity());
		}
		
		// After this the controller reference is null, so no dialog callback that uses it may run
		// afterwards.
		getMainActivity().getUIController().getLicenseUICBase().getObservable().detachObserver(this);
		mLicenceUiController = null;
		super.onDestroy();
	}
	
	@Override
	public EScreen getScreen() {	return EScreen.LicenseMoreScreen; }
	
	@Override
	public EScreenGroup getScreenGroup() {	return EScreenGroup.Settings; }

	
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
		
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnSubmit_LicScr){
			INetworkCtrlObserver.EConnType connectionType = mLicenceUiController.getConnectionType();
			// With no data connection the key is not checked or sent; only a toast is shown.
			if(connectionType == INetworkCtrlObserver.EConnType.None){
				Log.d(LOG_TAG, "detected connection type==" + connectionType );
			    CustomToast.makeCustText(getMainActivity(), 
			    		LocalString.getStr(R.string.tThereIsNoDataChannel), 
			    		Toast.LENGTH_LONG).show();

			} else {
				String enteredKey = mEditText.getText().toString();				
				// The key is trimmed before the empty check, so whitespace-only input counts as
				// empty. Inner spaces and newlines are stripped afterwards, e.g. " AB CD\n"
				// becomes "AB CD" and then "ABCD" before validation.
				enteredKey = enteredKey.trim();
				if(TextUtils.isEmpty(enteredKey)){
				    CustomToast.makeCustText(getMainActivity(), 
				    		LocalString.getStr(R.string.tEmptyStingIsNotAllowed), 
				    		Toast.LENGTH_LONG).show();
				}
				else{
					enteredKey = enteredKey.replace  (" ", "");
					enteredKey = enteredKey.replace("\n", ""); 
					if(!Validator.isValidEnteredLK(enteredKey)){
					    CustomToast.makeCustText(getMainActivity(), 
					    		LocalString.getStr(R.string.tEnteredInvalidLicenseKey), 
					    		Toast.LENGTH_LONG).show();
					} else {
						
						// The request is sent first, then the progress dialog appears; the result
						// arrives later through onRequestedLicenseVerified2.
						mLicenceUiController.validateLicense(mLicenseType, enteredKey);
						showProgressDialog();
						
					}
				}
			}
		} else if(v.getId() == R.id.btnPurchaseLicense_LicScr){
			// The link comes from the controller for this license type and is opened by whatever
			// activity handles ACTION_VIEW.
			Uri uri = Uri.parse(mLicenceUiController.getPurchaseLink(mLicenseType));
			getMainActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} else {
			Log.e(LOG_TAG, "unexpected case view.getId()==" + v.getId());
		}
	}
	
	private void showProgressDialog(){
		
		// A new dialog is built on each call. Its Cancel button goes to onClick(DialogInterface,
		// int) and a back-press cancel goes to onCancel; both cancel validation.
		mProgressDialog1 = new ProgressDialog(getMainActivity());
		mProgressDialog1.setTitle(LocalString.getStr(R.string.tWaitingOnServerResponse));
		mProgressDialog1.setIndeterminate(true);
		mProgressDialog1.setCancelable(true);

		mProgressDialog1.setButton(DialogInterface.BUTTON_NEGATIVE, LocalString.getStr(R.string.tCancel), this);
		mProgressDialog1.setOnCancelListener(this);
		
    	mProgressDialog1.show();
	}
	private void dismissProgressDialog(){
		if(mProgressDialog1 != null) {
			mProgressDialog1.dismiss();
			mProgressDialog1 = null;
		}
	}
	
	public void showNotificationDialog(String ss, String ee){
    	String subtitle = "";
		// The subtitle is always empty; this screen receives the button click.
		mNotificationDialog1 = new NotificationDialog(getMainActivity(), ss, subtitle, ee, 
				NotificationDialog.ETextType.eNormalText, false, this);
		mNotificationDialog1.show(getMainActivity());
    }
	
	@Override
	public void onNotificationDialogButtonClick(DialogInterface dialog, int which) {
		// Cleared so onDestroy does not save a dialog that has already been answered.
		mNotificationDialog1 = null;
		boolean thereAreNoCreatedAccounts = getAccountsUICtrl().getAccounts().isEmpty();
		// Navigation happens only for a licensed type. A base license with no accounts yet leads
		// to the accounts screen; otherwise the details screen is removed without pushing the
		// previous screen onto the back stack.
		if(mLicenseType.isLicensed()){
			if(mLicenseType == ELicenseType.eBaseLicense && thereAreNoCreatedAccounts){
				getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountsMoreScreen2);
			} else {
				boolean addPreviousToBackStack = false;
				getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, addPreviousToBackStack);
			}
		}
	}
	
	//-------------------------------------------------------UICController Observer's events----------------
	@Override
	public void onRequestedLicenseVerified2(ELicenseType eLicenseType,
			boolean bApproved, String reasonIfNotApproved,
			ELicenseVerificationError error) {
		// Only logs when called off the main thread; the UI work below still runs.
		if(false == Utils.isMainThread()){
			Log.e(LOG_TAG, "unexpected case: this f-on is not called from main thread - possible application crash");
		}
		// Results for other license types are ignored, so this screen reacts only to the type it
		// was opened for.
		if(eLicenseType == mLicenseType){
			dismissProgressDialog();
			// For G729 both the cellular and Wi-Fi G729 settings are set to the approval result
			// and committed together in one transaction.
			if(eLicenseType == ELicenseType.eG729License){
				ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
				SettingsCtrl.SettingsUpdateTransaction transaction = settings.startUpdateTransaction();
				transaction.set(ESetting.G729Cell, Boolean.valueOf(bApproved));
				transaction.set(ESetting.G729Wifi, Boolean.valueOf(bApproved));
				transaction.commitUpdates();
			}
			// A rejected key shows the controller's message for the given error instead of the
			// success text.
			if(true == bApproved){
				showNotificationDialog("", LocalString.getStr(R.string.tLicenseVerificationPassed));
			} else {
				String strToShow = mLicenceUiController.getLicenseVerificationErrorMessage(error);
				showNotificationDialog("", strToShow);
			}
			
		}
	}
	/**
	 * Cancel button of the progress dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		mLicenceUiController.cancelValidation(mLicenseType);
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		mLicenceUiController.cancelValidation(mLicenseType);
	}

}

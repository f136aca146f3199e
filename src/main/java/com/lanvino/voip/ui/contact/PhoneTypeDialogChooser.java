/*
 * Lets the user pick a phone number type from a single-choice dialog and reports the choice
 * through ITypeChooseCallback. The constructor builds the list once, while showPhoneType builds
 * and shows a new list dialog on every call. Picking the entry with code 0 opens a second dialog
 * with a text field for a custom label, and its buttons report code 0 together with the typed text
 * or null. Both dialogs are shown and dismissed through the main activity's dialog controller.
 * This object is their click, key and dismiss listener, and it tells them apart by the dialog
 * reference.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.EditText;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;

class PhoneTypeDialogChooser implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
		DialogInterface.OnKeyListener
{
	private PhoneSimpleAdapter mAdapter;
	private AlertDialog.Builder mAlertDialogBuilder;
	private AlertDialog mAlertDialogPhoneType;
	private AlertDialog mAlertDialogNewCustomLabel;
	private MainActivity mMainAct;
	private ITypeChooseCallback mCallback;
	private EditText mInputForTheCustomLabel;
	private IDialogUiCtrlActions mDialogUICtrl;
	
	public PhoneTypeDialogChooser(MainActivity aMainAct, ITypeChooseCallback aCallback)
	{
		mMainAct = aMainAct;
		mCallback = aCallback;
		
		// Reads mMainAct, so the activity has to be stored before this runs.
		createSubTypeListAdapter();
		
		mDialogUICtrl = mMainAct.getUIController().getDialogUICBase().getUICtrlEvents();
	}
	
	public void showPhoneType()
	{
		mAlertDialogBuilder = new AlertDialog.Builder(mMainAct);
		mAlertDialogBuilder.setTitle(LocalString.getStr(R.string.ce_contact_chose_subtype));
		mAlertDialogBuilder.setIcon(R.drawable.icon);
		// Item 0 starts out checked. That is the softphone entry when that setting is on, and home
		// otherwise. Tapping any item fires onClick at once with its position.
		mAlertDialogBuilder.setSingleChoiceItems(mAdapter, 0, this);
		mAlertDialogBuilder.setCancelable(true);
		
		mAlertDialogPhoneType = mAlertDialogBuilder.create();
		mAlertDialogPhoneType.setOnKeyListener(this);
		mAlertDialogPhoneType.setInverseBackgroundForced(true);
		mAlertDialogPhoneType.setOnDismissListener(this);
		
		mDialogUICtrl.show(mAlertDialogPhoneType, "PhoneTypeDialogChooser.mAlertDialogPhoneType");
	}
	
	public void showNewCustomLabel()
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mMainAct);
		alertBuilder.setTitle(mMainAct.getString(R.string.tCustomLabelTitle));
		
		mInputForTheCustomLabel = new EditText(mMainAct);
		alertBuilder.setView(mInputForTheCustomLabel);
		
		alertBuilder.setPositiveButton(mMainAct.getString(R.string.tOk), this);
		alertBuilder.setNegativeButton(mMainAct.getString(R.string.tCancel), this);
		
		mAlertDialogNewCustomLabel = alertBuilder.create();
		// Not cancelable, so back and outside touches leave it open. Its OK and Cancel buttons
		// both reach onClick, which always calls the callback.
		mAlertDialogNewCustomLabel.setCancelable(false);
		mAlertDialogNewCustomLabel.setOnDismissListener(this);
		
		mDialogUICtrl.show(mAlertDialogNewCustomLabel, "PhoneTypeDialogChooser.mAlertDialogNewCustomLabel");
		// Keeps the soft keyboard up so the label can be typed straight away.
		mAlertDialogNewCustomLabel.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	public AlertDialog getAlertDialogPhoneType()
	{
		return mAlertDialogPhoneType;
	}
	
	public AlertDialog getAlertDialogNewCustomLabel()
	{
		return mAlertDialogNewCustomLabel;
	}
	
	public EditText getCustomLabelEditText()
	{
		return mInputForTheCustomLabel;
	}
	
	@Override
	public void onClick(DialogInterface aDialog, int aPosition)
	{
		if(aDialog == mAlertDialogPhoneType) {
			PhoneSubType lSubType = mAdapter.getItem(aPosition);
			
			// code 0 is the custom label entry
			if(lSubType.Code == 0) {
				// Nothing is reported yet: for the custom entry the callback waits until a button
				// in the label dialog is pressed.
				showNewCustomLabel();
			}
			else {
				mCallback.onSubTypeChoosen(lSubType.Code, null);
			}
			
			mDialogUICtrl.dismiss(mAlertDialogPhoneType);
		}
		else if(aDialog == mAlertDialogNewCustomLabel) {
			// Stays null for Cancel, so the callback gets code 0 with a null label. OK passes the
			// text as typed, which may be empty.
			String customLabelValue = null;
			switch(aPosition) {
			case DialogInterface.BUTTON_POSITIVE:
				customLabelValue = mInputForTheCustomLabel.getText().toString();
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
			
			mCallback.onSubTypeChoosen(0, customLabelValue);
			mDialogUICtrl.dismiss(mAlertDialogNewCustomLabel);
		}
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		boolean lRetVal = false;
		
		// Back consumes the key and closes the list dialog without calling the callback, so the
		// caller hears nothing when the user backs out.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			lRetVal = true;

			mDialogUICtrl.dismiss(mAlertDialogPhoneType);
		}
		
		return lRetVal;
	}
	
	public void dismiss()
	{
		// The null checks let this run before either dialog has been created.
		if(mAlertDialogPhoneType != null)
			mDialogUICtrl.dismiss(mAlertDialogPhoneType);
		
		if(mAlertDialogNewCustomLabel != null)
			mDialogUICtrl.dismiss(mAlertDialogNewCustomLabel);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs whenever either dialog closes, including closes started by the controller calls
		// above, and hands the matching dialog to the controller again.
		if(dialog.equals(mAlertDialogPhoneType)) 
		{
			mDialogUICtrl.dismiss(mAlertDialogPhoneType);
		}
		else if(dialog.equals(mAlertDialogNewCustomLabel))
		{
			mDialogUICtrl.dismiss(mAlertDialogNewCustomLabel);
		}
	}
	
	private void createSubTypeListAdapter()
	{
		ArrayList<PhoneSubType> lPhoneSubType = new ArrayList<PhoneSubType>();
		
		ISettingsUiCtrlActions lSettings = mMainAct.getUIController().getSettingsUICBase().getUICtrlEvents();
		// Only when this setting is true does a softphone entry with code -999 go first, which
		// moves every other entry down one position.
		boolean lHaveSoftphone = lSettings.getBool(ESetting.HaveSoftphoneType); 
		
		if(lHaveSoftphone) {
			PhoneSubType lSubType = new PhoneSubType();
			lSubType.Code = -999;
			lSubType.Name = LocalString.getStr(R.string.tPhoneTypeSoftphone);
			lPhoneSubType.add(lSubType);
		}
		
		// The remaining entries are always added in this fixed order. Their codes are not sorted,
		// and each code is exactly what onSubTypeChoosen receives for that entry.
		PhoneSubType lSubType = new PhoneSubType();
		lSubType.Code = 1;
		lSubType.Name = LocalString.getStr(R.string.tPhoneTypeHome);
		lPhoneSubType.add(lSubType);
		
		PhoneSubType lSubType1 = new PhoneSubType();
		lSubType1.Code = 3;
		lSubType1.Name = LocalString.getStr(R.string.tPhoneTypeWork);
		lPhoneSubType.add(lSubType1);
		
		PhoneSubType lSubType2 = new PhoneSubType();
		lSubType2.Code = 2;
		lSubType2.Name = LocalString.getStr(R.string.tPhoneTypeMobile);
		lPhoneSubType.add(lSubType2);
		
		PhoneSubType lSubType3 = new PhoneSubType();
		lSubType3.Code = 5;
		lSubType3.Name = LocalString.getStr(R.string.tHomeFax);
		lPhoneSubType.add(lSubType3);
		
		PhoneSubType lSubType4 = new PhoneSubType();
		lSubType4.Code = 4;
		lSubType4.Name = LocalString.getStr(R.string.tWorkFax);
		lPhoneSubType.add(lSubType4);
		
		PhoneSubType lSubType5 = new PhoneSubType();
		lSubType5.Code = 6; 
		lSubType5.Name = LocalString.getStr(R.string.tPager);
		lPhoneSubType.add(lSubType5);
		
		PhoneSubType lSubType6 = new PhoneSubType();
		lSubType6.Code = 12;
		lSubType6.Name = LocalString.getStr(R.string.tPhoneTypeMain);
		lPhoneSubType.add(lSubType6);
		
		PhoneSubType lSubType7 = new PhoneSubType();
		lSubType7.Code = 7;
		lSubType7.Name = LocalString.getStr(R.string.tPhoneTypeOther);
		lPhoneSubType.add(lSubType7);
		
		PhoneSubType lSubType8 = new PhoneSubType();
		// Custom is always last, and its code 0 is the value onClick checks to open the label
		// dialog.
		lSubType8.Code = 0;
		lSubType8.Name = LocalString.getStr(R.string.tPhoneTypeCustom);
		lPhoneSubType.add(lSubType8);	
		
		mAdapter = new PhoneSimpleAdapter(mMainAct, android.R.layout.simple_list_item_1, lPhoneSubType);
	}
}

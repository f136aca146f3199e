/*
 * Builds a single-choice dialog that lists a "none" entry followed by each given phone number, and
 * reports the pick to the callback. The constructor builds the adapter first and then the
 * AlertDialog, and show hands the dialog to the dialog UI controller. On a click the dialog is
 * dismissed and the chosen row's name goes to onIMPresenceChoosen, with the none row mapped to an
 * empty string.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.facebook.android.R;

import java.util.ArrayList;

class ExtensionDialogChoose implements android.content.DialogInterface.OnClickListener{
	private IIMPresenceExtensionChooseCallback mCallback;
	private AlertDialog mAlertDialog;
	private AlertDialog.Builder mAlertDialogBuilder;
	private MainActivity mMainAct;
	
	/**
	 * Code that marks the none row; onClick compares each picked row against it.
	 */
	private final int EmptyExtension = -100;
	private PhoneSimpleAdapter mAdapter;
	
	public ExtensionDialogChoose(MainActivity mainAct, ArrayList<PhoneNumber> aList, 
			IIMPresenceExtensionChooseCallback aCallback){
		mMainAct = mainAct;
		mCallback = aCallback;
		
		createExtensionListAdapter(aList);
		
		mAlertDialogBuilder = new AlertDialog.Builder(mMainAct);
		mAlertDialogBuilder.setTitle(LocalString.getStr(R.string.ce_contact_chose_extension));
		mAlertDialogBuilder.setIcon(R.drawable.icon);
		// Item 0 starts checked, and that is the none row because createExtensionListAdapter adds
		// it first.
		mAlertDialogBuilder.setSingleChoiceItems(mAdapter,0,this);
		mAlertDialogBuilder.setCancelable(true);
		
		//create dialog
		mAlertDialog = mAlertDialogBuilder.create();		
	}
	
	public void show() {
    	if(mAlertDialog != null) {

			mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);					

    	}		
	}
	
	@Override
	public void onClick(DialogInterface aDialog, int aPosition) {
		//hide dialog
		mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
		// Positions follow the list order: 0 is none, and any position n of 1 or more is the
		// number at aList index n-1.
		PhoneSubType lSubType = mAdapter.getItem(aPosition);
			
		//empty extension selected
		String lsExtension = lSubType.Name;
		// Example: picking position 0 sends "", and picking position 2 sends the number from
		// aList.get(1).
		if(lSubType.Code == EmptyExtension){
			lsExtension = "";
		}
		
		//handle callback
		mCallback.onIMPresenceChoosen(lsExtension);		
	}
	
	private void createExtensionListAdapter(ArrayList<PhoneNumber> aList){
		ArrayList<PhoneSubType> lPhoneSubType = new ArrayList<PhoneSubType>();
		
		//add empty extension
		PhoneSubType lSubType = new PhoneSubType();
		lSubType.Code = EmptyExtension;
		lSubType.Name = mMainAct.getResources().getString(R.string.ce_contact_extension_none);
		lPhoneSubType.add(lSubType);
		
		//add existing extensions
		for(PhoneNumber tPhone : aList){
			PhoneSubType lSubType1 = new PhoneSubType();
			// Every number row gets the same code, which differs from EmptyExtension, so only the
			// none row matches the check in onClick.
			lSubType1.Code = -999;
			lSubType1.Name = tPhone.getNumber();
			
			lPhoneSubType.add(lSubType1);					
		}
		mAdapter = new PhoneSimpleAdapter(mMainAct, android.R.layout.simple_list_item_1, lPhoneSubType);
	}
}

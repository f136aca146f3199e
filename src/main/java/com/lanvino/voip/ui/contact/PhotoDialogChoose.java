/*
 * Shows a caller-supplied list of photo options in a single-choice dialog and passes the picked
 * PhotoChooseType to IContactPhotoOptionChooseCallback. The dialog is built once in the
 * constructor and reused on every show. A click closes it through the activity's dialog controller
 * before the callback runs.
 */
package com.lanvino.voip.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lanvino.voip.ui.MainActivity;
import com.facebook.android.R;

import java.util.ArrayList;

class PhotoDialogChoose implements DialogInterface.OnClickListener {
	private PhotoChoseSimpleAdapter mAdapter;
	private AlertDialog mAlertDialog;
	private MainActivity mMainAct;
	private IContactPhotoOptionChooseCallback mCallback;

	private AlertDialog.Builder mAlertDialogBuilder;

	public PhotoDialogChoose(MainActivity aMainAct, ArrayList<PhotoChooseType> aList,
			IContactPhotoOptionChooseCallback aCallback) {
		mMainAct = aMainAct;
		mCallback = aCallback;

		createExtensionListAdapter(aList);

		mAlertDialogBuilder = new AlertDialog.Builder(mMainAct);	
		mAlertDialogBuilder.setTitle(R.string.tSelectPhoto);
		mAlertDialogBuilder.setIcon(R.drawable.icon);
		// Item 0 starts out checked, and tapping any item fires onClick at once.
		mAlertDialogBuilder.setSingleChoiceItems(mAdapter, 0, this);
		mAlertDialogBuilder.setCancelable(true);
		mAlertDialog = mAlertDialogBuilder.create();
	}

	public boolean isShowing() {
		return mAlertDialog.isShowing();
	}
	
	public void dismiss() {
		// Unlike show and onClick, this closes the dialog directly rather than through the dialog
		// controller.
		mAlertDialog.dismiss();
	}
	
	public void show() {
		if( mAlertDialog != null ) {
			mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
		}
	}

	@Override
	public void onClick(DialogInterface aDialog, int aPosition) {
		// The dialog closes before the callback runs. aPosition indexes the adapter, which holds
		// the caller's list in the order it was given.
		mMainAct.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);

		PhotoChooseType lType = mAdapter.getItem(aPosition);
		mCallback.onContactPhotoOptionChoosen(lType);
	}

	private void createExtensionListAdapter(ArrayList<PhotoChooseType> aList) {
		mAdapter = new PhotoChoseSimpleAdapter(mMainAct, android.R.layout.simple_list_item_1, aList);
	}
}

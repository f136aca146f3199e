/*
 * Lets the user pick one SIP account that has IM presence, a non-empty domain and is enabled, then
 * reports the result to an observer. show() rebuilds the filtered list on each call. With no match
 * the observer gets null, and with one match it gets that account at once. Only with two or more
 * matches does a list dialog appear. The click handler indexes into mAccounts, so the names array
 * must keep that list's order.
 */
package com.lanvino.voip.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.facebook.android.R;

import java.util.ArrayList;
import java.util.List;

class SelectAccountDialog {

	private List<Account> mAccounts;
	private AlertDialog mDialog;
	private IDialogUiCtrlActions mDialogCtrl;
	private Activity mContext;
	private IAccountsUiCtrlActions mAccountsCtrl;
	private IAccountSelectedObserver mObserver;
	
	public SelectAccountDialog(MainActivity aContext, IAccountSelectedObserver aObserver){
		mContext = aContext;
        mAccountsCtrl = aContext.getUIController().getAccountsUICBase().getUICtrlEvents();
        mDialogCtrl = aContext.getUIController().getDialogUICBase().getUICtrlEvents();
        mObserver = aObserver;
	}
	
	public void show(){
		List<Account> accountList = mAccountsCtrl.getAccounts(EAccountType.Sip);
		mAccounts = new ArrayList<Account>();
		for(Account acc : accountList)
		{
		   if(acc.getIsIMPresence() && !TextUtils.isEmpty(acc.getDomain()) && acc.isEnabled()) 
		      mAccounts.add(acc);
		}
	        
		// With no eligible account the observer receives null rather than a cancel callback, so
		// null stands for no usable account.
		if (mAccounts.size()==0){
			if (mObserver!=null) {
				mObserver.onAccountSelected(null);
			}
		} else if (mAccounts.size()==1) {
			if (mObserver!=null) {
				mObserver.onAccountSelected(mAccounts.get(0));
			}
		} else {
	   		AlertDialog.Builder builder= new AlertDialog.Builder(mContext);
	   		builder.setTitle(mContext.getResources().getString(R.string.tAccount));   		
		    String[] accountsNames = new String[mAccounts.size()];
		      
		    for (int i=0; i<mAccounts.size(); i++) {
		       String accName = mAccounts.get(i).getAccountName();
		       // An unnamed account is listed as user@domain, e.g. user 100 on domain host shows
		       // as 100@host; the filter above guarantees the domain is not empty.
		       if (TextUtils.isEmpty(accName))
		          accName = mAccounts.get(i).getUserName()+"@"+mAccounts.get(i).getDomain();
		           
		       accountsNames[i] = accName;
		    }
		    builder.setItems(accountsNames, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   if (mObserver != null) {
                       // which is the row position, equal to the index in mAccounts because the
                       // names were built in list order.
                       mObserver.onAccountSelected(mAccounts.get(which));
                   }
               }
		    }).setOnCancelListener(new DialogInterface.OnCancelListener() {                
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mObserver!=null) {
                        mObserver.onAccountSelectionCanceled();
                    }
                }
            });
		    mDialog = builder.create();
			// Touches outside do not cancel, so onAccountSelectionCanceled comes only from an
			// explicit cancel such as the back key.
			mDialog.setCanceledOnTouchOutside(false);
		    mDialogCtrl.show(mDialog);
    	}
	}
	
	public void dismiss(){
		// mDialog stays null unless show() reached the multi-account branch, so this does nothing
		// after an immediate observer answer.
		if (mDialog!=null && mDialog.isShowing()){
			mDialogCtrl.dismiss(mDialog);
		}
	}
}

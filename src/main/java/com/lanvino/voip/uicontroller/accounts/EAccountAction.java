/*
 * Names the pending account screen action, create new or edit, and carries the account to edit or
 * the template to create from.
 */
package com.lanvino.voip.uicontroller.accounts;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.util.Log;

public enum EAccountAction
{
	eCreateNew,
	eEdit;
	
	/**
	 * Enum constants are single shared instances, so these fields keep the last value any caller
	 * set until it is replaced.
	 */
	private Account mAccountToEdit;
	private AccTemplate mAccountTemplateForCreateNew;
	
	public void setAccount(Account account)
	{
		mAccountToEdit = account;
	}
	
	public Account getAccount()
	{
		return mAccountToEdit;
	}

	public AccTemplate getAccountTemplate()
	{
		return mAccountTemplateForCreateNew;
	}
	
	public void setAccTemplate(AccTemplate accountTemplate)
	{
		if(accountTemplate==null)
		{
			Log.e("EAccountAction", "not expected value: accountTemplate==null");
		}
		mAccountTemplateForCreateNew = accountTemplate;
	}
}

/*
 * Lists the outcomes of account operations; each outcome can also carry a detail object and an
 * error message.
 */
package com.lanvino.common.controller.accounts;

public enum EAccountResult {
    Success,
    DuplicateNickname,
    MaxAccountsReached,
    MaxSipAccountsReached,
    MaxXmppAccountsReached,
    EmptyMandatoryField,
    NotUniqueUserDomain,
    NotFound,
    LicenseCheckFailed,
    CellDataNotEnabled,
    CallInProgress,
    ;
    
    public Object getResultDetails() {
        return mResultDetails;
    }

    public void setResultDetails(Object aObject) {
        mResultDetails = aObject;
    }
    
    /**
     * Each enum constant is a single shared instance, so a value set here stays on that constant
     * for every later holder until it is set again.
     */
    private Object mResultDetails;
    
    public String getErrorMessage() {
    	return mErrorMessage;
    }
    
    public void setErrorMessage(String mErrorMessage) {
		this.mErrorMessage = mErrorMessage;
	}

	private String mErrorMessage;
 };

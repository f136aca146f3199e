/*
 * Describes one provisioning failure: an error kind fixed at construction, plus an optional
 * message and a details object set afterwards.
 */
package com.lanvino.common.controller.provisioning;

public class ProvisioningError {

	private EProvisioningError mError = null;
	/**
	 * Holds an empty string, not null, until setErrorMsg is called.
	 */
	private String mErrorMsg = "";
	private Object mMoreDetails = null;

	public ProvisioningError(EProvisioningError aError){
		mError = aError;
	}

	public EProvisioningError getError(){
		return mError;
	}

	public String getErrorMsg(){
		return mErrorMsg;
	}

	public Object getMoreDetails(){
		return mMoreDetails;
	}

	// setters

	public void setErrorMsg(String aMsg){
		mErrorMsg = aMsg;
	}

	public void setMoreDetails(Object aDetails){
		mMoreDetails = aDetails;
	}
}

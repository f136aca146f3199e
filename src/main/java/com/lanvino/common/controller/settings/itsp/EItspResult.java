/*
 * Outcome of an ITSP refresh; each constant carries one shared, settable detail object.
 */
package com.lanvino.common.controller.settings.itsp;

public enum EItspResult {
	Success, Failure;
	
	private Object mMoreDetails = null;
	
	public void setMoreDetails(Object moreDetails) {
		mMoreDetails = moreDetails;
	}
}

package com.lanvino.common.controller.e911;

/**
 * Requests and reads the emergency (E911) address of the provisioned user.
 */
public interface IE911AddressManagementCtrlEvents
{
	/**
	 * Fetches the address from the portal when logged in; at most one request each 30 seconds
	 * unless the web page reported a new address.
	 */
	public void requestE911Address();

	/**
	 * Reports a page loaded in a web view; an E911 page with a new address hash triggers a
	 * request.
	 */
	public void webViewFinishedLoading(String aUrl, String aTitle);

	public String getFormattedE911Address();
}

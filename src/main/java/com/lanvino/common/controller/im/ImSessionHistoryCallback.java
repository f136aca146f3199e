package com.lanvino.common.controller.im;

/**
 * Listener for the asynchronous history load; callbacks run on the main thread.
 */
public interface ImSessionHistoryCallback {

	/**
	 * Called when the load produced no unread counts, such as on interruption.
	 */
	public void finishedLoadSessionsFromFileTask();
	public void finishedLoadSessionsFromFileTask(int aNumberOfUnreadIM, int aNumberOfUnreadSMS);
	/**
	 * Called after each session is loaded from the file
	 */
	public void loadedSomeSessionsFromFile();

}

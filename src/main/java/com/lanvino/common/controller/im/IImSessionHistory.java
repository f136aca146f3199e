package com.lanvino.common.controller.im;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Persists the IM sessions and their messages in a private file.
 */
public interface IImSessionHistory {

	/**
	 * Loads the stored sessions into aSessionList in the background; imSHCallback is told of the
	 * progress and the end on the main thread.
	 */
	public void loadImSessionList(ConcurrentHashMap<String, ImSession> aSessionList, ImSessionHistoryCallback imSHCallback);

	/**
	 * Stops the background load that loadImSessionList started.
	 */
	public void cancelLoadTask();

	/**
	 * Writes all sessions of the IM controller to the file in the background.
	 */
	public void saveImSessionList();
}

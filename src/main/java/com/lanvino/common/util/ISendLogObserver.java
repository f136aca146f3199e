/*
 * Callbacks reporting each stage and outcome of creating and sending a log archive.
 */
package com.lanvino.common.util;

public interface ISendLogObserver {
	void OnSendLogArchiveCreated();
	void OnSendLogArchiveCreationFailed();
	void OnSendLogCanceled();
	void OnSendLogFailed();
	void OnSendLogFailed(String providedLogZipFile);
	void OnSendLogSuccess(String providedLogZipFile);
}

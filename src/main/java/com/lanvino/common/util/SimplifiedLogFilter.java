/*
 * Accepts a message only if it is non-null and either ends with the end-of-message marker or
 * starts with the disconnected prefix and contains a call time.
 */
package com.lanvino.common.util;

public class SimplifiedLogFilter {
	
	public static boolean filterPasses(String message) {
		return (message != null) && (isSIPMessage(message) || isCallEndStats(message));
	}
	
	private static boolean isSIPMessage(String message) {
		return message.endsWith("\n--end msg--\n");
	}
	
	private static boolean isCallEndStats(String message) {
		return message.startsWith("  [DISCONNCTD]") && message.contains("Call time:");
	}
}

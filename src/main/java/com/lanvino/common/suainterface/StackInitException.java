package com.lanvino.common.suainterface;

/**
 * Thrown by ISipStackManager.init when the SIP stack and its managers cannot be set up.
 */
public class StackInitException extends Exception {

	/**
	 * Exception is Serializable, so the version id is fixed.
	 */
	private static final long serialVersionUID = 1L;

	public StackInitException(String message) {
		super(message);
	}

	public StackInitException(String message, Throwable cause) {
		super(message, cause);
	}
}

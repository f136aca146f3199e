package com.lanvino.common.util.broadworks;

/**
 * Failure of a BroadWorks request: no BroadWorks account, no connection to the Xsi server, an
 * error answer of the server or a response that cannot be read. The message is shown to the user.
 */
public class BroadWorksException extends Exception {
	private static final long serialVersionUID = -2961874412078517375L;

	public BroadWorksException(String message) {
		super(message);
	}

	/**
	 * The cause keeps the underlying exception, while the message stays the one shown to the user.
	 */
	public BroadWorksException(String message, Throwable cause) {
		super(message, cause);
	}
}

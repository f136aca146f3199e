package com.lanvino.common.util.genband;

public class GenbandException extends Exception {
	private static final long serialVersionUID = -6170767292338686648L;

	public GenbandException(String message) {
		super(getCorrectErrorMessage(message));
	}

	/**
	 * Keeps only the text after the first ":", trimmed, e.g. "java.io.IOException: timed out"
	 * becomes "timed out". With no ":" the whole message is kept, only trimmed; a null message
	 * becomes "".
	 */
	private static String getCorrectErrorMessage(String message) {
		int liStartPosition = 0;
		String lsCorrectMessage = "";

		if (message == null) {
			lsCorrectMessage = "";
		} else {
			// locate the position of the ":"
			liStartPosition = message.indexOf(":");

			// extract out the correct error message, without the ":"
			lsCorrectMessage = message.substring(liStartPosition + 1);

			// trim spaces
			lsCorrectMessage = lsCorrectMessage.trim();
		}

		return lsCorrectMessage;
	}

}

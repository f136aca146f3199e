package com.lanvino.common.util;

/**
 * An HTTP failure: the status code of the response, or an internal code when no response came
 * (-100 unknown, 1001 protocol error, 1002 I/O error, 2001 bad argument).
 */
public class BriaHttpError extends BriaError {

	public BriaHttpError(int statusCode) {
		// The description always carries the code, for example "HTTP error: 404".
		super(EErrorType.EERROR_HTTP, statusCode, "HTTP error: " + statusCode);
	}
}

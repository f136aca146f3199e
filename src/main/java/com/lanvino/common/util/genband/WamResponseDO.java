package com.lanvino.common.util.genband;

/**
 * The HTTP status and the body of a WAM REST response.
 */
public class WamResponseDO {

	private int httpStatusCode;
	private String body;

	/**
	 * Both values are set only here; there are no setters.
	 */
	public WamResponseDO(int httpStatusCode, String body) {
		this.httpStatusCode = httpStatusCode;
		this.body = body;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public String getBody() {
		return body;
	}
}

package com.lanvino.common.util;

/**
 * An error reported to the user or to an observer: its kind, a status code (a SIP or HTTP
 * status, or an internal code such as -100) and a description.
 */
public class BriaError {

	public enum EErrorType {
		EERROR_GENERIC,
		EERROR_SIP,
		EERROR_HTTP
	}

	private EErrorType mType;
	private int mStatus;
	/**
	 * Starts empty, so getDescription returns null only after setDescription(null).
	 */
	private String mDescription = "";

	public BriaError(EErrorType type, int status) {
		mType = type;
		mStatus = status;
	}

	public BriaError(EErrorType type, int status, String description) {
		// The two-argument constructor runs first and sets the type and status.
		this(type, status);
		setDescription(description);
	}

	public EErrorType getType() {
		return mType;
	}

	public int getStatus() {
		return mStatus;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}
}

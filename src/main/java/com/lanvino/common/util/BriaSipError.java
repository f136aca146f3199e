/*
 * Wraps a SIP response status code and reason phrase as a SIP-typed BriaError and turns them into
 * a message for the user. When branded text is requested, getUserMsg asks getLocalizedSipErrMsg
 * for resource keys from the most specific to the most generic and returns the first one that
 * yields non-empty text. If none does, or branding is off, it builds a plain "code - text" string.
 * The private enum maps known codes to standard status text, which serves both as one candidate
 * key and as fallback text when the reason phrase is empty.
 */
package com.lanvino.common.util;

public class BriaSipError extends BriaError {
	
	private int _mStatusCode;
	private String _mReasonPhrase;
	
	public BriaSipError(int sCode, String rPhrase) {
		super(EErrorType.EERROR_SIP, sCode);
		_mStatusCode = sCode;
		_mReasonPhrase = rPhrase;
		// For example, (404, "Not Found") gives the description "SIP error: 404 - Not Found".
		setDescription("SIP error: " + sCode + " - " + rPhrase);
	}
	
	public final String getUserMsg(boolean branded) {
		
		String errMsg = new String("");
		// Codes missing from the table resolve to SC_UNKNOWN_SIP_CODE, whose text is empty, so the
		// standard-text step below is skipped for them.
		EStandardSipStatus standardSC = EStandardSipStatus.lookup(_mStatusCode);
		
        if (branded) {
            /*
             * look for branded status message in the following order:
             * tSipErr_<code>_<REASON_PHRASE>
             * tSipErr_<code>_<STANDARD_STATUS_TEXT>
             * tSipErr_<code>
             * tSipErr_<class>xx  (e.g. tSipErr_4xx)
             * tSipErr_xxx
             */        	
			
			if(!_mReasonPhrase.isEmpty()) {
				// For 486 with phrase "Busy Here", the key tried is tSipErr_486_BUSY_HERE.
				errMsg = getLocalizedSipErrMsg(false, _mReasonPhrase);
				if(!errMsg.isEmpty())
					return errMsg;
			}
			if(!standardSC.getStatusText().isEmpty()) {
				errMsg = getLocalizedSipErrMsg(false, standardSC.getStatusText());
				if(!errMsg.isEmpty())
					return errMsg;
			}
			
			// Empty text makes the helper build the bare key tSipErr_<code>, such as tSipErr_486.
			errMsg = getLocalizedSipErrMsg(false, "");
			if(!errMsg.isEmpty())
				return errMsg;
			
			if (_mStatusCode >= 100 && _mStatusCode < 1000)
			{
				// Integer division keeps only the class digit: 486/100 = 4 gives "4xx". The helper
				// upper-cases it into the key tSipErr_4XX. Codes outside 100..999 skip this step
				// and the next.
				String categoryCheck = (_mStatusCode/100) + "xx"; 
				errMsg = getLocalizedSipErrMsg(true, categoryCheck);
				if(!errMsg.isEmpty())
					return errMsg;
			}
			
			if (_mStatusCode >= 100 && _mStatusCode < 1000)
			{
				String categoryCheck = "xxx"; 
				// Last branded attempt: a single catch-all key, tSipErr_XXX after upper-casing.
				errMsg = getLocalizedSipErrMsg(true, categoryCheck);
				if(!errMsg.isEmpty())
					return errMsg;
			} 

		}
		
		// use default sip error message
    	if(!_mReasonPhrase.isEmpty())
    		errMsg = _mStatusCode + " - " + _mReasonPhrase;
    	else
    		errMsg = _mStatusCode + " - " + standardSC.getStatusText();  		

		// With branding off, only the plain form is returned, e.g. "486 - Busy Here".
		return errMsg;		
	}	

    /**
     * Builds a resource key from the text and returns the formatted resource string, or an empty
     * string when it can't be produced; getUserMsg treats empty as "try the next key".
     */
    private String getLocalizedSipErrMsg(boolean isCategoryErr, String sipStatusText) {
		
		String errorCodeCheck = "";
        
		// Each non-word character (anything but letters, digits and underscore) becomes "_", runs
		// of "_" collapse to one, and the result is upper-cased: "Call/Transaction Does Not Exist"
		// becomes CALL_TRANSACTION_DOES_NOT_EXIST.
		if (!sipStatusText.isEmpty())
            errorCodeCheck = sipStatusText.replaceAll("[^\\w]", "_").replaceAll("[_]+", "_").toUpperCase();

		// Specific keys carry the status code; category keys don't, because their text already
		// holds the class digit.
		if (!isCategoryErr)
        {
			if (!errorCodeCheck.isEmpty())
				errorCodeCheck = "tSipErr_" + _mStatusCode + "_" + errorCodeCheck;
			else 
				errorCodeCheck = "tSipErr_" + _mStatusCode;
        }
        else 
        {
			if (!errorCodeCheck.isEmpty())
				errorCodeCheck = "tSipErr_" + errorCodeCheck;
        }

        String errResText = "";
        try 
        {
            // The resource text is used as a format string with the status code as its argument,
            // so a branded message can embed the code. Any RuntimeException, from the lookup or
            // from formatting, yields "".
            errResText = String.format(Utils.getResourceString(errorCodeCheck), _mStatusCode);
        } 
        catch (RuntimeException e) 
        {
			return "";
        }
        return errResText;
    }
    
    
    
	/**
	 * Table of standard SIP codes plus internal 7xx codes, with SC_UNKNOWN_SIP_CODE (empty text)
	 * as the result for anything unlisted.
	 */
	private enum EStandardSipStatus {
		
		// 1xx Codes
		SC_TRYING(100, "Trying"),
		SC_RINGING(180, "Ringing"),
		SC_CALL_BEING_FORWARDED(181, "Call Is Being Forwarded"),
		SC_QUEUED(182, "Queued"),
		SC_PROGRESS(183, "Session Progres"),

		// 2xx Codes
		SC_OK(200, "OK"),
		SC_ACCEPTED(202, "Accepted"),

		// 3xx Codes
		SC_MULTIPLE_CHOICES(300, "Multiple Choices"),
		SC_MOVED_PERMANENTLY(301, "Moved Permanently"),
		SC_MOVED_TEMPORARILY(302, "Moved Temporarily"),
		SC_USE_PROXY(305, "Use Proxy"),
		SC_ALTERNATIVE_SERVICE(380, "Alternative Service"),

		// 4xx Codes
		SC_BAD_REQUEST(400, "Bad Request"),
		SC_UNAUTHORIZED(401, "Unauthorized"),	
		SC_PAYMENT_REQUIRED(402, "Payment Required"),
		SC_FORBIDDEN(403, "Forbidden"),
		SC_NOT_FOUND(404, "Not Found"),
		SC_METHOD_NOT_ALLOWED(405, "Method Not Allowed"),
		SC_NOT_ACCEPTABLE(406, "Not Acceptable"),
		SC_PROXY_AUTHENTICATION_REQUIRED(407, "Proxy Authentication Required"),
		SC_REQUEST_TIMEOUT(408, "Request Timeout"),
		SC_GONE(410, "Gone"),
		SC_REQUEST_ENTITY_TOO_LARGE(413, "Request Entity Too Large"),
		SC_REQUEST_URI_TOO_LONG(414, "Request URI Too Long"),
		SC_UNSUPPORTED_MEDIA_TYPE(415, "Unsupported Media Type"),	
		SC_UNSUPPORTED_URI_SCHEME(416, "Unsupported URI Scheme"),
		SC_BAD_EXTENSION(420, "Bad Extension"),
		SC_EXTENSION_REQUIRED(421, "Extension Required"),
		SC_SESSION_TIMER_TOO_SMALL(422, "Session Timer Too Small"),
		SC_INTERVAL_TOO_BRIEF(423, "Interval Too Brief"),
		SC_TEMPORARILY_UNAVAILABLE(480, "Temporarily Unavailable"),
		SC_CALL_TSX_DOES_NOT_EXIST(481, "Call/Transaction Does Not Exist"),
		SC_LOOP_DETECTED(482, "Loop Detected"),
		SC_TOO_MANY_HOPS(483, "Too Many Hops"),
		SC_ADDRESS_INCOMPLETE(484, "Address Incomplete"),
		AC_AMBIGUOUS(485, "Ambiguous"),
		SC_BUSY_HERE(486, "Busy Here"),
		SC_REQUEST_TERMINATED(487, "Request Terminated"),
		SC_NOT_ACCEPTABLE_HERE(488, "Not Acceptable Here"),
		SC_BAD_EVENT(489, "Bad Event"),
		SC_REQUEST_UPDATED(490, "Request Updated"),
		SC_REQUEST_PENDING(491, "Request Pending"),
		SC_UNDECIPHERABLE(493, "Undecipherable"),

		// 5xx Codes
		SC_INTERNAL_SERVER_ERROR(500, "Internal Server Error"),	
		SC_NOT_IMPLEMENTED(501, "Not Implemented"),
		SC_BAD_GATEWAY(502, "Bad Gateway"),
		SC_SERVICE_UNAVAILABLE(503, "Service Unavailable"),
		SC_SERVER_TIMEOUT(504, "Server Timeout"),
		SC_VERSION_NOT_SUPPORTED(505, "Version Not Supported"),
		SC_MESSAGE_TOO_LARGE(513, "Message Too Large"),
		SC_PRECONDITION_FAILURE(580, "Precondition Failure"),

		// 6xx Codes
		SC_BUSY_EVERYWHERE(600, "Busy Everywhere"),
		SC_DECLINE(603, "Decline"),
		SC_DOES_NOT_EXIST_ANYWHERE(604, "Does Not Exist Anywhere"),
		SC_NOT_ACCEPTABLE_ANYWHERE(606, "Not Acceptable"),

		// Internal Codes
		SC_NO_RESPONSE_FROM_DESTINATION_SERVER(701, "No response from destination server"),
		SC_UNABLE_TO_RESOLVE_DESTINATION_SERVER(702, "Unable to resolve destination server"),
		SC_ERROR_SENDING_MESSGAE_TO_DESTINATION_SERVER(703, "Error sending message to destination server"),

		// Unknown Code
		SC_UNKNOWN_SIP_CODE(801, "");

		private int mErrCode;
		private String mStatusText;

		EStandardSipStatus(int respCode, String statusTxt) {
			mErrCode = respCode; 
			mStatusText = statusTxt;
		}

		public int getErrCode() {
			return mErrCode;
		}
		public String getStatusText() {
			return mStatusText;
		}    

		/**
		 * Linear scan returning the first entry whose code matches; it never returns null, because
		 * an unmatched code falls back to SC_UNKNOWN_SIP_CODE.
		 */
		public static EStandardSipStatus lookup(int errCode)
		{
			for (EStandardSipStatus sc : EStandardSipStatus.values())
			{
				if (sc.getErrCode() == errCode)
				{
					return sc;
				}
			}
			return SC_UNKNOWN_SIP_CODE;
		}
	}
}

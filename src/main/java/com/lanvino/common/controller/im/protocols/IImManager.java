package com.lanvino.common.controller.im.protocols;

/**
 * Types shared by the IM protocol managers.
 */
public interface IImManager
{
	
	public enum EImErrorType
	{
		eNoError,
    	eNotFound,
    	eNotImplemented,
    	eClientError,
    	eServerError,
    	eGlobalFailure
	}
	
	/**
	 * MessageID is null when nothing was sent; ValidSending tells whether the send was attempted.
	 */
	class MessageReturn
	{
		public String MessageID;
		public boolean ValidSending;
	}
}

package com.lanvino.common.observers;

import com.lanvino.common.suainterface.CallData;

public interface ICallStateObserver 
{	
	/**
	 * Call states with fixed integer codes 0 to 9, so a state can be carried as an int and turned
	 * back with lookup.
	 */
	public static enum ECallStates 
	{
		STATE_NULL(0),                   /**< Before INVITE is sent or received from SUA			*/
		STATE_CALLING(1),                /**< After INVITE is sent								*/
		STATE_INCOMING(2),               /**< After INVITE is received.							*/
		STATE_EARLY(3),                  /**< After response with To tag.						*/
		STATE_CONNECTING(4),             /**< After 2xx is sent/received.						*/
		STATE_CONFIRMED(5),              /**< After ACK is sent/received.						*/
		STATE_DISCONNECTED(6),           /**< Session is terminated.								*/
		STATE_ATTEMPT_OUTCALL(7),        /**< Attempt outCall.									*/
		STATE_ON_HOLD(8),			     /**< Call in a call card is on hold						*/
		STATE_RESET(9);				     /**< Reset state                                        */
		private int _value;
		ECallStates(int Value) {this._value = Value;}
		public int getValue() {return _value;}
		public static ECallStates lookup(int value)
		{
			// lookup indexes values() directly, so it relies on each constant's value matching its
			// declaration position; adding or reordering constants out of sequence breaks it, and
			// a value outside 0..9 throws ArrayIndexOutOfBoundsException.
			return ECallStates.values()[value];
		}
	};
	
	public static enum EMessageFormatHint
	{
		MSG_FORM_TOAST,
		MSG_FORM_DIALOG	
	};

	
	/**
	 * Called with the new state and the call it applies to.
	 */
	public void OnCallStateChange( ECallStates eState, CallData callData );	
	public void OnCallVideoStateChange( com.lanvino.common.suainterface.CallData.EVideoState eState, CallData callData );	
	public void OnIncomingDtmf(int digit, int s_session);
	public void OnTransferStatus(int status, int s_session);
	
	public void displayMessage(String message);
	
	
} //end interface

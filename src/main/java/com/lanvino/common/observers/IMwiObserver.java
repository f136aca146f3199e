package com.lanvino.common.observers;

import com.lanvino.common.controller.accounts.VoiceMail;

/**
 * Observer of message waiting indications (voice mail) from the SIP stack.
 */
public interface IMwiObserver 
{
	/**
	 * Called with the voice mail state of an account whenever it changes.
	 */
	public void onMwiChange(VoiceMail voiceMail);
}

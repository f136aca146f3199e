/*
 * Runnable subtype adding a run overload that takes a contact id and a destination.
 */
package com.lanvino.voip.ui.im.chips;

public interface OnShowContactRunnable extends Runnable {
	public void run ( long contactId, String destination );
}

package com.lanvino.voip.ui;

/**
 * Callback interface to let preference screen know it should do something
 */
interface IButtonPreferenceListener {
	/**
	 * The action string tells the screen which operation to carry out.
	 */
	public void onButtonPreferenceClick(String action);
}

/*
 * Runnable subtype that adds no members of its own, giving only a distinct type.
 */
package com.lanvino.voip.ui.im.chips;

public interface OnClearRunnable extends Runnable {

}

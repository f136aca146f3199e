/*
 * Runnable subtype with no added members, serving only as a separate type.
 */
package com.lanvino.voip.ui.im.chips;

public interface OnSelectChipRunnable extends Runnable {

}

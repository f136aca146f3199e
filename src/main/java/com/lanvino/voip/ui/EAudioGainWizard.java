/*
 * Two ordered states, before and after setting, named for the audio gain wizard.
 */
package com.lanvino.voip.ui;

enum EAudioGainWizard {
	BEFORE_SETTING,
	AFTER_SETTING,	
}

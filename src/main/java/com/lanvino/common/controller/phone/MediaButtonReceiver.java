/*
 * Handles media-button broadcasts by passing key releases to the statically shared SoundManager.
 * Volume-up and previous raise the volume, volume-down and next lower it, headset hook and mute
 * mute the microphone, and volume-mute mutes the output. Both static fields must be assigned from
 * outside before any press has an effect, because a key is ignored while either of them is null.
 */
package com.lanvino.common.controller.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.lanvino.common.suainterface.SoundManager;

/**
 * Receives media button broadcasts to control volume and microphone mute.
 */
public class MediaButtonReceiver extends BroadcastReceiver
{
	/**
	 * Only checked for null before acting; none of its methods is called here.
	 */
	public static IPhoneCtrlEvents mPhoneController = null;
	public static SoundManager mSoundManager = null;

	
	public MediaButtonReceiver()
	{
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		// This method is called when the BroadcastReceiver is receiving
	    // an Intent broadcast.
	    
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) 
		{
	        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
	        Log.v(MediaButtonReceiver.class.getSimpleName(), 
	        		"Intent.ACTION_MEDIA_BUTTON" + " - " + "KeyEvent: " + event.toString());
        	
        // Acting on ACTION_UP alone means each press is handled once rather than on both key down
        // and key up.
        if (KeyEvent.ACTION_UP == event.getAction() && mPhoneController != null && mSoundManager != null)
	        {
            switch (event.getKeyCode())
            {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        mSoundManager.increaseVolume();
            		break;

                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        mSoundManager.decreaseVolume();
                        break;
                    
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MUTE:
                    mSoundManager.muteMicrophone();
                    break;

                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    mSoundManager.muteVolume();
            		break;

		        default:
		            break;
		        }
		    }
		}
	}
	
}

/*
 * Builds and shows a prompt asking the user to rate the app, as a plain Dialog whose vertical
 * LinearLayout is made in code: a message, then buttons. The marketOnly flag picks the title,
 * message and first-button strings, and it drops the second button. The first button opens the
 * store listing for this package. "Don't ask again" only dismisses. Both of these save the current
 * full version under ESetting.AppVersionRated through the settings UI controller. "Remind me
 * later" only dismisses. The dialog is shown through the dialog UI controller, and only when that
 * controller and the main activity are both present.
 */
package com.lanvino.voip.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.facebook.android.R;

/**
 * This class provides methods to show a rate this application dialog.
 */
public class ApplicationRater {
	
	/**
	 * Shows the rate dialog.
	 * @param mContext	                Application's context
	 * @param uiController	            UI controller giving access to settings and dialogs
	 * @param marketOnly	            If true, only offer rating in the market
	 */
	public static void showRateDialog(final Context mContext, IUIController uiController, boolean marketOnly) {
		
		//Get Settings Ui controller
        final ISettingsUiCtrlActions settings = uiController.getSettingsUICBase().getUICtrlEvents();
		
		// Create dialog
		final Dialog dialog = new Dialog(mContext);
		// The package name is used three times: in the title, in the message and as the id in the
		// store link.
		final String appName = Utils.getPackageName();
		
		//get dialogs
		final IDialogUiCtrlActions dialogs = uiController.getDialogUICBase().getUICtrlEvents();
		
		// For example, with marketOnly true the title is the tHappyWith string, a space, the
		// package name and "?".
		dialog.setTitle(mContext.getResources().getString(marketOnly ? R.string.tHappyWith : R.string.tAreYouEnjoying) 
				+ " " + appName + "?");
		
		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv = new TextView(mContext);
		tv.setText(mContext.getResources().getString(marketOnly ? R.string.tRaterMessage : R.string.tRaterMessage2) 
				+ " " + appName + ".");
		// The width is a fixed pixel count, not density-scaled, so the text wraps at the same
		// pixel width on every screen.
		tv.setWidth(350);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);
		
		Button b1 = new Button(mContext);
		b1.setText(mContext.getResources().getString(marketOnly ? R.string.tRateItNow : R.string.tEnjoyingApp));
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The store intent is started before the dialog is dismissed, so the dialog closes
				// even while the store app opens.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
				
				dialog.dismiss();
                // When the settings controller is null, no version is saved and the button only
                // opens the store and closes.
                if (settings != null)
                {
	                String curr_version = Utils.getFullVersion();
                    settings.set(ESetting.AppVersionRated, curr_version);
                    
                    Log.i("AppRater", "The version " + (curr_version) + " of " + appName + " is to be rated by user.");
                }
			}
		});
		ll.addView(b1);
		
		// Only the non-market variant offers the "not enjoying" button, which opens a web page
		// instead of the store.
		if (!marketOnly)
		{
			Button b2 = new Button(mContext);
			b2.setText(mContext.getResources().getString(R.string.tNotEnjoyingApp));
			b2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://forums.example/viewforum.php?f=32")));
					
					dialog.dismiss();
				}
			});
			ll.addView(b2);
		}
		
		// b4 is built before b3 but added after it. Screen order follows the addView calls:
		// message, b1, b2 if present, b3, b4.
		Button b4 = new Button(mContext);
		b4.setText(mContext.getResources().getString(R.string.tRemindMeLater));
		b4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		Button b3 = new Button(mContext);
		b3.setText(mContext.getResources().getString(R.string.tDontAskMeAgain));
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saves the same setting and value as the rate button, without opening the store.
				if (settings != null)
                {
					String curr_version = Utils.getFullVersion();
	                settings.set(ESetting.AppVersionRated, curr_version);
		            
	                Log.i("AppRater", "User decided not rate this version " + (curr_version) + " of " + appName + ".");
                }
                dialog.dismiss();
			}
		});
		ll.addView(b3);
		ll.addView(b4);
		
		dialog.setContentView(ll);
		
		//Show dialog 
		if(dialogs != null && uiController.getMainActivity() != null){
			// Any exception from the controller's show is caught and logged as a warning, so the
			// prompt is then simply not shown.
			try{
				dialogs.show(dialog);
			}
			catch(Exception ex){
				Log.w(ApplicationRater.class.getSimpleName(),"There was a problem with showing the dialog. Controller = null or MainActivity = null");				
			}
		}
	}

}

/*
 * Asks whether to complete an outgoing call through this app, for a number passed in a CALL_ASK
 * intent. Choosing the first item sends the number to the VoIP service as a CALL_INTERCEPT
 * request. Choosing the second records the number in the intercept receiver's ignore field and
 * then places a normal telephony call. Cancel only finishes the activity.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.facebook.android.R;

public class CallSelectActivity extends Activity implements DialogInterface.OnClickListener 
{
	private String mNumber;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("CallSelectActivity", "onCreate()");
		super.onCreate(savedInstanceState);
		
		// LocalString must have a context before getExtStr builds the dialog title below.
		LocalString.setContext(this);
		
		Intent i = getIntent();
		if ( i.getAction().equals("com.lanvino.voip.action.CALL_ASK") )
		{
			// Gets number from intent
			mNumber = i.getExtras().getString("number");
			// With no number, the activity closes at once and no dialog is shown.
			if ( mNumber == null ) {
				// No number to fetch
				finish();
			} else {
				// Creates Intercept list dialog
				CharSequence items [] = { 
						getText(R.string.tYes), 
						getText(R.string.tNo) 
					};
	
				// Because the dialog is not cancelable, it can only be closed through an item or
				// Cancel, and each of these reaches onClick.
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(LocalString.getExtStr (R.string.tCompleteCall))
					.setIcon(R.drawable.icon)
					.setItems(items, this)
					.setCancelable(false)
					.setNeutralButton(R.string.tCancel, this);
				
				AlertDialog alert = builder.create();
				alert.show();
			}		
		}
	}
	
	public void onClick(DialogInterface dialog, int which) 
	{
		// The item indexes follow the items array, so 0 is Yes and 1 is No. The neutral Cancel
		// button arrives as a negative constant and matches neither branch.
		if ( which == 0 ) 
		{	// Redirect to the service
			Intent i = new Intent(this, BriaVoipService.class);
			i.setAction("com.lanvino.voip.action.CALL_INTERCEPT");
			i.putExtra("number", mNumber);
			i.putExtra("EXTRA_INTENT_SOURCE", "CallSelectActivity intSrcThis=" + this);
			startService(i);

		} else if ( which == 1 ) {
			// Initiate call directly
			CallInterceptBroadcastReceiver.mIgnoreNumber = mNumber;
			// The ignore field is already set by the time this call intent is started.
			Intent i = new Intent(Intent.ACTION_CALL);
			i.setData(Uri.fromParts("tel",mNumber,null));
			startActivity(i);
		}
		
		// Finishes activity
		finish();
	}
	
}

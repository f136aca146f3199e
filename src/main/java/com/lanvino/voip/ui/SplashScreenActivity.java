/*
 * Starts the service in onCreate, then polls BriaVoipService.Instance on the main-thread handler
 * while the activity is resumed. The poll ends in one of two ways: it forwards the launch intent
 * to MainActivity and finishes, or it shows an invalid-installation message and stays.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.facebook.android.R;

/**
 * The launcher: starts BriaVoipService, waits until the service has created its controllers and
 * then opens MainActivity with the action, data and extras that this activity was started with.
 * MainActivity and the service come back here whenever they are reached before the service runs.
 */
public class SplashScreenActivity extends Activity {

	private static final String TAG = "SplashScreenActivity";
	/** How often the service is looked for while it starts. */
	private static final int POLL_INTERVAL_MS = 100;

	private final Handler mHandler = new Handler();
	/**
	 * True only while polling is active, so a resume does not post a second poll.
	 */
	private boolean mWaiting = false;

	private final Runnable mWaitForService = new Runnable() {
		@Override
		public void run() {
			// A run that was already queued when the activity paused stops here.
			if (!mWaiting)
				return;
			BriaVoipService service = BriaVoipService.Instance();
			if (service == null) {
				// The service is not created yet, so this looks again after POLL_INTERVAL_MS.
				mHandler.postDelayed(this, POLL_INTERVAL_MS);
			}
			else if (!service.isValidInstallation() || service.GetUIController() == null) {
				Log.e(TAG, "the service could not create its controllers");
				// Polling ends and the message stays on screen; no further resume restarts it
				// unless mWaiting is reset by a pause.
				mWaiting = false;
				((TextView) findViewById(R.id.tvStatus_splashScreen)).setText(LocalString.getStr(R.string.tInvalidInstallation));
			}
			else {
				mWaiting = false;
				startMainActivity();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// These are initialised before the layout and before LocalString is used later.
		UtilsController.init(getApplicationContext(), false);
		LocalString.setContext(getApplicationContext());
		setContentView(R.layout.splash_screen);

		Log.d(TAG, "onCreate(), intent=" + getIntent()
				+ " intentSource=" + getIntent().getStringExtra("EXTRA_INTENT_SOURCE"));

		Intent service = new Intent(this, BriaVoipService.class);
		service.putExtra("EXTRA_INTENT_SOURCE", "SplashScreenActivity intSrcThis=" + this);
		startService(service);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mWaiting) {
			mWaiting = true;
			mHandler.post(mWaitForService);
		}
	}

	@Override
	protected void onPause() {
		mWaiting = false;
		mHandler.removeCallbacks(mWaitForService);
		super.onPause();
	}

	private void startMainActivity() {
		Intent intent = getIntent();
		Intent main = new Intent(this, MainActivity.class);
		// The launcher's MAIN action is not forwarded; any other action is.
		if (!Intent.ACTION_MAIN.equals(intent.getAction()))
			main.setAction(intent.getAction());
		main.setData(intent.getData());
		if (intent.getExtras() != null)
			main.putExtras(intent.getExtras());
		main.putExtra("EXTRA_INTENT_SOURCE", "SplashScreenActivity intSrcThis=" + this);
		// An existing MainActivity is brought forward instead of a second one being started.
		main.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Log.d(TAG, "starting MainActivity, intent=" + main);
		startActivity(main);
		// Finishing keeps Back from returning to the splash.
		finish();
	}
}

package com.lanvino.common.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceActivity;

import com.lanvino.common.uicf.IUIControllerBase;

import java.lang.reflect.ParameterizedType;

/**
 * Preference activity bound to the service T, as BriaTabActivity is for tab activities. T must be
 * the first generic argument of the direct superclass: onCreate reads it by reflection to start
 * and bind the service.
 */
public abstract class BriaPreferenceActivity<T extends BriaService<IUIControllerReal>, IUIControllerReal extends IUIControllerBase> extends PreferenceActivity {

	private boolean _mBound = false;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("BriaPreferenceActivity", "BriaPreferenceActivity::onCreate()");
		super.onCreate(savedInstanceState);

		// Throws ClassCastException when the direct superclass isn't parameterized, as for a
		// subclass of a subclass that already fixed T.
		ParameterizedType superClass = (ParameterizedType) this.getClass().getGenericSuperclass();
		// Index 0 is T; index 1 is the controller type.
		Class<T> cl = (Class<T>) superClass.getActualTypeArguments()[0];

		// Started as well as bound, so that the service survives the unbind in onDestroy.
		this.startService(new Intent(this, cl));
		// false means onServiceConnected never comes, so onConnected is never called.
		_mBound = this.bindService(new Intent(this, cl), _mConn, BIND_AUTO_CREATE);
		if (!_mBound)
			Log.e("BriaPreferenceActivity", "Failed to bind to service!");
	}

	@Override
	protected void onDestroy() {
		// Unbinding a connection that was never bound throws IllegalArgumentException, hence the
		// flag.
		if (_mBound) this.unbindService(_mConn);
		_mBound = false;
		super.onDestroy();
	}

	/**
	 * Called when controller is usable (when service is successfully connected)
	 */
	protected abstract void onConnected(IUIControllerReal controller);

	private ServiceConnection _mConn = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("BriaPreferenceActivity", "Service connected!");
			// This cast holds only while the service runs in this process, where the binder is the
			// ServiceBinder object itself.
			BriaService<IUIControllerReal> briaService = ((BriaService<IUIControllerReal>.ServiceBinder) service).getService();
			onConnected(briaService.GetUIController());
		}

		// Nothing is reset: the subclass keeps the controller it got in onConnected.
		public void onServiceDisconnected(ComponentName name) {
			Log.i("BriaPreferenceActivity", "Service disconnected");
		}
	};
}

package com.lanvino.common.util;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lanvino.common.uicf.IUIControllerBase;

/**
 * Base of the application's service. Activities bind to it and get, through its ServiceBinder,
 * the service itself and so the UI controller that it owns.
 */
public abstract class BriaService<IUIControllerReal extends IUIControllerBase> extends Service {

	/**
	 * The binder handed to every client that binds: it gives back this service.
	 */
	public class ServiceBinder extends Binder {
		/**
		 * Hands back the outer service object, which is only usable within the same process.
		 */
		public BriaService<IUIControllerReal> getService() {
			return BriaService.this;
		}
	}

	/**
	 * One binder for all clients; every getService call returns this same service.
	 */
	private final IBinder mBinder = new ServiceBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// Every intent gets the same binder; the intent is only logged.
		Log.d("BriaService", "onBind() intent=" + intent);
		return mBinder;
	}

	/**
	 * The UI controller owned by the service; null while the service has none.
	 */
	public abstract IUIControllerReal GetUIController();
}

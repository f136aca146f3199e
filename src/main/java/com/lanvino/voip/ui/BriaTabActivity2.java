/*
 * Abstract tab-activity base typed on a service class and a UI controller class; onCreate logs a
 * debug line and then delegates to TabActivity, and onDestroy only delegates.
 */
package com.lanvino.voip.ui;

import android.app.TabActivity;
import android.os.Bundle;

import com.lanvino.common.uicf.IUIControllerBase;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.Log;

public abstract class BriaTabActivity2<T extends BriaService<IUIControllerReal>, IUIControllerReal extends IUIControllerBase> extends TabActivity
{
	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		Log.d("BriaTabActivity2", "BriaTabActivity2::onCreate()");
		super.onCreate(savedInstanceState);
	}

	@Override protected void onDestroy() {
		super.onDestroy();
	}
}

/*
 * Base tab activity that starts and binds a service whose class is the subclass's first type
 * argument, then passes that service's UI controller to the subclass through onConnected. Only a
 * top-level activity binds. A child activity resolves getUIController through its parent chain
 * instead. The controller field is set on connect and cleared on disconnect, so callers get null,
 * plus logged caller frames, before connection or after the service is lost.
 */
package com.lanvino.common.util;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.lanvino.common.uicf.IUIControllerBase;

import java.lang.reflect.ParameterizedType;

public abstract class BriaTabActivity<T extends BriaService<IUIControllerReal>, IUIControllerReal extends IUIControllerBase> extends TabActivity {
    
    private IUIControllerReal _mController;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("BriaTabActivity", "BriaTabActivity::onCreate()");
        super.onCreate(savedInstanceState);
        
        if(!this.isChild()) {
    
            // Reads the concrete type arguments through reflection, so the runtime class must
            // directly extend BriaTabActivity with a concrete service class as its first argument;
            // otherwise this cast fails.
            ParameterizedType superClass = (ParameterizedType) this.getClass().getGenericSuperclass();
            Class<T> cl = (Class<T>) superClass.getActualTypeArguments()[0];
            
            // Starting the service before binding keeps it running on its own terms after the
            // binding is released in onDestroy.
            this.startService(new Intent(this, cl));
            
            if (!this.bindService(new Intent(this, cl), _mConn, BIND_AUTO_CREATE))
                Log.e("BriaTabActivity", "Failed to bind to service!");
        }
        
    }
    
    @Override
    protected void onDestroy() {
        // Only the top-level activity bound in onCreate, so only it unbinds here.
        if(!this.isChild()) this.unbindService(_mConn);
        super.onDestroy();
    }
    
    /**
     * Called when controller is in invalid state (when service is not connected) 
     */
    protected void onDisconnected() {}
    
    /**
     * Called when controller is usable (when service is successfully connected)
     */
    protected abstract void onConnected(IUIControllerReal controller);
    
    private ServiceConnection _mConn = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("BriaTabActivity", "Service connected!");
            // The cast assumes the binder is BriaService's in-process ServiceBinder, which exposes
            // the service object directly.
            BriaService<IUIControllerReal>.ServiceBinder binder = (BriaService<IUIControllerReal>.ServiceBinder) service;
            BriaService<IUIControllerReal> briaService = binder.getService();
            
            _mController = briaService.GetUIController();
            onConnected(_mController);
        }
        
        public void onServiceDisconnected(ComponentName name) {  
            _mController = null;
            onDisconnected();
        }
    };
    
    public final IUIControllerReal getUIController() {
        IUIControllerReal uiController = null;
        
        // Walks up through nested parents until a top-level activity returns its own field.
        if (isChild()) { // get controller from parent
            @SuppressWarnings("unchecked")
            BriaTabActivity<T, IUIControllerReal> parentBriaTabActivity = (BriaTabActivity<T, IUIControllerReal>) this.getParent();
            uiController = parentBriaTabActivity.getUIController();
        }
        else {
            uiController = _mController;
        }
        
        // Logs caller stack depths 0 through 5 so that an early or late caller can be found in the
        // log.
        if(uiController == null) {
            Log.e("BriaTabActivity", "Controller is not initialized!");
            Log.w("BriaTabActivity", "uiController==null" + Utils.getCallerStackStr(0));
            Log.w("BriaTabActivity", "uiController==null" + Utils.getCallerStackStr(1));
            Log.w("BriaTabActivity", "uiController==null" + Utils.getCallerStackStr(2));
            Log.w("BriaTabActivity", "uiController==null" + Utils.getCallerStackStr(3));
            Log.w("BriaTabActivity", "uiController==null" + Utils.getCallerStackStr(4));
            Log.w("BriaTabActivity", "uiController==null" + Utils.getCallerStackStr(5));
        }
        
        return uiController;
    }
}

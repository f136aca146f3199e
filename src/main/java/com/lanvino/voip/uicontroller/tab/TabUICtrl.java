/*
 * UI controller with a single idle state that relays the main activity's lifecycle to its
 * observers and can bring that activity back to the front. It is its own events interface, so
 * callers of getUICtrlEvents reach bringMainActToForeground and mainActDestroyed directly.
 * Shutdown of the UI controller is treated as the main activity going away, so observers get
 * onMainActDestroyed then too.
 */
package com.lanvino.voip.uicontroller.tab;

import android.content.Intent;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class TabUICtrl extends SpecUICtrl<ITabUICtrlObserver, ITabUICtrlEvents, ITabUICtrlEvents.ETamUIState> 
										 implements IUIBaseType.Tab, ITabUICtrlEvents {

	private UIController mUiController;
	
	public TabUICtrl(UIController aUiController) {
		mUiController = aUiController;
	}
	
	
	@Override
	public void bringMainActToForeground(){
		Intent intent = new Intent( mUiController.getContext(), MainActivity.class );
		// NEW_TASK lets the start work when the context is not an Activity; REORDER_TO_FRONT
		// brings an existing MainActivity instance forward instead of stacking a new one.
		intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
		
		// Records, as text, which controller instance issued the start.
		intent.putExtra( "EXTRA_INTENT_SOURCE", "TabUiCtrl#2 intSrcThis="+this );
		mUiController.getContext().startActivity( intent );
		
	}


	@Override
	public ITabUICtrlEvents getUICtrlEvents() {
		return this;
	}


	@Override
	public void onUiCtrlShutDown() {
		// handling the fact that the mainActivity got destroyed:
		mainActDestroyed();	
	}

	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
	}
	
	
	//-----------------------------------------------------
	//---from ------> ITabUICtrlEvents -------------------
	//-----------------------------------------------------
	
	@Override
	public void mainActDestroyed(){
		Log.d( "TabUiCtrl", "#3# TabUiCtrl::mainActDestroyed(): firing onMainActDestroyed()" );
		fireOnMainActDestroyed();
	}
	
	
	//---------------------------------------------------------
	//---OBSERVABLE ------------------------------------------
    //---------------------------------------------------------
	
    void fireOnMainActDestroyed()
	{
		notifyObserver( new INotificationAction<ITabUICtrlObserver>(){

			@Override
			public void execute( ITabUICtrlObserver aObserver )
			{
				aObserver.onMainActDestroyed();
			}
			
		});
	}


}

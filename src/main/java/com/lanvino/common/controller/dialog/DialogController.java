/*
 * Tracks the dialogs shown through this controller so they can be hidden while an incoming VoIP
 * call arrives and shown again when the call ends. show() wraps each dialog and an optional type
 * string in a descriptor, registers it through add(), and makes this object its dismiss listener
 * so the entry leaves the list once the dialog is dismissed. Phone state changes come from the
 * phone controller's observable, which the constructor attaches to and shutDown() detaches from. A
 * typed dialog replaces any listed dialog of the same type, while untyped ones are matched by
 * Dialog equality.
 */
package com.lanvino.common.controller.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DialogController extends RCtrlBase<IDialogCtrlObserver, IDialogCtrlActions> implements DialogInterface.OnDismissListener, IDialogCtrlActions, IPhoneCtrlObserver
{
	/**
	 * Used only for the error logged when restoring dialogs after a call fails.
	 */
	private final String LOG_TAG = DialogController.class.getSimpleName();

	private Controller mController;
	/**
	 * Insertion order is the order in which dialogs are shown again after a call ends. shutDown()
	 * sets it to null, so every method that iterates it expects shutDown() not to have run yet.
	 */
	private ArrayList<DialogDesriptor> _listOfActiveDialogs;
	/**
	 * Every entry is closed when an incoming VoIP call arrives.
	 */
	private List<Menu> _listOfActiveMenus;
	
	public DialogController( Controller aController )
	{
		mController = aController;
		// The phone controller must already exist when this controller is built, because the
		// observer is registered here.
		mController.getPhoneCtrl().getObservable().attachObserver( this );

		_listOfActiveDialogs = new ArrayList<DialogDesriptor>();
		_listOfActiveMenus = new ArrayList<Menu>();
	}
	
	
	@Override
	public void shutDown()
	throws Throwable
	{
		Log.d("DialogController", "shutdown()");
		_listOfActiveDialogs = null;
		_listOfActiveMenus = null;
		// Detaching stops further phone state callbacks, which would otherwise iterate the lists
		// that were just set to null.
		mController.getPhoneCtrl().getObservable().detachObserver( this );
	}
	
	@Override
	public IDialogCtrlActions getEvents(){return this;}

	/**
	 * For a typed descriptor, the first pass drops every listed entry with the same type, hiding
	 * it first if it is showing. The second pass skips the add when compareTo reports a match,
	 * which for untyped or mixed pairs means the same Dialog. Example: the list holds d1 of type
	 * "A"; show(d2, "A") hides d1, removes it, and then lists d2.
	 */
	private void add(DialogDesriptor dialogDesc)
	{
		// If dialog type is unique and dialog is already in the list,
		// we should remove it from the list, but not dismiss it.
		if(dialogDesc.type != null)
		{
			Iterator<DialogDesriptor> iter = _listOfActiveDialogs.iterator();
			while (iter.hasNext()) {
			    DialogDesriptor d = iter.next();
			    if (d.getType() != null && d.getType().equals(dialogDesc.getType())) 
			    {			    	
			    	// remove from list
			    	if (d.getDialog().isShowing())
			    		hide(d.getDialog());
			    	
			    	iter.remove();
			    }
			}
		}
		
		// Both branches set this object as the dismiss listener, so every listed dialog reports
		// its dismissal back to onDismiss.
		if (_listOfActiveDialogs.size() != 0)
		{
			boolean included = false;
			Iterator<DialogDesriptor> iter = _listOfActiveDialogs.iterator();
			while(iter.hasNext()){
			    DialogDesriptor d = iter.next();
			    // The loop does not stop at the first match; it only records whether any match
			    // exists.
			    if (d.compareTo(dialogDesc) == 0)
			    	included = true;
			}
			if(included == false) {
				dialogDesc.getDialog().setOnDismissListener(this);
				_listOfActiveDialogs.add(dialogDesc);
			}
		}	
		else
		{
			_listOfActiveDialogs.add(dialogDesc);
			dialogDesc.getDialog().setOnDismissListener(this);
		}
	}
	
	/**
	 * Only the first entry whose Dialog is equal is removed, because the loop breaks after it.
	 */
	private void remove(Dialog dialog)
	{
		Iterator<DialogDesriptor> iter = _listOfActiveDialogs.iterator();
		while(iter.hasNext()){
		    DialogDesriptor d = iter.next();
		    if (d.getDialog().equals(dialog))
		    {		    	
		    	iter.remove();
		    	break;
		    }
		}
	}
	
	@Override
	public void show(Dialog dialog)
	{
		show(dialog, null);
	}
	
	@Override
	public void show(Dialog dialog, String type)
	{
		// store dialog and show it
		DialogDesriptor dialogDesc = new DialogDesriptor(dialog, type);
		add(dialogDesc);
		// The dialog is registered and given its dismiss listener before it appears, so a
		// dismissal right after showing is still reported.
		dialog.show();
	}
	
	/**
	 * The entry stays in the list, so a hidden dialog is eligible to be shown again when the call
	 * ends.
	 */
	@Override
	public void hide(Dialog dialog)
	{
		dialog.hide();
	}
	
	
	@Override
	public void dismiss(Dialog dialog)
	{
		// Dismissing also triggers onDismiss, which routes back here, so the entry is removed
		// whether the dismissal started in code or in the UI.
		dialog.dismiss();
		remove(dialog);
	}
	
	/**
	 * Finds the descriptor for the dismissed dialog and sends it through dismiss() so that its
	 * entry is removed. The break is needed because remove() changes the list while this iterator
	 * is still open, and a further next() would throw ConcurrentModificationException.
	 */
	@Override
	public void onDismiss(final DialogInterface dialog) 
	{		
		Iterator<DialogDesriptor> iter = _listOfActiveDialogs.iterator();
		while(iter.hasNext())
		{
		    DialogDesriptor d = iter.next();
		    if (d.getDialog().equals(dialog))
		    {
		    	dismiss(d.getDialog());
		    	break;
		    }
		}
	}
	
	@Override
	public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState aNewPhoneState) 
	{		
		// Dialogs that are showing are hidden but kept for later. Dialogs that are no longer
		// showing are dropped, so they are not brought back after the call.
		if (aNewPhoneState == IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall)
		{
			// hide dialogs
			Iterator<DialogDesriptor> iter = _listOfActiveDialogs.iterator();
			while(iter.hasNext())
			{
			    DialogDesriptor d = iter.next();
			    if (d.getDialog().isShowing())
			    	hide(d.getDialog());
			    else
			    	iter.remove(); // dialog already closed by user
			}
			
			// close menus
			Iterator<Menu> iterMenu = _listOfActiveMenus.iterator();
			while(iterMenu.hasNext())
			{
			    Menu m = iterMenu.next();
			    m.close();
			}
		}
		else if (aNewPhoneState == IPhoneCtrlEvents.EPhoneState.eCallEnded)
		{
			// Dialogs are shown again only when the application context is not restricted.
			if ( !mController.getContext().getApplicationContext().isRestricted())
			{
				try
				{
					// Iterates over a copy because show() goes through add(), which removes and
					// appends entries in the live list. A typed dialog is removed and appended
					// again at the end, while an untyped dialog is matched as already included and
					// is not added twice.
					ArrayList<DialogDesriptor> tempList = new ArrayList<DialogDesriptor>(_listOfActiveDialogs);
					Iterator<DialogDesriptor> iter = tempList.iterator();
					while(iter.hasNext())
					{
					    DialogDesriptor d = iter.next();
					    if(d.getType() != null)
					    	this.show(d.getDialog(), d.getType());
					    else
					    	this.show(d.getDialog());
					}
				}
				catch(Exception e)
				{
					// Any exception ends the loop, so dialogs after the failing one are not shown
					// again.
					Log.e(LOG_TAG, "", e);
				}
			}
		}
	}

	/**
	 * This controller ignores the shutdown of other controllers.
	 */
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> r) {}

	// unused
	@Override public void OnDisplayMessage(String aMessage) {}
	@Override public void OnDisplayMessage(String aMessage, ICallStateObserver.EMessageFormatHint aeMessageFromatHint) {}
	@Override public void OnCallVideoStateChanged( CallData callData ) {}
	@Override public void OnPktLossInfo(int aLossRatio) {}
	@Override public void OnPoorNetworkQuality(boolean poor) {}
	@Override public void OnNewCommLog(ICommLog aCommLog) {}
	@Override public void OnMissedCall() {}
	@Override public void OnGoodQualityProven() {}
	@Override public void onNoAudioFix( CallData callData, INetworkCtrlObserver.EConnType ntkType ) {}
	@Override public void OnPowerManagerActivate() {}
	@Override public void OnPowerManagerDeactivate() {}
	@Override public void OnKeyguardEnable() {}
	@Override public void OnKeyguardDisable() {}
	@Override public void OnBringGuiToForegroundDueToIncomingCall() {}
	@Override public void OnManualHandoff(boolean cellMode) {}
	@Override public void OnWiredHeadsetStateChanged(boolean newState) {}
	@Override public void OnCallDataUpdated( CallData callData ) {}
	@Override public void OnNativeCallTerminated(){}
	@Override public void OnVQmonAlert(int callid, int type, int value, String message) {}

	@Override public void OnVQmonServerPostFinished(boolean success ,Exception error){}
	@Override public void onAudioStreamChanged( int aAudioStream ){  }
	@Override public void onMicrophoneMuteChanged(){}


	/**
	 * Pairs a dialog with an optional type string; a null type means the dialog is matched only by
	 * Dialog equality.
	 */
	private class DialogDesriptor implements Comparable<DialogDesriptor>
	{
		private String type;
		private Dialog dialog;
		
		public DialogDesriptor(Dialog dialog, String type)
		{
			this.type = type;
			this.dialog = dialog;
		}
		
		public Dialog getDialog(){
			return dialog;
		}
		
		public String getType(){
			return type;
		}

		/**
		 * When both types are set, returns the lexical order of the type strings, for example "A"
		 * against "B" gives a negative value. Otherwise it returns 0 for equal dialogs and -1 for
		 * any other pair, never a positive value. add() uses it only to test for 0.
		 */
		@Override
		public int compareTo(DialogDesriptor another) 
		{
			int compareTo;
			if( getType() != null && another.getType() != null )
				compareTo = getType().compareTo(another.getType());
			else
			{
				boolean isEqual = getDialog().equals(another.getDialog());
				compareTo = isEqual?0:-1;
			}
			
			return compareTo;
		}


	}
}

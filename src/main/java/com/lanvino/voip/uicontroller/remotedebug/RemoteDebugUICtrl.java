/*
 * Bridges the remote-debug controller and the UI. User actions go down to the controller's events
 * interface, and controller callbacks come back up here. Status messages are turned into
 * status-bar messages or a help-desk dialog. Settings logging and app exit are carried out through
 * the UI controller. The object is attached as an observer in the constructor and detached in
 * onUiCtrlShutDown, so that pairing must be kept when either side changes.
 */
package com.lanvino.voip.uicontroller.remotedebug;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;

public class RemoteDebugUICtrl 
	extends	SpecUICtrl<IRemoteDebugUICtrlObserver, IRemoteDebugUICtrlActions, IRemoteDebugUICtrlActions.ERemoteDebugUIState> 
	implements IRemoteDebugCtrlObserver, IUIBaseType.RemoteDebug, IRemoteDebugUICtrlActions 
{

	static final String LOG_TAG = RemoteDebugUICtrl.class.getCanonicalName();
	
	private IUIController mUIController;	
	private IController mController;
	private IRemoteDebugCtrlActions mRemoteDebugCtrl;

	public RemoteDebugUICtrl(UIController uiController, IController controller, Context context)
	{
		mController = controller;
		mUIController = uiController;
		mRemoteDebugCtrl = controller.getRemoteDebugCtrl().getEvents();
		// Registers for the controller's status, settings-logging and exit callbacks; the detach
		// in onUiCtrlShutDown balances this.
		controller.getRemoteDebugCtrl().getObservable().attachObserver(this);
	}

	// === IRemoteDebugUICtrlActions ===
	
	@Override
	public void start(final String secretWord) 
	{

		// When a session is already up, the secret word is shown straight away in the help-desk
		// dialog. Otherwise a session is started, and a later INFO status, if one arrives, shows
		// its message in that dialog through onStatusChanged.
		if(mRemoteDebugCtrl.isConnected()) 
		{   // already connected
			fireShowHelpDeskDialog(secretWord);
		}
		else 
		{
			mRemoteDebugCtrl.start();
		}	
	}
	
	void fireShowHelpDeskDialog(final String code) 
	{
		// The action is built here and handed to the inherited notifyObserver for delivery. code
		// is final so the anonymous class can capture it.
		notifyObserver(new INotificationAction<IRemoteDebugUICtrlObserver>() 
		{
			@Override
			public void execute(IRemoteDebugUICtrlObserver observer)
			{
				observer.showHelpDeskDialog(code);
			}
		});
	}

	@Override
	public void onLogSettingsToLog() 
	{
		// Reads the current settings through the settings UI controller and hands them to the
		// send-log helper so they end up in the log.
		ISettingsUiCtrlActions settingsCtrl = mUIController.getSettingsUICBase().getUICtrlEvents();
		BriaSendLog.logSettingsToLog(settingsCtrl);
	}

	@Override
	public void onStatusChanged( RemoteDebugStatusMessage remoteDebugStatusMessage ) 
	{
		StatusMessage statusUiMessage = new StatusMessage();
		statusUiMessage.Title = remoteDebugStatusMessage.getTitle();
		statusUiMessage.Message = remoteDebugStatusMessage.getMessage();
		
		// Category mapping: PHONE keeps the phone category. REMOTE_DEBUG and any other category
		// become OTHER, but REMOTE_DEBUG first pushes its notification-bar content to the status
		// bar's remote-debug notification.
		if(remoteDebugStatusMessage.getCategory() == RemoteDebugStatusMessage.ECategory.PHONE) 
		{
			statusUiMessage.Category = StatusMessage.EStatusMsgCategory.PHONE_CATEGORY;
		}
		else if(remoteDebugStatusMessage.getCategory() == RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG) 
		{
			mUIController.getStatusBarUICBase().getUICtrlEvents().updateRemoteDebugNotification(remoteDebugStatusMessage.getNotifBar());
			statusUiMessage.Category = StatusMessage.EStatusMsgCategory.OTHER_CATEGORY;
		}
		else 
		{
			statusUiMessage.Category = StatusMessage.EStatusMsgCategory.OTHER_CATEGORY;
		}
		
		// The type decides where the message goes. INFO is not posted to the status bar; its text
		// becomes the help-desk dialog code. WARNING is posted as urgent and ERROR as error. Any
		// other type is dropped after the category handling above. For example, a REMOTE_DEBUG
		// message of type ERROR updates the notification, then posts an error message in the OTHER
		// category.
		if(remoteDebugStatusMessage.getType() == RemoteDebugStatusMessage.EType.INFO) 
		{
			statusUiMessage.Type = StatusMessage.EStatusMsgType.MSG_TYPE_STATUS;
			fireShowHelpDeskDialog(statusUiMessage.Message);
		}
		else if(remoteDebugStatusMessage.getType() == RemoteDebugStatusMessage.EType.WARNING) 
		{
			statusUiMessage.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
			mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statusUiMessage);
		}
		else if(remoteDebugStatusMessage.getType() == RemoteDebugStatusMessage.EType.ERROR) 
		{
			statusUiMessage.Type = StatusMessage.EStatusMsgType.MSG_TYPE_ERROR;
			mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statusUiMessage);
		}
	}
	
	// === IRemoteDebugUICtrlActions === 
			
	@Override
	public boolean isConnected() 
	{
		return mRemoteDebugCtrl.isConnected();
	}

	@Override
	public void disconnect()
	{
		mRemoteDebugCtrl.disconnect();
	}

	@Override
	public void onAppExit() 
	{
		// Exit is skipped when the UI controller has no main activity registered.
		if(mUIController.getMainActivity()!=null) 
		{
			mUIController.getMainActivity().killActivityAndService();
		}
	}
    
	@Override
    public IRemoteDebugUICtrlActions getUICtrlEvents() 
	{
    	return this;
    }

	@Override
	public void onUiCtrlShutDown() 
	{
		// Undoes the constructor's attach so the remote-debug controller stops calling back into
		// this object.
		mController.getRemoteDebugCtrl().getObservable().detachObserver(this);
	}
    
    /**
     * Nothing to do here; detaching happens in onUiCtrlShutDown.
     */
    @Override 
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> source){}
}

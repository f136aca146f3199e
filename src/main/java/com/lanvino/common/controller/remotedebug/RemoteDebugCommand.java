/*
 * Base class for remote-debug commands. The controller calls check on each incoming message. A
 * subclass whose regex pattern matches the whole content keeps that message and its
 * whitespace-split words, and is then run on its own thread. run calls the subclass's execute; if
 * execute throws, run logs the exception message and sends it back as a response. Because check
 * stores its state in fields, each instance holds only the message it matched last.
 */
package com.lanvino.common.controller.remotedebug;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.Log;

public abstract class RemoteDebugCommand implements Runnable {
	/**
	 * While this stays null, check never matches, so a subclass must set it.
	 */
	protected String pattern = null;
	protected String executingCommand[] = null;
	protected RemoteDebugMessage message = null;
	protected Context context = null;
	protected IController controller = null;
	protected IRealCtrlBase<IControllerObserver, IController> baseController = null;
    protected IRemoteDebugCtrlActions remoteDebugController = null;
	
	public RemoteDebugCommand(IRealCtrlBase<IControllerObserver, IController> baseController, Context context,
	        IRemoteDebugCtrlActions remoteDebugController) {
		this.baseController = baseController;
		this.controller = baseController.getEvents();
		this.context = context;
		this.remoteDebugController = remoteDebugController;
	}
	
	public boolean check(RemoteDebugMessage message) {
		if (pattern == null) return false;
		// String.matches needs the whole content to match: pattern "ping" matches "ping" but not
		// "ping now".
		if (message.getContent().matches(pattern)) {
			this.message = message;
			// For example, "log  send all" splits into the three words "log", "send" and "all",
			// because the separator swallows runs of whitespace.
			this.executingCommand = message.getContent().split("\\s+");
			return true;
		}
		else return false;
	}
	
	public void run() {
		try {
			execute();
		} catch (Exception e) {
			Log.w("RemoteDebugCommand", e.getMessage());
			try {
				remoteDebugController.sendResponse(e.getMessage());
			} catch (RemoteDebugException e1) {
				Log.w("RemoteDebugCommand", e1.getMessage());
			}
		}
	}
	
	protected abstract void execute() throws RemoteDebugException;
}

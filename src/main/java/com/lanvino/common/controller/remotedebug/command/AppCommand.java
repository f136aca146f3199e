/*
 * Handles the "app" remote debug command: the constructor sets the pattern that the command text
 * must match, and execute acts on the word after "app", either replying and then closing the app
 * or replying with the result of the update check.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.uicf.IRealCtrlBase;

/**
 * "app exit" closes the app; "app update" reports whether a newer version is published.
 */
public class AppCommand extends RemoteDebugCommand {

    public AppCommand(IRealCtrlBase<IControllerObserver, IController> baseController, Context context,
                      IRemoteDebugCtrlActions remoteDebugController) {
        super(baseController, context, remoteDebugController);
        // One or more whitespace characters may separate the words, so "app   exit" matches as
        // well.
        this.pattern = "app\\s+(exit|update)";
    }

    @Override
    public void execute() throws RemoteDebugException {
        if (executingCommand[1].equals("exit")) {
            // The reply goes out before appExit is called, so the console receives it ahead of the
            // exit.
            remoteDebugController.sendResponse("app exit\n");
            remoteDebugController.appExit();
        } else if (executingCommand[1].equals("update")) {
            remoteDebugController.sendResponse("app update:\n" + RemoteDebugUtils.checkBriaUpdate(controller, context));
        }
    }
}

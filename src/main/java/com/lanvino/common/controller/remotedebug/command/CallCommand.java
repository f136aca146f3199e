/*
 * Handles the "call" remote debug command: execute builds one reply that starts with the command
 * word, lets RemoteDebugUtils append either the call statistics or their voice quality part to it,
 * and sends the whole text as one response.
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
 * "call stats" sends the statistics of the current call, "call vqmon" only their voice quality
 * part.
 */
public class CallCommand extends RemoteDebugCommand {

    public CallCommand(IRealCtrlBase<IControllerObserver, IController> baseController, Context context,
                       IRemoteDebugCtrlActions remoteDebugController) {
        super(baseController, context, remoteDebugController);
        this.pattern = "call\\s+(stats|vqmon)";
    }

    @Override
    public void execute() throws RemoteDebugException {
        // For "call vqmon" the reply begins "call vqmon:\n", and the helper below appends to this
        // same builder.
        StringBuilder sb = new StringBuilder("call " + executingCommand[1] + ":\n");
        if (executingCommand[1].equals("stats")) {
            RemoteDebugUtils.getCallStatsString(controller, sb);
        } else {
            RemoteDebugUtils.getVqMonString(controller, sb);
        }
        remoteDebugController.sendResponse(sb.toString());
    }
}

/*
 * Handles the bare "ping" command by delegating to the remote debug controller's sendPing. The
 * pattern has no groups, so execute reads nothing from executingCommand.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.uicf.IRealCtrlBase;

public class PingCommand extends RemoteDebugCommand {
    public PingCommand(IRealCtrlBase<IControllerObserver, IController> baseController, Context context,
                       IRemoteDebugCtrlActions remoteDebugController) {
        super(baseController, context, remoteDebugController);
        this.pattern = "ping";
    }

    @Override
    public void execute() throws RemoteDebugException {
        remoteDebugController.sendPing();
    }
}

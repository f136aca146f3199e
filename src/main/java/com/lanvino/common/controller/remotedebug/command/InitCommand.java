/*
 * Handles the remote-debug "init" command. "start" posts a status message built from the reference
 * id of the incoming message. "joined" with a number starts the controller's connection timer with
 * that number and then posts a status message from the "tRemoteDebugIsConnected" resource. Status
 * updates run on the main thread, while the timer is started on the calling thread.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;

public class InitCommand extends RemoteDebugCommand {

    public InitCommand(IRealCtrlBase<IControllerObserver, IController> baseController, Context context,
                       IRemoteDebugCtrlActions remoteDebugController) {
        super(baseController, context, remoteDebugController);
        // Accepts "init start", or "init joined" followed by whitespace and digits.
        this.pattern = "init\\s+(start|joined\\s+\\d+)";
    }



    @Override
    public void execute() {
        if(executingCommand[1].equals("start")) {
            // The reference id is read into a final local before posting, so the runnable captures
            // the value as it was when execute ran.
            final String refId = message.getRefId();
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    remoteDebugController.statusChanged(
                            new RemoteDebugStatusMessage(
                                    String.format(Utils.getResourceString("tRemoteDebugReferenceNumber"), refId),
                                    false));
                }
            });
        } else if(executingCommand[1].equals("joined")) {
            // The third element is parsed as an int. Integer.valueOf throws NumberFormatException
            // for digits that exceed the int range.
            int connecitionTimeout = Integer.valueOf(executingCommand[2]);
            remoteDebugController.startConnectionTimer(connecitionTimeout);
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    remoteDebugController.statusChanged(
                            new RemoteDebugStatusMessage(
                                    Utils.getResourceString("tRemoteDebugIsConnected"),
                                    true));
                }
            });
        }

    }
}

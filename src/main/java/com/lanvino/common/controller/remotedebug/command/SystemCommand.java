/*
 * Answers remote debug "system" requests with one of five reports: process list, memory details,
 * CPU load, active network interfaces or network usage. Each report is built by RemoteDebugUtils
 * and sent back through the remote debug controller, behind a header line that names the
 * subcommand. The constructor sets the pattern that decides which requests this command accepts,
 * and execute branches on the entries of executingCommand.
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
 * This command provides system information: running processes, memory, cpu load and network state
 */
public class SystemCommand extends RemoteDebugCommand {

    public SystemCommand(IRealCtrlBase<IControllerObserver, IController> baseController, Context context, IRemoteDebugCtrlActions remoteDebugController) {
        super(baseController, context, remoteDebugController);
        // The pattern admits exactly five forms, and "network" must be followed by whitespace plus
        // "active" or "usage", so a bare "system network" does not match.
        pattern = "system\\s+(ps|memory|cpu|network\\s+(active|usage))";
    }

    @Override
    public void execute() throws RemoteDebugException {
        // Index 1 selects the report; a value matching no branch falls through and no response is
        // sent.
        if (executingCommand[1].equals("ps")) {
            String str = "system ps:\n";
            str += RemoteDebugUtils.listOfRunningProcessesString();
            remoteDebugController.sendResponse(str);
        } else if (executingCommand[1].equals("memory")) {
            String str = "system memory:\n";
            str += RemoteDebugUtils.getMemoryDetailsInfoString(controller, context);
            remoteDebugController.sendResponse(str);
        } else if (executingCommand[1].equals("cpu")) {
            String str = "system cpu:\n";
            str += RemoteDebugUtils.getCpuLoadString();
            remoteDebugController.sendResponse(str);
        } else if (executingCommand[1].equals("network")) {
            // Index 2 is read only on the network branch; if it is neither "active" nor "usage",
            // nothing is sent.
            if (executingCommand[2].equals("active")) {
                String str = "system network active:\n";
                str += RemoteDebugUtils.getNetworkInterfacesString();
                remoteDebugController.sendResponse(str);
            } else if (executingCommand[2].equals("usage")) {
                String str = "system network usage:\n";
                str += RemoteDebugUtils.getNetworkUsageString();
                remoteDebugController.sendResponse(str);
            }
        }

    }
}

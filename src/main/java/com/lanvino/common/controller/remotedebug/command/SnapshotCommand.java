/*
 * Builds a diagnostic snapshot for the remote-debug "snapshot" command. "basic" concatenates
 * fifteen report sections, covering version, features, accounts, provisioning, network and audio
 * state, and the last call. "advanced" concatenates ten sections, covering CPU, memory, location,
 * networks, processes, call history and recordings, hardware, NAT traversal, and failed
 * registrations. Each section comes back as a string from RemoteDebugUtils, or from the controller
 * for location. The result is sent as one response with no size splitting.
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

public class SnapshotCommand extends RemoteDebugCommand {

    public SnapshotCommand(IRealCtrlBase<IControllerObserver, IController> baseController, Context context,
                           IRemoteDebugCtrlActions remoteDebugController) {
        super(baseController, context, remoteDebugController);
        // Accepts "snapshot basic" or "snapshot advanced".
        this.pattern = "snapshot\\s+(basic|advanced)";
    }

    @Override
    public void execute() throws RemoteDebugException {
        // Shared by both branches. If neither word matches, nothing is sent.
        StringBuilder response = new StringBuilder();
        if (executingCommand[1].equals("basic")) {
            response.append("Snapshot basic:\n");
            // Sections are appended in this fixed order with no separators added here, so any line
            // breaks must come from the section strings themselves.
            response.append(RemoteDebugUtils.getVersionString(controller));
            response.append(RemoteDebugUtils.getFeatureListString(controller));
            response.append(RemoteDebugUtils.getAppPurchasesString(controller));
            response.append(RemoteDebugUtils.getAccountString(controller));
            response.append(RemoteDebugUtils.getProvisioningString(controller));
            response.append(RemoteDebugUtils.getLicenseInfoString(controller));
            response.append(RemoteDebugUtils.getCoreSystemInfoString());
            response.append(RemoteDebugUtils.getConnectionTypeString(controller, context));
            response.append(RemoteDebugUtils.getQualityOfServiceString(controller));
            response.append(RemoteDebugUtils.getAudioOutputString(controller, context));
            response.append(RemoteDebugUtils.getNetworkInterfacesString());
            response.append(RemoteDebugUtils.getWifiNetworParametersString(controller, context));
            response.append(RemoteDebugUtils.getProvisioningUpdateString(controller));
            response.append(RemoteDebugUtils.getCallAudioPropertiesString(controller, context));
            response.append(RemoteDebugUtils.getLastCallString(controller));
            // Sent once after all sections are built, however large the result is.
            remoteDebugController.sendResponse(response.toString());
        } else if (executingCommand[1].equals("advanced")) {
            response.append("Snapshot advanced:\n");
            response.append(RemoteDebugUtils.getCpuLoadString());
            response.append(RemoteDebugUtils.getMemoryInfoString());
            // Location is the one section taken from remoteDebugController rather than from
            // RemoteDebugUtils.
            response.append(remoteDebugController.getLocationString());
            // The network section also receives remoteDebugController along with controller and
            // context.
            response.append(RemoteDebugUtils.getNetworksInfoString(controller, context, remoteDebugController));
            response.append(RemoteDebugUtils.listOfRunningProcessesString());
            response.append(RemoteDebugUtils.callHistoryString(controller));
            response.append(RemoteDebugUtils.listOfRecordedCallsString());
            response.append(RemoteDebugUtils.getHardwareInfoString());
            response.append(RemoteDebugUtils.getNatTraversalMethodString(controller));
            response.append(RemoteDebugUtils.getAccountsFailedRegistrationsString(controller));
            remoteDebugController.sendResponse(response.toString());
        }
    }

}

/*
 * Serves the remote-debug "log" command. It can stream the simplified log file, send the call
 * history, switch verbose logging on or off, stream every log file, or gather diagnostic
 * information and send the logs off. File contents are streamed by RemoteDebugUtils.readFile after
 * a header response. The "send" path runs entirely on the main thread after execute returns: it
 * writes app, network, settings, provisioning and account information to the logs, closes both log
 * files, then starts a SendLog whose observer is the remote debug controller.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.remotedebug.RemoteDebugUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.SendLog;
import com.lanvino.common.util.Threading;

import java.io.File;
import java.util.List;

public class LogCommand extends RemoteDebugCommand {
    public LogCommand(IRealCtrlBase<IControllerObserver, IController> baseController, Context context,
                      IRemoteDebugCtrlActions remoteDebugController) {
        super(baseController, context, remoteDebugController);
        // Accepts "log simplified", "log calllog", or "log advanced" followed by enable, disable,
        // view or send.
        this.pattern = "log\\s+(simplified|calllog|advanced\\s+(enable|disable|view|send))";
    }

    @Override
    public void execute() throws RemoteDebugException {
        ISettingsCtrlActions settings = controller.getSettingsCtrl().getEvents();
        if (executingCommand[1].equals("simplified")) {
            StringBuilder response = new StringBuilder();
            response.append("log simplified:\n");
            // The header is sent first, and readFile then sends the file content after it.
            remoteDebugController.sendResponse(response.toString());
            RemoteDebugUtils.readFile(controller, remoteDebugController, Log.getSimplifiedFilePath());

        } else if (executingCommand[1].equals("calllog")) {
            StringBuilder response = new StringBuilder();
            String message = RemoteDebugUtils.callHistoryString(controller);
            response.append("log calllog:\n");
            // Header and call history go out together as a single response.
            remoteDebugController.sendResponse(response.toString() + message);

        } else if (executingCommand[1].equals("advanced")) {

            if (executingCommand[2].equals("enable")) {
                StringBuilder response = new StringBuilder();
                response.append("log advanced is enabled:\n");
                // The setting is changed before the confirmation is sent. The "disable" branch
                // mirrors this with false.
                settings.set(ESetting.VerboseLogging, true);
                remoteDebugController.sendResponse(response.toString());

            } else if (executingCommand[2].equals("disable")) {
                StringBuilder response = new StringBuilder();
                response.append("log advanced is disabled:\n");
                settings.set(ESetting.VerboseLogging, false);
                remoteDebugController.sendResponse(response.toString());

            } else if (executingCommand[2].equals("view")) {
                StringBuilder response = new StringBuilder();
                response.append("log view:\n");

                // For each file, a header line is sent, the file is streamed, and the builder is
                // reset so the header is not resent. The first header also carries "log view:\n".
                List<String> filesList = Log.getFileList();

                for (String file : filesList) {
                    // The full path is the log directory, the platform separator, and the file
                    // name from the list.
                    String filePath = Log.getDirectory() + File.separatorChar + file;
                    response.append("------------------- Content of " + filePath + "---------------------------\n");
                    remoteDebugController.sendResponse(response.toString());
                    RemoteDebugUtils.readFile(controller, remoteDebugController, filePath);
                    response = new StringBuilder();
                }

                // With files present, this sends an empty string. With an empty list, it sends
                // just "log view:\n".
                remoteDebugController.sendResponse(response.toString());

            } else if (executingCommand[2].equals("send")) {
                // Posted to the main thread, so execute returns before any of this runs. That is
                // also why sendResponse's checked exception is caught and logged inside run.
                Threading.executeOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        StringBuilder response = new StringBuilder();
                        response.append("log advanced send:\n");

                        // These logging calls run before the files are closed below.
                        LogUtils.logGeneralInfo();
                        LogUtils.logBaseNetworkInfo();
                        LogUtils.logAppSettingsToSimplifiedClientLog();
                        remoteDebugController.logSettingsToLog();
                        controller.getProvisioningCtrl().getEvents().logLastProvisioningResponse();
                        List<Account> accounts = controller.getAccountsCtrl().getEvents().getAccounts();
                        LogUtils.logAllAccounts(accounts);

                        Account primaryAccount = controller.getAccountsCtrl().getEvents().getPrimaryAccount();
                        // Without a primary account, the placeholders "default" and "domain" are
                        // passed to SendLog.
                        String userName = primaryAccount ==  null ? "default" : primaryAccount.getUserName();
                        String domainName = primaryAccount == null ? "domain" : primaryAccount.getDomain();
                        String userAgent = settings.getStr(ESetting.HttpUserAgent);
                        SendLog sendLog = new SendLog(userName, domainName, userAgent, false);
                        // The observer is set before sendLog starts.
                        sendLog.setObserver(remoteDebugController);
                        // Both log files are closed just before sendLog is called.
                        Log.closeFile();
                        Log.closeSimplifiedFile();
                        sendLog.sendLog();
                        try {
                            // The "log advanced send:" reply is sent after sendLog returns.
                            remoteDebugController.sendResponse(response.toString());
                        } catch (RemoteDebugException e) {
                            Log.w("LogCommand", "", e);
                        }
                    }
                });

            }
        }
    }
}

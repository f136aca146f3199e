/*
 * Answers the remote-debug "config" command with one of four subcommands, picked by the second
 * element of executingCommand. "reload" asks the provisioning controller to reload. "current"
 * sends every setting as name=value lines, split into several responses once a size limit is
 * reached. "dtmf" lists the DTMF type of each SIP account. "delta" compares the last finished
 * provisioning response with the app's current account settings and global settings, and reports
 * each entry that differs. Every result leaves through remoteDebugController.sendResponse, and all
 * state is read from the sub-controllers of the shared controller.
 */
package com.lanvino.common.controller.remotedebug.command;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.provisioning.ProvisioningData;
import com.lanvino.common.controller.provisioning.ProvisioningData.AccountData;
import com.lanvino.common.controller.provisioning.ProvisioningData.AccountData.Rule;
import com.lanvino.common.controller.provisioning.ProvisioningData.Codec;
import com.lanvino.common.controller.provisioning.ProvisioningData.CoreData;
import com.lanvino.common.controller.provisioning.ProvisioningData.Data;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugCommand;
import com.lanvino.common.controller.remotedebug.RemoteDebugException;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.types.SettingArray;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ConfigCommand extends RemoteDebugCommand {
    /**
     * The limit is compared against StringBuilder lengths, so it counts characters, not bytes. It
     * only governs the chunking in the "current" branch.
     */
    private static int MAX_MESSAGE_SIZE = 50000; // 50KB.

    public ConfigCommand(IRealCtrlBase<IControllerObserver, IController> baseController, Context context,
                         IRemoteDebugCtrlActions remoteDebugController) {
        super(baseController, context, remoteDebugController);
        // Matches "config", then whitespace, then one of four words. Each word has its own branch
        // in execute, and a word matched here without a branch sends nothing.
        this.pattern = "config\\s+(reload|current|dtmf|delta)";
    }

    @Override
    public void execute() throws RemoteDebugException {
        // Fetched once up front. Only the "current" and "delta" branches read it.
        ISettingsCtrlActions settings = controller.getSettingsCtrl().getEvents();
        if (executingCommand[1].equals("reload")) {
            // The reload is posted to the main thread, and "reloaded" is sent at once without
            // waiting for it. The reply only confirms that the reload was queued.
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    IProvisioningCtrlActions provCtrl = controller.getProvisioningCtrl().getEvents();
                    provCtrl.forceReload();
                }
            });

            remoteDebugController.sendResponse("reloaded");

        } else if (executingCommand[1].equals("current")) {
            // The header goes out as its own response, ahead of the setting chunks.
            remoteDebugController.sendResponse("config current:\n");

            StringBuilder message = new StringBuilder();
            // The separator is empty for the first setting and "\n" afterwards. Lines are
            // therefore joined with no leading or trailing newline.
            String individualResponseLine = "";
            for (ESetting setting : settings.getSettings()) {
                message.append(individualResponseLine);

                SettingValue value = settings.getSettingValue(setting);
                message.append(setting.getName()).append("=");

                StringBuilder builder = new StringBuilder();
                // A multi-valued setting is joined with "|". For example, a serialize result of
                // ["a","b"] gives "a|b", and an empty result gives an empty value.
                for (String settingVal : value.serialize()) {
                    if (builder.length() > 0) {
                        builder.append("|");
                    }
                    builder.append(settingVal);
                }
                // The check runs after the separator and "name=" are already in message. A flush
                // therefore ends that chunk with the name and "=", and the value starts the next
                // chunk. With 49,990 characters buffered and a 20-character value, 50,010 > 50,000
                // triggers the flush. A single value longer than the limit is still appended
                // whole.
                if (message.length() + builder.length() > MAX_MESSAGE_SIZE) {
                    remoteDebugController.sendResponse(message.toString());
                    message = new StringBuilder();
                }

                message.append(builder);
                individualResponseLine = "\n";
            }
            // Sends the tail chunk. With no settings at all, only the header is sent.
            if (message.length() > 0) {
                remoteDebugController.sendResponse(message.toString());
            }
        } else if (executingCommand[1].equals("dtmf")) {
            StringBuilder response = new StringBuilder();
            response.append("config dtmf:\n");

            List<Account> accounts = controller.getAccountsCtrl().getEvents().getAccounts();

            response.append("\n---------------------------------------");
            response.append("\nName\tDtmf");
            response.append("\n---------------------------------------");
            for(Account account : accounts) {
                // Only SIP accounts are listed. Accounts of any other type are skipped.
                if(account.getType() == EAccountType.Sip) {
                    response.append("\n");
                    response.append(account.getNickname());
                    EDtmfType dtmfType = account.getEnum(EAccSetting.DtmfType, EDtmfType.class);
                    // Name and DTMF type are separated by a tab, matching the "Name\tDtmf" header
                    // row.
                    response.append("\t" + dtmfType.name());
                }
            }
            response.append("\n---------------------------------------\n");

            remoteDebugController.sendResponse(response.toString());
        } else if (executingCommand[1].equals("delta")) {
            StringBuilder response = new StringBuilder();
            IProvisioningCtrlActions provCtrl = controller.getProvisioningCtrl().getEvents();
            // This is null when no provisioning request has finished yet, which leads to the
            // warning branch below.
            ProvisioningCtrl.ProvRequest lastResponse = provCtrl.getLastFinishedProvRequest();
            // The map translates provisioning entry names to setting enums. Every comparison below
            // goes through it.
            ProvisioningMap map = provCtrl.getProvMap();

            if (lastResponse != null) {
                ProvisioningData provData = lastResponse.provisioningData;

                // Accounts
                ArrayList<AccountData> accountsList = provData.getAccounts();

                // Getting existing accounts.
                IAccountsCtrlActions accountsCtrl = controller.getAccountsCtrl().getEvents();
                List<Account> existingAccountsList = accountsCtrl.getAccounts();

                // Each provisioned account is matched by account name against the app's accounts.
                // A provisioned account with no match produces no output at all.
                for (AccountData account : accountsList) {
                    Account existingAccount = null;
                    // Linear search that stops at the first account whose getAccountName equals
                    // the provisioned name. A non-matching candidate is reset to null so the loop
                    // keeps going.
                    for (int i = 0; existingAccount == null && i < existingAccountsList.size(); i++) {
                        existingAccount = existingAccountsList.get(i);
                        if (!existingAccount.getAccountName().equals(account.getAccountName())) {
                            existingAccount = null;
                        }
                    }

                    // If an existing account was found.
                    if (existingAccount != null) {
                        for (Data data : account.data) {
                            // The cast assumes account entries map to per-account settings.
                            EAccSetting appSetting  = (EAccSetting) map.get(data.name);
                            SimpleSettingValue existingData = existingAccount.getAccountSettings().get(appSetting);
                            // The provisioned value is compared by equals with the stored
                            // SimpleSettingValue. The provisioned value is printed under "Old
                            // value:" and the app's current value under "New value:", which is
                            // left blank when the account has no such setting.
                            if (!data.value.equals(existingData)) {
                                outputDiff(response, data.name, data.value.toString(), existingData != null ? existingData.toString() : null);
                            }
                        }

                        for (Rule rule : account.rules) {
                            EAccSetting appSetting  = (EAccSetting) map.get(rule.name);
                            SettingArray existingRuleSetting = (SettingArray)existingAccount.getAccountSettings().get(appSetting);
                            EnumMap<EDialPlanElem, String> ruleValues = rule.value;
                            // A rule counts as unchanged only if the stored array's first three
                            // elements render exactly as "Match=…", "Remove=…" and "Add=…" with
                            // the provisioned values. For example, Match "0", Remove "1", Add "9"
                            // must equal "Match=0", "Remove=1", "Add=9". A key missing from the
                            // EnumMap concatenates as "null".
                            if (existingRuleSetting == null ||
                                !(EDialPlanElem.Match.name() + "=" + ruleValues.get(EDialPlanElem.Match)).equals(existingRuleSetting.getElements()[0].toString()) ||
                                !(EDialPlanElem.Remove.name() + "=" + ruleValues.get(EDialPlanElem.Remove)).equals(existingRuleSetting.getElements()[1].toString()) ||
                                !(EDialPlanElem.Add.name() + "=" + ruleValues.get(EDialPlanElem.Add)).equals(existingRuleSetting.getElements()[2].toString())) {
                                outputDiff(response, rule.name, rule.value.toString(), existingRuleSetting != null ? existingRuleSetting.toString() : null);
                            }
                        }
                    }
                }

                // Global app entries are compared against settings.getSettingValue rather than
                // against account settings.
                Map<String, Data> appData = provData.getAppData();

                for (Data data : appData.values()) {
                    ESetting appSetting  = (ESetting)map.get(data.name);
                    SettingValue existingData = settings.getSettingValue(appSetting);
                    if (!data.value.equals(existingData)) {
                        outputDiff(response, data.name, data.value.toString(), existingData.toString());
                    }
                }

                // CoreData
                CoreData coreData = provData.getCoreData();
                // Core data uses the same lookup-and-equals scheme as the app data above.
                for (Data data : coreData.data) {
                    ESetting appSetting  = (ESetting)map.get(data.name);
                    SettingValue existingData = settings.getSettingValue(appSetting);
                    if (!data.value.equals(existingData)) {
                        outputDiff(response, data.name, data.value.toString(), existingData.toString());
                    }
                }

                // Codecs
                for (Codec codec : coreData.codecs) {
                    // Codecs are compared as booleans through getBool, and differences print as
                    // "true" or "false".
                    ESetting appSetting  = (ESetting)map.get(codec.name);
                    boolean existingData = settings.getBool(appSetting);
                    if (existingData != codec.enabled) {
                        outputDiff(response, codec.name, String.valueOf(codec.enabled), String.valueOf(existingData));
                    }
                }

                // GuiBehaviour
                ArrayList<Data> guiBehaviour = provData.getGuiBehaviours();
                // GUI behaviour entries use the same scheme as the other global settings.
                for (Data data : guiBehaviour) {
                    ESetting appSetting  = (ESetting)map.get(data.name);
                    SettingValue existingData = settings.getSettingValue(appSetting);
                    if (!data.value.equals(existingData)) {
                        outputDiff(response, data.name, data.value.toString(), existingData.toString());
                    }
                }

                // GuiData
                ArrayList<Data> guiData = provData.getGuiData();
                // GUI data entries use the same scheme.
                for (Data data : guiData) {
                    ESetting appSetting  = (ESetting)map.get(data.name);
                    SettingValue existingData = settings.getSettingValue(appSetting);
                    if (!data.value.equals(existingData)) {
                        outputDiff(response, data.name, data.value.toString(), existingData.toString());
                    }
                }

                // LdapData
                ArrayList<Data> ldapData = provData.getLdapData();
                // LDAP entries use the same scheme.
                for (Data data : ldapData) {
                    ESetting appSetting  = (ESetting)map.get(data.name);
                    SettingValue existingData = settings.getSettingValue(appSetting);
                    if (!data.value.equals(existingData)) {
                        outputDiff(response, data.name, data.value.toString(), existingData.toString());
                    }
                }

            } else {
                // The warning text is appended to the response, so the output is not empty and "No
                // delta found." is not used in this case.
                String toPrint = "There is no last finished provisioning request!";
                Log.w("ConfigCommand", toPrint);
                response.append(toPrint);
            }

            String output = response.toString();
            // The output is empty only when a finished request exists and no entry differs.
            if (output.isEmpty()) {
                output = "No delta found.";
            }
            // The whole delta goes out as one response, without the MAX_MESSAGE_SIZE chunking used
            // for "current".
            output = "config delta:\n" + output;
            remoteDebugController.sendResponse(output);
        }
    }

    /**
     * Appends one block per difference: "\n", name, "\nOld value:", oldData, "\nNew value:",
     * newData, "\n". For example, name "X", oldData "1" and newData null give "\nX\nOld
     * value:1\nNew value:\n". A null oldData is appended by StringBuilder as "null".
     */
    private void outputDiff(StringBuilder response, String name, String oldData, String newData) {
        response.append("\n");
        response.append(name);
        response.append("\nOld value:");
        response.append(oldData);
        response.append("\nNew value:");
        if (newData != null) {
            response.append(newData);
        }
        response.append("\n");
    }
}

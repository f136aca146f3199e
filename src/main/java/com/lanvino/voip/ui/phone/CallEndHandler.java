/*
 * Builds and posts the status-bar summary shown after a call ends. It reads the last call from the
 * phone UI controller and uses the release code and call direction to pick a header and decide
 * whether a SIP error text is added. It then appends the remote party, the answered duration and
 * the account name. Settings and brand checks change how names and numbers appear. When call grab
 * is enabled with the failed-toast override, a failed call to the grab URI posts a short
 * switch-failed message instead. Duplicate calls, and some cancelled or missed calls flagged to
 * suppress logging, post nothing.
 */
package com.lanvino.voip.ui.phone;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.util.BriaSipError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.android.R;

public class CallEndHandler {

    /**
     * Everything is reached through the activity's UI controller, and nothing is returned: the
     * only effect is a status-bar message, or an idle call when there is no last call.
     */
    public static void sHandleCallEnd(MainActivity mainActivity) {
        Log.i("CallEndedPhoneScreen", "CallEndedPhoneScreen.showScreen() called.");
        IPhoneUIEvents phoneUICtrl = mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
        ISettingsUiCtrlActions settingsCtrl = mainActivity.getUIController()
                .getSettingsUICBase().getUICtrlEvents();
        
        final CallData mCall = phoneUICtrl.getLastCall();
        // Stays 0 only when there is no last call; otherwise it holds the call's SIP status code,
        // which drives every header choice below.
        Integer releaseCode = 0;
        
        if (mCall == null)
        {
            Log.e("CallEndedPhoneScreen", "Call list is empty");
            // With no call to report, the phone UI is set idle with -1 and no message is posted.
            phoneUICtrl.idle(-1);
        }
        else
        {
            releaseCode = mCall.getStatusCode();

            final String releaseReason = mCall.getStatusText();
            String header = LocalString.getStr(R.string.tPhoneTabCallEnded);
            String message = new String("");
            Log.i("CallEndedPhoneScreen", "releaseCode: " + releaseCode + " " + mCall.getDuplicate());

            // suppressLog stops the final post entirely; reasonAdded means the message already
            // explains the end, so the generic SIP error text is skipped.
            boolean suppressLog = false;
            boolean reasonAdded = false;
            // Skips the generic SIP error text unless the branded-errors setting turns it back on.
            boolean suppressSipErrMsg = false;
            if (mCall.getDuplicate()) {
                suppressLog = true;
            }
            
            // Direction 1 is an incoming call
            if (releaseCode == 410) {
                // A 410 is reported as a completed transfer; in Genband builds reasonAdded also
                // blocks the error text even when branded errors are on.
                header = LocalString.getStr(R.string.tPhoneTabTransferComplete);
                suppressSipErrMsg = true;
                if (Utils.isGenbandAny()) {
                    reasonAdded = true;
                }
            } else if (releaseCode == 486 && 
                    mCall.getDirection() == 1) {
                // A 486 on an incoming call only changes the header when the call was cancelled;
                // otherwise the default ended header stays and the SIP error text is added.
                if (mCall.getCallCancelled()) {
                    if (mCall.isSuppressLog()) {
                        suppressLog = true;
                    }
                    header = LocalString.getStr(R.string.tPhoneTabCallCancelled);
                    suppressSipErrMsg = true;
                }
            } else if (releaseCode == 487) {
                // A 487 on an incoming call is shown as missed; on an outgoing one as cancelled,
                // or as ended in Genband builds.
                if (mCall.getDirection() == 1) {
                    if (mCall.isSuppressLog()) {
                        suppressLog = true;
                    }
                    header = LocalString.getStr(R.string.tPhoneTabMissedCall);
                } else {
                    header = LocalString.getStr(R.string.tPhoneTabCallCancelled);
                    if (Utils.isGenbandAny()) {
                        header = LocalString.getStr(R.string.tPhoneTabCallEnded);
                        reasonAdded = true;
                    }
                }
                suppressSipErrMsg = true;
            } else if (releaseCode == 600) {
                // A 600 changes the header only for an incoming call with a voicemail disposition,
                // but always suppresses the generic error text.
                if (mCall.getDirection() == 1
                        && mCall.isCallDispositionVM()) {
                    header = LocalString.getStr(R.string.tPhoneTabIncoming) + " "
                            + LocalString.getStr(R.string.tPhoneTabCallDisposition);
                }
                suppressSipErrMsg = true;
            } else if (releaseCode == 603) {
                header = LocalString.getStr(R.string.tPhoneTabIncoming) + " "
                        + LocalString.getStr(R.string.tPhoneTabCallFailed);
                suppressSipErrMsg = true;
            } else if (releaseCode == 200) {
                // Normal hang-up: keep the default header.
            } else {
                // Handle the call-redirected case.
                boolean redirected = mCall.getDirection() == 1
                        && mCall.getCallRedirected();
                // A 302 on an incoming redirected call returns before anything is posted; every
                // other code reaching this branch gets the failed header.
                if (releaseCode == 302
                        && redirected) {
                    return; // do not show popup for a redirected incoming call
                }

                header = LocalString.getStr(R.string.tPhoneTabCallFailed);
                // With no reason text and a negative connectivity check, the code and a
                // lost-data-connection line are added, for example "503 - " followed by that text,
                // and reasonAdded is set.
                if (releaseReason == null || releaseReason.equals(""))
                {
                    if ((RegistrationManager.getInstance() != null)
                            && (RegistrationManager.getInstance().checkNetworkConnectivity() < 0))
                    {
                        message += releaseCode + " - "
                                + LocalString.getStr(R.string.sbDataConnectionLost) + "\n";
                        reasonAdded = true;
                    }
                }
            }

            // This setting both selects the extended error wording and re-enables error text for
            // codes that suppressed it.
            boolean chooseExtendedErrMsg = mainActivity.getUIController()
                    .getSettingsUICBase().getUICtrlEvents()
                    .getBool(ESetting.FeatureBrandedSipErrors);

            BriaSipError sipErr = new BriaSipError(releaseCode, releaseReason);
            // Example: an outgoing 487 outside Genband builds has suppressSipErrMsg true and
            // reasonAdded false, so error text appears only when branded errors are on; a 200
            // never gets it.
            if (!reasonAdded
                    && releaseCode != 200
                    && (!suppressSipErrMsg || chooseExtendedErrMsg)) {
                message += sipErr.getUserMsg(chooseExtendedErrMsg) + "\n";
            }
            
            String remoteDispName = "";
            if (mCall.getRemoteDisplayName().length() > 0)
            {
                remoteDispName = mCall.getRemoteDisplayName();
                if (!settingsCtrl.getBool(ESetting.ShowUriDomain))
                {
                   // When domains are hidden, the name is cut at the first "@", so "alice@host"
                   // becomes "alice"; a leading "@" at index 0 leaves the name whole.
                   int liRemoveFrom = remoteDispName.indexOf("@");
                   if (liRemoveFrom > 0)
                   {
                       remoteDispName = (String) remoteDispName.subSequence(0, liRemoveFrom);
                   }
                }
                message += "\n" + remoteDispName;
            }
            
            if (mCall.getRemoteUser().length() > 0)
             {
                 String remoteUsr = mCall.getRemoteUser();
                 
                 if (Utils.isMetaswitch()) {
                     if (Validator.isNumeric(remoteUsr)) {
                         String formattedDisplayName = Validator.getMetaswitchFormattedNumber(remoteUsr);
                         // The number goes on its own line when there is no display name,
                         // otherwise after two spaces on the name's line.
                         message += (remoteDispName.isEmpty() ?  "\n" + formattedDisplayName : "  " + formattedDisplayName);
                     } else {
                         message += (remoteDispName.isEmpty() ?  "\n" + remoteUsr : "  " + remoteUsr);
                     }
                } else if (Utils.isPhytter()) {
	             message += (remoteDispName.isEmpty() ?  "\n" + remoteUsr : "  " + remoteUsr);               
	         }
                 else {
                     // Outside Metaswitch and Phytter builds, the user is left out when it is a
                     // call grabber or equals the display name, ignoring case.
                     if (!mainActivity.isCallGrabber(remoteUsr) &&
                         !remoteUsr.equalsIgnoreCase(remoteDispName))
                     {
                         String frmtNumber = mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getFormattedNumber(remoteUsr, true);
                         message += (remoteDispName.isEmpty() ?  "\n" + frmtNumber : "  " + frmtNumber);
                     }
                 }
             }

            Log.d("CallEndedPhoneScreen", 
                    "start " + mCall.getCallStartTimestamp() + 
                    " answer " + mCall.getCallAnswerTimestamp() + 
                    " disconnect " + mCall.getCallDisconnectTimestamp());
            
            long timeToShow = 0;
            // Unanswered calls show zero. Adding 500 before dividing by 1000 rounds to the nearest
            // second: answer 10000, disconnect 75600 gives 66, shown as 1 minute 6 seconds.
            if (mCall.getCallAnswerTimestamp() > 0) {
                timeToShow =
                    (mCall.getCallDisconnectTimestamp() - mCall.getCallAnswerTimestamp() + 500) / 1000;
            }

            String formattedMinutesAndSeconds;
            if (timeToShow < 3600)
            // Less than an hour: show minutes : seconds
            {
                formattedMinutesAndSeconds = LocalString.getStr(R.string.minutesAndSeconds, timeToShow/60,
                        timeToShow % 60);
                
            }
            else // Show hours : minutes : seconds
            {
                // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds.
                formattedMinutesAndSeconds = LocalString.getStr(R.string.hoursMinutesAndSeconds, timeToShow/3600,
                        timeToShow/60 % 60, timeToShow % 60);
            }
            message += LocalString.getStr(R.string.tPhoneTabDuration) + " " + formattedMinutesAndSeconds;
            
            // Stays null when the call has no account nickname, which also prevents a grab-call
            // match below.
            Account account = null;
            if (mCall.getAccountNickname() != null && mCall.getAccountNickname().length() > 0) {
                // The same account is looked up twice: once for its display name and again to keep
                // it for the grab-call checks.
                message += "\n" + LocalString.getStr(R.string.tAccount) + ": " + mainActivity
                        .getUIController().getAccountsUICBase().getUICtrlEvents()
                        .getAccount(mCall.getAccountNickname()).getAccountName();
                
                account = mainActivity.getUIController().getAccountsUICBase().getUICtrlEvents()
                        .getAccount(mCall.getAccountNickname());
            }
            
            if (!suppressLog) {
                boolean GrabCallEnabled = false;
                // In Genband mode, grab call is read from the account and only counts while that
                // account is registered; otherwise it comes from the global setting.
                if (settingsCtrl.genbandEnabled()) {
                    if (account != null 
                            && account.getAccountStatus().equals(EAccountStatus.Registered)) {
                        GrabCallEnabled = account.getBool(EAccSetting.GenbandAccGrabCallEnabled);
                    }
                } else {
                    GrabCallEnabled = (settingsCtrl.getBool(ESetting.GrabCallEnabled));
                }
                boolean grabCallOverride = (settingsCtrl.getBool(ESetting.GrabCallFailedToastMessageOverride));
                
                Boolean matchedCallGrabValue = false;
                // A match is only tried for failure codes of 400 and up, with grab call enabled,
                // the override on and an account known.
                if (GrabCallEnabled 
                        && grabCallOverride
                        && releaseCode >= 400
                        && account != null) {
                    String grabCallURI;
                    
                    if (settingsCtrl.genbandEnabled()) {
                        grabCallURI = account.getStr(EAccSetting.GenbandAccGrabCallSipUri);
                    } else {
                        grabCallURI = settingsCtrl.getStr(ESetting.GrabCallSipUri);
                    }

                    // The trimmed display name is compared with the grab URI first; if that fails,
                    // the formatted remote user number is compared, ignoring case in both.
                    if ((remoteDispName.length() > 0) && 
                            remoteDispName.trim().equalsIgnoreCase(grabCallURI)) {
                        matchedCallGrabValue = true;
                    } else if ((mCall.getRemoteUser().length() > 0) && 
                            mainActivity.getUIController().getPhoneUICBase()
                            .getUICtrlEvents().getFormattedNumber(
                                    mCall.getRemoteUser(), true)
                                    .equalsIgnoreCase(grabCallURI)) {
                        matchedCallGrabValue = true;
                    }
                }
                
                if (matchedCallGrabValue)
                {
                    String CallFailedMessage = LocalString.getStr(R.string.tPhoneTabSwitchCallFailed);
                    // On a grab-call match, this short message replaces the whole summary built
                    // above.
                    mainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewStatusMsg(CallFailedMessage, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                }
                else
                {
                    // The header and the accumulated message are joined by a newline.
                    mainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewStatusMsg(header + "\n" + message, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
                }
            }
        }
    }
}

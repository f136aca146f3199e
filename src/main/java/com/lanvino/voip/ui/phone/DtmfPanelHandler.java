/*
 * Wires the twelve DTMF keypad buttons so that each tap, while a call qualifies as current, is
 * appended to a text view and sent as a DTMF tone through the phone controller. The constructor
 * looks up and registers the buttons, optionally locks the text view against the keyboard and edit
 * menu per settings, and posts a status message when no call qualifies. The constructor and each
 * click choose the current call the same way. The text the view shows at construction is kept so
 * that the first tap replaces it.
 */
package com.lanvino.voip.ui.phone;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.InputType;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.facebook.android.R;

import java.util.ArrayList;

public class DtmfPanelHandler implements View.OnClickListener {
	
	private final String LOG_TAG = "DtmfPanelHandler";
	
	/**
	 * Each id here must resolve in the panel layout, since the constructor registers the found
	 * view without a null check.
	 */
	private final int[] BUTTON_IDS = {R.id.dtmf1, R.id.dtmf2, R.id.dtmf3, R.id.dtmf4, R.id.dtmf5,
										R.id.dtmf6, R.id.dtmf7, R.id.dtmf8, R.id.dtmf9, R.id.dtmf0,
										R.id.dtmfAstx, R.id.dtmfHash};
	
	private MainActivity mainActivity;
	private TextView entryView;
	/**
	 * Text of the entry view at construction; while the view still shows exactly this text, the
	 * next tap clears it first.
	 */
	private String oldEntryViewText;
	private ISettingsUiCtrlActions settingsCtrl;
	private IPhoneUIEvents phoneCtrl;
	private IStBarUICtrlEvents statusBarCtrl;
	/**
	 * Buttons keyed by view id, so the enable and disable methods can detach and reattach this
	 * listener without searching the layout again.
	 */
	private SparseArray<View> buttons;
	
	@SuppressLint("NewApi")
	public DtmfPanelHandler(MainActivity mainActivity, View panelLayout, TextView entryView) {
		this.mainActivity = mainActivity;
		this.entryView = entryView;
		settingsCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		phoneCtrl = mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents();
		statusBarCtrl = mainActivity.getUIController().getStatusBarUICBase().getUICtrlEvents();
		oldEntryViewText = entryView.getText().toString();
		buttons = new SparseArray<View>();
		for (int bid : BUTTON_IDS) {
			View button = panelLayout.findViewById(bid);
			button.setOnClickListener(this);
			buttons.put(bid, button);
		}
		if (settingsCtrl.getBool(ESetting.DisableNativeKeyboardOnDialpad)) {
			// SDK version check required due to new native API
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				entryView.setRawInputType(InputType.TYPE_CLASS_TEXT);
				entryView.setTextIsSelectable(true);
			} else {
				entryView.setRawInputType(InputType.TYPE_NULL);
				entryView.setFocusable(true);
			}
		}
		
		/* Disable edit menu on dialpad display */
		if (settingsCtrl.getBool(ESetting.DisableEditMenuOnDialpad)) {
            entryView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so the default long-press handling
                    // never runs.
                    return true;
                }
            });
        }		
		
		// Check for no active call and show a status message if there isn't one
		CallData currentCall = _getCurrentCall();
		if (currentCall == null) {
			statusBarCtrl.sendNewStatusMsg(mainActivity.getString(R.string.tPhoneTabCallInActiveState), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		}
		entryView.clearFocus();
	}

	@Override
	public void onClick(View v) {
		CallData currentCall = _getCurrentCall();
		if (currentCall == null) {
			statusBarCtrl.sendNewStatusMsg(mainActivity.getString(R.string.tPhoneTabCallInActiveState), StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
		} else {
			int id = v.getId();
			int callId = currentCall.getCallId();
			// E.g. if the view still shows its construction-time text, tapping 5 leaves just "5"
			// rather than that text followed by "5".
			if (entryView.getText().toString().equals(oldEntryViewText)) {
				entryView.setText("");
			}
			switch (id) {
				case R.id.dtmf1:
					entryView.append("1");
					phoneCtrl.sendDtmf(callId, "1");
					break;
				case R.id.dtmf2:
					entryView.append("2");
					phoneCtrl.sendDtmf(callId, "2");
					break;
				case R.id.dtmf3:
					entryView.append("3");
					phoneCtrl.sendDtmf(callId, "3");
					break;
				case R.id.dtmf4:
					entryView.append("4");
					phoneCtrl.sendDtmf(callId, "4");
					break;
				case R.id.dtmf5:
					entryView.append("5");
					phoneCtrl.sendDtmf(callId, "5");
					break;
				case R.id.dtmf6:
					entryView.append("6");
					phoneCtrl.sendDtmf(callId, "6");
					break;	
				case R.id.dtmf7:
					entryView.append("7");
					phoneCtrl.sendDtmf(callId, "7");
					break;
				case R.id.dtmf8:
					entryView.append("8");
					phoneCtrl.sendDtmf(callId, "8");
					break;	
				case R.id.dtmf9:
					entryView.append("9");
					phoneCtrl.sendDtmf(callId, "9");
					break;
				case R.id.dtmfAstx:
					entryView.append("*");
					phoneCtrl.sendDtmf(callId, "*");
					break;	
				case R.id.dtmf0:
					entryView.append("0");
					phoneCtrl.sendDtmf(callId, "0");
					break;
				case R.id.dtmfHash:
					entryView.append("#");
					phoneCtrl.sendDtmf(callId, "#");
					break;
				default:
					Log.d(LOG_TAG, "This is strange. Which button is " + id + "?");
					// An unknown id restores the original text, undoing the clear above.
					entryView.setText(oldEntryViewText);
					break;
			}
			entryView.setSelected(true);
		}
	}
	
	/**
	 * Checks only the first two entries of the call list. An entry qualifies if it is confirmed
	 * and not held by the remote side, or if its audio media is active. When both qualify, the
	 * second wins because it is checked last; e.g. two confirmed, unheld calls give calls.get(1).
	 * Returns null for an empty list or when neither entry qualifies.
	 */
	private CallData _getCurrentCall() {
		CallData currentCall = null;
		ArrayList<CallData> calls = phoneCtrl.getCallListCopy();
		if (calls.size() > 0) {
			if ((calls.get(0).getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED
				 && !calls.get(0).getRemoteHold())
				|| phoneCtrl.isAudioMediaActive(calls.get(0).getCallId())) {
				currentCall = calls.get(0);
			}
			if ((calls.size() > 1 && calls.get(1).getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED
				 && !calls.get(1).getRemoteHold())
				|| (calls.size() > 1 && phoneCtrl.isAudioMediaActive(calls.get(1).getCallId()))) {
				currentCall = calls.get(1);
			}
		} else {
			Log.e(LOG_TAG, "Call list corrupt!");
			currentCall = null;
		}
		return currentCall;
	}
	
	/**
	 * Detaches this listener from every button, so taps are ignored until enableClickListeners
	 * runs.
	 */
	public void disableClickListeners() {
		if (buttons != null) {
			for (int bid : BUTTON_IDS) {
				buttons.get(bid).setOnClickListener(null);
			}
		}
	}
	
	public void enableClickListeners() {
		if (buttons != null) {
			for (int bid : BUTTON_IDS) {
				View button = buttons.get(bid);
				button.setOnClickListener(this);
			}
		}
	}
	
	/**
	 * Lets callers restore the text the entry view showed when this handler was built.
	 */
	public String getOldEntryViewText() {
		return oldEntryViewText;
	}
}

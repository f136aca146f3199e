/*
 * Connects the IM screens to the IM controller in both directions. Screen actions come in through
 * IImUICtrlEvents and mostly go straight to mImCtrl. IM controller events come in through
 * IImCtrlObserver and account changes through IAccountsUiCtrlObserver, and each is re-sent to the
 * screens with notifyObserver. The constructor attaches this object to both sources and
 * onUiCtrlShutDown detaches it. mLastIMSession is the one piece of shared state: the screens set
 * it, and the typing, delete and incoming-message paths read it.
 */
package com.lanvino.voip.uicontroller.im;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager.EImErrorType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.ui.EMessageEmoticon;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;

import java.util.Collection;
import java.util.List;

/**
 * The IM screens' controller: passes their actions to the IM controller and its events to them.
 * It keeps the session of the conversation screen (the last IM session), decides whether an
 * arriving message is read at once (its conversation is on screen) or unread, and keeps the
 * status bar's unread notifications up to date.
 */
public class ImUICtrl extends SpecUICtrl<IImUICtrlObserver, IImUICtrlEvents, IImUICtrlEvents.EImUIState>
		implements IUIBaseType.Im, IImUICtrlEvents, IImCtrlObserver, IAccountsUiCtrlObserver {

	private static final String LOG_TAG = "ImUICtrl";

	/**
	 * Source of the context, the main activity and its state, the status bar controller and the
	 * accounts controller.
	 */
	private IUIController mUICtrl;
	private IController mCtrl;
	/**
	 * Fetched once in the constructor; every forwarding method goes through it.
	 */
	private IImCtrlEvents mImCtrl;
	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Compared by reference, not by equals, in deleteImSession and isConversationOnScreen.
	 */
	private ImSession mLastIMSession;

	public ImUICtrl(IUIController aUIController, IController aController) {
		mUICtrl = aUIController;
		mCtrl = aController;
		mImCtrl = mCtrl.getImCtrl().getEvents();
		mSettingsCtrl = mCtrl.getSettingsCtrl().getEvents();
		mState = EImUIState.eDefault;

		// Attaching here means IM events can reach this object as soon as it is constructed,
		// before any screen has registered as an observer.
		mCtrl.getImCtrl().getObservable().attachObserver(this);
		mUICtrl.getAccountsUICBase().getObservable().attachObserver(this);

		// With provisioning the IM controller loads the owner's conversations after login.
		if (!mSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
			mImCtrl.loadAllSessions();
		}
	}

	@Override
	public IImUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Both detaches happen before onImUIShutdown is sent, so no IM or account event can reach
		// the screens after they have been told of the shutdown.
		mCtrl.getImCtrl().getObservable().detachObserver(this);
		mUICtrl.getAccountsUICBase().getObservable().detachObserver(this);
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onImUIShutdown();
			}
		});
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {
		// Only the IM controller's own shutdown is handled here; the accounts observer stays
		// attached until onUiCtrlShutDown.
		if (aRealCtrl == mCtrl.getImCtrl()) {
			mCtrl.getImCtrl().getObservable().detachObserver(this);
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// IImUICtrlEvents

	public ImSession getLastIMSession() {
		return mLastIMSession;
	}

	public void setLastIMSession(ImSession aImSession) {
		mLastIMSession = aImSession;
	}

	public ImSession startImSession(String aAccountId, String aRemoteAddress, ESessionType aSessionType) {
		return mImCtrl.startImSession(aAccountId, aRemoteAddress, aSessionType);
	}

	public ImSession startGroupChatSession(String aAccountId, String aRemoteAddress1, String aRemoteAddress2, ESessionType aSessionType) {
		return mImCtrl.startGroupChatSession(aAccountId, aRemoteAddress1, aRemoteAddress2, aSessionType);
	}

	public boolean deleteImSession(ImSession aImSession) {
		// Cleared before the delete so the deleted session cannot still match arriving messages or
		// receive typing notifications.
		if (aImSession == mLastIMSession) {
			mLastIMSession = null;
		}
		return mImCtrl.deleteImSession(aImSession);
	}

	public boolean deleteInstantMessage(InstantMessage aInstantMessage) {
		return mImCtrl.deleteMessage(aInstantMessage);
	}

	public boolean sendMessage(InstantMessage aInstantMessage) {
		return mImCtrl.sendMessage(aInstantMessage);
	}

	public boolean resendFailedMessage(InstantMessage aInstantMessage) {
		return mImCtrl.resendFailedMessage(aInstantMessage);
	}

	public boolean sendInvite(ImSession aImSession, String aInvitee) {
		return mImCtrl.sendInvite(aImSession, aInvitee);
	}

	public boolean createMUCRoom(ImSession aImSession, String aInvitee1, String aInvitee2) {
		return mImCtrl.createMUCRoom(aImSession, aInvitee1, aInvitee2);
	}

	/**
	 * Tells the remote party of the conversation on screen whether the user is typing.
	 */
	public void sendTypingNotification(boolean aTyping) {
		// Group sessions, which have a MUC room, get no typing notification.
		if (mLastIMSession != null && mLastIMSession.getMUCRoom() == null) {
			// The flag is stored on the session first, because the IM controller receives only the
			// session.
			mLastIMSession.setUserTyping(aTyping);
			mImCtrl.sendTypingNotification(mLastIMSession);
		}
	}

	public Collection<ImSession> getAllActiveSessions() {
		return mImCtrl.getAllActiveSessions();
	}

	public List<InstantMessage> getMessages4Session(ImSession aImSession) {
		return mImCtrl.getMessages4Session(aImSession);
	}

	public void markImSessionAsRead(ImSession aImSession) {
		// A null session is ignored rather than passed on to the IM controller.
		if (aImSession != null) {
			mImCtrl.markImSessionAsRead(aImSession);
		}
	}

	public ESessionType getSessionType() {
		return mImCtrl.getSessionType();
	}

	public void setSessionType(ESessionType aSessionType) {
		mImCtrl.setSessionType(aSessionType);
	}

	public int getNumberOfUnreadIMMessages() {
		return mImCtrl.getNumberOfUnreadIMMessages();
	}

	public int getNumberOfUnreadSMSMessages() {
		return mImCtrl.getNumberOfUnreadSMSMessages();
	}

	public String getLastUnreadMessageBodyText() {
		return mImCtrl.getLastUnreadMessageBodyText();
	}

	public String getLastUnreadMessageDisplayName() {
		return mImCtrl.getLastUnreadMessageDisplayName();
	}

	public Presence getPresence() {
		return mImCtrl.getPresence();
	}

	public void updatePresence(Presence aPresence) {
		mImCtrl.updatePresence(aPresence, true);
	}

	public boolean isPresenceChanged() {
		return mImCtrl.isPresenceChanged();
	}

	public void savePresenceToSettings(Presence aPresence) {
		mImCtrl.savePresenceToSettings(aPresence);
	}

	public CharSequence getMessageWithUTF8Emoticons(String aMessage) {
		return EMessageEmoticon.getMessageWithUTF8Emoticons(mUICtrl.getContext(), aMessage);
	}

	/**
	 * Contacts changed: the names shown for the sessions are looked up again.
	 */
	public void resetSessionsRemoteNames() {
		// -1 and null reset the cached contact match and nickname; only one list-changed event
		// follows the loop, not one per session.
		for (ImSession tImSession : mImCtrl.getAllSessions()) {
			tImSession.setContactId(-1);
			tImSession.setNickname(null);
		}
		fireOnImSessionListChanged();
	}

	/**
	 * Sounds and vibrates for a new message, as the messaging settings say.
	 */
	public void playNotificationSound() {
		Context loContext = mUICtrl.getContext();
		// Any exception from the ringtone or the vibrator is logged and dropped, so message
		// handling in onMessageReceived carries on.
		try {
			if (mSettingsCtrl.getBool(ESetting.ImAlertSound)) {
				// Uses the device's default notification sound; getRingtone may return null, for
				// example when no sound is available.
				Ringtone loRingtone = RingtoneManager.getRingtone(loContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				if (loRingtone != null) {
					loRingtone.play();
				}
			}
			if (mSettingsCtrl.getBool(ESetting.ImAlertVibration)) {
				Vibrator loVibrator = (Vibrator) loContext.getSystemService(Context.VIBRATOR_SERVICE);
				if (loVibrator != null) {
					// A single vibration of 300 milliseconds.
					loVibrator.vibrate(300);
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "playNotificationSound error: " + e.getMessage());
		}
	}

	/**
	 * True while the conversation screen shows this session in the running main activity.
	 */
	private boolean isConversationOnScreen(ImSession aImSession) {
		// All four checks must pass before the screen itself is looked at: a message for another
		// session, or a main activity that is paused or gone, counts as not on screen.
		if (aImSession == null || aImSession != mLastIMSession || mUICtrl.getMainActivityState() != EActivityState.Running
				|| mUICtrl.getMainActivity() == null) {
			return false;
		}
		try {
			// Only the details container is checked, and either of the two conversation screens
			// counts, so SMS sessions are covered too.
			BaseScreen loScreen = mUICtrl.getMainActivity().getScreenManager().getScreen(EScreenContainer.DetailsScreen);
			return loScreen != null && (loScreen.getScreen() == EScreen.ImConversationScreen || loScreen.getScreen() == EScreen.ImSmsScreen);
		} catch (Exception e) {
			return false;
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// IImCtrlObserver

	public void onMessageReceived(final InstantMessage aMessage) {
		// Only incoming messages are marked; outgoing ones go straight to the observers.
		if (aMessage.getMessageType() == InstantMessage.EInstantMessageType.Incoming) {
			// Example: the user is viewing session A and a message for session B arrives; B is not
			// mLastIMSession, so the message is marked unread and the sound plays; a message for A
			// is marked read and makes no sound.
			if (isConversationOnScreen(aMessage.getImSession())) {
				mImCtrl.markInstantMessageAsRead(aMessage);
			} else {
				// counts the message as unread and updates the unread numbers
				mImCtrl.markInstantMessageAsUnread(aMessage);
				playNotificationSound();
			}
		}
		// Observers are told in every case, after marking, so the unread state is already set when
		// they read it.
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onMessageReceived(aMessage);
			}
		});
	}

	public void onUnreadMessageNumberUpdated(final int aNumberOfUnreadMessages, ESessionType aSessionType) {
		// The status bar controller may be absent; the observers are still notified.
		if (mUICtrl.getStatusBarUICBase() != null) {
			mUICtrl.getStatusBarUICBase().getUICtrlEvents().updateUnreadMessagesNotification(aNumberOfUnreadMessages, aSessionType);
		}
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver aObserver) {
				// The screens get a fresh combined IM and SMS count from the controller, not the
				// per-type number the status bar received.
				aObserver.onUnreadMessageNumberUpdated(mImCtrl.getNumberOfUnreadIMandSMSMessages());
			}
		});
	}

	public void onError(final EImErrorType aImErrorType, final BriaError aBriaError, final Object aErrorObject) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onError(aImErrorType, aBriaError, aErrorObject);
			}
		});
	}

	public void onPresenceUpdate(final Presence aPresence) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onPresenceUpdate(aPresence);
			}
		});
	}

	public void onRemotePartyPresenceUpdate(final Presence aPresence) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onRemotePartyPresenceUpdate(aPresence);
			}
		});
	}

	public void onUserTyping(final ImSession aImSession) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onUserTyping(aImSession);
			}
		});
	}

	public void onImSessionListChanged() {
		fireOnImSessionListChanged();
	}

	/**
	 * Deletes and reads are both reported to the screens as a list change, without the session.
	 */
	public void onImSessionDeleted(ImSession aImSession) {
		fireOnImSessionListChanged();
	}

	public void onImSessionRead(ImSession aImSession) {
		fireOnImSessionListChanged();
	}

	public void onMessageQueued(final InstantMessage aInstantMessage, final String aResult) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onMessageQueued(aInstantMessage, aResult);
			}
		});
	}

	public void onMessageDeliveryFailed(final InstantMessage aMessage) {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onMessageDeliveryFailed(aMessage);
			}
		});
	}

	/**
	 * Send, read and delete events for single messages are not passed on to the screens.
	 */
	public void onMessageSend(InstantMessage aMessage) {
	}

	public void onMessageRead(InstantMessage aMessage) {
	}

	public void onMessageDeleted(InstantMessage aMessage) {
	}

	public void onMessagesAddedToSession() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onMessagesAddedToSession();
			}
		});
	}

	/**
	 * Shared by the list-change, delete and read events and by resetSessionsRemoteNames.
	 */
	private void fireOnImSessionListChanged() {
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onImSessionListChanged();
			}
		});
	}

	// /////////////////////////////////////////////////////////////////////
	// IAccountsUiCtrlObserver

	public void onAccountChangedDeletedOrAdded(Account aAccount) {
		// Which account changed, and how, is not passed on to the screens.
		notifyObserver(new INotificationAction<IImUICtrlObserver>() {
			public void execute(IImUICtrlObserver aObserver) {
				aObserver.onAccountChangedDeletedOrAdded();
			}
		});
	}

	/**
	 * Status, primary account and voicemail changes are not relevant to the IM screens and are
	 * ignored.
	 */
	public void onAccountStatusChanged(Account aAccount, EAccountStatus aNewAccountStatus, int aErrorCode, String aErrorMessage) {
	}

	public void onPrimaryAccountChanged(Account aPrimaryAccount) {
	}

	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
	}
}

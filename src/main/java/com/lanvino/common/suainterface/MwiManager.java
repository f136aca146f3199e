/*
 * Turns message-waiting notifications into VoiceMail updates for attached IMwiObserver listeners.
 * The constructor hands the instance to SipMain_swig.MwiManager_setGlobalReference. OnMwi packs
 * the account id, body and nickname into a Message and posts it to mMwiHandler, which parses the
 * body on the handler's thread and fires onMwiChange through the SyncObservableDelegate. A body is
 * recognised by a "Voice-Message:" or "Voicemail:" counts line or by a leading "Messages-Waiting:"
 * flag; any other body produces no notification. getInstance shares one instance until destroy
 * clears it.
 */
package com.lanvino.common.suainterface;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

public class MwiManager implements IObservable<IMwiObserver>
{
	private static final String LOG_TAG = "MwiManager";
	/**
	 * Message code for mMwiHandler; any other code is logged as unexpected.
	 */
	private static final int MSG_MWI = 1;    // Mwi message
	private static MwiManager mInstance = null;
	/**
	 * Belongs to this instance only, so observers attached before destroy are not carried over to
	 * the next instance.
	 */
	private SyncObservableDelegate<IMwiObserver> m_observableAdapter = new SyncObservableDelegate<IMwiObserver>();

	/**
	 * Loads the native libraries at class initialisation, before the constructor calls into
	 * SipMain_swig.
	 */
	static
	{
		Utils.loadCPLibraries();
	}

	/**
	 * Creates the instance on first use, which also runs the constructor's native registration.
	 */
	public static MwiManager getInstance()
	{
		Log.i(LOG_TAG, "getInstance");
		if (mInstance == null)
			mInstance = new MwiManager();
		return mInstance;
	}

	/**
	 * Only drops the static reference; the next getInstance builds a new instance and registers it
	 * again.
	 */
	public static void destroy()
	{
		Log.i(LOG_TAG, "destroy");
		if (mInstance != null) {
			mInstance = null;
		}
	}

	/**
	 * Must run on a thread with a Looper, because the field initialiser creates mMwiHandler with
	 * the no-argument Handler constructor, which binds it to the constructing thread's Looper; all
	 * parsing and observer calls then run on that thread.
	 */
	public MwiManager()
	{
		Log.i(LOG_TAG, "MwiManager Constructor");
		SipMain_swig.MwiManager_setGlobalReference(this);
	}

	// MWI Notification Handler
	private Handler mMwiHandler = new Handler(){
		// Each MSG_MWI produces at most one VoiceMail notification.
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what) {
			case MSG_MWI:
			{
				Log.i(LOG_TAG, "Handle MSG_MWI message");
				// arg1 carries the account id and obj the raw body, both set by OnMwi.
				int mwiAccountCode = msg.arg1;
				String mwiBody = (String)msg.obj;
				VoiceMail vm = new VoiceMail();
				String mwiWaitingMsg = "";
				int newMessageCount = 0;
				int savedMessageCount = 0;
				boolean isNumericValue = false;
				Bundle bdl = msg.getData();
				String nickname = new String("");
				// The nickname comes from the Bundle that OnMwi attaches under the key "nickname".
				if(bdl != null)
					nickname = bdl.getString("nickname");

				// 3 kinds of message are distinguished, judged by certain key word:
				// Voice-Message, Voicemail or Messages-Waiting
				// And then numbers of new message and old message can be extracted
				/*Voice-Message: 0/0 (0/0)*/
				int voiceLineOffset = mwiBody.indexOf("Voice-Message:");

				// The keyword must appear after the first character (offset > 0), as it does after
				// a leading Messages-Waiting line, so a body holding both lines reports counts
				// rather than the flag. For "Messages-Waiting: yes\r\nVoice-Message: 2/5 (0/0)",
				// the new count " 2" trims to 2 and the saved count "5 " trims to 5.
				if(voiceLineOffset > 0)
				{
					// 14 is the length of "Voice-Message:". The new count runs from just after the
					// colon to the first "/", and the saved count from after that slash to the
					// next "(".
					int voiceCountStartNew = voiceLineOffset + 14;
					int voiceCountEndNew   = mwiBody.indexOf("/", voiceCountStartNew);
					int voiceCountStartSaved = voiceCountEndNew+1;
					int voiceCountEndSaved = mwiBody.indexOf("(", voiceCountStartSaved);

					// If no "/" follows, indexOf returns -1 and the new count stays 0.
					if(voiceCountEndNew > voiceCountStartNew)
					{
						String voiceCount=mwiBody.substring( voiceCountStartNew, voiceCountEndNew );
						//if space at start of voiceCount, Integer.parseInt panics, so trim it
						voiceCount = voiceCount.trim();
						Log.d(LOG_TAG, "Voice message count " + voiceCount);
						// A non-numeric count is logged and leaves the value at 0; the
						// notification is still sent.
						try{
							newMessageCount = Integer.parseInt(voiceCount);
						} catch (Exception e) {
							Log.e(LOG_TAG, "mwi exception " + e.getMessage());
						}
					}

					// If no "(" follows the slash, indexOf returns -1 and the saved count stays 0.
					if(voiceCountEndSaved > voiceCountStartSaved)
					{
						String savedCount=mwiBody.substring( voiceCountStartSaved, voiceCountEndSaved );
						//if space at start of savedCount, Integer.parseInt panics, so trim it
						savedCount = savedCount.trim();
						Log.d(LOG_TAG, "Saved message count " + savedCount);
						try{
							savedMessageCount = Integer.parseInt(savedCount);
						} catch (Exception e) {
							Log.e(LOG_TAG, "mwi exception " + e.getMessage());
						}
					}

					// Numeric notifications carry an empty waiting message.
					isNumericValue = true;
					vm.setAccountID(mwiAccountCode);
					vm.setAccountNickname(nickname);
					vm.setIsNumericValue(isNumericValue);
					vm.setMwiWaitingMsg(mwiWaitingMsg);
					vm.setNewMessageCount(newMessageCount);
					vm.setSavedMessageCount(savedMessageCount);
					fireOnMwiChange(vm);
					break;
				}
				else if((voiceLineOffset = mwiBody.indexOf("Voicemail:")) > 0)
				{
					// 10 is the length of "Voicemail:". Parsing mirrors the Voice-Message branch,
					// which is tried first.
					int voiceCountStartNew = voiceLineOffset + 10;
					int voiceCountEndNew   = mwiBody.indexOf("/", voiceCountStartNew);
					int voiceCountStartSaved = voiceCountEndNew+1;
					int voiceCountEndSaved = mwiBody.indexOf("(", voiceCountStartSaved);

					if(voiceCountEndNew > voiceCountStartNew)
					{
						String voiceCount=mwiBody.substring( voiceCountStartNew, voiceCountEndNew );
						//if space at start of voiceCount, Integer.parseInt panics, so trim it
						voiceCount = voiceCount.trim();
						Log.d(LOG_TAG, "Voice message count " + voiceCount);
						try{
							newMessageCount = Integer.parseInt(voiceCount);
						} catch (Exception e) {
							Log.e(LOG_TAG, "mwi exception " + e.getMessage());
						}
					}

					if(voiceCountEndSaved > voiceCountStartSaved)
					{
						String savedCount=mwiBody.substring( voiceCountStartSaved, voiceCountEndSaved );
						//if space at start of savedCount, Integer.parseInt panics, so trim it
						savedCount = savedCount.trim();
						Log.d(LOG_TAG, "Voice message count " + savedCount);
						try{
							savedMessageCount = Integer.parseInt(savedCount);
						} catch (Exception e) {
							Log.e(LOG_TAG, "mwi exception " + e.getMessage());
						}
					}

					isNumericValue = true;
					vm.setAccountID(mwiAccountCode);
					vm.setAccountNickname(nickname);
					vm.setIsNumericValue(isNumericValue);
					vm.setMwiWaitingMsg(mwiWaitingMsg);
					vm.setNewMessageCount(newMessageCount);
					vm.setSavedMessageCount(savedMessageCount);
					fireOnMwiChange(vm);

					break;
				}
				else if(mwiBody.indexOf("Messages-Waiting:") == 0)
				{
					// 17 is the length of "Messages-Waiting:". At most the next four characters
					// are taken and trimmed, so " yes\r\n" yields "yes" and " no" yields "no".
					if(mwiBody.length() > 21)
						mwiWaitingMsg = mwiBody.substring(17,21).trim();
					else
						mwiWaitingMsg = mwiBody.substring(17).trim();

					// The value can be "Yes" or "No"
					if(mwiWaitingMsg.equalsIgnoreCase("Yes") || mwiWaitingMsg.equalsIgnoreCase("No"))
						newMessageCount = -1;

					// A Yes or No flag, in any case, gives -1 for both counts, and any other text
					// gives 0. The flag text itself is passed on as the waiting message.
					isNumericValue = false;
					vm.setAccountID(mwiAccountCode);
					vm.setAccountNickname(nickname);
					vm.setIsNumericValue(isNumericValue);
					vm.setMwiWaitingMsg(mwiWaitingMsg);
					vm.setNewMessageCount(newMessageCount);
					vm.setSavedMessageCount(newMessageCount);
					fireOnMwiChange(vm);

					break;
				}
				// Reached when no keyword matches; no VoiceMail is sent.
				break;
			}

				default:
					Log.e(LOG_TAG, "Unexpected message");
					break;
			}
		}
	};

	/**
	 * Only queues the work: the account id, body and nickname travel in the Message, and the
	 * content type is used only in the log. It returns before parsing, which happens later on the
	 * handler's thread.
	 */
	public void OnMwi(int accountId, String nickname, String contentType, String body)
	{
		Log.i(LOG_TAG, "OnMwi() " + nickname + " status: " + contentType + " " + body);
		Bundle bdl = new Bundle();
		bdl.putString("nickname", nickname);
		// arg2 is not read by handleMessage.
		Message msg = mMwiHandler.obtainMessage(MSG_MWI, accountId, 0 /* not used */, body);
		msg.setData(bdl);
		mMwiHandler.sendMessage(msg);
		Log.i(LOG_TAG, "OnMwi - exit");
	}


	//---------------
	// IObservable
	//---------------

	@Override
	public void attachObserver(IMwiObserver a_observer) {
		Log.d(LOG_TAG, "attachObserver Mwi");
		m_observableAdapter.attachObserver(a_observer);
	}

	@Override
	public void detachObserver(IMwiObserver a_observer) {
		Log.d(LOG_TAG, "detachObserver Mwi");
		m_observableAdapter.detachObserver(a_observer);
	}

	/**
	 * Lets any action be delivered through the same observer list.
	 */
	public void notifyObserver(INotificationAction<IMwiObserver> a_action) {
		m_observableAdapter.notifyObserver(a_action);
	}

	//---------------
	// Fire
	//---------------

	// Updates all observers.
	void fireOnMwiChange(final VoiceMail voiceMail) {
		// Every observer receives the same VoiceMail object; how the action reaches each observer
		// is up to SyncObservableDelegate.
		notifyObserver(new INotificationAction<IMwiObserver>() {
			@Override
			public void execute(IMwiObserver a_observer) {
				a_observer.onMwiChange(voiceMail);
			}
		});

	}
}

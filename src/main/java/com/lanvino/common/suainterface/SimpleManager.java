/*
 * Connects a native SIP messaging and presence stack to the app's IM layer. Outgoing methods
 * (SendMessage, SendTyping, PublishMyPresence, Subscribe and the presence-list methods) adapt URIs
 * and settings and then make native calls. The public On... methods take results and events, pack
 * them into Bundles and post them to mSimpleHandler, so the fire... helpers notify observers on
 * that handler's thread. Sent messages wait in mPendingMessages by id until their status arrives,
 * so a 415 answer can be resent once with encryption bypassed. In presence modes 100 and 101,
 * per-device reports collect in a static holder and are reduced to one composite status when an
 * all -1 end marker arrives.
 */
package com.lanvino.common.suainterface;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddy;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.ImManager;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.presence.genband.TelefonicaPresenceInfo;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.suainterface.jni.SipMain_swig;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class SimpleManager extends ImManager {

	private static final String LOG_TAG = SimpleManager.class.getSimpleName();

	/**
	 * Values of the account's presence-mode setting. 0 is the plain mode. With 100 or 101,
	 * OnBuddyState answers 1 or 2, and PublishMyPresence adds device-class and other-text fields.
	 */
	public static int GENBAND_PRESENCE_MODE_DEFAULT = 0;
	public static int GENBAND_PRESENCE_MODE_TELEFONICA = 100;
	public static int GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE = 101;

	/**
	 * Other-text sent with a busy activity for do-not-disturb in the plain mode. getPresenceStatus
	 * matches it case-insensitively to read an offline buddy's 999 activity back as eDoNotDisturb.
	 */
	private final static String DO_NOT_DISTURB_OTHER_TEXT = "DND";
	/**
	 * Other-text for do-not-disturb in modes 100 and 101. The per-device buddy callback below
	 * compares incoming other-text with it to give precedence 1, or 0 when the report is
	 * permanent.
	 */
	private static String TELEFONICA_DND_TEXT = "Do Not Disturb"; 

	/**
	 * Collects per-device presence reports between end markers. OnBuddyState empties it in modes
	 * 100/101 and getCompositePresence reduces it. Being static, every instance shares it.
	 */
	public static TelefonicaPresenceInfo telefonicaPresenceHolder = null;

	public static int GENBAND_ImMessageModePlainText = 0;
	public static int GENBAND_ImMessageModeEncryptPreferred = 100;
	public static int GENBAND_ImMessageModeEncryptOnly = 101;

	public static String GENBAND_ENCRYPT_IM_CONTENT_TYPE = "application/vnd.nortelnetworks.digits";
	public static String GENBAND_IM10_CONTENT_ENCODING = "nt-im-1.0";
	public static String GENBAND_IM20_CONTENT_ENCODING = "nt-im-2.0";

	// PJRPID_ACTIVITY IDs
	private static final int PJRPID_ACTIVITY_UNKNOWN = 0;
	/**
	 * Activity codes exchanged with the native layer in both directions. PublishMyPresence sends
	 * them, getPresenceStatus maps received ones, and the per-device callback uses 1 to 6 and 999
	 * to choose a precedence.
	 */
	private static final int PJRPID_ACTIVITY_AWAY = 1;
	private static final int PJRPID_ACTIVITY_BUSY = 2;
	private static final int PJRPID_ACTIVITY_ONTHEPHONE = 3;
	private static final int PJRPID_ACTIVITY_LUNCH = 4;
	private static final int PJRPID_ACTIVITY_VACATION = 5;
	private static final int PJRPID_ACTIVITY_HOLIDAY = 6;
	private static final int PJRPID_ACTIVITY_OTHER = 999;

	/**
	 * getPresenceStatus reads 0 as idle. PublishMyPresence sends 1 only when available or
	 * connected is set manually in modes 100/101.
	 */
	private static final int PJRPID_USERINPUT_IDLE = 0;
	private static final int PJRPID_USERINPUT_ACTIVE = 1;

	/**
	 * Read by WebClientDevWrapper.wrapClient. processContentFetch writes both just before it wraps
	 * a client, so they must be set before wrapClient runs.
	 */
	public static String userCred = null;
	public static String pwdCred = null;
	// Buddy status values
	private static final int PJSUA_BUDDY_STATUS_UNKNOWN = 0;
	/**
	 * getPresenceStatus compares against the literal values 0, 1 and 2. The handler decodes a
	 * buddy note only when its state is 1.
	 */
	private static final int PJSUA_BUDDY_STATUS_ONLINE = 1;
	private static final int PJSUA_BUDDY_STATUS_OFFLINE = 2;

	/**
	 * Message codes for mSimpleHandler. Each On... callback posts one with a Bundle whose keys the
	 * matching case reads back, so key names must stay the same on both sides.
	 */
	private static final int MSG_PAGER2 = 1;
	private static final int MSG_PAGER_STATUS2 = 2;
	private static final int MSG_ON_TYPING2 = 3;
	private static final int MSG_BUDDY_STATE = 4;
	private static final int MSG_INCOMING_SUBSCRIBE = 5;
	private static final int MSG_SELF_PRESENCE_CHANGED = 6;
	private static final int MSG_TELEFONICA_BUDDY_STATE = 7;
	private static final int MSG_TELEFONICA_SELF_PRESENCE_CHANGED = 8;

	/**
	 * Set by init and read by almost every method, so init must run before any send, subscribe or
	 * callback.
	 */
	private IController mController;
	/**
	 * Id counter passed to the native layer. Subscribe increments it before each call, so the
	 * first buddy gets 1; initPresenceListSubscription passes the current value without
	 * incrementing.
	 */
	private int mNextContactId = 0;
	/**
	 * Maps the raw URI given to Subscribe to the native subscription id, as a string. It is
	 * created lazily, so Unsubscribe treats null as nothing subscribed.
	 */
	private Hashtable<String, String> mBuddySubscribeID = null;
	/**
	 * Maps a message id to what was sent. SendMessage creates it lazily and OnPagerStatus2 removes
	 * entries one by one; Hashtable methods are synchronized.
	 */
	private Hashtable<String, SentMessageRecord> mPendingMessages = null;

	public static class WebClientDevWrapper {

		/**
		 * Builds a new client on base's connection manager and params. It registers an https
		 * scheme on port 443 that uses a TLS context built on the anonymous trust manager below
		 * and ALLOW_ALL_HOSTNAME_VERIFIER. It then sets userCred/pwdCred as credentials for any
		 * host and port. Any exception is printed and null is returned.
		 */
		public static HttpClient wrapClient(HttpClient base) {
			DefaultHttpClient lClient;
			try {
				SSLContext ctx = SSLContext.getInstance("TLS");
				X509TrustManager tm = new X509TrustManager() {

					public void checkClientTrusted(X509Certificate[] xcs,
							String string) throws CertificateException {
					}

					public void checkServerTrusted(X509Certificate[] xcs,
							String string) throws CertificateException {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return null;
					}
				};
				ctx.init(null, new TrustManager[] {tm }, null);
				SSLSocketFactory ssf = new MySSLSocketFactory(ctx);
				ssf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				ClientConnectionManager ccm = base.getConnectionManager();
				SchemeRegistry sr = ccm.getSchemeRegistry();
				sr.register(new Scheme("https", ssf, 443));

				// The new client shares ccm, so the https registration above also applies to base.
				lClient = new DefaultHttpClient(ccm, base.getParams());
				Credentials defaultCreds = new UsernamePasswordCredentials(userCred, pwdCred);


				AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT);

				lClient.getCredentialsProvider().setCredentials(authScope, defaultCreds);

				return lClient;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * Both createSocket overloads delegate to the SSLContext given to the constructor, so sockets
	 * are made by that context's factory instead of the superclass's. The superclass is built with
	 * a null key store.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public MySSLSocketFactory(SSLContext context) throws Exception{
	super((KeyStore) null);
	sslContext = context;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
	return sslContext.getSocketFactory().createSocket();
	}
	}

	/**
	 * Copy of what one SendMessage call, or one SMS part, passed to the native sender.
	 * OnPagerStatus2 uses it to resend the same text after a 415 when nickname and destination
	 * match.
	 */
	private static class SentMessageRecord {
		String mMsg;
		String mToUri;
		String mNickName;
		ESessionType mType;

		SentMessageRecord(String plainTextMsg,
				String toUri, String nickName, ESessionType type) {
			mMsg = plainTextMsg;
			mToUri = toUri;
			mNickName = nickName;
			mType = type;
		}
	}

	static {
		// Loads the native libraries when the class is first initialised, before the constructor's
		// native registration can run.
		Utils.loadCPLibraries(); 
	}

	public SimpleManager() {
		Log.i(LOG_TAG, "SimpleManager Constructor");
		SipMain_swig.SimpleManager_setGlobalReference(this);
	}

	/**
	 * Stores the controller used for all account, settings and buddy lookups; this must happen
	 * before any send, subscribe or callback.
	 */
	public void init(ISettingsCtrlActions settings, IController controller) {
		mController = controller;
	}


	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs this object. Every observer notification from the On... callbacks runs on that
	 * thread, and a thread without a Looper cannot construct the manager.
	 */
	private Handler mSimpleHandler = new Handler() {

		// Each case reads back the Bundle its callback built and passes the result to one fire...
		// helper. MSG_INCOMING_SUBSCRIBE takes no action, and an unknown code is only logged.
		@Override
		public void handleMessage(Message msg) {

			int what = msg.what;
			Bundle bdl = msg.getData();

			switch (what) {
			default:
				Log.e(LOG_TAG, "Unexpected message");
				break;

			case MSG_PAGER2: {
				if (bdl != null) {

					String nickname = bdl.getString("nickname");
					int callId = bdl.getInt("callId");
					String from = bdl.getString("from");
					String displayNameFrom = bdl.getString("displayNameFrom");
					String to = bdl.getString("to");
					String mimeType = bdl.getString("mimeType");
					String body = bdl.getString("body");
					String pAssertedIdentity = bdl.getString("pAssertedIdentity");
					String msgType = bdl.getString("msgType");
					String callIDStr = bdl.getString("callID_str");

					// The timestamp is the time this handler runs, not a time carried by the
					// message.
					Date ldDateStamp = new Date();
					Log.d(LOG_TAG, "calling fireOnImArrived "+ body);
					// The receiving account defaults to the callback's nickname. When to is
					// user@domain, SIP accounts on that domain override it: the last such account
					// wins unless one also matches the user name, which ends the scan. Example: to
					// 200@pbx with accounts 100@pbx and 200@pbx gives the 200 account; with only
					// 100@pbx it gives that one.
					String lsAccountId = nickname; 
					if(to.contains("@")) {
						String lsDomain = null;
						String lsUserName = null;
						String lsTo[] = to.split("@");
						if(lsTo.length > 1) {
							lsDomain = lsTo[1];
							lsUserName = lsTo[0];
						}
						List<Account> lAccounts = mController.getAccountsCtrl().getEvents().getAccounts(EAccountType.Sip);
						Iterator<Account> itLAccounts = lAccounts.iterator();
						while(itLAccounts.hasNext()) {
							Account tAccount = itLAccounts.next();
							if(tAccount.getDomain().equals(lsDomain)) {
								if(tAccount.getUserName().equals(lsUserName)) {
									lsAccountId = tAccount.getNickname();
									break;
								}else {
									lsAccountId = tAccount.getNickname();
								}
							}
						}
					}
					// msgType forces the session kind. IM gives eIM, SMS and MMS both give eSMS,
					// and empty or any other value leaves it null.
					ESessionType lForcedSessionType = null;
					if (!TextUtils.isEmpty(msgType)) {
						if (msgType.equalsIgnoreCase("IM")) {
							lForcedSessionType = ESessionType.eIM;
						} else if (msgType.equalsIgnoreCase("SMS")) {
							lForcedSessionType = ESessionType.eSMS;
						} else if (msgType.equalsIgnoreCase("MMS")) {
							lForcedSessionType = ESessionType.eSMS;
						}
					}
					// HTML bodies are reduced to their text through Html.fromHtml before delivery;
					// every other MIME type passes the body unchanged.
					if(mimeType.equalsIgnoreCase("text/html")) {
						CharSequence body2 = Html.fromHtml(body);
						fireOnImArrived(lsAccountId, from, displayNameFrom, body2.toString(), ldDateStamp, pAssertedIdentity, lForcedSessionType, callIDStr);
					} else {
						
						fireOnImArrived(lsAccountId, from, displayNameFrom, body, ldDateStamp, pAssertedIdentity, lForcedSessionType, callIDStr);
					}

				}

				break;
			} // case
			case MSG_PAGER_STATUS2: {
				if (bdl != null) {

					String nickname = bdl.getString("nickname");
					int callId = bdl.getInt("callId");
					String to = bdl.getString("to");
					int status = bdl.getInt("status");
					String resendMsg = bdl.getString("resendmsg");
					String msgType = bdl.getString("msgtype");

					Log.d(LOG_TAG, "MSG_PAGER_STATUS2 " + nickname + " " + to + " " + resendMsg + " " + msgType);

					// A non-blank resendmsg means OnPagerStatus2 matched a 415 to its pending
					// record. The text is then sent again on the same session type with encryption
					// bypassed and no error is reported. Otherwise a non-200 status goes to
					// observers, with the call id as the message id.
					if (resendMsg != null && !resendMsg.trim().equals("")) {
						SendMessage(nickname, to, resendMsg, ESessionType.valueOf(msgType), true);
					} else {
						if (status != 200) {
							fireOnImErrorResponse(nickname, status, to, Integer.toString(callId));
						}
					}

				}

				break;

			} // case

			case MSG_ON_TYPING2: {
				if (bdl != null) {

					String nickname = bdl.getString("nickname");
					String from = bdl.getString("from");
					int is_typing = bdl.getInt("isTyping");
					String pAssertedIdentity = bdl.getString("pAssertedIdentity");

					fireOnTypingMessage(nickname, from, is_typing, pAssertedIdentity);

				}

				break;
			} // case

			case MSG_BUDDY_STATE: {
				if (bdl != null) {

					String nickname = bdl.getString("nickname");
					String uri = bdl.getString("uri");
					int buddyState = bdl.getInt("buddyState");
					int rpidActivity = bdl.getInt("rpidActivity");
					int userInput = bdl.getInt("userInput");
					String note = bdl.getString("note");
					String activityOther = bdl.getString("activityOther");

					// Entities are decoded in the reverse of PublishMyPresence's encoding order,
					// with &amp; last, so &amp;lt; becomes &lt; rather than <. Notes of buddies in
					// other states are passed on undecoded.
					if (buddyState == PJSUA_BUDDY_STATUS_ONLINE) {
						note = bdl.getString("note");
						note = note.replaceAll("&gt;", ">");
						note = note.replaceAll("&lt;", "<");
						note = note.replaceAll("&quot;", "\"");
						note = note.replaceAll("&apos;", "'");
						note = note.replaceAll("&amp;", "&");
					}

					Log.d(LOG_TAG, "SipBuddy state " + uri + " " + buddyState + " " + rpidActivity + " " + note + " " + activityOther);

					EPresenceStatus status = getPresenceStatus(buddyState, rpidActivity, userInput, note, activityOther);
					fireOnRemotePartyPresenceStatusChanged(nickname, uri, status, note);

				}

				break;

			} // case

			case MSG_TELEFONICA_BUDDY_STATE: {
				if (bdl != null) {

					String nickname = bdl.getString("nickname");
					String uri = bdl.getString("uri");
					int buddyStateId = bdl.getInt("statusid");
					String note = bdl.getString("note");

					Log.d(LOG_TAG, "SipBuddy state " + nickname +" "+ uri + " " + buddyStateId + " " + note);

					// The id was chosen by getCompositePresence in the callback and maps straight
					// to an EPresenceStatus, without the activity mapping of getPresenceStatus.
					EPresenceStatus status = EPresenceStatus.getEPresenceStatusById(buddyStateId);
					fireOnRemotePartyPresenceStatusChanged(nickname, uri, status, note);

				}

				break;

			} // case


			// OnIncomingSubscribe's post ends here with no action.
			case MSG_INCOMING_SUBSCRIBE: {
				break;
			} // case

			case MSG_SELF_PRESENCE_CHANGED: {

				String accountId = bdl.getString("nickname");
				int rpidActivity = bdl.getInt("rpidActivity");
				int userInput = bdl.getInt("userInput");
				int buddyState = bdl.getInt("buddyState");
				String statusMessage = bdl.getString("note");
				String activityOther = bdl.getString("activityOther");
				// A note of ? is treated as no note.
				if ("?".equals(statusMessage)) {
					statusMessage = "";
				}
				Log.d(LOG_TAG, "Self presence state " + buddyState + " " + rpidActivity + " " + statusMessage);
				EPresenceStatus presenceStatus = getPresenceStatus(buddyState, rpidActivity, userInput, statusMessage, activityOther);
				// A note that only repeats the status name, compared case-insensitively in the
				// default locale, is dropped so the status is not shown twice.
				if (statusMessage.toLowerCase(Locale.getDefault()).equals(presenceStatus.getString().toLowerCase(Locale.getDefault()))) {
					statusMessage = "";
				}
				fireOnSelfPresenceStatusChanged(accountId, presenceStatus, statusMessage);
				break;
			} // case
			case MSG_TELEFONICA_SELF_PRESENCE_CHANGED: {

				String accountId = bdl.getString("nickname");
				int buddyStateId = bdl.getInt("statusid");
				String statusMessage = bdl.getString("note");
				if ("?".equals(statusMessage)) {
					statusMessage = "";
				}
				Log.d(LOG_TAG, "Self presence state " + accountId +" "+ buddyStateId + " " + statusMessage);
				EPresenceStatus presenceStatus = EPresenceStatus.getEPresenceStatusById(buddyStateId);

				// Same duplicate-note rule as the plain self-presence case, applied to the
				// composite status.
				if (statusMessage.toLowerCase(Locale.getDefault()).equals(presenceStatus.getString().toLowerCase(Locale.getDefault()))) {
					statusMessage = "";
				}

				fireOnSelfPresenceStatusChanged(accountId, presenceStatus, statusMessage);
				break;
			} // case

			} // switch

		} // handleMessage

	};

	/* **************************************************************************
	 * IM Interface
	 */
	public String SendMessage(String nickname, String remoteAddress, String message, ESessionType sType, boolean byPassEncrypt) {
		// Returns the id of the last native send attempted. An SMS longer than 160 characters, on
		// an account with splitting enabled, goes out as 160-character parts: 350 characters gives
		// ((350-1)/160)+1 = 3 parts of 160, 160 and 30. Each part gets a fresh millisecond id and,
		// when the native call returns 1, a pending record under that id. Parts sent in the same
		// millisecond share an id, and the later record replaces the earlier.
		Log.i(LOG_TAG, "SendMessage: " + nickname + " " + remoteAddress + " " + message + " " + sType);

		String msgId = "" + System.currentTimeMillis();
		String outUri = fixOutgoingUri(remoteAddress);
		// Cleared once the split path has sent every part, so the whole message is not sent again
		// below.
		boolean regularSend = true;
		if (sType.ordinal() == ESessionType.eSMS.ordinal()) {
			Account acc = mController.getAccountsCtrl().getEvents().getAccount(nickname);
			if (acc != null) {
				if (acc.getSplitSMS() && message.length() > 160) {
					int messageCounter = ((message.length() - 1) / 160) + 1;
					for (int messageIndex = 0 ; messageIndex < messageCounter; messageIndex ++) {
						String messagePart;
						// The last part is whatever is left. A remainder of exactly 160 is taken
						// by the first branch, leaving message empty.
						if (message.length() >= 160) {
							messagePart = message.substring(0, 160);
							message = message.substring(160);
						} else {
							messagePart = message;
						}
						msgId = "" + System.currentTimeMillis();
						if (SipMain_swig.SimpleSendMessage(nickname, outUri, messagePart, msgId, sType.ordinal(), byPassEncrypt) == 1) {
							if (mPendingMessages == null) {
								mPendingMessages = new Hashtable<String, SentMessageRecord>();
							}
							mPendingMessages.put(msgId, new SentMessageRecord(messagePart, outUri, nickname, sType));
						}
					}
					regularSend = false; 
				}
			}
		}

		if (regularSend) {
			msgId = "" + System.currentTimeMillis();
			if (SipMain_swig.SimpleSendMessage(nickname, outUri, message, msgId, sType.ordinal(), byPassEncrypt) == 1) {
				if (mPendingMessages == null) {
					mPendingMessages = new Hashtable<String, SentMessageRecord>();
				}
				mPendingMessages.put(msgId, new SentMessageRecord(message, outUri, nickname, sType));
			}
		}

		return msgId;
	}

	/**
	 * Group chat is not handled here: the call is only logged and an empty id is returned.
	 */
	public String SendGCInvite(String aAccountId, String aRoom, String aInvitee) {
		Log.i(LOG_TAG, "SendGCInvite " + aAccountId + " " + aRoom + " " + aInvitee);
		return "";
	}

	/**
	 * Only logs and returns an empty id, like SendGCInvite.
	 */
	public String SendGCCreationReq(String aAccountId, String aRoom, String aInvitee1, String invitee2) {
		Log.i(LOG_TAG, "SendGCCreationReq " + aAccountId + " " + aRoom + " " + aInvitee1 + " " + invitee2);
		return "";
	}

	/**
	 * Returns true only when the account exists, is enabled, has IM presence on and the native
	 * call returns zero or more. The uri gets a sip: prefix first.
	 */
	protected boolean SendTyping(String nickname, String uri, final int typing) {

		Log.d(LOG_TAG, "SendTyping(" + nickname + ", " + uri +", "+ typing);

		boolean lbReturnValue = false;

		IAccountsCtrlActions accountsCtrl = mController.getAccountsCtrl().getEvents();
		Account account = accountsCtrl.getAccount(nickname);
		if (account == null) {
			Log.e(LOG_TAG, "Bad account info " + nickname);
			return false;
		}
		if (account.isEnabled() && account.getIsIMPresence()) {
			if(SipMain_swig.SimpleSendTyping(nickname, fixOutgoingUri(uri), typing) >= 0) {
				lbReturnValue = true;
			}
		}

		return lbReturnValue;
	}

	/**
	 * Checks the account and the global flags on the calling thread, then posts to mSimpleHandler.
	 * from and to are stripped to user@host, while the quoted display name is taken from the raw
	 * from. The account is first looked up by nickname and then replaced by
	 * getPropperAccountFromUri.
	 */
	public void OnPager2(int accountId, String nickname, final int call_id, String from, String to, String contact, String pid, String mime_type, String body, String msgType,
			String callID) {
		Log.i(LOG_TAG, "OnPager2 accountId: " + accountId + " nickname: " + nickname + " " + call_id + " from:" + from + " to:" + to + " contact:" + contact + " pid:" + pid + " mime:" + mime_type + " b:" + body + " mt:"
				+ msgType + " callID:" + callID);

		IAccountsCtrlActions accountsCtrl = mController.getAccountsCtrl().getEvents();
		Account account = accountsCtrl.getAccount(nickname);

		// handle redundant incoming accounts 
		account = getPropperAccountFromUri(to, account);

		if (account == null) {
			Log.e(LOG_TAG, "Bad account info " + nickname);
			return;
		}

		// The account must be enabled with SMS or IM on, and at least one of the global
		// IM-presence and SMS settings must be on; otherwise the message is logged and dropped.
		if (account.isEnabled() && (account.getIsSms() || account.getIsIMPresence())) {
			if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)
					&& !mController.getSettingsCtrl().getEvents().getBool(ESetting.Sms)) {
				Log.e(LOG_TAG, "Global IMPS and SMS disabled");
				return;
			}

			Bundle bdl = new Bundle();
			bdl.putString("nickname", nickname);
			bdl.putInt("callId", call_id);
			bdl.putString("from", cleanupIncomingUri(from));
			bdl.putString("displayNameFrom", getDisplayNameFromUri(from));
			bdl.putString("to", cleanupIncomingUri(to));
			bdl.putString("contact", contact);
			bdl.putString("mimeType", mime_type);
			bdl.putString("body", body);
			bdl.putString("pAssertedIdentity",pid);
			bdl.putString("msgType", msgType);
			bdl.putString("callID_str", callID);

			Message msg = mSimpleHandler.obtainMessage(MSG_PAGER2, 0, 0, null);
			msg.setData(bdl);
			mSimpleHandler.sendMessage(msg);

		} else {
			Log.e(LOG_TAG, "Acount is disabled or SMS and IM not active " + nickname);
		}

		return;
	}

	/**
	 * With a non-blank msgid, the pending record is always removed, whatever the status. For a
	 * 415, its text and session type are kept for resending when nickname and destination match
	 * the record case-insensitively. A 200 posts nothing. Other statuses post MSG_PAGER_STATUS2,
	 * with the resend fields only when a match was found.
	 */
	public void OnPagerStatus2(int accountId, String nickname, final int call_id, String to, int status, String reason, String msgid) {
		Log.i(LOG_TAG, "OnPagerStatus2 " + accountId + " status: " + status + " nickname: " + nickname + " to: " + to + " msgid: " + msgid);

		String resendMsg = null;
		ESessionType msgType = null;
		if (msgid != null && !msgid.trim().equals("") && mPendingMessages != null) {
			Log.i(LOG_TAG, "OnPagerStatus2.1 ");
			if (status == 415) {
				Log.i(LOG_TAG, "OnPagerStatus2.2 ");
				SentMessageRecord aRecord = mPendingMessages.get(msgid);
				Log.i(LOG_TAG, "OnPagerStatus2.3 ");
				if (aRecord != null) {
					Log.i(LOG_TAG, "OnPagerStatus2.4 ");
					String nName = aRecord.mNickName;
					String toUri = aRecord.mToUri;
					Log.i(LOG_TAG, "OnPagerStatus2.5 " + nName + " " + toUri + " " + nickname + " " + to);
					if (nName.equalsIgnoreCase(nickname) && toUri.equalsIgnoreCase(to)) {
						resendMsg = aRecord.mMsg;
						msgType = aRecord.mType;
						Log.i(LOG_TAG, "OnPagerStatus2.6 " + resendMsg + " "
								+ msgType);
					}
				}
			}

			mPendingMessages.remove(msgid);

			Log.i(LOG_TAG, "OnPagerStatus2.7 - " + mPendingMessages.size());
		}

		if (status != 200) {

			Bundle bdl = new Bundle();
			bdl.putString("nickname", nickname);
			bdl.putInt("callId", call_id);
			bdl.putString("to", to);
			bdl.putInt("status", status);
			if (resendMsg != null) {
				bdl.putString("resendmsg", resendMsg);
				bdl.putString("msgtype", msgType.toString());
			}

			Message msg = mSimpleHandler.obtainMessage(MSG_PAGER_STATUS2, 0, 0, null);
			msg.setData(bdl);
			mSimpleHandler.sendMessage(msg);
		}

		return;
	}

	/**
	 * Only from is cleaned; to and pid are forwarded as given. No account or settings check is
	 * made before posting.
	 */
	public void OnTyping2(int accountId, String nickname, int call_id, String from, String to, String pid, int is_typing) {
		Log.i(LOG_TAG, "OnTyping2 " + accountId);

		Bundle bdl = new Bundle();
		bdl.putString("nickname", nickname);
		bdl.putInt("callId", call_id);
		bdl.putString("from", cleanupIncomingUri(from));
		bdl.putString("to", to);
		bdl.putInt("isTyping", is_typing);
		bdl.putString("pAssertedIdentity", pid);

		Message msg = mSimpleHandler.obtainMessage(MSG_ON_TYPING2, 0, 0, null);
		msg.setData(bdl);
		mSimpleHandler.sendMessage(msg);

		return;
	}

	/**
	 * Returns 0 at once and fetches on a new thread, so the native caller never waits on HTTP.
	 * processContentFetch's return value is discarded, and the fetched content reaches the native
	 * side only through ProcessFetchedContent.
	 */
	public int OnContentFetch(int accountId, final String contentUrl, final String requestId) { 

		Log.i(LOG_TAG, "OnContentFetch accountId: " + accountId + " contentUrl: " + contentUrl + " requestId:" + requestId);

		final int accountId1 = accountId;
		final String contentUrl1 = contentUrl;
		final String requestId1 = requestId;

		new Thread(new Runnable() {

			public void run() {
				Log.i(LOG_TAG, "Run in separate thread");

				processContentFetch(accountId1, contentUrl1, requestId1);

				Log.i(LOG_TAG, "Run in separate thread done");
			}
		}).start();

		return 0;
	}

	/*
	 * Do the content fetch in an separate thread.
	 */
	private int processContentFetch(int accountId, String contentUrl, String requestId) { 

		// Looks the account up by numeric id and GETs contentUrl with the account's user@domain
		// and password as credentials for any host. On a 200 it passes headers and body to the
		// native side and returns that call's result. Every other outcome returns 0: no account, a
		// non-200 status, or an exception.
		Account lAccount = null;
		IAccountsCtrlActions accCtrl = mController.getAccountsCtrl().getEvents();

		if (accCtrl != null) {
			lAccount = accCtrl.getAccount(accountId);
		} else {
			Log.e(LOG_TAG, "Can not get AccountsContrller.");
		}

		if (lAccount == null) {
			Log.e(LOG_TAG, "No valid account for accountID " + accountId);
			return 0;
		} 

		HttpClient lClient = null;
		String userAgent = LocalString.getBrandedString((mController.getSettingsCtrl().getEvents().getStr(ESetting.HttpUserAgent)));
		// get ignoring flag for sopi cert verification
		boolean ignore = false;
		// The ignore flag is read only for the primary account, and only when the settings check
		// in this condition passes; otherwise the default client is used.
		if(mController.getSettingsCtrl().getEvents().genbandEnabled() && accCtrl.isPrimaryAccount(lAccount)) {
			ignore = lAccount.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify);
		}

		Log.i(LOG_TAG, "processContentFetch 411: " + lAccount.getUserName() + "@" + lAccount.getDomain() + " " + contentUrl + " "
				+ userAgent + " " + ignore + " " + lAccount.getNickname());

		HttpParams httpParameters = new BasicHttpParams();
		// 3 s to connect and 5 s without data while reading; a timeout throws into the catch
		// below.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);

		lClient = new DefaultHttpClient(httpParameters);

		// Stored in the static fields because wrapClient takes its credentials from them, not from
		// lClient; the same credentials are also set on lClient directly.
		userCred = lAccount.getUserName() + "@" +lAccount.getDomain();
		pwdCred = lAccount.getPassword();
		Credentials defaultCreds = new UsernamePasswordCredentials(lAccount.getUserName() + "@" +lAccount.getDomain(), lAccount.getPassword());

		AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT);
		((DefaultHttpClient) lClient).getCredentialsProvider().setCredentials(authScope, defaultCreds);

		// Certificate checks are only skipped when the account asks for it
		if (ignore) {
			// wrapClient returns a new client on the same connection manager. If it fails it
			// returns null, execute below throws, and the catch returns 0.
			lClient = WebClientDevWrapper.wrapClient(lClient);
		}

		try {

			HttpGet lGetRequest = new HttpGet(contentUrl);

			HttpResponse lResponse = lClient.execute(lGetRequest);

			Log.e(LOG_TAG, "OnContentFetch - getContentLength1 = " + lResponse.getEntity().getContentLength());
			Log.e(LOG_TAG, "OnContentFetch - getContentLength2 = " + lResponse.getEntity().toString());
			Log.e(LOG_TAG, "OnContentFetch - getContentLength3 = " + lResponse.getEntity().isStreaming());
			Log.e(LOG_TAG, "OnContentFetch - getContentLength4 = ");

			InputStream is = lResponse.getEntity().getContent();
			Log.e(LOG_TAG, "OnContentFetch - getContentLength6 = " + is.toString());

			//Read response as string
			String fetchedResponse = "";
			// count1 counts characters without line breaks and is only logged.
			int count1 = 0;

			if (is != null) {
				try {
					// Lines are joined again with CRLF, so every ending becomes CRLF and a final
					// CRLF is always added: a\nb becomes a\r\nb\r\n. A read error keeps whatever
					// was collected so far.
					BufferedReader lReader = new BufferedReader(new InputStreamReader(is), 8192);

					boolean lbSuccess = true;
					String lsLineContent = null;

					while (lbSuccess) {
						lsLineContent = lReader.readLine();
						if (lsLineContent == null)
							break;
						count1 += lsLineContent.length();

						fetchedResponse += (lsLineContent+"\r\n");

					}

					Log.e(LOG_TAG, "OnContentFetch - SUCCEEDED 3 - " + is.available());

				} catch (Exception e) {
					Log.e(LOG_TAG, "OnContentFetch - Error - ", e);
				}
			}

			Header[] hdrs = lResponse.getAllHeaders();
			String headers = "";

			Log.e(LOG_TAG, "OnContentFetch - headers - " + hdrs.length );

			for (int i=0; i<hdrs.length; i++) {

				Log.e(LOG_TAG, "OnContentFetch - header: " + hdrs[i].getName() + ":"+ hdrs[i].getValue() + " " + hdrs[i].toString());

				// Headers are rebuilt as Name: value lines, each ending in CRLF.
				headers += (hdrs[i].getName() + ": "+hdrs[i].getValue()+"\r\n"); 
			}

			int statusCode = lResponse.getStatusLine().getStatusCode();

			Log.e(LOG_TAG, "OnContentFetch - fetched response - " + count1 + " " + fetchedResponse.length());

			// The lengths passed are Java string lengths in chars, not byte counts.
			if(statusCode == 200) {
				//Process callback with the string
				return SipMain_swig.ProcessFetchedContent(requestId, requestId.length(), 200, headers, headers.length(), fetchedResponse, fetchedResponse.length());
			}

			if (statusCode != 200) {
				Log.e(LOG_TAG, "OnContentFetch - server status code = " + statusCode);
			} else {
				Log.i(LOG_TAG, "OnContentFetch - SUCCEEDED performing HTTP request statusCode = " + statusCode);
			}
		} catch (Exception e) {

			Log.e(LOG_TAG, "OnContentFetch - Error performing HTTP get request", e);
			return 0;

		}

		return 0;
	}

	public int OnPreListSubStateChanged(String stateName, String termReason) 
	{
		Log.i(LOG_TAG, "OnPreListSubStateChanged stateName: " + stateName  + " termReason:" + termReason);

		return 0;
	}


	/* **************************************************************************
	 * Code below is for IMPS
	 */

	public int OnBuddyState(String uri, int buddyState, int rpidActivity, String note, int userInput, String activityOther) {
		// The return value reports the presence mode to the native caller: 1 for mode 100, 2 for
		// mode 101, else 0. The first enabled SIP account with IM or SMS decides, since both mode
		// checks return from inside the loop, after emptying the static holder for new per-device
		// reports. The sentinel call (-999, -1, -1, null note) is only a mode query and returns 0
		// before posting. Otherwise one message is posted per matching account, each delayed 300
		// ms.
		Log.i(LOG_TAG, "OnBuddyState " + uri + " buddyState:" + buddyState + " rpidActivity:" + rpidActivity + " note:" + note + " userInput: " + userInput + " , "+ "activityOther: "+ activityOther);

		if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {
			Log.e(LOG_TAG, "Global IMPS disabled");
			return 0;
		}

		ArrayList<Account> matchedAccounts = new ArrayList<Account>();
		@SuppressWarnings("unchecked")
		ArrayList<Account> sipAccounts = (ArrayList<Account>) mController.getAccountsCtrl().getEvents().getAccounts(EAccountType.Sip);
		if (sipAccounts != null && sipAccounts.size() > 0) {
			for (Account acct : sipAccounts) {
				if (acct.isEnabled() && (acct.getIsIMPresence() || acct.getIsSms())) {
					matchedAccounts.add(acct);
				}
			}
		}

		if (matchedAccounts.isEmpty()) {
			Log.e(LOG_TAG, "No enabled account with SMS or IM active with uri - " + uri);
			return 0;
		}
		
		Iterator<Account> iter = matchedAccounts.iterator();
		while (iter.hasNext()) {
			Account acc = null;
			acc = iter.next();
			if (acc.getInt(EAccSetting.GenbandPresenceMode) == GENBAND_PRESENCE_MODE_TELEFONICA) {
				Log.i(LOG_TAG, "Telefonica presence mode");
				if (telefonicaPresenceHolder == null) {
					telefonicaPresenceHolder = new TelefonicaPresenceInfo();
				}
				telefonicaPresenceHolder.clearPresence();
				return 1;
			}
			if (acc.getInt(EAccSetting.GenbandPresenceMode) == GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE) {
				Log.i(LOG_TAG, "Telefonica presence - multi-enabled");
				if (telefonicaPresenceHolder == null) {
					telefonicaPresenceHolder = new TelefonicaPresenceInfo();
				}
				telefonicaPresenceHolder.clearPresence();
				return 2;
			}

			if (buddyState == -999 && rpidActivity == -1 && userInput == -1 && note == null) {
				Log.i(LOG_TAG, "This is just a query for presence mode");
				return 0;
			}

			Bundle bdl = new Bundle();
			bdl.putString("uri", cleanupIncomingUri(uri));
			bdl.putInt("buddyState", buddyState);
			bdl.putInt("rpidActivity", rpidActivity);
			bdl.putString("note", note);
			bdl.putInt("userInput", userInput);
			bdl.putString("nickname", acc.getNickname());
			bdl.putString("activityOther", activityOther);

			// With passive presence on, a URI containing the account's user name is routed as the
			// account's own state. This is a substring test, so user 10 also matches 100@host.
			int msgType = MSG_BUDDY_STATE;	

			//Handling Self Presence
			if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeaturePassivePresence)
					&& uri.contains(acc.getUserName())) {
				Log.d(LOG_TAG, "Self Presence");
				msgType = MSG_SELF_PRESENCE_CHANGED;
			}

			Message msg = mSimpleHandler.obtainMessage(msgType, 0, 0, null);
			msg.setData(bdl);
			mSimpleHandler.sendMessageDelayed(msg, 300);


		}

		return 0;
	}

	/**
	 * Handles per-device presence reports in modes 100 and 101. Each report becomes a precedence,
	 * where lower wins, and is stored in the static holder. A call with buddyState, precedence,
	 * resourceType, timeStamp, actCount and activity all -1 ends the batch and posts the composite
	 * status. The account is the first SIP account whose domain text appears in uri and must be
	 * enabled with SMS or IM on. Returns 0 in every case.
	 */
	public int OnTelefonicaBuddyState(String uri, int buddyState, int precedence, int resourceType, 
			int timeStamp, int actCount, int activity, String otherText, String note, String uAgent) {
		Log.i(LOG_TAG, "OnTelefonicaBuddyState " + uri + " buddyState:" + buddyState + " precedence:" + precedence +
				" resourceType:" + resourceType + " timeStamp: " + timeStamp + " actCount: " + actCount +
				" activity: " + activity + " otherText: " + otherText + " note: " + note + " uAgent: " + uAgent);

		if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {
			Log.e(LOG_TAG, "Global IMPS disabled");
			return 0;
		}


		Bundle bdl = new Bundle();
		bdl.putString("uri", cleanupIncomingUri(uri));

		Account account = null;

		ArrayList<Account> sipAccounts =(ArrayList<Account>) mController.getAccountsCtrl().getEvents()
				.getAccounts(EAccountType.Sip);

		boolean found = false;

		if (sipAccounts != null && sipAccounts.size() > 0) {
			Iterator<Account> iter = sipAccounts.iterator();

			while (iter.hasNext() && !found) {
				Account tAccount = iter.next();

				if (uri.contains(tAccount.getDomain())) {
					account = tAccount;
					found = true;
				}
			}

			if (account != null) {    
				bdl.putString("nickname", account.getNickname());
			}
		}

		if (account == null) {
			Log.e(LOG_TAG, "Bad account info");
			return 0;
		}

		// Only the else branch acts: a disabled account, or one with neither SMS nor IM, stops
		// here.
		if (account.isEnabled() && (account.getIsSms() || account.getIsIMPresence())) {


		} else {
			Log.e(LOG_TAG, "Acount is disabled or SMS and IM not active ");
			return 0;
		}

		if (buddyState == -1 && precedence == -1 && resourceType == -1 && timeStamp == -1 && actCount == -1 && activity == -1) {
			Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one. Wrap up");
			// An end marker with no stored reports posts nothing.
			if (telefonicaPresenceHolder == null || telefonicaPresenceHolder.size() < 1) {
				return 0;
			}
			// Pick out the best

			TelefonicaPresenceInfo.TelefonicaPresence compositePre = getCompositePresence();
			if (compositePre != null) {
				Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 1 - " + compositePre.getStatus());
				Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 2 - " + compositePre.getStatus().getId());
				Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 3 - " + compositePre.mOtherText);
				Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 4 - " + compositePre.mResourceType);
				// Connected on resource type 0 or 1 is shown as available.
				if (compositePre.getStatus() == EPresenceStatus.eConnected) {
					Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 5 - " + compositePre.mResourceType);
					switch (compositePre.mResourceType) {
					case 0:
					case 1:
						compositePre.setStatus(EPresenceStatus.eAvailable);
						break;
					}
				}
				Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 2.1 - " + compositePre.getStatus());
				Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 2.2 - " + compositePre.getStatus().getId());
				Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 2.3 - " + compositePre.mOtherText);
				Log.i(LOG_TAG, "OnTelefonicaBuddyState LAST one 2.4 - " + compositePre.mResourceType);
				bdl.putInt("statusid", compositePre.getStatus().getId()); 
				// otherText takes priority over the presence note as the posted note.
				if (compositePre.mOtherText != null) {
					bdl.putString("note", compositePre.mOtherText);
				} else if (compositePre.getPresenceNote() != null) {
					bdl.putString("note", compositePre.getPresenceNote());
				}

				int msgType = MSG_TELEFONICA_BUDDY_STATE;
				//Handling Self Presence
				if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeaturePassivePresence)
						&& uri.contains(account.getUserName())) {
					Log.d(LOG_TAG, "Self Presence");
					msgType = MSG_TELEFONICA_SELF_PRESENCE_CHANGED;
				}

				Log.i(LOG_TAG, "OnTelefonicaBuddyState call 7");
				Message msg = mSimpleHandler.obtainMessage(msgType, 0, 0, null);
				msg.setData(bdl);
				mSimpleHandler.sendMessage(msg);
			}
			return 0;
		}

		// The user agent has the form a-b-c-d. Field 1 sets resourceType (1 for mobile, else 0,
		// overriding the argument), and field 3 must be permanent or dynamic; any other field
		// count or type drops the report. Example: X-mobile-42-dynamic gives resourceType 1,
		// dynamic. PublishMyPresence builds this same shape. Without a user agent, the argument's
		// resourceType and precedence are kept.
		String tyAgent = null;
		String type = null;
		int precedenceFinal = precedence;
		if (uAgent != null) {
			Log.i(LOG_TAG, "OnTelefonicaBuddyState 2");
			TextUtils.StringSplitter uASplitter = new TextUtils.SimpleStringSplitter('-');
			uASplitter.setString(uAgent);
			Iterator<String> iu = uASplitter.iterator();
			int count = 0;
			while (iu.hasNext()) {
				if (count == 1) {
					tyAgent = iu.next();
					Log.i(LOG_TAG, "OnTelefonicaBuddyState 2.1");
				} else if (count == 3) {
					type = iu.next();
					Log.i(LOG_TAG, "OnTelefonicaBuddyState 2.2");
				} else {
					iu.next();
				}
				count++;
			}
			Log.i(LOG_TAG, "OnTelefonicaBuddyState 3 - " + count + " " + tyAgent + " " + type);
			if (count != 4) {
				Log.i(LOG_TAG, "OnTelefonicaBuddyState 4");
				return 0;
			}
			resourceType = 0;

			if (tyAgent.equalsIgnoreCase("mobile")) {
				resourceType = 1;
			}

			boolean permanent = false;
			if (type.equalsIgnoreCase("permanent")) {
				permanent = true;
			} else if (type.equalsIgnoreCase("dynamic")) {
				permanent = false;
			} else {
				return 0;
			}
			Log.i(LOG_TAG, "OnTelefonicaBuddyState 5");


			// With no activities, precedence 7 on resource 0 or 1 becomes eConnected with
			// precedence 6, ranking it ahead of a plain 7.
			if (actCount == 0) {
				Log.i(LOG_TAG, "OnTelefonicaBuddyState 6");
				if (precedence == 7 && (resourceType == 0 || resourceType == 1)) {
					buddyState = EPresenceStatus.eConnected.getId();
					precedenceFinal = 6;
				}
			} else if (actCount > 0) {
				// Permanent reports get precedence 0. Dynamic ones get: away 9, busy 10, on the
				// phone 2, lunch 5, vacation 3, holiday 4, and other 11, or 1 when otherText
				// equals the do-not-disturb text. Unlisted activities keep the incoming
				// precedence.
				Log.i(LOG_TAG, "OnTelefonicaBuddyState 7");
				switch (activity) {
				case 1:
					if (permanent) {
						precedenceFinal = 0;
					} else {
						precedenceFinal = 9;
					}
					break;
				case 2:
					if (permanent) {
						precedenceFinal = 0;
					} else {
						precedenceFinal = 10;                    	
					}
					break;
				case 3:
					if (permanent) {
						precedenceFinal = 0;                    		
					} else {
						precedenceFinal = 2;
					}
					break;
				case 4:
					if (permanent) {
						precedenceFinal = 0;                    		
					} else {
						precedenceFinal = 5;
					}
					break;
				case 5:
					if (permanent) {
						precedenceFinal = 0;                    		
					} else {
						precedenceFinal = 3;
					}
					break;
				case 6:
					if (permanent) {
						precedenceFinal = 0;                    		
					} else {
						precedenceFinal = 4;
					}
					break;
				case 999:
					boolean removed = false;
					if (otherText != null) {
						Log.i(LOG_TAG, "OnTelefonicaBuddyState 8");
						if (otherText.equalsIgnoreCase(TELEFONICA_DND_TEXT)) {
							Log.i(LOG_TAG, "OnTelefonicaBuddyState 9");
							if (permanent) {
								precedenceFinal = 0;                    		
							} else {
								precedenceFinal = 1;
							}
							removed = true;                    		
						}
					}
					Log.i(LOG_TAG, "OnTelefonicaBuddyState 10");
					if (!removed) {
						if (permanent) {
							precedenceFinal = 0;                    		
						} else {
							precedenceFinal = 11;
						}                    		
					}
					break;
				}
			}
		}

		Log.i(LOG_TAG, "OnTelefonicaBuddyState 11");

		// Stored with the adjusted buddyState, precedence and resourceType; the holder is created
		// on first use.
		TelefonicaPresenceInfo.TelefonicaPresence aTPre = new TelefonicaPresenceInfo.TelefonicaPresence(uri, account, timeStamp, buddyState, precedenceFinal, resourceType, otherText, note);
		if (telefonicaPresenceHolder == null) {
			telefonicaPresenceHolder = new TelefonicaPresenceInfo(); 
		}
		telefonicaPresenceHolder.addPresence(aTPre);
		return 0;
	}

	/**
	 * Needs a non-null holder. For each group (types 0 and 1 together, type 2, type 3) it keeps
	 * the report with the newest timestamp, breaking equal timestamps by lower precedence. It then
	 * picks the lowest precedence across groups, and a tie keeps the earlier group in that order.
	 * Example: newest 0/1 report at precedence 6, type 2 at 2, type 3 at 2 gives the type 2
	 * report. Returns null when no report has type 0 to 3.
	 */
	private TelefonicaPresenceInfo.TelefonicaPresence getCompositePresence() {

		TelefonicaPresenceInfo.TelefonicaPresence softPhone = null;
		TelefonicaPresenceInfo.TelefonicaPresence mobileDevice = null;
		TelefonicaPresenceInfo.TelefonicaPresence pabxDevice = null;
		for(int i = 0; i < telefonicaPresenceHolder.size(); i++)
		{


			TelefonicaPresenceInfo.TelefonicaPresence tp = telefonicaPresenceHolder.getPresence(i);
			Log.i(LOG_TAG, "TelefonicaPresenceInfo 0 - " + tp.getStatus().getId() + " " + tp.mResourceType + " " + tp.mTimestamp + " " + tp.mPrecedence);
			switch(tp.mResourceType) {
			
			case 0:
			case 1:
			{
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 1");
				if (softPhone != null) Log.i(LOG_TAG, "TelefonicaPresenceInfo 1.1 - " + softPhone.getStatus().getId() + " " + softPhone.mResourceType + " " + softPhone.mTimestamp + " " + softPhone.mPrecedence);
				if (softPhone == null) {
					softPhone = tp;
				} else if ((tp.mTimestamp > softPhone.mTimestamp) ||
						(tp.mTimestamp == softPhone.mTimestamp && tp.mPrecedence < softPhone.mPrecedence)) {
					softPhone = tp;
				}
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 1.2 - " + softPhone.getStatus().getId() + " " + softPhone.mResourceType + " " + softPhone.mTimestamp + " " + softPhone.mPrecedence);
			}
			break;
			case 2:
			{
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 2");
				if (mobileDevice != null) Log.i(LOG_TAG, "TelefonicaPresenceInfo 2.1 - " + mobileDevice.getStatus().getId() + " " + mobileDevice.mResourceType + " " + mobileDevice.mTimestamp + " " + mobileDevice.mPrecedence);
				if (mobileDevice == null) {
					mobileDevice = tp;
				} else if ((tp.mTimestamp > mobileDevice.mTimestamp) ||
						(tp.mTimestamp == mobileDevice.mTimestamp && tp.mPrecedence < mobileDevice.mPrecedence)) {
					mobileDevice = tp;
				}
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 2.2 - " + mobileDevice.getStatus().getId() + " " + mobileDevice.mResourceType + " " + mobileDevice.mTimestamp + " " + mobileDevice.mPrecedence);
			}
			break;
			case 3:
			{
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 3");
				if (pabxDevice != null) Log.i(LOG_TAG, "TelefonicaPresenceInfo 3.1 - " + pabxDevice.getStatus().getId() + " " + pabxDevice.mResourceType + " " + pabxDevice.mTimestamp + " " + pabxDevice.mPrecedence);
				if (pabxDevice == null) {
					pabxDevice = tp;
				} else if ((tp.mTimestamp > pabxDevice.mTimestamp) ||
						(tp.mTimestamp == pabxDevice.mTimestamp && tp.mPrecedence < pabxDevice.mPrecedence)) {
					pabxDevice = tp;
				}
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 3.2 - " + pabxDevice.getStatus().getId() + " " + pabxDevice.mResourceType + " " + pabxDevice.mTimestamp + " " + pabxDevice.mPrecedence);
			}
			break;
			}
		}
		TelefonicaPresenceInfo.TelefonicaPresence mininumPrecedencePresenceInfo = null;
		if (softPhone != null) {
			Log.i(LOG_TAG, "TelefonicaPresenceInfo 4.1.1 - " + softPhone.getStatus().getId() + " " + softPhone.mResourceType + " " + softPhone.mTimestamp + " " + softPhone.mPrecedence);			
			mininumPrecedencePresenceInfo = softPhone;
		}

		if (mobileDevice != null) Log.i(LOG_TAG, "TelefonicaPresenceInfo 4.1.2 - " + mobileDevice.getStatus().getId() + " " + mobileDevice.mResourceType + " " + mobileDevice.mTimestamp + " " + mobileDevice.mPrecedence);
		if (mininumPrecedencePresenceInfo == null) {
			Log.i(LOG_TAG, "TelefonicaPresenceInfo 4.2");
			mininumPrecedencePresenceInfo = mobileDevice;
		} else if (mobileDevice != null){
			if (mobileDevice.mPrecedence < mininumPrecedencePresenceInfo.mPrecedence) {
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 4.3");
				mininumPrecedencePresenceInfo = mobileDevice;
			}
		}
		if (mininumPrecedencePresenceInfo != null) Log.i(LOG_TAG, "TelefonicaPresenceInfo 5.1.1 - " + mininumPrecedencePresenceInfo.getStatus().getId() + " " + mininumPrecedencePresenceInfo.mResourceType + " " + mininumPrecedencePresenceInfo.mTimestamp + " " + mininumPrecedencePresenceInfo.mPrecedence);
		if (pabxDevice != null) Log.i(LOG_TAG, "TelefonicaPresenceInfo 5.1.2 - " + pabxDevice.getStatus().getId() + " " + pabxDevice.mResourceType + " " + pabxDevice.mTimestamp + " " + pabxDevice.mPrecedence);
		if (mininumPrecedencePresenceInfo == null) {
			Log.i(LOG_TAG, "TelefonicaPresenceInfo 5.2");
			mininumPrecedencePresenceInfo = pabxDevice;
		} else if (pabxDevice != null) {
			if (pabxDevice.mPrecedence < mininumPrecedencePresenceInfo.mPrecedence) {
				mininumPrecedencePresenceInfo = pabxDevice; 
				Log.i(LOG_TAG, "TelefonicaPresenceInfo 5.3");
			}
		}
		if (mininumPrecedencePresenceInfo != null) Log.i(LOG_TAG, "TelefonicaPresenceInfo 6 - " + mininumPrecedencePresenceInfo.getStatus().getId() + " " + mininumPrecedencePresenceInfo.mResourceType + " " + mininumPrecedencePresenceInfo.mTimestamp + " " + mininumPrecedencePresenceInfo.mPrecedence);
		return mininumPrecedencePresenceInfo;
	}

	public void OnBuddyEvsubState(int buddy_id) {
		Log.i(LOG_TAG, "OnBuddyEvsubState");
	}

	/**
	 * Posts only when global IM presence is on, and the handler takes no action for this code.
	 */
	public void OnIncomingSubscribe(int accountId, String nickname, int buddy_id, String from, int code, String reason) {
		Log.i(LOG_TAG, "OnIncomingSubscribe " + accountId);

		if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {
			Log.e(LOG_TAG, "Global IMPS disabled");
			return;
		}

		Bundle bdl = new Bundle();
		bdl.putString("nickname", nickname);
		bdl.putInt("buddyId", buddy_id);
		bdl.putString("from", cleanupIncomingUri(from));
		bdl.putInt("code", code);
		bdl.putString("reason", reason);

		Message msg = mSimpleHandler.obtainMessage(MSG_INCOMING_SUBSCRIBE, 0, 0, null);
		msg.setData(bdl);
		mSimpleHandler.sendMessage(msg);
	}

	/**
	 * Maps the status to an online flag, activity code, user-input value and other-text,
	 * XML-escapes the note and publishes through the native layer. Returns true when the native
	 * result is zero or more. The account is looked up by nickname and must exist. Statuses with
	 * no case of their own publish activity unknown and offline.
	 */
	public boolean PublishMyPresence(String nickname, EPresenceStatus aPresenceStatus, String status, boolean manuallyTriggered) {

		Log.i(LOG_TAG, "PublishMyPresence " + nickname + " " + status + " " + manuallyTriggered);

		boolean lbRet = false;

		if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {
			Log.e(LOG_TAG, "Global IMPS disabled");
			return lbRet;
		}

		Account lAccount = mController.getAccountsCtrl().getEvents().getAccount(nickname);

		if (!lAccount.getIsIMPresence()) {
			Log.e(LOG_TAG, "IMPS disabled for account");
			return lbRet;
		}

		int rpidAcivity = PJRPID_ACTIVITY_UNKNOWN; 
		int isOnline = 0;

		int rpidUserInput = PJRPID_USERINPUT_IDLE; 
		String otherText = null;

		String outStatus = status;
		if (outStatus == null){
			outStatus = new String("");
		}    
		// & is escaped first so the entities added by the next lines are not escaped again: a<b&c
		// becomes a&lt;b&amp;c.
		outStatus = outStatus.replaceAll("&", "&amp;");
		outStatus = outStatus.replaceAll(">", "&gt;");
		outStatus = outStatus.replaceAll("<", "&lt;");
		outStatus = outStatus.replaceAll("\"", "&quot;");
		outStatus = outStatus.replaceAll("'", "&apos;");

		// Blanked after escaping, so when the flag is set an empty note is always published.
		if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureDisableMyStatusNote)) {
			outStatus = "";
		}

		boolean forTelefonica = false;
		if (lAccount.getInt(EAccSetting.GenbandPresenceMode) == GENBAND_PRESENCE_MODE_TELEFONICA || lAccount.getInt(EAccSetting.GenbandPresenceMode) == GENBAND_PRESENCE_MODE_TELEFONICA_MULTI_PRESENCE) {
			forTelefonica = true;
		}

		switch (aPresenceStatus) {

		case eOffline:
			rpidAcivity = PJRPID_ACTIVITY_UNKNOWN; 
			isOnline = 0;
			break;

		case eOutToLunch:
			rpidAcivity = PJRPID_ACTIVITY_LUNCH; 
			isOnline = 1;
			break;

		case eAway:
			rpidAcivity = PJRPID_ACTIVITY_AWAY; 
			isOnline = 1;
			break;

		case eBusy:
			rpidAcivity = PJRPID_ACTIVITY_BUSY; 
			isOnline = 0;
			break;

		case eOnVacation:
			rpidAcivity = PJRPID_ACTIVITY_VACATION; 
			isOnline = 0;
			break;

		case eDoNotDisturb:
			rpidAcivity = PJRPID_ACTIVITY_BUSY;
			otherText = DO_NOT_DISTURB_OTHER_TEXT; 
			isOnline = 0;
			// For Telefonica presence there is a way to convey do not disturb via the more general primitive
			if (forTelefonica) {
				rpidAcivity = PJRPID_ACTIVITY_OTHER;
				otherText = TELEFONICA_DND_TEXT;
			}
			break;

		case eAvailable:
			isOnline = 1;
			// For Telefonica presence we will indicate that this is user initiated
			if (forTelefonica) {
				if (manuallyTriggered) {
					rpidUserInput = PJRPID_USERINPUT_ACTIVE;
				}
			}
			break;

		case eAppearOffline:
			isOnline = 0;
			break;

		case eConnected:
			isOnline = 1;
			// For Telefonica presence we will indicate that this is user initiated
			if (forTelefonica) {
				if (manuallyTriggered) {
					rpidUserInput = PJRPID_USERINPUT_ACTIVE;
				}
			}
			break;

		case eUnknown:
			rpidAcivity = PJRPID_ACTIVITY_UNKNOWN; 
			isOnline = 1;
			break;

		case eOnThePhone:
			rpidAcivity = PJRPID_ACTIVITY_ONTHEPHONE; 
			isOnline = 1;
			break;

		case eOther:
			rpidAcivity = PJRPID_ACTIVITY_OTHER; 
			isOnline = 1;
			if (forTelefonica && !outStatus.equals("")) {
				otherText = outStatus;
			}
			break;

		default:
			break;
		} // switch aPresenceStatus

		// Willingness open is 0 only for do-not-disturb and 1 for every other status.
		int rpidOverridingWillingnessOpen = 1;
		if (aPresenceStatus == EPresenceStatus.eDoNotDisturb) {
			rpidOverridingWillingnessOpen = 0;
		}

		String rpidClass = null;
		if (forTelefonica) {
			// In modes 100/101, a non-empty note becomes the other-text for every status except
			// offline and other, replacing the do-not-disturb text. Example: do-not-disturb with
			// note lunch sends activity 999 with other-text lunch.
			if (outStatus != null && !outStatus.equals("") && aPresenceStatus != EPresenceStatus.eOffline && aPresenceStatus != EPresenceStatus.eOther) {
				otherText = outStatus;
			}

			String tyAgent = mController.getSettingsCtrl().getEvents().getStr(ESetting.SipUserAgent);

			tyAgent = LocalString.getBrandedString(tyAgent);

			if (!TextUtils.isEmpty(mController.getSettingsCtrl().getEvents().getStr(ESetting.SipUserAgentPrefix))) {
				tyAgent = mController.getSettingsCtrl().getEvents().getStr(ESetting.SipUserAgentPrefix) + " " +  tyAgent; 
			}

			// Built as agent-mobile-session-dynamic, the four-field form the per-device buddy
			// callback parses. The agent is branded and joined to an optional prefix by a space.
			rpidClass = tyAgent+"-mobile-"+lAccount.getSessionID()+"-dynamic";
			Log.d(LOG_TAG, "PublishMyPresence telefonica " + rpidClass + " " + rpidOverridingWillingnessOpen + " " + otherText);
		}

		lbRet = SipMain_swig.SimplePublishMyPresence(nickname, isOnline, rpidAcivity, rpidUserInput, outStatus, rpidClass, otherText, rpidOverridingWillingnessOpen) >= 0;

		return lbRet;
	}

	public boolean initPresenceListSubscription(String account, String presListUri, String username, String domain) {

		boolean result = true;

		Log.d(LOG_TAG, "initPresenceListSubscription " + account + " "+ presListUri +" "+ username +" "+ domain);

		String outUri = presListUri;

		if(outUri.startsWith(";")) {
			outUri = username +"@"+ domain + presListUri;
		}

		Log.d(LOG_TAG, "initPresenceListSubscription: outUri1 = " + outUri);
		outUri = fixOutgoingUri(outUri);
		Log.d(LOG_TAG, "initPresenceListSubscription: outUri2 = " + outUri);

		int juiRc = 0;
		juiRc = SipMain_swig.SubscribePresenceList(account, outUri, mNextContactId);
		if(juiRc < 1){
			Log.e(LOG_TAG, "Subscription for:" + outUri + " failed!");
			result = false;
		}

		return result;
	}

	/**
	 * mNextContactId is incremented even when the native call fails. The id is stored under the
	 * raw uri, not the sip: form that was sent, so Unsubscribe needs the same string. A negative
	 * native result returns false and leaves any earlier id for that uri; success replaces it.
	 */
	public boolean Subscribe(String account, String uri) {

		Log.d(LOG_TAG, "Subscribe " + uri);

		String outUri = fixOutgoingUri(uri);

		if(mBuddySubscribeID == null) {
			mBuddySubscribeID = new Hashtable<String, String>();
		}

		int subscribe_id = 0;
		mNextContactId++;
		subscribe_id = SipMain_swig.SimpleSubscribe(outUri, mNextContactId);
		if(subscribe_id < 0) {
			Log.e(LOG_TAG, "Subscription for:" + outUri + " failed!");
			return false;
		} else {

			Log.d(LOG_TAG, "Subscribed " + uri + " subid="+subscribe_id);

			if(mBuddySubscribeID.containsKey(uri)) {
				mBuddySubscribeID.remove(uri);
			}
			mBuddySubscribeID.put(uri, ""+subscribe_id);

			return true;
		}
	}

	/**
	 * Ends the presence-list subscription with a native call that takes no arguments. The
	 * parameters here only appear in logs, and a native result under 1 returns false.
	 */
	public boolean stopPresenceListSubscription(String account, String presListUri, String username, String domain) {

		boolean result = true;

		Log.d(LOG_TAG, "stopPresenceListSubscription " + account + " "+ presListUri +" "+ username +" "+ domain);

		int juiRc = 0;
		juiRc = SipMain_swig.UnsubscribePresenceList();

		if(juiRc < 1){
			Log.e(LOG_TAG, "UnSubscription for:" + presListUri + " failed!");
			result = false;
		}

		return result;
	}

	/**
	 * Returns false when uri is null, nothing was ever subscribed, no id is stored, or the id is
	 * not a number. A native result of -1 keeps the entry so a later call can try again; success
	 * removes it.
	 */
	public boolean Unsubscribe(String uri) {

		Log.d(LOG_TAG, "Unsubscribe " + uri);

		if (uri == null) {
			return false;
		}

		if (mBuddySubscribeID == null) {
			return false;
		}

		String subid = mBuddySubscribeID.get(uri);

		// If there is no subscription id associated with the uri, we have a problem
		if (subid == null || subid.trim().equals("")) {
			return false;
		}

		try {

			int unSubId = Integer.parseInt(subid);

			if (SipMain_swig.SimpleUnSubscribe(unSubId) == -1) {
				Log.d(LOG_TAG, "Unsubscribe failed.");
				return false;
			}

			Log.d(LOG_TAG, "Unsubscribe succeeded.");
			mBuddySubscribeID.remove(uri);
			return true;

		} catch (Exception e) {
			Log.e(LOG_TAG, "Unsubscribe failed: " + e);
		}

		return false;
	}

	/**
	 * Example: "Desk" <sip:200@pbx> becomes 200@pbx. A string without sip: is only trimmed and
	 * then loses a trailing >. Null is returned unchanged.
	 */
	private String cleanupIncomingUri(String uri) {

		if (uri == null)
			return uri;

		// Strip everything up to and including "sip:"
		String outUri = uri.trim();
		if (uri.contains("sip:")) {
			outUri = uri.substring(uri.indexOf("sip:") + 4, uri.length());
		}

		// Strip a trailing ">"
		if (outUri.endsWith(">")) {
			outUri = outUri.substring(0, outUri.lastIndexOf(">"));
		}

		return outUri;
	}

	/**
	 * Adds sip: unless the string already contains it anywhere: 200@pbx becomes sip:200@pbx.
	 */
	private String fixOutgoingUri(String uri) {
		String outUri = uri.trim();

		if (!uri.contains("sip:")) {
			outUri = "sip:" + outUri;
		}
		return outUri;
	}

	/**
	 * Returns the text after the first double quote up to the next one, e.g. Front Desk from
	 * "Front Desk" <sip:200@pbx>, or null when there is no quote.
	 */
	private String getDisplayNameFromUri(String uri) {

		String retStr = null;
		if (uri.contains("\"")) {
			String[] uriArr = uri.trim().split("\"");
			if (uriArr.length >= 2) {
				retStr = uriArr[1];
			}
		}
		return retStr;
	}

	/**
	 * State 0 gives eUnknown. State 2 maps the activity directly; for 999, activityOther Pending
	 * Authorization or DND gives those states and any other text gives offline. State 1 with a
	 * known user input gives eConnected when the settings flag checked there is set, otherwise
	 * idle for input 0 and available for anything else. Every other case, including state 1 with
	 * input -1, maps the activity: busy with a note equal to the do-not-disturb string gives
	 * eDoNotDisturb, and 999 gives eBeRightBack.
	 */
	private EPresenceStatus getPresenceStatus(int buddyState, int rpidActivity, int userInput, String statusMessage, String activityOther) {
		Log.d(LOG_TAG, "getPresenceStatus buddyState " + buddyState + " rpidActivity " + rpidActivity + " userInput " + userInput + " " + "activityOther: " + activityOther);
		EPresenceStatus lStatus = EPresenceStatus.eUnknown;
		if (buddyState == 0) {	// JUI.PJSUA_BUDDY_STATUS_UNKNOWN)
			lStatus = EPresenceStatus.eUnknown;
		} else if (buddyState == 2) {	// JUI.PJSUA_BUDDY_STATUS_OFFLINE)
			switch (rpidActivity) {
			case PJRPID_ACTIVITY_AWAY:
				lStatus = EPresenceStatus.eAway;
				break;
			case PJRPID_ACTIVITY_BUSY:
				lStatus = EPresenceStatus.eBusy;
				break;
			case PJRPID_ACTIVITY_ONTHEPHONE:
				lStatus = EPresenceStatus.eOnThePhone;
				break;
			case PJRPID_ACTIVITY_LUNCH:
				lStatus = EPresenceStatus.eOutToLunch;
				break;
			case PJRPID_ACTIVITY_VACATION:
				lStatus = EPresenceStatus.eOnVacation;
				break;
			case PJRPID_ACTIVITY_OTHER:
				if (!TextUtils.isEmpty(activityOther) && activityOther.equalsIgnoreCase("Pending Authorization")) {
					lStatus = EPresenceStatus.ePendingAuthorization;
				} else if (!TextUtils.isEmpty(activityOther) && activityOther.equalsIgnoreCase(DO_NOT_DISTURB_OTHER_TEXT)) {
					lStatus = EPresenceStatus.eDoNotDisturb;
				} else {
					if (activityOther != null) {
						Log.w(LOG_TAG, "Received RPID OTHER with unexpected text : " + activityOther);
					}
					lStatus = EPresenceStatus.eOffline;
				}
				break;
			case PJRPID_ACTIVITY_HOLIDAY:
				lStatus = EPresenceStatus.eOnHoliday;
				break;
			case PJRPID_ACTIVITY_UNKNOWN:
			default:
				lStatus = EPresenceStatus.eOffline;
				break;
			}

		} else if ((buddyState == 1) && (userInput != -1)) {	// JUI.PJSUA_BUDDY_STATUS_ONLINE)
			if (mController.getSettingsCtrl().getEvents().genbandEnabled()) {
				// Show eConnected status for GENBAND accounts
				lStatus = EPresenceStatus.eConnected;
			} else if (userInput == PJRPID_USERINPUT_IDLE) {
				// Show eIdle status for a non-genband account (switch to idle on user not having provided any input from a certain period of time on the device)
				lStatus = EPresenceStatus.eIdle;
			} else {
				lStatus = EPresenceStatus.eAvailable;
			}

		} else {
			switch (rpidActivity) {
			case PJRPID_ACTIVITY_AWAY:
				lStatus = EPresenceStatus.eAway;
				break;
			case PJRPID_ACTIVITY_BUSY:
				if (!TextUtils.isEmpty(statusMessage) && statusMessage.toLowerCase(Locale.getDefault()).equals(EPresenceStatus.eDoNotDisturb.getString().toLowerCase(Locale.getDefault()))) {
					lStatus = EPresenceStatus.eDoNotDisturb;
				} else {
					lStatus = EPresenceStatus.eBusy;
				}
				break;
			case PJRPID_ACTIVITY_ONTHEPHONE:
				lStatus = EPresenceStatus.eOnThePhone;
				break;
			case PJRPID_ACTIVITY_LUNCH:
				lStatus = EPresenceStatus.eOutToLunch;
				break;
			case PJRPID_ACTIVITY_VACATION:
				lStatus = EPresenceStatus.eOnVacation;
				break;
			case PJRPID_ACTIVITY_OTHER:
				lStatus = EPresenceStatus.eBeRightBack;
				break;
			case PJRPID_ACTIVITY_HOLIDAY:
				lStatus = EPresenceStatus.eOnHoliday;
				break;
			case PJRPID_ACTIVITY_UNKNOWN:
				if (mController.getSettingsCtrl().getEvents().genbandEnabled()) {
					// Show eConnected status for GENBAND accounts
					lStatus = EPresenceStatus.eConnected;
					break;
				}
				if (userInput == PJRPID_USERINPUT_IDLE) {
					lStatus = EPresenceStatus.eIdle;
					break;
				}
				lStatus = EPresenceStatus.eAvailable;
				break;
			default:
				if (mController.getSettingsCtrl().getEvents().genbandEnabled()) {
					// Show eConnected status for GENBAND accounts
					lStatus = EPresenceStatus.eConnected;
					break;
				}
				lStatus = EPresenceStatus.eAvailable;
				break;
			}
		}

		return lStatus;

	}

	private Account getPropperAccountFromUri(String uri, Account account) {
		try {
			String[] toArr = cleanupIncomingUri(uri).split(";");
			toArr = toArr[0].split("@");
			String usernameFromUri = toArr[0];
			String domainFromUri = "";

			// when we have only username@
			if (toArr.length > 1) {
				// With no domain part the domain stays empty, matches no resolved address, and the
				// given account is returned.
				domainFromUri = InetAddress.getByName(toArr[1]).getHostAddress();
			}

			InetAddress inetAddr = InetAddress.getByName(account.getDomain());
			// check if uri domain & username exist in account data
			if (account.getUserName().equals(usernameFromUri) && inetAddr.getHostAddress().equals(domainFromUri)) {
				// all data valid
				return account;
			} else {
				// check other accounts for ones with same name but different domain and setup
				@SuppressWarnings("unchecked")
				ArrayList<Account> sipAccounts = (ArrayList<Account>) mController.getAccountsCtrl().getEvents().getAccounts(EAccountType.Sip);
				for (Account accTmp : sipAccounts) {
					// The given account was already compared above.
					if (account.isMatching(accTmp)) continue;
					if (accTmp.getUserName().equals(usernameFromUri)) {
						if (InetAddress.getByName(accTmp.getDomain()).getHostAddress().equals(domainFromUri)) {
							return accTmp;
						}      
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error occured while searching for propper account from uri: " + uri + "; error: " + e);
		}
		return account;
	}

	/**
	 * Unsubscribes only buddies whose text after the first @ equals the account's domain exactly.
	 * It passes the buddy's IM address to Unsubscribe, which succeeds only if that exact string
	 * was subscribed.
	 */
	private void unsubscribeBuddies(String accountID) {

		Log.d(LOG_TAG, "Unsubscribing all account buddies! account: " + accountID);

		Account account = mController.getAccountsCtrl().getEvents().getAccount(accountID);

		if (account == null || account.getDomain() == null) {
			return;
		}

		ArrayList<IBuddy> allSipBuddies = mController.getBuddyCtrl().getEvents().getListOfBuddies(IBuddy.EBuddyType.SIP);
		for (IBuddy buddy : allSipBuddies) {
			String buddyUri = (((Buddy) buddy).getImAddress());

			if (buddyUri.contains("@")) {
				String buddyDomain = buddyUri.split("@")[1];
				if (account.getDomain().equals(buddyDomain)) {
					Log.d(LOG_TAG, "Unsubscribing to " + buddyUri);
					Unsubscribe(buddyUri);
				}
			}
		}
	}

	/* **************************************************************************
	 * Code below is for IMPS
	 */

	public void accountConnected(String accountId, String userName, String domain) {
		// Runs once per account until accountDisConnected clears the subscribed flag. The flag is
		// also set when the account is disabled or has IM presence off, so a later call does not
		// try such an account again. Every contact URI that contains the domain as a substring is
		// subscribed, after the account's own URI when passive presence is on, and observers then
		// get onConnect.
		Log.i(LOG_TAG, "accountConnected " + accountId + " " + domain);

		if (!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence)) {
			Log.e(LOG_TAG, "Global IMPS disabled");
			return;
		}

		// Buddies are subscribed only once per account
		if (mController.getAccountsCtrl().getEvents().getAccountBuddySubscribed(accountId)) {
			Log.d(LOG_TAG, "Already subscribed buddies.");
			return;
		}

		//Get account object 
		Account lAccount = mController.getAccountsCtrl().getEvents().getAccount(accountId);	

		if(lAccount.getIsIMPresence() && lAccount.isEnabled()) {

			// Subscribe to the account's own presence when passive presence is enabled
			if (mController.getSettingsCtrl().getEvents().getBool(ESetting.FeaturePassivePresence)) {
				String myUri = lAccount.getUserName() +"@"+ lAccount.getDomain();
				Log.d(LOG_TAG, "Subscribing to self" + myUri +" on account "+ accountId);
				Subscribe(accountId, myUri);
			}

			Log.d(LOG_TAG, "Connecting on all buddies!");

			// Subscribe buddies that have same domain name

			ContactsDB loContactsDB = new ContactsDB(Utils.getContext());
			ArrayList<Integer> buddyContactIds = loContactsDB.getAllContactsWithExtensions();
			for (Integer contactId : buddyContactIds)
			{
				String uri = loContactsDB.getExtensionWithDomainForUser(contactId);

				if ((uri != null) && (uri.contains(domain))) {
					Log.d(LOG_TAG, "Subscribing to " + uri +" on account "+ accountId);
					Subscribe(accountId, uri);
				}
			}

			loContactsDB.close();

			fireOnConnect(accountId);
		}

		// remember we finally subscribed buddies
		Log.d(LOG_TAG, "First time subscribed buddies. Remember it "+ accountId);
		mController.getAccountsCtrl().getEvents().setAccountBuddySubscribed(accountId, true);

	}

	/**
	 * Does nothing unless accountConnected set the flag. Otherwise it unsubscribes the account's
	 * buddies and sends observers onConnect unless the stack is being reinitialised. It then asks
	 * the accounts controller to drop all friend subscriptions and clears the flag so
	 * accountConnected subscribes again.
	 */
	public void accountDisConnected(String accountId, boolean forStackReinit) {
		Log.i(LOG_TAG, "accountDisConnected. Reset buddy subscribe flag: " + accountId + " " + forStackReinit);
		// Only accounts whose buddies were subscribed get unsubscribed
		if (mController.getAccountsCtrl().getEvents().getAccountBuddySubscribed(accountId)) {
			unsubscribeBuddies(accountId);
			if(!forStackReinit) {
				fireOnConnect(accountId);
			}
			mController.getAccountsCtrl().getEvents().unsubscribeAllGenbandFriends(true);
			mController.getAccountsCtrl().getEvents().setAccountBuddySubscribed(accountId, false);
		}
	}

	/**
	 * The fire... methods hand a one-shot action to notifyObserver from ImManager, on the thread
	 * that calls them, which for the handler cases is the handler's thread.
	 */
	private void fireOnConnect(final String aAccountId) {
		notifyObserver(new INotificationAction<IImManagerObserver>()
				{
			@Override
			public void execute(IImManagerObserver aObserver) {
				aObserver.onConnect(aAccountId);
			}
				}
				);
	}

	private void fireOnTypingMessage(final String aAccountId, final String aRemoteAddress, final int aTyping, String pAssertedIdentity) {

		notifyObserver(
				new INotificationAction<IImManagerObserver>()
				{

					@Override
					public void execute(IImManagerObserver observer) {
						observer.onTypingMessage(aAccountId, aRemoteAddress, aTyping, pAssertedIdentity);	
					}

				});
	}

	/**
	 * onImArrived's last two arguments are always null from this manager.
	 */
	private void fireOnImArrived(final String aAccountId, final String aContactNumber, final String aContactDisplayName, final String aMessage, final Date aTimeStamp, String pAssertedIdentity, 
			final ESessionType aForcedSessionType, final String callID) {

		notifyObserver(
				new INotificationAction<IImManagerObserver>()
				{

					@Override
					public void execute(IImManagerObserver observer) {
						observer.onImArrived(aAccountId, aContactNumber, aContactDisplayName, aMessage, aTimeStamp, pAssertedIdentity, aForcedSessionType, callID,null,null);
					}

				});
	}

	private void fireOnImErrorResponse(final String aAccountId, final int aStatus, final String aDestinationAddress, final String aInstantMessageId) {

		notifyObserver(new INotificationAction<IImManagerObserver>() {

			@Override
			public void execute(IImManagerObserver observer) {
				observer.onImErrorResponse(aAccountId, aStatus, aDestinationAddress, aInstantMessageId);
			}
		});
	}

	/**
	 * Every remote presence change from here is tagged with the SIP account type.
	 */
	private void fireOnRemotePartyPresenceStatusChanged(final String aAccountId, final String aRemoteAddress, final EPresenceStatus aPresenceStatus, final String aStatusMessage) {

		notifyObserver(new INotificationAction<IImManagerObserver>() {

			@Override
			public void execute(IImManagerObserver observer) {
				observer.onRemotePartyPresenceStatusChanged(aAccountId, aRemoteAddress, aPresenceStatus, aStatusMessage, EAccountType.Sip);
			}
		});
	}

	/**
	 * Self-presence changes are tagged with the SIP account type too.
	 */
	private void fireOnSelfPresenceStatusChanged(final String accountId, final EPresenceStatus presenceStatus, final String statusMessage) {

		notifyObserver(new INotificationAction<IImManagerObserver>() {

			@Override
			public void execute(IImManagerObserver observer) {
				observer.onSelfPresenceStatusChanged(accountId, presenceStatus, statusMessage, EAccountType.Sip);
			}
		});
	}
}

/*
 * Connects the app's instant-messaging layer to a native XMPP stack reached through the
 * XmppJni_swig bindings. Outgoing requests such as connect, presence publishing, roster changes,
 * subscriptions, messages and group-chat invites call straight into the native layer. Native
 * callbacks such as OnConnect, OnRoster or OnMessage pack their arguments into a Bundle and post
 * it to mImHandler. That handler rebuilds buddies, presences or vCards and notifies observers
 * through the fire methods. A second handler, mXmppStackHandler, runs the delayed per-account
 * reconnects and keep-alive pings. init supplies the settings, controller and accounts
 * collaborators, so it must run before the methods that use them.
 */
package com.lanvino.common.presence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImController;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.ImManager;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.suainterface.jni.XmppJni_swig;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public abstract class XmppManager extends ImManager {
	private static final String LOG_TAG = "XmppManager";
	/**
	 * Largest avatar side, in pixels, that the OnVCard case aims for; bigger photos are decoded
	 * with a sample size computed against it.
	 */
	private static final int sDesiredAvatarDim = 96;
	private static XmppManager mInstance;
	/**
	 * Maps "room/resource" keys, written by OnParticipantStatusChange, to the participant address,
	 * and OnGroupMessage uses it to replace a sender's room resource with that address. Being
	 * static, it is shared by all instances and lasts for the life of the process.
	 */
	private static Hashtable<String, String> mResourceNameMap;
	/**
	 * Pending group-chat creations keyed by room, each value holding the account nickname, then
	 * the first and second invitee. SendGCCreationReq adds an entry and OnChatRoomCreated consumes
	 * and removes it.
	 */
	private static Hashtable<String, List<String>> mRoomInitiationMap;
	/**
	 * Gate read by getGroupChatServer; while it is false that method returns null whatever servers
	 * have been learned.
	 */
	private static boolean GROUP_CHAT_SUPPORTED = false;
	/**
	 * Domain to group-chat server, filled by OnLearnGroupChatSupport; a domain learned twice keeps
	 * its latest server.
	 */
	private static Hashtable<String, String> mGroupChatSupports;

	// Handles reconnect and keep-alive ping messages
	private Handler mXmppStackHandler = new Handler() {
		// The Handler was created without an explicit looper, so it runs on the looper of the
		// thread that built this object. The what code is an EXmppStackHandler ordinal read back
		// through values(), so a code outside that range throws instead of reaching default.
		public void handleMessage(Message aMessage) 
		{
			EXmppStackHandler[] eHandler = EXmppStackHandler.values();
			Bundle lBundle = aMessage.getData();
			switch(eHandler[aMessage.what])
			{
			// A reconnect goes ahead only when the account is still down, still exists and is
			// enabled, and the device has a connected network. Otherwise the message is dropped
			// and nothing is rescheduled here, so the next attempt needs another disconnect.
			case Reconnect:
				{
					String failedAccount = null;
					if(lBundle != null) {
						if (lBundle.containsKey("sAccountId")) 
							failedAccount = lBundle.getString("sAccountId");
						if(failedAccount != null)
						{
							if(isConnected(failedAccount))
							{
								Log.d(LOG_TAG, "Account " + failedAccount + " already connected");
							}
							else
							{
								Account acct = mAccountsCtrl.getAccount(failedAccount);
								if(acct != null && acct.isEnabled())
								{
									ConnectivityManager conMgr = (ConnectivityManager) Utils.getContext().getSystemService (Context.CONNECTIVITY_SERVICE);
									// getActiveNetworkInfo can return null when no network is up;
									// both a null result and a network that is not yet connected
									// skip the retry.
									NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
									if (netInfo != null && netInfo.isConnected())
									{
										Log.d(LOG_TAG, "Re-Trying failed account " + failedAccount);
										// login finds the account by nickname and goes through
										// connect, so every connect check runs again: the IM
										// setting, the cellular rule and the already-connected
										// test.
										login(failedAccount);
									}
								}
							}
						}
					}
				}
				break;
			// Keep-alive chain: each Ping sends one native ping and then posts the next Ping with
			// the same interval, as long as the account is still connected and still uses ping
			// keep-alive. A disconnect or turning the option off ends the chain at the next tick.
			// The 30000 ms default applies only when the bundle has no sTimeout.
			case Ping:
				{
					String accountId = null;
					int timeout = 30000;
					if(lBundle != null) 
					{
						if (lBundle.containsKey("sAccountId")) 
							accountId = lBundle.getString("sAccountId");
						if (lBundle.containsKey("sTimeout")) 
							timeout = lBundle.getInt("sTimeout");
						if(accountId != null)
						{
							if(!isConnected(accountId))
							{
								Log.d(LOG_TAG, "Account " + accountId + " disconnected");
							}
							else
							{
								// The ping is sent before the repost decision, so a Ping already
								// queued still goes out once even if ping keep-alive was just
								// switched off.
								XmppJni_swig.XmppPing(accountId);
								// Keep reposting the message
								Account account = mAccountsCtrl.getAccount(accountId);
								if(account != null && account.getXmppKeepAliveUsePing())
								{
									Bundle lBundle2 = new Bundle();
									lBundle2.putString("sAccountId", accountId);
									lBundle2.putInt("sTimeout", timeout); // Already in ms
									// The message comes from mImHandler's pool, but
									// sendMessageDelayed makes mXmppStackHandler its target, so it
									// lands in the Ping case above again.
									Message lMessage2 = mImHandler.obtainMessage(EXmppStackHandler.Ping.ordinal());
									lMessage2.setData(lBundle2);
									mXmppStackHandler.sendMessageDelayed(lMessage2, timeout);
								}
							}
						}
					}
				}
				break;
			default:
				Log.e(LOG_TAG, "Unknow message XmppStackHandler " + eHandler[aMessage.what] + " a1:" + aMessage.arg1 + " a2:" + aMessage.arg2 + ");");
				break;
			}
		}

	};

	/**
	 * Moves every native callback onto this Handler's looper thread. The public On* methods pack
	 * their arguments under string keys, and each case below reads the same keys back, builds app
	 * objects and calls the matching fire method. A missing key leaves the local at its default of
	 * null, -1 or 0. Key names must match the producer exactly: roster-item events use "accountID"
	 * and "jid", while most others use "sAccountId" and "sRemoteAddress".
	 */
	private Handler mImHandler = new Handler() {
		public void handleMessage(Message aMessage) 
		{
			EImHandler[] eHandler = EImHandler.values();
			Bundle lBundle = aMessage.getData();
			Date ldDateStamp = null;
			switch(eHandler[aMessage.what])
			{
			case OnConnect:
			{
				String lAccountId = null;
				
				if (lBundle != null) {
					if (lBundle.containsKey("sAccountId")){
						lAccountId = lBundle.getString("sAccountId");
					}
				}

				// fireOnConnect notifies the observers and then tells the registration manager
				// that the account is connected.
				fireOnConnect(lAccountId);
			}
		    break;
			case OnDisconnect:
			{
				String lAccountId = null;
				int lReason = 0;
				
				if(lBundle != null) {
					if (lBundle.containsKey("sAccountId"))
						lAccountId = lBundle.getString("sAccountId");
					if(lBundle.containsKey("sReason"))
						lReason = lBundle.getInt("sReason");
				}

				// fireOnDisconnect picks the text shown for the reason and decides whether a
				// reconnect is scheduled.
				fireOnDisconnect(lAccountId, lReason);
			}
           break;
			case OnRoster:
			{
                String lsAccountId = null;
                String lsRemoteAddress = null;
                String lsName = null;
                int liSubscription = -1;

                if(lBundle != null) {
                	if (lBundle.containsKey("sAccountId"))
                		lsAccountId = lBundle.getString("sAccountId");
					if(lBundle.containsKey("sRemoteAddress"))
                    	lsRemoteAddress = lBundle.getString("sRemoteAddress");
					if(lBundle.containsKey("sName"))
	                    lsName = lBundle.getString("sName");
					if(lBundle.containsKey("sSubscription"))
						liSubscription = lBundle.getInt("sSubscription");
                }

                // The roster, presence, subscription, message, invite, typing and item-added,
                // removed and updated cases pass the address through getRemoteAddress before use.
                // OnVCard, OnParticipantStatus and OnItemSubscribed use the address as received.
                lsRemoteAddress = getRemoteAddress(lsRemoteAddress);

				XmppBuddy lXmppBuddy = new XmppBuddy();
				lXmppBuddy.setAccount(lsAccountId);
                lXmppBuddy.setImAddress(lsRemoteAddress);
                lXmppBuddy.setDisplayName(lsName);

				// For an unknown account id the account is null, and it is handed to Presence
				// unchanged.
				Account lAccount = mAccountsCtrl.getAccount(lsAccountId);

                Presence lPresence = new Presence(lsRemoteAddress, lAccount);
                // Only the settled states To (4), From (6) and Both (8) count as subscribed. None
                // and every pending state, such as NonePendingOut (1) or ToPendingIn (5), give
                // false, and so does -1 when the bundle lacked sSubscription.
                boolean lbSubscribed = true;
                if(liSubscription != EXmppSubscriptionBoth && liSubscription != EXmppSubscriptionFrom && liSubscription != EXmppSubscriptionTo)
                	lbSubscribed = false;
                
                lPresence.setSubscription(lbSubscribed);
                lPresence.setNickname(lsName);
                lXmppBuddy.setPresence(lPresence);

                fireOnRemotePartyList(lsAccountId, lXmppBuddy);
			}
            break;
			case OnRosterPresence:
			{
                String lsAccountId = null;
                String lsRemoteAddress = null;
                String lsPresenceStatus = null;
                int liGeneralUserActivity = -1;
                int liSpecificUserActivity = -1;
                int lsAggregatePresence = -1;
                
                if(lBundle != null) {
                    if (lBundle.containsKey("sAccountId"))
                    	lsAccountId = lBundle.getString("sAccountId");
                    if(lBundle.containsKey("sRemoteAddress"))
                    	lsRemoteAddress = lBundle.getString("sRemoteAddress");
                    if(lBundle.containsKey("sPStatus"))
                    	lsPresenceStatus = lBundle.getString("sPStatus");
                    if(lBundle.containsKey("sGeneralUserActivity"))
                    	liGeneralUserActivity = lBundle.getInt("sGeneralUserActivity");
                    if(lBundle.containsKey("sSpecificUserActivity"))
                    	liSpecificUserActivity = lBundle.getInt("sSpecificUserActivity");
                	if(lBundle.containsKey("sBundledPresence"))
                    	lsAggregatePresence = lBundle.getInt("sBundledPresence");
                }
				
                lsRemoteAddress = getRemoteAddress(lsRemoteAddress);
                // Only the aggregate code decides the status. For example 6 gives eAway, while -1,
                // from a missing sBundledPresence, matches no case and gives eUnknown.
                Presence.EPresenceStatus status = getUIPresenceStatusFromJni(lsAggregatePresence, liGeneralUserActivity, liSpecificUserActivity);
				
				fireOnRemotePartyPresenceStatusChanged(lsAccountId, lsRemoteAddress, status, lsPresenceStatus);
				
			}
            break;
			case OnSubscriptionRequest:
			{
                String lsAccountId = null;
                String lsContactNumber = null;
                String lsMessage = null;

                if(lBundle != null) {
                    if (lBundle.containsKey("sAccountId"))
                    	lsAccountId = lBundle.getString("sAccountId");
                    if(lBundle.containsKey("sContactNumber"))
                    	lsContactNumber = lBundle.getString("sContactNumber");
                    if(lBundle.containsKey("sMessage"))
                    	lsMessage = lBundle.getString("sMessage");
                }

                lsContactNumber = getRemoteAddress(lsContactNumber);
                fireOnSubscriptionRequest(lsAccountId, lsContactNumber, lsMessage);
			}
            break;
			case OnMessage:
			{
                String lsAccountId = null;
                String lsRemoteAddress = null;
                String lsMessage = null;
                String lsDateStamp = null;
                String lsMUCRoom = null;
                String lsID = null;

                if(lBundle != null) {
                    if (lBundle.containsKey("sAccountId"))
                    	lsAccountId = lBundle.getString("sAccountId");
                    if(lBundle.containsKey("sRemoteAddress"))
                    	lsRemoteAddress = lBundle.getString("sRemoteAddress");
                    if(lBundle.containsKey("sMessage"))
                    	lsMessage = lBundle.getString("sMessage");
                    if(lBundle.containsKey("sDatestamp"))
                    	lsDateStamp = lBundle.getString("sDatestamp");
                    if(lBundle.containsKey("sRoom"))
                    	lsMUCRoom = lBundle.getString("sRoom");
                    if(lBundle.containsKey("sID"))
                    	lsID = lBundle.getString("sID");
                }

                // The datestamp text goes through the lenient legacy Date(String) parser. A null
                // or unparsable value throws, and the message is then stamped with the current
                // time.
                try {
                	ldDateStamp = new Date(lsDateStamp);
                }
                catch(Exception le) {
                    ldDateStamp = new Date();
                }

                lsRemoteAddress = getRemoteAddress(lsRemoteAddress);

                // lsMUCRoom is null for one-to-one messages from OnMessage and set for messages
                // from OnGroupMessage, which share this case.
                fireOnImArrived(lsAccountId, lsRemoteAddress, lsMessage, ldDateStamp, lsMUCRoom, lsID);
			}
            break;
			case OnGroupChatUpdate:
                // This case reads no bundle; LearningRoomStatus posts it with null data.
                fireOnGCStatusUpdated();
                break;
			case OnParticipantStatus:
			{
                String lsAccountId = null;
                String lsMUCRoom = null;
                String lsParticipant = null;
                int lsStatus = -1;
                
                if(lBundle != null) {
                  if (lBundle.containsKey("sAccountId"))
                	  lsAccountId = lBundle.getString("sAccountId");
                  if(lBundle.containsKey("sMUCRoom"))
                	  lsMUCRoom = lBundle.getString("sMUCRoom");
                  if(lBundle.containsKey("sPaticipant"))
                	  lsParticipant = lBundle.getString("sPaticipant");
                  if(lBundle.containsKey("sStatus"))
                	  lsStatus = lBundle.getInt("sStatus");
                }
                
                // Room and participant are forwarded as received. The participant key is spelled
                // "sPaticipant" by both producer and reader, and the two must stay matched.
                fireOnGCParticipantStatusChanged(lsStatus, lsAccountId, lsMUCRoom, lsParticipant);
			}
            break;
			case OnInvite:
			{
                String lsAccountId = null;
                String lsRoom = null;
                String lsRemoteAddress = null;
                String lsMessage = null;

                if(lBundle != null) {
                    if (lBundle.containsKey("sAccountId"))
                    	lsAccountId = lBundle.getString("sAccountId");
                    if(lBundle.containsKey("sRoom"))
                    	lsRoom = lBundle.getString("sRoom");
                    if(lBundle.containsKey("sFrom"))
                    	lsRemoteAddress = lBundle.getString("sFrom");
                    if(lBundle.containsKey("sMessage"))
                    	lsMessage = lBundle.getString("sMessage");
                }

                Log.i(LOG_TAG, "OnInvite a: " + lsAccountId + " r:" + lsRoom + " f:" + lsRemoteAddress + " m:" + lsMessage);
                // Parsing an empty string always throws, so an invite is always stamped with the
                // current time.
                try {
                	ldDateStamp = new Date("");
                }
                catch(Exception le) {
                    ldDateStamp = new Date();
                }
                lsRemoteAddress = getRemoteAddress(lsRemoteAddress);

                fireOnInviteArrived(lsAccountId, lsRoom, lsRemoteAddress, lsMessage, ldDateStamp);
			}
            break;
			case OnMessageError:
			{
                String lsAccountId = null;
                String lsRemoteAddress = null;
                String lsId = null;
                int liStatus = -1;

                if(lBundle != null) {
                    if (lBundle.containsKey("sAccountId"))
                    	lsAccountId = lBundle.getString("sAccountId");
                    if(lBundle.containsKey("sRemoteAddress"))
                    	lsRemoteAddress = lBundle.getString("sRemoteAddress");
                    if(lBundle.containsKey("sId"))
                    	lsId = lBundle.getString("sId");
                    // Status becomes 0 whenever a bundle is present, so -1 reaches observers only
                    // for a message with no data.
                    liStatus = 0;
                }

                lsRemoteAddress = getRemoteAddress(lsRemoteAddress);
                fireOnImErrorResponse(lsAccountId, liStatus, lsRemoteAddress, lsId);
			}
            break;
			case OnTyping:
			{
                String lsAccountId = null;
                String lsRemoteAddress = null;
                int liTyping = 0;

                if(lBundle != null) {
                    if (lBundle.containsKey("sAccountId"))
                    	lsAccountId = lBundle.getString("sAccountId");
                    if(lBundle.containsKey("sRemoteAddress"))
                    	lsRemoteAddress = lBundle.getString("sRemoteAddress");
                    if(lBundle.containsKey("sTyping"))
                    	liTyping = lBundle.getInt("sTyping");
                }

                lsRemoteAddress = getRemoteAddress(lsRemoteAddress);
				fireOnTypingMessage(lsAccountId, lsRemoteAddress, liTyping);

			}
            break;
			case OnItemRemoved:
			{
                String lsAccountId = null;
                String lsRemoteAddress = null;

                if(lBundle != null) {
                    if (lBundle.containsKey("sAccountId"))
                    	lsAccountId = lBundle.getString("sAccountId");
                    if(lBundle.containsKey("sRemoteAddress"))
                    	lsRemoteAddress = lBundle.getString("sRemoteAddress");
                }

                lsRemoteAddress = getRemoteAddress(lsRemoteAddress);
                fireOnItemRemoved(lsAccountId, lsRemoteAddress);
			}
            break;
			case OnVCard:
			{
				// The card is built from whatever keys OnVCard put in the bundle. OnVCard leaves
				// empty fields out, so containsKey here means the field was non-empty. This case
				// reads the bundle directly and needs it to be non-null.
				VCard vcard = new VCard();
                if(lBundle.containsKey("sAccountId"))
                	vcard.setAccount(lBundle.getString("sAccountId"));
                if(lBundle.containsKey("sRemoteAddress"))
                	vcard.setJid(lBundle.getString("sRemoteAddress"));
                if(lBundle.containsKey("sOrganization"))
                	vcard.setOrganization(lBundle.getString("sOrganization"));
                if(lBundle.containsKey("sFormattedName"))
                	vcard.setFormattedName(lBundle.getString("sFormattedName"));
                if(lBundle.containsKey("sFamilyName"))
                	vcard.setFamilyName(lBundle.getString("sFamilyName"));
                else if(lBundle.containsKey("sFormattedName")) // Derive the family name from the text after the first space
                {
                	// Family-name fallback example: a formatted name of "Ann Marie Lee" with no
                	// sFamilyName gives the family name "Marie Lee". A single word leaves the
                	// family name unset.
                	String displayName = vcard.getFormattedName(); // Get formatted name stored already
                	if(displayName.contains(" "))
                	{
                		String fName = displayName.substring(displayName.indexOf(" ") + 1, displayName.length());
                		vcard.setFamilyName(fName);
                	}
                }
                if(lBundle.containsKey("sGivenName"))
                	vcard.setGivenName(lBundle.getString("sGivenName"));
                else if(lBundle.containsKey("sFormattedName")) // Derive the given name from the text before the first space
                {
                	String displayName = vcard.getFormattedName(); // Get formatted name stored already
                	// The same name without sGivenName gives "Ann"; a single-word name such as
                	// "Ann" becomes the whole given name.
                	if(!displayName.contains(" ")) // A single word is used as the given name
                		vcard.setGivenName(displayName);
                	else
                	{
                		String gName = displayName.substring(0, displayName.indexOf(" "));
                		vcard.setGivenName(gName);
                	}
                }
                // Each phone number present is inserted under its own type, so a card can carry
                // several numbers at once.
                if(lBundle.containsKey("sHome"))
                	vcard.insertPhoneNumber(VCard.EPhoneType.Home, lBundle.getString("sHome"));
                if(lBundle.containsKey("sWork"))
                	vcard.insertPhoneNumber(VCard.EPhoneType.Work, lBundle.getString("sWork"));
                if(lBundle.containsKey("sVoice"))
                	vcard.insertPhoneNumber(VCard.EPhoneType.Voice, lBundle.getString("sVoice"));
                if(lBundle.containsKey("sPager"))
                	vcard.insertPhoneNumber(VCard.EPhoneType.Pager, lBundle.getString("sPager"));
                if(lBundle.containsKey("sCell"))
                	vcard.insertPhoneNumber(VCard.EPhoneType.Cell, lBundle.getString("sCell"));
                if(lBundle.containsKey("sVideo"))
                	vcard.insertPhoneNumber(VCard.EPhoneType.Video, lBundle.getString("sVideo"));
                if(lBundle.containsKey("sBbs"))
                	vcard.insertPhoneNumber(VCard.EPhoneType.Bbs, lBundle.getString("sBbs"));
                if(lBundle.containsKey("sModem"))
                	vcard.insertPhoneNumber(VCard.EPhoneType.Modem, lBundle.getString("sModem"));
                if(lBundle.containsKey("sIsdn"))
                	vcard.insertPhoneNumber(VCard.EPhoneType.Isdn, lBundle.getString("sIsdn"));
                if(lBundle.containsKey("sPcs"))
                	vcard.insertPhoneNumber(VCard.EPhoneType.Pcs, lBundle.getString("sPcs"));
                if(lBundle.containsKey("sPreferred"))
                	vcard.insertPhoneNumber(VCard.EPhoneType.Preferred, lBundle.getString("sPreferred"));
                	
                // Email keys that are present are applied in a fixed order: X400, preferred,
                // internet, work, then home, each through the same setEmail call.
                if(lBundle.containsKey("sEmailX400"))
                	vcard.setEmail(lBundle.getString("sEmailX400"));
                if(lBundle.containsKey("sEmailPref"))
                	vcard.setEmail(lBundle.getString("sEmailPref"));
                if(lBundle.containsKey("sEmailInterne"))
                	vcard.setEmail(lBundle.getString("sEmailInterne"));
                if(lBundle.containsKey("sEmailWork"))
                	vcard.setEmail(lBundle.getString("sEmailWork"));
                if(lBundle.containsKey("sEmailHome"))
                	vcard.setEmail(lBundle.getString("sEmailHome"));
                if(lBundle.containsKey("sEncodedPhoto"))
                	try
                	{
                		// Two decode passes: the first, with inJustDecodeBounds set, only reads
                		// the image size. That size sets the sample size for the second, real
                		// decode, so large photos are never decoded at full size.
                		byte[] avatar = Base64.decode(lBundle.getString("sEncodedPhoto"));
                		BitmapFactory.Options opts = new BitmapFactory.Options();
                		opts.inJustDecodeBounds = true; 
            		    BitmapFactory .decodeByteArray(avatar, 0, avatar.length,opts);
                		int scale = 1;
                		if (opts.outHeight > sDesiredAvatarDim || opts.outWidth > sDesiredAvatarDim) {
                			// Each ratio is a ceiling division by 96. For a 300 x 200 photo,
                			// widthRatio is 300/96 = 3, plus 1 for the remainder of 12, giving 4.
                			// heightRatio is 200/96 = 2, plus 1, giving 3. The larger value, 4,
                			// becomes the sample size.
                			int heightRatio = opts.outHeight / sDesiredAvatarDim + (opts.outHeight % sDesiredAvatarDim > 0 ? 1 : 0);
                			int widthRatio = opts.outWidth / sDesiredAvatarDim + (opts.outWidth % sDesiredAvatarDim > 0 ? 1 : 0);
                		    scale = (heightRatio > widthRatio) ? heightRatio : widthRatio;
                			Log.i(LOG_TAG, "xmpp avatar dimensions are too large w:" +opts.outWidth + ", h:" + opts.outHeight + "; new scale" + scale);
                		}
                		opts.inSampleSize = scale;
                		opts.inJustDecodeBounds = false;
            		    Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length, opts);
            		    vcard.setAvatar(bitmap);
                	}
                	catch(Exception ex)
                	{
                		// Invalid Base64 or an undecodable image is only logged, and the vCard is
                		// still delivered without an avatar.
                		Log.e(LOG_TAG, "Avatar decode problem 2 " + ex);
                	}
				// Observers get the account id stored in the card, which is null if the bundle had
				// no sAccountId.
				fireOnVCard(vcard.getAccount(), vcard);
			}
    		break;
			case OnItemAdded:
			{
                String accountId = null;
                String remoteAddress = null;
                String name = null;
                String group = null;
                int subscription = -1;
                
                if(lBundle != null) {
                    // Roster-item events use their own key names, which must match those written
                    // by OnItemAdded and OnItemUpdated.
                    if (lBundle.containsKey("accountID"))
                    	accountId = lBundle.getString("accountID");
                    if(lBundle.containsKey("jid"))
                    	remoteAddress = lBundle.getString("jid");
                    if(lBundle.containsKey("name"))
                    	name = lBundle.getString("name");
                    if(lBundle.containsKey("group"))
                    	group = lBundle.getString("group");
                    if(lBundle.containsKey("subscription"))
                    	subscription = lBundle.getInt("subscription");
                }

                remoteAddress = getRemoteAddress(remoteAddress);

                XmppBuddy xmppBuddy = new XmppBuddy();
                xmppBuddy.setAccount(accountId);
                xmppBuddy.setImAddress(remoteAddress);
                xmppBuddy.setDisplayName(name);
                
                Account lAccount = mAccountsCtrl.getAccount(accountId);
                Presence presence = new Presence(remoteAddress, lAccount);
                // A newly added item starts as offline, with its roster name as the presence
                // nickname.
                presence.setStatus(Presence.EPresenceStatus.eOffline);
                presence.setNickname(name);
                xmppBuddy.setPresence(presence);
                                
                fireOnItemAdded(accountId, xmppBuddy, group, subscription);
			}
    		break;
			case OnItemUpdated:
			{
                String accountId = null;
                String remoteAddress = null;
                String name = null;
                String group = null;
                int subscription = -1;
                
                if(lBundle != null) {
                    if (lBundle.containsKey("accountID"))
                    	accountId = lBundle.getString("accountID");
                    if(lBundle.containsKey("jid"))
                    	remoteAddress = lBundle.getString("jid");
                    if(lBundle.containsKey("name"))
                    	name = lBundle.getString("name");
                    if(lBundle.containsKey("group"))
                    	group = lBundle.getString("group");
                    if(lBundle.containsKey("subscription"))
                    	subscription = lBundle.getInt("subscription");
                }
                remoteAddress = getRemoteAddress(remoteAddress);
                fireOnItemUpdated(accountId, remoteAddress, name, group, subscription);
			}
    		break;
			case OnItemSubscribed:
			{
                String accountId = null;
                String remoteAddress = null;
                if(lBundle != null) {
                    if (lBundle.containsKey("accountID"))
                    	accountId = lBundle.getString("accountID");
                    if(lBundle.containsKey("remoteAddress"))
                    	remoteAddress = lBundle.getString("remoteAddress");
                }
                // The address is read from the "remoteAddress" key that OnItemSubscribed writes
                // and is forwarded without getRemoteAddress.
                fireOnItemSubscribed(accountId, remoteAddress);
			}
    		break;
			default:
				// EImHandler entries without a case, such as OnItemUnsubscribed, are only logged.
				Log.i(LOG_TAG, "handleMessage " + eHandler[aMessage.what] + " a1:" + aMessage.arg1 + " a2:" + aMessage.arg2 + ");");
				break;
			}
		}

	};

	static {
		// The flag becomes true only after the native libraries load without throwing. connect,
		// PublishMyPresence, Subscribe, Add, Unsubscribe, Remove, Cancel and SendTyping check it
		// before calling native code.
		mXmppIsAvailable = false;
		Utils.loadCPLibraries();
		mXmppIsAvailable = true;
	}

	private static boolean mXmppIsAvailable;
	
	protected XmppManager()
	{
		// The lock table is built first so connect can rely on it. setGlobalReference then
		// registers this instance with the native layer before XmppInit starts the stack.
		Log.i(LOG_TAG, "XmppManager constructor on " + Build.MODEL);		
		mXmppIsAvailable = true;
		initSync();
		XmppJni_swig.setGlobalReference(this);
		XmppJni_swig.XmppInit();
	}
	
	private ISettingsCtrlActions mSettingsCtrl;
	private IController mController;
	private IAccountsCtrlActions mAccountsCtrl; 
	
	public void init(ISettingsCtrlActions settings , IController controller, IAccountsCtrlActions accounts)
	{
		Log.d(LOG_TAG, "XmppManager.init()");
		mSettingsCtrl = settings;
		mController = controller;
		mAccountsCtrl = accounts;
	}
	
	private void shutdown()
	{
		mController = null;
	}
	
	public int loginAllActive()
	{
		Log.d(LOG_TAG, "loginAllActive() ");

		int result = -1;

		List<Account> lAccountList = mAccountsCtrl.getAccounts();

		if(lAccountList == null)
		{
			Log.e(LOG_TAG, "xmpp initialization error");
		}
		else
		{
			for(Account lAccount : lAccountList)
			{
				if (lAccount.getType() == EAccountType.Xmpp && lAccount.getAccountStatus() != EAccountStatus.Disabled)
				{
					connect(lAccount.getNickname(), lAccount.getUserName(), lAccount.getPassword(), 
							lAccount.getDomain(), 5222, lAccount.getXmppResource(), lAccount.getOutboundProxy());
				}
			}
			result = 0;
		}
		
		return result;
	}
	
	public int logoutAllActive() {
		// Disconnects every XMPP account that is not Disabled. An account that is not connected
		// gets a local OnDisconnect with the not-connected reason, and fireOnDisconnect never
		// retries that reason. Returns -1 only for a null account list.
		Log.d(LOG_TAG, "logoutAllActive() ");

		int result = -1;
		// A reconnect still pending from an earlier drop would log an account back in after the logout
		mXmppStackHandler.removeMessages(EXmppStackHandler.Reconnect.ordinal());

		List<Account> lAccountList = mAccountsCtrl.getAccounts();

		if(lAccountList == null)
		{
			Log.e(LOG_TAG, "xmpp initialization error");
		}
		else
		{
			for(Account lAccount : lAccountList)
			{
				if (lAccount.getType() == EAccountType.Xmpp && lAccount.getAccountStatus() != EAccountStatus.Disabled)
				{
					disconnect(lAccount.getNickname());
				}
			}
			result = 0;
		}
		
		return result;
	}

	private boolean login(String nickname)
	{
		Log.d(LOG_TAG, "login() " + nickname);
		boolean result = false;
		List<Account> lAccountList = mAccountsCtrl.getAccounts();
		if(lAccountList == null)
		{
			Log.e(LOG_TAG, "xmpp initialization error");
		}
		else
		{
			for(Account lAccount : lAccountList)
			{
				if(lAccount.getNickname().equals(nickname))
				{
					result = connect(lAccount.getNickname(), lAccount.getUserName(), lAccount.getPassword(), lAccount.getDomain(), 5222, lAccount.getXmppResource(), lAccount.getOutboundProxy());
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Checks run in order on the caller's thread: the global IM and presence setting, the native
	 * library flag, whether the account is already connected, and the cellular rule, under which a
	 * cellular connection needs the Allow3gCall setting. If all pass, the work is posted to
	 * mImHandler and true is returned at once, so true means queued, not connected. The nickname
	 * is the account key for every native call.
	 */
	public boolean connect(final String nickname, final String username, final String password, final String domain, final int port,
			final String resource, final String outProxy)
	{
		Log.d(LOG_TAG, "xmpp connect: " + nickname + " " + username + " " + domain + " " + port + " " + resource + " " + outProxy);

		if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence))
		{
			Log.e(LOG_TAG, "Global IMPS disabled");
			return false;
		}
		
		boolean result = false;
		if(!mXmppIsAvailable)
			return result;
		
		if(isConnected(nickname))
		{
			Log.d(LOG_TAG, "Xmpp account already connected " + nickname);
			return false;
		}

		// The connection type is read once, when connect is called; a switch to cellular
		// afterwards does not stop a connect that is already queued.
		final IConnectivityCtrlObserver.EDataConType eDataConType = mController.getNetworkCtrl().getEvents().getConnectivityCtrl().getConnectionType();
		final boolean bAllow3gCalls = mController.getSettingsCtrl().getEvents().getBool(ESetting.Allow3gCall);
		if ((eDataConType == IConnectivityCtrlObserver.EDataConType.eCell) && !bAllow3gCalls)
		{
			Log.e(LOG_TAG, "Allow3g is disabled");
			return false;
		}
		
		// Convert username and domain to the jid
		final String jid = username + '@' + domain;
		final int fixedPort = port;
		/**
		 * Connection can be made in parallel
		 */
		Runnable connectTask = new Runnable()
		{
			public void run()
			{
				// For speed fire off seperate thread
				Thread stackThread = new Thread(new Runnable()
		        {
					// -1 marks that no record has been chosen yet, so the first SRV record is
					// always taken before priorities are compared.
					int chosenPriority = -1; // Choose lowest priority
		            public void run()
		            {
					   // A null or empty resource is sent as an empty string, never as null.
					   String chosenResource = TextUtils.isEmpty(resource)? "" : resource;
					   // Before connecting to xmpp server first query for SRV records
					   int chosenPort = port; // Default port
					   String chosenDomain = domain; // Default host
					   try
					   {
						   String srvDomain = "_xmpp-client._tcp." + domain;
						   // Type 33 is the DNS SRV record type, so this looks up the
						   // _xmpp-client._tcp records of the account domain. If the lookup finds
						   // nothing, run returns null and the account domain and given port stay
						   // in use. Only a malformed name is caught below.
						   Lookup lookup = new Lookup(srvDomain, 33); // SRV record type
						   Record[] records = lookup.run();
						   if(records != null)
						   {
							   for(int i = 0; i < records.length; i++)
							   {
								   // The lowest priority value wins and ties keep the earlier
								   // record. For example, records (priority 10, host a, port 5222)
								   // and (priority 5, host b, port 5223) end with host b on port
								   // 5223.
								   SRVRecord srv = (SRVRecord)records[i];
								   Log.d(LOG_TAG, "Host " + srv.getTarget() + " port " + srv.getPort() + " priority " + srv.getPriority());
								   // Keep the record with the lowest priority value
								   if(chosenPriority == -1 || srv.getPriority() < chosenPriority)
								   {
								   	   chosenDomain = srv.getTarget().toString();
								   	   chosenPort = srv.getPort();
								   	   chosenPriority = srv.getPriority();
								   }
								   //"Weights" are not yet used
							   }
						   }
					   }
					   catch(TextParseException e)
					   {
						   // Invalid SRV name
						   e.printStackTrace();
					   }					   
					   Log.d(LOG_TAG, "Using " + chosenDomain + " " + chosenPort);
					   // The resolved address only feeds the log line at the connect call; the
					   // native connect gets chosenDomain, so a host that does not resolve is
					   // still attempted.
					   InetAddress ipaddr = null;
					   try
					   {
						   ipaddr = InetAddress.getByName(chosenDomain);
					   }
					   catch (Exception ex)
					   {
						   Log.e(LOG_TAG, "Unknown host " + chosenDomain); // Still send and let the native code figure out
					   }
					   String host = chosenDomain;
					   if(ipaddr != null)
						   host = ipaddr.toString();
					   int tempPort = chosenPort;
					   Log.d(LOG_TAG, "Got " + outProxy + " " + chosenDomain + " " + tempPort +" " + domain);						   
					   // A non-blank outbound proxy replaces the host. "relay:5280" gives host
					   // "relay" and port 5280. A port part that is not a number keeps the SRV or
					   // default port, and "relay" with no colon keeps that port too.
					   if(outProxy != null && !outProxy.trim().equals(""))
					   {
						   int portIndex = outProxy.indexOf(':');
						   if(portIndex > -1)
						   {
							   chosenDomain = outProxy.substring(0, portIndex);
							   try
							   {
								   // Convert to int
								   tempPort = Integer.parseInt(outProxy.substring(portIndex + 1));							   
							   }catch (Exception e) {}
						   }
						   else
							   chosenDomain = outProxy.trim(); // No port - keep the current port
					   }
					   Log.d(LOG_TAG, "Bew " + outProxy + " " + chosenDomain + " " + tempPort +" " + domain);
					   final String fhost = host;

					   // Two connects for the same account can both pass the earlier isConnected
					   // check, so the check is repeated under the account's lock and only one
					   // reaches XmppConnect. The native call gets the jid, built from the user
					   // name and account domain, the chosen host and port, and the account
					   // domain.
					   synchronized(getSync4Acc(nickname)) {
						   if(!isConnected(nickname))
						   {
								Log.d(LOG_TAG, "Connecting to " + fhost + " " + chosenDomain + " " + tempPort +" " + domain);
								XmppJni_swig.XmppConnect(nickname, jid, password, chosenDomain, tempPort, domain, chosenResource);
							}
							else
							{
								Log.e(LOG_TAG, "Xmpp already connected" + nickname);
							}
					   }		
					   Log.d(LOG_TAG, "Xmpp Connection ended " + nickname);
					}
		        }, "XmppConnection");
				stackThread.start();
				Log.d(LOG_TAG, "connect task threat started");
				// This sleep runs on mImHandler's thread after the worker starts, so later connect
				// tasks and every other queued callback wait. Successive connects therefore start
				// at least half a second apart.
				try{Thread.sleep(500);}catch(Exception e){}
			}
		};			
		mImHandler.post(connectTask);
		return true;
	}

	/**
	 * When not connected, the disconnect callback is raised locally with the not-connected reason,
	 * so listeners still see a disconnect.
	 */
	public void disconnect(String nickname)
	{
		// The local path runs OnDisconnect on the caller's thread, which also marks that account's
		// group chats inactive.
		if(!isConnected(nickname))
		{
			OnDisconnect(nickname, EXmppConnNotConnected);
		}
		else
		{
			XmppJni_swig.XmppDisconnect(nickname);
		}
	}
	
	public boolean isConnected(String nickname)
	{
		// A native result of zero or above counts as connected; a negative result means not
		// connected.
		return XmppJni_swig.XmppIsConnected(nickname) >= 0;
	}
	
	private Presence.EPresenceStatus getUIPresenceStatusFromJni(int aCombinedPresence, int aGeneralUserActivity, int aSpecificUserActivity) {
		// Maps a native aggregate presence code to the UI status. Unknown (1) and any code without
		// a case stay eUnknown, and None (0) and Offline (5) both become eOffline. Online (2) and
		// OnlineActive (4) become eAvailable, or eConnected when the settings flag checked here
		// returns true. The two activity arguments do not affect the result.
		Presence.EPresenceStatus lStatus = Presence.EPresenceStatus.eUnknown;
		switch(aCombinedPresence) {
			case EXmppPresenceStatusUnknown:
				break;
			case EXmppPresenceStatusOnline:
			case EXmppPresenceStatusOnlineActive:
				lStatus = Presence.EPresenceStatus.eAvailable;
				if(mController.getSettingsCtrl().getEvents().genbandEnabled()){
					lStatus = Presence.EPresenceStatus.eConnected;
				}
				break;
			case EXmppPresenceStatusOnlineIdle:
				lStatus = Presence.EPresenceStatus.eIdle;
				break;
			case EXmppPresenceStatusAway:
				lStatus = Presence.EPresenceStatus.eAway;
				break;
			case EXmppPresenceStatusNone:
			case EXmppPresenceStatusOffline:
				lStatus = Presence.EPresenceStatus.eOffline;
				break;
			case EXmppPresenceStatusBusy:
				lStatus = Presence.EPresenceStatus.eBusy;
				break;
			case EXmppPresenceStatusOnThePhone:
				lStatus = Presence.EPresenceStatus.eOnThePhone;
				break;
			case EXmppPresenceStatusDND:
				lStatus = Presence.EPresenceStatus.eDoNotDisturb;
				break;
			case EXmppPresenceStatusLunch:
				lStatus = Presence.EPresenceStatus.eOutToLunch;
				break;
			case EXmppPresenceStatusVacation:
				lStatus = Presence.EPresenceStatus.eOnVacation;
				break;
			case EXmppPresenceStatusHoliday:
				lStatus = Presence.EPresenceStatus.eOnHoliday;
				break;
			case EXmppPresenceStatusOther:
				lStatus = Presence.EPresenceStatus.eOther;
				break;
			case EXmppPresenceStatusPendingAuthorization:
				lStatus = Presence.EPresenceStatus.eOfflinePending;
				break;
			case EXmppPresenceStatusNotAuthorized:
				lStatus = Presence.EPresenceStatus.eOfflineForbidden;
				break;
			case EXmppPresenceStatusIndeterminate:
				lStatus = Presence.EPresenceStatus.eIndeterminate;
				break;
		}
		
		return lStatus;
	}
	
	private int[] getJniPresenceFromUiPresence(Presence.EPresenceStatus aPresenceStatus) 
	{
		// Reverse mapping used for publishing: both activity values are always 0. Any status
		// without a case, such as eOffline or eUnknown, is published as Offline (5), the same code
		// eAppearOffline gets.
		int aggregatedPresence = 0;
		int generalUserActivity = 0;
		int specificUserActivity = 0;
		switch(aPresenceStatus) {
			case eAvailable:
			case eConnected: // As genband specific it will fall through here for xmpp
				aggregatedPresence = EXmppPresenceStatusOnline;
				break;
			case eAppearOffline:
				aggregatedPresence = EXmppPresenceStatusOffline;
				break;
			case eIdle:
				aggregatedPresence = EXmppPresenceStatusOnlineIdle;
				break;
			case eAway:
				aggregatedPresence = EXmppPresenceStatusAway;
				break;
			case eBusy:
				aggregatedPresence = EXmppPresenceStatusBusy;
				break;
			case eOnThePhone:
				aggregatedPresence = EXmppPresenceStatusOnThePhone;
				break;
			case eOutToLunch:
				aggregatedPresence = EXmppPresenceStatusLunch;
				break;
			case eOnVacation:
				aggregatedPresence = EXmppPresenceStatusVacation;
				break;
			case eOnHoliday:
				aggregatedPresence = EXmppPresenceStatusHoliday;
				break;
			case eOther:
				aggregatedPresence = EXmppPresenceStatusOther;
				break;
			case eDoNotDisturb:
				aggregatedPresence = EXmppPresenceStatusDND;
				break;
			default: 
				aggregatedPresence = EXmppPresenceStatusOffline;
				break;
		}
		
		// The order is fixed as aggregate, general activity, specific activity, because
		// PublishMyPresence reads the values by index.
		int[] lReturnValue = {aggregatedPresence, generalUserActivity, specificUserActivity};
		return lReturnValue;
	}
	
	// XMPP observer 
	public void OnConnect(String nickname)
	{
		// Forwards the connect to mImHandler, then starts the keep-alive chain if the account uses
		// ping. The first Ping fires after the account keep-alive in seconds times 1000, so 60
		// gives 60000 ms. It carries that interval so the Ping case reposts with the same value.
		Log.i(LOG_TAG, "OnConnect " + nickname);
		
		Bundle lBundle = new Bundle();
		lBundle.putString("sAccountId", nickname);
		Message lMessage = mImHandler.obtainMessage(EImHandler.OnConnect.ordinal());
		lMessage.setData(lBundle);
		mImHandler.sendMessage(lMessage);
		
		// Ping periodically when the account uses ping as keep-alive
		Account account = mAccountsCtrl.getAccount(nickname);
		if(account != null && account.getXmppKeepAliveUsePing())
		{
			int keeepalive = 300 * 1000; // 300secs default 
			if(account != null)
				keeepalive = account.getXmppKeepalive() * 1000;
			Bundle lBundle2 = new Bundle();
			lBundle2.putString("sAccountId", nickname);
			lBundle2.putInt("sTimeout", keeepalive); // Already in ms
			Message lMessage2 = mImHandler.obtainMessage(EXmppStackHandler.Ping.ordinal());
			lMessage2.setData(lBundle2);
			mXmppStackHandler.sendMessageDelayed(lMessage2, keeepalive);
		}
	}
	
	public void OnDisconnect(String nickname, int reason)
	{
        Log.i(LOG_TAG, "OnDisconnect " + nickname + " reason " + reason);
        
		// When Xmpp disconnected, disable all GC sessions
		ImController imController = (ImController)mController.getImCtrl();
		if (null != imController) {
			imController.setGroupChatSessionsInactive(nickname);
		}
	
		Bundle lBundle = new Bundle();
		lBundle.putString("sAccountId", nickname);
		lBundle.putInt("sReason", reason);
		Message lMessage = mImHandler.obtainMessage(EImHandler.OnDisconnect.ordinal());
		lMessage.setData(lBundle);
		mImHandler.sendMessage(lMessage);

	}

	public void OnRoster(String nickname, String jid, String name, String group, String resource, int subscription)
	{
		Log.i(LOG_TAG, "OnRoster - jid:" + jid + " n:" + name + " g:" + group + " r:" + resource + " s:" + subscription);
		
		// The roster, roster-presence, vCard, message, group-message, invite, participant and
		// room-created callbacks are all dropped while the global IM and presence setting is off.
		if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence))
		{
			Log.e(LOG_TAG, "Global IMPS disabled");
			return;
		}
		
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sRemoteAddress", jid);
        lBundle.putString("sName", name);
        // Group and resource are put in the bundle, but the OnRoster case reads only the account,
        // address, name and subscription.
        lBundle.putString("sGroup", group);
        lBundle.putString("sResource", resource);
        lBundle.putInt("sSubscription", subscription);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnRoster.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
	}

    public void OnRosterPresence(String nickname, String jid, String resource, String presenceStatus, int bundledPresence,
    		int generalUserActivity, int specificUserActivity)
    {
        Log.i(LOG_TAG, "OnRosterPresence - nickname: " + nickname + ", jid:" + jid + ", r:" + resource + ", s:" + presenceStatus + ", aggregatedPresence:" + bundledPresence + ", general_ua:" + generalUserActivity + ", specific_ua:" + specificUserActivity);
    
		if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence))
		{
			Log.e(LOG_TAG, "Global IMPS disabled");
			return;
		}
    	
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sRemoteAddress", jid);
        lBundle.putString("sResource", resource);
        lBundle.putString("sPStatus", presenceStatus);
        // The OnRosterPresence case reads sBundledPresence as the aggregate presence code that
        // decides the UI status.
        lBundle.putInt("sBundledPresence", bundledPresence);
        lBundle.putInt("sGeneralUserActivity", generalUserActivity);
        lBundle.putInt("sSpecificUserActivity", specificUserActivity);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnRosterPresence.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
        
    }

    public void OnVCard(String nickname, String jid, String Organization, String encodedPhoto, 
                        String photoType, String formattedName, 
	    				String familyName, String givenName, String home, String work, 
	    				String voice, String fax, String pager, String cell, String video, 
	    				String bbs, String modem, String isdn, String pcs, String preferred, 
	    				String emailHome, String emailWork, String emailInterne,
	    				String emailPref, String emailX400)
    {
		Log.d(LOG_TAG, "OnVCard " + jid + " " + work);
		Log.d(LOG_TAG, "OnVCard " + formattedName + " " + familyName + " " +givenName);

		Log.i(LOG_TAG, "OnVCard nickname: " + nickname + ", jid: " + jid );
    
		if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence))
		{
			Log.e(LOG_TAG, "Global IMPS disabled");
			return;
		}
		
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sRemoteAddress", jid);
        // Every string argument must be non-null because of these length checks. Empty fields are
        // left out of the bundle, so the handler treats them as absent, and the fax argument is
        // not copied at all.
        if(Organization.length() > 0) lBundle.putString("sOrganization", Organization);
        if(encodedPhoto.length() > 0) lBundle.putString("sEncodedPhoto", encodedPhoto);
        if(photoType.length() > 0) lBundle.putString("sPhotoType", photoType);
        if(formattedName.length() > 0) lBundle.putString("sFormattedName", formattedName);
        if(familyName.length() > 0) lBundle.putString("sFamilyName", familyName);
        if(givenName.length() > 0) lBundle.putString("sGivenName", givenName);
        if(home.length() > 0) lBundle.putString("sHome", home);
        if(work.length() > 0) lBundle.putString("sWork", work);
        if(voice.length() > 0) lBundle.putString("sVoice", voice);
        if(pager.length() > 0) lBundle.putString("sPager", pager);
        if(cell.length() > 0) lBundle.putString("sCell", cell);
        if(video.length() > 0) lBundle.putString("sVideo", video);
        if(bbs.length() > 0) lBundle.putString("sBbs", bbs);
        if(modem.length() > 0) lBundle.putString("sModem", modem);
        if(isdn.length() > 0) lBundle.putString("sIsdn", isdn);
        if(pcs.length() > 0) lBundle.putString("sPcs", pcs);
        if(preferred.length() > 0) lBundle.putString("sPreferred", preferred);
        if(emailHome.length() > 0) lBundle.putString("sEmailHome", emailHome);
        if(emailWork.length() > 0) lBundle.putString("sEmailWork", emailWork);
        if(emailInterne.length() > 0) lBundle.putString("sEmailInterne", emailInterne);
        if(emailPref.length() > 0) lBundle.putString("sEmailPref", emailPref);
        if(emailX400.length() > 0) lBundle.putString("sEmailX400", emailX400);
        
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnVCard.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);

    }
	
	public boolean PublishMyPresence(String nickname, Presence.EPresenceStatus aPresenceStatus, String status, boolean manyallyTriggered)
	{
		if(!mXmppIsAvailable)
			return false;
		// Both activity values from the mapping are always 0.
		int [] lType = getJniPresenceFromUiPresence(aPresenceStatus);
		int presenceStatus = lType[0];
		int generalUserActivity = lType[1];
		int specificUserActivity = lType[2];
		// Appear offline publishes no status note
		if(aPresenceStatus.ordinal() == Presence.EPresenceStatus.eAppearOffline.ordinal())
		{
			status = "";
		}
		
		Log.i(LOG_TAG, "PublishMyPresence " + lType + " " + status + " " + manyallyTriggered);
		String outStatus = status;
		// Don't pass null to JNI
		if(null == outStatus)
		{
			outStatus = new String("");
		}
		// This setting overrides any status text, including a non-empty one, so nothing but an
		// empty note is published.
		if(mController.getSettingsCtrl().getEvents().getBool(ESetting.FeatureDisableMyStatusNote))
			outStatus = "";
		// Success is a native result of zero or above.
		return XmppJni_swig.XmppPublish(nickname, presenceStatus, generalUserActivity, specificUserActivity, outStatus) >= 0;
	}

	public boolean Subscribe(String nickname, String remoteAddress, String message) 
	{
		if(!mXmppIsAvailable)
			return false;
		Log.d(LOG_TAG, "Subscribe " + remoteAddress + " " + nickname);
		// Subscribe, Unsubscribe, Remove and Cancel each report success as a native result of zero
		// or above.
		return XmppJni_swig.XmppSubscribe(nickname, remoteAddress, message) >= 0;
	}
    
    // Subscription confirmation in response to xmpp subscribe
    public void OnItemSubscribed(String nickname, String remoteAddress)
    {
        Log.d(LOG_TAG, "OnItemSubscribed " + remoteAddress + " " + nickname);    	
    	Bundle lBundle = new Bundle();
        lBundle.putString("accountID", nickname);
        lBundle.putString("remoteAddress", remoteAddress);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnItemSubscribed.ordinal());
        lMessage.setData(lBundle); 
        mImHandler.sendMessage(lMessage);
    }

    // Add roster
	public boolean Add(String nickname, String remoteAddress)
	{
		if(!mXmppIsAvailable)
			return false;
		Log.d(LOG_TAG, "Add " + remoteAddress + " " + nickname);
		
		// Both Add overloads ignore the native result and return true whenever the library is
		// available.
		XmppJni_swig.XmppAdd(nickname, remoteAddress);
		return true;
	}
    
	public boolean Add(String nickname, String remoteAddress, String displayName)
	{
		if(!mXmppIsAvailable)
			return false;
		Log.d(LOG_TAG, "Add " + remoteAddress + " " + nickname + " " + displayName);
		XmppJni_swig.XmppAddWithName(nickname, remoteAddress, displayName);
		return true;
	}
	
    public void OnItemAdded(String nickname, String remoteAddress, String name, String group, int subscription)
    {
        Log.d(LOG_TAG, "OnItemAdded " + remoteAddress + " " + nickname + " group " + group + " subscription " + subscription);

        Bundle lBundle = new Bundle();
        lBundle.putString("accountID", nickname);
        lBundle.putString("jid", remoteAddress);
        lBundle.putString("name", name);
        lBundle.putString("group", group);
        lBundle.putInt("subscription", subscription);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnItemAdded.ordinal());
        lMessage.setData(lBundle); 
        mImHandler.sendMessage(lMessage);
    }

	public boolean Unsubscribe(String nickname, String remoteAddress)
	{
		if(!mXmppIsAvailable)
			return false;
		Log.d(LOG_TAG, "Unsubscribe " + remoteAddress + " " + nickname);
		return XmppJni_swig.XmppUnsubscribe(nickname, remoteAddress) >= 0;
	}
    
    public void OnItemUnsubscribed(String nickname, String remoteAddress)
    {
        // Only logged; unsubscriptions reach no observer.
        Log.d(LOG_TAG, "OnItemUnsubscribed " + remoteAddress + " " + nickname);
    }

	public boolean Remove(String nickname, String remoteAddress)
	{
		if(!mXmppIsAvailable)
			return false;
		Log.d(LOG_TAG, "Remove " + remoteAddress + " " + nickname);
		return XmppJni_swig.XmppRemove(nickname, remoteAddress) >= 0;
	}
    
    public void OnItemRemoved(String nickname, String remoteAddress)
    {
        Log.d(LOG_TAG, "OnItemRemoved " + remoteAddress + " " + nickname);
    	Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sRemoteAddress", remoteAddress);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnItemRemoved.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }
    
    public void OnItemUpdated(String nickname, String remoteAddress, String name, String group, int subscription)
    {
        Log.d(LOG_TAG, "OnItemUpdated nickname: " + nickname + ", jid: " + remoteAddress + ", name: " + name + ", group: " + group + ", subscription: " + subscription);
        Bundle lBundle = new Bundle();
        lBundle.putString("accountID", nickname);
        lBundle.putString("jid", remoteAddress);
        lBundle.putString("name", name);
        lBundle.putString("group", group);
        lBundle.putInt("subscription", subscription);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnItemUpdated.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }
	
	public boolean Cancel(String nickname, String remoteAddress)
	{
		if(!mXmppIsAvailable)
			return false;
		Log.d(LOG_TAG, "Cancel " + remoteAddress + " " + nickname);
		return XmppJni_swig.XmppCancel(nickname, remoteAddress) >= 0;
	}
	
	// Should be in response to presence subscribe
    public void OnSubscriptionRequest(String nickname, String jid, String message)
    {
        Log.d(LOG_TAG, "OnSubscriptionRequest " + jid + " " + nickname);
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sContactNumber", jid);
        lBundle.putString("sMessage", message);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnSubscriptionRequest.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
    }

	// Should be in response to presence unsubscribe
    public void OnUnsubscriptionRequest(String nickname, String remoteAddress, String message)
    {
        // Only logged; unsubscription requests reach no observer.
        Log.d(LOG_TAG, "OnUnsubscriptionRequest " + remoteAddress + " " + nickname);
    }

    // Sent as reaponse to an OnSubscriptionRequest (in response to subscribe) or OnUnsubscriptionRequst (in response to unsubscribe)
	public boolean AcknowledgeSubscriptionRequest(String nickname, String remoteAddress, String name, boolean response)
	{	
		// Sends the answer as 1 for accept and 0 for reject. On accept the contact is also added
		// to the roster, with the display name if one is given, and subscribed to in return with
		// an empty message, so both directions end up requested. Always returns true, because no
		// native result is checked.
		Log.d(LOG_TAG, "AcknowledgeSubscriptionRequest " + remoteAddress + " " + response + " " + name);
		int respInt = 0;
		if(response)
			respInt = 1;
		XmppJni_swig.XmppSubscriptionAck(nickname, remoteAddress, respInt);
		if(response)
		{
			if(TextUtils.isEmpty(name)) // No display name given
			{
				XmppJni_swig.XmppAdd(nickname, remoteAddress);
			}
			else
			{
				XmppJni_swig.XmppAddWithName(nickname, remoteAddress, name);
			}
			XmppJni_swig.XmppSubscribe(nickname, remoteAddress, "");
		}
		return true; 
	}

	public void SendGCInvite(String nickname, String aRoom, String invitee) {
		// The invite text is the localized tInviteMsg filled in with the account user name and
		// wrapped in parentheses. For an unknown account the text sent is just "()".
		Log.i(LOG_TAG, "SendGCInvite " + nickname + " " + aRoom + " " + invitee);
		// filling the user defined msg
		String msg = "";
		Account lAccount = mAccountsCtrl.getAccount(nickname);
		if (lAccount != null) {
			Log.d(LOG_TAG, "Account is " + lAccount.getAccountName() + " " + lAccount.getDomain() + " " + lAccount.getUserName());
			msg = LocalString.getStr(Utils.getResourceStringId("tInviteMsg"), lAccount.getUserName());
		}
		
		XmppJni_swig.XmppSendGCInvite(nickname, aRoom, invitee, "(" + msg + ")");
		Log.i(LOG_TAG, "Sent group chat invite");
	}
	
	public void SendGCCreationReq(String nickname, String aRoom, String invitee1, String invitee2) {
		// Nothing is sent for an unknown account. The invitees are stored under aRoom, and the
		// request joins the room as room/user with the account user name. OnChatRoomCreated looks
		// the entry up as room@service, so aRoom must be in that form for the invites to go out.
		Log.i(LOG_TAG, "SendGCCreationReq " + nickname + " " + aRoom + " " + invitee1 + " " + invitee2);
		Account lAccount = mAccountsCtrl.getAccount(nickname);
		if (lAccount != null) {
			Log.d(LOG_TAG, "Account is " + lAccount.getAccountName() + " " + lAccount.getDomain() + " " + lAccount.getUserName());
			if (null == mRoomInitiationMap) {
				mRoomInitiationMap = new Hashtable<String, List<String>>();
			}
			ArrayList<String> values = new ArrayList<String>();
			values.add(nickname); // account nickname
			values.add(invitee1); // first user enterd by the user 
			values.add(invitee2); // second user enterd by the user
			mRoomInitiationMap.put(aRoom, values);
			XmppJni_swig.XmppSendGCCreationReq(aRoom + '/' + lAccount.getUserName(), nickname);
			Log.i(LOG_TAG, "Sent group chat creation request");
		}
	}
	
	public void SendLeaveReq(String nickname, String aRoom) {
		Log.i(LOG_TAG, "SendLeaveReq " + nickname + " " + aRoom);
		Account lAccount = mAccountsCtrl.getAccount(nickname);
		if (lAccount != null) {
			Log.d(LOG_TAG, "Account is " + lAccount.getAccountName() + " " + lAccount.getDomain() + " " + lAccount.getUserName());
			// The leave request is sent only for a known account.
			XmppJni_swig.XmppSendGCLeaveReq(aRoom, nickname);
			Log.i(LOG_TAG, "Sent group chat leave request");
		}
	}
	
	public String SendMessage(String nickname, String destinationAddress, String instantMessage, String aRoom) {

		Log.i(LOG_TAG, "SendMessage " + destinationAddress + " " + instantMessage + " " + aRoom);
		
		// Group messages are addressed to the room and one-to-one messages to the destination,
		// both after getRemoteAddress. For a group message the native id is replaced by the
		// current time in milliseconds, as text.
		String messageId = XmppJni_swig.XmppSendMessage(nickname, aRoom != null ? getRemoteAddress(aRoom) : getRemoteAddress(destinationAddress), instantMessage);
		if(aRoom != null)
		{
			messageId = "" + System.currentTimeMillis(); // Group messages use a local timestamp as id
		}
		Log.i(LOG_TAG, "Sent Message " + messageId);
		return messageId;
	}

	// 1-to-1 xmpp IM
	public void OnMessage(String nickname, String remoteAddress, String instantMessage, String datestamp, String id)
	{
		// The message is dropped when IM is off or when the account exists but is disabled; an
		// unknown account passes. No room key is set, so the OnMessage case delivers it as
		// one-to-one.
		Log.i(LOG_TAG, "OnMessage " + nickname + " j:" + remoteAddress + " m:" + instantMessage + " t:" + datestamp);

		if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence))
		{
			Log.e(LOG_TAG, "Global IMPS disabled");
			return;
		}
		
		Account account = mAccountsCtrl.getAccount(nickname);
		if(account != null &&
			!account.isEnabled())
		{
			Log.e(LOG_TAG, "Acount is disabled " + nickname);
			return;
		}
		
		Bundle lBundle = new Bundle();
		lBundle.putString("sAccountId", nickname);
		lBundle.putString("sRemoteAddress", remoteAddress);
		lBundle.putString("sMessage", instantMessage);
		lBundle.putString("sDatestamp", datestamp);
		lBundle.putString("sID", id);
		Message lMessage = mImHandler.obtainMessage(EImHandler.OnMessage.ordinal());
		lMessage.setData(lBundle);
		mImHandler.sendMessage(lMessage);
	}			
	
	public void OnGroupMessage(String nickname, String remoteAddress, String instantMessage, String datestamp, String mucRoom, String id)
	{
		// Applies the same filters as OnMessage, then two more steps. A sender equal to the
		// account user name or user@domain is dropped. A sender known as a room resource is
		// replaced by the participant address that OnParticipantStatusChange recorded, so room r
		// with sender ann looks up "r/ann".
		Log.i(LOG_TAG, "OnGroupMessage " + nickname + " sender:" + remoteAddress + " m:" + instantMessage + " t:" + datestamp + " r:" + mucRoom);

		if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence))
		{
			Log.e(LOG_TAG, "Global IMPS disabled");
			return;
		}
		
		Account account = mAccountsCtrl.getAccount(nickname);
		if(account != null &&
			!account.isEnabled())
		{
			Log.e(LOG_TAG, "Acount is disabled " + nickname);
			return;
		}
				
		// message from myself - don't need save and display it
		if (null != account) {
			Log.d(LOG_TAG, "Account is " + account.getAccountName() + " " + account.getDomain() + " " + account.getUserName());
			if (remoteAddress.equals(account.getUserName()) || remoteAddress.equals(account.getUserName() + '@' + account.getDomain())) {
				Log.d(LOG_TAG, "Message from myself. Ignore");
				return;
			}
		}
		
		if(mResourceNameMap != null)
		{
			Log.d(LOG_TAG, "CCheck - " + mucRoom + "/" + remoteAddress);
			if(mResourceNameMap.containsKey(mucRoom + "/" + remoteAddress))
			{
				remoteAddress = mResourceNameMap.get(mucRoom + "/" + remoteAddress);
				Log.d(LOG_TAG, "Found " + remoteAddress);
			}
		}
		
		Bundle lBundle = new Bundle();
		lBundle.putString("sAccountId", nickname);
		lBundle.putString("sRemoteAddress", remoteAddress);
		lBundle.putString("sMessage", instantMessage);
		lBundle.putString("sDatestamp", datestamp);
		lBundle.putString("sRoom", mucRoom);
		lBundle.putString("sID", id);
		Message lMessage = mImHandler.obtainMessage(EImHandler.OnMessage.ordinal());
		lMessage.setData(lBundle);
		mImHandler.sendMessage(lMessage);
	}	
	
	// Roster Learning Finished - to allow user to open up the UI
	public String LearningRoomStatus(String mucRoom, int queryFlag) {
		
		// With queryFlag 1 it reports whether any group-chat session exists, returning "any" or
		// null. Otherwise a null room queues a UI refresh and returns null, and a named room is
		// handed to the IM controller, whose answer is returned.
		String result = null;
		
		if(queryFlag == 1) 
		{
			Log.i(LOG_TAG, "LearningRoomStatus: query if there is any chat room sessions");
			ImController imController = (ImController)mController.getImCtrl();
			int numSess = imController.getNumberOfGroupChatSessions();
			if (numSess > 0) {
				result = "any";
			}
		} 
		else 
		{
			if (mucRoom == null) {
				Log.i(LOG_TAG, "Update UI after learning all chat sessions");
				Message lMessage = mImHandler.obtainMessage(EImHandler.OnGroupChatUpdate.ordinal());
				lMessage.setData(null); 
				mImHandler.sendMessage(lMessage);			
			}
			else 
			{
				// Compare the MUC roster with existing chat sessions
				ImController imController = (ImController)mController.getImCtrl();
				result = imController.updateGroupChatStatus(mucRoom);
			}
		}
		return result;
	}
	
	// Roster Notifications
	public void OnParticipantStatusChange(String nickName, String mucRoom, String participant, String parResource, int status)
	{
		Log.i(LOG_TAG, "OnParticipantStatusChange s:" + status + " a:" + nickName + " r:" + mucRoom + " p:" + participant + " pResource:" + parResource);

		if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence))
		{
			Log.e(LOG_TAG, "Global IMPS disabled");
			return;
		}

		// notification about myself - ignore it
		Account lAccount = mAccountsCtrl.getAccount(nickName);
		if (null != lAccount) {
			Log.d(LOG_TAG, "Account is " + lAccount.getAccountName() + " " + lAccount.getDomain() + " " + lAccount.getUserName());
			if (participant.equals(lAccount.getUserName() + '@' + lAccount.getDomain())) {
				Log.d(LOG_TAG, "Notification from myself. Ignore");
				return;
			}
		}
		
		if(mResourceNameMap == null)
			mResourceNameMap = new Hashtable<String, String>();
		if(mResourceNameMap.containsKey(mucRoom + "/" + parResource))
			mResourceNameMap.remove(mucRoom + "/" + parResource);
		mResourceNameMap.put(mucRoom + "/" + parResource, participant);
				
		Bundle lBundle = new Bundle();
		lBundle.putString("sAccountId", nickName);
		lBundle.putString("sMUCRoom", mucRoom);
		lBundle.putString("sPaticipant", participant);		
		lBundle.putInt("sStatus", status);
		Message lMessage = mImHandler.obtainMessage(EImHandler.OnParticipantStatus.ordinal());
		lMessage.setData(lBundle);
		mImHandler.sendMessage(lMessage);
	}
	
	// Domain feature - group chat supported
	public void OnLearnGroupChatSupport(String domainName, String mucServer)
	{
		// Records the group-chat server for a domain; a repeat for the same domain replaces the
		// earlier server.
		Log.i(LOG_TAG, "OnLearnGroupChatSupport n: " + domainName + " s:" + mucServer);
		if(mGroupChatSupports == null)
			mGroupChatSupports = new Hashtable<String, String>();
		if(mGroupChatSupports.containsKey(domainName))
			mGroupChatSupports.remove(domainName);
		mGroupChatSupports.put(domainName, mucServer);
	}
	
	public static String getGroupChatServer(String domain)
	{
		// Returns null unless GROUP_CHAT_SUPPORTED is true and a server was learned for this
		// domain.
		String server = null;
		if(GROUP_CHAT_SUPPORTED && mGroupChatSupports != null)
		{
			Log.i(LOG_TAG, "getGroupChatServer for " + domain + ": " + mGroupChatSupports.containsKey(domain) );
			if(mGroupChatSupports.containsKey(domain))
				Log.i(LOG_TAG, "getGroupChatServer for " + domain + ": " + mGroupChatSupports.containsKey(domain) + "; server: " + mGroupChatSupports.get(domain) );
			server = mGroupChatSupports.containsKey(domain) ? mGroupChatSupports.get(domain) : null; 
		}
		return server;
	}
	
	public void OnInvite(String nickname, String room, String from, String message)
	{
		Log.i(LOG_TAG, "OnInvite n: " + nickname + " r:" + room + " f:" + from + " m:" + message);
	
		if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence))
		{
			Log.e(LOG_TAG, "Global IMPS disabled");
			return;
		}
		
		Bundle lBundle = new Bundle();
		lBundle.putString("sAccountId", nickname);
		lBundle.putString("sRoom", room);
		lBundle.putString("sFrom", from);
		lBundle.putString("sMessage", message);
		Message lMessage = mImHandler.obtainMessage(EImHandler.OnInvite.ordinal());
		lMessage.setData(lBundle);
		mImHandler.sendMessage(lMessage);
	}	
	
	public void OnChatRoomCreated(String roomName, String roomService) {
		// Completes SendGCCreationReq: the entry found under room@service sends one invite to each
		// stored invitee, from the stored account. The entry is removed whether or not it was
		// valid, so a creation is answered at most once. Nothing happens if no creation was
		// started.
		Log.i(LOG_TAG, "OnChatRoomCreated " + roomName + "@" + roomService);
		if(!mController.getSettingsCtrl().getEvents().getBool(ESetting.ImPresence))
		{
			Log.e(LOG_TAG, "Global IMPS disabled");
			return;
		}
		if (null == mRoomInitiationMap) {
			Log.i(LOG_TAG, "OnChatRoomCreated error: couldn't find map");
			return;
		}
		
		List<String> values =  mRoomInitiationMap.get(roomName + "@" + roomService);
		if (null == values) {
			Log.i(LOG_TAG, "OnChatRoomCreated error: couldn't find initial record");
		} else if (values.size() < 3) {
			Log.i(LOG_TAG, "OnChatRoomCreated error: record not correct");
		} else {
			// sending out remote invite
			String nickname = values.get(0);
			String anInvitee = values.get(1);
			SendGCInvite(nickname, roomName + "@" + roomService, anInvitee);
			anInvitee = values.get(2);
			SendGCInvite(nickname, roomName + "@" + roomService, anInvitee);
		}
		// remove the record
		mRoomInitiationMap.remove(roomName + "@" + roomService);
		// Only logs that the map is now empty; the map itself is kept for later creations.
		if (mRoomInitiationMap.size() == 0)
			Log.i(LOG_TAG, "OnChatRoomCreated: clean map");
	}
	
	public void OnMessageError(String nickname, String remoteAddress, String id)
	{
		// The handler forwards this error to observers with status 0.
		Log.i(LOG_TAG, "OnMessageError " + remoteAddress + " " + id);
		
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sRemoteAddress", remoteAddress);
        lBundle.putString("sId", id);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnMessageError.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);

	}	
	
	protected boolean SendTyping(String nickname, String jid, boolean typing) 
	{
		if(!mXmppIsAvailable)
			return false;
		Log.i(LOG_TAG, "SendTyping " + nickname + " " + jid + " " + typing);
		// Typing is sent as 1 and stopped typing as 0; success is a native result of zero or
		// above.
		return typing ? XmppJni_swig.XmppSendTyping(nickname, jid, 1) >= 0 : XmppJni_swig.XmppSendTyping(nickname, jid, 0) >= 0;
	}
	
	public void OnTyping(String nickname, String jid, int typing)
	{
		Log.i(LOG_TAG, "OnTyping " + jid + " " + typing);
		
        Bundle lBundle = new Bundle();
        lBundle.putString("sAccountId", nickname);
        lBundle.putString("sRemoteAddress", jid);
        lBundle.putInt("sTyping", typing);
        Message lMessage = mImHandler.obtainMessage(EImHandler.OnTyping.ordinal());
        lMessage.setData(lBundle);
        mImHandler.sendMessage(lMessage);
	}	
	
	private void fireOnRemotePartyList(final String aAccountId, final XmppBuddy aBuddy) {
		
		// Each fire method wraps one observer call in an INotificationAction and passes it to
		// notifyObserver from the base class. The handler cases call them, so they run on
		// mImHandler's thread.
		notifyObserver( new INotificationAction<IImManagerObserver> () { @Override public void execute (final IImManagerObserver aObserver) {
			aObserver.onRemotePartyList(aAccountId, aBuddy);
		} });
	}
	
	private void fireOnItemAdded(final String accountId, final XmppBuddy buddy, final String group, final int subscription) {
		
		notifyObserver( new INotificationAction<IImManagerObserver> () { @Override public void execute (final IImManagerObserver aObserver) {
			
			aObserver.onItemAdded(accountId, buddy, group, subscription);
		} });
	}
	
	private void fireOnItemUpdated(final String nickname, final String jid, final String name, final String group, final int subscription) {
		
		notifyObserver( new INotificationAction<IImManagerObserver> () { @Override public void execute (final IImManagerObserver aObserver) {
			
			aObserver.onItemUpdated(nickname, jid, name, group, subscription);
		} });
	}
	
	private void fireOnItemSubscribed(final String aAccountId, final String aDestinationAddress) {
		
		notifyObserver( new INotificationAction<IImManagerObserver> () { @Override public void execute (final IImManagerObserver aObserver) {
			
			aObserver.onItemSubscribed(aAccountId, aDestinationAddress);
		} });
	}
	
	private void fireOnRemotePartyPresenceStatusChanged(final String aAccountId, 
			final String aRemoteAddress, 
			final Presence.EPresenceStatus aPresenceStatus, 
			final String aStatusMessage) {
		
		notifyObserver( new INotificationAction<IImManagerObserver> () { @Override public void execute (final IImManagerObserver aObserver) {
			// The change is tagged with the XMPP account type, so observers can tell it apart from
			// other presence sources.
			aObserver.onRemotePartyPresenceStatusChanged(aAccountId, aRemoteAddress, aPresenceStatus, aStatusMessage, EAccountType.Xmpp);
		} });
	}
	
	private void fireOnVCard(final String aAccountId, final VCard aVCard) {
		notifyObserver( new INotificationAction<IImManagerObserver> () { @Override public void execute (final IImManagerObserver aObserver) {
			aObserver.onVCard(aAccountId, aVCard);
		} });
		
	}
	
	private void fireOnImErrorResponse(final String aAccountId, 
			final int aStatus, 
			final String aDestinationAddress, 
			final String aInstantMessageId) {
		
		notifyObserver( new INotificationAction<IImManagerObserver> () { @Override public void execute (final IImManagerObserver aObserver) {
			
			aObserver.onImErrorResponse(aAccountId, aStatus, aDestinationAddress, aInstantMessageId);
		} });
	}

	private void fireOnImArrived(final String aAccountId, 
			final String aContactNumber, 
			final String aMessage, 
			final Date aTimeStamp,
			final String aRoom, final String aMsgID) {
		
		notifyObserver( new INotificationAction<IImManagerObserver> () { @Override public void execute (final IImManagerObserver aObserver) {
			// Fields this manager does not supply, such as the sender display name, are passed as
			// null.
			aObserver.onImArrived(aAccountId, aContactNumber, null, aMessage, aTimeStamp, null, null, null, aRoom, aMsgID);
			} });
	}
	
	private void fireOnGCParticipantStatusChanged(final int status, 
			final String aAccountId, 
			final String aRoom, 
			final String aParticipant) 
	{
		notifyObserver( new INotificationAction<IImManagerObserver> () { 
			@Override 
			public void execute (final IImManagerObserver aObserver) {
			
			aObserver.onGCParticipantStatusChanged(status, aAccountId, aRoom, aParticipant);
		} });
	}

	private void fireOnGCStatusUpdated() {
		
		notifyObserver( new INotificationAction<IImManagerObserver> () { 
			@Override 
			public void execute (final IImManagerObserver aObserver) {
				aObserver.onGCStatusUpdated();
		} 
	});
	}

	private void fireOnInviteArrived(final String aAccountId, 
			final String aRoom, 
			final String aContactNumber, 
			final String aMessage, 
			final Date aTimeStamp) 
	{
		
		notifyObserver( new INotificationAction<IImManagerObserver> () {
			@Override 
			public void execute (final IImManagerObserver aObserver) {
				aObserver.onInviteArrived(aAccountId, aRoom, aContactNumber, null, aMessage, aTimeStamp, null, null);
			} 
		});		
	}

	private void fireOnTypingMessage(final String aAccountId, 
			final String aRemoteAddress, 
			final int aTyping) {
		
		notifyObserver( new INotificationAction<IImManagerObserver> () {
			@Override 
			public void execute (final IImManagerObserver aObserver) {
				aObserver.onTypingMessage(aAccountId, aRemoteAddress, aTyping, null);
			} 
		});		
	}

	private void fireOnSubscriptionRequest(final String aAccountId, 
			final String aContactNumber, 
			final String aMessage) 
	{
		notifyObserver( new INotificationAction<IImManagerObserver> () {
			@Override 
			public void execute (final IImManagerObserver aObserver) {
				aObserver.onSubscriptionRequest(aAccountId, aContactNumber, aMessage);
			} 
		});		
	}
		
	private void fireOnConnect(final String aAccountId) {
		notifyObserver( new INotificationAction<IImManagerObserver> () {
			@Override 
			public void execute (final IImManagerObserver aObserver) {
				
				aObserver.onConnect(aAccountId);
				
			} 
		});
		
		// After the observers, the registration manager is told the account connected, using the
		// same collaborators that init supplied.
		RegistrationManager regManager = RegistrationManager.getInstance(mController, mSettingsCtrl, mAccountsCtrl);
		regManager.xmppAccountConnected(aAccountId);
	}
	
	/**
	 * Last specific disconnect text. A later not-connected reason reuses it, so the user still
	 * sees the cause of the earlier failure.
	 */
	private String oldDescription;
	private void fireOnDisconnect(final String aAccountId, final int aReason) {
		// Before init, no observer is notified, nothing goes to the registration manager and no
		// reconnect is scheduled.
		if(mSettingsCtrl == null)
		{
			return;
		}
		notifyObserver( new INotificationAction<IImManagerObserver> () {
			@Override 
			public void execute (final IImManagerObserver aObserver) {
				aObserver.onDisconnect(aAccountId, aReason);
			} 
		});
		
		RegistrationManager regManager = RegistrationManager.getInstance(mController, mSettingsCtrl, mAccountsCtrl);
		String description = new String("");
		// Each known reason maps to a localized string, which is also stored in oldDescription.
		// Unknown codes get the tLoginError text followed by the number, so code 42 gives that
		// text plus " 42", and they leave oldDescription unchanged.
		switch (aReason) {
		case EXmppConnNoError:
			{
				description = "";
				oldDescription = description;
			}
			break;
		case EXmppConnStreamError:
			{
				description = Utils.getResourceString("msgStreamError");
				oldDescription = description;
			}
			break;
		case EXmppConnStreamVersionError:
			{
				description = Utils.getResourceString("msgStreamVersionError");
				oldDescription = description;
			}
			break;
		case EXmppConnStreamClosed:
			{
				description = Utils.getResourceString("msgServerClosedConnection");
				oldDescription = description;
			}
			break;
		case EXmppConnProxyAuthRequired:
		case EXmppConnProxyAuthFailed:
		case EXmppConnAuthenticationFailed:
			{
				description = Utils.getResourceString("msgFailedToAuthenticate");
				oldDescription = description;
			}
			break;
		case EXmppConnProxyNoSupportedAuth:
			{
				description = Utils.getResourceString("msgNoSupportedAuth");
				oldDescription = description;
			}
			break;
		case EXmppConnIoError:
			{
				description = Utils.getResourceString("msgIOError");
				oldDescription = description;
			}
			break;
		case EXmppConnParseError:
			{
				description = Utils.getResourceString("msgParseError");
				oldDescription = description;
			}
			break;
		case EXmppConnConnectionRefused:
			{
				description = Utils.getResourceString("msgConnectionRefused");
				oldDescription = description;
			}
			break;
		case EXmppConnDnsError:
			{
				description = Utils.getResourceString("msgDNSError");
				oldDescription = description;
			}
			break;
		case EXmppConnOutOfMemory:
			{
				description = Utils.getResourceString("msgOutOfMemory");
				oldDescription = description;
			}
			break;
		case EXmppConnNoSupportedAuth:
			{
				description = Utils.getResourceString("msgNoSupportedAuth");
				oldDescription = description;
			}
			break;
		case EXmppConnTlsFailed:
			{
				description = Utils.getResourceString("msgTLSFailed");
				oldDescription = description;
			}
			break;
		case EXmppConnTlsNotAvailable:
			{
				description = Utils.getResourceString("msgTLSNotAvailable");
				oldDescription = description;
			}
			break;
		case EXmppConnCompressionFailed:
			{
				description = Utils.getResourceString("msgCompressionFailed");
				oldDescription = description;
			}
			break;
		case EXmppConnUserDisconnected:
			{
				description = Utils.getResourceString("msgUserDisconnected");
				oldDescription = description;
			}
			break;
		case EXmppConnNotConnected:
			{
				// For example, an I/O error (7) followed by a not-connected disconnect (18)
				// reports the I/O error text both times.
				description = Utils.getResourceString("msgNotConnected");
				if (null == oldDescription) { // first time
					oldDescription = description;
				} else {
					if (!oldDescription.equals(description)) { // keep the earlier, more exact error description
						description = oldDescription;
					}
				}
			}
			break;    	
		default:
			{
				description = Utils.getResourceString("tLoginError") + " " + aReason;		
			}
		}
		// The registration manager receives the reason code and the chosen text even when no
		// reconnect follows.
		regManager.xmppAccountDisconnected(aAccountId, aReason, description);
		
		// Don't retry on authentication failures, nor after a disconnect that the user asked for
		if(aReason != EXmppConnProxyAuthRequired && 
				aReason != EXmppConnProxyAuthFailed &&
				aReason != EXmppConnAuthenticationFailed &&
				aReason != EXmppConnUserDisconnected &&
				aReason != EXmppConnNotConnected &&
				!mXmppStackHandler.hasMessages(EXmppStackHandler.Reconnect.ordinal())) // No pending reconnects (warning only one reconnect at any time)
		{
			// Reasons that do retry include no error (0), the stream errors, I/O and parse errors,
			// DNS errors and a refused connection.
			Bundle lBundle = new Bundle();
			lBundle.putString("sAccountId", aAccountId);
            Message lMessage = mImHandler.obtainMessage(EXmppStackHandler.Reconnect.ordinal());
            lMessage.setData(lBundle);
            // For example, an I/O error (7) retries after 15000 ms and a refused connection (9)
            // after 90000 ms. The message reaches mXmppStackHandler's Reconnect case, which checks
            // the account, the network and the connection before calling login.
            int nextTime = 15000; // 15 seconds
            if(aReason == EXmppConnConnectionRefused)
            	nextTime = 90000; // 90 seconds when the connection was refused
            mXmppStackHandler.sendMessageDelayed(lMessage, nextTime);
		}
	}
	
	private void fireOnError(final String aAccountId, 
			final String aInstantMessageId, 
			final String aDestinationAddress, 
			final int aStatus, 
			final BriaError aError) {
		
		notifyObserver( new INotificationAction<IImManagerObserver> () { @Override public void execute (final IImManagerObserver aObserver) {
			// Forwards an error report with its status and error object to the observers through
			// the same notify path as the other fire methods.
			aObserver.onError(aAccountId, aInstantMessageId, aDestinationAddress, aStatus, aError);
		} });
	}
	
	private void fireOnItemRemoved(final String aAccountId, final String aDestinationAddress) {

		notifyObserver( new INotificationAction<IImManagerObserver> () { 
			@Override public void execute (final IImManagerObserver aObserver) {
				aObserver.onItemRemoved(aAccountId, aDestinationAddress);
		} });
	}

	// Per-account connection locks, picked by the last digit of the account nickname
	private String[] syncXmppConnection;
	/**
	 * Lock objects for connect, one per trailing digit of the account nickname. new String gives
	 * each one its own object, so no other code can lock it by way of an interned literal.
	 */
	private void initSync() {
		syncXmppConnection = new String[25];
		for (int i = 0; i < syncXmppConnection.length; i++) {
			syncXmppConnection[i] = new String("" + i);
		}
	}
	private String getSync4Acc(String accNickname) {
		// For example, "acc3" locks on entry 3. A nickname that is null, empty or ends in a
		// non-digit falls back to the literal "default", so all such accounts share one lock. A
		// single digit reaches only entries 0 to 9.
		String syncStr = "default";
		try {
			if (!TextUtils.isEmpty(accNickname)) {
				String sNumber = accNickname.substring(accNickname
						.length() - 1, accNickname.length());
				int number = Integer.parseInt(sNumber);
				syncStr = syncXmppConnection[number];
			}
		} catch (Exception e) {
		}
		return syncStr;
	}
	
	/**
	 * These ordinals are the what codes of mImHandler messages, written with ordinal() and read
	 * back through values(). OnItemUnsubscribed has no handler case.
	 */
	private enum EImHandler {		
		OnConnect,
		OnDisconnect,
		OnRoster,
		OnRosterPresence,
		OnItemSubscribed,
		OnItemAdded,
		OnItemUnsubscribed,
		OnItemRemoved,
		OnItemUpdated,
		OnSubscriptionRequest,
		OnMessage,
		OnMessageError,
		OnTyping,
		OnVCard,
		OnInvite,
		OnParticipantStatus,
		OnGroupChatUpdate,
	}

	/**
	 * what codes for mXmppStackHandler: Reconnect is 0, Disconnect 1 and Ping 2. Disconnect has no
	 * case and is only logged.
	 */
	private enum EXmppStackHandler {		
		Reconnect,
		Disconnect,
		Ping,
	}

	/**
	 * Disconnect reason codes received from the native layer in OnDisconnect; fireOnDisconnect
	 * maps them to text and decides on reconnects.
	 */
	private static final int EXmppConnNoError = 0;
	private static final int EXmppConnStreamError = 1;
	private static final int EXmppConnStreamVersionError = 2;
	private static final int EXmppConnStreamClosed = 3;
	private static final int EXmppConnProxyAuthRequired = 4;
	private static final int EXmppConnProxyAuthFailed = 5;
	private static final int EXmppConnProxyNoSupportedAuth = 6;
	private static final int EXmppConnIoError = 7;
	private static final int EXmppConnParseError = 8;
	private static final int EXmppConnConnectionRefused = 9;
	private static final int EXmppConnDnsError = 10;
	private static final int EXmppConnOutOfMemory = 11;
	private static final int EXmppConnNoSupportedAuth = 12;
	private static final int EXmppConnTlsFailed = 13;
	private static final int EXmppConnTlsNotAvailable = 14;
	private static final int EXmppConnCompressionFailed = 15;
	private static final int EXmppConnAuthenticationFailed = 16;
	private static final int EXmppConnUserDisconnected = 17;
	private static final int EXmppConnNotConnected = 18;

	/**
	 * Aggregate presence codes used with the native layer in both directions. The values jump
	 * before Other (999) and for the authorization states (2000 to 2002).
	 */
	private static final int EXmppPresenceStatusNone = 0;
	private static final int EXmppPresenceStatusUnknown = 1;
	private static final int EXmppPresenceStatusOnline = 2;
	private static final int EXmppPresenceStatusOnlineIdle = 3;
	private static final int EXmppPresenceStatusOnlineActive = 4;
	private static final int EXmppPresenceStatusOffline = 5;
	private static final int EXmppPresenceStatusAway = 6;
	private static final int EXmppPresenceStatusBusy = 7;
	private static final int EXmppPresenceStatusOnThePhone = 8;
	private static final int EXmppPresenceStatusDND = 9;
	private static final int EXmppPresenceStatusLunch = 10;
	private static final int EXmppPresenceStatusVacation = 11;
	private static final int EXmppPresenceStatusHoliday = 12;
	private static final int EXmppPresenceStatusOther = 999;
	private static final int EXmppPresenceStatusPendingAuthorization = 2000;
	private static final int EXmppPresenceStatusNotAuthorized = 2001;
	private static final int EXmppPresenceStatusIndeterminate = 2002;

	/**
	 * Activity codes for the native interface; the presence mappings always publish 0 and do not
	 * read incoming activity values.
	 */
	private static final int EXmppGeneralUserActivityNone = 0;
	private static final int EXmppGeneralUserActivityTalking = 1;
	private static final int EXmppGeneralUserActivityEating = 2;
	private static final int EXmppGeneralUserActivityInactive = 3;
	private static final int EXmppGeneralUserActivityWorking = 4;

	private static final int EXmppSpecificUserActivityNone = 0;
	private static final int EXmppSpecificUserActivityOnThePhone = 1;
	private static final int EXmppSpecificUserActivityHavingLunch = 2;
	private static final int EXmppSpecificUserActivityOnVacation = 3;
	private static final int EXmppSpecificUserActivityScheduledHoliday = 4;
	private static final int EXmppSpecificUserActivityOther = 5;

	/**
	 * Roster subscription states from the native layer; the OnRoster case treats only To, From and
	 * Both as subscribed.
	 */
	private static final int EXmppSubscriptionNone = 0;
	private static final int EXmppSubscriptionNonePendingOut = 1;
	private static final int EXmppSubscriptionNonePendingIn = 2;
	private static final int EXmppSubscriptionNonePendingInOut = 3;
	private static final int EXmppSubscriptionTo = 4;
	private static final int EXmppSubscriptionToPendingIn = 5;
	private static final int EXmppSubscriptionFrom = 6;
	private static final int EXmppSubscriptionFromPendingOut = 7;
	private static final int EXmppSubscriptionBoth = 8;

}

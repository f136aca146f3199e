/*
 * Each account nickname maps to one Smack TCP session. Incoming messages, presences, invitations
 * and roster changes become reports on the registered manager through SipEngine.invoke.
 * XmppConnect connects and logs in on the caller's thread. Roster edits, vCard loads and
 * group-chat joins or leaves run on one shared single-thread executor and return 0 once queued.
 */
package com.lanvino.common.suainterface.stub;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

/**
 * Replacement for the native XMPP client behind XmppJni_swigJNI (the native library can't be had):
 * hands on to Smack. One connection per account nickname; what arrives is reported through the
 * XmppManager handed to setGlobalReference, with the codes it declares (connection errors,
 * presence, subscription, the vCard of each roster item). Requests that wait for the server
 * (roster, vCard, group chat) run on the client's own thread so the caller never blocks; everything
 * else returns 0 when sent, -1 when the account is not connected.
 */
@Implements(className = "com.lanvino.common.suainterface.jni.XmppJni_swigJNI", isInAndroidSdk = false)
public class ShadowXmppJni_swigJNI
{
	// Connection errors, as XmppManager declares them
	private static final int CONN_STREAM_ERROR = 1;
	private static final int CONN_IO_ERROR = 7;
	private static final int CONN_REFUSED = 9;
	private static final int CONN_DNS_ERROR = 10;
	private static final int CONN_TLS_FAILED = 13;
	private static final int CONN_AUTH_FAILED = 16;
	private static final int CONN_USER_DISCONNECTED = 17;

	// Presence codes, as XmppManager declares them
	private static final int PRESENCE_ONLINE = 2;
	private static final int PRESENCE_IDLE = 3;
	private static final int PRESENCE_OFFLINE = 5;
	private static final int PRESENCE_AWAY = 6;
	private static final int PRESENCE_BUSY = 7;
	private static final int PRESENCE_ON_THE_PHONE = 8;
	private static final int PRESENCE_DND = 9;
	private static final int PRESENCE_LUNCH = 10;
	private static final int PRESENCE_VACATION = 11;
	private static final int PRESENCE_HOLIDAY = 12;

	private static class Session
	{
		final String nickname;
		final XMPPTCPConnection connection;
		final Map<String, MultiUserChat> rooms = new ConcurrentHashMap<String, MultiUserChat>();

		Session(String nickname, XMPPTCPConnection connection)
		{
			this.nickname = nickname;
			this.connection = connection;
		}
	}

	private static volatile Object sManager;
	private static final Map<String, Session> sSessions = new ConcurrentHashMap<String, Session>();
	private static ExecutorService sThread = Executors.newSingleThreadExecutor();

	@Resetter
	public static void reset()
	{
		for (Session session : sSessions.values())
			session.connection.instantShutdown();
		sSessions.clear();
		sManager = null;
		sThread.shutdownNow();
		sThread = Executors.newSingleThreadExecutor();
	}

	private static void report(String method, Object... args)
	{
		SipEngine.invoke(sManager, method, args);
	}

	@Implementation
	protected static boolean setGlobalReference(Object manager)
	{
		sManager = manager;
		return true;
	}

	@Implementation
	protected static int XmppInit()
	{
		return 0;
	}

	private static int reason(Exception e)
	{
		if (e instanceof SASLErrorException)
			return CONN_AUTH_FAILED;
		if (e instanceof XMPPException.StreamErrorException)
			return CONN_STREAM_ERROR;
		Throwable cause = e;
		// Walks the cause chain down to the first IOException, or to the innermost cause. So a
		// wrapped ConnectException still maps to CONN_REFUSED (9), and a wrapped
		// UnknownHostException to CONN_DNS_ERROR (10).
		while (cause.getCause() != null && !(cause instanceof IOException))
			cause = cause.getCause();
		if (e instanceof SmackException.ConnectionException || cause instanceof ConnectException)
			return CONN_REFUSED;
		if (cause instanceof UnknownHostException)
			return CONN_DNS_ERROR;
		if (cause instanceof SSLException || e instanceof SmackException.SecurityRequiredException)
			return CONN_TLS_FAILED;
		return CONN_IO_ERROR;
	}

	@Implementation
	protected static int XmppConnect(final String nickname, String jid, String password, String host, int port, String domain,
				String resource)
	{
		XMPPTCPConnection connection = null;
		try
		{
			// A jid without '@' makes substring throw. The catch then reports OnDisconnect with
			// CONN_IO_ERROR (7), since no earlier test in reason matches that exception.
			XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder()
						.setXmppDomain(domain)
						.setHostAddress(InetAddress.getByName(host))
						.setPort(port)
						.setUsernameAndPassword(jid.substring(0, jid.indexOf('@')), password)
						.setSecurityMode(SecurityMode.ifpossible);
			if (resource != null && resource.length() > 0)
				config.setResource(resource);
			connection = new XMPPTCPConnection(config.build());
			final Session session = new Session(nickname, connection);
			Roster roster = Roster.getInstanceFor(connection);
			roster.setRosterLoadedAtLogin(false);
			roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
			connection.addAsyncStanzaListener(stanza -> onMessage(session, (Message)stanza), StanzaTypeFilter.MESSAGE);
			connection.addAsyncStanzaListener(stanza -> onPresence(session, (Presence)stanza), StanzaTypeFilter.PRESENCE);
			MultiUserChatManager.getInstanceFor(connection).addInvitationListener(
						(conn, room, inviter, why, roomPassword, message, invite) -> report("OnInvite", nickname,
									room.getRoom().toString(), inviter.toString(), why == null ? "" : why));
			connection.connect().login();
			// The listener is added only after login succeeds. So a failed connect or login is
			// reported once, from the catch, and never through closed.
			connection.addConnectionListener(new ConnectionListener()
			{
				@Override
				public void connectionClosed()
				{
					closed(session, CONN_USER_DISCONNECTED);
				}

				@Override
				public void connectionClosedOnError(Exception e)
				{
					closed(session, reason(e));
				}
			});
			sSessions.put(nickname, session);
			report("OnConnect", nickname);
			roster.reloadAndWait();
			RosterListener listener = rosterListener(session);
			roster.getEntriesAndAddListener(listener, entries -> {
				for (RosterEntry entry : entries)
				{
					report("OnRoster", nickname, entry.getJid().toString(), name(entry), group(entry), "", subscription(entry));
					vCard(session, entry.getJid().toString());
					// the presence that came before the roster, which no listener heard
					listener.presenceChanged(roster.getPresence(entry.getJid()));
				}
			});
			try
			{
				for (DomainBareJid service : MultiUserChatManager.getInstanceFor(connection).getMucServiceDomains())
					report("OnLearnGroupChatSupport", domain, service.toString());
			}
			catch (Exception e)
			{
				// a server without group chat
			}
			return 0;
		}
		catch (Exception e)
		{
			sSessions.remove(nickname);
			if (connection != null)
				connection.instantShutdown();
			report("OnDisconnect", nickname, reason(e));
			return -1;
		}
	}

	private static void closed(Session session, int reason)
	{
		// Removes only while the map still holds this very session. A late close of an old
		// connection then never drops or reports a newer session under the same nickname.
		if (sSessions.remove(session.nickname, session))
			report("OnDisconnect", session.nickname, reason);
	}

	private static Session session(String nickname)
	{
		Session session = nickname == null ? null : sSessions.get(nickname);
		// A session that is stored but not authenticated counts as not connected. Every request on
		// it then returns -1, or an empty id for messages.
		return (session != null && session.connection.isAuthenticated()) ? session : null;
	}

	@Implementation
	protected static int XmppIsConnected(String nickname)
	{
		return session(nickname) != null ? 0 : -1;
	}

	@Implementation
	protected static int XmppDisconnect(String nickname)
	{
		Session session = session(nickname);
		if (session == null)
			return -1;
		session.connection.disconnect();
		return 0;
	}

	@Implementation
	protected static int XmppPing(String nickname)
	{
		Session session = session(nickname);
		if (session == null)
			return -1;
		session.connection.sendIqRequestAsync(new Ping(session.connection.getXMPPServiceDomain()));
		return 0;
	}

	private static int send(Session session, Stanza stanza)
	{
		try
		{
			session.connection.sendStanza(stanza);
			return 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	private static int sendPresence(String nickname, String jid, Presence.Type type, String status)
	{
		Session session = session(nickname);
		if (session == null)
			return -1;
		try
		{
			return send(session, session.connection.getStanzaFactory().buildPresenceStanza().ofType(type)
						.to(JidCreate.bareFrom(jid)).setStatus(status == null || status.length() == 0 ? null : status).build());
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	@Implementation
	protected static int XmppPublish(String nickname, int presence, int generalActivity, int specificActivity, String status)
	{
		Session session = session(nickname);
		if (session == null)
			return -1;
		// generalActivity and specificActivity are ignored. For example, PRESENCE_LUNCH (10) goes
		// out as mode xa, and PRESENCE_OFFLINE (5) as an unavailable presence with mode available.
		Presence.Mode mode;
		switch (presence)
		{
			case PRESENCE_IDLE:
			case PRESENCE_AWAY:
				mode = Presence.Mode.away;
				break;
			case PRESENCE_LUNCH:
			case PRESENCE_VACATION:
			case PRESENCE_HOLIDAY:
				mode = Presence.Mode.xa;
				break;
			case PRESENCE_BUSY:
			case PRESENCE_ON_THE_PHONE:
			case PRESENCE_DND:
				mode = Presence.Mode.dnd;
				break;
			default:
				mode = Presence.Mode.available;
				break;
		}
		return send(session, session.connection.getStanzaFactory().buildPresenceStanza()
					.ofType(presence == PRESENCE_OFFLINE ? Presence.Type.unavailable : Presence.Type.available).setMode(mode)
					.setStatus(status == null || status.length() == 0 ? null : status).build());
	}

	@Implementation
	protected static int XmppSubscribe(String nickname, String jid, String note)
	{
		return sendPresence(nickname, jid, Presence.Type.subscribe, note);
	}

	/** value 1 accepts the request, 0 refuses it. */
	@Implementation
	protected static int XmppSubscriptionAck(String nickname, String jid, int value)
	{
		return sendPresence(nickname, jid, value != 0 ? Presence.Type.subscribed : Presence.Type.unsubscribed, null);
	}

	@Implementation
	protected static int XmppUnsubscribe(String nickname, String jid)
	{
		return sendPresence(nickname, jid, Presence.Type.unsubscribe, null);
	}

	@Implementation
	protected static int XmppCancel(String nickname, String jid)
	{
		return sendPresence(nickname, jid, Presence.Type.unsubscribed, null);
	}

	private interface Work
	{
		void run() throws Exception;
	}

	/** Runs a request that waits for the server on the client's thread. */
	private static int later(Session session, final Work work)
	{
		if (session == null)
			return -1;
		sThread.execute(() -> {
			try
			{
				work.run();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		return 0;
	}

	@Implementation
	protected static int XmppAdd(String nickname, String jid)
	{
		return XmppAddWithName(nickname, jid, null);
	}

	@Implementation
	protected static int XmppAddWithName(String nickname, final String jid, final String name)
	{
		final Session session = session(nickname);
		return later(session, () -> Roster.getInstanceFor(session.connection).createItem(JidCreate.bareFrom(jid), name, null));
	}

	@Implementation
	protected static int XmppRemove(String nickname, String jid)
	{
		final Session session = session(nickname);
		if (session == null)
			return -1;
		final Roster roster = Roster.getInstanceFor(session.connection);
		final RosterEntry entry = roster.getEntry(JidCreate.bareFromOrNull(jid));
		return entry == null ? -1 : later(session, () -> roster.removeEntry(entry));
	}

	/** Returns the id of the message sent, "" when the account is not connected. */
	@Implementation
	protected static String XmppSendMessage(String nickname, String jid, String text)
	{
		Session session = session(nickname);
		if (session == null)
			return "";
		try
		{
			MultiUserChat room = session.rooms.get(jid);
			MessageBuilder message = room != null ? room.buildMessage()
						: session.connection.getStanzaFactory().buildMessageStanza().ofType(Message.Type.chat).to(jid);
			Message built = message.setBody(text).build();
			return send(session, built) == 0 ? built.getStanzaId() : "";
		}
		catch (Exception e)
		{
			return "";
		}
	}

	@Implementation
	protected static int XmppSendTyping(String nickname, String jid, int typing)
	{
		Session session = session(nickname);
		if (session == null)
			return -1;
		try
		{
			return send(session, session.connection.getStanzaFactory().buildMessageStanza().ofType(Message.Type.chat).to(jid)
						.addExtension(new ChatStateExtension(typing != 0 ? ChatState.composing : ChatState.paused)).build());
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/** roomWithNick is "room@service/nick"; the room is created, or joined when it exists. */
	@Implementation
	protected static int XmppSendGCCreationReq(final String roomWithNick, String nickname)
	{
		final Session session = session(nickname);
		return later(session, () -> {
			// A roomWithNick without '/' gives -1 here, so substring throws on the executor
			// thread. There the error is only printed, after the caller has already got 0.
			int slash = roomWithNick.indexOf('/');
			EntityBareJid roomJid = JidCreate.entityBareFrom(roomWithNick.substring(0, slash));
			MultiUserChat room = MultiUserChatManager.getInstanceFor(session.connection).getMultiUserChat(roomJid);
			room.addParticipantListener(presence -> onParticipant(session, room, presence));
			MultiUserChat.MucCreateConfigFormHandle created = room.createOrJoin(Resourcepart.from(roomWithNick.substring(slash + 1)));
			if (created != null)
				created.makeInstant();
			session.rooms.put(roomJid.toString(), room);
			report("OnChatRoomCreated", roomJid.getLocalpart().toString(), roomJid.getDomain().toString());
		});
	}

	@Implementation
	protected static int XmppSendGCInvite(String nickname, String room, String invitee, String reason)
	{
		Session session = session(nickname);
		MultiUserChat muc = session == null ? null : session.rooms.get(room);
		if (muc == null)
			return -1;
		try
		{
			muc.invite(JidCreate.entityBareFrom(invitee), reason);
			return 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	@Implementation
	protected static int XmppSendGCLeaveReq(final String room, String nickname)
	{
		final Session session = session(nickname);
		final MultiUserChat muc = session == null ? null : session.rooms.remove(room);
		return muc == null ? -1 : later(session, muc::leave);
	}

	private static final Map<MultiUserChat, Set<String>> sOccupants = new ConcurrentHashMap<MultiUserChat, Set<String>>();

	/** Reports an occupant once when it joins (1) and once when it leaves (0). */
	private static void onParticipant(Session session, MultiUserChat room, Presence presence)
	{
		String occupant = presence.getFrom().getResourceOrEmpty().toString();
		MUCUser user = MUCUser.from(presence);
		Jid realJid = (user != null && user.getItem() != null) ? user.getItem().getJid() : null;
		String participant = realJid != null ? realJid.asBareJid().toString() : occupant;
		Set<String> present = sOccupants.computeIfAbsent(room, r -> new HashSet<String>());
		boolean joined = presence.getType() == Presence.Type.available;
		synchronized (present)
		{
			// add or remove returns false for an occupant already present or already gone. So a
			// repeated presence from the same nick makes no second report.
			if (joined ? !present.add(occupant) : !present.remove(occupant))
				return;
		}
		report("OnParticipantStatusChange", session.nickname, room.getRoom().toString(), participant, occupant, joined ? 1 : 0);
	}

	private static String stamp(Stanza stanza)
	{
		Date date = DelayInformationManager.getDelayTimestamp(stanza);
		SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date != null ? date : new Date());
	}

	private static void onMessage(Session session, Message message)
	{
		String from = message.getFrom() == null ? "" : message.getFrom().toString();
		String id = message.getStanzaId() == null ? "" : message.getStanzaId();
		String body = message.getBody();
		if (message.getType() == Message.Type.error)
		{
			report("OnMessageError", session.nickname, from, id);
		}
		else if (message.getType() == Message.Type.groupchat)
		{
			if (body != null)
				report("OnGroupMessage", session.nickname, message.getFrom().getResourceOrEmpty().toString(), body,
							stamp(message), message.getFrom().asBareJid().toString(), id);
		}
		else if (!message.hasExtension(MUCUser.class))
		{
			for (ExtensionElement extension : message.getExtensions())
			{
				if (extension instanceof ChatStateExtension)
					report("OnTyping", session.nickname, from,
								((ChatStateExtension)extension).getChatState() == ChatState.composing ? 1 : 0);
			}
			if (body != null)
				report("OnMessage", session.nickname, from, body, stamp(message), id);
		}
	}

	private static int presenceCode(Presence presence)
	{
		// Every type other than available maps to PRESENCE_OFFLINE (5). Both away and xa come back
		// as PRESENCE_AWAY (6), so a contact showing xa is reported as away.
		if (presence.getType() != Presence.Type.available)
			return PRESENCE_OFFLINE;
		switch (presence.getMode())
		{
			case away:
			case xa:
				return PRESENCE_AWAY;
			case dnd:
				return PRESENCE_BUSY;
			default:
				return PRESENCE_ONLINE;
		}
	}

	private static void onPresence(Session session, Presence presence)
	{
		Jid from = presence.getFrom();
		// Presences from joined rooms, or carrying MUC user data, are dropped here. Room occupants
		// reach onParticipant through each room's own listener instead.
		if (from == null || session.rooms.containsKey(from.asBareJid().toString()) || MUCUser.from(presence) != null)
			return;
		String bare = from.asBareJid().toString();
		String status = presence.getStatus() == null ? "" : presence.getStatus();
		switch (presence.getType())
		{
			case subscribe:
				report("OnSubscriptionRequest", session.nickname, bare, status);
				break;
			case unsubscribe:
				report("OnUnsubscriptionRequest", session.nickname, bare, status);
				break;
			case subscribed:
				report("OnItemSubscribed", session.nickname, bare);
				break;
			case unsubscribed:
				report("OnItemUnsubscribed", session.nickname, bare);
				break;
			default:
				break;
		}
	}

	private static String text(String value)
	{
		return value == null ? "" : value;
	}

	/** Fetches a roster item's vCard (vcard-temp) and reports it as the client does for each item it learns of. */
	private static void vCard(final Session session, final String jid)
	{
		later(session, () -> {
			VCard card = VCardManager.getInstanceFor(session.connection).loadVCard(JidCreate.entityBareFrom(jid));
			byte[] avatar = card.getAvatar();
			report("OnVCard", session.nickname, jid, text(card.getOrganization()),
						avatar == null ? "" : Base64.getEncoder().encodeToString(avatar), text(card.getAvatarMimeType()),
						text(card.getField("FN")), text(card.getLastName()), text(card.getFirstName()),
						text(card.getPhoneHome("VOICE")), text(card.getPhoneWork("VOICE")), "", text(card.getPhoneWork("FAX")),
						text(card.getPhoneWork("PAGER")), text(card.getPhoneHome("CELL")), text(card.getPhoneWork("VIDEO")),
						"", "", "", "", "", text(card.getEmailHome()), text(card.getEmailWork()), "", "", "");
		});
	}

	private static String name(RosterEntry entry)
	{
		return entry.getName() == null ? "" : entry.getName();
	}

	private static String group(RosterEntry entry)
	{
		for (RosterGroup group : entry.getGroups())
			return group.getName();
		return "";
	}

	/** The roster subscription code XmppManager declares: none 0, to 4, from 6, both 8, +1 while our request is pending. */
	private static int subscription(RosterEntry entry)
	{
		RosterPacket.ItemType type = entry.getType();
		int code = type == RosterPacket.ItemType.both ? 8 : type == RosterPacket.ItemType.from ? 6 : type == RosterPacket.ItemType.to ? 4 : 0;
		// Example: type from (6) with our request pending gives 7, and type none pending gives 1.
		// A pending request adds nothing to to or both.
		return (entry.isSubscriptionPending() && (code == 0 || code == 6)) ? code + 1 : code;
	}

	private static RosterListener rosterListener(final Session session)
	{
		final Roster roster = Roster.getInstanceFor(session.connection);
		return new RosterListener()
		{
			private void each(Collection<Jid> jids, String method)
			{
				for (Jid jid : jids)
				{
					RosterEntry entry = roster.getEntry(jid.asBareJid());
					if (entry != null)
						report(method, session.nickname, jid.toString(), name(entry), group(entry), subscription(entry));
				}
			}

			@Override
			public void entriesAdded(Collection<Jid> jids)
			{
				each(jids, "OnItemAdded");
				for (Jid jid : jids)
					vCard(session, jid.toString());
			}

			@Override
			public void entriesUpdated(Collection<Jid> jids)
			{
				each(jids, "OnItemUpdated");
			}

			@Override
			public void entriesDeleted(Collection<Jid> jids)
			{
				for (Jid jid : jids)
					report("OnItemRemoved", session.nickname, jid.toString());
			}

			/** A roster item's presence, bundled over its resources as the client reports it. */
			@Override
			public void presenceChanged(Presence presence)
			{
				Presence bundled = roster.getPresence(presence.getFrom().asBareJid());
				report("OnRosterPresence", session.nickname, presence.getFrom().asBareJid().toString(),
							bundled.getFrom().getResourceOrEmpty().toString(), bundled.getStatus() == null ? "" : bundled.getStatus(),
							presenceCode(bundled), 0, 0);
			}
		};
	}
}

package com.lanvino.common.suainterface.stub;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Plain stand-in for the native SIP, media and video engine (the library can't be had), shared by
 * ShadowSipMain_swigJNI, ShadowCallManager_swigJNI and ShadowVideoManager_swigJNI. It keeps the
 * accounts and calls it is told about and answers through the Java objects handed to it by the
 * *_setGlobalReference calls, as the engine's callbacks do: on the engine's own thread, in order,
 * by method name (private ones too, as JNI reaches them). No SIP or RTP goes on the network.
 */
public final class SipEngine
{
	static class Account
	{
		final int id;
		final String nickname;
		final String registrar;
		final int expires;
		boolean registered;

		Account(int id, String nickname, String registrar, int expires)
		{
			this.id = id;
			this.nickname = nickname;
			this.registrar = registrar;
			this.expires = expires;
		}
	}

	static class Call
	{
		final int id;
		final Account account;
		final String remoteUri;
		boolean confirmed;
		boolean held;
		boolean video;
		boolean videoTx;
		/** When the call was answered and when it ended, on the app's clock; 0 for not yet. */
		long answeredAt;
		long endedAt;
		final StringBuilder dtmf = new StringBuilder();

		Call(int id, Account account, String remoteUri, boolean video)
		{
			this.id = id;
			this.account = account;
			this.remoteUri = remoteUri;
			this.video = video;
		}
	}

	/** Calls the engine can carry at once, as CallManager's MAX_CALLS. */
	static final int MAX_CALLS = 4;

	static Object registrationManager;
	static Object callManager;
	static Object simpleManager;
	static Object videoManager;
	static boolean initialized;
	static int nextAccountId;
	static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	static final Map<Integer, Call> calls = new TreeMap<Integer, Call>();
	/** Ended calls by id, for their final statistics, until the id is used again. */
	static final Map<Integer, Call> ended = new TreeMap<Integer, Call>();
	/** The one audio codec that the engine offers and the far end takes. */
	static final String CODEC = "PCMU8000";
	static boolean micMute;
	static boolean recording;
	static boolean recordingPaused;
	static boolean videoEnabled;
	static int videoWidth = 352;
	static int videoHeight = 288;
	static int videoFps = 15;
	static int qualityLevel = 1;
	/** The operator's SMS centre, where a test gives one: every page sent as an SMS is handed to it (uri, text). */
	public static volatile java.util.function.BiConsumer<String, String> smsCentre;

	private static ExecutorService sThread = newThread();

	private SipEngine()
	{
	}

	private static ExecutorService newThread()
	{
		return Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "SipEngine");
			t.setDaemon(true);
			return t;
		});
	}

	/** Drops every account, call and reference; the shadows' resetters call it between tests. */
	static synchronized void reset()
	{
		sThread.shutdownNow();
		sThread = newThread();
		registrationManager = callManager = simpleManager = videoManager = null;
		initialized = false;
		nextAccountId = 0;
		accounts.clear();
		calls.clear();
		ended.clear();
		micMute = recording = recordingPaused = videoEnabled = false;
		qualityLevel = 1;
		smsCentre = null;
	}

	/** Waits until the callbacks queued so far have been delivered. */
	public static void drain()
	{
		ExecutorService thread;
		synchronized (SipEngine.class)
		{
			thread = sThread;
		}
		try
		{
			thread.submit(() -> { }).get(5, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Queues a callback to target.method(args) on the engine thread. */
	static synchronized void callBack(final Object target, final String method, final Object... args)
	{
		if (target == null)
			return;
		sThread.execute(() -> invoke(target, method, args));
	}

	/** Runs r after the given time on the app's (main looper's) clock, as the network's delays. */
	static void later(int millis, Runnable r)
	{
		new Handler(Looper.getMainLooper()).postDelayed(r, millis);
	}

	/** Calls target.name(args) now, on the calling thread; the XMPP client uses it too. */
	static void invoke(Object target, String name, Object... args)
	{
		if (target == null)
			return;
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
		{
			for (Method m : c.getDeclaredMethods())
			{
				if (m.getName().equals(name) && m.getParameterCount() == args.length)
				{
					try
					{
						m.setAccessible(true);
						m.invoke(target, args);
					}
					catch (InvocationTargetException e)
					{
						// An exception thrown by a callback stays on the engine thread, as in JNI.
						e.getCause().printStackTrace();
					}
					catch (IllegalAccessException e)
					{
						throw new IllegalStateException(e);
					}
					return;
				}
			}
		}
		throw new IllegalStateException("no callback " + name + " on " + target.getClass());
	}

	/** A host name, IPv4 or [IPv6] address, with an optional port. */
	private static final Pattern HOST = Pattern.compile("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.?|\\[[0-9A-Fa-f:.]+\\]");

	/**
	 * Whether the URI parses as the stack parses a SIP URI: an optional display name and angle
	 * brackets around sip:[user@]host[:port][;params].
	 */
	static boolean validUri(String uri)
	{
		String u = uri.trim();
		int lt = u.indexOf('<');
		if (lt >= 0)
			u = u.endsWith(">") ? u.substring(lt + 1, u.length() - 1) : "";
		if (!u.startsWith("sip:") && !u.startsWith("sips:"))
			return false;
		String host = u.substring(u.indexOf(':') + 1);
		host = host.substring(host.lastIndexOf('@') + 1);
		int end = host.indexOf(';');
		host = end >= 0 ? host.substring(0, end) : host;
		int colon = host.lastIndexOf(':');
		if (colon > host.lastIndexOf(']') && host.substring(colon + 1).matches("[0-9]{1,5}"))
			host = host.substring(0, colon);
		return HOST.matcher(host).matches();
	}

	/**
	 * The network's side: a call from remoteUri arrives for the account, as an INVITE does; it
	 * rings until CallManager answers, rejects or hangs it up. Returns the call id, -1 if the
	 * account is unknown or not registered, or the engine is full.
	 */
	public static int incomingCall(String nickname, String remoteUri)
	{
		synchronized (SipEngine.class)
		{
			Account account = account(nickname);
			if (account == null || !account.registered)
				return -1;
			int id = 0;
			while (calls.containsKey(id))
				id++;
			if (id >= MAX_CALLS)
				return -1;
			Call call = new Call(id, account, remoteUri, false);
			calls.put(id, call);
			callBack(callManager, "OnIncoming", id, remoteUri, account.id, nickname, "");
			return id;
		}
	}

	/** The network's side: the caller gives up on a call that still rings (a CANCEL); the call ends unanswered. */
	public static void callerHangsUp(int callId)
	{
		synchronized (SipEngine.class)
		{
			Call call = calls.get(callId);
			if (call != null && !call.confirmed)
				disconnect(call, 487, "Request Terminated");
		}
	}

	static Account account(String nickname)
	{
		return nickname == null ? null : accounts.get(nickname);
	}

	/** Reports the account registered when it has a registrar; an account without one only calls out. */
	static void register(Account account)
	{
		if (account.registrar.length() > 0)
		{
			account.registered = true;
			callBack(registrationManager, "OnRegistered", account.id, account.nickname, account.expires);
		}
	}

	/** Unregisters the account: the stack reports 200 for the un-REGISTER. */
	static void unregister(Account account)
	{
		if (account.registered)
		{
			account.registered = false;
			callBack(registrationManager, "OnNotRegistered", account.id, account.nickname, 200, "OK");
		}
	}

	static void callState(Call call, int state, int code, String reason)
	{
		if (state == 5 && call.answeredAt == 0)
			call.answeredAt = SystemClock.uptimeMillis();
		callBack(callManager, "OnCallState", state, call.id, call.account.nickname, call.remoteUri, code, reason, "");
	}

	/** Media status 1 is active, 2 local hold. */
	static void mediaState(Call call)
	{
		callBack(callManager, "OnCallMediaState", call.held ? 2 : 1, 0, call.id, call.account.nickname, CODEC, 0);
	}

	/** Ends the call; the engine reports the disconnect with status -1. */
	static void disconnect(Call call, int code, String reason)
	{
		calls.remove(call.id);
		call.endedAt = SystemClock.uptimeMillis();
		ended.put(call.id, call);
		if (call.videoTx)
		{
			call.videoTx = false;
			callBack(videoManager, "OnVideoExit", call.id, false);
		}
		callState(call, -1, code, reason);
	}

	static Call confirmedCall(int id)
	{
		Call call = calls.get(id);
		return (call != null && call.confirmed) ? call : null;
	}
}

package com.lanvino.common.suainterface.stub;

import com.lanvino.common.suainterface.stub.SipEngine.Account;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;

/**
 * Plain stand-in for the native SIP stack behind SipMain_swigJNI (the library can't be had); the
 * state lives in SipEngine. Accounts are kept as added: one whose address or registrar is no valid
 * SIP URI (no host, or a host that is no name or address) is refused with the stack's invalid-URI status, one with a registrar registers, one
 * without only calls out. Members not written here keep Robolectric's default (0, false, null).
 */
@Implements(className = "com.lanvino.common.suainterface.jni.SipMain_swigJNI", isInAndroidSdk = false)
public class ShadowSipMain_swigJNI
{
	/** The stack's status for an invalid URI (PJSIP_EINVALIDURI). */
	static final int STATUS_INVALID_URI = 171039;
	/** The stack's status for an operation in a wrong state (PJ_EINVALIDOP). */
	static final int STATUS_INVALID_OP = 70013;

	@Resetter
	public static void reset()
	{
		SipEngine.reset();
	}

	@Implementation
	protected static boolean RegistrationManager_setGlobalReference(Object ref)
	{
		synchronized (SipEngine.class)
		{
			SipEngine.registrationManager = ref;
		}
		return true;
	}

	@Implementation
	protected static boolean CallManager_setGlobalReference(Object ref)
	{
		synchronized (SipEngine.class)
		{
			SipEngine.callManager = ref;
		}
		return true;
	}

	@Implementation
	protected static boolean SimpleManager_setGlobalReference(Object ref)
	{
		synchronized (SipEngine.class)
		{
			SipEngine.simpleManager = ref;
		}
		return true;
	}

	@Implementation
	protected static boolean MwiManager_setGlobalReference(Object ref)
	{
		return true;
	}

	@Implementation
	protected static int initStack()
	{
		synchronized (SipEngine.class)
		{
			SipEngine.accounts.clear();
			SipEngine.calls.clear();
			SipEngine.initialized = true;
		}
		return 0;
	}

	@Implementation
	protected static boolean destroyStack()
	{
		synchronized (SipEngine.class)
		{
			SipEngine.accounts.clear();
			SipEngine.calls.clear();
			SipEngine.initialized = false;
		}
		return true;
	}

	@Implementation
	protected static int addAccount(String nickname, int isPrimary, String nameAddr, String registrar, String outProxy,
				String authUser, String password, int regTimeout, int regDelayBeforeRefresh, int useSrtp, int useGlobalIp,
				int globalIpMethod, int keepAlive, int transportType, int useQos, int startRtpPort, int doPresence,
				int doPresenceAgent, int publishRefresh, int subscribeRefresh, int doMwi, boolean doIce, boolean vpnActive,
				boolean videoOn, int doRegevent, int doMessage, boolean reuseConnection, boolean mediaPrivateIp, String uuid,
				boolean rfcDtmf, boolean passiveSessionTimer, boolean enableIms)
	{
		synchronized (SipEngine.class)
		{
			if (!SipEngine.initialized)
				return STATUS_INVALID_OP;
			if (!SipEngine.validUri(nameAddr) || (registrar.length() > 0 && !SipEngine.validUri(registrar)))
				return STATUS_INVALID_URI;
			Account account = new Account(SipEngine.nextAccountId++, nickname, registrar, regTimeout > 0 ? regTimeout : 3600);
			SipEngine.accounts.put(nickname, account);
			SipEngine.register(account);
			return 0;
		}
	}

	@Implementation
	protected static int enableAccount(String nickname)
	{
		synchronized (SipEngine.class)
		{
			Account account = SipEngine.account(nickname);
			if (account == null)
				return -1;
			if (!account.registered)
				SipEngine.register(account);
			return 0;
		}
	}

	@Implementation
	protected static int disableAccount(String nickname)
	{
		synchronized (SipEngine.class)
		{
			Account account = SipEngine.account(nickname);
			if (account == null)
				return -1;
			SipEngine.unregister(account);
			return 0;
		}
	}

	@Implementation
	protected static int disableAll(boolean waitForResponse, boolean thereIsDataConnection)
	{
		synchronized (SipEngine.class)
		{
			for (Account account : new ArrayList<Account>(SipEngine.accounts.values()))
				SipEngine.unregister(account);
			return 0;
		}
	}

	/** Returns the deleted account's id, or -1 for an unknown one. */
	@Implementation
	protected static int deleteAccount(String nickname)
	{
		synchronized (SipEngine.class)
		{
			Account account = SipEngine.accounts.remove(nickname);
			return account == null ? -1 : account.id;
		}
	}

	/** A page is accepted (1) on a known account and reported delivered, as a 200 to the MESSAGE; an SMS (type 0) reaches the SMS centre. */
	@Implementation
	protected static int SimpleSendMessage(String nickname, String sipUri, String message, String msgId, int msgType,
				boolean bypassEncrypt)
	{
		synchronized (SipEngine.class)
		{
			Account account = SipEngine.account(nickname);
			if (account == null)
				return 0;
			if (msgType == 0 && SipEngine.smsCentre != null)
				SipEngine.smsCentre.accept(sipUri, message);
			SipEngine.callBack(SipEngine.simpleManager, "OnPagerStatus2", account.id, nickname, -1, sipUri, 200, "OK", msgId);
			return 1;
		}
	}

	@Implementation
	protected static String getTscfLibVersion()
	{
		return "";
	}

	@Implementation
	protected static String getPublicIPAddress(int callId)
	{
		return "";
	}
}

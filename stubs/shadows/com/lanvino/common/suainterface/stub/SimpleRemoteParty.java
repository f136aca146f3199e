package com.lanvino.common.suainterface.stub;

/**
 * Part of the plain stand-in for the native SIP engine (see SipEngine): the far end of SIP SIMPLE.
 * A remote party's MESSAGE (a page) and its typing indication reach the engine's account and are
 * handed to the SimpleManager given by SimpleManager_setGlobalReference, on the engine's thread,
 * as the engine's OnPager2 and OnTyping2 callbacks do.
 */
public final class SimpleRemoteParty
{
	private static int sNextCallId = 1;

	private SimpleRemoteParty()
	{
	}

	/** The remote party (a SIP address such as bob@example.com) sends a text page to the account. */
	public static synchronized void sendPage(String nickname, String from, String to, String body)
	{
		SipEngine.Account account = SipEngine.account(nickname);
		if (account == null)
			throw new IllegalArgumentException("no engine account " + nickname);
		int callId = sNextCallId++;
		SipEngine.callBack(SipEngine.simpleManager, "OnPager2", account.id, nickname, -1, "<sip:" + from + ">",
					"<sip:" + to + ">", "<sip:" + from + ">", "", "text/plain", body, "", "page-" + callId);
	}

	/** The remote party starts (true) or stops typing a message to the account. */
	public static synchronized void typing(String nickname, String from, String to, boolean typing)
	{
		SipEngine.Account account = SipEngine.account(nickname);
		if (account == null)
			throw new IllegalArgumentException("no engine account " + nickname);
		SipEngine.callBack(SipEngine.simpleManager, "OnTyping2", account.id, nickname, -1, "<sip:" + from + ">",
					"<sip:" + to + ">", "", typing ? 1 : 0);
	}
}

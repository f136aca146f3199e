/*
 * Builds server-side RemoteDebugMessage requests, passes them through serialize and deserialize,
 * hands them to PingCommand and AppCommand, and checks both which messages each command accepts
 * and what it does when run. The session is a dynamic proxy that appends each called method's
 * name, plus its first argument when it has any, to calls. The controller base proxy returns null
 * for everything. JUnit creates a new instance per test, so calls starts empty in each test.
 */
package com.lanvino.common.controller.remotedebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.remotedebug.command.AppCommand;
import com.lanvino.common.controller.remotedebug.command.PingCommand;
import com.lanvino.common.uicf.IRealCtrlBase;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Messages from the debug server are read and matched to the command that handles them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDebugDispatchTest {
	private final List<String> calls = new ArrayList<String>();

	@SuppressWarnings("unchecked")
	private final IRealCtrlBase<IControllerObserver, IController> base = (IRealCtrlBase<IControllerObserver, IController>) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { IRealCtrlBase.class }, (p, m, a) -> null);

	private final IRemoteDebugCtrlActions session = (IRemoteDebugCtrlActions) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { IRemoteDebugCtrlActions.class },
			(p, m, a) -> { calls.add(m.getName() + (a == null ? "" : " " + a[0])); return null; });

	private static RemoteDebugMessage fromServer(String content) throws RemoteDebugException {
		// The round trip through JSON makes each command see the message as it would arrive from
		// the server, with the source set to SERVER.
		String json = new RemoteDebugMessage(RemoteDebugMessage.Type.REQUEST, content, RemoteDebugMessage.Source.SERVER, "42", null, null).serialize();
		return RemoteDebugMessage.deserialize(json);
	}

	@Test
	public void commandsMatchWholeMessageAndRun() throws Exception {
		PingCommand ping = new PingCommand(base, RuntimeEnvironment.getApplication(), session);
		AppCommand app = new AppCommand(base, RuntimeEnvironment.getApplication(), session);

		// A command must match the whole message: "ping now" and "app restart" are rejected, while
		// "app   exit" with extra spaces is accepted.
		assertFalse(ping.check(fromServer("ping now")));
		assertFalse(app.check(fromServer("app restart")));
		assertTrue(app.check(fromServer("app   exit")));
		// run acts on the message accepted by the preceding check. For the app command it sends
		// the response "app exit\n", with the spaces collapsed, and then calls appExit.
		app.run();
		assertTrue(ping.check(fromServer("ping")));
		ping.run();
		assertEquals("[sendResponse app exit\n, appExit, sendPing]", calls.toString());
	}

	@Test(expected = RemoteDebugException.class)
	public void frameOfAnotherProtocolIsRejected() throws Exception {
		// A bare JSON object carrying only content is refused by deserialize with a
		// RemoteDebugException.
		RemoteDebugMessage.deserialize("{\"content\":\"ping\"}");
	}
}

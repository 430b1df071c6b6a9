/*
 * Helpers shared by the link tests: a polling wait with a deadline, and a connect that brings a
 * new handler into device login. Callers set the app context and point the unit at a panel before
 * calling connect.
 */
package com.quanenix.sec.remotecom;

import static org.junit.Assert.assertTrue;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.remotecom.packets.RemoteComLogin;
import com.quanenix.sec.support.AppSecUtils;
import com.selsalin.ui.gui.UiUnitSettings;

import java.util.concurrent.Callable;

/** The panel link brought up as the service does it, for the tests of the link. */
final class PanelLink
{
	private PanelLink()
	{
	}

	static void waitFor(Callable<Boolean> done, long timeoutMs) throws Exception
	{
		// Polls every 50 ms until the condition holds or time runs out. It then checks once more,
		// so a condition met at the last moment still passes.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.call() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue("timed out", done.call());
	}

	// Connects and logs the device in, resending the login as the service does until it is answered
	static RemoteComHandler connect() throws Exception
	{
		AppSecEngine.getInstance().createRemoteComHandler(false);
		final RemoteComHandler h = AppSecEngine.getInstance().getRemoteComHandler();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				// While the handler is still NOT_LOGGED, each poll resends the login and pauses
				// 500 ms. Any other state ends the wait, so a link already past device login also
				// counts as connected.
				if (h.getRemoteComState() != RemoteComHandler.remoteComStates.NOT_LOGGED)
					return true;
				h.sendPacket(new RemoteComLogin(AppSecUtils.toBytesAsShort(UiUnitSettings.getDevicePwd())));
				Thread.sleep(500);
				return false;
			}
		}, 20000);
		return h;
	}
}

/*
 * Exercises two link rules against a locally started panel. setUp finds a port with nothing
 * listening by binding and closing a server socket, so the local path can be made to fail. The
 * first test points the remote path at the panel's TLS port and checks that the handler fell back
 * to it. The second logs a user in on top of a device login, then sends logouts and checks which
 * login each one ends. tearDown destroys the handler before stopping the panel.
 */
package com.quanenix.sec.remotecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.remotecom.packets.RemoteComLogin;
import com.quanenix.sec.remotecom.packets.RemoteComLogout;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.avapi.support.ConnectivityInfo;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.TestHost;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the panel link: the local address is tried first and the remote one (over TLS) after
 * it fails; a logout answer ends only the user's login when its code is the user's token, and
 * the device's login otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteComConnectionTest
{
	private final TestHost host = new TestHost();
	private int deadPort;

	@Before
	public void setUp() throws Exception
	{
		host.startPanel().pointUnitAtPanel().wifi(true);
		// The socket closes when the block ends, so connecting to deadPort is refused.
		try (ServerSocket s = new ServerSocket(0))
		{
			deadPort = s.getLocalPort();
		}
		AppSecGlobals.appContext = TestHost.app();
	}

	@After
	public void tearDown()
	{
		AppSecEngine.getInstance().destroyRemoteComHandler(true);
		host.stop();
	}

	private static void waitForState(final RemoteComHandler h, final RemoteComHandler.remoteComStates state) throws Exception
	{
		PanelLink.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return h.getRemoteComState() == state;
			}
		}, 20000);
	}

	@Test
	public void whenTheLocalAddressFailsTheRemoteOneIsUsedOverTls() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
				.putString(UiUnitSettings.serverPortSetting, String.valueOf(deadPort))
				.putString(UiUnitSettings.remserverIp, "127.0.0.1")
				.putString(UiUnitSettings.remServerPortSetting, String.valueOf(host.panel.getTlsPort()))
				.commit();
		// on Wi-Fi the local address comes first
		assertEquals(deadPort, ConnectivityInfo.getServerPort(false));

		// connect can succeed only through the TLS port, because the local port refuses. The
		// handler records the fallback in force_remote_conn, and the port chosen for that flag is
		// the TLS one.
		RemoteComHandler h = PanelLink.connect();
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, h.getRemoteComState());
		assertTrue(AppSecGlobals.force_remote_conn);
		assertEquals(host.panel.getTlsPort(), ConnectivityInfo.getServerPort(AppSecGlobals.force_remote_conn));
	}

	@Test
	public void aLogoutWithTheUserTokenEndsTheUserLoginOnlyAnotherCodeEndsTheDeviceLogin() throws Exception
	{
		RemoteComHandler h = PanelLink.connect();
		// The handler is put in its user-login-ongoing state before the user login with PIN 123456
		// is sent.
		h.setUserOngoingState();
		h.sendPacket(new RemoteComLogin(123456));
		waitForState(h, RemoteComHandler.remoteComStates.USER_LOGIN);
		PanelLink.waitFor(() -> RemoteComDataBase.TOKEN != 0, 5000);
		// user_pwd is set here as the PIN dialog would set it, so its later clearing to 0 shows
		// that the user logout took effect.
		AppSecGlobals.user_pwd = 123456;

		// Command 1 sends the logout carrying the user token; the answer must end only the user
		// login and leave the device logged in.
		AppSecEngine.getInstance().executeRemCommand(1);
		waitForState(h, RemoteComHandler.remoteComStates.DEV_LOGIN);
		PanelLink.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return AppSecGlobals.user_pwd == 0;
			}
		}, 20000);

		// the token again, no user logged: the panel refuses it and the device stays logged in
		AppSecEngine.getInstance().executeRemCommand(1);
		// A fixed pause, since no change is expected; the device login must still hold after it.
		Thread.sleep(500);
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, h.getRemoteComState());

		// the device's own code
		h.sendPacket(new RemoteComLogout(UiUnitSettings.getDevicePwd()));
		waitForState(h, RemoteComHandler.remoteComStates.NOT_LOGGED);
	}
}

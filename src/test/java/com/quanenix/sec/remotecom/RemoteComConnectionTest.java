package com.quanenix.sec.remotecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.remotecom.packets.RemoteComLogin;
import com.quanenix.sec.remotecom.packets.RemoteComLogout;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;
import com.selsalin.avapi.support.ConnectivityInfo;
import com.selsalin.ui.gui.UiUnitSettings;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.panel.PanelStandIn;

/**
 * Rules of the panel link: the local address is tried first and the remote one (over TLS) after
 * it fails; a logout answer ends only the user's login when its code is the user's token, and
 * the device's login otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteComConnectionTest
{
	private PanelStandIn panel;
	private int deadPort;

	@Before
	public void setUp() throws Exception
	{
		panel = new PanelStandIn(0).start();
		try (ServerSocket s = new ServerSocket(0))
		{
			deadPort = s.getLocalPort();
		}
		Context ctx = RuntimeEnvironment.getApplication();
		AppSecGlobals.appContext = ctx;
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putLong(UiUnitSettings.serverIdSetting, 4660L << 8)
				.putString(UiUnitSettings.serverIp, "127.0.0.1")
				.putString(UiUnitSettings.serverPortSetting, String.valueOf(panel.getPort()))
				.putString(UiUnitSettings.deviceId, "1")
				.putString(UiUnitSettings.devicePwd, "1234")
				.commit();
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
	}

	@After
	public void tearDown()
	{
		AppSecEngine.getInstance().destroyRemoteComHandler(true);
		panel.stop();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!done.call() && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertTrue("timed out", done.call());
	}

	private static void waitForState(final RemoteComHandler h, final RemoteComHandler.remoteComStates state) throws Exception
	{
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return h.getRemoteComState() == state;
			}
		});
	}

	// Connects and logs the device in, resending the login as the service does until it is answered
	private static RemoteComHandler connect() throws Exception
	{
		AppSecEngine.getInstance().createRemoteComHandler(false);
		final RemoteComHandler h = AppSecEngine.getInstance().getRemoteComHandler();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				if (h.getRemoteComState() != RemoteComHandler.remoteComStates.NOT_LOGGED)
					return true;
				h.sendPacket(new RemoteComLogin(AppSecUtils.toBytesAsShort(UiUnitSettings.getDevicePwd())));
				Thread.sleep(500);
				return false;
			}
		});
		return h;
	}

	@Test
	public void whenTheLocalAddressFailsTheRemoteOneIsUsedOverTls() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(UiUnitSettings.serverPortSetting, String.valueOf(deadPort))
				.putString(UiUnitSettings.remserverIp, "127.0.0.1")
				.putString(UiUnitSettings.remServerPortSetting, String.valueOf(panel.getTlsPort()))
				.commit();
		// on Wi-Fi the local address comes first
		assertEquals(deadPort, ConnectivityInfo.getServerPort(false));

		RemoteComHandler h = connect();
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, h.getRemoteComState());
		assertTrue(AppSecGlobals.force_remote_conn);
		assertEquals(panel.getTlsPort(), ConnectivityInfo.getServerPort(AppSecGlobals.force_remote_conn));
	}

	@Test
	public void aLogoutWithTheUserTokenEndsTheUserLoginOnlyAnotherCodeEndsTheDeviceLogin() throws Exception
	{
		RemoteComHandler h = connect();
		h.setUserOngoingState();
		h.sendPacket(new RemoteComLogin(123456));
		waitForState(h, RemoteComHandler.remoteComStates.USER_LOGIN);
		assertNotEquals(0, RemoteComDataBase.TOKEN);
		AppSecGlobals.user_pwd = 123456;

		AppSecEngine.getInstance().executeRemCommand(1);
		waitForState(h, RemoteComHandler.remoteComStates.DEV_LOGIN);
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return AppSecGlobals.user_pwd == 0;
			}
		});

		// the token again, no user logged: the panel refuses it and the device stays logged in
		AppSecEngine.getInstance().executeRemCommand(1);
		Thread.sleep(500);
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, h.getRemoteComState());

		// the device's own code
		h.sendPacket(new RemoteComLogout(UiUnitSettings.getDevicePwd()));
		waitForState(h, RemoteComHandler.remoteComStates.NOT_LOGGED);
	}
}

package com.quanenix.sec.remotecom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.remotecom.packets.RemoteComLogin;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;
import com.selsalin.ui.gui.UiUnitSettings;

import java.util.Arrays;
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
 * The panel link against the stand-in panel: connection, device login, database version and
 * the parameter reads that fill RemoteComDataBase.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteComHandlerTest
{
	private PanelStandIn panel;

	@Before
	public void setUp() throws Exception
	{
		panel = new PanelStandIn(0).start();
		Context ctx = RuntimeEnvironment.getApplication();
		// The unit: the stand-in on this machine, reached on the local path (the phone is on Wi-Fi),
		// with the id of the profile the stand-in holds for it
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

	@Test
	public void deviceLoginDatabaseVersionAndParameterReadsFillTheDataBase() throws Exception
	{
		AppSecGlobals.appContext = RuntimeEnvironment.getApplication();
		AppSecGlobals.needFirstReload = true;
		AppSecEngine.getInstance().createRemoteComHandler(false);
		final RemoteComHandler handler = AppSecEngine.getInstance().getRemoteComHandler();
		// The device login, as AppSecService sends it once the link is up and resends it until
		// it is answered
		waitFor(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				if (handler.getRemoteComState() != RemoteComHandler.remoteComStates.NOT_LOGGED)
					return true;
				handler.sendPacket(new RemoteComLogin(AppSecUtils.toBytesAsShort(UiUnitSettings.getDevicePwd())));
				Thread.sleep(500);
				return false;
			}
		});

		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return RemoteComDataBase.NUM_AREE == 3 && !RemoteComDataBase.AREE_DESC[2].isEmpty()
						&& RemoteComDataBase.USCITE_DESC.size() == 4;
			}
		});
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState());
		assertEquals(29, UiUnitSettings.getDbVersion());
		assertArrayEquals(new String[] { "Casa", "Garage", "Giardino" }, Arrays.copyOf(RemoteComDataBase.AREE_DESC, 3));
		assertEquals(3, RemoteComDataBase.NUM_USCITE);
		assertEquals(1, RemoteComDataBase.NUM_RADIO);
		assertEquals("Luce ingresso", RemoteComDataBase.USCITE_DESC.get((short) 1));
		assertEquals("Cancello", RemoteComDataBase.USCITE_DESC.get((short) 3));
		assertEquals("Sirena radio", RemoteComDataBase.USCITE_DESC.get((short) 4));
	}
}

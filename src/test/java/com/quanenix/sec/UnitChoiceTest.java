/*
 * Stores two units, "Ufficio" on a port nothing listens on and "Casa" on the live panel, and makes
 * Ufficio active. The splash then lists both; clicking Casa shows a connecting toast, makes Casa's
 * id and port the active settings, and the main screen opens in DEV_LOGIN.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.quanenix.sec.remotecom.RemoteComHandler;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.TestHost;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J2: with two units stored, the splash lists them; the one picked becomes active and is connected to. */
@RunWith(RobolectricTestRunner.class)
public class UnitChoiceTest
{
	private final TestHost host = new TestHost();

	@After
	public void tearDown()
	{
		host.stop();
	}

	/**
	 * Builds a unit on the loopback address with device 1 and password 1234, and with the remote
	 * and bridge addresses empty, so only serverIp and serverPort give it a target.
	 */
	private static UnitSettingElement unit(long id, String name, int port)
	{
		UnitSettingElement u = new UnitSettingElement();
		u._ID = id;
		u.name = name;
		u.deviceId = 1;
		u.devicePwd = 1234;
		u.serverIp = "127.0.0.1";
		u.serverPort = port;
		u.remserverIp = u.bridgeServerIp = u.bridgeRemServerIp = "";
		u.bridgeServerSSL = false;
		return u;
	}

	@Test
	public void thePickedUnitBecomesActiveAndIsConnected() throws Exception
	{
		// pointUnitAtPanel is left out: the stored units alone decide where the app connects.
		host.startPanel().wifi(true);
		int deadPort;
		// Bound and closed at once, so the port is free and nothing listens on it.
		try (ServerSocket s = new ServerSocket(0))
		{
			deadPort = s.getLocalPort();
		}
		// Set before the settings database is used.
		AppSecGlobals.appContext = TestHost.app();
		// the last unit used is the one that doesn't answer
		UnitSettingElement office = unit(1L, "Ufficio", deadPort);
		UiSettings.getSettingDb().insertUnit(office);
		UiSettings.getSettingDb().insertUnit(unit(TestHost.SERVER_ID, "Casa", host.panel.getPort()));
		UiSettings.setUnitSettings(office);

		host.launch();
		AlertDialog list = (AlertDialog) TestHost.dialog();
		assertNotNull(list);
		ListView items = list.getListView();
		assertEquals(2, items.getCount());
		// Insertion order: Ufficio is at position 0 and Casa at 1.
		assertEquals("Casa", items.getItemAtPosition(1));
		shadowOf(items).performItemClick(1);

		assertEquals("Connessione a Casa", ShadowToast.getTextOfLatestToast());
		// The pick replaces the active settings: the id and port are now Casa's, SERVER_ID and the
		// panel's port.
		assertEquals(TestHost.SERVER_ID, UiUnitSettings.getServerId());
		assertEquals(host.panel.getPort(), UiUnitSettings.getServerPort());
		assertNotNull(host.waitFor(AppSecUIMain.class, 30000));
		assertEquals(RemoteComHandler.remoteComStates.DEV_LOGIN, AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState());
	}
}

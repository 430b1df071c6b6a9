package com.selsalin.ui.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComHandler;
import com.selsalin.ui.data.UnitSettingDb;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.vedo.AppSessions;
import com.selsalin.vedo.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.panel.PanelStandIn;

/**
 * J20: the settings list the stored units; picking another one logs the user out of the old panel
 * and leaves it, and its data, for the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest
{
	private final TestHost host = new TestHost();
	/**
	 * Started only inside the test, hence the null check in tearDown.
	 */
	private PanelStandIn office;

	@After
	public void tearDown()
	{
		host.stop();
		if (office != null)
			office.stop();
	}

	@Test
	public void switchingUnitConnectsToTheNewPanel() throws Exception
	{
		AppSecUIMain main = AppSessions.userOnMainScreen(host, "123456");
		assertEquals(1, host.panel.getUserTokens());
		// Kept so the later wait can prove the handler was replaced, not reused.
		final RemoteComHandler old = AppSecEngine.getInstance().getRemoteComHandler();
		// Two scenes show the first panel's data has loaded, so a later 0 can only come from the
		// new panel.
		assertTrue(host.pumpUntil(() -> RemoteComDataBase.SCENA_NUM == 2, 30000));

		// A second unit, "Ufficio", on another panel, an older one with no scenes to tell
		Path data = Files.createTempFile("office", ".json");
		// The copied data file is edited by string replacement: dbVersion 29 becomes 25 and the
		// area "Casa" becomes "Reception", which is how the new panel's data is recognised later.
		Files.write(data, new String(Files.readAllBytes(PanelStandIn.DATA_FILE.toPath()), "UTF-8")
				.replace("\"dbVersion\": 29", "\"dbVersion\": 25").replace("\"desc\": \"Casa\"", "\"desc\": \"Reception\"").getBytes("UTF-8"));
		office = new PanelStandIn(0, data.toFile()).start();
		// The current unit is saved first so it can be read back by id and cloned.
		UiUnitSettings.saveCurrentUnitSettings();
		UnitSettingDb db = UiSettings.getSettingDb();
		UnitSettingElement u = db.getUnitsById(TestHost.SERVER_ID);
		// A new _ID and name make the insert a second row, pointing at the office panel's port.
		u._ID = 2;
		u.name = "Ufficio";
		u.serverPort = office.getPort();
		db.insertUnit(u);

		main.onOptionsItemSelected(new RoboMenuItem(AppSecUIMain.MENU_SETTINGS));
		UiSettings settings = host.waitFor(UiSettings.class, 5000);
		ListPreference list = (ListPreference) settings.findPreference(UiSettings.serverSelectionSettings);
		assertArrayEquals(new CharSequence[] { "Casa", "Ufficio" }, list.getEntries());
		assertEquals("Casa", list.getEntry());
		// Opening the settings alone records no unit change.
		assertFalse(UiSettings.unitChanged);

		// Value "1" selects "Ufficio", and the current unit switches at once, before the screen is
		// left.
		list.setValue("1");
		assertEquals("Ufficio", UiUnitSettings.getServerName());

		// Back: the settings finish, the old panel drops the user's token, and the main screen is
		// started again
		settings.onBackPressed();
		// follow moves the host onto whatever activity the back press started.
		host.follow();
		assertTrue(host.pumpUntil(() -> host.panel.getUserTokens() == 0, 5000));
		// The old panel is stopped only after the logout has been seen.
		host.panel.stop();

		assertTrue(host.pumpUntil(() -> {
			RemoteComHandler h = AppSecEngine.getInstance().getRemoteComHandler();
			// The new handler must be a different object from the old one and must have reached
			// DEV_LOGIN.
			return h != null && h != old && h.getRemoteComState() == RemoteComHandler.remoteComStates.DEV_LOGIN;
		}, 30000));
		assertNotNull(host.waitFor(AppSecUIMain.class, 30000));
		// A new main screen instance, not the one from the login.
		assertNotSame(main, host.current());
		// the old unit's scenes are gone with its data
		assertTrue(host.pumpUntil(() -> "Reception".equals(RemoteComDataBase.AREE_DESC[0]), 30000));
		// Scenes now read 0 because the new panel tells none, so nothing from the old unit carried
		// over.
		assertEquals(0, (int) RemoteComDataBase.SCENA_NUM);
	}
}

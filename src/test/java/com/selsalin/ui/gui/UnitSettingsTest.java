/*
 * Drives the unit settings screens the way a user would, with no connection running. setUp clears
 * the cached settings database, seeds the preferences for one unit "Casa" with device password
 * 1234, and starts UiSettings. openUnit then taps its third entry to reach UiUnitSettings. press
 * renders a ButtonPreference's row and clicks the buttons it holds. confirm accepts the latest
 * dialog and idles the main looper, and back returns to UiSettings unless the unit screen has
 * already closed. Each step checks both the screen state and the row stored in the settings
 * database.
 */
package com.selsalin.ui.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.ui.component.ButtonPreference;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.vedo.R;
import com.selsalin.vedo.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J21: the active unit's settings are saved as they are edited (a name change also renames its
 * media folder); a unit is added, shared as a .vedo file and deleted, though never the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitSettingsTest
{
	private final TestHost host = new TestHost();
	private UiSettings settings;

	// Only the settings run: no connection is up, so nothing can reach the address a unit added
	// here gets by default.
	@Before
	public void setUp()
	{
		AppSecGlobals.appContext = TestHost.app();
		// Cleared so the helper is reopened against this test's preferences.
		UiSettings.settingDb = null;
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit()
				.putLong(UiUnitSettings.serverIdSetting, TestHost.SERVER_ID)
				.putString(UiUnitSettings.serverNameSetting, "Casa")
				.putString(UiUnitSettings.serverIp, "127.0.0.1")
				.putString(UiUnitSettings.devicePwd, "1234")
				.commit();
		// Kept in a field because openUnit and press are used on it again after unit screens
		// close.
		settings = (UiSettings) host.start(new Intent(TestHost.app(), UiSettings.class));
	}

	// "Modifica impianto", the entry after the unit list
	private UiUnitSettings openUnit()
	{
		// Position 2 opens the unit screen as a new activity.
		settings.getPreferenceScreen().onItemClick(null, null, 2, 0);
		// follow moves the host onto the started activity so current returns the unit screen.
		host.follow();
		return (UiUnitSettings) host.current();
	}

	/**
	 * Collects ButtonPreferences depth first in screen order, descending into groups, so press's
	 * index matches the order they appear.
	 */
	private static void buttons(PreferenceGroup g, List<ButtonPreference> out)
	{
		for (int i = 0; i < g.getPreferenceCount(); i++)
		{
			Preference p = g.getPreference(i);
			if (p instanceof ButtonPreference)
				out.add((ButtonPreference) p);
			else if (p instanceof PreferenceGroup)
				buttons((PreferenceGroup) p, out);
		}
	}

	// Clicks the n-th button preference of the screen as the user would
	private static void press(PreferenceActivity act, int n)
	{
		List<ButtonPreference> list = new ArrayList<ButtonPreference>();
		buttons(act.getPreferenceScreen(), list);
		// getView with a null convertView inflates a fresh row whose buttons can be clicked
		// without the list being laid out.
		View v = list.get(n).getView(null, new FrameLayout(act));
		// Each of the three button ids found in the row is clicked; absent ones are skipped.
		for (int id : new int[] { R.id.buttonPref, R.id.buttonSharePref, R.id.buttonDelPref })
			if (v.findViewById(id) != null)
				((Button) v.findViewById(id)).performClick();
	}

	private static void edit(PreferenceActivity act, String key, String value)
	{
		((EditTextPreference) act.findPreference(key)).setText(value);
	}

	/**
	 * Idling the main looper runs the work the positive button posted before the next assertion.
	 */
	private static void confirm()
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Back on the unit's screen, unless it closed itself: the settings come back
	private void back()
	{
		// After a delete the unit screen may already have finished, so back is pressed only while
		// it is still current.
		if (host.current() instanceof UiUnitSettings)
			host.current().onBackPressed();
		host.follow();
	}

	@Test
	public void editAddShareAndDeleteUnits() throws Exception
	{
		UiUnitSettings unit = openUnit();

		// Shared for the app with id 3; a cleared logout timeout goes as the 30 s the engine reads
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString(UiSettings.logoutSetting, "").commit();
		// The first button shares; clicking item 3 of the dialog picks the target, and the file is
		// written before it is read below.
		press(unit, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
		// The written JSON must carry the unit name, the picked agent id, device password 1234 and
		// the timeout as read by the engine.
		String json = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "vedo_conf.vedo").toPath()), "UTF-8");
		assertTrue(json, json.contains("\"name\":\"Casa\"") && json.contains("\"agent_id\":3") && json.contains("\"pwd_dispositivo\":1234")
				&& json.contains("\"inactivityTimer\":30"));
		// Sharing also starts a chooser wrapping an ACTION_SEND intent.
		Intent chooser = shadowOf(TestHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// The only unit is not deleted
		press(unit, 1);
		// The delete is confirmed, yet the next alert refuses it because only one unit exists.
		confirm();
		assertEquals(TestHost.app().getString(R.string.cannot_delete_unit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		back();
		// Showing the settings and a unit's screen switched no unit
		assertFalse(UiSettings.unitChanged);

		// A new unit opens in its own settings and is deleted from there (before anything connects
		// to the address it gets by default)
		press(settings, 0);
		// The settings screen's first button adds a unit, which opens in its own screen.
		host.follow();
		// No handler exists, so the new unit's default address is never contacted.
		assertNull(AppSecEngine.getInstance().getRemoteComHandler());
		// The new unit becomes current under its default name, and a second row is stored.
		assertEquals("VEDO 1", UiUnitSettings.getServerName());
		assertEquals(2, UiSettings.getSettingDb().getAllUnits().size());
		// The new unit's second button deletes it; after confirming, one row remains and the
		// current unit is "Casa" again.
		press((UiUnitSettings) host.current(), 1);
		confirm();
		assertEquals(1, UiSettings.getSettingDb().getAllUnits().size());
		assertEquals("Casa", UiUnitSettings.getServerName());
		// The unit screen is already gone after the delete, so back only follows to the settings.
		back();

		// Edits are saved at once; a new name moves the unit's media
		File media = new File(Environment.getExternalStorageDirectory(), "vedo/Casa/snap");
		// A file under Casa/snap lets the rename be checked by its new path.
		media.mkdirs();
		new File(media, "a.jpg").createNewFile();
		// A fresh unit screen is opened, since the earlier one finished.
		unit = openUnit();
		// Each edit reaches the database at once, before the screen is left.
		edit(unit, UiUnitSettings.devicePwd, "4321");
		edit(unit, UiUnitSettings.serverNameSetting, "Villa");
		assertEquals(4321, (int) UiSettings.getSettingDb().getUnitsById(UiUnitSettings.getServerId()).devicePwd);
		assertEquals("Villa", UiSettings.getSettingDb().getUnitsById(UiUnitSettings.getServerId()).name);
		// The rename moves the media tree, so a.jpg now sits under Villa/snap.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "vedo/Villa/snap/a.jpg").exists());

		// A cleared hi-res camera port is saved as no port
		edit(unit, UiUnitSettings.pal0_cam1_port, "8554");
		// Setting 8554 and then clearing it checks that an empty string is stored as 0, not the
		// earlier port.
		edit(unit, UiUnitSettings.pal0_cam1_port, "");
		assertEquals(0, (int) UiSettings.getSettingDb().getUnitsById(UiUnitSettings.getServerId()).pal0_cam1_port);
	}

	@Test
	public void olderPanelsUnitScreenComesBackFromTheBackground()
	{
		// An older panel has no hi-res cameras: the screen hides them, each time it is shown
		UiUnitSettings.setDbVersion(25);
		// The version is set before the screen opens; a full pause-to-resume cycle follows before
		// the check.
		UiUnitSettings unit = openUnit();
		host.controllerOf(unit).pause().stop().restart().start().resume();
		// findPreference returns null because the entry is absent from the screen after the cycle,
		// not merely hidden.
		assertNull(unit.findPreference(UiUnitSettings.pal0_cam1_port));
	}

	@Test
	public void passwordOverRangeAndTakenNameAreRefused()
	{
		// A copy of the current unit is stored as a second unit named "Ufficio", so that name is
		// taken.
		UnitSettingElement other = UiSettings.getSettingDb().getUnitsById(UiUnitSettings.getServerId());
		other._ID = 2;
		other.name = "Ufficio";
		UiSettings.getSettingDb().insertUnit(other);
		UiUnitSettings unit = openUnit();

		// A refused password is not kept for the next login
		edit(unit, UiUnitSettings.devicePwd, "65536");
		// The test shows 65536 and -1 refused and 65535 accepted.
		assertEquals(TestHost.app().getString(R.string.pwd_not_valid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// After a refusal both the stored row and getDevicePwd keep 1234.
		assertEquals(1234, (int) UiSettings.getSettingDb().getUnitsById(UiUnitSettings.getServerId()).devicePwd);
		assertEquals(1234, UiUnitSettings.getDevicePwd());
		edit(unit, UiUnitSettings.devicePwd, "-1");
		assertEquals(1234, UiUnitSettings.getDevicePwd());
		edit(unit, UiUnitSettings.devicePwd, "65535");
		assertEquals(65535, (int) UiSettings.getSettingDb().getUnitsById(UiUnitSettings.getServerId()).devicePwd);

		// The resolver's answer for the bridge's remote address is no edit of the unit
		UiSettings.unitChanged = false;
		// unitChanged was reset just above, so only this call could set it.
		UiUnitSettings.setResolvedBridgeRemServer("127.0.0.1");
		assertFalse(UiSettings.unitChanged);

		// A name already used by another unit is refused, and "Casa" stays in both the preference
		// and the row.
		edit(unit, UiUnitSettings.serverNameSetting, "Ufficio");
		assertEquals(TestHost.app().getString(R.string.name_not_valid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("Casa", UiUnitSettings.getServerName());
		assertEquals("Casa", UiSettings.getSettingDb().getUnitsById(UiUnitSettings.getServerId()).name);
	}
}

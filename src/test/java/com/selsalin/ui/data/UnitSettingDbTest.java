/*
 * Round-trips UnitSettingElement through UnitSettingDb and checks the table upgrade. The first
 * test fills every public instance field by reflection with a distinct value and inserts the unit.
 * It then compares the unit field by field with what each of the three readers returns. The second
 * test writes an older UnitSettings table straight into the database file before the helper
 * exists. The first read through UiSettings.getSettingDb must then add the missing columns with
 * their defaults. setUp clears the cached settingDb so each test opens the database afresh.
 */
package com.selsalin.ui.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.vedo.TestHost;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The unit table: every setting comes back from each reader, and an older table is upgraded. */
@RunWith(RobolectricTestRunner.class)
public class UnitSettingDbTest
{
	@Before
	public void setUp()
	{
		AppSecGlobals.appContext = TestHost.app();
		AppSecEngine.setCurrentCtx(TestHost.app());
		// the helper is kept across the tests of a class
		ReflectionHelpers.setStaticField(UiSettings.class, "settingDb", null);
	}

	/**
	 * Compares only public non-static fields, the same set the filler writes, with the field name
	 * as the failure message.
	 */
	private static void assertSameUnit(UnitSettingElement a, UnitSettingElement b) throws Exception
	{
		for (Field f : UnitSettingElement.class.getFields())
			if (!Modifier.isStatic(f.getModifiers()))
				assertEquals(f.getName(), f.get(a), f.get(b));
	}

	@Test
	public void everySettingComesBackFromEachReader() throws Exception
	{
		// each field a value of its own
		UnitSettingElement u = new UnitSettingElement();
		// n rises before each use, so fields get 2, 3, 4 and so on. With n = 6, a String gets
		// "s6", an Integer 6, a Boolean false (6 % 3 is 0) and a long 1006. Fields of other types
		// are left untouched.
		int n = 1;
		for (Field f : UnitSettingElement.class.getFields())
		{
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			n++;
			if (f.getType() == String.class)
				f.set(u, "s" + n);
			else if (f.getType() == Integer.class)
				f.set(u, n);
			else if (f.getType() == Boolean.class || f.getType() == boolean.class)
				f.set(u, n % 3 != 0);
			else if (f.getType() == long.class)
				f.set(u, 1000L + n);
		}
		// The helper is created here, since setUp cleared the cached one.
		UnitSettingDb db = UiSettings.getSettingDb();
		db.insertUnit(u);
		// Looked up by the _ID the filler set; the by-name and all-units readers return
		// collections whose first element is compared the same way.
		assertSameUnit(u, db.getUnitsById(u._ID));
		assertSameUnit(u, db.getUnitsByName(u.name).firstElement());
		assertSameUnit(u, db.getAllUnits().firstElement());
	}

	@Test
	public void anOlderTableGetsTheNewColumnsWithTheirDefaults()
	{
		// the table as it was before the high-resolution cameras, the third and fourth PalIP and
		// the notification switch
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(TestHost.app().getDatabasePath("VedoDatabase"), null);
		old.execSQL("CREATE TABLE UnitSettings(UNIT_ID BIGINT PRIMARY KEY, NAME TEXT, DEVID INTEGER, DEVPWD INTEGER,"
				+ " SERVIP TEXT, SERVPORT INTEGER, REMSERVIP TEXT, REMSERVPORT INTEGER, BGPWD TEXT, BGSERVIP TEXT,"
				+ " BGSERVPORT INTEGER, BGREMSERVIP TEXT, BGREMSERVPORT INTEGER, BGSERVSSL TEXT, PALIP0PORT INTEGER,"
				+ " PALIP1PORT INTEGER, PALIP0STR INTEGER, PALIP1STR INTEGER, CSP0PORT INTEGER, CSP1PORT INTEGER,"
				+ " REMBITRATE INTEGER, WEBSERVPORT INTEGER, WEBSERVSSL TEXT, DB_VERSION INTEGER)");
		// Only a few columns get values; the rest of the old row stays NULL.
		ContentValues v = new ContentValues();
		v.put("UNIT_ID", 7L);
		v.put("NAME", "Casa");
		v.put("SERVIP", "127.0.0.1");
		v.put("SERVPORT", 10012);
		v.put("BGSERVSSL", "false");
		v.put("WEBSERVSSL", "true");
		v.put("PALIP0PORT", 30012);
		old.insert("UnitSettings", null, v);
		// Closed before the helper opens the same file.
		old.close();

		// The first access through the helper must find the old table and upgrade it before the
		// row is read back.
		UnitSettingElement u = UiSettings.getSettingDb().getUnitsByName("Casa").firstElement();
		// Values stored in the old columns, SERVPORT 10012 and PALIP0PORT 30012, survive the
		// upgrade unchanged.
		assertEquals(10012, (int) u.serverPort);
		assertEquals(30012, (int) u.remPalip0Port);
		// New remote PalIP, stream and CSP ports come back with the defaults the upgrade gives
		// them.
		assertEquals(30014, (int) u.remPalip2Port);
		assertEquals(30015, (int) u.remPalip3Port);
		assertEquals(49112, (int) u.remStream2Port);
		assertEquals(24107, (int) u.remCsp3Port);
		// New camera switches read false, the new camera ports 0 and showNotifs true.
		assertFalse(u.pal0_cam1_check);
		assertFalse(u.pal3_cam4_check);
		assertEquals(0, (int) u.pal2_cam2_port);
		assertTrue(u.showNotifs);
	}
}

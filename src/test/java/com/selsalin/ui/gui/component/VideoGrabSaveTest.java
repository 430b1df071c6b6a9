/*
 * Calls the fragment's save step directly on a hand-built notification and hand-filled unit data,
 * without a panel session. It then checks the file names and count, the content of a saved image,
 * and that a path is recorded in media_added.
 */
package com.selsalin.ui.gui.component;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComPalIPData;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.quanenix.sec.support.AppSecGlobals;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.TestHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saving of the alarm snapshots: one JPEG per grab, in the unit's alarm folder, named by time and camera. */
@RunWith(RobolectricTestRunner.class)
public class VideoGrabSaveTest
{
	private static byte[] jpeg(int w, int h)
	{
		// A blank bitmap of the given size, compressed as JPEG, so each grab can be told apart by
		// its width.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, b);
		return b.toByteArray();
	}

	@Test
	public void grabsAreSavedAsJpegUnderTheAlarmFolderOfTheUnit() throws Exception
	{
		AppSecGlobals.appContext = TestHost.app();
		// Setting UTC as the default zone keeps the time part of the names the same on every host.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// The unit name setting gives the folder name under the app folder.
		PreferenceManager.getDefaultSharedPreferences(TestHost.app()).edit().putString(UiUnitSettings.serverNameSetting, "Casa").commit();
		// a grab of camera 2 of unit 1, whose name holds a path separator
		RemoteComNotification n = new RemoteComNotification();
		n.setPayload(new byte[] { 0, 1, 0, 0, 0, 0, 0, 34, 1, 2, 90, 7, 0, 1, 0, 0, 0, 0, 0 });
		assertTrue(n.decodePayload());
		AppSecEngine.getInstance().setCurrentGrabNotif(n);
		RemoteComPalIPData unit = RemoteComDataBase.PALIP[0];
		// The camera name holds a slash and a trailing space. The expected names show the slash
		// turned into an underscore and the space dropped.
		unit.cam_desc[1] = "Retro/Nord ";
		// num_grabs limits the save to two files even though grab3 is filled.
		unit.num_grabs = 2;
		unit.grab1 = jpeg(160, 120);
		unit.grab2 = jpeg(80, 60);
		unit.grab3 = jpeg(40, 30);
		unit.grab_time = 1767236400;

		new VideoFragment().saveGrabImages();

		File dir = new File(Environment.getExternalStorageDirectory(), "vedo/Casa/alarm");
		String[] files = dir.list();
		Arrays.sort(files);
		// Each name is the grab time, the cleaned camera name, then the grab number counted from
		// 1.
		assertArrayEquals(new String[] { "20260101_030000_Retro_Nord_1.jpg", "20260101_030000_Retro_Nord_2.jpg" }, files);
		byte[] second = Files.readAllBytes(new File(dir, files[1]).toPath());
		// The saved bytes start with the JPEG start-of-image marker.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(second, 2));
		// A width of 80 shows that file _2 holds grab2.
		assertEquals(80, BitmapFactory.decodeByteArray(second, 0, second.length).getWidth());
		assertTrue(AppSecGlobals.media_added.contains(new File(dir, files[0]).getPath()));
	}
}

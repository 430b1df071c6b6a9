/*
 * Fills the shared pending-alarm map with two shown dialogs, one that persists for 1 s and one for
 * 0xFFF0 s. It then schedules the service's notification checker and pumps 2.5 s. Only the short
 * one must be closed and removed from the map; the other stays shown and listed.
 */
package com.quanenix.sec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.selsalin.vedo.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The service's notification checker closes the alarm dialogs whose persistence has run out. */
@RunWith(RobolectricTestRunner.class)
public class NotificationExpiryTest
{
	/**
	 * Builds a notification from a fixed payload carrying persist, requires decodePayload to
	 * accept it, shows the dialog, marks it shown and stores it.
	 */
	private static RemoteComNotification alarm(int persist, Dialog shown)
	{
		RemoteComNotification n = new RemoteComNotification();
		// persist goes in bytes 5 and 6, low byte first: 1 becomes 1, 0 and 0xFFF0 becomes (byte)
		// 0xF0, (byte) 0xFF.
		n.setPayload(new byte[] { 0, 1, 0, 0, 0, (byte) persist, (byte) (persist >> 8), 34, 1, 1, 90, 7, 0, 1, 0, 0, 0, 0, 0 });
		assertTrue(n.decodePayload());
		shown.show();
		n.SHOWN_DIALOG = true;
		// The map is locked while it is filled, since the service's checker reads and changes it.
		synchronized (RemoteComDataBase.NOTIF)
		{
			RemoteComDataBase.NOTIF.put(n, shown);
		}
		return n;
	}

	@Test
	public void expiredAlarmDialogsAreClosedAndTheOthersKept() throws Exception
	{
		// The service is created before its checker is scheduled.
		Robolectric.buildService(AppSecService.class).create();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		Dialog expiring = new AlertDialog.Builder(screen).create();
		// persistence is unsigned: 0xFFF0 s is long, not negative
		Dialog lasting = new AlertDialog.Builder(screen).create();
		RemoteComNotification old = alarm(1, expiring);
		alarm(0xFFF0, lasting);

		AppSecService.scheduleNotificationChecker();
		// 2500 ms passes the 1 s persistence but not the 0xFFF0 s one.
		new TestHost().pump(2500);

		assertFalse(expiring.isShowing());
		assertTrue(lasting.isShowing());
		// it leaves the pending alarms, so it is not handled or shown again
		assertFalse(RemoteComDataBase.NOTIF.containsKey(old));
		assertEquals(1, RemoteComDataBase.NOTIF.size());
	}
}

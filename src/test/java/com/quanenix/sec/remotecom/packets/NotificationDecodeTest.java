/*
 * Builds alarm and reset payloads by hand and checks whether RemoteComNotification.decodePayload
 * succeeds and which fields it sets. decoded sets the payload, asserts the expected success flag
 * and returns the object, so a failed decode is checked in the same call. APP_NORMA is a static
 * flag set before decoding, and its effect shows in isHidden.
 */
package com.quanenix.sec.remotecom.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanenix.sec.remotecom.RemoteComDataBase;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Decoding of the panel's alarm notifications (cmd 9). */
@RunWith(RobolectricTestRunner.class)
public class NotificationDecodeTest
{
	private static RemoteComNotification decoded(byte[] payload, boolean ok)
	{
		RemoteComNotification n = new RemoteComNotification();
		n.setPayload(payload);
		assertEquals(ok, n.decodePayload());
		return n;
	}

	/** Sub-command 0: areas, persistence, camera unit and camera (1-based), zone, event, time, text. */
	private static byte[] alarm(int persist, int palip, int cam, byte[] txt)
	{
		// Multi-byte fields are little-endian. Persist 600 is written as 88 then 2, the zone bytes
		// 7, 1 give 0x0107, and the time bytes 0x10 to 0x40 give 0x40302010. The last of the 19
		// head bytes is the text length.
		byte[] head = { 0, 5, 0, 0, 0, (byte) persist, (byte) (persist >> 8), 34, (byte) palip, (byte) cam, 90, 7, 1, 3, 0x10, 0x20, 0x30, 0x40, (byte) txt.length };
		byte[] p = Arrays.copyOf(head, head.length + txt.length);
		System.arraycopy(txt, 0, p, head.length, txt.length);
		return p;
	}

	@Test
	public void alarmFieldsTextAndShortPayloads()
	{
		RemoteComDataBase.APP_NORMA = true;
		// a 200-byte text: its length byte is read unsigned; the text is CP1252
		char[] c = new char[199];
		Arrays.fill(c, 'a');
		// The euro sign takes one byte in windows-1252, so the text is 200 bytes long; 200 as a
		// signed byte would be -56.
		byte[] txt = ("\u20ac" + new String(c)).getBytes(Charset.forName("windows-1252"));
		RemoteComNotification n = decoded(alarm(600, 2, 3, txt), true);
		assertEquals(0, n.getSubCmd());
		assertEquals(5, n.getAreas());
		assertEquals(600, n.getPersist());
		assertEquals(34, n.getPalIpAgent());
		// Camera unit 2 and camera 3 come back as 1 and 2: the 1-based values are made 0-based.
		assertEquals(1, n.getPalIp());
		assertEquals(2, n.getCams());
		assertEquals(0x0107, n.getZoneId());
		assertEquals(0x40302010, n.getTime());
		assertEquals(200, n.getMsg().length());
		assertTrue(n.getMsg().startsWith("\u20aca"));
		// under the norm the text is hidden until the user logs in
		assertTrue(n.isHidden());
		// a camera unit 0 stays 0
		assertEquals(0, decoded(alarm(600, 0, 0, txt), true).getPalIp());

		// text cut short, head cut short, no payload, unknown sub-command
		byte[] p = alarm(600, 1, 1, txt);
		decoded(Arrays.copyOf(p, p.length - 1), false);
		// Cut to 18 bytes, the head lacks its text-length byte.
		decoded(Arrays.copyOf(p, 18), false);
		decoded(null, false);
		decoded(new byte[] { 3, 0, 0, 0, 0 }, false);

		// reset (sub 1) carries the areas to clear; clearing keeps the others
		RemoteComNotification reset = decoded(new byte[] { 1, 4, 0, 0, 0 }, true);
		n.resetAreas(reset.getAreas());
		// Areas 5 with the cleared 4 removed leaves 1.
		assertEquals(1, n.getAreas());
		decoded(new byte[] { 1, 4 }, false);
	}
}

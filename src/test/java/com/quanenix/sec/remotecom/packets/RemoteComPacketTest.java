/*
 * Tests the frame codec directly. Every packet class builds a frame that starts with 0xF1 and ends
 * with 0xF2. RemoteComPacket.decodePacket turns a frame body back into the packet of its command,
 * or returns null. The values chosen put flag bytes into ids, row numbers, codes and payloads so
 * the escaping is exercised. buffer mimics how the read loops hand a body to the decoder, inside a
 * larger reused array, so the decoder must stop at the length it is given.
 */
package com.quanenix.sec.remotecom.packets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the frame codec that both panel links rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteComPacketTest
{
	// The frame body, as the read loops hand it over: the bytes between F1 and F2, copied into a
	// reused buffer whose tail holds stale bytes
	private static byte[] buffer(byte[] frame)
	{
		byte[] buf = new byte[1000];
		// The tail is filled with 0xF2, so a decoder that read past the given length would meet
		// flag bytes and fail the comparison.
		Arrays.fill(buf, (byte) 0xF2);
		System.arraycopy(frame, 1, buf, 0, frame.length - 2);
		return buf;
	}

	@Test
	public void framesEscapeTheFlagsAndDecodeBackIntoTheirPacketClass()
	{
		byte[] val = { (byte) 0xF0, (byte) 0xF1, (byte) 0xF2, 0x00 };
		// Row number, key and value all hold flag bytes, and so does the packet id set below.
		RemoteComParams write = new RemoteComParams(0xF2F1, (short) 0x01F1, RemoteComParams.CHIAVI_UTENTE, val);
		write.setPacketId((byte) 0xF1);
		RemoteComLogout logout = new RemoteComLogout(0xF1F2);

		for (RemoteComPacket pkt : new RemoteComPacket[] { write, logout })
		{
			byte[] frame = pkt.getNetworkPacket();
			assertEquals((byte) 0xF1, frame[0]);
			assertEquals((byte) 0xF2, frame[frame.length - 1]);
			// No 0xF1 or 0xF2 may sit between the two ends, or a reader splitting on them would
			// cut the frame short.
			for (int i = 1; i < frame.length - 1; i++)
				assertTrue("flag inside the frame at " + i, frame[i] != (byte) 0xF1 && frame[i] != (byte) 0xF2);
		}

		byte[] frame = write.getNetworkPacket();
		// The length passed is the frame minus its two flags; the escaped body must decode back
		// into a RemoteComParams.
		RemoteComParams back = (RemoteComParams) RemoteComPacket.decodePacket(buffer(frame), frame.length - 2);
		assertEquals(11, back.getCmdCode());
		assertEquals((byte) 0xF1, back.getPacketId());
		assertEquals(0x01F1, back.getRowNum());
		assertArrayEquals(val, back.getParamValue());
		assertArrayEquals(write.getPacketPayload(), back.getPacketPayload());

		// The code comes back unsigned, as the token it is compared with
		frame = logout.getNetworkPacket();
		RemoteComLogout out = (RemoteComLogout) RemoteComPacket.decodePacket(buffer(frame), frame.length - 2);
		// 0xF1F2 is 61938 unsigned; read as a signed short it would be -3598 and could never equal
		// the token.
		assertEquals(0xF1F2, out.getRandomCode());

		// A real-time reply with 200 parameter bytes: its length byte is read unsigned
		byte[] reply = new byte[206];
		// 206 bytes make a 6-byte head plus 200 parameter bytes. Byte 5 holds the count, which is
		// -56 as a signed byte.
		reply[5] = (byte) 200;
		RemoteComRT rt = new RemoteComRT();
		rt.setPayload(reply);
		frame = rt.getNetworkPacket();
		assertEquals(200, ((RemoteComRT) RemoteComPacket.decodePacket(buffer(frame), frame.length - 2)).getPars().length);
	}

	@Test
	public void malformedFramesDecodeToNull()
	{
		byte[] frame = new RemoteComDbVersion().getNetworkPacket();
		// The body alone, without its flags; unlike buffer, it has no spare tail.
		byte[] body = Arrays.copyOfRange(frame, 1, frame.length - 1);

		// A body shorter than the length its header declares
		assertNull(RemoteComPacket.decodePacket(body, body.length - 1));
		// A broken escape
		byte[] bad = body.clone();
		// The last body byte becomes 0xF0, an escape with nothing after it.
		bad[bad.length - 1] = (byte) 0xF0;
		assertNull(RemoteComPacket.decodePacket(bad, bad.length));
		// Shorter than a header
		assertNull(RemoteComPacket.decodePacket(body, 5));
		// A well-formed frame whose payload its class rejects: a real-time reply without its head
		RemoteComRTParams rt = new RemoteComRTParams();
		rt.setPayload(new byte[] { 1, 0, 0 });
		frame = rt.getNetworkPacket();
		assertNull(RemoteComPacket.decodePacket(buffer(frame), frame.length - 2));
	}

	@Test
	public void anIpv6AppAddressLeavesTheOtherFieldsOfAVideoRequest()
	{
		// the four address bytes can't hold it: they stay zero
		RemoteComVideo v = new RemoteComVideo((byte) 13, (byte) 1, (short) 0x1F90, 0x12345678, true, (byte) 34, (byte) 54, (short) 7, "::1", (short) 0x0203);
		// Fields are little-endian: 0x1F90 becomes 0x90, 0x1F, and 0x12345678 becomes 0x78, 0x56,
		// 0x34, 0x12. "::1" does not fit in four bytes, so those bytes stay zero, while the bytes
		// after them, 3 and 2 from 0x0203, are still written.
		assertArrayEquals(new byte[] { 13, 34, (byte) 0x90, 0x1F, 0x78, 0x56, 0x34, 0x12, 1, (byte) 0xFF, (byte) 0xFF, 54, 7, 0, 0, 0, 0, 0, 3, 2 },
				v.getPacketPayload());
	}

	@Test
	public void aReplyOfAnUnknownCommandIsDropped()
	{
		RemoteComDbVersion pkt = new RemoteComDbVersion();
		pkt.setCmdCode((byte) 0x21);
		byte[] frame = pkt.getNetworkPacket();
		// Command 0x21 has no packet class, so the whole frame decodes to null.
		assertNull(RemoteComPacket.decodePacket(buffer(frame), frame.length - 2));
	}
}

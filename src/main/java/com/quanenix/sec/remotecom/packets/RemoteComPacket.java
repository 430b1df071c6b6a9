/*
 * Encodes the header fields and payload into a flagged, escaped frame, and decodes received frame
 * bodies back into the packet subclass chosen by command code. getNetworkPacket serializes the
 * fields as they are at the moment of the call. decodePacket first runs frameBody to unescape and
 * length-check the body. It then picks a subclass from the command byte, fills it with setFrame,
 * and lets that subclass's decodePayload accept or reject the payload. The fields are mutable and
 * shared with subclasses, so a built frame reflects whatever was set before the call.
 */
package com.quanenix.sec.remotecom.packets;

import android.util.Log;

import com.quanenix.sec.remotecom.RemoteComDecodingItf;
import com.quanenix.sec.support.AppSecGlobals;

import java.io.ByteArrayOutputStream;

/**
 * Base of every panel and PalIp packet: the header fields, the payload, and the frame codec.
 *
 * Frame on the wire: 0xF1, the escaped body, 0xF2. The body is a 10-byte header and the payload:
 * PKT_ID, CMD_CODE, CMD_ERROR, FLAGS, AGENT_TYPE, AGENT_ID, RANDOM_CODE (2 bytes, low first),
 * payload length (2 bytes, low first), then the payload. Inside the body 0xF0, 0xF1 and 0xF2 are
 * sent as 0xF0 followed by 0x00, 0x01 or 0x02, so the two flags never appear between them.
 */
public abstract class RemoteComPacket implements RemoteComDecodingItf
{
	public static final byte FRAME_START = (byte) 0xF1;
	public static final byte FRAME_END = (byte) 0xF2;
	public static final byte FRAME_ESCAPE = (byte) 0xF0;
	public static final int HEADER_LEN = 10;
	// Agent type of the app itself
	public static final byte APP_AGENT_TYPE = 54;

	protected byte[] PAYLOAD = null;
	protected byte PKT_ID = 0;
	protected byte CMD_CODE = 0;
	protected byte CMD_ERROR = 0;
	protected byte AGENT_TYPE = APP_AGENT_TYPE;
	protected byte AGENT_ID = 0;
	// Unsigned 16 bit: the device password or the user token
	protected int RANDOM_CODE = 0;
	protected byte FLAGS = 0;

	protected RemoteComPacket()
	{
	}

	protected RemoteComPacket(byte devId, int code)
	{
		AGENT_ID = devId;
		// Masked to 16 bits so only the two bytes that go into the header are kept; for example
		// 0x12345 becomes 0x2345.
		RANDOM_CODE = code & 0xFFFF;
	}

	public void setCmdCode(byte code)
	{
		CMD_CODE = code;
	}

	public byte getCmdCode()
	{
		return CMD_CODE;
	}

	public byte getCmdError()
	{
		return CMD_ERROR;
	}

	public void setPayload(byte[] payload)
	{
		PAYLOAD = payload;
	}

	public byte[] getPacketPayload()
	{
		return PAYLOAD;
	}

	public byte getPacketId()
	{
		return PKT_ID;
	}

	public void setPacketId(byte id)
	{
		PKT_ID = id;
	}

	/**
	 * Builds the frame from the fields as they are now.
	 */
	public byte[] getNetworkPacket()
	{
		// A null payload is sent as an empty one, with length bytes 0 and 0.
		int len = (PAYLOAD == null) ? 0 : PAYLOAD.length;
		byte[] body = new byte[HEADER_LEN + len];
		body[0] = PKT_ID;
		body[1] = CMD_CODE;
		body[2] = CMD_ERROR;
		body[3] = FLAGS;
		body[4] = AGENT_TYPE;
		body[5] = AGENT_ID;
		body[6] = (byte) (RANDOM_CODE & 0xFF);
		body[7] = (byte) ((RANDOM_CODE >> 8) & 0xFF);
		// Example: a 300-byte payload gives length bytes 0x2C then 0x01.
		body[8] = (byte) (len & 0xFF);
		body[9] = (byte) ((len >> 8) & 0xFF);
		if (len > 0)
			System.arraycopy(PAYLOAD, 0, body, HEADER_LEN, len);

		// The eight extra bytes cover the two flags plus a few escapes; the stream grows if more
		// are needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 8);
		out.write(FRAME_START);
		for (byte b : body)
		{
			// Escaping runs over the header too, so a PKT_ID, code or length byte equal to a flag
			// value is also escaped.
			if (b == FRAME_ESCAPE || b == FRAME_START || b == FRAME_END)
			{
				out.write(FRAME_ESCAPE);
				// The second byte is the offset from 0xF0: 0xF1 becomes 0xF0 0x01 and 0xF2 becomes
				// 0xF0 0x02. write keeps only the low eight bits of the int difference.
				out.write(b - FRAME_ESCAPE);
			}
			else
				out.write(b);
		}
		out.write(FRAME_END);
		return out.toByteArray();
	}

	/**
	 * Returns the unescaped body of a frame, given the first len bytes of raw between its flags.
	 * Null when an escape is broken or the body length does not match the header.
	 */
	protected static byte[] frameBody(byte[] raw, int len)
	{
		// Anything shorter than a header cannot hold one, even before unescaping, and len must lie
		// within raw.
		if (raw == null || len < HEADER_LEN || len > raw.length)
			return null;
		ByteArrayOutputStream body = new ByteArrayOutputStream(len);
		for (int i = 0; i < len; i++)
		{
			if (raw[i] != FRAME_ESCAPE)
				body.write(raw[i]);
			else if (i + 1 < len && raw[i + 1] >= 0 && raw[i + 1] <= 2)
				body.write(FRAME_ESCAPE + raw[++i]);
			else
				return null;
		}
		byte[] b = body.toByteArray();
		// The check uses the unescaped body. For example, a 3-byte payload needs header bytes 8
		// and 9 to be 0x03 and 0x00 and a body of exactly 13 bytes.
		if (b.length < HEADER_LEN || b.length != HEADER_LEN + ((b[8] & 0xFF) | ((b[9] & 0xFF) << 8)))
			return null;
		return b;
	}

	/**
	 * Sets the header fields and a copy of the payload from a frame body.
	 */
	protected void setFrame(byte[] body)
	{
		PKT_ID = body[0];
		CMD_CODE = body[1];
		CMD_ERROR = body[2];
		FLAGS = body[3];
		AGENT_TYPE = body[4];
		AGENT_ID = body[5];
		RANDOM_CODE = (body[6] & 0xFF) | ((body[7] & 0xFF) << 8);
		// The payload is a copy, so later changes to the body array do not reach PAYLOAD;
		// frameBody guarantees the body holds at least the header.
		PAYLOAD = new byte[body.length - HEADER_LEN];
		System.arraycopy(body, HEADER_LEN, PAYLOAD, 0, PAYLOAD.length);
	}

	/**
	 * Decodes one frame body, the first len bytes of raw, into the packet class of its command
	 * code. Null for a malformed frame, an unknown command or a payload its class rejects.
	 */
	public static RemoteComPacket decodePacket(byte[] raw, int len)
	{
		byte[] body = frameBody(raw, len);
		if (body == null)
		{
			Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] decodePacket: malformed frame");
			return null;
		}

		RemoteComPacket pkt;
		// Codes 10 and 11 both map to RemoteComParams; setFrame keeps the command byte in
		// CMD_CODE, so the instance can still tell them apart.
		switch (body[1])
		{
			case 2: pkt = new RemoteComLogin(); break;
			case 3: pkt = new RemoteComLogout(); break;
			case 6: pkt = new RemoteComDbVersion(); break;
			case 9: pkt = new RemoteComNotification(); break;
			case 10:
			case 11: pkt = new RemoteComParams(); break;
			case 16: pkt = new RemoteComDayTime(); break;
			case 18: pkt = new RemoteComRTParams(); break;
			case 19: pkt = new RemoteComRT(); break;
			case 22: pkt = new RemoteComGrab(); break;
			case 26: pkt = new RemoteComVideo(); break;
			default:
				Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] decodePacket: unknown command " + body[1]);
				return null;
		}

		// setFrame must run before decodePayload, which works on the fields and PAYLOAD just set.
		pkt.setFrame(body);
		try
		{
			if (pkt.decodePayload())
				return pkt;
		}
		catch (RuntimeException e)
		{
			// A runtime exception from a subclass decoder is logged and then treated the same as a
			// rejected payload.
			Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] decodePacket: " + e);
		}
		Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] decodePacket: payload rejected, command " + body[1]);
		return null;
	}
}

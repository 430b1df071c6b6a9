/*
 * Stand-in (not app code): one frame of the panel protocol as the stand-in panel and camera unit
 * read and write it. Framing, escaping and the header come from the app's own RemoteComPacket;
 * the payload is kept raw.
 */
package standin.panel;

import com.quanenix.sec.remotecom.packets.RemoteComPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class Frame extends RemoteComPacket
{
	Frame()
	{
	}

	byte cmd() { return CMD_CODE; }
	byte[] payload() { return PAYLOAD; }
	int code() { return RANDOM_CODE; }
	byte agentId() { return AGENT_ID; }

	/** A reply: same packet id, command and code, with the given error and payload. */
	Frame reply(int err, byte[] payload)
	{
		Frame r = new Frame();
		r.PKT_ID = PKT_ID;
		r.CMD_CODE = CMD_CODE;
		r.RANDOM_CODE = RANDOM_CODE;
		r.AGENT_TYPE = AGENT_TYPE;
		r.AGENT_ID = AGENT_ID;
		r.CMD_ERROR = (byte) err;
		r.PAYLOAD = payload;
		return r;
	}

	/** A packet the device sends on its own. */
	static Frame push(int cmd, int code, int agentType, int agentId, byte[] payload)
	{
		Frame f = new Frame();
		f.CMD_CODE = (byte) cmd;
		f.RANDOM_CODE = code & 0xFFFF;
		f.AGENT_TYPE = (byte) agentType;
		f.AGENT_ID = (byte) agentId;
		f.PAYLOAD = payload;
		return f;
	}

	@Override
	public boolean decodePayload()
	{
		return true;
	}

	/** Next well-formed frame from the stream, skipping broken ones; null at the end. */
	static Frame read(InputStream in) throws IOException
	{
		int b;
		while (true)
		{
			do
			{
				if ((b = in.read()) < 0)
					return null;
			} while (b != 0xF1);
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			while ((b = in.read()) != 0xF2)
			{
				if (b < 0)
					return null;
				if (b == 0xF1)
					raw.reset();
				else
					raw.write(b);
			}
			byte[] r = raw.toByteArray();
			byte[] body = frameBody(r, r.length);
			if (body != null)
			{
				Frame f = new Frame();
				f.setFrame(body);
				return f;
			}
		}
	}

	void write(OutputStream out) throws IOException
	{
		synchronized (out)
		{
			out.write(getNetworkPacket());
			out.flush();
		}
	}
}

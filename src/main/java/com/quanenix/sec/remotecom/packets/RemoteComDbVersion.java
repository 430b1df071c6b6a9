/*
 * Builds a database-version request with command code 0x06 and a single zero sub command byte.
 * decodePayload then reads the unit's 16-bit version from the reply into DB_VERSION, which
 * getDbVersion returns.
 */
package com.quanenix.sec.remotecom.packets;

import android.util.Log;

import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.remotecom.RemoteComDecodingItf;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

public class RemoteComDbVersion extends RemoteComPacket implements RemoteComDecodingItf
{
	private short DB_VERSION = 0;
	
	public RemoteComDbVersion()
	{
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());

		setCmdCode((byte) 0x06); //DEC 06
		byte tmp[] = new byte[1];					
		tmp[0] = 0;
		setPayload(tmp);
	}

	@Override
	public boolean decodePayload() 
	{
		boolean ret = true;

		if((this.PAYLOAD != null) && (this.PAYLOAD.length >= 1))
		{
			int sub_cmd = PAYLOAD[0];
			// A reply with a nonzero sub command, or with fewer than 3 bytes, still returns true
			// but leaves DB_VERSION unchanged.
			if((sub_cmd == (byte)0x00) && (this.PAYLOAD.length >= 3))
			{
				DB_VERSION = PAYLOAD[2];
				DB_VERSION = (short) (DB_VERSION << 8);
				DB_VERSION = (short) (DB_VERSION & 0xFF00);
				// Masking with 0xFF stops a negative low byte from sign-extending over the high
				// byte: PAYLOAD[1]=0x80 and PAYLOAD[2]=0x01 give 0x0180, where an unmasked value
				// would give 0xFF80.
				DB_VERSION |= (short) (PAYLOAD[1] & 0xFF);
				Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] UNIT DB VERSION: DB_VERSION read: " + AppSecUtils.toHex(DB_VERSION));
			}
		}
		else ret = false;
	
		return ret;
	}
	
	public short getDbVersion()
	{
		return DB_VERSION;
	}
}

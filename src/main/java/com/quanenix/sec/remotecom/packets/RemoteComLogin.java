/*
 * Builds login requests with command code 0x02, either for a user with a 4-byte code or for the
 * device with a 2-byte code. decodePayload fills the token, authorisation flags and area mask only
 * for a user-login reply.
 */
package com.quanenix.sec.remotecom.packets;

import android.util.Log;

import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.remotecom.RemoteComDecodingItf;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

public class RemoteComLogin extends RemoteComPacket implements RemoteComDecodingItf
{
	public static final byte DEVICE_LOGIN = (byte) 0x00;
	public static final byte USER_LOGIN = (byte) 0x01;

	public static final int FLAG_MENU_CODICI = 0x0008;
	public static final int FLAG_CAMBIO_PIN = 0x0020;
	
	/**
	 * Holds 0xFF until a constructor or a decoded reply sets it.
	 */
	private byte SUB_CODE = (byte) 0xFF;
	private short TOKEN = 0x00;
	private short AREAS = 0x00;
	/**
	 * getAuthFlags returns this array itself, so a caller that writes into it changes the packet's
	 * state.
	 */
	private byte[] AUTH_FLAGS = new byte[8];
	
	
	public RemoteComLogin()
    {
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());
		setCmdCode((byte) 0x02); 
		setPayload(null);
    }
    
    public RemoteComLogin(int user_pwd)
    {
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());
		setCmdCode((byte) 0x02); 
		// The user code is sent low byte first, followed by 0x01 as byte 4, which matches
		// USER_LOGIN.
		byte tmp[] = new byte[5];
		tmp[0] = (byte) (user_pwd & 0xFF);
		tmp[1] = (byte) ((user_pwd >> 8) & 0xFF);
		tmp[2] = (byte) ((user_pwd >> 16) & 0xFF);
		tmp[3] = (byte) ((user_pwd >> 24) & 0xFF);
		tmp[4] = 0x01;
		setPayload(tmp);
		SUB_CODE = USER_LOGIN;
    }
    
    /**
     * Only pwd[0] and pwd[1] are read, so pwd must have at least two elements; bytes 2 to 4 are
     * zero, which matches DEVICE_LOGIN in byte 4.
     */
    public RemoteComLogin(byte[] pwd)
    {
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());
		setCmdCode((byte) 0x02); 
		byte tmp[] = new byte[5];
		tmp[0] = pwd[0];
		tmp[1] = pwd[1];
		tmp[2] = 0;
		tmp[3] = 0;
		tmp[4] = 0;
		setPayload(tmp);
		SUB_CODE = DEVICE_LOGIN;
    }
	
	@Override
	public boolean decodePayload() 
	{
		boolean ret = true;

		if((this.PAYLOAD != null) && (this.PAYLOAD.length >= 1))
		{
			SUB_CODE = PAYLOAD[0];
			// A user-login reply needs at least 12 bytes. Any other sub code returns true with
			// only SUB_CODE read.
			if((SUB_CODE == USER_LOGIN) && (this.PAYLOAD.length < 12))
			{
				ret = false;
			}
			else if(SUB_CODE == USER_LOGIN)
			{
				TOKEN = PAYLOAD[2];
				TOKEN = (short) (TOKEN << 8);
				TOKEN = (short) (TOKEN & 0xFF00);
				// The token is built from bytes 1 and 2 low byte first, with the low byte masked
				// so that 0x80 or above cannot spill into the high byte.
				TOKEN |= (short) (PAYLOAD[1] & 0xFF);
				Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] USER LOGIN: TOKEN read");
				
				AUTH_FLAGS[0] = PAYLOAD[3];
				AUTH_FLAGS[1] = PAYLOAD[4];
				AUTH_FLAGS[2] = PAYLOAD[5];
				AUTH_FLAGS[3] = PAYLOAD[6];
				AUTH_FLAGS[4] = PAYLOAD[7];
				AUTH_FLAGS[5] = PAYLOAD[8];
				AUTH_FLAGS[6] = PAYLOAD[9];
				AUTH_FLAGS[7] = PAYLOAD[10];
				
				// The area count is signed, so a byte of 0x80 or above copies no area bytes. The
				// loop copies at most 2 bytes and never reads past the payload: with num=1 only
				// PAYLOAD[12] is taken and tmp[1] stays 0.
				int num = PAYLOAD[11];
				byte[] tmp = new byte[2];
				tmp[1] = 0;
				tmp[0] = 0;
				for (int index = 0; (index < num) && (index < tmp.length) && (index + 12 < PAYLOAD.length); index ++)
					tmp[index] = PAYLOAD[index + 12];
				AREAS = AppSecUtils.toShort(tmp);
				Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] USER LOGIN: AREAS read: " + AREAS);
			}
		}
		else
		{
			ret = false;
		}
		return ret;
	}
	
	public short getToken()
	{
		return this.TOKEN;
	}
	
	public short getAuthAreas()
	{
		return AREAS; 
	}
	
	public byte getSubCode()
	{
		return SUB_CODE;
	}
	
	public byte[] getAuthFlags()
	{
		return AUTH_FLAGS;
	}
}

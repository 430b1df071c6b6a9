/*
 * Builds logout packets with command code 0x03 and no payload. Decoding reads nothing from the
 * payload; it only logs the header's random code and command code, then returns true.
 */
package com.quanenix.sec.remotecom.packets;

import android.util.Log;

import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.remotecom.RemoteComDecodingItf;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

public class RemoteComLogout extends RemoteComPacket implements RemoteComDecodingItf
{
	/**
	 * Exposes the inherited RANDOM_CODE, which this class never sets itself.
	 */
	public int getRandomCode()
	{
		return this.RANDOM_CODE;
	}


	public RemoteComLogout()
    {
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());
		setCmdCode((byte) 0x03); 
		setPayload(null);
    }
    
    /**
     * Passes the given token where the no-argument constructor passes the device password.
     */
    public RemoteComLogout(int token)
    {
		super(UiUnitSettings.getUnitDeviceId(), token);
		setCmdCode((byte) 0x03); 
		setPayload(null);
    }
	
	@Override
	public boolean decodePayload() 
	{
		Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] decodePayload specific impl: LOGOUT - RND:0x" + AppSecUtils.toHex(this.RANDOM_CODE) + " CMD:0x" + AppSecUtils.toHex(this.CMD_CODE)); 

		return true;
	}
}

/*
 * Builds a day-time request packet with command code 0x10 and decodes the unit's reply into a sub
 * command byte and a 32-bit time value. The constructor fills the outgoing payload, and
 * decodePayload later overwrites the fields that the getters return.
 */
package com.quanenix.sec.remotecom.packets;

import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.remotecom.RemoteComDecodingItf;
import com.quanenix.sec.support.AppSecUtils;

public class RemoteComDayTime extends RemoteComPacket implements RemoteComDecodingItf
{
	//SUB_CODES
	public static final byte UTC_TIME = 0;
	public static final byte LOCAL_TIME = 1;
	
	private byte SUB_CMD = (byte) 0x00;
	private int DAYTIME = 0;


	protected RemoteComDayTime()
	{
	
	}

	public RemoteComDayTime(byte parid, int token)
	{
		super(UiUnitSettings.getUnitDeviceId(), token);

		setCmdCode((byte) 0x10);		 //DEC 16
		// The request payload is 8 bytes long; only byte 0 carries the sub command (UTC_TIME or
		// LOCAL_TIME) and the other seven stay zero.
		byte tmp[] = new byte[8];					
		tmp[0] = parid;			                 //SUB COMMAND
 		setPayload(tmp);
	}

	@Override
	public boolean decodePayload() 
	{
		boolean ret = true;
		// A reply shorter than 5 bytes returns false and leaves SUB_CMD and DAYTIME at their
		// previous values.
		if((this.PAYLOAD != null) && (this.PAYLOAD.length >= 5))
		{
			SUB_CMD = PAYLOAD[0];
			byte tmpInt[] = new byte[4];			
			tmpInt[0] = PAYLOAD[1];
			tmpInt[1] = PAYLOAD[2];
			tmpInt[2] = PAYLOAD[3];
			tmpInt[3] = PAYLOAD[4];
			DAYTIME = AppSecUtils.toInt(tmpInt);
		}		
		else ret = false;	
		return ret;
	}
	
	public byte getSubCmd()
    {
        return SUB_CMD;
    }
	
	public int getUtcDayTime()
    {
        return DAYTIME;
    }
}

/*
 * Builds and decodes packets with command code 0x16 that request and carry images captured by a
 * unit. Three constructors prepare requests, and decodePayload parses a reply by sub command into
 * the zone, time, picture-count, size and image-data fields that the getters expose. The payload
 * layout depends on the DB version held in UiUnitSettings: at DB_VERSION_26 or later an agent byte
 * follows the sub command and shifts every later field by one. The version is read again on each
 * call, so the encoding and decoding code must agree on the same setting.
 */
package com.quanenix.sec.remotecom.packets;

import android.util.Log;

import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComDecodingItf;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

public class RemoteComGrab extends RemoteComPacket implements RemoteComDecodingItf
{

	/**
	 * Only sub commands 0x07 to 0x0A have decode branches; a reply carrying
	 * CMD_ETH_TRANSFER_IMAGES falls into the unknown case and decodes to false.
	 */
	public static final byte CMD_ETH_TRANSFER_IMAGES  	= (byte) 0x06;
	public static final byte CMD_ETH_INFO_IMAGES  		= (byte) 0x07;
	public static final byte CMD_ETH_IMAGES  				= (byte) 0x08;
	public static final byte CMD_ETH_GRAB_CHECK_IMAGES  	= (byte) 0x09;
	public static final byte CMD_ETH_GRAB_FOUND_IMAGES  	= (byte) 0x0A;
	
	private byte SUBCOMMAND = 0x00;
	private byte AGENT = 0x00;
	private short ZONE_ID = 0x00;
	private int TIME = 0x00;
	/**
	 * Starts at 0xFF and keeps that value until a found-images or info-images reply is decoded.
	 */
	private byte PICTURES = (byte) 0xFF;
	private short PICTURE_1_DIM = 0;
	private short PICTURE_2_DIM = 0;
	private short PICTURE_3_DIM = 0;
	private short PICTURE_4_DIM = 0;
	
	private byte PICTURE_NUMBER = 0;
	private short PICTURE_DIM = 0;
	/**
	 * Filled from a CMD_ETH_IMAGES reply and only handed out through getImgOffset; nothing in this
	 * class uses it to place data.
	 */
	private short IMG_PAYLOAD_OFFSET = 0;
	private short PAYLOAD_DIM = 0;
	
	/**
	 * Stays null until a CMD_ETH_IMAGES reply decodes; getPayload returns this array, not the raw
	 * PAYLOAD.
	 */
	private byte[] IMAGE_PAYLOAD = null;
	
	/**
	 * Sets no payload and passes 0 as the second superclass argument, where the other constructors
	 * pass the device password.
	 */
	public RemoteComGrab()
	{
		super(UiUnitSettings.getUnitDeviceId(), 0x0000);
		setCmdCode((byte) 0x16);
		setPayload(null);
	}
	
	/**
	 * Sends a one-byte payload holding only the sub command, and stamps agent type 0x22, agent id,
	 * packet id and error into the inherited header fields.
	 */
	public RemoteComGrab(byte sub_cmd, byte palip_id, byte pkt_id, byte err)
	{
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());

		setCmdCode((byte) 0x16);		 //GRAB 0x16
		byte tmp[] = new byte[1];					
		SUBCOMMAND = sub_cmd;
		tmp[0] = sub_cmd;	//SUB COMMAND GRAB
		setPayload(tmp);

		this.AGENT_TYPE = 0x22;
		this.AGENT_ID = palip_id;
		this.PKT_ID = pkt_id;
		this.CMD_ERROR = err;
	}
	
	public RemoteComGrab(byte sub_cmd, byte palip_id, short zone_id, int time, byte agent)
    {
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());

		setCmdCode((byte) 0x16);		 //GRAB 0x16
		// units with DB version 26 or later carry an agent byte after the sub command
		int offset = 0;
		if (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)
				offset = 1;
		// Worked example: for zone 0x0102 and time 0x0A0B0C0D at offset 1, the 8 bytes are sub,
		// agent, 02 01, 0D 0C 0B 0A, written low byte first.
		byte tmp[] = new byte[7+offset];					
		SUBCOMMAND = sub_cmd;
		tmp[0] = sub_cmd;	//SUB COMMAND GRAB
		if (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)
			tmp[1] = agent;
		tmp[1+offset] = (byte) (zone_id & 0xFF);
		tmp[2+offset] = (byte) ((zone_id >> 8) & 0xFF);	
		tmp[3+offset] = (byte) (time & 0xFF);
		tmp[4+offset] = (byte) ((time >> 8) & 0xFF);
		tmp[5+offset] = (byte) ((time >> 16) & 0xFF);
		tmp[6+offset] = (byte) ((time >> 24) & 0xFF);
		setPayload(tmp);
		AGENT_TYPE = 0x22;
		AGENT_ID = palip_id;
		
		// This is the only constructor that sets FLAGS, and it stores zone and time so the getters
		// return the requested values before any decode.
		this.FLAGS = (byte) 0xC0;
		this.ZONE_ID = zone_id;
		this.TIME = time;
    }
	
	public byte getSubCMD()
    {
        return SUBCOMMAND;
    }
	
	public byte getAgent()
    {
        return AGENT;
    }
	
	public short getZoneID()
    {
        return ZONE_ID;
    }
	
	public int getTime()
    {
        return TIME;
    }
	
	public byte getPictures()
    {
        return PICTURES;
    }
	
	public short getPicture1()
    {
        return PICTURE_1_DIM;
    }
	
	public short getPicture2()
    {
        return PICTURE_2_DIM;
    }
	
	public short getPicture3()
    {
        return PICTURE_3_DIM;
    }
	
	public short getPicture4()
    {
        return PICTURE_4_DIM;
    }
    
    public byte getImgNum()
    {
        return PICTURE_NUMBER;
    }
	
	public short getImgDim()
    {
        return PICTURE_DIM;
    }
	
	public short getImgOffset()
    {
        return IMG_PAYLOAD_OFFSET;
    }
	
	public short getPayloadDim()
    {
        return PAYLOAD_DIM;
    }
	
	public byte[] getPayload()
    {
        return IMAGE_PAYLOAD;     
    }
	
	@Override
	public boolean decodePayload() 
	{
		boolean ret = true;
		int offset = 0;
		if (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)
			offset = 1;
		// A null or empty payload returns false before any field is touched.
		if ((PAYLOAD == null) || (PAYLOAD.length < 1))
			return false;
		SUBCOMMAND = PAYLOAD[0];
		// Each sub command has a minimum length: found needs 8+offset bytes, info 16+offset,
		// images 14+offset, and check only the sub command. For example, info at DB_VERSION_26
		// needs 17 bytes because it reads up to index 16.
		int minLength = 1;
		if (SUBCOMMAND == CMD_ETH_GRAB_FOUND_IMAGES)
			minLength = 8 + offset;
		else if (SUBCOMMAND == CMD_ETH_INFO_IMAGES)
			minLength = 16 + offset;
		else if (SUBCOMMAND == CMD_ETH_IMAGES)
			minLength = 14 + offset;
		// A reply that is too short returns false after SUBCOMMAND has been overwritten but before
		// any other field changes.
		if (PAYLOAD.length < minLength)
			return false;
		if( SUBCOMMAND == CMD_ETH_GRAB_FOUND_IMAGES)
		{
			if (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)
				AGENT = PAYLOAD[1];

			byte tmpInt[] = new byte[4];
			byte tmpShort[] = new byte[2];
			// The zone occupies 2 bytes and the time 4 bytes, and this layout is shared by all
			// three data-carrying sub commands.
			tmpShort[0] = PAYLOAD[1+offset];
			tmpShort[1] = PAYLOAD[2+offset];
			ZONE_ID = AppSecUtils.toShort(tmpShort);
			tmpInt[0] = PAYLOAD[3+offset];
			tmpInt[1] = PAYLOAD[4+offset];
			tmpInt[2] = PAYLOAD[5+offset];
			tmpInt[3] = PAYLOAD[6+offset];
			TIME = AppSecUtils.toInt(tmpInt);
			PICTURES = PAYLOAD[7+offset];
		}
		else if( SUBCOMMAND == CMD_ETH_INFO_IMAGES)
		{
			if (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)
				AGENT = PAYLOAD[1];
			byte tmpInt[] = new byte[4];
			byte tmpShort[] = new byte[2];
			tmpShort[0] = PAYLOAD[1+offset];
			tmpShort[1] = PAYLOAD[2+offset];
			ZONE_ID = AppSecUtils.toShort(tmpShort);
			tmpInt[0] = PAYLOAD[3+offset];
			tmpInt[1] = PAYLOAD[4+offset];
			tmpInt[2] = PAYLOAD[5+offset];
			tmpInt[3] = PAYLOAD[6+offset];
			TIME = AppSecUtils.toInt(tmpInt);
			PICTURES = PAYLOAD[7+offset];
			// The four picture sizes follow as consecutive 16-bit values at offsets 8 to 15 past
			// the agent shift.
			tmpShort[0] = PAYLOAD[8+offset];
			tmpShort[1] = PAYLOAD[9+offset];
			PICTURE_1_DIM = AppSecUtils.toShort(tmpShort);
			tmpShort[0] = PAYLOAD[10+offset];
			tmpShort[1] = PAYLOAD[11+offset];
			PICTURE_2_DIM = AppSecUtils.toShort(tmpShort);
			tmpShort[0] = PAYLOAD[12+offset];
			tmpShort[1] = PAYLOAD[13+offset];
			PICTURE_3_DIM = AppSecUtils.toShort(tmpShort);
			tmpShort[0] = PAYLOAD[14+offset];
			tmpShort[1] = PAYLOAD[15+offset];
			PICTURE_4_DIM = AppSecUtils.toShort(tmpShort);
			
		}
		else if( SUBCOMMAND == CMD_ETH_IMAGES)	
		{
			if (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)
				AGENT = PAYLOAD[1];
			byte tmpInt[] = new byte[4];
			byte tmpShort[] = new byte[2];
			tmpShort[0] = PAYLOAD[1+offset];
			tmpShort[1] = PAYLOAD[2+offset];
			ZONE_ID = AppSecUtils.toShort(tmpShort);
			tmpInt[0] = PAYLOAD[3+offset];
			tmpInt[1] = PAYLOAD[4+offset];
			tmpInt[2] = PAYLOAD[5+offset];
			tmpInt[3] = PAYLOAD[6+offset];
			TIME = AppSecUtils.toInt(tmpInt);
			PICTURE_NUMBER = PAYLOAD[7+offset];
			// Only the low four bits are kept, so a raw 0x23 gives picture number 3.
			PICTURE_NUMBER &= 0x0F;
			tmpShort[0] = PAYLOAD[8+offset];
			tmpShort[1] = PAYLOAD[9+offset];
			PICTURE_DIM = AppSecUtils.toShort(tmpShort);
			tmpShort[0] = PAYLOAD[10+offset];
			tmpShort[1] = PAYLOAD[11+offset];
			IMG_PAYLOAD_OFFSET = AppSecUtils.toShort(tmpShort);
			tmpShort[0] = PAYLOAD[12+offset];
			tmpShort[1] = PAYLOAD[13+offset];
			PAYLOAD_DIM = AppSecUtils.toShort(tmpShort);
			
			// A negative size, or one larger than the bytes after the 14+offset header, returns
			// false and leaves IMAGE_PAYLOAD as it was. For example, a 100-byte reply at
			// DB_VERSION_26 holds at most 85 image bytes.
			if ((PAYLOAD_DIM < 0) || (PAYLOAD.length - 14 - offset < PAYLOAD_DIM))
				return false;
			IMAGE_PAYLOAD = new byte[PAYLOAD_DIM];
			// A short loop index is enough here because PAYLOAD_DIM has already been shown to be
			// between 0 and 32767.
			for (short index = 0; index < PAYLOAD_DIM; index ++)
			{
				IMAGE_PAYLOAD[index] = PAYLOAD[index + 14 + offset];
			}
			
		}
		else if( SUBCOMMAND == CMD_ETH_GRAB_CHECK_IMAGES)	
		{
			// A check reply carries no data fields; it only logs the header error and still
			// returns true.
			Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] CHECK GRAB IMAGES sub_command - WITH ERR:" + this.CMD_ERROR);
		}
		else
		{
			Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] Unknown GRAB sub_command - err:" + this.CMD_ERROR);
			ret = false;
		}
		return ret;
	}
}

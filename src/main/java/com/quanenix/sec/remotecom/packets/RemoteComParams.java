/*
 * Builds parameter read requests (command code 10) and write requests (command code 11) for the
 * unit, and decodes the reply payload into table, row, parameter and value fields. Each
 * constructor lays out the same 8-byte header: table id, a zero byte, a two-byte row or key,
 * parameter id, read type and a two-byte value length. Parameters are named by the three-byte
 * descriptors below, and decodePayload reads the reply back with that same layout. The camera-info
 * parameter adds four extra header bytes before its value.
 */
package com.quanenix.sec.remotecom.packets;

import android.util.Log;

import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.remotecom.RemoteComDecodingItf;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

public class RemoteComParams extends RemoteComPacket implements RemoteComDecodingItf
{
	/**
	 * decodePayload only tests getCmdError against 0x00 and logs any other value; these status
	 * names are not referenced in this class.
	 */
	public static final byte SSS_OK = (byte) 0x00;
	public static final byte SSS_MALFORMED = (byte) 0xff;							// -1
	public static final byte SSS_TABLE_TYPE_NOT_EXISTS = (byte) 0x01;
	public static final byte SSS_TABLE_ID_NOT_EXISTS = (byte) 0x02;
	public static final byte SSS_PARAMETER_ID_NOT_EXISTS = (byte) 0x03;
	public static final byte SSS_STR_DESC_INDEX_OUT_OF_BOUNDS = (byte) 0x04;
	public static final byte SSS_GSM_COMMAND_INDEX_OUT_OF_BOUNDS = (byte) 0x05;
	public static final byte SSS_USER_NOT_AUTORIZED = (byte) 0x0A;					//	10
	
	// Camere table
	public static final byte CAM_DESC = (byte) 0x00;
	public static final byte CAM_AREA = (byte) 0x01;
	public static final byte CAM_USER = (byte) 0x02;
	public static final byte CAM_PWD = (byte) 0x03;
	public static final byte CAM_HOST = (byte) 0x04;
	public static final byte CAM_STREAM1 = (byte) 0x05;
	public static final byte CAM_STREAM2 = (byte) 0x06;
	public static final byte CAM_RTSP = (byte) 0x07;
	
	// Port table
	public static final byte PORT_TABLE = (byte) 0x17;
	
	
	/**
	 * Each descriptor is {table id, parameter id, read type}. Constructors copy element 0 to
	 * payload byte 0, element 1 to byte 4 and element 2 to byte 5, so every array passed as parid
	 * needs at least three bytes.
	 */
	public static final byte[] IPADDR = { 0x24, 0x01, (byte) 0xC0 };
	public static final byte[] VIPADDR = { 0x24, 0x0C, (byte) 0xC0 };
	public static final byte[] CAM_NUM = { 0x24, 0x05, (byte) 0xC0 };
	public static final byte[] PALIP_STATE = { 0x24, 0x0A, (byte) 0xC0 };
	/**
	 * Its parameter id 0x14 is what switches decodePayload to the extended 12-byte header with
	 * camera id and info type.
	 */
	public static final byte[] CAM_INFO = { 0x24, 0x14, (byte) 0x00 };
	public static final byte[] CAM_FPS = { 0x24, 0x16, (byte) 0xC0 };
	public static final byte[] APP_KEYF1 = { 0x2A, 0x0C, (byte) 0xC0 };
	public static final byte[] APP_KEYF2 = { 0x2A, 0x0D, (byte) 0xC0 };
	public static final byte[] APP_KEYF3 = { 0x2A, 0x0E, (byte) 0xC0 };
	public static final byte[] APP_KEYF4 = { 0x2A, 0x0F, (byte) 0xC0 };
	public static final byte[] APP_KEYF5 = { 0x2A, 0x17, (byte) 0xC0 };
	public static final byte[] APP_KEYF6 = { 0x2A, 0x18, (byte) 0xC0 };
	public static final byte[] APP_KEYF7 = { 0x2A, 0x19, (byte) 0xC0 };
	public static final byte[] APP_KEYF8 = { 0x2A, 0x1A, (byte) 0xC0 };
	public static final byte[] APP_VIPADDR = { 0x2A, 0x10, (byte) 0xC0 };
	public static final byte[] APP_TIMEOUT = { 0x2A, 0x12, (byte) 0xC0 };
	public static final byte[] APP_NORMA = { 0x2A, 0x16, (byte) 0xC0 };
	public static final byte[] APP_APP_DESC = { 0x2A, 0x00, (byte) 0xC0 };

	// Scene table
	public static final byte[] APP_NUM_SCENA = { 0x0E, 0x00, (byte) 0xA0 };
	public static final byte[] APP_SCENA_DESC = { 0x0E, 0x00, (byte) 0xC0 };
	
	// Areee table
	public static final byte[] APP_NUM_AREE = { 0x01, 0x00, (byte) 0xA0 };
	public static final byte[] APP_DESC_AREE = { 0x01, 0x00, (byte) 0xC0 };
	
	// Alarm Uscite table
	public static final byte[] APP_NUM_USCITE = { 0x1A, 0x00, (byte) 0xA0 };
	public static final byte[] APP_DESC_USCITE = { 0x1A, 0x00, (byte) 0xC0 };

	// Alarm Radio Zone table
	public static final byte[] APP_NUM_RADIO = { 0x27, 0x00, (byte) 0xA0 };
	public static final byte[] APP_DESC_RADIO = { 0x27, 0x00, (byte) 0xC0 };
	
	// Port Table
	public static final byte[] APP_HTTP_PORT = { 0x17, 0x06, (byte) 0xC0 };
	public static final byte[] APP_TCP_PORT = { 0x17, 0x09, (byte) 0xC0 };

	// Chiavi table
	public static final byte[] APP_NUM_CHIAVI = { 0x0F, 0x00, (byte) 0xA0 };
	public static final byte[] CHIAVI_DESCR = { 0x0F, 0x00, (byte) 0xC0 };
	public static final byte[] CHIAVI_UTENTE = { 0x0F, 0x02, (byte) 0xC0 };
	public static final byte[] CHIAVI_STATUS = { 0x0F, 0x03, (byte) 0xC0 };
	public static final byte[] CHIAVI_COLORE = { 0x0F, 0x04, (byte) 0xC0 };

	// Utenti table
	public static final byte[] APP_NUM_UTENTI = { 0x06, 0x00, (byte) 0xA0 };
	public static final byte[] UTENTI_DESC = { 0x06, 0x00, (byte) 0xC0 };
	public static final byte[] UTENTI_ID = { 0x06, 0x01, (byte) 0xC0 }; 
	
	// Genera token PUSH
	public static final byte[] PROFILE_ID = { 0x2A, 0x1B, (byte) 0xC0 }; 
	public static final byte[] BUNDLE_ID = { 0x2A, 0x1C, (byte) 0xC0 }; 
	public static final byte[] DEV_TOKEN = { 0x2A, 0x1D, (byte) 0xC0 }; 	
	
	
	/**
	 * -1 until a reply has been decoded; the other fields keep their zero or null defaults
	 * likewise.
	 */
	private short ROW_NUM = (short)-1;
	private byte TABLE_ID = (byte) 0x00;
	private byte PARAM_ID = (byte) 0x00;	
	private byte READ_TYPE = (byte) 0x00;
	private byte CAM_ID = (byte) 0x00;
	private byte INFO_TYPE = (byte) 0x00;
	private byte[] VAL = null;
	
	public RemoteComParams()
	{
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());
		
		// Setto il comando
		setCmdCode((byte) 10);
		
		// Aggiungo il Payload
		setPayload(null);
	}
	
	// READ PARAMETER (BY TABLE ID)
	public RemoteComParams(byte palip, byte[] parid)
	{
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());
		
		// Setto il comando
		setCmdCode((byte) 10);
		
		// Aggiungo il Payload
		byte[] payload = { parid[0], 0, palip, 0, parid[1], parid[2], (byte) 0x00, 0 };
		setPayload(payload);
	}
	
	// READ PARAMETER (BY TABLE ID + ROW ID)
	public RemoteComParams(byte palip, byte[] parid, byte camid, byte req_type)
	{
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());
		
		// Setto il comando
		setCmdCode((byte) 10);
		
		// Aggiungo il Payload
		byte[] payload = { parid[0], 0, palip, 0, parid[1], parid[2], camid, 0, req_type, (byte)0xC0, 0x00, 0x00 };
		setPayload(payload);
	}
	
	// WRITE PARAMETER
	public RemoteComParams(int token, short key, byte[] parid, byte[] val)
	{
		super(UiUnitSettings.getUnitDeviceId(), token);
		
		// Setto il comando
		setCmdCode((byte) 11);

		// Aggiungo il Payload
		short val_length = (short)val.length;
		// Header plus value. For example, a 300-byte val gives a 308-byte payload with byte 6 =
		// 0x2C and byte 7 = 0x01, low byte first.
		byte[] payload = new byte[val_length + 8];
		payload[0] = parid[0];
		payload[1] = 0;
		// The key takes the row slot, low byte first; the token passed to the superclass replaces
		// the stored device password.
		payload[2] = (byte)(key & 0xFF);
		payload[3] = (byte)((key >> 8) & 0xFF);
		payload[4] = parid[1];
		payload[5] = parid[2];
		payload[6] = (byte)(val_length & 0xFF);
		payload[7] = (byte)((val_length >> 8) & 0xFF);
		
		int i;
		for (i = 0; i < val_length; i++)
		{
			payload[i + 8] = val[i];
		}
		
		setPayload(payload);
	}
	
	// READ PARAMETER TABLE BY PARAM_ID and ROW_ID
	public RemoteComParams(int token, byte[] parid, int info_id)
	{
		super(UiUnitSettings.getUnitDeviceId(), token);
		
		// Setto il comando
		setCmdCode((byte) 10);

		// Aggiungo il Payload
		byte[] payload = { parid[0], 0, (byte)info_id, 0, parid[1], parid[2], 0, 0 };
		setPayload(payload);
	}
	
	// READ PARAMETER TABLE BY TABLE_ID
	public RemoteComParams(byte[] parid)
	{
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());
		
		// Setto il comando
		setCmdCode((byte) 10);

		// Aggiungo il Payload
		byte[] payload = new byte[8];
		payload[0] = parid[0];
		payload[1] = 0;
		// The port table is addressed at row 0, and every other table at the unit's own device id.
		if (parid[0] == PORT_TABLE) payload[2] = 0;
		else payload[2] = UiUnitSettings.getUnitDeviceId();
		payload[3] = 0;
		payload[4] = parid[1];
		payload[5] = parid[2];
		payload[6] = 0;
		payload[7] = 0;
		setPayload(payload);
	}
	
	// READ PARAMETER TABLE
	public RemoteComParams(byte[] parid, short scena_id)
	{
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());
		
		// Setto il comando
		setCmdCode((byte) 10);

		// Aggiungo il Payload
		byte[] payload = { parid[0], 0, (byte)(scena_id & 0xFF), (byte)((scena_id >> 8) & 0xFF), parid[1], parid[2], 0, 0 };
		setPayload(payload);
	}
	
	public boolean decodePayload()
	{
		boolean result = true;
		
		// Six bytes are the minimum to read table, row, parameter and read type; a shorter or null
		// payload fails.
		if (PAYLOAD==null || PAYLOAD.length<6) 
		{
			result = false;
		}		
		else
		{
			TABLE_ID = PAYLOAD[0];
			
			byte[] tmp_aux = new byte[2];
			tmp_aux[0] = PAYLOAD[2];
			tmp_aux[1] = PAYLOAD[3];			
			ROW_NUM = AppSecUtils.toShort(tmp_aux);
			
			PARAM_ID = PAYLOAD[4];
			READ_TYPE = PAYLOAD[5];
			
			// The value length is taken from bytes 10-11 only when the reply has no error and
			// names the camera-info parameter.
			if (getCmdError()==(byte)0x00 && PARAM_ID==RemoteComParams.CAM_INFO[1])
			{
				if (PAYLOAD.length < 12)
				{
					return false;
				}
				
				CAM_ID = PAYLOAD[6];
				INFO_TYPE = PAYLOAD[8];
				
				// Cerco la lunghezza in bytes del val
				byte[] tmp = new byte[2];
				tmp[0] = PAYLOAD[10];
				tmp[1] = PAYLOAD[11];
				
				short num_byte = AppSecUtils.toShort(tmp);
				
				// The length is a signed short, so a length with its top bit set comes back
				// negative and is rejected, as is one longer than the bytes actually present.
				if (num_byte < 0 || PAYLOAD.length < 12 + num_byte)
				{
					return false;
				}
				
				VAL = new byte[num_byte];
				for (int index=0; index<num_byte; index++)
				{
					VAL[index] = PAYLOAD[index + 12];
				}
			}
			else if (getCmdError()==(byte)0x00 && PARAM_ID!=RemoteComParams.CAM_INFO[1])
			{
				// The ordinary reply carries its value length in bytes 6-7 and the value from byte
				// 8.
				if (PAYLOAD.length < 8)
				{
					return false;
				}
				
				// Cerco la lunghezza in bytes del val
				byte[] tmp = new byte[2];
				tmp[0] = PAYLOAD[6];
				tmp[1] = PAYLOAD[7];
				
				short num_byte = AppSecUtils.toShort(tmp);
				
				if (num_byte < 0 || PAYLOAD.length < 8 + num_byte)
				{
					return false;
				}
					
				VAL = new byte[num_byte];
				for (int index=0; index<num_byte; index++)
				{
					VAL[index] = PAYLOAD[index + 8];
				}
			}			
			else
			{
				// An error reply still returns true, with only the header fields updated and VAL
				// left as before.
				Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] decodePayload error: "+getCmdError());
			}
		}
		
		return result;
	}
	
	public short getRowNum()
	{
		return ROW_NUM;
	}
	
	public byte getTableId()
	{
		return TABLE_ID;
	}
	
	public byte getParamId()
	{
		return PARAM_ID;
	}
	
	
	public byte getParamReadTypeId()
	{
		return READ_TYPE;
	}
	
	public byte getCamId()
	{
		return CAM_ID;
	}
	
	public byte getInfoTypeId()
	{
		return INFO_TYPE;
	}
	
	public byte[] getParamValue()
	{
		// Returns the internal array itself; it is null until a successful decode has filled it.
		return VAL;
	}
	
}

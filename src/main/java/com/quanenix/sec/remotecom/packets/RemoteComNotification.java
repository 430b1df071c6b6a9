/*
 * Parses the notification packet (command code 9) that a unit sends, and builds the one-byte ACK
 * reply. decodePayload branches on the first payload byte into the fields of a raised
 * notification, an area reset or an ACK. Callers then read those fields through the getters, clear
 * areas with resetAreas and poll timerExpired against the persistence time. The server lookups
 * match REF_SERVER_ID against every unit in UiSettings' setting database by its four trimmed id
 * bytes.
 */
package com.quanenix.sec.remotecom.packets;

import android.util.Log;

import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComDecodingItf;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class RemoteComNotification extends RemoteComPacket implements RemoteComDecodingItf
{
	// Operazioni sulle notifiche
	public static final byte INVIA_NOTIFICA = (byte) 0;
	public static final byte RESET_NOTIFICA = (byte) 1;
	public static final byte ACK_NOTIFICA = (byte) 2;	
	
	public boolean SHOWN_DIALOG = false;
	
	// Per il timer
	private long raise_time = 0;
	
	/**
	 * Starts as the current server id read at construction; setRefServerId overrides it, and every
	 * lookup below compares through AppSecUtils.getTrimmedServerId.
	 */
	private long REF_SERVER_ID = UiUnitSettings.getServerId();
	
	// Header
	private byte SUB_CMD = (byte) -1;
	
	// Payload INVIA_NOTIFICA
	private  int AREAS = 0xFF000000;
	/**
	 * Persistence in seconds, read as unsigned; the value -1 (0xFFFF), written by timerReset,
	 * means the notification never times out.
	 */
	private  short PERSIST = 0x1e00;
	private  byte PALIP_AGENT = (byte) 0xFF;
	private  byte PALIP = (byte) 0xFF;
	private  byte CAMERAS = (byte) 0;
	private  byte ZONE_AGENT = 0;
	private  short ZONE_ID = 0;
	private  byte EVENT_TYPE = 0;
	private  int TIME = 0;
	private  byte LENGTH = 0;
	private  String TXT = "";
	
	// Payload RESET_NOTIFICA
	// Il campo AREAS è dichiarato sopra
		
	// Campo interno
	private boolean hidden = true;
	
	/**
	 * Leaves the payload null so decodePayload can be fed a received packet; until then every
	 * field keeps the default shown above.
	 */
	public RemoteComNotification()
	{
		super(UiUnitSettings.getUnitDeviceId(), 0);
		
		// Setto il comando
		setCmdCode((byte) 9);

		// Aggiungo il Payload
		setPayload(null);
	}
	
	/**
	 * Reply packet whose payload is only the ACK_NOTIFICA sub-command byte, sent with the given
	 * password.
	 */
	public RemoteComNotification(int pwd)
	{
		super(UiUnitSettings.getUnitDeviceId(), pwd);
		
		// Setto il comando
		setCmdCode((byte) 9);

		// Aggiungo il Payload
		byte[] tmp = { ACK_NOTIFICA };
		setPayload(tmp);
	}
	
	public int getNotificationId()
	{
		// The cast keeps only the low 32 bits of the millisecond timestamp stamped by
		// decodePayload, so the id is 0 until a notification has been decoded.
		return (int) (raise_time & 0xFFFFFFFF);
	}
	
	public void setRefServerId(int id)
	{	
		REF_SERVER_ID = id;
	}
	
	public void setRefServerId(String id)
	{
		try
		{
			// The id is parsed as hexadecimal and shifted one byte left; for example "1A2B"
			// becomes 0x1A2B00. Any parse failure, including null, leaves 0.
			REF_SERVER_ID = (Long.parseLong(id, 16)) << 8;
		}
		catch(Exception ex)
		{
			REF_SERVER_ID = 0;
		}
	}
	
	public boolean isCurrentServer()
	{
		byte[] tmpRef = AppSecUtils.getTrimmedServerId(REF_SERVER_ID);
		byte[] tmpSvr = AppSecUtils.getTrimmedServerId(UiUnitSettings.getServerId());
		
		// A match needs both trimmed ids to be exactly four bytes long; any other length counts as
		// a different server.
		return tmpRef.length==4 && tmpSvr.length==4 && tmpRef[0]==tmpSvr[0] && tmpRef[1]==tmpSvr[1] && tmpRef[2]==tmpSvr[2] && tmpRef[3]==tmpSvr[3];
	}
	
	public String getServerName()
	{
		byte[] tmpRef = AppSecUtils.getTrimmedServerId(REF_SERVER_ID);
	
		// Linear scan where the first unit whose trimmed id equals the reference wins; with no
		// match the result is an empty string.
		Vector<UnitSettingElement> units = UiSettings.getSettingDb().getAllUnits();
		if (units.size()>=1)
		{
			for (int index=0; index<units.size(); index++)
			{
				byte[] tmpSvr = AppSecUtils.getTrimmedServerId(units.elementAt(index)._ID);
				if (tmpRef.length==4 && tmpSvr.length==4 && tmpRef[0]==tmpSvr[0] && tmpRef[1]==tmpSvr[1] && tmpRef[2]==tmpSvr[2] && tmpRef[3]==tmpSvr[3])
				{
					return units.elementAt(index).name;
				}	
			}
		}
		return "";
	}
	
	public boolean isNotificationHidden()
	{
		byte[] tmpRef = AppSecUtils.getTrimmedServerId(REF_SERVER_ID);
	
		Vector<UnitSettingElement> units = UiSettings.getSettingDb().getAllUnits();
		if (units.size()>=1)
		{
			for (int index=0; index<units.size(); index++)
			{
				byte[] tmpSvr = AppSecUtils.getTrimmedServerId(units.elementAt(index)._ID);
				if (tmpRef.length==4 && tmpSvr.length==4 && tmpRef[0]==tmpSvr[0] && tmpRef[1]==tmpSvr[1] && tmpRef[2]==tmpSvr[2] && tmpRef[3]==tmpSvr[3])
				{
					// Inverts the unit's showNotifs setting; a server not found in the database
					// reports not hidden.
					return !units.elementAt(index).showNotifs;
				}	
			}
		}
		return false;
	}
	
	public long getServerId()
	{
		byte[] tmpRef = AppSecUtils.getTrimmedServerId(REF_SERVER_ID);
	
		Vector<UnitSettingElement> units = UiSettings.getSettingDb().getAllUnits();
		if (units.size()>=1)
		{
			for (int index=0; index<units.size(); index++)
			{
				byte[] tmpSvr = AppSecUtils.getTrimmedServerId(units.elementAt(index)._ID);
				if (tmpRef.length==4 && tmpSvr.length==4 && tmpRef[0]==tmpSvr[0] && tmpRef[1]==tmpSvr[1] && tmpRef[2]==tmpSvr[2] && tmpRef[3]==tmpSvr[3])
				{
					return units.elementAt(index)._ID;
				}	
			}
		}
		
		// -9999 is the sentinel for no matching unit in the database.
		return -9999;
	}
	
	public byte getSubCmd()
	{
		return SUB_CMD;
	}
	
	public int getAreas()
	{
		return AREAS;
	}
	
	public short getPersist()
	{
		return PERSIST;
	}
	
	public byte getPalIpAgent()
	{
		return PALIP_AGENT;
	}
	
	public byte getPalIp()
	{
		// The wire value is one higher than the returned index, and 0 is passed through unchanged.
		// For example, 0x01 gives 0 and 0x08 gives 7. getCams uses the same rule.
		return (PALIP==0) ? (byte)0 : (byte)(PALIP-1);
	}
	
	public byte getCams()
	{
		return (CAMERAS==0) ? (byte)0 : (byte)(CAMERAS-1);
	}
	
	public byte getZoneAgent()
	{
		return ZONE_AGENT;
	}
	
	public short getZoneId()
	{
		return ZONE_ID;
	}
	
	public byte getEventType()
	{
		return EVENT_TYPE;
	}
	
	public int getTime()
	{
		return TIME;
	}
	
	public String getMsg()
	{
		return TXT;
	}
	
	public void setNotHidden()
	{
		hidden = false;
	}
	
	public boolean isHidden()
	{
		return hidden;
	}
	
	public void resetAreas(int reset)
	{
		// Clears only the bits set in reset. For example, AREAS 0x0F with reset 0x03 leaves 0x0C.
		AREAS &= ~reset;
	}
	
	public boolean timerExpired()
	{
		boolean result = false;
		
		// (byte)0xFFff is -1, so this test skips the sentinel written by timerReset. Otherwise,
		// PERSIST 0x1e00 is 7680 s, and the notification expires once 7,680,000 ms have passed
		// since raise_time.
		if (PERSIST!=(byte)0xFFff)
		{
			// Calcolo quanto tempo e' passato dalla notifica
			long diff_mill = (System.currentTimeMillis() - raise_time);
					
			// Calcolo il tempo di persistenza della notifica
			long pers_mill = ((long)PERSIST & 0x000000000000ffff) * 1000;
			
			// Controllo lo scaduto
			if ((diff_mill-pers_mill) >= 0)
			{
				result = true;
			}
		}
		
		return result;
	}
	
	public void timerReset()
	{
		// Rimuove il time out
		PERSIST = (short)0xFFff;
	}
	
	public boolean decodePayload()
	{	
		boolean result = true;
		
		if (PAYLOAD!=null && PAYLOAD.length>=1)
		{
			// Array di bytes di appoggio
			byte[] tmpInt = new byte[4];
			byte[] tmpShort = new byte[2];
			
			// The sub-command is stored before any length check, so getSubCmd reflects even a
			// packet that is then rejected.
			SUB_CMD = PAYLOAD[0];
			if (SUB_CMD==INVIA_NOTIFICA)
			{
				// The fixed header for a raised notification is 19 bytes. Byte 0 is the
				// sub-command, 1-4 areas, 5-6 persist, 7 palip agent, 8 palip, 9 cameras, 10 zone
				// agent, 11-12 zone id, 13 event type, 14-17 time and 18 the text length. The text
				// follows from byte 19.
				if (PAYLOAD.length < 19)
				{
					return false;
				}
				
				// Salvo il momento in cui e' stata generata la notifica
				raise_time = System.currentTimeMillis();
				
				// AREAS
				tmpInt[0] = PAYLOAD[1];
				tmpInt[1] = PAYLOAD[2];
				tmpInt[2] = PAYLOAD[3];
				tmpInt[3] = PAYLOAD[4];
				AREAS = AppSecUtils.toInt(tmpInt);
				
				// PERSIST
				tmpShort[0] = PAYLOAD[5];
				tmpShort[1] = PAYLOAD[6];
				PERSIST = AppSecUtils.toShort(tmpShort);
				
				// PALIP_AGENT
				PALIP_AGENT = PAYLOAD[7];
				
				// PALIP
				PALIP = PAYLOAD[8];
				
				// CAMERAS
				CAMERAS = PAYLOAD[9];
				
				// ZONE_AGENT
				ZONE_AGENT = PAYLOAD[10];
				
				// ZONE_ID
				tmpShort[0] = PAYLOAD[11];
				tmpShort[1] = PAYLOAD[12];
				ZONE_ID = AppSecUtils.toShort(tmpShort);
				
				// EVENT_TYPE
				EVENT_TYPE = PAYLOAD[13];
				
				// TIME
				tmpInt[0] = PAYLOAD[14];
				tmpInt[1] = PAYLOAD[15];
				tmpInt[2] = PAYLOAD[16];
				tmpInt[3] = PAYLOAD[17];
				TIME = AppSecUtils.toInt(tmpInt);
				
				LENGTH = PAYLOAD[18];
				
				// Lunghezza del testo letta senza segno
				short data_len_aux;
				// Java bytes are signed, so a negative length is shifted back into 0-255. For
				// example, 0xC8 reads as -56 and becomes 200.
				if (LENGTH<0) {
					data_len_aux = (short)(LENGTH+(255+1));	
				}
				else {
					data_len_aux = LENGTH;
				}
				
				// With a 200-byte text, the payload must hold at least 219 bytes or decoding
				// fails.
				if (PAYLOAD.length < 19 + data_len_aux)
				{
					return false;
				}
				
				byte[] tmpTxt = new byte[data_len_aux];
				for (int index=0; index<data_len_aux; index++)
				{
					tmpTxt[index] = PAYLOAD[index + 19];
				}
				
				try
				{
					// The text is decoded as CP1252. If the runtime lacks that charset, the
					// platform default charset is used instead.
					TXT = new String(tmpTxt, "CP1252");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					TXT = new String(tmpTxt);
				}
				
				// Per la visualizzazione della notifica
				hidden = RemoteComDataBase.APP_NORMA;
				
				// By this point hidden has been taken from the global RemoteComDataBase.APP_NORMA,
				// not from any packet byte.
				Log.d(AppSecGlobals.TAG_NETWORK, "[NETWORK] NOTIFICATION "+"SUB_CMD:"+"0x"+AppSecUtils.toHex(SUB_CMD));
				Log.d(AppSecGlobals.TAG_NETWORK, "[NETWORK] "+"AREAS:"+"0x"+AppSecUtils.toHex(AREAS)+" "+"PERSIST:"+"0x"+AppSecUtils.toHex(PERSIST)+" "+"PALIP_AGENT:"+"0x"+AppSecUtils.toHex(PALIP_AGENT)+" "+"PALIP:"+"0x"+AppSecUtils.toHex(PALIP));
				Log.d(AppSecGlobals.TAG_NETWORK, "[NETWORK] "+"CAMERAS:"+"0x"+AppSecUtils.toHex(CAMERAS)+" "+"ZONE_AGENT:"+"0x"+AppSecUtils.toHex(ZONE_AGENT)+" "+"ZONE_ID:"+"0x"+AppSecUtils.toHex(ZONE_ID)+" "+"DATE:"+"0x"+AppSecUtils.toHex(TIME));
				Log.d(AppSecGlobals.TAG_NETWORK, "[NETWORK] "+"EVENT_TYPE:"+"0x"+AppSecUtils.toHex(EVENT_TYPE)+" "+"LENGTH:"+LENGTH+" "+"TXT:"+TXT);
			}
			else if (SUB_CMD==RESET_NOTIFICA)
			{
				// A reset carries only the four-byte area mask after the sub-command. The caller
				// can apply it with resetAreas.
				if (PAYLOAD.length < 5)
				{
					return false;
				}
				
				// AREAS
				tmpInt[0] = PAYLOAD[1];
				tmpInt[1] = PAYLOAD[2];
				tmpInt[2] = PAYLOAD[3];
				tmpInt[3] = PAYLOAD[4];
				AREAS = AppSecUtils.toInt(tmpInt);
				
				Log.d(AppSecGlobals.TAG_NETWORK, "[NETWORK] NOTIFICATION "+"SUB_CMD:"+"0x"+AppSecUtils.toHex(SUB_CMD));
				Log.d(AppSecGlobals.TAG_NETWORK, "[NETWORK] "+"AREAS:"+"0x"+AppSecUtils.toHex(AREAS));
			}
			else if (SUB_CMD==ACK_NOTIFICA)
			{
				// Nessun dato da decodificare
			}
			else
			{
				// Unknown sub-commands and, below, a null or empty payload both make decoding
				// fail.
				return false;
			}
		}
		else
		{
			return false;
		}
		
		return result;
	}

	
	// Dati di test
	public void testSelsalin()
	{
		// Overwrites the decoded device, zone, event and time fields with fixed bytes. AREAS,
		// PERSIST, TXT and raise_time are left as they were.
		PALIP_AGENT = 0x22;
		PALIP = 0x01;
		CAMERAS = 0x08;
		ZONE_AGENT = 0x5A;
		byte[] tmpInt = new byte[4];
		byte[] tmpShort = { 0x0B, 0x01 };
		ZONE_ID = AppSecUtils.toShort(tmpShort);
		EVENT_TYPE = (byte)0x01;
		tmpInt[0] = 0x39;
		tmpInt[1] = 0x45;
		tmpInt[2] = (byte)0xE9;
		tmpInt[3] = 0x51;
		TIME = AppSecUtils.toInt(tmpInt);
		
	}

	public void testKalpa()
	{
		PALIP_AGENT = 0x22;
		PALIP = 0x01;
		CAMERAS = 0x02;
		ZONE_AGENT = 0x5A;
		byte[] tmpInt = new byte[4];
		byte[] tmpShort = { 0x07, 0x00 };
		ZONE_ID = AppSecUtils.toShort(tmpShort);
		EVENT_TYPE = (byte)0x01;
		tmpInt[0] = 0x51;
		tmpInt[1] = 0x19;
		tmpInt[2] = (byte)0xc8;
		tmpInt[3] = 0x51;
		TIME = AppSecUtils.toInt(tmpInt);
		
	}

	
}

/*
 * Builds outgoing parameter read, write and log-query packets, and parses incoming replies of the
 * same class. Every outgoing payload starts with an eight-byte header. Index 0 holds the first
 * byte of a three-byte parameter id and index 1 is zero. Indexes 2..3 hold a row position, 4..5
 * hold the id's other two bytes, and 6..7 hold the number of bytes that follow the header.
 * Constructors differ only in what they place after the header. decodePayload reads the same eight
 * positions back as four 16-bit fields, then copies the declared number of trailing bytes into
 * PARS.
 */
package com.quanenix.sec.remotecom.packets;

import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.remotecom.RemoteComDecodingItf;
import com.quanenix.sec.support.AppSecUtils;

public class RemoteComRTParams extends RemoteComPacket implements RemoteComDecodingItf {
	
	/**
	 * As a short, 0xffff is -1.
	 */
	public static final short LOG_ID_NONE				= (short) 0xffff;
	public static final byte LOG_SEARCH_FIRST			= (byte) 0x00;
	public static final byte LOG_SEARCH_NEXT			= (byte) 0x01;
	/**
	 * Each LOG_SEARCH_* flag has the same value as its LOG_FLAGS_* counterpart, and
	 * LOG_SEARCH_NEXT shares 0x01 with LOG_SEARCH_SICURI.
	 */
	public static final byte LOG_SEARCH_PREVIOUS		= (byte) 0xff;
	public static final byte LOG_SEARCH_SICURI			= (byte) 0x01;
	public static final byte LOG_SEARCH_PRIMA_ZONA		= (byte) 0x04;
	public static final byte LOG_SEARCH_GENERICI		= (byte) 0x02;
	public static final byte LOG_SEARCH_ALLARMI			= (byte) 0x08;
	public static final byte LOG_FLAGS_SICURI			= (byte) 0x01;
	public static final byte LOG_FLAGS_PRIMA_ZONA		= (byte) 0x04;
	public static final byte LOG_FLAGS_GENERICI			= (byte) 0x02;
	public static final byte LOG_FLAGS_ALLARME			= (byte) 0x08;
	
	/**
	 * Each AREA_* value is a single bit (bits 0 to 18), so several can be combined in one int and
	 * tested with a bitwise AND.
	 */
	public static final int AREA_DISINSERITA			= 0x00000001;
	public static final int AREA_INS_TOT				= 0x00000002;
	public static final int AREA_INS_P1					= 0x00000004;
	public static final int AREA_INS_P2					= 0x00000008;
	public static final int AREA_NON_PRONTA				= 0x00000010;
	public static final int AREA_ALLARME 				= 0x00000020;
	public static final int AREA_SBT 					= 0x00000040;
	public static final int AREA_ANOMALIA 				= 0x00000080;
	public static final int AREA_MEM_ALLARME 			= 0x00000100;
	public static final int AREA_NON_PRONTO_TOT 		= 0x00000200;
	public static final int AREA_NON_PRONTO_P1 			= 0x00000400;
	public static final int AREA_NON_PRONTO_P2 			= 0x00000800;
	public static final int AREA_ALLARME_IN_CORSO 		= 0x00001000;
	public static final int AREA_ESCL_ZONE 				= 0x00002000;
	public static final int AREA_TEMPO_INGR 			= 0x00004000;
	public static final int AREA_TEMPO_USCITA 			= 0x00008000;
	public static final int AREA_MANC_INS_AREA 			= 0x00010000;
	public static final int AREA_INSERIMENTO 			= 0x00020000;
	public static final int AREA_DISINSERIMENTO 		= 0x00040000;	
	
	/**
	 * The USCITA_* flags use bits 0 to 6 of one byte, and USCITA_ALL sets all eight bits.
	 */
	public static final byte USCITA_ALL					= (byte) 0xff;
	public static final byte USCITA_STATO				= (byte) 0x01;
	public static final byte USCITA_ASSENTE				= (byte) 0x02;
	public static final byte USCITA_ISOLATO				= (byte) 0x04;
	public static final byte USCITA_GUASTO				= (byte) 0x08;
	public static final byte USCITA_TAMPER				= (byte) 0x10;
	public static final byte USCITA_BATTERIA			= (byte) 0x20;
	public static final byte USCITA_SUPERVISIONE		= (byte) 0x40;
	
	/**
	 * Three-byte ids passed as paramid: byte 0 goes to payload index 0 and bytes 1..2 go to
	 * indexes 4..5.
	 */
	public static final byte[] APP_IPADDR 				= {(byte) 0x0f, 0x01, 0x60};
	public static final byte[] APP_CALL 				= {(byte) 0x0f, 0x02, (byte) 0xc0};
	public static final byte[] AREE_STATUS 				= {0x01, 0x00, 0x60};
	public static final byte[] USCITE_STATUS 			= {0x02, 0x00, (byte) 0xc0};
	public static final byte[] USCITE_STATUS_VERT 		= {0x02, 0x00, 0x60};
	public static final byte[] PALIP_STATUS 			= {0x0a, 0x00, (byte) 0xc0};
	public static final byte[] PALIP_STATUS_VERT 		= {0x0a, 0x00, 0x60};
	public static final byte[] LOGGED_USER_ID			= {0x0c, 0x00, (byte) 0xc0};
	public static final byte[] LOG_EVENT_ID				= {0x06, 0x06, (byte) 0xc0};
	public static final byte[] PAR_CHANGE 				= {0x08, 0x00, (byte) 0xc0};
	
	// PACKET FIELDS
	private short CMDTYPE 						= 0;
	/**
	 * Only decodePayload assigns these fields; the constructors leave them at 0 and PARS at null.
	 */
	private short CMD_ID 						= 0;
	private short OPT 							= 0;
	private short LENGHT 						= 0;
	private byte PARS[] 						= null;	
	
	public RemoteComRTParams() {
		// This constructor passes the device password as the second super argument, where the
		// others pass a token.
		super(UiUnitSettings.getUnitDeviceId(), UiUnitSettings.getDevicePwd());
		setCmdCode((byte) 18);		
		setPayload(null);
	}
	
	// Logged User param ID (0c 00 c0)
	public RemoteComRTParams(int token) {
		super(UiUnitSettings.getUnitDeviceId(), token);
		setCmdCode((byte) 18);
		
		// This gives the same bytes as the row constructor called with LOGGED_USER_ID and row 0,
		// with a data length of 0.
		byte pay_tmp[] = new byte[8];		
		
		pay_tmp[0] = LOGGED_USER_ID[0];
		pay_tmp[1] = 0x00;
		pay_tmp[2] = 0x00;
		pay_tmp[3] = 0x00;
		pay_tmp[4] = LOGGED_USER_ID[1];
		pay_tmp[5] = LOGGED_USER_ID[2];
		pay_tmp[6] = 0x00;
		pay_tmp[7] = 0x00;
		
		setPayload(pay_tmp);
	}
	
	/**
	 * paramid must hold at least three bytes; the row goes in at 2..3 in AppSecUtils.toBytes
	 * order, and the data length stays 0.
	 */
	public RemoteComRTParams(int token, byte paramid[], short row) {
		super(UiUnitSettings.getUnitDeviceId(), token);
		setCmdCode((byte) 18);
		
		byte pay_tmp[] = new byte[8];		
		
		pay_tmp[0] = paramid[0];
		pay_tmp[1] = 0x00;
		
		// 2..3 Posizione
		byte tmp[] = AppSecUtils.toBytes(row);
		pay_tmp[2] = tmp[0];
		pay_tmp[3] = tmp[1];
		
		pay_tmp[4] = paramid[1];
		pay_tmp[5] = paramid[2];
		
		pay_tmp[6] = 0x00;
		pay_tmp[7] = 0x00;		
		
		setPayload(pay_tmp);
	}
	
	// Costruisce un messaggio RTParamWrite 
	public RemoteComRTParams(int token, byte paramid[], byte par_len, byte par[]) {
		super(UiUnitSettings.getUnitDeviceId(), token);
		setCmdCode((byte) 18);
		
		int i;
		short pay_len = 0;
		
		// For example, par_len 4 gives a 13-byte array with length 5 at 6..7, 4 at index 8 and
		// data at 9..12; par must hold at least par_len bytes.
		byte pay_tmp[] = new byte[9+par_len];		
		
		// 0..1
		pay_tmp[0] = paramid[0];
		pay_tmp[1] = 0x00;
		
		// 2..3
		pay_tmp[2] = 0x00;
		pay_tmp[3] = 0x00;
		
		// 4..5
		pay_tmp[4] = paramid[1];
		pay_tmp[5] = paramid[2];
		
		// 6..7 DATALENGHT
		pay_len =  (short)(par_len + 1);
		byte tmp[] = AppSecUtils.toBytes(pay_len);

		pay_tmp[6] = tmp[0];
		pay_tmp[7] = tmp[1];
		
		// Subparam 
		pay_tmp[8] = par_len;
		
		// 9..9+par_len 
		for(i=0; i<par_len; i++) {
			pay_tmp[9+i] = par[i]; 			
		}
		
		setPayload(pay_tmp);
	}
	
	// Costruisce un messaggio RTGetLog1
	public RemoteComRTParams(int token, byte paramid[], short log_id, byte log_loc, byte log_flags, byte log_search) {
		super(UiUnitSettings.getUnitDeviceId(), token);
		setCmdCode((byte) 18);		

		// The header is followed by six data bytes: 8 is a count of 5, then 9..10 log id, 11
		// location, 12 flags and 13 search direction.
		byte pay_tmp[] = new byte[14];	

		// 0..1
		pay_tmp[0] = paramid[0];
		pay_tmp[1] = 0x00;
		
		// 2..3
		pay_tmp[2] = 0x00;
		pay_tmp[3] = 0x00;
		
		// 4..5
		pay_tmp[4] = paramid[1];
		pay_tmp[5] = paramid[2];
		
		// 6..7 DATALENGHT
		byte tmp[] = AppSecUtils.toBytes(6);

		// Only the first two bytes returned by toBytes are copied.
		pay_tmp[6] = tmp[0];
		pay_tmp[7] = tmp[1];
		
		// Subparam 
		pay_tmp[8] = (byte) 0x05;
		
		// 9..10
		tmp = AppSecUtils.toBytes(log_id);
		pay_tmp[9] = tmp[0]; 			
		pay_tmp[10] = tmp[1]; 
		
		// 11
		pay_tmp[11] = log_loc;
			
		// 12
		pay_tmp[12] = log_flags;
			
		// 13
		pay_tmp[13] = log_search;
		
		setPayload(pay_tmp);
	}
	
	// Costruisce un messaggio READ da un parametro di tipo lista o stringa 
	public RemoteComRTParams(int token, byte paramid[], short row, short row_lenght, byte par_len, byte par[]) {
		super(UiUnitSettings.getUnitDeviceId(), token);
		setCmdCode((byte) 18);		

		int i;
		// The data length par_len+4 covers 8..9 row count, a zero at 10, par_len at 11 and the
		// data. For example, par_len 3 gives a 15-byte array with data at 12..14.
		byte pay_tmp[] = new byte[12+par_len];		
		
		pay_tmp[0] = paramid[0];
		pay_tmp[1] = 0x00;
		
		// 2..3 Posizione
		byte tmp[] = AppSecUtils.toBytes(row);
		pay_tmp[2] = tmp[0];
		pay_tmp[3] = tmp[1];		
		
		pay_tmp[4] = paramid[1];
		pay_tmp[5] = paramid[2];
		
		// 6..7 DATALENGHT
		short pay_len = (short)(par_len + 4);
		tmp = AppSecUtils.toBytes(pay_len);
		pay_tmp[6] = tmp[0];
		pay_tmp[7] = tmp[1];
		
		// 8..9 Numero di righe
		tmp = AppSecUtils.toBytes(row_lenght);
		pay_tmp[8] = tmp[0];
		pay_tmp[9] = tmp[1];
		
		// 10
		pay_tmp[10] = 0x00;
		
		// 11..11+par_len 
		pay_tmp[11] = par_len;
	
		for(i=0; i<par_len; i++) {
			pay_tmp[12+i] = par[i]; 			
		}
		
		setPayload(pay_tmp);
	}
	
	// Costruisce un messaggio READ da un parametro di tipo lista o stringa 
	public RemoteComRTParams(int token, byte paramid[], short row, short row_lenght, byte mask[], byte mask_lenght) {
		super(UiUnitSettings.getUnitDeviceId(), token);
		setCmdCode((byte) 18);		

		int i;
		// This is the mirror of the previous constructor, with the order of the last two arguments
		// swapped. Here index 10 holds the mask length and the mask starts at 11. A zero byte
		// closes the payload at 11+mask_lenght. For example, a mask length of 2 gives a 14-byte
		// array with length 6, the mask at 11..12 and the zero at 13.
		byte pay_tmp[] = new byte[12+mask_lenght];		
		
		pay_tmp[0] = paramid[0];
		pay_tmp[1] = 0x00;
		
		// 2..3 Posizione
		byte tmp[] = AppSecUtils.toBytes(row);
		pay_tmp[2] = tmp[0];
		pay_tmp[3] = tmp[1];		
		
		pay_tmp[4] = paramid[1];
		pay_tmp[5] = paramid[2];
		
		// 6..7 DATALENGHT
		
		short pay_len = (short)(mask_lenght + 4);
		tmp = AppSecUtils.toBytes(pay_len);
		pay_tmp[6] = tmp[0];
		pay_tmp[7] = tmp[1];
		
		// 8..9 Numero di righe
		tmp = AppSecUtils.toBytes(row_lenght);
		pay_tmp[8] = tmp[0];
		pay_tmp[9] = tmp[1];
		
		// 10
		pay_tmp[10] = mask_lenght;
		
		// 11..11+mask_lenght 
		for(i=0; i<mask_lenght; i++) {
			pay_tmp[11+i] = mask[i]; 			
		}
		
		pay_tmp[11+mask_lenght] = 0x00;
		
		setPayload(pay_tmp);
	}

	public short getCmdType() {
		return CMDTYPE;
	}

	public short getCmdID() {
		return CMD_ID;
	}

	public short getOpt() {
		return OPT;
	}

	public short getLenght() {
		return LENGHT;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public byte[] getPars() {
		return PARS;
	}	
	
	@Override
	public boolean decodePayload() {
		
		byte tmpShort[] = new byte[2];
		
		// Eight header bytes must be present before the declared length can be read.
		if(PAYLOAD == null || PAYLOAD.length < 8) {
			return false;
		}
			
		// 0..1
		tmpShort[0] = PAYLOAD[0];
		tmpShort[1] = PAYLOAD[1];	
		// These positions are where outgoing packets put the parameter id and row; the byte order
		// is AppSecUtils.toShort's.
		CMDTYPE = AppSecUtils.toShort(tmpShort); 

		// 2..3
		tmpShort[0] = PAYLOAD[2];
		tmpShort[1] = PAYLOAD[3];		
		CMD_ID = AppSecUtils.toShort(tmpShort); 		

		// 4..5
		tmpShort[0] = PAYLOAD[4];
		tmpShort[1] = PAYLOAD[5];	 
		OPT = AppSecUtils.toShort(tmpShort); 			
		
		// 6..7
		tmpShort[0] = PAYLOAD[6];
		tmpShort[1] = PAYLOAD[7]; 
		LENGHT = AppSecUtils.toShort(tmpShort); 

		// LENGHT is a signed short, so declared lengths of 0x8000 and above arrive negative and
		// are rejected. On false, the fields read above keep their new values and PARS keeps its
		// old contents.
		if(LENGHT < 0 || LENGHT > PAYLOAD.length - 8) {
			return false;
		}

		// 8 .. 8+LENGHT-1
		PARS = new byte[LENGHT];		
			
		// For example, a 12-byte payload with LENGHT 4 gives PARS = PAYLOAD[8..11]; bytes past
		// 8+LENGHT are ignored.
		for(short i=0; i<LENGHT; i++) {
			PARS[i] = PAYLOAD[8+i];
		}			
			
		return true;
	}
}

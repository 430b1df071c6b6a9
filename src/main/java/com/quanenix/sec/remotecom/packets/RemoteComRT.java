/*
 * Builds outgoing command packets and parses incoming replies of the same packet class. Each
 * constructor writes a five-byte payload: the command type, a 16-bit subtype split low byte first,
 * an option byte and a zero length. The constructors hand this payload to setPayload and also copy
 * the values into the fields. decodePayload reads the inherited PAYLOAD with a different layout: a
 * result byte first, then type, subtype, option, length and that many parameter bytes. The getters
 * return whatever the last constructor or decode left in the fields.
 */
package com.quanenix.sec.remotecom.packets;

import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.remotecom.RemoteComDecodingItf;
import com.quanenix.sec.support.AppSecUtils;

public class RemoteComRT extends RemoteComPacket implements RemoteComDecodingItf {
	
	public static final byte CMD_AZIONE_NONE 			= (byte) 0x00;
	public static final byte CMD_AZIONE_GET_AREE_TO_INS = (byte) 0x01;	
	public static final byte CMD_AZIONE_INS 			= (byte) 0x02;
	public static final byte CMD_AZIONE_ALLARME 		= (byte) 0x03;
	public static final byte CMD_AZIONE_COMANDO 		= (byte) 0x04;
	public static final byte CMD_AZIONE_INS_FROM_TIMER 	= (byte) 0x05;
	public static final byte CMD_AZIONE_ATTIVA_USCITA 	= (byte) 0x06;
	public static final byte CMD_AZIONE_DISATTIVA_USCITA= (byte) 0x07;
	public static final byte CMD_AZIONE_BASCULA_USCITA 	= (byte) 0x08;
	public static final byte CMD_AZIONE_SU_ZONA 		= (byte) 0x09;	
	
	public static final short CMD_INS_TOT 					= (short) 0x0100;		
	public static final short CMD_DISINS_TOT 				= (short) 0x0101;
	public static final short CMD_INS_DEV 					= (short) 0x0102;
	/**
	 * The same 16-bit value recurs across groups (0x0001 is both CMD_INS_SCENA1 and CMD_ALL_H24),
	 * so the number alone does not identify one constant.
	 */
	public static final short CMD_INS_SCENA1 				= (short) 0x0001;
	public static final short CMD_INS_SCENA2 				= (short) 0x0002;
	public static final short CMD_INS_SCENA3 				= (short) 0x0003;
	public static final short CMD_INS_SCENA4 				= (short) 0x0004;
	public static final short CMD_INS_SCENA5 				= (short) 0x0005;
	public static final short CMD_INS_SCENA6 				= (short) 0x0006;
	public static final short CMD_INS_SCENA7 				= (short) 0x0007;
	public static final short CMD_INS_SCENA8 				= (short) 0x0008;
	public static final short CMD_INS_SCENA9 				= (short) 0x0009;
	public static final short CMD_INS_SCENA10 				= (short) 0x000a;
	public static final short CMD_INS_SCENA11 				= (short) 0x000b;
	public static final short CMD_INS_SCENA12 				= (short) 0x000c;
	public static final short CMD_INS_SCENA13 				= (short) 0x000d;
	public static final short CMD_INS_SCENA14 				= (short) 0x000e;
	public static final short CMD_INS_SCENA15 				= (short) 0x000f;
	public static final short CMD_INS_SCENA16 				= (short) 0x0010;
	
	public static final short CMD_ALL_FURTO 				= (short) 0x0000;
	public static final short CMD_ALL_H24 					= (short) 0x0001;
	public static final short CMD_ALL_INCENDIO 				= (short) 0x0002;
	public static final short CMD_ALL_PANICO 				= (short) 0x0003;
	/**
	 * The eight alarm values cover 0x0000 to 0x0007 with no gaps, although they are not listed in
	 * numeric order.
	 */
	public static final short CMD_ALL_ALLAGAMENTO 			= (short) 0x0005;
	public static final short CMD_ALL_RAPINA 				= (short) 0x0004;
	public static final short CMD_ALL_MEDICO 				= (short) 0x0007;
	public static final short CMD_ALL_GAS 					= (short) 0x0006;
	
	public static final short CMD_ABILITA_INST 				= (short) 0x0008;
	
	public static final short CMD_TASTO_EVENTO1 			= (short) 0x0000;
	public static final short CMD_TASTO_EVENTO2 			= (short) 0x0001;
	public static final short CMD_STRAORDINARIO 			= (short) 0x0002;
	public static final short CMD_STOP_ALL 					= (short) 0x0003;
	public static final short CMD_RESET_ALL 				= (short) 0x0004;
	public static final short CMD_RESET_TEL 				= (short) 0x0005;

	public static final short CMD_RICHIEDI_ASSIST 			= (short) 0x0007;
		
	public static final byte OPT_INS_NONE 					= (byte) 0xff;
	/**
	 * The constructors write OPT_INS_NOT_FORCED's value 0x00 as their default option, and write
	 * OPT_INS_FORCED when force is true.
	 */
	public static final byte OPT_INS_NOT_FORCED 			= (byte) 0x00;
	public static final byte OPT_INS_FORCED 				= (byte) 0x04;

	// PACKET FIELDS
	private byte RES 				= 0;
	/**
	 * These mirror the payload of the last constructor or decodePayload call; RES and PARS are
	 * only assigned by decodePayload.
	 */
	private byte CMDTYPE 			= 0;
	private short CMD_SUBTYPE 		= 0;
	private byte OPT 				= 0;
	private byte LENGHT 			= 0;
	private byte PARS[] 			= null;	
	
	public RemoteComRT() {
		// Token 0 and a null payload; decodePayload returns false on this object until a payload
		// has been set.
		super(UiUnitSettings.getUnitDeviceId(), 0);
		setCmdCode((byte) 19);		
		setPayload(null);
	}	
	
	public RemoteComRT(int token, byte cmdtype, short cmd_subtype) {
		super(UiUnitSettings.getUnitDeviceId(), token);
		setCmdCode((byte) 19);		

		// Layout: 0 type, 1..2 subtype low byte first, 3 option, 4 parameter length (always 0
		// here, so no parameter bytes follow).
		byte pay_tmp[] = new byte[5];	
		
		// Set Command TYPE
		CMDTYPE = cmdtype;
		pay_tmp[0] = CMDTYPE;		
		
		// Set the Command Code (little endian)
		CMD_SUBTYPE = cmd_subtype;	 	
		// For example, subtype 0x0102 becomes 0x02 at index 1 and 0x01 at index 2; the masks keep
		// a negative short from spilling sign bits.
		pay_tmp[1] = (byte) (cmd_subtype & 0xff);
		pay_tmp[2] = (byte) ((cmd_subtype >> 8) & 0xff);
	
		// Set option - NONE
		OPT = 0;		
		pay_tmp[3] = OPT;
		
		// Set lenght
		LENGHT = 0;
		pay_tmp[4] = LENGHT;
		
		setPayload(pay_tmp);
	}	
	
	/**
	 * Same payload as the three-argument constructor, except that force=true replaces the option
	 * byte with OPT_INS_FORCED.
	 */
	public RemoteComRT(int token, byte cmdtype, short cmd_subtype, boolean force) {
		super(UiUnitSettings.getUnitDeviceId(), token);
		setCmdCode((byte) 19);		

		byte pay_tmp[] = new byte[5];	
		
		// Set Command TYPE
		CMDTYPE = cmdtype;
		pay_tmp[0] = CMDTYPE;		
		
		// Set the Command Code (little endian)
		CMD_SUBTYPE = cmd_subtype;	 	
		pay_tmp[1] = (byte) (cmd_subtype & 0xff);
		pay_tmp[2] = (byte) ((cmd_subtype >> 8) & 0xff);
	
		// Set option - NONE
		OPT = 0;		
		pay_tmp[3] = OPT;
		
		if(force) {
			OPT = OPT_INS_FORCED;
			pay_tmp[3] = OPT;
		}
		
		// Set lenght
		LENGHT = 0;
		pay_tmp[4] = LENGHT;		
		
		setPayload(pay_tmp);
	}	
	
	public byte getRes() {
		return RES;
	}

	public byte getCmdType() {
		return CMDTYPE;
	}

	public short getCmdSubType() {
		return CMD_SUBTYPE;
	}

	public byte getOpt() {
		return OPT;
	}

	public byte getLenght() {
		return LENGHT;
	}

	/**
	 * Returns the internal array itself, so changes made by the caller alter this packet's state.
	 */
	public byte[] getPars() {
		return PARS;
	}	
		
	@Override
	public boolean decodePayload() {
		
		byte tmpShort[] = new byte[2];
		
		// Six header bytes are required before any parameter byte can be read.
		if(PAYLOAD == null || PAYLOAD.length < 6) {
			return false;
		}
						
		// 0
		RES = PAYLOAD[0];		
 
		// 1
		CMDTYPE = PAYLOAD[1];
		
		// 2..3
		tmpShort[0] = PAYLOAD[2];
		tmpShort[1] = PAYLOAD[3];		
		// The byte order here is whatever AppSecUtils.toShort uses, while the constructors write
		// the subtype low byte first explicitly.
		CMD_SUBTYPE = AppSecUtils.toShort(tmpShort); 		

		// 4
		OPT = PAYLOAD[4];
		
		// 5
		LENGHT = PAYLOAD[5]; 
		
		// LENGHT is read unsigned, so a declared length of 0x80 or more counts as 128 to 255 and is
		// not rejected. A length longer than the bytes after the header is rejected. When false is
		// returned here, the fields read above keep their new values and PARS keeps its old
		// contents. Bytes past 6+LENGHT are ignored.
		int len = LENGHT & 0xFF;
		if(len > PAYLOAD.length - 6) {
			return false;
		}
		
		// 6 .. 6+LENGHT
		PARS = new byte[len];		
		// A short counter is enough because len is at most 255.
		for(short i=0; i<len; i++) {
			PARS[i] = PAYLOAD[6+i];
		}			
			
		return true;
	}
}

/*
 * Holds the byte status codes that replies can carry, as plain constants with no behaviour. The
 * same value often appears under more than one name, so a code has to be read against the group
 * that fits the command it came back for.
 */
package com.quanenix.sec.remotecom.packets;

public class RemoteComErrors 
{
	/**
	 * At 0xFE, this code sits apart from every other value here, all of which fall between 0x00
	 * and 0x5F.
	 */
	public static final byte CER_LINK_DOWN 					= (byte) 0xFE;

	/**
	 * Shares 0x01 with AZIONE_RICHIEDE_CODICE, so an equality test alone cannot tell the two
	 * apart.
	 */
	public static final byte COMMAND_UNCORRECT 				= (byte) 0x01;

	public static final byte AZIONE_ESEGUITA 				= (byte) 0x00;
	public static final byte AZIONE_RICHIEDE_CODICE 		= (byte) 0x01;
	public static final byte AZIONE_INS_BLOCCATA 			= (byte) 0x02;
	public static final byte AZIONE_INS_BLOCCATA_L2 		= (byte) 0x03;
	public static final byte AZIONE_INS_BLOCCATA_L3 		= (byte) 0x04;
	public static final byte AZIONE_INS_BLOCCATA_TOT 		= (byte) 0x05;
	public static final byte AZIONE_INS_BLOCCATA_P1 		= (byte) 0x06;
	public static final byte AZIONE_INS_BLOCCATA_P2 		= (byte) 0x07;
	
	/**
	 * The user codes between 0x08 and 0x10 are split between this block and the last block of the
	 * class, which fills 0x08, 0x09, 0x0B and 0x0D.
	 */
	public static final byte UTENTE_NON_AUTORIZZATO 		= (byte) 0x0A;
	public static final byte UTENTE_NON_AUTORIZZATO_DISINS 	= (byte) 0x0C;
	public static final byte UTENTE_NON_AUTORIZZATO_FORZ 	= (byte) 0x0E;
	public static final byte UTENTE_NON_AUTORIZZATO_ON_DEV 	= (byte) 0x0F;
	public static final byte UTENTE_NON_AUTORIZZATO_ON_AREE = (byte) 0x10;
	public static final byte UTENTE_TIMER_OFF 				= (byte) 0x11;
	public static final byte UTENTE_OPR_OVERFLOW 			= (byte) 0x12;
	public static final byte HAI_VINTO_UNA_CENTRALE 		= (byte) 0x13;
	
	public static final byte AZIONE_INS_SCONOSCIUTA    		= (byte) 0x15;
	public static final byte DISPOSITIVO_SCONOSCIUTO  		= (byte) 0x16;
	/**
	 * Declared out of order, this code fills the gap between 0x13 and 0x15.
	 */
	public static final byte KEY_NON_VALIDA     			= (byte) 0x14;
	
	public static final byte COMANDO_SCONOSCIUTO 			= (byte) 0x21;
	public static final byte DISPOSITIVO_BLOCCATO 			= (byte) 0x20;
	
	public static final byte AZIONE_USCITA_ASSENTE			= (byte) 0x17;
	public static final byte AZIONE_ZONA_ASSENTE				= (byte) 0x18;
	public static final byte AZIONE_ZONA_NON_ESCLUDIBILE		= (byte) 0x19;
	public static final byte AZIONE_ZONA_NON_ISOLABILE		= (byte) 0x1A;
	public static final byte AZIONE_ERRORE_DISPOSITIVO	= (byte) 0x1B;
	public static final byte ERRORE_AREE_INSERITE				= (byte) 0x1E;
	public static final byte PROGRAMMAZIONE_TECNICA			= (byte) 0x1C;
	public static final byte UPGRADE_ERROR					= (byte) 0x1D;
	
	/**
	 * The camera and grab codes reuse low values already taken above, for example CAMERA_BITMASK
	 * 0x02 equals AZIONE_INS_BLOCCATA. A switch that mixes constants from both groups would not
	 * compile because of duplicate case labels.
	 */
	public static final byte NO_ERROR 						= (byte) 0x00;
	public static final byte CAMERA_BITMASK 				= (byte) 0x02;
	public static final byte CAMERA_DISABLE 				= (byte) 0x04;
	public static final byte CAMERA_FAILURE 				= (byte) 0x05;
	public static final byte NUMBER_GRABS 					= (byte) 0x03;
	public static final byte RECORD_ALREADY 				= (byte) 0x06;
	/**
	 * Duplicates RECORD_ALREADY's 0x06. Likewise, TRANSFER_ALREADY and STREAM_ALREADY both use
	 * 0x07, and GRAB_NOT_FOUND and RECORD_NOT_FOUND both use 0x09.
	 */
	public static final byte CAPTURE_ALREADY 				= (byte) 0x06;
	public static final byte TRANSFER_ALREADY				= (byte) 0x07;
	public static final byte SAVE_ALREADY						= (byte) 0x08;
	public static final byte GRAB_NOT_FOUND					= (byte) 0x09;
	public static final byte RECORD_NOT_FOUND 				= (byte) 0x09;
	public static final byte STREAM_ALREADY					= (byte) 0x07;
	public static final byte RUN_TIME							= (byte) 0x0A;
	public static final byte SAVE 								= (byte) 0x0B;
	public static final byte MEMORY_BUSY						= (byte) 0x0C;

	/**
	 * Shares 0x1F with CODA_PIENA below.
	 */
	public static final byte GRAB_ERROR_NET					= (byte) 0x1F;
	public static final byte STREAMING_RUN					= (byte) 0x0D;
	public static final byte WAITING_SAVE_CMD					= (byte) 0x0E;
	public static final byte INSTALLATORE_NON_AUTORIZZATO	= (byte) 0x09;
	public static final byte UTENTE_NON_AUTORIZZATO_INS		= (byte) 0x0B;
	public static final byte UTENTE_NON_AUTORIZZATO_INSIND	= (byte) 0x0D;
	public static final byte UTENTE_SCONOSCIUTO				= (byte) 0x08;
	public static final byte CODA_PIENA       				= (byte) 0x1F;
	public static final byte ERRORE_NETWORK					= (byte) 0x5F;
}

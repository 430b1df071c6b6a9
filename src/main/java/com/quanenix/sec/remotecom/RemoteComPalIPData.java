package com.quanenix.sec.remotecom;

//
// Classe dedicata al salvataggio dati legati alla multicast da parte di ogni singola Pal
// 

public class RemoteComPalIPData 
{
	// State machine interna per la centrale
	public static final byte ASSENTE = 0;
	public static final byte ATTIVA = 1;
	public static final byte ISOLATA = 2;
	public static final byte NON_DISPONIBILE = 3;
	
	/**
	 * A new table starts as NON_DISPONIBILE, not ASSENTE.
	 */
	public byte state = NON_DISPONIBILE; //All'inizio partiamo sempre con "NON DISPONIBILE" come stato...
	//Codici ALIVE delle trasmissioni multicast
	public static final byte ALIVE_OK = 0x00;						//Codice di funzionamento normale
	public static final byte ALIVE_FAILED = 0x04;					//Codice di errore
	public byte alive = ALIVE_OK; 									//Codice ALIVE della centrale
	
	public byte cams = 0; 											//Quante telecamere sono associate alla centrale?

	// Stato della telecamera/centrale
	public byte cam_status = 0x00;	
	
	/**
	 * Stays null until assigned.
	 */
	public byte[] ipAddress = null;									//Indirizzo IP centrale
	public String vipAddress = "";									//Indirizzo IP visualizzato per la centrale
	
	public byte num_grabs = 0;										//Numero dei GRABS che posso recuperare
	
	// Dati dei GRAB delle telecamere
	public byte[] grab1 = null;
	public byte[] grab2 = null;
	public byte[] grab3 = null;
	public byte[] grab4 = null;
	
	/**
	 * The sizes are shorts, so no size above 32767 fits.
	 */
	public short grab1_size = 0;
	public short grab2_size = 0;
	
	public short grab3_size = 0;
	public short grab4_size = 0;
	
	public int grab_time = 0;
	public int cam_fps = 0;
	
	// Parametri delle telecamere della centrale
	public String[] cam_desc = null;
	public short[] cam_area = null;
	public String[] cam_user = null;
	public String[] cam_pwd = null;
	public String[] cam_host = null;
	public String[] cam_stream1 = null;
	public String[] cam_stream2 = null;
	public short[] cam_rtsp = null;
}

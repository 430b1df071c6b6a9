package com.quanenix.sec.remotecom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.util.Log;

import com.selsalin.ui.data.LogItem;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.quanenix.sec.support.AppSecGlobals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Process-wide state shared through static fields. resetDB restores most of it, but not every
 * field. The lint suppression covers the HashMap fields keyed by Short.
 */
@SuppressLint("UseSparseArrays")
public class RemoteComDataBase
{ 	
	public static final int DB_VERSION_26 = 26;    
	public static final int DB_VERSION_28 = 28;
	public static final int DB_VERSION_29 = 29;
		
	/**
	 * Sets the PALIP size only when resetDB runs. Changing it later leaves the existing table at
	 * its old length.
	 */
	public static int MAX_PALIP_NUM = 4;	
	public static long    MOBILE_TIME     	= 0; 					// Il tempo del terminale mobile preso al momento
	public static int     UNIT_TIME       	= 0; 					// Il tempo della Central Unit


	// Per i tasti funzione si ha -1 nel caso di asset non associato!

	public static int NUM_KEYFx = 8;										 // Numero dei tasti funzione (Fx)
	/**
	 * There are eight slots, matching NUM_KEYFx and the fixed loop of 8 in resetDB. -1 marks a key
	 * with no asset.
	 */
	public static short[] KEYFx = {-1, -1, -1, -1, -1, -1, -1, -1};  // Elenco numeri associazione alle chiavi delle Fx
	public static String[] KEYFx_DESC = {"", "", "", "", "", "", "", ""};    // Elenco descrizione associazioni ai primi 8 tasti

	public static Vector<LogItem> LOG_EVENT_LIST = new Vector<LogItem>();   // Listing degli eventi di stato
	public static Vector<LogItem> LOG_ALARM_LIST = new Vector<LogItem>(); 	// Listing degli eventi di allarme

	public static int length_event = 0; 						// Numero di eventi che verranno richiesti
	public static int length_alarm = 0; 						// Numero di eventi che verranno richiesti

	public static Integer SCENA_NUM = 0;     						// Numero di scene della Aikon
	/**
	 * Holds 32 descriptions. resetDB clears this array and SCENA_NUM.
	 */
	public static String[] SCENA_DESC = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
									   , "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""}; // Elenco descrizioni scene della Aikon

	public static boolean PAR_FIRST_CHECK   = true; 				  // Check dei parametri di Aikon al primo accesso!
	public static boolean PAR_CHANGE_STATUS = false;				  // Per tenere traccia del cambiamento di stato del sistema

	// Parametri ricevuti come risposta alla richiesta credenziali
	public static byte USER_CHANGE_NUM   = 0;
	public static byte CHIAVI_CHANGE_NUM = 0;
	
	/**
	 * -1 means the count is not yet known. resetChiavi sets it back to -1.
	 */
	public static short     NUM_UTENTI  = -1;   											  // Numero utenti dichiarati nel sistema
	public static HashMap<Short, Integer> UTENTI_ID   = new HashMap<Short, Integer>(); // Elenco numeri associazione ai utenti del sistema
	
	public static HashMap<Short, String> UTENTI_DESC = new HashMap<Short, String>();  	// mappa utenti impianto	
	public static short     NUM_CHIAVI  = -1;											  // Numero chiavi dichiarate nel sistema

	public static HashMap<Short, String> CHIAVI_DESCR   = new HashMap<Short, String>(); //mappa descrizione chiavi impianto	
	public static HashMap<Short, Short> CHIAVI_UTENTE   = new HashMap<Short, Short>();  //mappa associazione chiavi utenti impianto
	public static HashMap<Short, Byte> CHIAVI_COLORE    = new HashMap<Short, Byte>();   //mappa colore chiavi impianto
	public static HashMap<Short, Byte> CHIAVI_STATO 	= new HashMap<Short, Byte>();   //mappa stato chiavi impianto

	public static short     NUM_RADIO 		    = -1; 				// Numero radio comandi dichiarati nel sistema
	public static short     NUM_USCITE 			= -1;					// Numero uscite dichiarate nel sistema
	//USCITE_DESC dato dalla coppia Id Uscita, Nome/Desc uscita
	public static HashMap<Short, String> USCITE_DESC    = new HashMap<Short, String>();  //mappa descrizione uscite impianto
	public static HashMap<Short, Byte> USCITE_STATO     = new HashMap<Short, Byte>();    //mappa stato uscite impianto

	public static short     NUM_AREE    = 0;
	/**
	 * AREE_DESC and STATO_AREE both have 16 entries, and resetDB loops over exactly 16. Resizing
	 * one without the other breaks that loop.
	 */
	public static String[] AREE_DESC = {"", "", "", "", "", "", "", "", "", "", "", ""
	                                  , "", "", "", ""};   //descrizione aree impianto
	public static int[] STATO_AREE = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; 		  //stato armamento area
	
	// App Parameters from Gaia
	public static String APP_VIPADDRESS     = "";
	public static long   APP_TIMEOUT        = 0;
	public static boolean APP_NORMA         = false;
	public static short HTTP_PORT           = 80;
	public static short TCP_PORT            = 10012;
	public static String[] APP_DESCR        = {"", "", "", "", "", "", "", ""}; 				// Descrizione centrali 
	/**
	 * Entries stay null until resetDB gives each one a new 4-byte array of zeros.
	 */
	public static byte[][] APP_IP           = {null, null, null, null, null, null, null, null}; // IP Address centrali

	public static int MAX_NUM_CAMS   = 4;		// Numero di telecamere massimo

	// Token di sicurezza per i dati di autenticazione utente
	public static int TOKEN             = 0;
	// Maschera di autenticazione
	public static short AUTH_AREAS      = 0;
	public static byte[] AUTH_FLAGS  = null;

	// Verifica cambio PIN di accesso utente
	public static boolean CAMBIO_PIN 	= false;

	public static int LOGGED_USER_ID  	= -1;  //Ultimo ID di utente loggato
	public static int PROFILE_ID  		= -1;  //Ultimo ID del profilo loggato
	// Gestione notifiche PUSH
	public static String BUNDLE_ID = "";
	public static String DEV_TOKEN = "";

	//-----------------------------------------------------------------------------------
	//  Gestione parallela eseguita sui dati Multicast
	public static RemoteComPalIPData[] PALIP = null;			// Listing Centrali di sistema con relativi IP Pal
	/**
	 * resetNotifiche locks NOTIF while clearing NOTIF_SAVED as well.
	 */
	public static final HashMap<RemoteComNotification, Dialog> NOTIF = new HashMap<RemoteComNotification, Dialog>();
	public static final HashMap<Integer, RemoteComNotification> NOTIF_SAVED = new HashMap<Integer, RemoteComNotification>();

	// HASH Map per i dati di innesto Web
	public static final HashMap<String, JSONArray> webdata      = new HashMap<String, JSONArray>();
	public static final HashMap<String, JSONArray> webdata_alt    = new HashMap<String, JSONArray>();
	public static final HashMap<String, JSONArray> bridgedata   = new HashMap<String, JSONArray>();

	//  Flag per il cablaggio dei dati Web
	public static boolean webdata_added 	  = false;
	public static boolean webdata_alt_added   = false;
	public static boolean bridgedata_added    = false;

	//  Comandi legati a WEB
	public static String link_cmd           = "";
	public static String login_cmd          = "";
	public static String refresh_cmd        = "";
	public static String logout_cmd         = "";
	public static Long timer_login          = 0L;
	//  Comandi legati a ponte Aikon
	public static String bridge_link_cmd    = "";
	public static String bridge_login_cmd   = "";
	public static String bridge_refresh_cmd = "";
	public static String bridge_logout_cmd  = "";
	public static String bridge_active_cmd  = "";
	public static Long bridge_timer_login   = 0L;

	

	///////////////  F U N Z I O N I   ///////////////////
	
	//-----------------------------------------------------------------------------------
	// Funzione di reset del DB
	//-----------------------------------------------------------------------------------
	public static void resetDB()
	{
		Log.d(AppSecGlobals.TAG, "resetDB");

		// Allochiamo la Table che poi verrà utilizzata nel corso del tempo
		PALIP = new RemoteComPalIPData[MAX_PALIP_NUM];
		
		for (int i=0; i<MAX_PALIP_NUM; i++)
		{
			PALIP[i] = new RemoteComPalIPData();

			// Usiamo sempre 8 telecamere per centrale
			PALIP[i].cam_desc       = new String[8];
			PALIP[i].cam_area       = new short[8];
			PALIP[i].cam_user       = new String[8];
			PALIP[i].cam_pwd        = new String[8];
			PALIP[i].cam_host       = new String[8];
			PALIP[i].cam_stream1    = new String[8];
			PALIP[i].cam_stream2    = new String[8];
			PALIP[i].cam_rtsp       = new short[8];

			//Creo defaults associati allocati
			for (int j=0; j<8; j++)
			{
				PALIP[i].cam_desc[j]     = "";
				PALIP[i].cam_area[j]     = 0; //Le aree partono dalla 0 per le telecamere
				PALIP[i].cam_user[j]     = "";
				PALIP[i].cam_pwd[j]      = "";
				PALIP[i].cam_host[j]     = "";
				PALIP[i].cam_stream1[j]  = "";
				PALIP[i].cam_stream2[j]  = "";
				PALIP[i].cam_rtsp[j]     = 0;
			}
		}

		webdata_added = false;
		webdata_alt_added = false;
		bridgedata_added = false;
		resetEventi();
		resetChiavi();
	    
	    // Al reset andiamo a cancellare tutti i parametri relativi al sistema
	    NUM_RADIO = -1;
	    NUM_USCITE = -1;
	    USCITE_DESC.clear();
	    USCITE_STATO.clear();		    
		PROFILE_ID = -1;		
		BUNDLE_ID = ""; 
		SCENA_NUM = 0;
		Arrays.fill(SCENA_DESC, "");

		DEV_TOKEN = "";  

	    for (int i = 0; i<16; i++)
	    {
	    	AREE_DESC[i] = "";
	    	STATO_AREE[i] = 0;
	    }

	    // Parametri presi dalla configurazione da SERVER GAIA!
	    for (int i = 0; i<8; i++)
	    {
	    	APP_DESCR[i] = "";
	    	// Every reset allocates new 4-byte arrays, so earlier references keep their old
	    	// address.
	    	APP_IP[i] = new byte[4];
	    	APP_IP[i][0] = 0;
	    	APP_IP[i][1] = 0;
	    	APP_IP[i][2] = 0;
	    	APP_IP[i][3] = 0;
	    }
	    
	    // Tasti Fxx
	    for (int i=0; i<8; i++)
	    {
	    	KEYFx[i] = -1;			
	    	KEYFx_DESC[i] = "";
	    }

	    APP_NORMA			= false; 
	}

	//-----------------------------------------------------------------------------------
	//  Funzione di reset Notifiche
	//-----------------------------------------------------------------------------------
	public static void resetNotifiche()
	{
		Log.d(AppSecGlobals.TAG, "resetNotifiche");
		
		// Clearing both maps inside one NOTIF block means readers that also lock NOTIF never see
		// one map cleared and the other not.
		synchronized(NOTIF)
		{
			NOTIF.clear();
			NOTIF_SAVED.clear();
		}
	}

	//-----------------------------------------------------------------------------------
	//  Funzione di reset dati Eventi
	//-----------------------------------------------------------------------------------
	public static void resetEventi()
	{
		Log.d(AppSecGlobals.TAG, "resetEventi");
		
		// Each Vector clear is atomic on its own. The two lists and the length counters are not
		// cleared as one step.
		LOG_EVENT_LIST.clear();
		LOG_ALARM_LIST.clear();
		 
		length_event = 0;
		length_alarm = 0;
	}

	//-----------------------------------------------------------------------------------
	//  Funzione di reset chiavi e Utenti
	//-----------------------------------------------------------------------------------
	public static void resetChiavi()
	{
		Log.d(AppSecGlobals.TAG, "resetChiavi");		
		//Dato non attendibile che necessiterà di aggiornamento
	    NUM_UTENTI = -1;
	    NUM_CHIAVI = -1;		
	    PAR_FIRST_CHECK = true;
	    USER_CHANGE_NUM = 0;
	    CHIAVI_CHANGE_NUM = 0;

		UTENTI_ID.clear();
		UTENTI_DESC.clear();
		CHIAVI_DESCR.clear();
		CHIAVI_COLORE.clear();
	    CHIAVI_UTENTE.clear();
	    CHIAVI_STATO.clear();
	}
}

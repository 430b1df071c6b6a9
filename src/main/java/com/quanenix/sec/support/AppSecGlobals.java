/*
 * Process-wide mutable state shared through static fields: message codes, JSON keys, intent action
 * names, media path pieces, log tags, cookies, flags and two local TLS proxies.
 * setGlobalsBasedOnAppType rewrites the vendor-dependent strings and the local proxy ports, so it
 * has to run before anything reads them or starts a proxy; until then the initializer values,
 * which match the VEDO branch, stay in place. Each start/stop pair manages one proxy, with null in
 * its static field meaning not running. LoadNativeLibraries loads the native libraries once per
 * process, tracked by a flag.
 */
package com.quanenix.sec.support;

import android.content.Context;
import android.os.StrictMode;

import com.selsalin.avapi.support.ConnectivityInfo;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.proxy.TcpToTlsProxy;
import com.quanenix.sec.MainApplication;

public class AppSecGlobals {
	/**
	 * ENABLE_VIDEO and DISABLE_VIDEO use 10 and 20, while the rest step by 100 from 100 to 700, so
	 * no two codes collide.
	 */
	public static final int ENABLE_VIDEO = 10;
	public static final int FROM_GENERIC_DEVICE = 100;
	public static final int FROM_AUDIO_VIDEO_DEVICE = 200;
	public static final int TO_PEXT_CALL = 300;
	public static final int TO_PINT_CALL = 400;
	public static final int GET_GRABS = 500;
	public static final int START_VIDEO_REC = 600;
	public static final int STOP_VIDEO_REC = 700;

	public static final int DISABLE_VIDEO = 20;

	public static final String VEDO_JSON_CONF = "app_config";
	public static final String VEDO_JSON_ACTIVE = "active";
	public static final String VEDO_JSON_URL = "/app_cfg.json";
	public static final String VEDO_JSON_DOMUS_CONF = "domus_config";
	public static final String VEDO_JSON_REFRESH = "refresh";
	public static final String VEDO_JSON_VISIBLE = "visible";
	public static final String VEDO_JSON_LOG = "log";
	public static final String VEDO_JSON_TIMER = "timer";
	public static final String VEDO_JSON_DOMUS_LOG = "domus_log";
	public static final String VEDO_JSON_LOGIN = "login";
	public static final String VEDO_JSON_LOGOUT = "logout";
	public static final String VEDO_JSON_ICON = "icon";
	public static final String VEDO_JSON_TYPE = "type";
	public static final String VEDO_JSON_DESC = "desc";
	public static final String VEDO_JSON_CONF_ALT="app_config_alternative";
	public static final String VEDO_JSON_ALARM_CONF = "alarm_config";
	public static final String VEDO_JSON_ALARM_LOG = "alarm_log";
	public static final String VEDO_JSON_LINK = "link";
	public static final String VEDO_JSON_LINK_LOG = "link_log";
    public static final String INTENT_MESSAGE_FUNC = "vedo_func_message";
    public static final String INTENT_MESSAGE_FINGERPRINT = "vedo_fingerprint_msg";
    public static final String INTENT_MESSAGE_ALERT = "vedo_alert_message";
    public static final String INTENT_MESSAGE_APP_VISIBLE = "vedo_app_visible";

    /**
     * Not final: the vendor, app name, media url base, log tags, lock names and both local proxy
     * ports are overwritten by setGlobalsBasedOnAppType.
     */
    public static String VENDOR_NAME = "Acme";
	public static String APP_NAME = "[VEDO]";
	public static String ALARM_CALL_INCOMING = "com.selsalin.vedo.alarm.INCOMING_CALL";
	public static String ALARM_CALL_OUTGOING = "com.selsalin.vedo.alarm.OUTGOING_CALL";
	public static String ALARM_CALL_OUTGOING_PEXT = "com.selsalin.vedo.alarm.OUTGOING_CALL_PEXT";
	public static String ALARM_ENABLE_VIDEO = "com.selsalin.vedo.alarm.ENABLE_VIDEO";
	public static String ALARM_GET_GRABS = "com.selsalin.vedo.alarm.GRABS";
	public static String ALARM_GET_VIDEO_REC = "com.selsalin.vedo.alarm.VIDEO_REC";
	public static String ALARM_STOP_VIDEO_REC = "com.selsalin.vedo.alarm.STOP_VIDEO_REC";
	public static boolean main_closed = true;

	/**
	 * Each constant carries an explicit code read through getVal. Codes 0 to 10 are contiguous,
	 * and NON_VALIDO uses 255, outside that range. The enum is package-private, so only this
	 * package can use it.
	 */
	static enum COLORI_CHIAVI {
		GRIGIO(0), BLU(1), GIALLO(2), ARANCIO(3), ROSSO(4), VERDE(5), GRIGIO_BLU(
				6), GRIGIO_GIALLO(7), GRIGIO_ARANCIO(8), GRIGIO_ROSSO(9), GRIGIO_VERDE(
				10), NON_VALIDO(255);
		private int value;

		private COLORI_CHIAVI(int value) {
			this.value = value;
		}

		public int getVal() {
			return value;
		}
	}

	public static String base_media_url = "vedo";
	public static String base_alarm_url = "alarm";
	public static String base_snap_url = "snap";
	public static String base_video_url = "video";
	public static final String suffix_video = ".3gp";
	public static final String suffix_video_nodot = "3gp";
	public static final String suffix_image = ".jpg";
	public static final String suffix_image_nodot = "jpg";
	/**
	 * Vector synchronizes each of its methods, so single add or remove calls from different
	 * threads are serialized. A check followed by an act still needs its own lock to stay atomic.
	 */
	public static java.util.Vector<String> media_added = new java.util.Vector<String>();
	public static int AudioPlayerBufferConfig = 0;

	public static String TAG = "AcmeVedoAPP";
	public static String TAG_VIDEO = "AcmeVedoVIDEO";
	public static String TAG_SIGNALING = "AcmeVedoSIGNALING";
	public static String TAG_PLAYER = "AcmeVedoPLAYER";
	public static String TAG_GRABBER = "AcmeVedoGRABBER";
	public static String TAG_SERVICE = "AcmeVedoSERVICE";
	public static String TAG_BG = "AcmeVedoBACKGROUND";
	public static String TAG_NETWORK = "AcmeVedoNETWORK";
	public static String SELSALIN_WIFILOCK_FULL = "AcmeVedoWifiFullLock";
	public static String SELSALIN_WAKELOCK = "AcmeVedoWakeLock";

	/**
	 * Null means not running. The start methods create a proxy only while the field is null, and
	 * the stop methods set it back to null.
	 */
	public static TcpToTlsProxy proxy_web = null;
	public static TcpToTlsProxy proxy_bridge = null;
	/**
	 * The web proxy and the bridge proxy use different loopback addresses and ports, so both can
	 * run at the same time.
	 */
	public static String LOCAL_PROXY_ADDR = "127.0.0.1";
	public static int LOCAL_PROXY_PORT = 60000;
	public static String LOCAL_PROXY_BRIDGE_ADDR = "127.0.0.2";
	public static int LOCAL_PROXY_BRIDGE_PORT = 60001;
	public static Integer user_pwd = 0;
	public static Context appContext = null;
	public static boolean force_remote_conn = false;

	public static org.apache.http.cookie.Cookie vedo_cookie  = null;
	public static org.apache.http.cookie.Cookie bridge_cookie  = null;

	public static boolean needShowUnitList = false;
	public static boolean needFirstReload = false;
	public static boolean needFullReload = true;
	public static boolean isNativeLibrariesLoaded = false;

	public static void startProxy() {
		// A second call while proxy_web exists does nothing. The call also does nothing unless
		// ConnectivityInfo reports a remote connection, with force_remote_conn passed through.
		if (proxy_web == null && ConnectivityInfo.isRemoteConnection(force_remote_conn)) {
			// setThreadPolicy applies only to the calling thread. After this, network or disk work
			// on that thread, including the main thread, is no longer flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();

			StrictMode.setThreadPolicy(policy);
			int dest_port = Integer.valueOf(UiUnitSettings.getWebServerPort());
			// The proxy listens on LOCAL_PROXY_ADDR at LOCAL_PROXY_PORT and forwards to the server
			// IP at the configured web port, using the web server SSL setting.
			proxy_web = new TcpToTlsProxy(LOCAL_PROXY_PORT, LOCAL_PROXY_ADDR,
					dest_port, ConnectivityInfo.getServerIp(force_remote_conn),
					UiUnitSettings.getWebServerSSL());
			proxy_web.start();
		}
	}

	public static void stopProxy() {
		if (proxy_web != null)
			proxy_web.stopProxy();
		// The field is cleared even when it was already null, so a later startProxy can build a
		// fresh proxy.
		proxy_web = null;
	}

	public static void startProxyBridge() {
		// On top of the null and remote checks, the bridge needs a remote server port above zero.
		// A port of 0 or less leaves proxy_bridge null.
		if (proxy_bridge == null
				&& Integer.valueOf(UiUnitSettings.getBridgeRemServerPort()) > 0
				&& ConnectivityInfo.isRemoteConnection(force_remote_conn)) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();

			StrictMode.setThreadPolicy(policy);
			int dest_port = Integer.valueOf(UiUnitSettings.getBridgeRemServerPort());
			proxy_bridge = new TcpToTlsProxy(LOCAL_PROXY_BRIDGE_PORT, LOCAL_PROXY_BRIDGE_ADDR,
					dest_port, ConnectivityInfo.getBridgeServerIp(force_remote_conn),
					UiUnitSettings.getBridgeServerSSL());
			proxy_bridge.start();
		}
	}

	public static void stopProxyBridge() {
		if (proxy_bridge != null)
			proxy_bridge.stopProxy();
		proxy_bridge = null;
	}

	/**
	 * The flag is set only after all five loads return. If one throws, the flag stays false, and a
	 * later call goes through the list again from the first library.
	 */
	public static void LoadNativeLibraries() {
		if (!isNativeLibrariesLoaded) {
			System.loadLibrary("ffmpeg");
			System.loadLibrary("sdl");
			System.loadLibrary("aec");
			System.loadLibrary("webrtc");
			System.loadLibrary("signaling");
			isNativeLibrariesLoaded = true;
		}
	}
	
	/**
	 * MainApplication.APPLICATION_TYPE picks one of two value sets. VEDO gets the same values as
	 * the field initializers, and any other type gets the alternate set. A proxy that is already
	 * running keeps the port it was built with, and only later starts use the new values.
	 */
	public static void setGlobalsBasedOnAppType() {
		if (MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO) {
			AppSecGlobals.VENDOR_NAME = "Acme";
			AppSecGlobals.APP_NAME = "[VEDO]";
			AppSecGlobals.base_media_url = "vedo";
			AppSecGlobals.TAG = "AcmeVedoAPP";
			AppSecGlobals.TAG_VIDEO = "AcmeVedoVIDEO";
			AppSecGlobals.TAG_SIGNALING = "AcmeVedoSIGNALING";
			AppSecGlobals.TAG_PLAYER = "AcmeVedoPLAYER";
			AppSecGlobals.TAG_GRABBER = "AcmeVedoGRABBER";
			AppSecGlobals.TAG_SERVICE = "AcmeVedoSERVICE";
			AppSecGlobals.TAG_BG = "AcmeVedoBACKGROUND";
			AppSecGlobals.TAG_NETWORK = "AcmeVedoNETWORK";
			AppSecGlobals.SELSALIN_WIFILOCK_FULL = "AcmeVedoWifiFullLock";
			AppSecGlobals.SELSALIN_WAKELOCK = "AcmeVedoWakeLock";
			AppSecGlobals.LOCAL_PROXY_PORT = 60000;
			AppSecGlobals.LOCAL_PROXY_BRIDGE_PORT = 60001;
		} else {
			AppSecGlobals.VENDOR_NAME = "Orbitex";
			AppSecGlobals.APP_NAME = "[ELITE]";
			// Only base_media_url changes here; base_alarm_url, base_snap_url and base_video_url
			// keep their values for both types.
			AppSecGlobals.base_media_url = "elite";
			AppSecGlobals.TAG = "OrbitexEliteAPP";
			AppSecGlobals.TAG_VIDEO = "OrbitexEliteVIDEO";
			AppSecGlobals.TAG_SIGNALING = "OrbitexEliteSIGNALING";
			AppSecGlobals.TAG_PLAYER = "OrbitexElitePLAYER";
			AppSecGlobals.TAG_GRABBER = "OrbitexEliteGRABBER";
			AppSecGlobals.TAG_SERVICE = "OrbitexEliteSERVICE";
			AppSecGlobals.TAG_BG = "OrbitexEliteBACKGROUND";
			AppSecGlobals.TAG_NETWORK = "OrbitexEliteNETWORK";
			AppSecGlobals.SELSALIN_WIFILOCK_FULL = "OrbitexEliteWifiFullLock";
			AppSecGlobals.SELSALIN_WAKELOCK = "OrbitexEliteWakeLock";
			// The local ports differ between the two branches: 61000/61001 here versus 60000/60001
			// above.
			AppSecGlobals.LOCAL_PROXY_PORT = 61000;
			AppSecGlobals.LOCAL_PROXY_BRIDGE_PORT = 61001;
		}
	}
}

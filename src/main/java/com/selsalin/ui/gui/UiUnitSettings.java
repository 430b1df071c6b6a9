/*
 * Shows and edits the settings of one unit on a preference screen, and gives the rest of the
 * program static getters and setters that read those settings from the default SharedPreferences
 * through AppSecGlobals.appContext. Each getter parses the stored text and falls back to a fixed
 * default when there is no context, no value or no parsable value. When the screen resumes, it
 * prunes its preference tree by database version, application type and RemoteComDataBase.NUM_AREE,
 * then registers itself as the change listener until it pauses. An edit to a connection key is
 * saved to the settings database, open sessions are logged out and both proxies stop; a name edit
 * is checked for uniqueness and the unit's media folder is renamed. The static field me holds the
 * live instance from onCreate until onStop, so kill_activity and deleteUnit can act on it, and
 * setting_dialog holds the last dialog shown.
 */
package com.selsalin.ui.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.selsalin.avapi.support.TimerManager;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.event.NetTaskAnswer;
import com.selsalin.ui.gui.component.TabBridgeEvoViewActivity;
import com.selsalin.ui.gui.component.TabBridgeViewActivity;
import com.selsalin.ui.gui.component.TabWebViewActivity;
import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.MainApplication;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.support.AppSecFileModel;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.io.File;

public class UiUnitSettings extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener, NetTaskAnswer{

	/**
	 * Key of the unit's display name. The change listener rejects a name another unit already has,
	 * and otherwise renames the unit's media folder to match.
	 */
	public static final String serverNameSetting = "vedo_button_server_name";
	/**
	 * Key of the unit id, stored as a long. getServerId reads it, setServerId writes it, and
	 * saving and deleting the unit in the database both use it.
	 */
	public static final String serverIdSetting = "vedo_server_id";
	
	public static final String showNotifs = "pref_show_notif";
	public static final String serverIp = "vedo_server_ip";
	public static final String remserverIp = "vedo_rem_server_ip";
	/**
	 * Key under which a resolved remote server address is kept. Editing the remote server address
	 * clears it to "" before a new network task is scheduled. It is not in the listener's save
	 * list, so writing it starts no save or logout.
	 */
	public static final String res_remserverIp = "vedo_resolved_server_ip"; 
	
	/**
	 * Port keys from here on hold text, not numbers. Each getter trims and parses it and falls
	 * back to its own default when that fails.
	 */
	public static final String serverPortSetting = "vedo_server_port";
	public static final String remServerPortSetting = "vedo_rem_server_port";
	/**
	 * The palip, stream and csp keys with index 0 to 3 are picked by getRemotePalipPort,
	 * getRemoteStreamPort and getRemoteCspPort from their palip_id argument.
	 */
	public static final String remPalip0PortSetting = "palip0_rem_port";
	public static final String remPalip1PortSetting = "palip1_rem_port";
	public static final String remStream0PortSetting = "stream0_rem_port";
	public static final String remStream1PortSetting = "stream1_rem_port";
	public static final String remCsp0PortSetting = "csp0_rem_port";
	public static final String remCsp1PortSetting = "csp1_rem_port";
	public static final String remPalip2PortSetting = "palip2_rem_port";
	public static final String remPalip3PortSetting = "palip3_rem_port";
	public static final String remStream2PortSetting = "stream2_rem_port";
	public static final String remStream3PortSetting = "stream3_rem_port";
	public static final String remCsp2PortSetting = "csp2_rem_port";
	public static final String remCsp3PortSetting = "csp3_rem_port";
	public static final String remBitrateSetting = "bitrate_rem";
	
	/**
	 * Key looked for in the data Bundle of messages to settings_handler. Its presence alone,
	 * whatever its value, makes MyHandler show the address-not-resolved dialog.
	 */
	public static final String NO_HOSTNAME = "nohostname";
	public static final String deviceId = "vedo_device_id";
	/**
	 * Key of the device password, kept as text. The listener accepts only values that parse to an
	 * integer from 0 to 65535.
	 */
	public static final String devicePwd = "vedo_device_pwd_disp";
	
	/**
	 * Key of the bridge category, which onResume removes from the main screen for the ELITE
	 * application type.
	 */
	public static final String pref_cat_key_bridge = "pref_cat_key_bridge";
	
	/**
	 * Key of the stored database version, an int. getDbVersion returns -1 when it is absent, and
	 * onResume treats -1 as unknown rather than old.
	 */
	public static final String dbVersion = "vedo_pref_dbversion";
	public static final String webServerPort = "vedo_web_server_port";
	public static final String webServerSSL = "vedo_pref_webssl";
	public static final String bridgePwd = "vedo_user_pwd_bridge";
	public static final String bridgeServerIp = "vedo_bridge_server_ip";
	public static final String bridgeResRemServerIp = "vedo_bridge_resolved_server_ip";
	public static final String bridgeRemServerIp = "vedo_bridge_rem_server_ip";
	public static final String bridgeServerPort = "vedo_bridge_loc_server_port";
	public static final String bridgeRemServerPort = "vedo_bridge_rem_server_port";
	public static final String bridgeServerSSL = "vedo_bridge_ssl";

	/**
	 * Check and port keys for hi-res cameras come in pairs, for palip 0 to 3 and camera 1 to 4,
	 * sixteen pairs in all. getHiResCamRemote and getHiResCamRemotePort map a (palip, cam) pair to
	 * one of them, and onResume removes all of them from the screen for older database versions.
	 */
	public static final String pal0_cam1_check = "vedo_pref_pal0_cam1_hires";
	public static final String pal0_cam1_port = "vedo_pal0_cam1_hires_port";
	public static final String pal0_cam2_check = "vedo_pref_pal0_cam2_hires";
	public static final String pal0_cam2_port = "vedo_pal0_cam2_hires_port";
	public static final String pal0_cam3_check = "vedo_pref_pal0_cam3_hires";
	public static final String pal0_cam3_port = "vedo_pal0_cam3_hires_port";
	public static final String pal0_cam4_check = "vedo_pref_pal0_cam4_hires";
	public static final String pal0_cam4_port = "vedo_pal0_cam4_hires_port";
	
	public static final String pal1_cam1_check = "vedo_pref_pal1_cam1_hires";
	public static final String pal1_cam1_port = "vedo_pal1_cam1_hires_port";
	public static final String pal1_cam2_check = "vedo_pref_pal1_cam2_hires";
	public static final String pal1_cam2_port = "vedo_pal1_cam2_hires_port";
	public static final String pal1_cam3_check = "vedo_pref_pal1_cam3_hires";
	public static final String pal1_cam3_port = "vedo_pal1_cam3_hires_port";
	public static final String pal1_cam4_check = "vedo_pref_pal1_cam4_hires";
	public static final String pal1_cam4_port = "vedo_pal1_cam4_hires_port";
	
	public static final String pal2_cam1_check = "vedo_pref_pal2_cam1_hires";
	public static final String pal2_cam1_port = "vedo_pal2_cam1_hires_port";
	public static final String pal2_cam2_check = "vedo_pref_pal2_cam2_hires";
	public static final String pal2_cam2_port = "vedo_pal2_cam2_hires_port";
	public static final String pal2_cam3_check = "vedo_pref_pal2_cam3_hires";
	public static final String pal2_cam3_port = "vedo_pal2_cam3_hires_port";
	public static final String pal2_cam4_check = "vedo_pref_pal2_cam4_hires";
	public static final String pal2_cam4_port = "vedo_pal2_cam4_hires_port";
	
	public static final String pal3_cam1_check = "vedo_pref_pal3_cam1_hires";
	public static final String pal3_cam1_port = "vedo_pal3_cam1_hires_port";
	public static final String pal3_cam2_check = "vedo_pref_pal3_cam2_hires";
	public static final String pal3_cam2_port = "vedo_pal3_cam2_hires_port";
	public static final String pal3_cam3_check = "vedo_pref_pal3_cam3_hires";
	public static final String pal3_cam3_port = "vedo_pal3_cam3_hires_port";
	public static final String pal3_cam4_check = "vedo_pref_pal3_cam4_hires";
	public static final String pal3_cam4_port = "vedo_pal3_cam4_hires_port";
	
	/**
	 * The live screen, set in onCreate and cleared in onStop and kill_activity. The static
	 * deleteUnit and kill_activity reach the instance only through it, so they do nothing to the
	 * screen while it is null.
	 */
	private static UiUnitSettings me = null; 
	
	/**
	 * Name of the folder that currently holds this unit's media. It is captured in onCreate and
	 * moved forward only after a successful rename, so the next rename starts from the folder that
	 * really exists.
	 */
	public String currentServerName = "";
	/**
	 * Set by deleteUnit before the screen finishes, so onStop skips refreshing the unit list with
	 * a unit that has just been deleted. onCreate resets it for each new screen.
	 */
	public static boolean request_delete = false;
	
	/**
	 * Only the most recent dialog is kept here. A second dialog replaces the reference without
	 * dismissing the first, and onPause or an OK press dismisses only the one referenced.
	 */
	private static Dialog setting_dialog=null;
	//---------------------------------------------------------------
	public static void kill_activity(){
		// Finishes the live screen if there is one. me is cleared in either case, so later static
		// calls find no instance.
		if(me!=null)
			me.finish();
		me=null;
	}
	//---------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(AppSecGlobals.TAG,"[SETTING] UiUnitSettings onCreate");        
        // The preference tree comes from the XML resource. onResume later removes entries from it
        // by key, so those keys must match the resource.
        addPreferencesFromResource(R.xml.settings_unit_layout);
        // Phones are locked to portrait. Tablets keep whatever orientation they had.
        if (!AppSecUtils.isTabletDevice(this))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Published before anything else can call kill_activity or deleteUnit on it.
        me=this;
        request_delete=false;
        // Records the name the media folder has now, as the old path for a later rename in
        // onSharedPreferenceChanged.
        currentServerName = getServerName();
    }
    //---------------------------------------------------------------
    public void onStart() {
		Log.i(AppSecGlobals.TAG,"[SETTING] UiUnitSettings onStart");
		super.onStart();
		// Paired with MainApplication.activityPaused in onStop.
		MainApplication.activityResumed(false);
	}
    //---------------------------------------------------------------
    @Override
    protected void onResume() {
			super.onResume();
			Log.d(AppSecGlobals.TAG,"[SETTING] UiUnitSettings onResume");
			// The engine's current context and handler become this screen. showErrorDialog and
			// showMessageDialog build their dialogs on that context, and messages sent to the
			// engine's handler reach MyHandler.
			AppSecEngine.setCurrentCtx(this);
			AppSecEngine.setCurrentHandler(settings_handler);
			
			// Hide the hi-res camera settings for older database versions, unless an earlier resume
			// already removed them
			if(UiUnitSettings.getDbVersion()<RemoteComDataBase.DB_VERSION_26 && UiUnitSettings.getDbVersion()!=-1 && findPreference("vedo_pref_pal0_cam1_hires")!=null){
				PreferenceCategory pref_cat_key_palip0 = (PreferenceCategory) findPreference("palip0_category");
				CheckBoxPreference pal0_cam1_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal0_cam1_hires");
				EditTextPreference pal0_cam1_port_p = (EditTextPreference) findPreference("vedo_pal0_cam1_hires_port");
				// Each check and port pair is removed from its own palip category. The same
				// pattern repeats for cameras 1 to 4 of palips 0 to 3.
				pref_cat_key_palip0.removePreference(pal0_cam1_check_p);
				pref_cat_key_palip0.removePreference(pal0_cam1_port_p);
				
				
				CheckBoxPreference pal0_cam2_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal0_cam2_hires");
				EditTextPreference pal0_cam2_port_p = (EditTextPreference) findPreference("vedo_pal0_cam2_hires_port");
				pref_cat_key_palip0.removePreference(pal0_cam2_check_p);
				pref_cat_key_palip0.removePreference(pal0_cam2_port_p);
				
				CheckBoxPreference pal0_cam3_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal0_cam3_hires");
				EditTextPreference pal0_cam3_port_p = (EditTextPreference) findPreference("vedo_pal0_cam3_hires_port");
				pref_cat_key_palip0.removePreference(pal0_cam3_check_p);
				pref_cat_key_palip0.removePreference(pal0_cam3_port_p);
				
				CheckBoxPreference pal0_cam4_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal0_cam4_hires");
				EditTextPreference pal0_cam4_port_p = (EditTextPreference) findPreference("vedo_pal0_cam4_hires_port");
				pref_cat_key_palip0.removePreference(pal0_cam4_check_p);
				pref_cat_key_palip0.removePreference(pal0_cam4_port_p);
				
				PreferenceCategory pref_cat_key_palip1 = (PreferenceCategory) findPreference("palip1_category");
				CheckBoxPreference pal1_cam1_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal1_cam1_hires");
				EditTextPreference pal1_cam1_port_p = (EditTextPreference) findPreference("vedo_pal1_cam1_hires_port");
				pref_cat_key_palip1.removePreference(pal1_cam1_check_p);
				pref_cat_key_palip1.removePreference(pal1_cam1_port_p);
				
				CheckBoxPreference pal1_cam2_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal1_cam2_hires");
				EditTextPreference pal1_cam2_port_p = (EditTextPreference) findPreference("vedo_pal1_cam2_hires_port");
				pref_cat_key_palip1.removePreference(pal1_cam2_check_p);
				pref_cat_key_palip1.removePreference(pal1_cam2_port_p);
				
				CheckBoxPreference pal1_cam3_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal1_cam3_hires");
				EditTextPreference pal1_cam3_port_p = (EditTextPreference) findPreference("vedo_pal1_cam3_hires_port");
				pref_cat_key_palip1.removePreference(pal1_cam3_check_p);
				pref_cat_key_palip1.removePreference(pal1_cam3_port_p);
				
				CheckBoxPreference pal1_cam4_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal1_cam4_hires");
				EditTextPreference pal1_cam4_port_p = (EditTextPreference) findPreference("vedo_pal1_cam4_hires_port");
				pref_cat_key_palip1.removePreference(pal1_cam4_check_p);
				pref_cat_key_palip1.removePreference(pal1_cam4_port_p);
				
				PreferenceCategory pref_cat_key_palip2 = (PreferenceCategory) findPreference("palip2_category");
				CheckBoxPreference pal2_cam1_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal2_cam1_hires");
				EditTextPreference pal2_cam1_port_p = (EditTextPreference) findPreference("vedo_pal2_cam1_hires_port");
				pref_cat_key_palip2.removePreference(pal2_cam1_check_p);
				pref_cat_key_palip2.removePreference(pal2_cam1_port_p);
				
				CheckBoxPreference pal2_cam2_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal2_cam2_hires");
				EditTextPreference pal2_cam2_port_p = (EditTextPreference) findPreference("vedo_pal2_cam2_hires_port");
				pref_cat_key_palip2.removePreference(pal2_cam2_check_p);
				pref_cat_key_palip2.removePreference(pal2_cam2_port_p);
				
				CheckBoxPreference pal2_cam3_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal2_cam3_hires");
				EditTextPreference pal2_cam3_port_p = (EditTextPreference) findPreference("vedo_pal2_cam3_hires_port");
				pref_cat_key_palip2.removePreference(pal2_cam3_check_p);
				pref_cat_key_palip2.removePreference(pal2_cam3_port_p);
				
				CheckBoxPreference pal2_cam4_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal2_cam4_hires");
				EditTextPreference pal2_cam4_port_p = (EditTextPreference) findPreference("vedo_pal2_cam4_hires_port");
				pref_cat_key_palip2.removePreference(pal2_cam4_check_p);
				pref_cat_key_palip2.removePreference(pal2_cam4_port_p);
				
				PreferenceCategory pref_cat_key_palip3 = (PreferenceCategory) findPreference("palip3_category");
				CheckBoxPreference pal3_cam1_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal3_cam1_hires");
				EditTextPreference pal3_cam1_port_p = (EditTextPreference) findPreference("vedo_pal3_cam1_hires_port");
				pref_cat_key_palip3.removePreference(pal3_cam1_check_p);
				pref_cat_key_palip3.removePreference(pal3_cam1_port_p);
				
				CheckBoxPreference pal3_cam2_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal3_cam2_hires");
				EditTextPreference pal3_cam2_port_p = (EditTextPreference) findPreference("vedo_pal3_cam2_hires_port");
				pref_cat_key_palip3.removePreference(pal3_cam2_check_p);
				pref_cat_key_palip3.removePreference(pal3_cam2_port_p);
				
				CheckBoxPreference pal3_cam3_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal3_cam3_hires");
				EditTextPreference pal3_cam3_port_p = (EditTextPreference) findPreference("vedo_pal3_cam3_hires_port");
				pref_cat_key_palip3.removePreference(pal3_cam3_check_p);
				pref_cat_key_palip3.removePreference(pal3_cam3_port_p);
				
				CheckBoxPreference pal3_cam4_check_p = (CheckBoxPreference) findPreference("vedo_pref_pal3_cam4_hires");
				EditTextPreference pal3_cam4_port_p = (EditTextPreference) findPreference("vedo_pal3_cam4_hires_port");
				pref_cat_key_palip3.removePreference(pal3_cam4_check_p);
				pref_cat_key_palip3.removePreference(pal3_cam4_port_p);
				
			}

			
			// The bridge category is removed only for the ELITE application type. The null checks
			// let a second resume pass after it has already gone.
			if (MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.ELITE) {
				PreferenceScreen mainScreen = (PreferenceScreen) findPreference("pref_main_key");
				PreferenceCategory pref_cat_key_bridge = (PreferenceCategory) findPreference(UiUnitSettings.pref_cat_key_bridge);
				if (mainScreen != null && pref_cat_key_bridge != null) {
					mainScreen.removePreference(pref_cat_key_bridge);
				}
			}
			
			//Remove palip 2 and 3 categories if not needed
			if(RemoteComDataBase.NUM_AREE<16 && RemoteComDataBase.NUM_AREE>0){
				PreferenceScreen prefScreen = (PreferenceScreen)findPreference("pref_key_remote");
				PreferenceCategory pref_cat_key_palip2 = (PreferenceCategory) findPreference("palip2_category");
				PreferenceCategory pref_cat_key_palip3 = (PreferenceCategory) findPreference("palip3_category");
	            if (prefScreen != null && pref_cat_key_palip2 != null)
	            	prefScreen.removePreference(pref_cat_key_palip2);
	            if (prefScreen != null && pref_cat_key_palip3 != null)
	            	prefScreen.removePreference(pref_cat_key_palip3);
	            
			}
				
			// Registered on each resume and unregistered in onPause, so edits trigger saves and
			// logouts only while the screen is in front.
			getPreferenceManager().getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}
    //---------------------------------------------------------------
	@Override
    protected void onPause() {
            super.onPause();
            Log.d(AppSecGlobals.TAG,"[SETTING] UiUnitSettings onPause");
            // Must match the registration in onResume, or a paused screen would keep saving and
            // logging out on changes made elsewhere.
            getPreferenceManager().getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
            // The dialog is dismissed here so none stays open on a screen that is leaving the
            // front.
            if(setting_dialog!=null){
				setting_dialog.dismiss();
				setting_dialog=null;
            }
    }
	//---------------------------------------------------------------
    protected void onStop() {
            Log.d(AppSecGlobals.TAG,"[SETTING] UiUnitSettings onStop");           
            super.onStop();
    		MainApplication.activityPaused();
    		// From here on, kill_activity and deleteUnit no longer reach this instance.
    		me=null;
    		// Unless a deletion is under way, the parent settings screen rebuilds its unit list so
    		// it shows this unit's edits.
    		if(!request_delete){
	    		if(UiSettings.getUiSettings()!=null)
	    			UiSettings.updateUnitListPreferences(UiSettings.getUiSettings());
    		}
    }
    //-----------------------------------------------------------------------
    public static void deleteUnit(){
    	// The last remaining unit can't be deleted: an error dialog is shown and nothing else
    	// changes.
    	if (UiSettings.getSettingDb().getAllUnits().size()==1){
    		UiUnitSettings.showErrorDialog(R.string.cannot_delete_unit);
    	}
    	else{
    		// Set before the screen finishes so its onStop sees it and skips the unit list
    		// refresh.
    		request_delete=true;
    		if(me!=null)
    			me.deleteCurrentUnitSettings();
    		if(UiSettings.getUiSettings()!=null)
    			UiSettings.selectFirstUnitInList(UiSettings.getUiSettings(),true);
    		
    		// Finishing triggers onStop, which then clears me.
    		if(me!=null)
    			me.finish();
    	}    	
    }
    
  //-----------------------------------------------------------------------
    public static AppSecFileModel getCurrentUnitSettings(){
    	// Builds the file model for the current unit by calling this class's getters one by one,
    	// so each field carries that getter's default when nothing valid is stored.
    	AppSecFileModel data = new AppSecFileModel();
    	// Fixed values: the model version is 1, the ringtone is empty and connection_notification
    	// is 0, whatever the preferences hold.
    	data.app_db_version = 1;
    	data.impianto.name = UiUnitSettings.getServerName();
    	data.impianto.agent_id = UiUnitSettings.getUnitDeviceId();
    	data.impianto.pwd_dispositivo = UiUnitSettings.getDevicePwd();
    	data.impianto.pwd_bridge = UiUnitSettings.getBridgePwd();
    	// read as the engine reads it
    	data.impianto.inactivityTimer = UiSettings.getLogoutTimeoutSeconds();
    	data.impianto.ringtone = "";
    	data.impianto.ip_centrale = UiUnitSettings.getServerIp();
    	data.impianto.porta_centrale = UiUnitSettings.getServerPort();
    	data.impianto.ip_bridge = UiUnitSettings.getBridgeServerIp();
    	data.impianto.porta_bridge = UiUnitSettings.getBridgeServerPort();
    	data.impianto.connection_notification = 0;
    	data.impianto.remote_bytestream = UiUnitSettings.getRemoteBitrate();
    	data.impianto.remote_ip_centrale = UiUnitSettings.getRemoteServerIp();
    	data.impianto.remote_porta_centrale = UiUnitSettings.getRemoteServerPort();
    	data.impianto.remote_http_port = UiUnitSettings.getWebServerPort();
    	// Booleans become 1 or 0 in the model, as for the bridge SSL flag and the camera checks
    	// below.
    	data.impianto.remote_ssl = (UiUnitSettings.getWebServerSSL())?1:0;
    	data.impianto.remote_ip_bridge = UiUnitSettings.getBridgeRemServerIp();
    	data.impianto.remote_port_bridge = UiUnitSettings.getBridgeRemServerPort();
    	data.impianto.remote_ssl_bridge = (UiUnitSettings.getBridgeServerSSL())?1:0;
    	// Palip indexes 0 to 3 fill the fields numbered 1 to 4. For example,
    	// getRemoteStreamPort(1) goes into remote_pal2_stream_port.
    	data.impianto.remote_pal1_stream_port = UiUnitSettings.getRemoteStreamPort(0);
    	data.impianto.remote_pal1_csp_port = UiUnitSettings.getRemoteCspPort(0);
    	data.impianto.remote_pal1_grab_port = UiUnitSettings.getRemotePalipPort(0);
    	data.impianto.remote_pal2_stream_port = UiUnitSettings.getRemoteStreamPort(1);
    	data.impianto.remote_pal2_csp_port = UiUnitSettings.getRemoteCspPort(1);
    	data.impianto.remote_pal2_grab_port = UiUnitSettings.getRemotePalipPort(1);
    	data.impianto.remote_pal3_stream_port = UiUnitSettings.getRemoteStreamPort(2);
    	data.impianto.remote_pal3_csp_port = UiUnitSettings.getRemoteCspPort(2);
    	data.impianto.remote_pal3_grab_port = UiUnitSettings.getRemotePalipPort(2);
    	data.impianto.remote_pal4_stream_port = UiUnitSettings.getRemoteStreamPort(3);
    	data.impianto.remote_pal4_csp_port = UiUnitSettings.getRemoteCspPort(3);
    	data.impianto.remote_pal4_grab_port = UiUnitSettings.getRemotePalipPort(3);
    	
    	// Camera fields follow the same shift: getHiResCamRemote(0, 1) fills pal1cam1. Ports are
    	// turned into text by string concatenation, so port 8080 becomes "8080", and a missing
    	// port becomes "0".
    	data.impianto.pal1cam1 = (UiUnitSettings.getHiResCamRemote(0, 1))?1:0;
    	data.impianto.pal1cam1port = UiUnitSettings.getHiResCamRemotePort(0, 1)+"";
    	data.impianto.pal1cam2 = (UiUnitSettings.getHiResCamRemote(0, 2))?1:0;
    	data.impianto.pal1cam2port = UiUnitSettings.getHiResCamRemotePort(0, 2)+"";
    	data.impianto.pal1cam3 = (UiUnitSettings.getHiResCamRemote(0, 3))?1:0;
    	data.impianto.pal1cam3port = UiUnitSettings.getHiResCamRemotePort(0, 3)+"";
    	data.impianto.pal1cam4 = (UiUnitSettings.getHiResCamRemote(0, 4))?1:0;
    	data.impianto.pal1cam4port = UiUnitSettings.getHiResCamRemotePort(0, 4)+"";
    	
    	data.impianto.pal2cam1 = (UiUnitSettings.getHiResCamRemote(1, 1))?1:0;
    	data.impianto.pal2cam1port = UiUnitSettings.getHiResCamRemotePort(1, 1)+"";
    	data.impianto.pal2cam2 = (UiUnitSettings.getHiResCamRemote(1, 2))?1:0;
    	data.impianto.pal2cam2port = UiUnitSettings.getHiResCamRemotePort(1, 2)+"";
    	data.impianto.pal2cam3 = (UiUnitSettings.getHiResCamRemote(1, 3))?1:0;
    	data.impianto.pal2cam3port = UiUnitSettings.getHiResCamRemotePort(1, 3)+"";
    	data.impianto.pal2cam4 = (UiUnitSettings.getHiResCamRemote(1, 4))?1:0;
    	data.impianto.pal2cam4port = UiUnitSettings.getHiResCamRemotePort(1, 4)+"";
    	
    	data.impianto.pal3cam1 = (UiUnitSettings.getHiResCamRemote(2, 1))?1:0;
    	data.impianto.pal3cam1port = UiUnitSettings.getHiResCamRemotePort(2, 1)+"";
    	data.impianto.pal3cam2 = (UiUnitSettings.getHiResCamRemote(2, 2))?1:0;
    	data.impianto.pal3cam2port = UiUnitSettings.getHiResCamRemotePort(2, 2)+"";
    	data.impianto.pal3cam3 = (UiUnitSettings.getHiResCamRemote(2, 3))?1:0;
    	data.impianto.pal3cam3port = UiUnitSettings.getHiResCamRemotePort(2, 3)+"";
    	data.impianto.pal3cam4 = (UiUnitSettings.getHiResCamRemote(2, 4))?1:0;
    	data.impianto.pal3cam4port = UiUnitSettings.getHiResCamRemotePort(2, 4)+"";
    	
    	data.impianto.pal4cam1 = (UiUnitSettings.getHiResCamRemote(3, 1))?1:0;
    	data.impianto.pal4cam1port = UiUnitSettings.getHiResCamRemotePort(3, 1)+"";
    	data.impianto.pal4cam2 = (UiUnitSettings.getHiResCamRemote(3, 2))?1:0;
    	data.impianto.pal4cam2port = UiUnitSettings.getHiResCamRemotePort(3, 2)+"";
    	data.impianto.pal4cam3 = (UiUnitSettings.getHiResCamRemote(3, 3))?1:0;
    	data.impianto.pal4cam3port = UiUnitSettings.getHiResCamRemotePort(3, 3)+"";
    	data.impianto.pal4cam4 = (UiUnitSettings.getHiResCamRemote(3, 4))?1:0;
    	data.impianto.pal4cam4port = UiUnitSettings.getHiResCamRemotePort(3, 4)+"";
    	
    	data.impianto.db_version = UiUnitSettings.getDbVersion();
    	
    	// Always 4, even when onResume has hidden palips 2 and 3 for a smaller
    	// RemoteComDataBase.NUM_AREE.
    	data.impianto.palip_number = 4;
    	// Inverted: showing notifications gives 0 and hiding them gives 1.
    	data.impianto.disable_notification = (UiUnitSettings.getShowNotifications())? 0 : 1;
    	
    	return data;
    }
    
    //-----------------------------------------------------------------------
    public static void saveCurrentUnitSettings(){
    	// Builds a unit record from the current preferences, in the constructor's positional
    	// order. That order is not uniform: the ports for palips 0 and 1 come before those for
    	// palips 2 and 3. Since most arguments are ints, a reordering would swap values without a
    	// compile error.
    	UnitSettingElement unit = new UnitSettingElement(
    			getServerId(),
    			getServerName(),
    			UiUnitSettings.getUnitDeviceId(),
    			getDevicePwd(),
    			getServerIp(),
    			getServerPort(),
    			getRemoteServerIp(),
    			getRemoteServerPort(),
    			getBridgePwd(),
    			getBridgeServerIp(),
    			getBridgeServerPort(),
    			getBridgeRemServerIp(),
    			getBridgeRemServerPort(),
    			getBridgeServerSSL(),
    			getRemotePalipPort(0),
    			getRemotePalipPort(1),
    			getRemoteStreamPort(0),
    			getRemoteStreamPort(1),
    			getRemoteCspPort(0),
    			getRemoteCspPort(1),
    			getRemotePalipPort(2),
    			getRemotePalipPort(3),
    			getRemoteStreamPort(2),
    			getRemoteStreamPort(3),
    			getRemoteCspPort(2),
    			getRemoteCspPort(3),
    			getRemoteBitrate(),
    			getWebServerPort(),
    			getWebServerSSL(),
    			getDbVersion(),
    			getHiResCamRemote(0, 1),
    	    	getHiResCamRemotePort(0, 1),
    	    	getHiResCamRemote(0, 2),
    	    	getHiResCamRemotePort(0, 2),
    	    	getHiResCamRemote(0, 3),
    	    	getHiResCamRemotePort(0, 3),
    	    	getHiResCamRemote(0, 4),
    	    	getHiResCamRemotePort(0, 4),
    	    	
    	    	getHiResCamRemote(1, 1),
    	    	getHiResCamRemotePort(1, 1),
    	    	getHiResCamRemote(1, 2),
    	    	getHiResCamRemotePort(1, 2),
    	    	getHiResCamRemote(1, 3),
    	    	getHiResCamRemotePort(1, 3),
    	    	getHiResCamRemote(1, 4),
    	    	getHiResCamRemotePort(1, 4),
    	    	
    	    	getHiResCamRemote(2, 1),
    	    	getHiResCamRemotePort(2, 1),
    	    	getHiResCamRemote(2, 2),
    	    	getHiResCamRemotePort(2, 2),
    	    	getHiResCamRemote(2, 3),
    	    	getHiResCamRemotePort(2, 3),
    	    	getHiResCamRemote(2, 4),
    	    	getHiResCamRemotePort(2, 4),
    	    	
    	    	getHiResCamRemote(3, 1),
    	    	getHiResCamRemotePort(3, 1),
    	    	getHiResCamRemote(3, 2),
    	    	getHiResCamRemotePort(3, 2),
    	    	getHiResCamRemote(3, 3),
    	    	getHiResCamRemotePort(3, 3),
    	    	getHiResCamRemote(3, 4),
    	    	getHiResCamRemotePort(3, 4),
    			getShowNotifications());
    	// The listener calls this after each accepted edit, with the same server id every time.
    	UiSettings.getSettingDb().insertUnit(unit);
    }
  //-----------------------------------------------------------------------
    // Delete a unit from database
    protected void deleteCurrentUnitSettings(){
    	// Deletes the row whose id is the one now stored under serverIdSetting.
    	UiSettings.getSettingDb().delUnit(getServerId());    	
    }
    
    //-----------------------------------------------------------------------
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// This check runs first, and an invalid password skips everything below. The rejected
		// value is replaced by the one stored in the database, as for a rejected name, without
		// re-entering this listener: the unit is not changed.
		if(key.equals("vedo_device_pwd_disp") && !UiUnitSettings.validateDevicePwd()){
			showErrorDialog(R.string.pwd_not_valid);
			sp.unregisterOnSharedPreferenceChangeListener(this);
			// The restored value is the database's devicePwd for this unit, turned into text, so
			// the field shows the last accepted password again.
			sp.edit().putString(devicePwd, String.valueOf(UiSettings.getSettingDb().getUnitsById(getServerId()).devicePwd)).commit();
			sp.registerOnSharedPreferenceChangeListener(this);
		}else{
			if(key.equals(serverNameSetting)){
				// Reads the name just committed, not the one from before the edit.
				CharSequence currText = getServerName(); 
				// A name that any unit in the database already has is rejected. The change is only
				// signalled when the value differs from the stored one.
				if(UiSettings.getSettingDb().getUnitsByName(currText.toString()).size()>0){
					// An unit ID has been found by servername, this
	    	    	// means that another unit has it as display name,
	    	    	// so I should reset the display name to the one that
	    	    	// is currently set in db
	    	    	showErrorDialog(R.string.name_not_valid);
	    	    	// Looked up by the stored id, so this is the same unit's database record,
	    	    	// which still carries its earlier name.
	    	    	UnitSettingElement u = UiSettings.getSettingDb().getUnitsById(getServerId());
	    	    	SharedPreferences.Editor editor = sp.edit();
					// The unit in the database still carries the name it had before this edit, so
					// restoring it brings back the last accepted name, without re-entering this
					// listener (which would take that name for a taken one).
					editor.putString(serverNameSetting, u.name);
					sp.unregisterOnSharedPreferenceChangeListener(this);
					editor.commit();
					sp.registerOnSharedPreferenceChangeListener(this);
				}
				else{
					// The unit is saved under the new name before the media folder is moved.
					// currentServerName follows only when the media moved, or when there was none.
					saveCurrentUnitSettings();
					//rinomina cartella
                    String oldPath=Environment.getExternalStorageDirectory()+File.separator+AppSecGlobals.base_media_url+File.separator+currentServerName+File.separator;
                    String newPath=Environment.getExternalStorageDirectory()+File.separator+AppSecGlobals.base_media_url+File.separator+getServerName()+File.separator;
                    try{
                        File dir = new File(oldPath);
                        File newname = new File(newPath);

                        // If the old folder doesn't exist there is nothing to move, and
                        // currentServerName moves to the new name. If the rename fails, an error
                        // shows and currentServerName keeps the old name, so a later rename starts
                        // from the folder that still exists.
                        if (dir.exists() && !dir.renameTo(newname))
                            showErrorDialog(R.string.err_renaming_path);
                        else
                            currentServerName=getServerName();
                    }catch (Exception e){
                        // Any exception while building or renaming the folders is treated like a
                        // failed rename: an error shows and currentServerName is left unchanged.
                        showErrorDialog(R.string.err_renaming_path);
                    }
                    
				}
			}
			
			// The name key is not in this list, so a new name is saved and its folder moved
			// without logging out. A password change gets here only after it has passed validation
			// above.
			if (key.equals(deviceId) || key.equals(devicePwd) || key.equals(serverIp)
					|| key.equals(remserverIp) || key.equals(serverPortSetting)
					|| key.equals(remServerPortSetting) || key.equals(bridgePwd)
					|| key.equals(bridgeServerIp) || key.equals(bridgeServerPort)
					|| key.equals(bridgeRemServerIp) 
					|| key.equals(bridgeRemServerPort)
					|| key.equals(bridgeServerSSL)
					|| key.equals(remPalip0PortSetting)||key.equals(remPalip1PortSetting)
					|| key.equals(remStream0PortSetting)||key.equals(remStream1PortSetting)
					|| key.equals(remCsp0PortSetting)||key.equals(remCsp1PortSetting)
					
					|| key.equals(remPalip2PortSetting) || key.equals(remPalip3PortSetting)
					|| key.equals(remStream2PortSetting) || key.equals(remStream3PortSetting)
					|| key.equals(remCsp2PortSetting) || key.equals(remCsp3PortSetting)
					
					|| key.equals(remBitrateSetting)
					|| key.equals(webServerPort) || key.equals(webServerSSL) || key.equals(showNotifs)
					
					|| key.equals(pal0_cam1_check) || key.equals(pal0_cam1_port)
					|| key.equals(pal0_cam2_check) || key.equals(pal0_cam2_port)
					|| key.equals(pal0_cam3_check) || key.equals(pal0_cam3_port)
					|| key.equals(pal0_cam4_check) || key.equals(pal0_cam4_port)
					
					|| key.equals(pal1_cam1_check) || key.equals(pal1_cam1_port)
					|| key.equals(pal1_cam2_check) || key.equals(pal1_cam2_port)
					|| key.equals(pal1_cam3_check) || key.equals(pal1_cam3_port)
					|| key.equals(pal1_cam4_check) || key.equals(pal1_cam4_port)
					
					|| key.equals(pal2_cam1_check) || key.equals(pal2_cam1_port)
					|| key.equals(pal2_cam2_check) || key.equals(pal2_cam2_port)
					|| key.equals(pal2_cam3_check) || key.equals(pal2_cam3_port)
					|| key.equals(pal2_cam4_check) || key.equals(pal2_cam4_port)
					
					|| key.equals(pal3_cam1_check) || key.equals(pal3_cam1_port)
					|| key.equals(pal3_cam2_check) || key.equals(pal3_cam2_port)
					|| key.equals(pal3_cam3_check) || key.equals(pal3_cam3_port)
					|| key.equals(pal3_cam4_check) || key.equals(pal3_cam4_port)){
				
				// Raised so that code which reads UiSettings.unitChanged sees that this unit was
				// edited.
				UiSettings.unitChanged = true;
				// Save to db
				saveCurrentUnitSettings();
				
				// After the save, all three tab activities are logged out and both proxies stop.
				// This happens for every listed key, even for a port that concerns only one palip.
				TabWebViewActivity.doLogout();
				TabBridgeViewActivity.doLogout();
				TabBridgeEvoViewActivity.doLogout();
				
				AppSecGlobals.stopProxy();
				AppSecGlobals.stopProxyBridge();
				
			}
			
			if (key.equals(remserverIp)){
				// Clearing the resolved address commits to the same preferences and re-enters this
				// listener with res_remserverIp, which matches no branch. A new network task is
				// then scheduled, with this screen passed as the NetTaskAnswer.
				UiUnitSettings.setResolvedRemoteServer("");
				TimerManager.scheduleNetTask(this);
			}
			if (key.equals(bridgeRemServerIp)){
				// As in the remote-server case, the resolved key is not in the list above, so
				// clearing it here starts no further save or logout.
				UiUnitSettings.setResolvedBridgeRemServer("");
				// Starts the network task for the bridge, with this screen as the NetTaskAnswer.
				TimerManager.scheduleBridgeNetTask(this);
			}
			  			
	    }
    }

	
	//-----------------------------------------------------------------------
	public static String getVipAddress(){

		// Returned unchanged when RemoteComDataBase.APP_VIPADDRESS is empty, after a warning is
		// logged.
		String _vipAddr ="00000000";
		if(RemoteComDataBase.APP_VIPADDRESS.length()==0)
			Log.w(AppSecGlobals.TAG,"[SETTING] Impossible to get APP_VIPADDRESS");
		else{
			Log.d(AppSecGlobals.TAG,"[SETTING] Saved APP_VIPADDRESS is "+RemoteComDataBase.APP_VIPADDRESS);
			_vipAddr = RemoteComDataBase.APP_VIPADDRESS;
		}
		
		return _vipAddr;
	}

	//-----------------------------------------------------------------------	
	
	public static String getVipSubaddr () {
		
		// Returned when there is no application context or nothing is stored under the device id
		// key.
		String devStr = "0";
		
		if (AppSecGlobals.appContext != null) {
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			// The raw stored text is returned here, untrimmed, unlike getUnitDeviceId.
			devStr = sp.getString(UiUnitSettings.deviceId, devStr);
		}
		
		return devStr;
	}
	//-----------------------------------------------------------------------
	public static long getServerId(){
		// -1 means there was no application context. When a context exists but no id is stored,
		// the current time in milliseconds is returned and nothing is saved, so two calls can give
		// different ids until setServerId stores one.
		long res = -1;
		if (AppSecGlobals.appContext != null){
			SharedPreferences sp = 
					PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
				res = sp.getLong(serverIdSetting, System.currentTimeMillis());
		}
		return res;
	}
	//-----------------------------------------------------------------------
	public static void setServerId(long id){
		// Any exception, such as one from a missing application context, is only printed, so a
		// failed store goes unnoticed by the caller.
		try {
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);

			SharedPreferences.Editor speditor = sp.edit();
			speditor.putLong(UiUnitSettings.serverIdSetting, id);
			// The commit is synchronous, so getServerId sees the new id as soon as this returns.
			speditor.commit();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	//-----------------------------------------------------------------------
	
	public static String getServerName(){
		// With no stored name, the default depends on the application type: "VEDO" for that type
		// and "ELITE" for any other.
		String serverSetting ="";
		if (MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO){
			serverSetting = "VEDO";
		}else{
			serverSetting = "ELITE";
		}
		String devStr = serverSetting;
		if (AppSecGlobals.appContext != null) {
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			devStr = sp.getString(serverNameSetting, serverSetting);
		}
		
		return devStr;
	}

	
	//-----------------------------------------------------------------------	
	
	public static byte getUnitDeviceId(){
		
		// Default
		String devStr = "0";
		
		if (AppSecGlobals.appContext != null) {
			
			
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			devStr = sp.getString(UiUnitSettings.deviceId, devStr);
			// The value is trimmed and parsed as a signed byte: " 5 " gives 5. A value such as
			// "200", or an empty one, makes Byte.valueOf throw, and this method catches nothing.
			devStr = devStr.trim();
		}
		return Byte.valueOf(devStr);
	}
	
	//-----------------------------------------------------------------------	
	
	public static boolean validateDevicePwd(){

		// With no application context, the default "00000" parses to 0, which passes the check.
		boolean ret=false;
		// Default
		String devStr = "00000";
		
		if (AppSecGlobals.appContext != null) {
			
			
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			devStr = sp.getString(UiUnitSettings.devicePwd, devStr);
			devStr = devStr.trim();
			
		}

		try {
			
			// The range is 0..65535. For example, "65535" passes, while "65536", "-1" and "abc"
			// fail.
			int temp = Integer.valueOf(devStr).intValue();
			if (temp >= 0 && temp <= 65535) {
				ret =true;
			}
		} catch (Exception e) {
			ret =false;
		}		
		
		return ret;
	}
	
	//-----------------------------------------------------------------------
	
	public static int getDevicePwd(){
		
		// Default
		String devStr = "00000";
		
		if (AppSecGlobals.appContext != null) {
			
			
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			// Same default and trimming as validateDevicePwd, but no range check here: "00042"
			// gives 42, "70000" gives 70000, and a non-number gives 0.
			devStr = sp.getString(UiUnitSettings.devicePwd, devStr);
			devStr = devStr.trim();
		}

		int res = 0;
		try {
			res = Integer.valueOf(devStr).intValue();
		} catch (Exception e) {}
		
		
		return res;
	}
	
	//-----------------------------------------------------------------------
	
	public static int getServerPort(){
		
		// Default
		String devStr = "10012";
		
		if (AppSecGlobals.appContext != null) {
			
			
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			// Both a missing value and one that won't parse give 10012. For example, "abc" gives
			// 10012, while " 9000 " gives 9000 after trimming. No port range is checked.
			devStr = sp.getString(UiUnitSettings.serverPortSetting, devStr);
			devStr = devStr.trim();
		}

		int res = 10012;
		try {
			res = Integer.valueOf(devStr).intValue();
		} catch (Exception e) {}
		
		return res;
	}
	
	//-----------------------------------------------------------------------
	public static int getRemoteServerPort(){
		
		// Default
		String devStr = "10022";
		
		if (AppSecGlobals.appContext != null) {
			
			
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			// The same pattern as getServerPort, with 10022 as the default.
			devStr = sp.getString(UiUnitSettings.remServerPortSetting, devStr);
			devStr = devStr.trim();
		}

		int res = 10022;
		try {
			res = Integer.valueOf(devStr).intValue();
		} catch (Exception e) {}
		
		return res;
	}
	
	//-----------------------------------------------------------------------
	public static int getRemotePalipPort(int palip_id){
		
		// Default
		String devStr="30012";;
		// The defaults are 30012 to 30015 for palips 0 to 3. Any palip_id other than 0, 1 or 2,
		// negative or too large, is treated as palip 3.
		if(palip_id==0)
			devStr="30012";
		else if(palip_id==1)
			devStr="30013";
		else if(palip_id==2)
			devStr="30014";
		else
			devStr="30015";
		
		if (AppSecGlobals.appContext != null) {
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
					
			// The key is chosen from the same index. For example, palip_id 2 reads palip2_rem_port
			// and falls back to 30014.
			devStr = sp.getString((palip_id==0)?remPalip0PortSetting:
								  (palip_id==1)?remPalip1PortSetting:
								  (palip_id==2)?remPalip2PortSetting:remPalip3PortSetting, devStr);
			devStr = devStr.trim();
		}

		int res;
		try {
			res = Integer.valueOf(devStr).intValue();
		} catch (Exception e) {
			// A stored value that won't parse falls back to the same per-index default, not to 0.
			res = (palip_id==0)?30012:
				  (palip_id==1)?30013:
				  (palip_id==2)?30014:30015;
		}
		
		return res;
	}

			
	
	//-----------------------------------------------------------------------
	public static int getRemoteStreamPort(int palip_id){
		
		
		// Default
		String devStr="49110";
		
		
		// Stream defaults are 49110 to 49113, picked by the same index rule as getRemotePalipPort,
		// with any unknown id read as palip 3.
		if(palip_id==0)
			devStr="49110";
		else if(palip_id==1)
			devStr="49111";
		else if(palip_id==2)
			devStr="49112";
		else 
			devStr="49113";
		
		
		if (AppSecGlobals.appContext != null) {
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			
			devStr = sp.getString((palip_id==0)?remStream0PortSetting:
								  (palip_id==1)?remStream1PortSetting:
								  (palip_id==2)?remStream2PortSetting:remStream3PortSetting, devStr);
			devStr = devStr.trim();
		}

		int res;
		try {
			res = Integer.valueOf(devStr).intValue();
		} catch (Exception e) {
			res = (palip_id==0)?49110:
				  (palip_id==1)?49111:
				  (palip_id==2)?49112:49113;
		}
		
		return res;
	}
	
	//-----------------------------------------------------------------------	
	
	public static int getRemoteCspPort(int palip_id){
		
		// Default
		String devStr="24104";;
		// CSP defaults are 24104 to 24107, again with any id other than 0 to 2 treated as palip 3.
		if(palip_id==0)
			devStr="24104";
		else if(palip_id==1)
			devStr="24105";
		else if(palip_id==2)
			devStr="24106";
		else
			devStr="24107";
		
		if (AppSecGlobals.appContext != null) {
			
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
					
			devStr = sp.getString((palip_id==0)?remCsp0PortSetting:
								  (palip_id==1)?remCsp1PortSetting:
								  (palip_id==2)?remCsp2PortSetting:remCsp3PortSetting, devStr);
			devStr = devStr.trim();
		}

		int res;
		try {
			res = Integer.valueOf(devStr).intValue();
		} catch (Exception e) {
			res = (palip_id==0)?24104:
				  (palip_id==1)?24105:
				  (palip_id==2)?24106:24107;
		}
		
		return res;
	}

	//-----------------------------------------------------------------------	
	
	public static int getRemoteBitrate(){
		
		// Default
		String devStr = "300";
		
		if (AppSecGlobals.appContext != null) {
		
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			// The bitrate is kept as text. A missing or unparsable value gives 300.
			devStr = sp.getString(UiUnitSettings.remBitrateSetting, devStr);
			devStr = devStr.trim();
		}
		
		
		
		
		int res = 300;
		try {
			 
			res = Integer.valueOf(devStr).intValue();
			
		} catch (Exception e) {}
		
		return res;
	}
	
	//-----------------------------------------------------------------------	
	
	public static void setResolvedRemoteServer(String ip){
		// Without an application context nothing is written. The commit is synchronous, and it
		// signals any registered listener with res_remserverIp.
		if (AppSecGlobals.appContext != null) {
			
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			
			SharedPreferences.Editor speditor = sp.edit();
			speditor.putString(res_remserverIp, ip);
			speditor.commit();
		}
	}
	
	//-----------------------------------------------------------------------	
	
	public static String getResolvedRemoteServerIp(){
		// Stays "" after the listener clears it, until a resolved address is stored again.
		String devStr = "";
		
		if (AppSecGlobals.appContext != null) {
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
					
			devStr = sp.getString(res_remserverIp, devStr);
			devStr = devStr.trim();
		}
		
		return devStr;
	}
	
	//-----------------------------------------------------------------------	
	
	public static String getRemoteServerIp(){
		
		// Default
		String devStr = "";
		
		if (AppSecGlobals.appContext != null) {
			
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
					
			// May hold a host name or an address as typed, only trimmed. Resolution stores its
			// result separately under res_remserverIp.
			devStr = sp.getString(UiUnitSettings.remserverIp, devStr);
			devStr = devStr.trim();
			
		}
		
		return devStr;
	}
	
	//-----------------------------------------------------------------------	
	
	public static int getWebServerPort(){
		
		// Default
		String devStr = "443";
		
		if (AppSecGlobals.appContext != null) {
			
			
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			// 443 is used both when nothing is stored and when the value won't parse.
			devStr = sp.getString(UiUnitSettings.webServerPort, devStr);
			devStr = devStr.trim();
			
		}

		int res = 443;
		try {
			res = Integer.valueOf(devStr).intValue();
		} catch (Exception e) {}
		
		return res;
	}
	
	//-----------------------------------------------------------------------
	public static void setDbVersion(int db){
		// Unlike the getters, this doesn't check for a missing application context.
		SharedPreferences sp = 
			PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);

		SharedPreferences.Editor speditor = sp.edit();
		speditor.putInt(UiUnitSettings.dbVersion, db);
		speditor.commit();		
	}
	
	
	
	//-----------------------------------------------------------------------
	public static int getDbVersion(){
		
		// -1 is returned with no context or no stored version. onResume reads -1 as unknown and
		// keeps the hi-res camera entries.
		int res =-1;
		if (AppSecGlobals.appContext != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			res = sp.getInt(UiUnitSettings.dbVersion, res);
		}
		
		return res;
	}
	
	//-----------------------------------------------------------------------	
	
	public static boolean getWebServerSSL(){
		
		// Default
		boolean res = true;
		
		if (AppSecGlobals.appContext != null) {
			
			
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			res = sp.getBoolean(UiUnitSettings.webServerSSL, res);
			
		}

		return res;
	}
	
	//-----------------------------------------------------------------------	
	
	public static boolean getShowNotifications(){
		
		// Default
		boolean res = true;
		
		if (AppSecGlobals.appContext != null) {
			
			
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			res = sp.getBoolean(UiUnitSettings.showNotifs, res);
			
		}

		return res;
	}
	
	//-----------------------------------------------------------------------	
	
	public static String getServerIp(){
		
		// Default
		String devStr = "192.168.1.230";
		
		if (AppSecGlobals.appContext != null) {
			
			
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			devStr = sp.getString(UiUnitSettings.serverIp, devStr);
			devStr = devStr.trim();
			
		}

		return devStr;
	}

	//-----------------------------------------------------------------------
	public static int getHiResCamRemotePort(int palip, int cam){
		String str="0";
		String key="";
		
		// cam picks the group of keys, then palip picks the key within it. Any palip other than 0,
		// 1 or 2 maps to palip 3. For example, (1, 3) reads vedo_pal1_cam3_hires_port.
		if(cam==1){
			if(palip==0)key = pal0_cam1_port;
			else if(palip==1)key = pal1_cam1_port;
			else if(palip==2)key = pal2_cam1_port;
			else key = pal3_cam1_port;
		}else if(cam==2){
			if(palip==0)key = pal0_cam2_port;
			else if(palip==1)key = pal1_cam2_port;
			else if(palip==2)key = pal2_cam2_port;
			else key = pal3_cam2_port;
			
		}else if(cam==3){
			if(palip==0)key = pal0_cam3_port;
			else if(palip==1)key = pal1_cam3_port;
			else if(palip==2)key = pal2_cam3_port;
			else key = pal3_cam3_port;
			
		}else if(cam==4){
			if(palip==0)key = pal0_cam4_port;
			else if(palip==1)key = pal1_cam4_port;
			else if(palip==2)key = pal2_cam4_port;
			else key = pal3_cam4_port;
		}
		
		int res = 0;
		if (AppSecGlobals.appContext != null) {
			SharedPreferences sp = 
					PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			// A stored port that is not an integer (e.g. a cleared field) gives 0. A cam outside
			// 1..4 leaves the key empty, and the "0" default is then used unless something is
			// stored under "".
			try {
				// The stored text is not trimmed here, unlike in the other port getters, so " 554
				// " fails to parse and gives 0.
				res = Integer.valueOf(sp.getString(key, str));
			} catch (Exception e) {}
		}else
			res = Integer.valueOf(str);
		
		
		return res;
	}
	
	//-----------------------------------------------------------------------
	
	public static boolean getHiResCamRemote(int palip, int cam){
		boolean res=false;
		String key="";
		
		// Uses the same key mapping as getHiResCamRemotePort, for the check keys. A cam outside 1
		// to 4 leaves the key "", and the lookup then returns false unless something is stored
		// under "".
		if(cam==1){
			if(palip==0)key = pal0_cam1_check;
			else if(palip==1)key = pal1_cam1_check;
			else if(palip==2)key = pal2_cam1_check;
			else key = pal3_cam1_check;
		}else if(cam==2){
			if(palip==0)key = pal0_cam2_check;
			else if(palip==1)key = pal1_cam2_check;
			else if(palip==2)key = pal2_cam2_check;
			else key = pal3_cam2_check;
		}else if(cam==3){
			if(palip==0)key = pal0_cam3_check;
			else if(palip==1)key = pal1_cam3_check;
			else if(palip==2)key = pal2_cam3_check;
			else key = pal3_cam3_check;
		}else if(cam==4){
			if(palip==0)key = pal0_cam4_check;
			else if(palip==1)key = pal1_cam4_check;
			else if(palip==2)key = pal2_cam4_check;
			else key = pal3_cam4_check;
		}
		
		if (AppSecGlobals.appContext != null) {
			SharedPreferences sp = 
					PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			res = sp.getBoolean(key, res);
		}
		
		return res;
	}

	//-----------------------------------------------------------------------	
	
	public static String getBridgePwd(){
		// Default
		String devStr = "";
		// "0" is returned when the stored password is empty, missing, not a number or outside the
		// int range.
		String res = "0";
		if (AppSecGlobals.appContext != null) {	
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			devStr = sp.getString(UiUnitSettings.bridgePwd, devStr);
			devStr = devStr.trim();	
		}
		
		try {
			// Only numeric passwords are accepted
			Integer.valueOf(devStr);
			// The trimmed text itself is returned, not the parsed number, so "007" stays "007",
			// unlike getDevicePwd, which would give 7.
			res = devStr;	
		} catch (Exception e) {}
		
		return res;
	}
	
	//-----------------------------------------------------------------------	
	
	public static String getBridgeServerIp(){
		// Default
		String devStr = "";
		
		if (AppSecGlobals.appContext != null) {
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			// "" when nothing is stored. The value is returned as typed, only trimmed.
			devStr = sp.getString(UiUnitSettings.bridgeServerIp, devStr);
			devStr = devStr.trim();		
		}

		return devStr;
	}
	
	//-----------------------------------------------------------------------	
	
	public static String getBridgeRemServerIp(){
		// Default
		String devStr = "";
		
		if (AppSecGlobals.appContext != null) {
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			// The address as typed. The resolved form is kept under bridgeResRemServerIp.
			devStr = sp.getString(UiUnitSettings.bridgeRemServerIp, devStr);
			devStr = devStr.trim();	
		}

		return devStr;
	}
	
	//-----------------------------------------------------------------------	
	
	public static String getResolvedBridgeRemServerIp(){
		// Default
		String devStr = "";
		
		if (AppSecGlobals.appContext != null) {
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			// "" after the listener clears it, until a bridge resolution result is stored.
			devStr = sp.getString(UiUnitSettings.bridgeResRemServerIp, devStr);
			devStr = devStr.trim();	
		}
		
		return devStr;
	}
	
	//-----------------------------------------------------------------------	
	
	public static void setResolvedBridgeRemServer(String ip){
		// Unlike setResolvedRemoteServer, this doesn't check for a missing application context.
		// Its commit re-enters the change listener, which ignores this key.
		SharedPreferences sp = 
			PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
		
		SharedPreferences.Editor speditor = sp.edit();
		speditor.putString(bridgeResRemServerIp, ip);
		speditor.commit();
	}
	
	//-----------------------------------------------------------------------	
	
	public static int getBridgeServerPort(){
		// Default
		String devStr = "";
		
		
		if (AppSecGlobals.appContext != null) {
			
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			// The default is "", which fails to parse, so 0 means either no port set or one that
			// isn't a number.
			devStr = sp.getString(UiUnitSettings.bridgeServerPort, devStr);
			devStr = devStr.trim();		
		}

		int res = 0;
		try {
			res = Integer.valueOf(devStr).intValue();
		} catch (Exception e) {}
		
		return res;
	}
	
	//-----------------------------------------------------------------------	
	
	public static int getBridgeRemServerPort(){
		// Default
		String devStr = "";
		
		
		if (AppSecGlobals.appContext != null) {
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			// Like getBridgeServerPort: 0 stands for missing or unparsable.
			devStr = sp.getString(UiUnitSettings.bridgeRemServerPort, devStr);
			devStr = devStr.trim();		
		}

		int res = 0;
		try {
			res = Integer.valueOf(devStr).intValue();
		} catch (Exception e) {}
		
		return res;
	}
	
	//-----------------------------------------------------------------------	
	
	public static boolean getBridgeServerSSL(){
		
		// Default
		boolean res = false;
		
		if (AppSecGlobals.appContext != null) {
			SharedPreferences sp = 
				PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			// Off unless it has been turned on in the preferences.
			res = sp.getBoolean(UiUnitSettings.bridgeServerSSL, res);		
		}

		return res;
	}
	
	
	/**
	 * Called by MyHandler when a message carries NO_HOSTNAME. The dialog is built on the engine's
	 * current context, which onResume sets to this screen, and replaces any dialog referenced
	 * before.
	 */
	public static void showMessageDialog(){
		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(AppSecEngine.getCurrentCtx()); 
		dialog_builder.setTitle(R.string.attention_title);
		dialog_builder.setMessage(R.string.ip_not_resolved);
			
		dialog_builder.setPositiveButton(R.string.ok_button, new AlertDialog.OnClickListener() {									
			public void onClick(DialogInterface dialog, int whichButton){
				// Dismisses and forgets the dialog only if it is still the one referenced. A
				// dialog whose reference was overwritten just closes by itself.
				if(setting_dialog!=null){
					setting_dialog.dismiss();
					setting_dialog=null;
				}
			}
		});
		setting_dialog = dialog_builder.create();
		setting_dialog.show();
		
	}
	
	//-----------------------------------------------------------------------	
	
	public static void showErrorDialog(int msgId){
		// The same as showMessageDialog, with the message given as a string resource id. Static
		// callers such as deleteUnit rely on the engine context being valid when they run.
		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(AppSecEngine.getCurrentCtx()); 
		dialog_builder.setTitle(R.string.attention_title);
		dialog_builder.setMessage(msgId);
			
		dialog_builder.setPositiveButton(R.string.ok_button, new AlertDialog.OnClickListener() {									
			public void onClick(DialogInterface dialog, int whichButton){
				if(setting_dialog!=null){
					setting_dialog.dismiss();
					setting_dialog=null;
				}
			}
		});
		setting_dialog = dialog_builder.create();
		setting_dialog.show();
	}
	
	
	/**
	 * The answer only gets logged: nothing is read or updated here.
	 */
	public void onAnswerReceived() {
		Log.i(AppSecGlobals.TAG, "[APP] UIUNITSETTINGS: onAnswerReceived");
	}


	/**
	 * An inner class, so each instance keeps a reference to the screen that created it.
	 */
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {
		public void handleMessage(Message msg){
			// Only the presence of the key is checked. Messages without it are ignored.
			if (msg.getData().containsKey(NO_HOSTNAME)) {	
				showMessageDialog();
			}
		}
	}
	
	/**
	 * Created with each screen and handed to the engine in onResume, so messages go to the screen
	 * that most recently resumed.
	 */
	private Handler settings_handler = new MyHandler();
	
}

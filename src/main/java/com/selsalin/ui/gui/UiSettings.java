/*
 * Settings screen on a PreferenceActivity that keeps a list of saved units in a database and
 * mirrors the chosen unit's connection fields into the default SharedPreferences. onCreate loads
 * the layout, records the live instance and opens the unit store. onResume makes this screen the
 * engine's current context and handler, rebuilds the server list and starts listening for changes.
 * Picking another entry copies that unit into preferences, logs out the tab views, stops both
 * proxies and sets unitChanged, which onPause turns into a unit disconnection. Static getters read
 * single options with fixed fallbacks, and two dialog helpers share one setting_dialog slot.
 */
package com.selsalin.ui.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selsalin.avapi.support.TimerManager;
import com.selsalin.ui.data.UnitSettingDb;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.gui.component.TabBridgeEvoViewActivity;
import com.selsalin.ui.gui.component.TabBridgeViewActivity;
import com.selsalin.ui.gui.component.TabWebViewActivity;
import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.MainApplication;
import com.quanenix.sec.Splashscreen;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.util.Vector;

public class UiSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	  /**
	   * Static reference to the live screen. onCreate sets it; onDestroy, kill_activity and
	   * onBackPressed clear it, so getUiSettings may return null.
	   */
	  private static UiSettings instance = null;
	  public static final String startBoot = "pref_startboot";
	  public static final String enableVibrateSetting = "pref_vibrate";
	  public static final String wifiSetting = "pref_wifi";
	  public static final String aecSetting = "pref_aec";
	  public static final String animSetting = "pref_anim";
	  public static final String wifiCheckSetting = "check_wifi";
	  public static final String volumeRingtone = "audioVolume";
	  public static final String volumeMicrophone = "microphoneVolume";
	  public static final String notifyDisc = "pref_notifydisc";
	  public static final String ringtoneUriSetting = "audiosettings";
	  public static final String logoutSetting = "logout_timeout";
	  /**
	   * Key of the ListPreference rebuilt by updateUnitListPreferences. Its stored value is a list
	   * position written as a string ("0", "1", ...), not a unit id.
	   */
	  public static final String serverSelectionSettings = "server_sel";
	  /**
	   * Bundle key that MyHandler checks; a message carrying it shows the unresolved-address
	   * dialog.
	   */
	  public  static final String NO_HOSTNAME = "nohostname";
	  /**
	   * Set only when the server selection changes. onBackPressed reads it before finish() leads
	   * to onPause, which acts on it and then resets it to false.
	   */
	  protected static boolean unitChanged = false;
	  
	  /**
	   * sqldb and settingDb are shared across instances and created together by getSettingDb.
	   * updateUnitListPreferences and selectFirstUnitInList use settingDb directly, so
	   * getSettingDb must have run first, as it does in onCreate.
	   */
	  protected static SQLiteDatabase sqldb = null;
	  protected static UnitSettingDb settingDb = null;
	  /**
	   * Holds the dialog most recently shown by showMessageDialog or showErrorDialog, so the OK
	   * button and onPause dismiss that one.
	   */
	  private static Dialog setting_dialog = null;
	  
	  public static UiSettings getUiSettings() { return instance; }
	  
	  /**
	   * Finishes the live screen if there is one, and clears the reference in both cases, so
	   * getUiSettings returns null even before onDestroy runs.
	   */
	  public static void kill_activity() {
		    if(instance != null)
		      instance.finish();
		    instance = null;
		  }
	   
	  /**
	   * Creates the store only while settingDb is null, opening it for writing and running its
	   * onCreate on the opened database; later calls return the cached instance. It uses the
	   * application context in AppSecGlobals, which must be set before the first call.
	   */
	  public static UnitSettingDb getSettingDb() {
		  if(settingDb == null) {
		    settingDb = new UnitSettingDb(AppSecGlobals.appContext);
		    sqldb = settingDb.getWritableDatabase();
		    settingDb.onCreate(sqldb);  
		  } 
		  return settingDb;
		}
	  	
		@Override
		  protected void onCreate(Bundle savedInstanceState)  
		  {    	
			super.onCreate(savedInstanceState);
			Log.d(AppSecGlobals.TAG, "[SETTING] UISettings onCreate");
			
			// The layout has to be loaded here because onResume looks up the server list
			// preference by key right after.
			addPreferencesFromResource(R.xml.settings_app_layout);
			
			// Phones are locked to portrait; tablets keep the default orientation.
			if (!AppSecUtils.isTabletDevice(this))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			// Set before getSettingDb so static callers can reach this screen as soon as it
			// exists.
			instance = this;
			getSettingDb();
		  }
		
		@Override
		public void onStart() {
			Log.i(AppSecGlobals.TAG, "[SETTING] UISettings onStart");
			super.onStart();
			// Paired with MainApplication.activityPaused in onStop.
			MainApplication.activityResumed(false);
		}

		@Override
		  protected void onResume() 
		  { 
		    super.onResume();
		  	Log.d(AppSecGlobals.TAG, "[SETTING] UISettings onResume");	   
		    
		    // Dialogs from showMessageDialog and showErrorDialog are built on AppSecEngine's
		    // current context, and NO_HOSTNAME messages reach MyHandler through the current
		    // handler, so both must point at this screen while it is visible.
		    AppSecEngine.setCurrentCtx(this);
		    AppSecEngine.setCurrentHandler(settings_handler);
		    
		    getPreferenceManager();
		    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    	UiSettings.updateUnitListPreferences(this);
	    	
	    	// The listener is registered here, after the list is rebuilt, and removed in onPause, so
	    	// change callbacks only arrive while the screen is in the foreground.
	    	sharedPref.registerOnSharedPreferenceChangeListener(this);
		  }
		
		/**
		 * Fills the server list from the unit store: entries are unit names in store order, and
		 * values are their positions. For units with ids 100, 200 and 300 while the current server
		 * id is 200, the values are "0", "1" and "2", and index 1 is selected. If no id matches,
		 * index 0 stays selected. A null activity leaves everything unchanged.
		 */
		public static void updateUnitListPreferences(UiSettings _act) {
			if(_act != null)
		    {
		    	// Server List
		    	final ListPreference listPref = (ListPreference) _act.findPreference(serverSelectionSettings);
		    	int sel = 0;
		    	
		    	Vector<UnitSettingElement> units = settingDb.getAllUnits();
		    	// An empty store gets one unit built from the current preference values, so the
		    	// list is never empty.
		    	if(units.size() == 0) {
		    		//insert internal default server at the beginning 
		    		UiUnitSettings.setServerId(System.currentTimeMillis());
		    		UnitSettingElement unit = new UnitSettingElement( 
		    				UiUnitSettings.getServerId(),
		    				UiUnitSettings.getServerName(), 
		    				UiUnitSettings.getUnitDeviceId(),
		    				UiUnitSettings.getDevicePwd(),
		    				UiUnitSettings.getServerIp(),
		    				UiUnitSettings.getServerPort(),
		    				UiUnitSettings.getRemoteServerIp(),
		    				UiUnitSettings.getRemoteServerPort(),
		    				UiUnitSettings.getBridgePwd(),
		    				UiUnitSettings.getBridgeServerIp(),
		    				UiUnitSettings.getBridgeServerPort(),
		    				UiUnitSettings.getBridgeRemServerIp(),
		    				UiUnitSettings.getBridgeRemServerPort(),
		    				UiUnitSettings.getBridgeServerSSL(),
		    				UiUnitSettings.getRemotePalipPort(0),
		    				UiUnitSettings.getRemotePalipPort(1),
		    				UiUnitSettings.getRemoteStreamPort(0),
		    				UiUnitSettings.getRemoteStreamPort(1),
		    				UiUnitSettings.getRemoteCspPort(0),
		    				UiUnitSettings.getRemoteCspPort(1),
		    				UiUnitSettings.getRemotePalipPort(2),
		    				UiUnitSettings.getRemotePalipPort(3),
		    				UiUnitSettings.getRemoteStreamPort(2),
		    				UiUnitSettings.getRemoteStreamPort(3),
		    				UiUnitSettings.getRemoteCspPort(2),
		    				UiUnitSettings.getRemoteCspPort(3),
		    				UiUnitSettings.getRemoteBitrate(),
		    				UiUnitSettings.getWebServerPort(),
		    				UiUnitSettings.getWebServerSSL(),
		    				UiUnitSettings.getDbVersion(),
		    				UiUnitSettings.getHiResCamRemote(0, 1),
		    				UiUnitSettings.getHiResCamRemotePort(0, 1),
		    				UiUnitSettings.getHiResCamRemote(0, 2),
		    				UiUnitSettings.getHiResCamRemotePort(0, 2),
		    				UiUnitSettings.getHiResCamRemote(0, 3),
		    				UiUnitSettings.getHiResCamRemotePort(0, 3),
		    				UiUnitSettings.getHiResCamRemote(0, 4),
		    				UiUnitSettings.getHiResCamRemotePort(0, 4),
		    				UiUnitSettings.getHiResCamRemote(1, 1),
		    				UiUnitSettings.getHiResCamRemotePort(1, 1),
		    				UiUnitSettings.getHiResCamRemote(1, 2),
		    				UiUnitSettings.getHiResCamRemotePort(1, 2),
		    				UiUnitSettings.getHiResCamRemote(1, 3),
		    				UiUnitSettings.getHiResCamRemotePort(1, 3),
		    				UiUnitSettings.getHiResCamRemote(1, 4),
		    				UiUnitSettings.getHiResCamRemotePort(1, 4),
		    				UiUnitSettings.getHiResCamRemote(2, 1),
		    				UiUnitSettings.getHiResCamRemotePort(2, 1),
		    				UiUnitSettings.getHiResCamRemote(2, 2),
		    				UiUnitSettings.getHiResCamRemotePort(2, 2),
		    				UiUnitSettings.getHiResCamRemote(2, 3),
		    				UiUnitSettings.getHiResCamRemotePort(2, 3),
		    				UiUnitSettings.getHiResCamRemote(2, 4),
		    				UiUnitSettings.getHiResCamRemotePort(2, 4),
		    				UiUnitSettings.getHiResCamRemote(3, 1),
		    				UiUnitSettings.getHiResCamRemotePort(3, 1),
		    				UiUnitSettings.getHiResCamRemote(3, 2),
		    				UiUnitSettings.getHiResCamRemotePort(3, 2),
		    				UiUnitSettings.getHiResCamRemote(3, 3),
		    				UiUnitSettings.getHiResCamRemotePort(3, 3),
		    				UiUnitSettings.getHiResCamRemote(3, 4),
		    				UiUnitSettings.getHiResCamRemotePort(3, 4),
		    				UiUnitSettings.getShowNotifications()
		    		);
		    		// Added to the local vector as well as the store, so the lists built below
		    		// include it without reading the store again.
		    		units.add(unit);
		    		getSettingDb().insertUnit(unit);
		    	}
		    	// Names are shown as they are; two units with the same name give two identical
		    	// entries.
		    	Vector<String> unames = new Vector<String>();
		    	int index = 0;
		    	for(index=0; index<units.size(); index++)
		    		unames.add(units.elementAt(index).name);
		    	
		    	CharSequence[] unitSet = unames.toArray(new CharSequence[unames.size()]);
		        listPref.setEntries(unitSet);

		        Vector<String> val = new Vector<String>();
		        for(index=0; index<units.size(); index++)
		        {
		        	long id = units.elementAt(index)._ID;
		        	if (id == UiUnitSettings.getServerId()){
		        		sel = index;
		        	}
		        	// The value is the position, so a stored value only points to the same unit
		        	// while the store order stays the same.
		        	val.add(Integer.valueOf(index).toString());
		        }
		        CharSequence[] unitValSet = val.toArray(new CharSequence[val.size()]);
		        listPref.setEntryValues(unitValSet);
		        listPref.setDialogTitle(_act.getText(R.string.server_list_title));
		        listPref.setTitle(_act.getText(R.string.server_selection));
		        // The summary reads the server name from preferences, not from the selected entry.
		        listPref.setSummary(_act.getText(R.string.server_default_selection) + " " + UiUnitSettings.getServerName());
		        // onResume registers the listener after this call, so persisting the value here is
		        // not taken for a unit switch. UiUnitSettings.onStop calls this again once that
		        // onResume has run, and persists the same value, which fires no change.
		        listPref.setValueIndex(sel);
		    }
		}
		
		@Override
		  protected void onPause() 
		  {
		    super.onPause();
		    Log.d(AppSecGlobals.TAG, "[SETTING] UISettings onPause");
		    
		    getPreferenceManager();
		    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		    // Unregistered first, so nothing done below is reported back to this screen.
		    sharedPref.unregisterOnSharedPreferenceChangeListener(this);

		    // The dialog belongs to this window, so it is dismissed before the screen leaves the
		    // foreground.
		    if(setting_dialog != null)
				{
					setting_dialog.dismiss();
					setting_dialog = null;
				}
		    
		    // Only a server switch made during this visit disconnects the current unit; the flag
		    // is reset so the next visit starts clean.
		    if(unitChanged == true) {
		    	AppSecEngine.executeUnitDisconnection();
		    }
		    unitChanged = false;
		    // Set on every pause, whether or not anything changed.
		    AppSecGlobals.needFullReload = true;
		  } 
		
		@Override
		protected void onStop() {
			Log.d(AppSecGlobals.TAG, "[SETTING] UISettings onStop");
			
			super.onStop();
			// Paired with MainApplication.activityResumed in onStart.
			MainApplication.activityPaused();
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			sharedPref.getInt(volumeRingtone, 5);
			// Closes the connection opened by getSettingDb.
			sqldb.close();
		}

		  @Override
		  protected void onDestroy()
		  {
			Log.d(AppSecGlobals.TAG, "[SETTING] UISettings onDestroy");
		    super.onDestroy();
		    // Clears the static reference so it does not outlive the screen.
		    instance = null;
		  }

		  @Override
		  public void onBackPressed() {
		  	Log.d(AppSecGlobals.TAG, "[SETTING] BACK PRESSED ...");
		  	// After a server switch the main screen is disposed before it is brought back.
		  	if(unitChanged) {
		  		
		  		final AppSecUIMain _parent = (AppSecUIMain)AppSecUIMain.mContext;
		  		if (_parent != null)
		  			_parent.disposeActivity();
		  	}
		  	
		  	// If the main screen still exists it is brought to the front with vedo_data_reload
		  	// false; otherwise the splash screen is started with SHOW_NOTIFICATION set. Both
		  	// intents start from the application context, which is why both carry
		  	// FLAG_ACTIVITY_NEW_TASK.
		  	if(AppSecUIMain.mContext != null) {
		  		AppSecGlobals.main_closed = false;
		  		Intent act = new Intent(AppSecGlobals.appContext, AppSecUIMain.class);
		  		act.putExtra("vedo_data_reload", false);
		  		act.addFlags(
		  				Intent.FLAG_ACTIVITY_NEW_TASK | 
		  				Intent.FLAG_ACTIVITY_CLEAR_TOP | 
		  				Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | 
		  				Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		  		AppSecGlobals.appContext.startActivity(act);	
		  	} else {
		  		Intent intent = new Intent(AppSecGlobals.appContext, Splashscreen.class);
		  		intent.putExtra(Splashscreen.SHOW_NOTIFICATION, Boolean.TRUE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
								Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | 
								Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			  	AppSecGlobals.appContext.startActivity(intent);
		  	}
		  	// super.onBackPressed is never called, so the screen is finished here and the static
		  	// reference cleared.
		  	finish();
		  	instance = null;
		  }
		  
		  /**
		   * Copies every field of the given unit into the default preferences. It uses the same
		   * keys as resetUnitSettings. Numbers become strings by concatenation, so port 10012 is
		   * stored as "10012", while the SSL flags, hi-res checks, dbVersion and the server id
		   * keep their own types.
		   */
		  public static void setUnitSettings(UnitSettingElement unit) {
		  	//overrides server settings with the given unit
		    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);      
		  	SharedPreferences.Editor editor = sp.edit();
		  	editor.putLong("vedo_server_id", unit._ID);
		  	editor.putString("vedo_button_server_name", unit.name);		
		  	editor.putString("vedo_device_id", "" + unit.deviceId);
		  	editor.putString("vedo_device_pwd_disp", "" + unit.devicePwd);
		  	editor.putString("vedo_server_ip", unit.serverIp);
		  	editor.putString("vedo_rem_server_ip", unit.remserverIp);
		  	// Both resolved addresses are blanked, so no address resolved for the previous unit is
		  	// kept.
		  	editor.putString("vedo_resolved_server_ip", "");
		  	editor.putString("vedo_server_port", "" + unit.serverPort);
		  	editor.putString("vedo_rem_server_port", "" + unit.remserverPort);		
		  	editor.putString("vedo_user_pwd_bridge", "" + unit.bridgePwd);
		  	editor.putString("vedo_bridge_server_ip", unit.bridgeServerIp);
		  	editor.putString("vedo_bridge_loc_server_port", "" + unit.bridgeServerPort);
		  	editor.putString("vedo_bridge_rem_server_ip", "" + unit.bridgeRemServerIp);
		  	editor.putString("vedo_bridge_resolved_server_ip", "");
		  	editor.putString("vedo_bridge_rem_server_port", "" + unit.bridgeRemServerPort);
		  	editor.putBoolean("vedo_bridge_ssl", unit.bridgeServerSSL);
		  	
		  	editor.putString("palip0_rem_port", "" + unit.remPalip0Port);
		  	editor.putString("palip1_rem_port", "" + unit.remPalip1Port);
		  	editor.putString("stream0_rem_port", "" + unit.remStream0Port);
		  	editor.putString("stream1_rem_port", "" + unit.remStream1Port);
		  	editor.putString("csp0_rem_port", "" + unit.remCsp0Port);
		  	editor.putString("csp1_rem_port", "" + unit.remCsp1Port);
		  	
		  	editor.putString("palip2_rem_port", "" + unit.remPalip2Port);
		  	editor.putString("palip3_rem_port", "" + unit.remPalip3Port);
		  	editor.putString("stream2_rem_port", "" + unit.remStream2Port);
		  	editor.putString("stream3_rem_port", "" + unit.remStream3Port);
		  	editor.putString("csp2_rem_port", "" + unit.remCsp2Port);
		  	editor.putString("csp3_rem_port", "" + unit.remCsp3Port);
		  	
		  	editor.putString("bitrate_rem", "" + unit.remBitrate);
		  	
		  	editor.putString("vedo_web_server_port", "" + unit.webServerPort);
		  	editor.putBoolean("vedo_pref_webssl", unit.webServerSSL);
		  	editor.putInt("vedo_pref_dbversion", unit.dbVersion);
		  	
		  	//hi res cams
		  	editor.putBoolean("vedo_pref_pal0_cam1_hires", unit.pal0_cam1_check);
		  	editor.putString("vedo_pal0_cam1_hires_port", String.valueOf(unit.pal0_cam1_port));
		  	editor.putBoolean("vedo_pref_pal0_cam2_hires", unit.pal0_cam2_check);
		  	editor.putString("vedo_pal0_cam2_hires_port", String.valueOf(unit.pal0_cam2_port));
		  	editor.putBoolean("vedo_pref_pal0_cam3_hires", unit.pal0_cam3_check);
		  	editor.putString("vedo_pal0_cam3_hires_port", String.valueOf(unit.pal0_cam3_port));
		  	editor.putBoolean("vedo_pref_pal0_cam4_hires", unit.pal0_cam4_check);
		  	editor.putString("vedo_pal0_cam4_hires_port", String.valueOf(unit.pal0_cam4_port));
		  	
		  	editor.putBoolean("vedo_pref_pal1_cam1_hires", unit.pal1_cam1_check);
		  	editor.putString("vedo_pal1_cam1_hires_port", String.valueOf(unit.pal1_cam1_port));
		  	editor.putBoolean("vedo_pref_pal1_cam2_hires", unit.pal1_cam2_check);
		  	editor.putString("vedo_pal1_cam2_hires_port", String.valueOf(unit.pal1_cam2_port));
		  	editor.putBoolean("vedo_pref_pal1_cam3_hires", unit.pal1_cam3_check);
		  	editor.putString("vedo_pal1_cam3_hires_port", String.valueOf(unit.pal1_cam3_port));
		  	editor.putBoolean("vedo_pref_pal1_cam4_hires", unit.pal1_cam4_check);
		  	editor.putString("vedo_pal1_cam4_hires_port", String.valueOf(unit.pal1_cam4_port));
		  	
		  	editor.putBoolean("vedo_pref_pal2_cam1_hires", unit.pal2_cam1_check);
		  	editor.putString("vedo_pal2_cam1_hires_port", String.valueOf(unit.pal2_cam1_port));
		  	editor.putBoolean("vedo_pref_pal2_cam2_hires", unit.pal2_cam2_check);
		  	editor.putString("vedo_pal2_cam2_hires_port", String.valueOf(unit.pal2_cam2_port));
		  	editor.putBoolean("vedo_pref_pal2_cam3_hires", unit.pal2_cam3_check);
		  	editor.putString("vedo_pal2_cam3_hires_port", String.valueOf(unit.pal2_cam3_port));
		  	editor.putBoolean("vedo_pref_pal2_cam4_hires", unit.pal2_cam4_check);
		  	editor.putString("vedo_pal2_cam4_hires_port", String.valueOf(unit.pal2_cam4_port));
		  	
		  	editor.putBoolean("vedo_pref_pal3_cam1_hires", unit.pal3_cam1_check);
		  	editor.putString("vedo_pal3_cam1_hires_port", String.valueOf(unit.pal3_cam1_port));
		  	editor.putBoolean("vedo_pref_pal3_cam2_hires", unit.pal3_cam2_check);
		  	editor.putString("vedo_pal3_cam2_hires_port", String.valueOf(unit.pal3_cam2_port));
		  	editor.putBoolean("vedo_pref_pal3_cam3_hires", unit.pal3_cam3_check);
		  	editor.putString("vedo_pal3_cam3_hires_port", String.valueOf(unit.pal3_cam3_port));
		  	editor.putBoolean("vedo_pref_pal3_cam4_hires", unit.pal3_cam4_check);
		  	editor.putString("vedo_pal3_cam4_hires_port", String.valueOf(unit.pal3_cam4_port));
		  	
		  	editor.putBoolean("pref_show_notif", unit.showNotifs);
		  	
		  	// commit writes before returning, so selectFirstUnitInList can read the new server
		  	// name right after this call.
		  	editor.commit();
		  }	
		  
		  /**
		   * Writes the same keys as setUnitSettings with fixed defaults, a new id taken from the
		   * clock, and the given name. The unit store is not touched. Any exception is printed and
		   * swallowed; if it happens before commit, nothing is written.
		   */
		  public static void resetUnitSettings(final String name) {
				try{
			    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);      
			  	SharedPreferences.Editor editor = sp.edit();
			  	editor.putLong("vedo_server_id", System.currentTimeMillis());
			  	editor.putString("vedo_button_server_name", name);		
			  	editor.putString("vedo_device_id", "0");
			  	editor.putString("vedo_device_pwd_disp", "00000");
			  	editor.putString("vedo_server_ip", "192.168.1.230");
			  	editor.putString("vedo_rem_server_ip", "");
			  	editor.putString("vedo_resolved_server_ip", "");
			  	editor.putString("vedo_server_port", "10012");
			  	editor.putString("vedo_rem_server_port", "10022");		
			  	editor.putString("vedo_user_pwd_bridge", "0");
			  	editor.putString("vedo_bridge_server_ip", "");
			  	editor.putString("vedo_bridge_loc_server_port", "0");
			  	editor.putString("vedo_bridge_rem_server_ip", "");
			  	editor.putString("vedo_bridge_resolved_server_ip", "");
			  	editor.putString("vedo_bridge_rem_server_port", "0");
			  	editor.putBoolean("vedo_bridge_ssl", false);

			  	editor.putString("palip0_rem_port", "30012");
			  	editor.putString("palip1_rem_port", "30013");
			  	editor.putString("stream0_rem_port", "49110");
			  	editor.putString("stream1_rem_port", "49111");
			  	editor.putString("csp0_rem_port", "24104");
			  	editor.putString("csp1_rem_port", "24105");
			  	
			  	editor.putString("palip2_rem_port", "30014");
			  	editor.putString("palip3_rem_port", "30015");
			  	editor.putString("stream2_rem_port", "49112");
			  	editor.putString("stream3_rem_port", "49113");
			  	editor.putString("csp2_rem_port", "24106");
			  	editor.putString("csp3_rem_port", "24107");
			  	
			  	editor.putString("bitrate_rem", "300"); 
			  	
			  	editor.putString("vedo_web_server_port", "443");
			  	editor.putBoolean("vedo_pref_webssl", true);
			  	editor.putInt("vedo_pref_dbversion", -1);
			  	
			  	//hi res cams
			  	editor.putBoolean("vedo_pref_pal0_cam1_hires", false);
			  	editor.putString("vedo_pal0_cam1_hires_port", "0");
			  	editor.putBoolean("vedo_pref_pal0_cam2_hires", false);
			  	editor.putString("vedo_pal0_cam2_hires_port", "0");
			  	editor.putBoolean("vedo_pref_pal0_cam3_hires", false);
			  	editor.putString("vedo_pal0_cam3_hires_port", "0");
			  	editor.putBoolean("vedo_pref_pal0_cam4_hires", false);
			  	editor.putString("vedo_pal0_cam4_hires_port", "0");
			  	
			  	editor.putBoolean("vedo_pref_pal1_cam1_hires", false);
			  	editor.putString("vedo_pal1_cam1_hires_port", "0");
			  	editor.putBoolean("vedo_pref_pal1_cam2_hires", false);
			  	editor.putString("vedo_pal1_cam2_hires_port", "0");
			  	editor.putBoolean("vedo_pref_pal1_cam3_hires", false);
			  	editor.putString("vedo_pal1_cam3_hires_port", "0");
			  	editor.putBoolean("vedo_pref_pal1_cam4_hires", false);
			  	editor.putString("vedo_pal1_cam4_hires_port", "0");
			  	
			  	editor.putBoolean("vedo_pref_pal2_cam1_hires", false);
			  	editor.putString("vedo_pal2_cam1_hires_port", "0");
			  	editor.putBoolean("vedo_pref_pal2_cam2_hires", false);
			  	editor.putString("vedo_pal2_cam2_hires_port", "0");
			  	editor.putBoolean("vedo_pref_pal2_cam3_hires", false);
			  	editor.putString("vedo_pal2_cam3_hires_port", "0");
			  	editor.putBoolean("vedo_pref_pal2_cam4_hires", false);
			  	editor.putString("vedo_pal2_cam4_hires_port", "0");
			  	
			  	editor.putBoolean("vedo_pref_pal3_cam1_hires", false);
			  	editor.putString("vedo_pal3_cam1_hires_port", "0");
			  	editor.putBoolean("vedo_pref_pal3_cam2_hires", false);
			  	editor.putString("vedo_pal3_cam2_hires_port", "0");
			  	editor.putBoolean("vedo_pref_pal3_cam3_hires", false);
			  	editor.putString("vedo_pal3_cam3_hires_port", "0");
			  	editor.putBoolean("vedo_pref_pal3_cam4_hires", false);
			  	editor.putString("vedo_pal3_cam4_hires_port", "0");
			  	
			  	//Notify User Pref
			  	editor.putBoolean("pref_show_notif", true);
			  	
			  	// Written together, so readers see either all of the defaults or none of them.
			  	editor.commit();
				}catch(Exception e){
					e.printStackTrace();
				}
		  }
		  
		  /**
		   * With restore true it applies the first unit in the store. Otherwise it applies the
		   * first unit whose name equals the current list entry, so with duplicate names the
		   * earliest match wins. If nothing matches, preferences and summary stay as they are.
		   * When restore is false the list must have a current entry, because its text is used.
		   */
		  public static void selectFirstUnitInList(final PreferenceActivity ctx, boolean restore) {
		  //begin overrides server settings with 1st in list
		    ListPreference lp = (ListPreference) ctx.findPreference(serverSelectionSettings);
		    CharSequence currText = lp.getEntry();	 
		    Vector<UnitSettingElement> units;
		    if(restore == true)
		    	units = settingDb.getAllUnits();
		    else	
		    	units = settingDb.getUnitsByName(currText.toString());
		    if(units.size() != 0) {	    
		    	setUnitSettings(units.elementAt(0));	
		    	// The summary is built after setUnitSettings commits, so it shows the new unit's
		    	// name.
		    	lp.setSummary(ctx.getText(R.string.server_default_selection) + " " + UiUnitSettings.getServerName());
			  	// Resolved addresses are cleared and both TimerManager tasks are scheduled only
			  	// after the new unit's values are committed.
			  	UiUnitSettings.setResolvedRemoteServer("");
			  	UiUnitSettings.setResolvedBridgeRemServer("");
			  	TimerManager.scheduleNetTask(null);
			  	TimerManager.scheduleBridgeNetTask(null);
			}
		  }
		  
		  @Override
		  public void onSharedPreferenceChanged(SharedPreferences sp, String key) 
		  {
		  	Log.d(AppSecGlobals.TAG, "[SETTING] UISettings - Changed Preferences : " + key);
		  	if(key.equals(serverSelectionSettings)) {
		        // The selection is applied by name lookup through the list's current entry. Then
		        // every tab view is logged out and both proxies are stopped, so no session stays
		        // open on the old unit.
		        selectFirstUnitInList(this, false);
		        unitChanged = true;
		        TabWebViewActivity.doLogout();
		        TabBridgeViewActivity.doLogout();
		        TabBridgeEvoViewActivity.doLogout();
		        AppSecGlobals.stopProxy();
		        AppSecGlobals.stopProxyBridge();
		    }
		    if(key.equals(logoutSetting)) {
		    	// The engine reads the inactivity limit again, so a new logout timeout takes
		    	// effect without a restart.
		    	AppSecEngine.getInstance().readMaxInactivity();
		    }
		  }
		  
		  /**
		   * Returns the address kept in RemoteComDataBase. When it is empty, a warning is logged
		   * and the fixed fallback string is returned.
		   */
		  public static String getVipAddress() {
		    String APP_VIPADDRESS = "00000000";
		    String rez = RemoteComDataBase.APP_VIPADDRESS;
		    if(rez.length() == 0) {
		      Log.w(AppSecGlobals.TAG, "[SETTING] Impossible to get APP_VIPADDRESS");
		    } else {
		      APP_VIPADDRESS = RemoteComDataBase.APP_VIPADDRESS;
		      Log.d(AppSecGlobals.TAG, "[SETTING] Saved APP_VIPADDRESS is " + APP_VIPADDRESS);
		    }
		    return APP_VIPADDRESS;
		  }
		  
		  /**
		   * Defaults to 5, both when the key is unset and when no context is given.
		   */
		  public static int getRingtoneVolume(Context ctx) 
		  {
		    int rez = 5;
		    if(ctx != null) {
		    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		    	rez = sharedPref.getInt(volumeRingtone, 5);
		    }
		    return rez;
		  }
		  
		  /**
		   * Defaults to 10. Unlike getRingtoneVolume, it needs a non-null context.
		   */
		  public static int getMicrophoneVolume(Context ctx) 
		  {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		    return sharedPref.getInt(volumeMicrophone, 10);
		  }
		  
		  /**
		   * getVibrateSetting and getAecSetting default to false; getAnimSetting defaults to true.
		   */
		  public static boolean getVibrateSetting() {
			  final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			  return sharedPref.getBoolean(enableVibrateSetting, false);
		  }
		  
		  public static boolean getAecSetting() {
			  final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			  return sharedPref.getBoolean(aecSetting, false);
		  }
		  
		  public static boolean getAnimSetting() {
			  final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			  return sharedPref.getBoolean(animSetting, true);
		  }
		  
		  /**
		   * Returns "30" as a string, both without an application context and when the preference
		   * is unset. getLogoutTimeoutSeconds parses it.
		   */
		  public static String getLogoutTimeoutSetting() {
			  if (AppSecGlobals.appContext == null)
				  return "30";
			  final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			  return sharedPref.getString(logoutSetting, "30");
		  }

		  /**
		   * The logout timeout in seconds: one that is not a number (e.g. a cleared field) counts as 30.
		   */
		  public static int getLogoutTimeoutSeconds() {
			  try {
				  return Integer.parseInt(getLogoutTimeoutSetting().trim());
			  } catch (Exception e) {
				  return 30;
			  }
		  }
		  

		  /**
		   * commit writes before returning, so a getCheckWifiPolicy call right after sees the new
		   * value.
		   */
		  public static void setCheckWifiPolicy(boolean check) {
		  	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);    	
		  	SharedPreferences.Editor speditor = sp.edit();
		  	speditor.putBoolean(wifiCheckSetting, check);
		  	speditor.commit();
		  }
		  
		  /**
		   * Defaults to true when the key was never written.
		   */
		  public static boolean getCheckWifiPolicy() {
			  final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
			  return sharedPref.getBoolean(wifiCheckSetting, true);
		  }
		  
		  /**
		   * Returns true when the key is unset, and also when there is no application context, in
		   * which case a warning is logged.
		   */
		  public static boolean getWifiSetting() {
		    boolean wifi_val = true;
		    if(AppSecGlobals.appContext == null) {
		    	Log.w(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + "  WARNING: AppContext is null");
		    } else {
		    	final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
		    	wifi_val = sharedPref.getBoolean(wifiSetting, true);
		    }
		    return wifi_val;
		  }
		  
		  /**
		   * Defaults to true, both when the key is unset and when there is no application context.
		   */
		  public static boolean getNotifyDisconnection() {
		    boolean notify_val = true;
		    if(AppSecGlobals.appContext != null) {
		    	final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppSecGlobals.appContext);
		    	notify_val = sharedPref.getBoolean(notifyDisc, notify_val);
		    } 
		    return notify_val;
		  }
		  
		  /**
		   * Builds on AppSecEngine's current context, which onResume points at this screen, so it
		   * has to run on the UI thread. MyHandler calls it from there. OK dismisses the dialog
		   * and empties the shared slot.
		   */
		  public static void showMessageDialog() {
		    AlertDialog.Builder dialog_builder = new AlertDialog.Builder(AppSecEngine.getCurrentCtx());
		    dialog_builder.setTitle(R.string.attention_title);
		    dialog_builder.setMessage(R.string.ip_not_resolved);
		    dialog_builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() 
		    {
		    	public void onClick(DialogInterface dialog, int whichButton) 
		    	{
		    		if(setting_dialog != null)
		    		{
		    			setting_dialog.dismiss();
		    			setting_dialog = null;
		    		}
		    	}
		    });
		    setting_dialog = dialog_builder.create();
		    setting_dialog.show();
		  }
		  
		  /**
		   * Same as showMessageDialog, but shows the string resource the caller passes in.
		   */
		  public static void showErrorDialog(final int msgId) {
			    AlertDialog.Builder dialog_builder = new AlertDialog.Builder(AppSecEngine.getCurrentCtx());
			    dialog_builder.setTitle(R.string.attention_title);
			    dialog_builder.setMessage(msgId);
			    dialog_builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() 
			    {
			    	public void onClick(DialogInterface dialog, int whichButton) 
			    	{
			    		if(setting_dialog != null)
			    		{
			    			setting_dialog.dismiss();
			    			setting_dialog = null;
			    		}
			    	}
			    });
			    setting_dialog = dialog_builder.create();
			    setting_dialog.show();
			  }
		  
		  @SuppressLint("HandlerLeak")
		private class  MyHandler extends Handler {
		      @Override
		      public void handleMessage(Message msg) 
		      {
		    	  Bundle b = msg.getData();
		    	  if(b.containsKey(UiSettings.NO_HOSTNAME))
		    		  UiSettings.showMessageDialog();
		      }   
		  }
		  
		  /**
		   * One handler per screen; onResume hands it to AppSecEngine.
		   */
		  private Handler settings_handler = new MyHandler();		      
	
}

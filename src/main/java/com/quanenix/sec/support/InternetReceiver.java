/*
 * Tracks network connectivity in static fields and turns connectivity changes into
 * status-notification updates and reconnects of the remote connection. onReceive handles each
 * connectivity broadcast, but only while the service runs. A connected network marks the link up,
 * and a change of network type triggers a forced status check. A lost network clears the
 * remote-connection flag and asks for the red status. The three static fields are shared by
 * onReceive, startoverAppConnection and checkNetworkStatus, and needReconnApp is set on every drop
 * or type change and cleared once startoverAppConnection acts on it.
 */
package com.quanenix.sec.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.selsalin.avapi.support.TimerManager;
import com.selsalin.ui.event.NetTaskAnswer;
import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecService;
import com.quanenix.sec.support.StatusNotification.Selsalin_status;

public class InternetReceiver extends BroadcastReceiver {
	
	
	/* Private members */
	
	private static int prevConnectionType = -1;
	/**
	 * prevConnectionType holds the network type last seen connected, or -1 when none, so a switch
	 * such as mobile to Wi-Fi is seen as a change; isInternetConnected and needReconnApp together
	 * gate startoverAppConnection.
	 */
	private static boolean isInternetConnected = false, needReconnApp = false;
	
	


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + 
				" RECEIVER - Network connectivity change - prev:" + prevConnectionType);
		
		// When the service is not running the broadcast is ignored and the static state keeps its
		// old values.
		if(AppSecService.isServiceRunning()){ // Always check firstly Firmware/App protected service!
			ConnectivityManager connectivityManager = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
					
			if (ni != null){
				Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + 
					    " RECEIVER - Network state: " + ni.getDetailedState());
					Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + 
							" RECEIVER - Network extra info: " + ni.getExtraInfo());
			}
			
			// Only a network that isConnected() counts as connected; one still connecting does not.
			if (ni != null && ni.isConnected()) {
				Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + 
						" RECEIVER - Network connectivity " + ni.getTypeName() + "(" + ni.getType() + ") connected!");
				
				isInternetConnected = true;
				// Connection type changed: refresh status and mark the app for reconnection
				if (ni.getType() != prevConnectionType) {
					needReconnApp = true;
					// The forced check posts a status for the new network and, for a connected
					// Wi-Fi or mobile network, also sets isInternetConnected and
					// prevConnectionType.
					checkNetworkStatus(AppSecGlobals.appContext, true);
				}
				
				// Called on every connected broadcast, but it reconnects only while needReconnApp
				// is set, so a repeat broadcast for the same network does nothing once the flag is
				// cleared.
				startoverAppConnection(false);
				// isInternetConnected was set true above, so this stores the current network type.
				prevConnectionType = isInternetConnected ? ni.getType() : -1;
			} else if (ni != null && (!ni.isAvailable() || ni.isConnectedOrConnecting() && !ni.isConnected())) {
				Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + 
						" RECEIVER - Connectivity is NOT available!");
				
				AppSecGlobals.force_remote_conn = false;
				prevConnectionType = -1;
				isInternetConnected = false;
				needReconnApp = true;
				
				// changeStatusNotification shows red only when the Wi-Fi setting is on and neither
				// Wi-Fi nor mobile is connected; otherwise it shows yellow.
				StatusNotification.changeStatusNotification(Selsalin_status.RED_STATE);
			} else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
					Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + 
							" RECEIVER - There's NO network connectivity!");
					
					AppSecGlobals.force_remote_conn = false;
					prevConnectionType = -1;
					isInternetConnected = false;
					needReconnApp = true;
					
					StatusNotification.changeStatusNotification(Selsalin_status.RED_STATE);
			} else { // UNKNOWN connectivity, I DO NOTHING!!!
				Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + 
						" RECEIVER - UNKNOWN network connectivity!");
			}
			
			Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + 
					" RECEIVER - INTERNET CONNECTION STATE AT EXIT: " + isInternetConnected + "/" + prevConnectionType);
		}
	}
	
	/**
	 * Start-over client connection
	 * @param force	Recreate the remote connection even if no reconnection is pending
	 */
	public static void startoverAppConnection(boolean force){
		Log.d(AppSecGlobals.TAG_NETWORK, "[NETWORK] startoverAppConnection - needReconnApp:" + needReconnApp +
				" & isInternetConnected:" + isInternetConnected + " & force:" + force);

		// && binds tighter than ||, so force alone is enough; without it both a pending reconnect
		// and a live link are needed.
		if(needReconnApp && isInternetConnected || force){
			if (AppSecEngine.getInstance() != null){
				Log.i(AppSecGlobals.TAG_SIGNALING, "[NETWORK] CHECK Server IP before recreating REMOTE COM Handler");
				
				// The resolved server address is cleared first, and the handler is recreated only
				// in the callback, once the scheduled net task answers.
				UiUnitSettings.setResolvedRemoteServer("");
				TimerManager.scheduleNetTask(new NetTaskAnswer() {
					public void onAnswerReceived() {
						Log.i(AppSecGlobals.TAG_SIGNALING, "[NETWORK] NOW Recreate REMOTE COM Handler");
						AppSecEngine.getInstance().createRemoteComHandler(false);
					}
				});
			}else
				Log.w(AppSecGlobals.TAG_SIGNALING, "[NETWORK] Impossibile to get AppSecEngine instance!");
			
			// Cleared even when no engine instance exists, so that reconnect request is dropped
			// until a later drop or type change sets the flag again.
			needReconnApp = false;
		}
	}
	

	/**
	 * Check internet connection to change detailed led status
	 * @param ctx	Application Context
	 * @param force_led	Force showing status (otherwise remember previous status)
	 */
	public static Selsalin_status checkNetworkStatus(Context ctx, boolean force_led){
		
		Selsalin_status returnValue = Selsalin_status.NO_STATE;
		
		// On the exit or background preference, or with the service stopped, the link is treated
		// as lost and the state is reset, whatever the real network is.
		if(AppSecEngine.getInstance().readExitOrBackgroundPreference() || !AppSecService.isServiceRunning()){
			// Only a forced check shows it: the unforced one is run by notify itself, which a
			// change here would call again
			if(force_led)
				StatusNotification.changeStatusNotification(Selsalin_status.RED_STATE);
			AppSecGlobals.force_remote_conn = false; // In case of Exit just stop remote connection
			isInternetConnected = false;
			needReconnApp = true;
			prevConnectionType = -1;
			
			returnValue = Selsalin_status.RED_STATE;
		}else{
			ConnectivityManager cm =
					(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = cm.getActiveNetworkInfo();
			// Only Wi-Fi and mobile networks are classified; any other active type falls through
			// to the red branch at the end.
			if (info != null && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE))
			{
				Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] INTERNET STATE CONNECTION CHANGED - " +
				                                  info.getTypeName() + "(" + info.getType() + ")");
				Log.d(AppSecGlobals.TAG_NETWORK, "[NETWORK] INTERNET STATE: " + info.getDetailedState());
				Log.d(AppSecGlobals.TAG_NETWORK, "[NETWORK] INTERNET EXTRA INFO: " + info.getExtraInfo());
				
				// The detailed state is turned into text so that it can be compared with
				// "BLOCKED".
				String state_txt = "" + info.getDetailedState();
				if(info.isConnected()){ // Only a network that carries traffic counts, not one still connecting
					Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] INTERNET STATE SEEMS CONNECTED");
					
					// Gives ORANGE when the notification last showed yellow or orange, otherwise
					// YELLOW; for example, a connected network after a red status returns YELLOW.
					if(StatusNotification._prev_status == Selsalin_status.YELLOW_STATE || StatusNotification._prev_status == Selsalin_status.ORANGE_STATE){
						if(force_led){
							StatusNotification.changeStatusNotification(Selsalin_status.ORANGE_STATE);
							isInternetConnected = true;
						}
						
						// Without force_led, isInternetConnected keeps its old value, so the type
						// is stored only if the link was already known to be up, and -1 is stored
						// otherwise.
						prevConnectionType = isInternetConnected ? info.getType() : -1;
						returnValue = Selsalin_status.ORANGE_STATE;
					}else{
						if(force_led){
							StatusNotification.changeStatusNotification(Selsalin_status.YELLOW_STATE);
							isInternetConnected = true;
						}
						
						prevConnectionType = isInternetConnected ? info.getType() : -1;
						returnValue = Selsalin_status.YELLOW_STATE;
					}
				}else if(state_txt.equals("BLOCKED")){
					Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] INTERNET DETAILED STATE: " + state_txt);
					
					if(force_led){
						StatusNotification.changeStatusNotification(Selsalin_status.YELLOW_STATE);
						isInternetConnected = true;
					}
					
					prevConnectionType = isInternetConnected ? info.getType() : -1;
					returnValue = Selsalin_status.YELLOW_STATE;
				}else{
					Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] INTERNET STATE IS NOT CONNECTED");

					// Without force_led only prevConnectionType is reset, and the reconnect and
					// remote-connection flags stay untouched.
					if(force_led){
						StatusNotification.changeStatusNotification(Selsalin_status.RED_STATE);
						AppSecGlobals.force_remote_conn = false;
						isInternetConnected = false;
						needReconnApp = true;
					}
					
					prevConnectionType = -1;
					returnValue = Selsalin_status.RED_STATE;
				}
			}else{
				if(force_led){
					StatusNotification.changeStatusNotification(Selsalin_status.RED_STATE);
					AppSecGlobals.force_remote_conn = false;
					isInternetConnected = false;
					needReconnApp = true;
				}
				
				Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] INTERNET STATE CONNECTION CHANGED - NOT INTERNET");
				prevConnectionType = -1;
				returnValue = Selsalin_status.RED_STATE;
			}
		}
		
		// NO_STATE is only the starting value; every branch above replaces it.
		return returnValue;
	}
}

/*
 * Resolves the main remote server hostname on a timer thread and stores the IP string with
 * UiUnitSettings.setResolvedRemoteServer. A cached resolved value is reused when
 * AppSecUtils.validate accepts it. TimerManager.scheduleNetTask starts the task; when it finishes
 * it cancels that timer with netTaskCleaner and then calls the NetTaskAnswer. A lookup failure
 * also sends "nohostname" to the engine handler while the settings screen is the current context.
 */
package com.selsalin.avapi.support;

import android.util.Log;

import com.selsalin.ui.event.NetTaskAnswer;
import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TimerTask;

public class HostnameResolver extends TimerTask {
	private NetTaskAnswer answer = null;

	public HostnameResolver(NetTaskAnswer _answer) {
		this.answer = _answer;
	}
	
	@Override
	public void run() {
		try {
			String res;
			if (AppSecUtils.validate(UiUnitSettings.getResolvedRemoteServerIp())) {
				res = UiUnitSettings.getResolvedRemoteServerIp();
			} else {
				if (UiUnitSettings.getRemoteServerIp().length() == 0) {
					Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] Impossible to check a NULL hostname!");
					if (this.answer != null) {
						this.answer.onAnswerReceived();
					}
					// Returning here bypasses netTaskCleaner, so for an empty hostname only the
					// callback marks completion.
					return;
				}
				InetAddress address = InetAddress.getByName(UiUnitSettings.getRemoteServerIp());
				Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] Check modified server IP address! ("+ UiUnitSettings.getRemoteServerIp() +")");
				res = address.getHostAddress();
			}
			
			Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] Resolved server IP address: "+ res);
			
			UiUnitSettings.setResolvedRemoteServer(res);
			
		} catch (UnknownHostException e) {
			Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] Hostname Resolver exception: "+ e.getMessage());
			
			// The handler message is sent only while UiUnitSettings is the current context; from
			// any other screen the failure is just logged and the stored address is left
			// unchanged.
			if (AppSecEngine.getCurrentCtx() instanceof UiUnitSettings) {
				AppSecEngine.sendMessageToHandler("nohostname");
	        }
		}
		
        TimerManager.netTaskCleaner();
        
        if (this.answer != null) {
        	this.answer.onAnswerReceived();
        }
        
        Log.d(AppSecGlobals.TAG_NETWORK, "[NETWORK] Hostname Resolver answered with: "+ this.answer);
	}	
}

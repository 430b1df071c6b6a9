/*
 * Resolves the bridge server hostname to an IP string on a timer thread and stores it with
 * UiUnitSettings.setResolvedBridgeRemServer. If a cached resolved address passes
 * AppSecUtils.validate, it is reused and no DNS lookup is made. Afterwards the task cancels its
 * own timer through TimerManager.bridgeNetTaskCleaner and then notifies the optional
 * NetTaskAnswer.
 */
package com.selsalin.avapi.support;

import android.util.Log;

import com.selsalin.ui.event.NetTaskAnswer;
import com.selsalin.ui.gui.UiUnitSettings;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TimerTask;

public class HostnameBridgeResolver extends TimerTask {
	private NetTaskAnswer answer = null;

	public HostnameBridgeResolver(NetTaskAnswer _answer) {
		this.answer = _answer;
	}
	
	@Override
	public void run() {
		try {
			String res;
			if (AppSecUtils.validate(UiUnitSettings.getResolvedBridgeRemServerIp())) {
				res = UiUnitSettings.getResolvedBridgeRemServerIp();
			} else {
				Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] Check modified bridge IP address!");
				if (UiUnitSettings.getBridgeRemServerIp().length() == 0) {
					Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] Impossible to check a NULL bridge hostname!");
					if (this.answer != null) {
						this.answer.onAnswerReceived();
					}
					// This early return skips bridgeNetTaskCleaner, so for an empty hostname only
					// the callback signals that the task is done.
					return;
				}
				InetAddress address = InetAddress.getByName(UiUnitSettings.getBridgeRemServerIp());
				res = address.getHostAddress();
			}
			
			Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] Resolved bridge IP address: "+ res);
			
			UiUnitSettings.setResolvedBridgeRemServer(res);
			
		} catch (UnknownHostException e) {
			// A failed lookup leaves the stored resolved address unchanged, and the cleaner and
			// callback below still run.
			Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] Bridge Hostname Resolver exception: "+ e.getMessage());
		}
		
        TimerManager.bridgeNetTaskCleaner();

        if (this.answer != null) {
        	this.answer.onAnswerReceived();
        }
        
        Log.d(AppSecGlobals.TAG_NETWORK, "[NETWORK] Bridge Hostname Resolver answered with: "+ this.answer);
	}	
}

package com.selsalin.vedo.palip;

import android.util.Log;

import com.quanenix.sec.remotecom.packets.RemoteComPacket;
import com.quanenix.sec.support.AppSecGlobals;

import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;

//Send data over PALIP
public class PalIpPacketSender extends TimerTask {
	private DataOutputStream out = null;
	private RemoteComPacket pkt = null;
	/**
	 * The timer that scheduled this task. It is cancelled, so its thread ends, and the reference is
	 * dropped after the first run.
	 */
	private Timer tr = null;
	
	//Constructor
	public PalIpPacketSender(DataOutputStream p_out,RemoteComPacket p_pkt,Timer p_tr) {
		out = p_out;
		pkt = p_pkt;
		tr = p_tr;
	}
	
	@Override
	public void run() {
		// Without a stream or packet nothing is sent, but the timer is still cancelled.
		if (out == null || pkt == null) {
			Log.w(AppSecGlobals.TAG_NETWORK,"[NETWORK] PACKET SENDER: PALIP Connection invalid");
			if (tr != null) {
				tr.cancel();
				tr = null;				
			}
			return;
		}

		// Write errors are logged and not rethrown, so the timer thread is not killed by this
		// task.
		try {
			byte[] rawpkt = pkt.getNetworkPacket();	
			// A null raw packet sends nothing.
			if (rawpkt != null)	out.write(rawpkt);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(AppSecGlobals.TAG_NETWORK,"[NETWORK] PALIP Packet NOT sent: "+e.getMessage());
		}
		
		if (tr != null) {
			tr.cancel();
			tr = null;				
		}
	}

}

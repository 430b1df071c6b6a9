/*
 * Sends one UDP datagram with a fixed text payload to port CRP_PORT at the address from
 * ConnectivityInfo.getLocalIpAddress, either directly through sendPing or as a TimerTask.
 */
package com.selsalin.avapi.support;

import android.util.Log;

import com.quanenix.sec.support.AppSecGlobals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class UdpPacketSender extends TimerTask {
	private static final int CRP_PORT = 24200;
	private Timer mtimer = null;
	
	public UdpPacketSender(Timer _mtimer) {
		this.mtimer = _mtimer;
	}
	
	@Override
	public void run() {
        // After the send, the given timer is purged of cancelled tasks and the reference is
        // dropped; the timer itself is not cancelled here.
        sendPing();
        if (this.mtimer != null) {
        	this.mtimer.purge();
        	this.mtimer = null;
        }
	}
	
	public static void sendPing() {
        try {
            String host = ConnectivityInfo.getLocalIpAddress();
            byte[] message = "Wakeup and walk".getBytes();

            InetAddress address = InetAddress.getByName(host);

            DatagramPacket packet = new DatagramPacket(message, message.length, address, CRP_PORT);

            // The socket is closed in finally so a failed send does not leak it; every error is
            // logged and swallowed, so callers get no failure signal.
            DatagramSocket dsocket = new DatagramSocket();

            try {
                dsocket.send(packet);
            } finally {
                dsocket.close();
            }
            
            Log.i(AppSecGlobals.TAG_SIGNALING, "[PWM] Wakeup message sent!");
            
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(AppSecGlobals.TAG_SIGNALING, "[PWM] Wakeup message NOT sent: "+ e.getMessage());
        }
	}
}

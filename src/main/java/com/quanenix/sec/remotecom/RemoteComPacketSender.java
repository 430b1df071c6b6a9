package com.quanenix.sec.remotecom;

import android.util.Log;

import com.quanenix.sec.remotecom.packets.RemoteComPacket;
import com.quanenix.sec.support.AppSecGlobals;

import java.io.DataOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer task that writes a packet to the stream and then registers it to wait for its
 * reply.
 */
public class RemoteComPacketSender extends TimerTask
{
	private DataOutputStream out = null;
	private RemoteComPacket pkt = null;
	private RemoteComHandler handler = null;
	//Timer di riferimento, ripulito al termine dell'invio
	private Timer tr = null;
	private long m_timeout = 0;
	
	public RemoteComPacketSender(DataOutputStream _out, RemoteComPacket _pkt, RemoteComHandler _handler, long timeout, Timer _tr)
	{
		out = _out;
		pkt = _pkt;
		handler = _handler;
		m_timeout = timeout;
		tr = _tr;
	}
	
	public RemoteComPacketSender(DataOutputStream _out, RemoteComPacket _pkt, RemoteComHandler _handler, Timer _tr)
	{
		out = _out;
		pkt = _pkt;
		handler = _handler;
		tr = _tr;
	}
	
	@Override
	public void run() 
	{
		// If the stream or the packet is null, nothing is sent and only the timer is cancelled.
		if (out != null && pkt != null)
		{
			try
			{
				byte[] packet = pkt.getNetworkPacket();
				
				if (packet != null)
				{
					out.write(packet);
					out.flush();				
	
					// Dopo l'invio registriamo il pacchetto per l'attesa della risposta
					if (m_timeout == 0)
					{
						// Registration happens only after write and flush succeed, so a failed
						// send is never awaited. A timeout of 0, which the four-argument
						// constructor leaves, selects the overload without an explicit timeout.
						handler.storePacketSent(pkt.getPacketId(), pkt);
					}
					else
					{
						// Con questo parametro si definisce un timeout in base al pacchetto inviato....
						handler.storePacketSent(pkt.getPacketId(), pkt, m_timeout);
					}			
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] Packet NOT sent: " + e.getMessage());
			}
			
			if (tr != null)
			{
				// cancel ends the timer's thread once this task returns. Nulling tr stops a second
				// run from cancelling again.
				tr.cancel();
				tr = null;
			}
		} 
		else 
		{
			Log.w(AppSecGlobals.TAG_NETWORK, "[NETWORK] PACKET SENDER: Connection invalid");
			
			if (tr != null)
			{
				tr.cancel();
				tr = null;
			}
		}							
	}
}

package com.quanenix.sec.remotecom;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot task run once the reply wait expires. It asks the handler whether the answer to pkt_id
 * arrived.
 */
public class RemoteComPacketTimer extends TimerTask
{
	private RemoteComHandler handler = null;
	
	private byte pkt_id = 0;
	
	//Timer di riferimento, ripulito al termine del controllo
	private Timer tr = null;

	public RemoteComPacketTimer(byte _pkt_id, RemoteComHandler _handler, Timer _tr)
	{
		pkt_id = _pkt_id;
		handler = _handler;
		tr = _tr;
	}
	
	@Override
	public void run() 
	{							
		// Controlliamo se la risposta al pacchetto è arrivata
		if (handler != null)
		{
			handler.checkPacketAnswerArrived(pkt_id);
		}
		
		if (tr != null)
		{
			// purge frees cancelled tasks and does not stop the timer.
			tr.purge();
			tr = null;
		}
	}
}

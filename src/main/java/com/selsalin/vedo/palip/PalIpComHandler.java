/*
 * Runs one TCP session with the unit that a RemoteComNotification names, to fetch either images
 * (GRAB) or a recorded video stream (VIDEO). run connects through setupConnection and sends an
 * opening request. It then splits the incoming bytes into flag-delimited frames and passes each
 * decoded packet to protocolStateMachine. That method acknowledges each reply, moves palip_state
 * from CONNECTED through CHECKED to TRANSFERING, and sends the next request. Image chunks are
 * written into the shared RemoteComDataBase.PALIP entry for the unit. Video playback starts in
 * showRecordedStream and stops in closeRecordedStream. Errors and finished images reach the caller
 * only if setEventHandler was called before start.
 */
package com.selsalin.vedo.palip;

import android.util.Log;

import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.ConnectivityInfo;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.ui.gui.component.VideoFragment;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComPalIPData;
import com.quanenix.sec.remotecom.packets.RemoteComGrab;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.quanenix.sec.remotecom.packets.RemoteComPacket;
import com.quanenix.sec.remotecom.packets.RemoteComVideo;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Timer;

/**
 * Each instance serves a single session on its own thread. The constructor only resolves the
 * address: a failed lookup is printed and leaves dstAddress null.
 */
public class PalIpComHandler extends Thread {

	/**
	 * Retry budget for one protocol step. It is decremented before it is tested, so it allows nine
	 * resends, and the tenth error reply in a row ends the session. Every step that succeeds sets
	 * it back to this value.
	 */
	private static final int PROT_MAX_ATTEMPT = 10;
	/**
	 * Number of sessions run may open. One is spent each time reading ends while the state is
	 * still NOT_CONNECTED or CONNECTED.
	 */
	private static final int CONN_MAX_RETRY = 5;
	/**
	 * Connect tries inside one setupConnection call, 2 s apart. If all five fail, run reports the
	 * error and ends the thread.
	 */
	private static final int SETUP_MAX_RETRY = 5;
	/**
	 * Written by setupConnection, protocolStateMachine and closeConnection. run reads it after
	 * each session to decide whether to reconnect or clean up.
	 */
	private palIpStates palip_state = palIpStates.NOT_CONNECTED;
	private palIpType palip_type = palIpType.NONE;
	/**
	 * May stay null. Every notification checks for null and is skipped in that case.
	 */
	private PalIpEventHandlerItf eventHandler = null;
	/**
	 * Supplies the unit index, zone, time and zone agent that go into every request this handler
	 * sends.
	 */
	private RemoteComNotification my_notif = null;
	private InetAddress dstAddress = null;
	private Socket connection = null;
	private DataOutputStream out = null;
	private InputStream in = null;
	private int prot_attempt = PROT_MAX_ATTEMPT;
	
	/**
	 * Chooses what closeRecordedStream does: true posts the stop-recording alarm, false sends a
	 * release command. sendMovieCancelMsg sets it to false, and closeRecordedStream puts it back
	 * to true after each use.
	 */
	public boolean close_rec_only = true;
	
	/**
	 * Picks the opening request in run: GRAB sends 9 and VIDEO sends 11. NONE sends nothing, so
	 * that session only waits for incoming data.
	 */
	public enum palIpType {
		NONE,
		GRAB,
		VIDEO
	}
	
	/**
	 * Steps move forward from CONNECTED to CHECKED to TRANSFERING. An error-10 retry in
	 * TRANSFERING steps back to CONNECTED. CLOSING is set only by closeConnection, and no packet
	 * is handled once the state is CLOSING.
	 */
	public enum palIpStates {
	NOT_CONNECTED,
	CONNECTED,
	CHECKED,
	TRANSFERING,
	CLOSING
};

	/**
	 * A failed lookup is only printed. run still starts its connect attempts with whatever
	 * dstAddress holds.
	 */
	public PalIpComHandler(RemoteComNotification notif, palIpType type)
	{
		palip_type = type;
		my_notif = notif;
		try {
			dstAddress = InetAddress.getByName(ConnectivityInfo.getPalIpAddress(my_notif.getPalIp(),AppSecGlobals.force_remote_conn));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public palIpStates getPalIpState() {
		return palip_state;
	}
	
	public palIpType getPalIpType() {
		return palip_type;
	}

	public PalIpEventHandlerItf getEventHandler() {
		return eventHandler;
	}
	
	public void setEventHandler(PalIpEventHandlerItf event) {
		this.eventHandler = event;
	}
	
	/**
	 * Thread body. A failed connect returns at once after reporting error 31. Otherwise run keeps
	 * reading and reconnecting until the session limit is used up or the state leaves
	 * NOT_CONNECTED and CONNECTED, then closes the socket and the recorded stream.
	 */
	public void run()
	{
		byte[] pkt = null;
		boolean connected = false;
		
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY); 
	
		int conn_attempt = CONN_MAX_RETRY;
		
		// Ends after CONN_MAX_RETRY sessions, or as soon as a session leaves the state at CHECKED,
		// TRANSFERING or CLOSING.
		while (
			(conn_attempt > 0)&&
			((getPalIpState() == palIpStates.NOT_CONNECTED) ||
			(getPalIpState() == palIpStates.CONNECTED)
			)		
			)
		{
			// setupConnection has already spent its own five tries before returning false, so the
			// else branch below ends the thread instead of looping.
			connected = setupConnection(dstAddress,my_notif.getPalIp());
			
			if(connected)
			{
				try {
			
					in = new BufferedInputStream(connection.getInputStream());
					out = new DataOutputStream(connection.getOutputStream());
					// The replies to these opening requests are the ones the CONNECTED branch of
					// protocolStateMachine handles: subcommand 10 for GRAB and 12 for VIDEO.
					if(palip_type == palIpType.GRAB) {
						//GRAB Get Message Call
						RemoteComGrab grabpkt = new RemoteComGrab((byte) 9,
																  my_notif.getPalIp(),
																  my_notif.getZoneId(),
																  my_notif.getTime(),
																  my_notif.getZoneAgent());
						sendPacket(grabpkt);
					} else if(palip_type == palIpType.VIDEO) {
						//VIDEO Get Message Call
						RemoteComVideo grabpkt = new RemoteComVideo((byte) 11,
																  my_notif.getPalIp(),
																  my_notif.getZoneId(),
																  my_notif.getTime(),
																  my_notif.getZoneAgent());
						sendPacket(grabpkt);
					}

					// len counts the buffered bytes that are not yet part of a handled frame.
					// raw_pkt holds one frame's payload, at most 1998 bytes, because the two flag
					// bytes also sit in the 2000-byte buffer.
					pkt = new byte[2000];
					int len = 0;
					byte raw_pkt[] = new byte[2000];
					int readlen = 0;
					Log.d(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + 
							" WAITING FOR PALIP PACKETS");	
					while(true)
					{

						// Reads only into the free tail of the buffer. read returns -1 at end of
						// stream. It returns 0 once 2000 bytes are held with no complete frame,
						// because the length asked for is then 0. Either result ends the loop. A
						// socket closed by closeConnection throws instead and lands in the catch
						// below.
						readlen = in.read(pkt,len,(pkt.length - len));
				
						if(readlen > 0)
						{
							len += readlen;
							
							int start = -1;
							int end = -1;
							
							// Each pass takes the first 0xF1 as start flag and the first 0xF2 as
							// end flag after it in the buffered bytes, so an end flag before the first
							// start flag is not taken. A complete frame is decoded and its bytes
							// dropped, with any before it, then the scan repeats, so several frames
							// from one read are all handled. Example: len=10, F1 at 2, F2 at 7 gives a
							// 4-byte payload from bytes 3..6; bytes 8..9 move to 0..1 and len
							// becomes 2.
							do
							{
								// Reset on each pass so that the loop condition sees only the
								// flags found by this pass.
								start = -1;
								end = -1;
								/*look for message boundaries, if none break the loop*/
								for(int n=0;n<len;n++)
								{
									if((pkt[n] == RemoteComPacket.FRAME_START)&&(start == -1)) start = n;
									if((pkt[n] == RemoteComPacket.FRAME_END)&&(end == -1)&&(start > -1)) end = n;
								}	
								/*check for start and stop flags in the buffer*/
								if((start > -1)&&(end > start))
								{
									/*extracting a single packet from the stream*/
									int k = 0;
									for(int y=(start+1);y<=(end-1);y++)
									{
										raw_pkt[k] = pkt[y];
										k++;
									}
									/*decoding the stream packet and calling the state machine*/
									RemoteComPacket dec_pkt = RemoteComPacket.decodePacket(raw_pkt,k);
									if(dec_pkt != null)
									{
										// Runs on this reader thread, so the 2 s and 5 s retry
										// sleeps inside it also stop reading for that time.
										protocolStateMachine(dec_pkt);
									}
									k=0;
									/*removing the data from the stream*/
									for(int y=(end+1);y<len;y++)
									{
										pkt[k] = pkt[y];
										k++;
									}
									len -= (end+1);
								}
							}while((start > -1)&&(end > -1));
							
						
						}
						else break;			
					}
					Log.d(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + 
							" OUT FROM MAIN PALIP NETWORK LOOP (remoteComLoopActive - readlen:"+readlen+")");	
				}
				catch (Exception e)
				{
					Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + 
							" MAIN PALIP NETWORK LOOP: Error handling data from network");	
					e.printStackTrace();
				}
				// Only a session that never reached CHECKED is retried. After CHECKED, TRANSFERING
				// or CLOSING, the outer while ends and the cleanup after it runs.
				if((getPalIpState() == palIpStates.NOT_CONNECTED)||
				   (getPalIpState() == palIpStates.CONNECTED)
				  )
				{
					conn_attempt--;
					// The old socket is closed before the 5 s pause; setupConnection then builds a
					// new one.
					try {connection.close();}catch(Exception e){}
					Log.d(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + 
							" Waiting new connection attempt to PALIP:" + conn_attempt);	
					try {Thread.sleep(5000);}catch(Exception e){}
				}
			}
			else
			{
				Log.w(AppSecGlobals.TAG_SIGNALING,AppSecGlobals.APP_NAME + " Impossible to connect to PALIP ["+AppSecUtils.formatTime(System.currentTimeMillis())+"]");
				if(eventHandler != null)
				{
					// Reports command 0 and code 31. protocolStateMachine never passes command 0,
					// because its error reports carry 22 or 26.
					eventHandler.commandPalIpError(palip_state,(byte)0,(byte)31);
				}
				// Returns without closeConnection or closeRecordedStream; setupConnection has
				// already cleared the socket, and any earlier session's streams closed with its
				// socket.
				return;
			}
		}

		// closeRecordedStream is called here for GRAB sessions as well as VIDEO ones.
		closeConnection();
		closeRecordedStream();
		Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " PALIP LOOP CLOSED!");
	}
	

	
	/**
	 * Tries to connect up to SETUP_MAX_RETRY times, using the port and timeout that
	 * ConnectivityInfo gives for local or forced-remote use. It returns true with the state
	 * CONNECTED, or false with connection null and the state NOT_CONNECTED.
	 */
	private boolean setupConnection(InetAddress dstAddress,int palip_id)
	{
		int setup_attempt = SETUP_MAX_RETRY;
		while(true)
		{
			try
			{
				Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Trying to connect to PALIP "+dstAddress+" port "+ConnectivityInfo.getPalipPort(palip_id, AppSecGlobals.force_remote_conn));
				//open socket connection
				connection = new Socket();
				connection.connect(new InetSocketAddress(dstAddress,ConnectivityInfo.getPalipPort(palip_id,AppSecGlobals.force_remote_conn)),ConnectivityInfo.getConnTimeout(AppSecGlobals.force_remote_conn));
				connection.setKeepAlive(true);
				// Setting CONNECTED here also resets the state for each later session that run
				// opens.
				palip_state = palIpStates.CONNECTED;
				
				break;
			}
			catch(Exception e)
			{
				Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Error setting up connection to PALIP");	
				// Nulling connection makes closeConnection skip the failed socket.
				connection = null;
				palip_state = palIpStates.NOT_CONNECTED;
				e.printStackTrace();
				try{Thread.sleep(2000);}catch(Exception g){}
				
				setup_attempt--;
				
				if(setup_attempt > 0) continue;
				else return false;
			}
		}
		
		return true;
	}
	

	
	/**
	 * Public, so it may be called from another thread. Closing the socket makes the blocked read
	 * in run throw. With the state now CLOSING, run does not reconnect and goes to its cleanup,
	 * which calls this method a second time.
	 */
	public void closeConnection()
	{
		Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " PALIP closeApplication called");	
		
		palip_state = palIpStates.CLOSING;
		
		try 
		{
			if(in!=null)in.close();
			if(out!=null)out.close();
			if(connection!=null)connection.close();
			Log.d(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " PALIP Connection CLOSED!");	
		} 
		catch (Exception e) 
		{
			Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " PALIP error closing streams for network");	
			e.printStackTrace();
		}

	}	
	
	/**
	 * Each call makes its own Timer with zero delay, so the write runs off the calling thread and
	 * the reader is not blocked by it. The sender gets the out field as it is at call time, so
	 * calls made before run has opened the streams pass whatever out holds then.
	 */
	public void sendPacket(RemoteComPacket pkt)
	{
		Timer nettask = new Timer();
		nettask.schedule(new PalIpPacketSender(out,pkt,nettask),0);
	}
	
	/**
	 * Handles one decoded packet according to palip_state. Each reply is acknowledged with its
	 * packet id. Error 0 moves one step forward and sends the next request. Listed error codes are
	 * retried against prot_attempt; other codes are reported and close the connection.
	 */
	private void protocolStateMachine(RemoteComPacket pkt)
	{
		// The casts below rely on decodePacket returning a RemoteComGrab for command 22 and a
		// RemoteComVideo for 26. Any other type throws ClassCastException, which run's catch turns
		// into the end of the session.
		byte cmd_id = pkt.getCmdCode();
		RemoteComGrab specPkt = null;
		RemoteComVideo specVPkt = null;

		// In this state and in CHECKED, a command other than 22 or 26 falls past every block to
		// the final else and is logged as an unknown state.
		if(palip_state == palIpStates.CONNECTED)
		{
			if(cmd_id == 22)
			{
				byte subcmd;
				specPkt = (RemoteComGrab)pkt;
				subcmd = specPkt.getSubCMD();
				// The acknowledgement is sent before the error code is looked at, so failed
				// replies are acknowledged too.
				if(subcmd == 10)
				{
					Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Sending FOUND IMAGE ACK");
					RemoteComGrab grab = new RemoteComGrab((byte) 10,
														   my_notif.getPalIp(),
														   specPkt.getPacketId(),
														   (byte) 0);
					sendPacket(grab);

					// Error 0 moves to CHECKED and asks for image info with request 6. Error 9
					// ends the session. Any other code resends request 9 after 2 s until
					// prot_attempt runs out.
					if(specPkt.getCmdError() == 0)
					{
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Moving state to CHECKED");
						palip_state = palIpStates.CHECKED;
						prot_attempt = PROT_MAX_ATTEMPT;
						RemoteComGrab pkt2 = new RemoteComGrab((byte) 6,
								my_notif.getPalIp(),
								my_notif.getZoneId(),
								my_notif.getTime(),
								my_notif.getZoneAgent());
						sendPacket(pkt2);
					}
					else if(specPkt.getCmdError() == 9)
					{
						Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Closing socket due to grabs not found notification");	
						if(eventHandler != null)
						{
							eventHandler.commandPalIpError(palip_state,cmd_id,specPkt.getCmdError());
						}
						closeConnection();
					}
					else
					{
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Received error in FOUND IMAGES pkt:0x"+AppSecUtils.toHex(specPkt.getCmdError()));
						// Example: starting at 10, the first nine such errors in a row resend
						// request 9. The tenth brings the counter to 0 and closes the connection.
						prot_attempt--;
						if(prot_attempt > 0)
						{
							try{Thread.sleep(2000);}catch(Exception g){}
							RemoteComGrab pkt2 = new RemoteComGrab((byte) 9,
									my_notif.getPalIp(),
									my_notif.getZoneId(),
									my_notif.getTime(),
									my_notif.getZoneAgent());
							sendPacket(pkt2);
						}
						else
						{
							Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Closing socket due to max num of attempts");	
							if(eventHandler != null)
							{
								eventHandler.commandPalIpError(palip_state,cmd_id,specPkt.getCmdError());
							}
							closeConnection();
						}
					}
				}
				else
				{
					Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " CMD unknown in state CONNECTED ("+subcmd+")!");
					// Only error 33 ends the session. Any other unknown subcommand is logged and
					// the state stays CONNECTED.
					if(pkt.getCmdError() == 33){
						Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " CMD UNKNOWN!");
						if(eventHandler != null)
						{
							eventHandler.commandPalIpError(palip_state,cmd_id,specPkt.getCmdError());
						}
						closeConnection();
					}
				}
				// Returning here stops a packet that has just moved the state to CHECKED from
				// being looked at again by the CHECKED block below.
				return;
			}

			else if(cmd_id == 26)
			{
				byte subcmd;
				specVPkt = (RemoteComVideo)pkt;
				subcmd = specVPkt.getSubCMD();
				if(subcmd == 12)
				{
					Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Sending FOUND MOVIE ACK");
					RemoteComGrab grab = new RemoteComGrab((byte) 12,
														   my_notif.getPalIp(),
														   specVPkt.getPacketId(),
														   (byte) 0);
					sendPacket(grab);

					if(specVPkt.getCmdError() == 0)
					{
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Moving state to CHECKED");
						palip_state = palIpStates.CHECKED;
						prot_attempt = PROT_MAX_ATTEMPT;
						// The UI message is posted only when the current context is the main
						// screen.
						if((AppSecEngine.getCurrentCtx() != null)&&(AppSecEngine.getCurrentCtx() instanceof AppSecUIMain)) AppSecEngine.sendMessageToHandler("PREPARE_STREAM_VIEW");
						
						boolean remote = false;
						if(ConnectivityInfo.isConnectedWifi(AppSecGlobals.appContext) && !AppSecGlobals.force_remote_conn) remote = false;
						else remote = true;
						
						RemoteComVideo pkt2 = new RemoteComVideo((byte) 13, 
								my_notif.getPalIp(),
								my_notif.getZoneId(),
								my_notif.getTime(),
								remote,
								my_notif.getZoneAgent(),
								(byte)54, //54 PAL unit
								UiUnitSettings.getUnitDeviceId(),
								(remote)?"0.0.0.0":ConnectivityInfo.getLocalIpAddress(), //rtp_ip_address
								(remote)?(short)0:VideoFragment.UDPVIDEO_PORT //rtp_port
								);	
						sendPacket(pkt2);
					}
					else if(specVPkt.getCmdError() == 9)
					{
						Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Closing socket due to record not found notification");	
						if(eventHandler != null)
						{
							eventHandler.commandPalIpError(palip_state,cmd_id,specVPkt.getCmdError());
						}
						closeConnection();
					}
					else
					{
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Received error in FOUND RECORD pkt:0x"+AppSecUtils.toHex(specVPkt.getCmdError()));
						// Same budget as the image branch: nine resends of request 11, 2 s apart,
						// then the tenth error closes the connection.
						prot_attempt--;
						if(prot_attempt > 0)
						{
							try{Thread.sleep(2000);}catch(Exception g){}
							RemoteComVideo pkt2 = new RemoteComVideo((byte) 11,
									my_notif.getPalIp(),
									my_notif.getZoneId(),
									my_notif.getTime(),
									my_notif.getZoneAgent());
							sendPacket(pkt2);
						}
						else
						{
							Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Closing socket due to max num of attempts");	
							if(eventHandler != null)
							{
								eventHandler.commandPalIpError(palip_state,cmd_id,specVPkt.getCmdError());
							}
							closeConnection();
						}
					}
				}
				else
				{
					Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " CMD unknown in state CONNECTED ("+subcmd+")!");
					if(pkt.getCmdError() == 33){
						Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " CMD UNKNOWN!");
						if(eventHandler != null)
						{
							eventHandler.commandPalIpError(palip_state,cmd_id,specVPkt.getCmdError());
						}
						closeConnection();
					}
				}
				// As in the image branch, this keeps the packet away from the CHECKED block after
				// the state change.
				return;
			}
		}

		
		// A packet that moves the state to TRANSFERING returns before the TRANSFERING block can
		// see it.
		if(palip_state == palIpStates.CHECKED)
		{
			if(cmd_id == 22)
			{
				byte subcmd;
				specPkt = (RemoteComGrab)pkt;
				subcmd = specPkt.getSubCMD();
				// Reply to info request 6. It carries the image count, the four sizes and the
				// time.
				if(subcmd == 7)
				{
					Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Sending INFO IMAGE ACK");
					RemoteComGrab pkt2 = new RemoteComGrab((byte) 7,
							my_notif.getPalIp(),
							specPkt.getPacketId(),
							(byte) 0);
					sendPacket(pkt2);

					if(specPkt.getCmdError() == 0)
					{
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Moving state to TRANSFERING");
						palip_state = palIpStates.TRANSFERING;
						prot_attempt = PROT_MAX_ATTEMPT;
						// Writes into the shared record for this unit. All four arrays are cleared
						// first, so images beyond num_grabs stay null. Example: num_grabs 2 with
						// sizes 3000 and 2800 gives grab1 3000 bytes and grab2 2800 bytes, and the
						// chunk range check later rejects images 3 and 4. A negative size is
						// clamped to an empty array.
						RemoteComPalIPData palip_local = RemoteComDataBase.PALIP[my_notif.getPalIp()];
						palip_local.num_grabs = specPkt.getPictures();
						RemoteComDataBase.PALIP[my_notif.getPalIp()].grab1 = null;
						RemoteComDataBase.PALIP[my_notif.getPalIp()].grab2 = null;
						RemoteComDataBase.PALIP[my_notif.getPalIp()].grab3 = null;
						RemoteComDataBase.PALIP[my_notif.getPalIp()].grab4 = null;
						RemoteComDataBase.PALIP[my_notif.getPalIp()].grab1_size = specPkt.getPicture1();
						RemoteComDataBase.PALIP[my_notif.getPalIp()].grab2_size = specPkt.getPicture2();
						RemoteComDataBase.PALIP[my_notif.getPalIp()].grab3_size = specPkt.getPicture3();
						RemoteComDataBase.PALIP[my_notif.getPalIp()].grab4_size = specPkt.getPicture4();
						RemoteComDataBase.PALIP[my_notif.getPalIp()].grab_time = specPkt.getTime();
						if(palip_local.num_grabs >= 1) RemoteComDataBase.PALIP[my_notif.getPalIp()].grab1 = new byte[Math.max(0, specPkt.getPicture1())];
						if(palip_local.num_grabs >= 2) RemoteComDataBase.PALIP[my_notif.getPalIp()].grab2 = new byte[Math.max(0, specPkt.getPicture2())];
						if(palip_local.num_grabs >= 3) RemoteComDataBase.PALIP[my_notif.getPalIp()].grab3 = new byte[Math.max(0, specPkt.getPicture3())];
						if(palip_local.num_grabs >= 4) RemoteComDataBase.PALIP[my_notif.getPalIp()].grab4 = new byte[Math.max(0, specPkt.getPicture4())];
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Num GRABs:"+palip_local.num_grabs);
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " IMG1:"+specPkt.getPicture1()+"  IMG2:"+specPkt.getPicture2());
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " IMG3:"+specPkt.getPicture3()+"  IMG4:"+specPkt.getPicture4());
					}
					else if( (specPkt.getCmdError() == 6) ||
							 (specPkt.getCmdError() == 12) ||
							 (specPkt.getCmdError() == 7) ||
							 (specPkt.getCmdError() == 8) ||
							 (specPkt.getCmdError() == 10)
							)
																	  
					{
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Received error in INFO IMAGES pkt:0x"+AppSecUtils.toHex(specPkt.getCmdError()));
						prot_attempt--;
						if(prot_attempt > 0)
						{
							try{Thread.sleep(2000);}catch(Exception g){}
							RemoteComGrab pkt3 = new RemoteComGrab((byte) 6,
									my_notif.getPalIp(),
									my_notif.getZoneId(),
									my_notif.getTime(),
									my_notif.getZoneAgent());
							sendPacket(pkt3);
						}
						else
						{
							Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Closing socket due to max num of attempts");	
							if(eventHandler != null)
							{
								eventHandler.commandPalIpError(palip_state,cmd_id,specPkt.getCmdError());
							}
							closeConnection();
						}
					}
					else
					{
						Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Received error in INFO IMAGES pkt:0x"+AppSecUtils.toHex(specPkt.getCmdError()));
						if(eventHandler != null)
						{
							eventHandler.commandPalIpError(palip_state,cmd_id,specPkt.getCmdError());
						}
						closeConnection();
					}
				}
				else
				{
					Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " CMD unknown in state CHECKED ("+subcmd+")!");
				}
				return;
			}

			else if(cmd_id == 26)
			{
				byte subcmd;
				specVPkt = (RemoteComVideo)pkt;
				subcmd = specVPkt.getSubCMD();

				// Reply to stream request 13. Error 0 starts playback and moves to TRANSFERING.
				if(subcmd == 14)
				{
					byte palip = my_notif.getPalIp();
					Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Sending MOVIE START ACK");
					RemoteComVideo pkt2 = new RemoteComVideo((byte) 14,
							palip,
							specVPkt.getPacketId(),
							(byte) 0);
					sendPacket(pkt2);

					if(specVPkt.getCmdError() == 0)
					{
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Moving state to TRANSFERING");
						palip_state = palIpStates.TRANSFERING;
						prot_attempt = PROT_MAX_ATTEMPT;
						// showRecordedStream gets the time from this reply, not from the
						// notification, along with this device's local IP and UDP port.
						showRecordedStream(palip, my_notif.getCams(), UiUnitSettings.getUnitDeviceId(), ConnectivityInfo.getLocalIpAddress(), VideoFragment.UDPVIDEO_PORT, specVPkt.getTime());
					}
					else if( (specVPkt.getCmdError() == 7) ||
							 (specVPkt.getCmdError() == 12) ||
							 (specVPkt.getCmdError() == 6) ||
							 (specVPkt.getCmdError() == 8) ||
							 (specVPkt.getCmdError() == 14) ||
							 (specVPkt.getCmdError() == 10)
							)
																	  
					{
						// These codes resend request 13 after 2 s while the budget lasts. Any
						// other nonzero code is reported and closes the connection.
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Received error in MOVIE START pkt:0x"+AppSecUtils.toHex(specVPkt.getCmdError()));
						prot_attempt--;
						if(prot_attempt > 0)
						{
							try{Thread.sleep(2000);}catch(Exception g){}
							RemoteComVideo pkt3 = new RemoteComVideo((byte) 13,
									my_notif.getPalIp(),
									my_notif.getZoneId(),
									my_notif.getTime(),
									my_notif.getZoneAgent());
							sendPacket(pkt3);
						}
						else
						{
							Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Closing socket due to max num of attempts");	
							if(eventHandler != null)
							{
								eventHandler.commandPalIpError(palip_state,cmd_id,specVPkt.getCmdError());
							}
							closeConnection();
						}
					}
					else
					{
						Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Received error in MOVIE START pkt:0x"+AppSecUtils.toHex(specVPkt.getCmdError()));
						if(eventHandler != null)
						{
							eventHandler.commandPalIpError(palip_state,cmd_id,specVPkt.getCmdError());
						}
						closeConnection();
					}
				}
				else
				{
					Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " CMD unknown in state CHECKED ("+subcmd+")!");
				}
				return;
			}
			
		}
		

		
		// From here on the handler stays in TRANSFERING until the stream ends or an error-10 retry
		// moves it back to CONNECTED. Completing every image does not change the state.
		if(palip_state == palIpStates.TRANSFERING)
		{
			if(cmd_id == 22)
			{
				byte subcmd;
				specPkt = (RemoteComGrab)pkt;
				subcmd = specPkt.getSubCMD();

				// Every image chunk is acknowledged with subcommand 8 before its contents are
				// checked.
				if(subcmd == 8)
				{
					byte palip = my_notif.getPalIp();
					RemoteComGrab pkt2 = new RemoteComGrab((byte) 8,
							palip,
							specPkt.getPacketId(),
							(byte) 0);
					sendPacket(pkt2);

					if(specPkt.getCmdError() == 0)
					{
						boolean completed = false;
						prot_attempt = PROT_MAX_ATTEMPT;
						// The chunk gives the image number (1 to 4), its byte offset within that
						// image, the payload length, and the payload itself.
						byte pic_num = specPkt.getImgNum();
						short offset = specPkt.getImgOffset();
						short len = specPkt.getPayloadDim();
						byte[] tmp = specPkt.getPayload();
						byte[] dest = grabBuffer(RemoteComDataBase.PALIP[palip], pic_num);

						// Rejects a chunk whose image number is outside 1 to 4 or has no buffer,
						// whose offset or length is negative, whose length is longer than the
						// payload, or that would run past the buffer. The ACK has already been
						// sent, so a rejected chunk is only logged.
						if((dest == null)||(tmp == null)||(offset < 0)||(len < 0)||(len > tmp.length)||((offset + len) > dest.length))
						{
							Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Image chunk out of range (img:"+pic_num+" offset:"+offset+" len:"+len+")");
						}
						else
						for(short s=0;s<len;s++)
						{
							if(pic_num == 1)
							{
								RemoteComDataBase.PALIP[palip].grab1[offset+s] = tmp[s];
								// An image counts as done when a chunk ends exactly at its
								// announced size; earlier chunks are not tracked. Example: size
								// 3000 and a chunk at offset 2500 with length 500 gives 3000, so
								// commandImgReady fires. A zero-length chunk never completes an
								// image, because the loop body does not run.
								if( (short)(offset+len) ==  RemoteComDataBase.PALIP[palip].grab1_size) completed = true;
							}
							if(pic_num == 2)
							{
								RemoteComDataBase.PALIP[palip].grab2[offset+s] = tmp[s];
								if( (short)(offset+len) == RemoteComDataBase.PALIP[palip].grab2_size) completed = true;
							}
							if(pic_num == 3)
							{
								RemoteComDataBase.PALIP[palip].grab3[offset+s] = tmp[s];
								if( (short)(offset+len) ==  RemoteComDataBase.PALIP[palip].grab3_size) completed = true;
							}
							if(pic_num == 4)
							{
								RemoteComDataBase.PALIP[palip].grab4[offset+s] = tmp[s];
								if( (short)(offset+len) ==  RemoteComDataBase.PALIP[palip].grab4_size) completed = true;
							}
						}
						
						if((completed)&&(eventHandler != null))
						{
							eventHandler.commandImgReady(my_notif, pic_num);
						}
					}
					else if(specPkt.getCmdError() == 10)
					{
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Received error in INFO IMAGES pkt:0x"+AppSecUtils.toHex(specPkt.getCmdError()));
						// Shares prot_attempt with the other steps. Each good chunk resets the
						// counter, so only error-10 replies in a row with no good chunk between
						// them count up to the limit.
						prot_attempt--;
						if(prot_attempt > 0)
						{
							try{Thread.sleep(5000);}catch(Exception g){}
							// The find request starts the exchange again, whose reply CONNECTED handles
							palip_state = palIpStates.CONNECTED;
							RemoteComGrab pkt3 = new RemoteComGrab((byte) 9,
									my_notif.getPalIp(),
									my_notif.getZoneId(),
									my_notif.getTime(),
									my_notif.getZoneAgent());
							sendPacket(pkt3);
						}
						else
						{
							Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Closing socket due to max num of attempts");	
							if(eventHandler != null)
							{
								eventHandler.commandPalIpError(palip_state,cmd_id,specPkt.getCmdError());
							}
							closeConnection();
						}
					}
					else
					{
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Received error in INFO IMAGES pkt:0x"+AppSecUtils.toHex(specPkt.getCmdError()));						
						if(eventHandler != null)
						{
							eventHandler.commandPalIpError(palip_state,cmd_id,specPkt.getCmdError());
						}
						closeConnection();
					}
				}
				else
				{
					Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " SUB CMD unknown in state TRANSFERING ("+subcmd+")!");
				}
			}
			else if(cmd_id == 26)
			{
				byte subcmd;
				specVPkt = (RemoteComVideo)pkt;
				subcmd = specVPkt.getSubCMD();

				if(subcmd == 16)
				{
					byte palip = my_notif.getPalIp();
					Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Sending MOVIE STOP ACK");
					RemoteComVideo pkt2 = new RemoteComVideo((byte) 16,
							palip,
							specVPkt.getPacketId(),
							(byte) 0);
					sendPacket(pkt2);

					// A clean stop calls closeRecordedStream. The state stays TRANSFERING, and
					// reading goes on until the stream ends or the connection is closed.
					if(specVPkt.getCmdError() == 0)
					{
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Received MOVIE STOP pkt:0x"+AppSecUtils.toHex(specVPkt.getCmdError()));						
						closeRecordedStream();
					}
					else if(specVPkt.getCmdError() == 10)
					{
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Received error in MOVIE STOP pkt:0x"+AppSecUtils.toHex(specVPkt.getCmdError()));
						prot_attempt--;
						if(prot_attempt > 0)
						{
							try{Thread.sleep(5000);}catch(Exception g){}
							// The find request starts the exchange again, whose reply CONNECTED handles
							palip_state = palIpStates.CONNECTED;
							RemoteComVideo pkt3 = new RemoteComVideo((byte) 11,
									my_notif.getPalIp(),
									my_notif.getZoneId(),
									my_notif.getTime(),
									my_notif.getZoneAgent());
							sendPacket(pkt3);
						}
						else
						{
							Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Closing socket due to max num of attempts");	
							if(eventHandler != null)
							{
								eventHandler.commandPalIpError(palip_state,cmd_id,specVPkt.getCmdError());
							}
							closeConnection();
						}
					}
					else
					{
						Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Received error in MOVIE STOP pkt:0x"+AppSecUtils.toHex(specVPkt.getCmdError()));						
						if(eventHandler != null)
						{
							eventHandler.commandPalIpError(palip_state,cmd_id,specVPkt.getCmdError());
						}
						closeConnection();
					}
				}
				else
				{
					Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " SUB CMD unknown in state TRANSFERING ("+subcmd+")!");
				}
			}
			else
			{
				// Other commands are only logged and do not change the state.
				Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " CMD unknown in state TRANSFERING ("+cmd_id+")!");
			}
		}
		else
		{
			// Reached for CLOSING, and for any command in CONNECTED or CHECKED that is neither 22
			// nor 26.
			Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " State from palip_state UNKNOWN:"+palip_state);
		}
	}
	
	/**
	 * Maps image numbers 1 to 4 to the matching buffer and gives null for any other number, so the
	 * range check in the chunk handler can reject it.
	 */
	private static byte[] grabBuffer(RemoteComPalIPData data, byte pic_num) {
		switch(pic_num) {
			case 1: return data.grab1;
			case 2: return data.grab2;
			case 3: return data.grab3;
			case 4: return data.grab4;
			default: return null;
		}
	}
	
	/**
	 * Starts playback of the recorded stream through the engine's signaling handler, in this
	 * order: clear the progress dialog and flags, send the camera, place the call, set the
	 * VideoFragment statics, set the host id and alarms, and start the MJPEG video loop.
	 */
	public void showRecordedStream(int palip, int cam_subaddr, int host_id, String ipaddr, int udpport, int time) {
		Log.i(AppSecGlobals.TAG_NETWORK, "[VIDEO] showRecordedStream:" + ipaddr + "/" + udpport + " cam id:" + cam_subaddr +" host id:"+ host_id);
		AppSecEngine.getInstance().dismissProgressDialog(true);
		// Creates the signaling handler on first use, so every call below has one to work with.
		if (AppSecEngine.getInstance().getSignalingHandler() == null)
			AppSecEngine.getInstance().createSignalingHandler(AppSecGlobals.appContext);
		AppSecEngine.getInstance().getSignalingHandler().resetPriorityFlags();
		AppSecEngine.getInstance().getSignalingHandler().elementBascula = null;
		// The camera number is sent one-based: cam_subaddr 0 goes out as "1".
		AppSecEngine.getInstance().getSignalingHandler().sendVipAddress(RemoteComDataBase.PALIP[palip].vipAddress, String.valueOf(cam_subaddr+1));
		AppSecEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoingWithoutCRP(RemoteComDataBase.PALIP[palip].vipAddress, 
				0, 
				64,
				0, 
				ConnectivityInfo.getPalIpAddress(palip,AppSecGlobals.force_remote_conn),
				ConnectivityInfo.getCspPort(palip, AppSecGlobals.force_remote_conn), 
				ConnectivityInfo.getStreamingPort(palip, AppSecGlobals.force_remote_conn), 
				ConnectivityInfo.getBitrate(AppSecGlobals.force_remote_conn),
				false);
		
		// These static fields are set before the video loop starts, and they carry the recording
		// time given by the caller.
		VideoFragment.auto_rec = true;
		VideoFragment.time_rec = time;
		AppSecEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingRecordingHostId(host_id);
		AppSecEngine.getInstance().getSignalingHandler().setAlarm(AppSecGlobals.appContext, AppSecGlobals.ALARM_CALL_OUTGOING_PEXT);
		AppSecEngine.getInstance().getSignalingHandler().setAlarm(AppSecGlobals.appContext, AppSecGlobals.ALARM_ENABLE_VIDEO);
		// Starts the native video loop for ipaddr and udpport as MJPEG, at the frame rate stored
		// for this unit.
		AppSecEngine.getInstance().getSignalingHandler().nativeVideoLoopStart(ipaddr, udpport, SelsalinSignaling.VideoType.MJPEG_TYPE.ordinal(),RemoteComDataBase.PALIP[palip].cam_fps);
		AppSecEngine.getInstance().getSignalingHandler().setAlarm(AppSecGlobals.appContext, AppSecGlobals.ALARM_GET_VIDEO_REC);
	}
	
	/**
	 * Called at the end of run and on a clean movie stop, so it can run twice in one session.
	 * Because the flag is reset to true, the second call always takes the stop-alarm path. If
	 * there is no engine instance, nothing happens, not even the flag reset.
	 */
	public void closeRecordedStream() {
		
		Log.i(AppSecGlobals.TAG_NETWORK, "[VIDEO] closeRecordedStream - close_rec_only:"+close_rec_only);
		
		if(AppSecEngine.getInstance() != null) 
		{
			AppSecEngine.getInstance().stopPalIpComHandler();
			if(close_rec_only){
				if(AppSecEngine.getInstance().getSignalingHandler() != null) 
					AppSecEngine.getInstance().getSignalingHandler().setAlarm(AppSecGlobals.appContext, AppSecGlobals.ALARM_STOP_VIDEO_REC);
			}
			if (!close_rec_only) {
				if (AppSecEngine.getInstance().getSignalingHandler() != null) 
					AppSecEngine.getInstance().getSignalingHandler().callbackSelsalinCallCmd(SelsalinSignaling.SIGNALING_SELSALIN_CMD_RELEASE, '0', 0, "", 0, 0);
			}
			close_rec_only = true;
		}
		

	}
	
	/**
	 * Sends request 15 for the notification's unit and zone. It then sets close_rec_only to false,
	 * so the next closeRecordedStream sends a release command instead of the stop-recording alarm.
	 * The packet goes out on a Timer thread, so the flag may change before the write happens.
	 */
	public void sendMovieCancelMsg() {
		Log.i(AppSecGlobals.TAG_NETWORK, "[VIDEO] sendMovieCancelMsg");
		RemoteComVideo pkt = new RemoteComVideo((byte) 15,
				my_notif.getPalIp(),
				my_notif.getZoneId(),
				my_notif.getTime(),
				my_notif.getZoneAgent());
		sendPacket(pkt);
		close_rec_only = false;
	}
}

/*
 * Runs one client session to a remote server on its own thread. run() opens a socket through
 * setupConnection, reads the byte stream, cuts it into frames, decodes each frame into a
 * RemoteComPacket and hands it to protocolStateMachine, then closes the socket and decides whether
 * to try again. protocolStateMachine updates the static fields of RemoteComDataBase, moves the
 * login state, notifies the RemoteComEventHandlerItf and often sends follow-up requests, so one
 * reply can set off a chain of further requests. Three enums hold the state: the connection phase
 * is written by run(), the login level by the reply handlers, and a command field lets other
 * threads ask for reconnect, restart, shutdown or destroy. Every send path takes a packet id from
 * a shared byte counter under the lock of pktSent. Replies are only handled on this thread, while
 * requests may be sent from any thread.
 */
package com.quanenix.sec.remotecom;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.selsalin.avapi.support.ConnectivityInfo;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.TimerManager;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.data.LogItem;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.ui.gui.component.TabChiaviActivity;
import com.selsalin.ui.gui.component.TabLogActivity;
import com.selsalin.ui.gui.component.TabUsciteActivity;
import com.selsalin.vedo.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecService;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.MainApplication;
import com.quanenix.sec.Splashscreen;
import com.quanenix.sec.remotecom.packets.RemoteComDayTime;
import com.quanenix.sec.remotecom.packets.RemoteComDbVersion;
import com.quanenix.sec.remotecom.packets.RemoteComErrors;
import com.quanenix.sec.remotecom.packets.RemoteComLogin;
import com.quanenix.sec.remotecom.packets.RemoteComLogout;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.quanenix.sec.remotecom.packets.RemoteComPacket;
import com.quanenix.sec.remotecom.packets.RemoteComParams;
import com.quanenix.sec.remotecom.packets.RemoteComRT;
import com.quanenix.sec.remotecom.packets.RemoteComRTParams;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;
import com.quanenix.sec.support.InternetReceiver;
import com.quanenix.sec.support.StatusNotification;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

public class RemoteComHandler extends Thread 
{

  /**
   * Copy of remcom_id taken at construction, so each handler keeps its own number; it is only used
   * to tag log lines.
   */
  private int remcom_private_id = 0;
  /**
   * Incremented by every constructor and never decremented, so handler ids keep rising for the
   * life of the process.
   */
  private static int  remcom_id = 0;
  /**
   * Count of handlers whose thread has not yet ended: the constructor increments it and both exit
   * paths of run() decrement it.
   */
  private static int remcom_cnt = 0;
  
	/**
	 * Value that attempt is reset to. run() takes one attempt for each failed connection and one
	 * for each finished session, so with 2 a fresh handler gives up after two failed
	 * setupConnection calls in a row.
	 */
	private static final int MAX_RETRY = 2;
	/**
	 * Threshold for setup_attempt in setupConnection: once the count drops below this, the
	 * remaining rounds force the remote server.
	 */
	private static final int SETUP_REM_RETRY = 3;
	/**
	 * Number of connection rounds in one setupConnection call. Trace with 4 and 3: round 1 fails
	 * and the count drops to 3, still not below 3; round 2 fails and it drops to 2, so rounds 3
	 * and 4 run with force_remote_conn set.
	 */
	private static final int SETUP_MAX_RETRY = 4;
	/**
	 * Milliseconds passed to RemoteComPacketSender by sendPacketWithTimeout, and the delay before
	 * the RemoteComPacketTimer set up in storePacketSent fires.
	 */
	private static final long MAX_PACKET_TIMEOUT = 5000;
	
	// fsm 
  public enum userLoginStates {	USER_NO_LOGGED,	USER_LOGIN_ONGOING,	USER_LOGGED };
  /**
   * Kept in step with remotecom_state by setRemoteComState; setUserOngoingState marks the time
   * between sending a user login and getting its reply.
   */
  private userLoginStates userlogin_state = userLoginStates.USER_NO_LOGGED;
  
  /**
   * Protocol login level. It decides which LOGIN replies are accepted in the state-based tail of
   * protocolStateMachine.
   */
  public enum remoteComStates {	NOT_LOGGED,	DEV_LOGIN, USER_LOGIN };
    
  /**
   * Starts as NOT_LOGGED and is set back to it whenever a session ends in run(), after a device
   * LOGOUT, or when setupConnection fails.
   */
  private remoteComStates remotecom_state = remoteComStates.NOT_LOGGED;
  
  /**
   * INITED and CONNECTED are the phases in which setRemoteComCommand closes the streams for stop
   * commands; in SHUTING_DOWN and STOPPED it only records the command.
   */
  public enum remoteComConnStates {	NONE, INITED, CONNECTED, SHUTING_DOWN, STOPPED, DESTROYED };
  /**
   * Written only through setRemoteComConnState, which also re-arms the read loop when CONNECTED is
   * set.
   */
  private remoteComConnStates remotecom_conn_state = remoteComConnStates.NONE;
  
  /**
   * Requests from other threads. run() reads the field at fixed points of its loop and never
   * blocks on it, except while it is SHUT_DOWN.
   */
  public enum remoteComCommands {	NO_CMD, RECONNECT, RESTART, SOFT_RESTART, SHUT_DOWN, DESTROY };
  /**
   * Only changed through setRemoteComCommand, which ignores a command equal to the current one.
   */
  private remoteComCommands remotecom_command = remoteComCommands.NO_CMD;
  
  private RemoteComEventHandlerItf eventHandler = null;
  private RemoteComLoopItf 				loopItf = null;

  /**
   * Socket and streams belong to the run() thread. stopRemoteComLoop closes and nulls them from
   * any thread, and the send methods send nothing unless all three are non-null.
   */
  private Socket connection = null;
  private DataOutputStream out = null;
  private InputStream in = null;
  /**
   * Byte counter, so ids wrap from 127 to -128 and repeat after 256 packets; a packet whose id is
   * reused replaces the older entry in pktSent.
   */
  protected byte pkt_cnt = 0;
  /**
   * Packets sent and not yet answered, keyed by packet id. The map also serves as the lock for id
   * stamping and for waiting_for_packet and packet_answered.
   */
  private HashMap<Byte, RemoteComPacket> pktSent;

  /**
   * The read loop runs while this is true. It is cleared by stopRemoteComLoop and by a device
   * LOGOUT reply, and set again when the connection state becomes CONNECTED.
   */
  private boolean remoteComLoopActive = true;
  
  /**
   * Retries left. Every chunk of data read resets it, so it only counts failures in a row.
   */
  private int attempt = MAX_RETRY;
  
  /**
   * Id of the one packet whose reply is being timed by storePacketSent; a newer timed packet
   * replaces it. It goes back to 0 after checkPacketAnswerArrived has matched it.
   */
  private byte waiting_for_packet = 0;
  /**
   * Set by protocolStateMachine when the awaited reply arrives, and read by
   * checkPacketAnswerArrived when the timer fires.
   */
  private boolean packet_answered = false;
  /**
   * Set by outside code before a CMD_AZIONE_INS request. A value of 0 makes a failed reply be
   * reported with error byte 0 instead of 1, and any successful REALTIME reply sets it back to -1.
   */
  public byte stored_opt_ins = -1;
  
  /**
   * Prepares an empty pktSent map with the loop flag on and the state INITED, and gives the
   * handler the next id from the static counter; the thread itself starts only when start() is
   * called.
   */
  @SuppressLint("UseSparseArrays")
  public RemoteComHandler()
  {
  	pktSent = new HashMap<>();
  	remoteComLoopActive = true;
  	remotecom_conn_state = remoteComConnStates.INITED;
    remotecom_command = remoteComCommands.NO_CMD;
    
    remcom_id++;
    // assign private ID for remote_com object
    remcom_private_id = remcom_id;
		remcom_cnt++;
    Log.d(AppSecGlobals.TAG_NETWORK, "[REMOTE_COM:" + getRemoteComID() + "] START COUNTER: " + remcom_cnt + " CURRENT ID: " + remcom_id);

  }
  
  public int getRemoteComID()
  {
    return remcom_private_id;
  }
  
  public userLoginStates getUserLoginState()
  {
  	return userlogin_state;
  }
  
  public void setUserOngoingState()
  {
  	userlogin_state = userLoginStates.USER_LOGIN_ONGOING;
  }
  
  public void resetUserLoginState()
  {
  	userlogin_state = userLoginStates.USER_NO_LOGGED;
  }
  
  public remoteComStates getRemoteComState()
  {
  	return remotecom_state;
  }
  
  /**
   * Changes the login level and derives userlogin_state from it: USER_LOGIN means USER_LOGGED, and
   * every other level means USER_NO_LOGGED.
   */
  public void setRemoteComState(remoteComStates status)
  {
  	Log.d(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " REMOTE COM Status changed: " + status + " (FROM:" + remotecom_state + ")");
  	
  	remotecom_state = status;
    
    // Authorised areas are only kept while a user is logged in; the USER_LOGIN handler stores new
    // ones after calling this method, so they survive.
    if(remotecom_state!= remoteComStates.USER_LOGIN)
    	RemoteComDataBase.AUTH_AREAS = 0;
  	
  	if(remotecom_state != remoteComStates.USER_LOGIN)
  		userlogin_state = userLoginStates.USER_NO_LOGGED;
  	else
  		userlogin_state = userLoginStates.USER_LOGGED;
  }
  
  /**
   * Records the connection phase; reaching CONNECTED must re-enable the read loop, because
   * stopRemoteComLoop may have cleared the flag in an earlier session.
   */
  public void setRemoteComConnState(remoteComConnStates status)
  {
  	Log.d(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " REMOTE COM CONNECTION Status changed: " + status + " (FROM:" + remotecom_conn_state + ")");
  	remotecom_conn_state = status;
  	
  	if(remotecom_conn_state == remoteComConnStates.CONNECTED)
  		this.remoteComLoopActive = true;
  }
  
  /**
   * True in every phase except CONNECTED, including INITED while a connection is still being set
   * up.
   */
  public boolean needRestart() {
    Log.d(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " REMOTE COM state is: " + remotecom_conn_state);
  	
  	return (remotecom_conn_state != remoteComConnStates.CONNECTED);
  }
  
  /**
   * Records a command for the run() thread. For a stop-type command while INITED or CONNECTED it
   * also closes the streams, so that the blocking read in run() fails and the thread moves on to
   * its shutdown part.
   */
  public void setRemoteComCommand(remoteComCommands cmd)
  {
  	Log.d(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " REMOTE COM Command changed: " + cmd + " (FROM:" + remotecom_command + ")");
  	
  	// Repeating the current command does nothing at all, not even resetting the attempts.
  	if(remotecom_command != cmd) {
    	// In NONE and DESTROYED the command is dropped, because no loop is left to act on it.
    	switch(remotecom_conn_state) {
    		case INITED:
    		case CONNECTED:
      		remotecom_command = cmd;
    			if(	remotecom_command == remoteComCommands.RESTART ||
    					remotecom_command == remoteComCommands.SOFT_RESTART ||
    					remotecom_command == remoteComCommands.SHUT_DOWN ||
    					remotecom_command == remoteComCommands.DESTROY
    					){
    				stopRemoteComLoop();
    			}
    			break;
    		// Past the read loop, run() only polls remotecom_command, so storing it is enough
    		// here.
    		case SHUTING_DOWN:
    		case STOPPED:
    			remotecom_command = cmd;
    			break;
				default:
					break;
    	}
	  	
    	// stopRemoteComLoop sets attempt to 0, so a restart needs the counter refilled or the run
    	// loop would end. Example: RESTART while CONNECTED gives attempt 0, then 2 here; run()
    	// takes it to 1 after the session and keeps looping because the command is RESTART.
    	if(	remotecom_command == remoteComCommands.RESTART || remotecom_command == remoteComCommands.SOFT_RESTART ) {
    		resetAttempts();
    	}
  	}
  }
  
  public RemoteComEventHandlerItf getEventHandler()
  {
    return eventHandler;
  }

  public void setEventHandler(RemoteComEventHandlerItf event)
  {
    this.eventHandler = event;
  }
  
  public RemoteComLoopItf getLoopHandler()
  {
    return loopItf;
  }
  
  public void setLoopHandler(RemoteComLoopItf itf)
  {
    this.loopItf = itf;
  }
  
	/**
	 * Closing the streams and socket from another thread makes the read in run() fail, which is
	 * how stop commands reach the thread. Close errors are ignored, and attempt is set to 0 so the
	 * run loop only continues if a command asks it to.
	 */
	public void stopRemoteComLoop() {
		try {
			if (in != null) in.close();
			if (out != null) out.close();
			if (connection != null) connection.close();
		} catch (Exception e) {}

		in = null;
		out = null;
		connection = null;
		this.remoteComLoopActive = false;
		attempt = 0;
	}

	/**
	 * Cancels the scheduled check-IP and device-login timer; run() calls this at the start of
	 * every shutdown.
	 */
	public void stopDevLogin() {
		AppSecService.cancelCheckIpAndDevLoginTimer();
	}
	
	/**
	 * Arms the next device-login timer right after a connection comes up, unless the previous
	 * status notification was the red state.
	 */
	public void setDevLoginTimer() {
		Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " Trying to set new DEV_LOGIN timer");

		//schedulo il timer per il prossimo dev login solo se non mi ha dato un PROBLEM
    if (StatusNotification._prev_status != StatusNotification.Selsalin_status.RED_STATE)
      AppSecService.scheduleDevLoginTimer();
	}
	
	/**
	 * Schedules a check of the address followed by a device login after 600000 ms, which is ten
	 * minutes; it is also skipped in the red state.
	 */
	public void checkIpAndExecDevLogin() {
		Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " Set new check ip and DEV_LOGIN");
    if (StatusNotification._prev_status != StatusNotification.Selsalin_status.RED_STATE)
		  AppSecService.scheduleCheckIpAndDevLoginTimer(600000L);
	}
	
	/**
	 * Same as checkIpAndExecDevLogin, but the caller picks the delay in milliseconds.
	 */
	public void execDevLogin(long retry_time) {
		Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " Set new DEV_LOGIN ONCE");
    if (StatusNotification._prev_status != StatusNotification.Selsalin_status.RED_STATE)
      AppSecService.scheduleCheckIpAndDevLoginTimer(retry_time);
	}

	public void resetAttempts() {
		attempt = MAX_RETRY;
	}
	
	/**
	 * Thread body: an outer loop that connects, reads until the session ends, shuts down, and then
	 * chooses between another round and exit. It exits early when the attempts run out while
	 * connecting, otherwise when the loop condition fails, and it always asks the engine to
	 * destroy this handler on the way out.
	 */
	@Override
	public void run() {
		Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM THREAD STARTED!");
		
		// A new thread always starts with the full number of retries, whatever an earlier stop
		// left in attempt.
		resetAttempts();
    // loopStarted is called here and again after every successful connection, so listeners can see
    // it more than once per thread.
    if (loopItf != null) loopItf.loopStarted();

		// check if server connection startup went ok - otherwise restart or close
		do {
			// Connecting is skipped once shutdown or destroy has been asked for; the rest of the
			// loop then only closes and tears down.
			if (remotecom_command != remoteComCommands.SHUT_DOWN && remotecom_command != remoteComCommands.DESTROY) {
        setRemoteComConnState(remoteComConnStates.INITED);
  			// setup connection one time
  			boolean connected = setupConnection();
        // Only failures take an attempt here; success refills the counter in the branch below.
        if (!connected) {
          // decrement number of attempts (if connection is established, everything is ok)
          attempt--;
        }
        
        // Trace with attempt 2: the first failure leaves 1 and selects RECONNECT below, the
        // session part takes it to 0, and the next failure leaves -1 and ends the thread here.
        if (!connected && attempt <= 0) {
          Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM Error connecting to server [attempt:" + attempt + "]");

          //tentativo fallito, svuoto indirizzi
          stopRemoteComLoop();
          // The cached resolved addresses of both the remote server and the bridge server are
          // cleared, and the two net tasks are scheduled again with null.
          UiUnitSettings.setResolvedRemoteServer("");
          TimerManager.scheduleNetTask(null);
          UiUnitSettings.setResolvedBridgeRemServer("");
          TimerManager.scheduleBridgeNetTask(null);

          // During a shutdown the thread still returns from inside this block, but without showing
          // the dialog, reporting the error or scheduling a retry.
          if (remotecom_command != remoteComCommands.SHUT_DOWN) {
            Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM No more attempt, showing error message!");
            Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM app in background: " + AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext,true));
            Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM splash_started   : " + Splashscreen.splash_started);
            // The dialog is shown when the app is in the foreground or the splash screen is
            // running.
            if (!AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext,true) || Splashscreen.splash_started)
              AppSecEngine.getInstance().connectivityErrorDialog();

            // The failure is reported under command code 2, the code that the LOGIN replies use in
            // protocolStateMachine.
            if(eventHandler != null) eventHandler.commandError(remotecom_state, (byte)2, RemoteComErrors.ERRORE_NETWORK);

            // exit from thread
            Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM THREAD CLOSED AT INIT!");

            //ripiano solo se non mi sto chiudendo
            if (remotecom_command != remoteComCommands.DESTROY) {
              // A retry is only planned when the handler is not being destroyed;
              // checkIpAndExecDevLogin uses the long ten-minute delay.
              Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " REMOTE COM SCHEDULE NEW RETRY AT INIT");

              //dev_login piu lungo
              checkIpAndExecDevLogin();
            }

            // This early return sets STOPPED rather than DESTROYED and does not call
            // loopDestroyed, unlike the normal exit at the end of run().
            setRemoteComConnState(remoteComConnStates.STOPPED);
            AppSecEngine.getInstance().destroyRemoteComHandler(false);
						// Keeps the live-handler count right on this exit path too.
						remcom_cnt--;
	          		Log.d(AppSecGlobals.TAG_NETWORK, "[REMOTE_COM:" + getRemoteComID() + "] STOP COUNTER: " + remcom_cnt);
            
            return;
          }
        } else if (!connected && attempt > 0) {
					// RECONNECT does not reset the attempts; it only makes the connected phase
					// below get skipped and keeps the outer loop going for one more try.
					Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM CONNECTION ERROR. ATTEMPT NEW RETRY...");
					setRemoteComCommand(remoteComCommands.RECONNECT);
				} else {
					// After a successful connection the command goes back to NO_CMD, listeners are
					// told, and the retry counter is refilled.
					Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM CONNECTION SUCCESSFUL");
					setRemoteComCommand(remoteComCommands.NO_CMD);
  				if (loopItf != null) loopItf.loopStarted();
  				resetAttempts();
				}
			}
			
			// Logging only; it records why the connected phase is about to be skipped.
			if (attempt <= 0 || remotecom_command == remoteComCommands.SHUT_DOWN || remotecom_command == remoteComCommands.DESTROY || remotecom_command == remoteComCommands.RECONNECT) Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM - JUMP PHASE 1 AS IN STATE " + remotecom_command + " AND ATTEMPT " + attempt);
			
			// Any command other than SHUT_DOWN, DESTROY or RECONNECT counts as go-ahead and is
			// cleared to NO_CMD before the streams are opened.
			if (remotecom_command != remoteComCommands.SHUT_DOWN && remotecom_command != remoteComCommands.DESTROY && remotecom_command != remoteComCommands.RECONNECT) {
				setRemoteComCommand(remoteComCommands.NO_CMD);
        setRemoteComConnState(remoteComConnStates.CONNECTED);
  
        try {
  				in = new BufferedInputStream(connection.getInputStream());
  				// If the socket was closed in the meantime, opening the streams throws; the catch
  				// below logs it and the shutdown part runs as usual.
  				out = new DataOutputStream(connection.getOutputStream());
  	      
  				// set new DEV_LOGIN to match KEEP_ALIVE into real server
  				Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM Schedule timer for next dev login");
  				// The keep-alive device login is armed only once a session is up.
  				setDevLoginTimer();

  				// pkt holds received bytes not yet used and len counts them; raw_pkt receives the
  				// body of one frame without its delimiters, and both have room for 1000 bytes.
  				byte[] pkt = new byte[1000], raw_pkt = new byte[1000];
  				int readlen = 0, len = 0, index, dst_index, start, end;
  				RemoteComPacket dec_pkt;
  
  				Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM WAITING FOR PACKETS");
  
  				// network loop
  				while (this.remoteComLoopActive) {
  					// Reads into the free tail of pkt and blocks until data arrives, the peer
  					// closes (-1), or another thread closes the stream (exception).
  					readlen = in.read(pkt, len, 1000 - len);
  					if (readlen < 0) { Log.w(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM GOT READLEN=" + readlen); break; } // connection closed by other party
  					// Any data from the server counts as proof that the link works, so the retries
  					// are refilled.
  					resetAttempts();
  					len += readlen;
  					
  					// Takes every complete frame out of the buffer before reading again; a partial
  					// frame stays for the next read.
  					do {
  						// Both markers are reset for each pass, because the previous pass moved
  						// the buffer.
  						start = -1;
  						end = -1;
  						
  						// packets are delimited by 0xF1 (start) and 0xF2 (end); an end byte before the
  						// first start is the tail of a packet already lost, and is not taken
  						for(index = 0; index < len; index++) {
  							if(pkt[index] == RemoteComPacket.FRAME_START && start == -1) {
  								start = index;
  							}
  							// end is only taken after a start has been seen, so whenever both are
  							// set, end lies after start.
  							if(pkt[index] == RemoteComPacket.FRAME_END && end == -1 && start > -1) {
  								end = index;
  							}
  						}
  						
  						// Example: buffer F1 a b F2 c with len 5 gives start 0 and end 3; the body
  						// a b (dst_index 2) is decoded, c moves to index 0, and len becomes 1.
  						if(start > -1 && end > start) {
  							// found valid packet limiter
  							dst_index = 0;
  							// Copies only the bytes between the two delimiters; decodePacket gets
  							// that body and its length.
  							for(index = start + 1; index <= end - 1; index++) {
  								raw_pkt[dst_index] = pkt[index];
  								dst_index++;
  							}
  							// A frame that does not decode gives null and is dropped, but its
  							// bytes are still removed below.
  							dec_pkt = RemoteComPacket.decodePacket(raw_pkt, dst_index);
  							
  							// send packet to state machine
  							if(dec_pkt != null)
  								protocolStateMachine(dec_pkt);
  							
  							// clean packet from received data
  							dst_index = 0;
  							// Moves everything after the end delimiter to the front of the buffer.
  							for(index = end + 1; index < len; index++) {
  								pkt[dst_index] = pkt[index];
  								dst_index++;
  							}
  							// The frame and any bytes before it, end + 1 in all, are removed
  							// together, so junk ahead of a start byte goes with the frame.
  							len -= end + 1;
  						}
  					} while (start > -1 && end > -1);
  					
  					// a full buffer holds no whole packet: keep from its first start byte on, or
  					// drop it all when that is at 0 or missing, so that reading goes on
  					if (len == 1000) {
  						// Example: a full buffer whose first start byte is at 700 keeps those 300
  						// bytes at the front and sets len to 300; with start at 0 or -1 the index
  						// is 1000 and len drops to 0.
  						index = start > 0 ? start : len;
  						System.arraycopy(pkt, index, pkt, 0, len - index);
  						len -= index;
  					}
  				}
  				// The loop ends normally when the flag is cleared or the peer closes; a stream
  				// closed from another thread arrives at the catch instead.
  				Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM OUT FROM MAIN NETWORK LOOP (remoteComLoopActive:" + this.remoteComLoopActive + "/readlen:" + readlen + ")");
  			} catch (Exception e) {
  				Log.w(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM MAIN NETWORK LOOP: Error handling data from network");
  				e.printStackTrace();
  			}
			} else {
				Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM - JUMP PHASE 2 AS IN STATE " + remotecom_command);
			}
		  // Shutdown part: it runs after every session, and also when connecting was skipped or
		  // failed with attempts left.
		  setRemoteComConnState(remoteComConnStates.SHUTING_DOWN);
	    
	    Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " REMOTE COM Closing all timers...");
	    // Timers are stopped before anything else, so no device login fires while the socket is
	    // being torn down.
	    stopDevLogin();
			
      // inviare logout da devlogin
      if (!this.remoteComLoopActive && remotecom_state != remoteComStates.NOT_LOGGED &&
      		remotecom_command != remoteComCommands.SOFT_RESTART) {
        // The device logout is only sent when the loop was stopped by this side, the session was
        // logged in, and the command is not SOFT_RESTART.
        Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " REMOTE COM Sending DEV LOGOUT message...");
        // sendPacketDirect writes on this thread, so the logout is sent before the streams below
        // are closed.
        sendPacketDirect(new RemoteComLogout(UiUnitSettings.getDevicePwd()));
      }
			// close streams
			try {
				// Close errors are only logged; the fields are nulled afterwards in any case.
				Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM Connection CLOSED!");
        if (in != null) { in.close(); }
        if (out != null) { out.close(); }
				if (connection != null) { connection.close(); }
			} catch (Exception e) {
				Log.w(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM Error closing streams for network");
				e.printStackTrace();
			}
			
			Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM LOOP CLOSED!");
			in = null;
      out = null;
			connection = null;
      // STOPPED means setRemoteComCommand from now on only records commands and no longer closes
      // anything.
      setRemoteComConnState(remoteComConnStates.STOPPED);
			
			// wait until shuting down operations are completed
			while (remotecom_command == remoteComCommands.SHUT_DOWN) {
				// A SHUT_DOWN parks the thread here, checking every 200 ms, until another thread
				// sets a different command; that command then decides whether the loop goes on.
				try { sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
			}

      // Every ended session uses up one attempt, so sessions that end without receiving any data
      // eventually stop the loop.
      attempt--;
      
  		// a handler that a newer one replaced no longer shows the LED
  		StatusNotification.Selsalin_status sts = InternetReceiver.checkNetworkStatus(AppSecGlobals.appContext, remotecom_command != remoteComCommands.SOFT_RESTART && AppSecEngine.getInstance().getRemoteComHandler() == this);
  		// After a disconnect the login level always falls back to NOT_LOGGED, which also clears
  		// AUTH_AREAS and the user login state.
  		setRemoteComState(remoteComStates.NOT_LOGGED);
  		// The thread restarts by itself only when attempts remain and the network status is
  		// neither the red state nor NO_STATE.
  		if (attempt > 0 && sts != StatusNotification.Selsalin_status.RED_STATE && sts != StatusNotification.Selsalin_status.NO_STATE) {
        // restart looping
				Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " End REMOTE COM Attempt remained: " + attempt);
        // If the command already is RESTART this call changes nothing, but the loop condition
        // below keeps going either way.
        setRemoteComCommand(remoteComCommands.RESTART);
			} else if (attempt <= 0) {
        // Clamped to 0, so the attempt counter never goes negative from this path.
        attempt = 0;

        // The connectivity dialog is only shown while the app is not in the background.
        if(!AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext, false)) {
          Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM Show connectivity dialog (" + sts + ")");
	  			AppSecEngine.getInstance().connectivityErrorDialog();
        }
			}
  		// Logging only. The loop then repeats unless the command is DESTROY, as long as attempts
  		// remain or RESTART, SOFT_RESTART or RECONNECT is pending; for example, SHUT_DOWN released
  		// to NO_CMD with attempt 0 ends it.
  		Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM bottom loop - attempt:" + attempt + "/remotecom_command:" + remotecom_command);
  } while ( remotecom_command != remoteComCommands.DESTROY && (	attempt > 0 || remotecom_command == remoteComCommands.RESTART ||
		  																													remotecom_command == remoteComCommands.SOFT_RESTART ||
		  																													remotecom_command == remoteComCommands.RECONNECT ) );
	
  		//ripiano solo se non mi sto chiudendo
  	if (remotecom_command != remoteComCommands.DESTROY)
    {
      // As at the early exit, a later check and device login are only planned when the handler is
      // not being destroyed.
      Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM SCHEDULE NEW RETRY");

      //verifica indirizzamento e dev_login
      checkIpAndExecDevLogin();
    }
    
		Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " REMOTE COM THREAD CLOSED!");
		// DESTROYED is set only on this normal exit; the engine is then asked to drop the handler
		// and listeners are told through loopDestroyed.
		setRemoteComConnState(remoteComConnStates.DESTROYED);
    AppSecEngine.getInstance().destroyRemoteComHandler(false);
    if(loopItf != null) loopItf.loopDestroyed();

		remcom_cnt--;
		Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " [REMOTE_COM:" + getRemoteComID() + "] STOP COUNTER: " + remcom_cnt);
	}

	//connect to server only if necessary delegating socket creation to ConnectivityInfo.getConnectionSocket
	private boolean setupConnection() {
	  // Returns true at once when the socket is already connected. Otherwise it makes up to
	  // SETUP_MAX_RETRY attempts, one second apart; a shutdown or destroy cuts the series short,
	  // and a full failure sets the yellow status and NOT_LOGGED before returning false.
	  // force_remote_conn is a shared global, so the choice made here also steers later calls in
	  // this class that pass it, such as getOwnIp and getBitrate.
	  boolean connected = true;

	  //connessione non esiste o non è connessa!
	  if ( (connection == null || !connection.isConnected()) ) {

      //in principio NON forzo la connessione remota
      AppSecGlobals.force_remote_conn = false;

      // Per-call counter of connection rounds; the forcing of the remote server after the second
      // failure is traced at SETUP_MAX_RETRY.
      int setup_attempt = SETUP_MAX_RETRY;
      
      do
	    {
        try {

              // prendo il socket di connessione
	      		    boolean use_remote = ConnectivityInfo.isRemoteConnection(AppSecGlobals.force_remote_conn);
              // A remote connection with no server hostname configured cannot succeed, so an
              // exception is thrown to go straight to the retry path.
              if(use_remote && UiUnitSettings.getRemoteServerIp().length() == 0) {
                Log.w(AppSecGlobals.TAG_NETWORK,"[NETWORK] REMOTE COM - IMPOSSIBLE TO CONNECT TO REMOTE SERVER - HOSTNAME IS EMPTY");
                throw new Exception("TENTATIVO DI CONNESSIONE SALTATA FORZATAMENTE");
              }

              // Name resolution can throw, and the catch treats that like any other failed round.
              InetAddress dstAddress = InetAddress.getByName(ConnectivityInfo.getServerIp(AppSecGlobals.force_remote_conn));
	      		    int dstPort = ConnectivityInfo.getServerPort(AppSecGlobals.force_remote_conn);

              // Logs the target address and port in hex.
              Log.i(AppSecGlobals.TAG_NETWORK,"[NETWORK] REMOTE COM Attempt to 0x" + AppSecUtils.toHex(dstAddress.getAddress()) + " - 0x" + AppSecUtils.toHex(dstPort));
	      		    // The socket comes from ConnectivityInfo, chosen by the same remote/local
	      		    // decision; null counts as a failed round and is logged below.
	      		    connection = ConnectivityInfo.getConnectionSocket(use_remote);
	      		    if (connection != null) {
	      		    	// Connects with the timeout ConnectivityInfo gives for the current route;
	      		    	// keep-alive is then turned on for the long-lived session.
	      		    	connection.connect(new InetSocketAddress(dstAddress, dstPort), ConnectivityInfo.getConnTimeout(AppSecGlobals.force_remote_conn));
	      		    	connection.setKeepAlive(true);

                  Log.i(AppSecGlobals.TAG_NETWORK,"[NETWORK] REMOTE COM - CONNECTED TO SERVER");

                  //connection done => escape
                  if (remotecom_command == remoteComCommands.SHUT_DOWN || remotecom_command == remoteComCommands.DESTROY) {
                    // A stop command that arrived during the connect turns the success into a
                    // failure: the catch drops the socket reference, and the check after it breaks
                    // the loop.
                    throw new Exception("CONNESSIONE INTERROTTA FORZATAMENTE");
                  }
                  else
                      return connected;
	      		    }
	      		    // Reached only when no socket could be created.
	      		    Log.w(AppSecGlobals.TAG_NETWORK,"[NETWORK] Impossibile to open SSL Socket");

			} catch (Exception e) {
                  Log.w(AppSecGlobals.TAG_NETWORK,"[NETWORK] REMOTE COM - ERROR SETTING UP CONNECTION");
                  e.printStackTrace();
                  // Clearing the field makes the next round, and run(), treat the socket as not
                  // connected.
                  connection = null;
              }
              Log.i(AppSecGlobals.TAG_NETWORK,"[NETWORK] REMOTE COM - CONNECTION NOT DONE");

              // On shutdown or destroy the loop ends without the one-second pause.
              if (remotecom_command == remoteComCommands.SHUT_DOWN || remotecom_command == remoteComCommands.DESTROY)
                break;

			// Pause between rounds, so a server that refuses at once is not hammered.
			try { Thread.sleep(1000); } catch (Exception e) {}

       //aggiorno il counter di setup nel caso che sia in retry apposito
       if (--setup_attempt < SETUP_REM_RETRY)
         AppSecGlobals.force_remote_conn = true;
      
	    } while (setup_attempt > 0 && remotecom_command != remoteComCommands.SHUT_DOWN && remotecom_command != remoteComCommands.DESTROY);
      
      // in caso di problemi  
      StatusNotification.changeStatusNotification(StatusNotification.Selsalin_status.YELLOW_STATE);
      // The method returns false only after all rounds have failed or a stop has cut them short.
      setRemoteComState(remoteComStates.NOT_LOGGED);

      return false;
}

    // Reached only when the socket was already connected at the start.
    return connected;
  }

	/**
	 * Sends asynchronously: the id is stamped under the pktSent lock so that concurrent senders
	 * never take the same value, then a new one-shot Timer runs RemoteComPacketSender at once on
	 * its own thread. When the streams are gone the id is still used up but nothing is sent.
	 */
	public void sendPacket(RemoteComPacket pkt) {
		// one id per packet, whichever threads send at once
		synchronized (pktSent) {
			pkt.setPacketId(pkt_cnt);
			pkt_cnt++;
		}
		
    // All three references must be set; stopRemoteComLoop nulls them, so after a stop every send
    // becomes a no-op.
    if (out != null && in != null && connection != null) {
      Timer nettask = new Timer();

      // The Timer is handed to the sender together with the stream, the packet and this handler.
      nettask.schedule(new RemoteComPacketSender(out, pkt, this, nettask), 0);
    }
  }
  
  /**
   * Same id stamping as sendPacket, but the sender runs on the calling thread, so the write is
   * done when this returns; run() relies on that to send the logout before closing.
   */
  public void sendPacketDirect(RemoteComPacket pkt) {
    synchronized (pktSent) {
      pkt.setPacketId(pkt_cnt);
      pkt_cnt++;
    }
    
    if (out != null && in != null && connection != null) {
      RemoteComPacketSender send = new RemoteComPacketSender(out, pkt, this, null);
      send.run();
    }
  }
  
  /**
   * Like sendPacket, but the sender also gets MAX_PACKET_TIMEOUT.
   */
  public void sendPacketWithTimeout(RemoteComPacket pkt) {
    synchronized (pktSent) {
      pkt.setPacketId(pkt_cnt);
      pkt_cnt++;
    }
    
    if (out != null && in != null && connection != null) {
      Timer nettask = new Timer();

      nettask.schedule(new RemoteComPacketSender(out, pkt, this, MAX_PACKET_TIMEOUT, nettask), 0);
    }
  }
  
  /**
   * Records a sent packet under its id so that protocolStateMachine can drop it when the reply
   * arrives.
   */
  public void storePacketSent(byte pkt_id, RemoteComPacket pkt)
  {
    synchronized (pktSent) {
	    pktSent.put(pkt_id, pkt);
    }
  }
  
  /**
   * Records a sent packet and starts timing its reply. Only one packet is timed at once, since a
   * later call overwrites waiting_for_packet, and the timer always fires after MAX_PACKET_TIMEOUT;
   * the deadline argument is only logged.
   */
  public void storePacketSent(byte pkt_id, RemoteComPacket pkt, long deadline)
  {
    synchronized (pktSent) {
      Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Just SENT packet with PKT_ID:0x" + AppSecUtils.toHex(pkt_id) + " deadline:" + deadline);
      pktSent.put(pkt_id, pkt);
      
      waiting_for_packet = pkt_id;
      packet_answered = false;
      Timer nettask = new Timer();
      // The timer gets the awaited id, this handler and its own Timer.
      nettask.schedule(new RemoteComPacketTimer(waiting_for_packet, this, nettask), MAX_PACKET_TIMEOUT);
    }
  }
  
  /**
   * Settles a timed wait. A mismatched id means a newer packet took over the wait, so nothing
   * happens; on a match the splash screen ends on success, or the user login is invalidated if no
   * reply came while the splash screen is showing.
   */
  public void checkPacketAnswerArrived(byte id)
  {
    if (waiting_for_packet != id){
      Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " WAITING FOR THE ANSWER OF ANOTHER PACKET - stored:0x" + AppSecUtils.toHex(waiting_for_packet) + " expected:0x" + AppSecUtils.toHex(id));
    } else {
        if (packet_answered)
        	Splashscreen.endSplash(true);
        else if (AppSecEngine.getCurrentCtx()!=null && AppSecEngine.getCurrentCtx() instanceof Splashscreen) {
        	AppSecEngine.sendMessageToHandler("invalidateUserLogin");
        }
        	
        
        // Clears the wait so that a late timer for the same id finds nothing to match.
        waiting_for_packet = 0;
        packet_answered = false;
      }
  }
  
  /**
   * Sends a user logout with the session token only while a user is logged in. The local state
   * does not change here; it changes when the server's LOGOUT reply reaches protocolStateMachine.
   */
  public void backgroundApplication()
  {
    Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " backgroundApplication called");
    if(remotecom_state == remoteComStates.USER_LOGIN) {
      Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Sending USER LOGOUT message...");
      sendPacket(new RemoteComLogout(RemoteComDataBase.TOKEN));
    }
  }
  
  /**
   * Handles one decoded packet on the network thread. It first settles the bookkeeping for the
   * packet id, then branches on the command code; codes 3, 6 and 16 and most other handled codes
   * return or end their branch, while login replies and some code-18 replies go on to the
   * state-dependent part at the end, which accepts different LOGIN replies for each login level.
   */
  private void protocolStateMachine(RemoteComPacket pkt) {
    byte cmd_id = (byte)0;
    byte rec_pkt_id;
    
    synchronized (pktSent) {
      // The reply carries the id of the request it answers, so the same id removes the request
      // from pktSent.
      rec_pkt_id = pkt.getPacketId();
      if (pktSent.containsKey(rec_pkt_id)) {
        pktSent.remove(rec_pkt_id);
      }

      // Marks the timed request as answered, for checkPacketAnswerArrived to read when its timer
      // fires.
      if (waiting_for_packet == rec_pkt_id) {
        packet_answered = true;
      }
    }
  
  // protocol state machine
    cmd_id = pkt.getCmdCode();

    // LOGOUT message
    if (cmd_id == 3)
    {
      // An error is reported, yet the logout is still acted on below.
      if (pkt.getCmdError() != 0) {
        Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Logout error - cmd err: " + pkt.getCmdError());
        if (eventHandler != null)
          eventHandler.commandError(remotecom_state, cmd_id, pkt.getCmdError());
      } else {
        Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " LOGOUT CMD executed!");
      }
      
      // A code-3 packet is taken to be a RemoteComLogout; the random code it carries tells a user
      // logout from a device logout.
      RemoteComLogout spkt = (RemoteComLogout)pkt;
      Log.d(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " LOGOUT with CODE:0x" +  AppSecUtils.toHex(spkt.getRandomCode()) + " our TOKEN:0x" +  AppSecUtils.toHex(RemoteComDataBase.TOKEN));
        // A code equal to the session token while a user is logged in ends only the user session;
        // the device stays logged in.
        if (spkt.getRandomCode() == RemoteComDataBase.TOKEN && remotecom_state == remoteComStates.USER_LOGIN) {
          //logout utente ma rimango loggato come device
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " LOGOUT USER: Moving to DEV_LOGIN state!");
          StatusNotification.changeStatusNotification(StatusNotification.Selsalin_status.GREEN_STATE);
          setRemoteComState(remoteComStates.DEV_LOGIN);
          if (!AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext, true)) {
          	// Only when the main screen is showing does it ask the user for the password again.
          	if ( AppSecEngine.getCurrentCtx() instanceof AppSecUIMain)
        	  	AppSecEngine.sendMessageToHandler("requestUserPasswrd");	
          	
        	  // abbattere incoming call
            if(AppSecEngine.getInstance().getSignalingHandler() != null)
              AppSecEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCall(SelsalinSignaling.INCOMING_CALL_REFUSE);
          }
          
          // reset user password
          Log.d(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " RESET USER PWD");
		  // The stored user password is cleared so the next user login has to ask for it.
		  AppSecGlobals.user_pwd = 0;
        } else if (spkt.getRandomCode() == RemoteComDataBase.TOKEN && remotecom_state != remoteComStates.USER_LOGIN) {
          // A matching token while no user is logged in changes nothing.
          Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " LOGOUT USER: DO NOTTHING AS NOT LOGGED AS USER!");
        } else {
          //logout device
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " LOGOUT DEV: Moving to NOT_LOGGED state!");
          // Any other code logs the device out: status goes to yellow and the read loop stops
          // after the current buffer, which ends the session in run().
          StatusNotification.changeStatusNotification(StatusNotification.Selsalin_status.YELLOW_STATE);
          setRemoteComState(remoteComStates.NOT_LOGGED);
          
          this.remoteComLoopActive = false;
        }
      
      // The answer is reported with the new login level.
      if (eventHandler != null)
        eventHandler.commandAnswer(remotecom_state, cmd_id);
    }
    // DB_VERSION message
    else if (cmd_id == 6)
    {
      // An error is reported, but the version in the packet is still stored and used.
      if (pkt.getCmdError() != 0) {
        Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " DB_VERSION error - cmd err: " + pkt.getCmdError());
        if (eventHandler != null)
          eventHandler.commandError(remotecom_state, cmd_id, pkt.getCmdError());
      } else {
        Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " DB_VERSION CMD executed!");
      }
      
      RemoteComDbVersion spkt = (RemoteComDbVersion)pkt;
      Log.d(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " DB_VERSION with VERSION:0x" +  AppSecUtils.toHex(spkt.getDbVersion()));
      // The version is saved before the sizes are set and before the data is fetched, because
      // retrieveAppDataBase and the status parsers read it.
      UiUnitSettings.setDbVersion(spkt.getDbVersion());
      UiUnitSettings.saveCurrentUnitSettings();
      
      //imposto i sistemi a 8 o 4 KEYFx/CAM in base alla versione DB
      if (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26) {
        // From DB_VERSION_26 on, 8 KEYFx and 8 cameras are used; below it, 4 of each.
        RemoteComDataBase.NUM_KEYFx = 8;
        RemoteComDataBase.MAX_NUM_CAMS = 8;
      } else {
        RemoteComDataBase.NUM_KEYFx = 4;
        RemoteComDataBase.MAX_NUM_CAMS = 4;
      }
      
      if (eventHandler != null)
        eventHandler.commandAnswer(remotecom_state, cmd_id);
      
      // The version reply is the step that starts the full data download;
      // retrieveAppDataBaseVersion sends the request that leads here.
      retrieveAppDataBase();
    }
    // DAYTIME message
    else if (cmd_id == 16)
    {
      Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " DAYTIME CMD");
      if (pkt.getCmdError() != 0) {
        Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " DAYTIME error - cmd err: " + pkt.getCmdError());
        if (eventHandler != null)
          eventHandler.commandError(remotecom_state, cmd_id, pkt.getCmdError());
      } else {
        Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " DAYTIME CMD executed!");
      }
      
      RemoteComDayTime spkt = (RemoteComDayTime)pkt;
      if (spkt.getSubCmd() == RemoteComDayTime.UTC_TIME) {
        Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " DAYTIME UTC value: " + spkt.getUtcDayTime());
        // The phone time and the unit's UTC value are stored at the same moment, so the two clocks
        // are paired.
        RemoteComDataBase.MOBILE_TIME = System.currentTimeMillis();
        RemoteComDataBase.UNIT_TIME = spkt.getUtcDayTime();
      }
      
      if (eventHandler != null)
        eventHandler.commandAnswer(remotecom_state, cmd_id);
    }
    else
    {
    // REALTIME_PARAMS message
    if (cmd_id == 18)
    {
      // A failed code-18 reply returns here and never reaches the keep-alive check in the state
      // part.
      if (pkt.getCmdError() != 0) {
        Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " RTPARAMS error - cmd err: " + pkt.getCmdError());
        if (eventHandler != null)
          eventHandler.commandError(remotecom_state, cmd_id, pkt.getCmdError());
        return;
      } else {
        RemoteComRTParams specPkt = (RemoteComRTParams)pkt;
        
        // PALIP status comes in two layouts, chosen by the opt field: a list for every PALIP, or
        // one PALIP chosen by the command id.
        if (specPkt.getCmdType() == RemoteComRTParams.PALIP_STATUS[0]) {
          byte[] pars = specPkt.getPars();
          int offset = 2, mask_len, data_len, index, j, num_bytes;
          
          num_bytes = 2;
          
          // The guard makes sure that pars[2], the mask length, is not negative and that the
          // data-length byte after the mask can be read.
          if (specPkt.getOpt() == 0x6000 && pars.length > offset && pars[offset] >= 0 && offset + pars[offset] + 2 < pars.length) {
            mask_len = pars[offset];
            // Layout: pars[2] is the mask length, the mask follows, one more byte follows it, and
            // then comes the data length. Example: a mask length of 1 puts the data length at
            // pars[5] and the data at pars[6] onward.
            data_len = pars[offset + mask_len + 1 + 1];
            offset += mask_len + 1 + 1;

            // Each PALIP takes 2 bytes; the loop stops at data_len/2 entries, at the size of the
            // PALIP array, or at the end of pars. With mask length 1, entry 0 is pars[6..7] and
            // entry 1 is pars[8..9].
            for(index = 0; index < data_len/num_bytes && index < RemoteComDataBase.PALIP.length && index*num_bytes + offset + 2 < pars.length; index++) {
            	byte[] tmp = new byte[num_bytes];
            	tmp[0] = pars[index*num_bytes + offset + 1];
            	tmp[1] = pars[index*num_bytes + offset + 2];

              byte cam_status = 0;
            	// With num_bytes 2 this loop only runs for j = 1, so only the second byte gives
            	// the camera bits.
            	for (j = 1; j < num_bytes; ++j) {
                  byte mask = (byte)0xF;
                  // Masks 4 camera bits for 4 cameras and 8 bits for 8; any other count keeps the
                  // 4-bit mask.
                  switch (RemoteComDataBase.MAX_NUM_CAMS) {
                    case 4: mask = (byte)0xF; break;
                    case 8: mask = (byte)0xFF; break;
                  }
                  cam_status |= (byte)(tmp[j] & mask);
              }
            	RemoteComDataBase.PALIP[index].cam_status = cam_status;
            	// alive keeps bit 2 of the first byte as it is, so it is 4 or 0, not 1 or 0.
            	RemoteComDataBase.PALIP[index].alive = (byte)(tmp[0] & 4);
            }
          } else if (specPkt.getOpt() == (short)0xC000 && isIndexInRange(specPkt.getCmdID(), RemoteComDataBase.PALIP.length) && pars.length > 1) {
            // The command id is the PALIP index, and the guard has already checked it against the
            // array size.
            short palip = specPkt.getCmdID();
            byte cam_status = 0;
            byte mask = (byte)0xF;
            switch (RemoteComDataBase.MAX_NUM_CAMS) {
              case 4: mask = (byte)0xF; break;
              case 8: mask = (byte)0xFF; break;
            }
            cam_status |= (byte)(pars[1] & mask);
            RemoteComDataBase.PALIP[palip].cam_status = cam_status;
            RemoteComDataBase.PALIP[palip].alive = (byte)(pars[0] & 4);
          }
          
          // aggiorno interfaccia grafica
          if(AppSecEngine.getInstance().getUIRefreshCounter()>=0)
          {
	  				// While the refresh counter is zero or above, each reply lowers it by one
	  				// through updateUIRefreshCounter(-1); only when it is negative is the UI
	  				// refreshed straight away.
	  				AppSecEngine.getInstance().updateUIRefreshCounter(-1, AppSecUIMain.mContext);
          }
          else if (eventHandler != null)
            eventHandler.updateUI();
          return;
          
        } else if (specPkt.getCmdType() == RemoteComRTParams.APP_IPADDR[0] && specPkt.getOpt() == 0x6001) {
          // Application address list: pars[2] is the mask length, and offset jumps past the mask
          // plus 9 more bytes. Example: mask length 1 gives offset 12, so the first address is
          // pars[13..16].
          byte[] pars = specPkt.getPars();
          int offset = 2, mask_len, index;
          mask_len = pars[offset];
          offset += mask_len + 1 + 7 + 1;
          
          // Up to 8 four-byte addresses are read, each into a new array, stopping at the APP_IP
          // size or at the end of pars.
          for(index = 0; index < 8 && index < RemoteComDataBase.APP_IP.length && mask_len >= 0 && index*4 + offset + 4 < pars.length; index++) {
            RemoteComDataBase.APP_IP[index] = new byte[4];
            RemoteComDataBase.APP_IP[index][0] = pars[index*4 + offset + 1];
            RemoteComDataBase.APP_IP[index][1] = pars[index*4 + offset + 2];
            RemoteComDataBase.APP_IP[index][2] = pars[index*4 + offset + 3];
            RemoteComDataBase.APP_IP[index][3] = pars[index*4 + offset + 4];
          }
          
          if (eventHandler != null)
            eventHandler.updateUI();
          return;
          
        } else if (specPkt.getCmdType() == RemoteComRTParams.APP_CALL[0] && specPkt.getOpt() == (short)0xC002) {
          byte[] pars = specPkt.getPars();
          // Application call reply: byte 4 of the parameters decides between starting the call and
          // telling the user that the application is not available.
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " RT PARAMS got for APP CALL: 0x" + AppSecUtils.toHex(pars));
          byte mask = pars[4];
          if (mask == 0x10) {
            // The signaling handler is created on demand, because the call below needs it.
            if (AppSecEngine.getInstance().getSignalingHandler() == null)
              AppSecEngine.getInstance().createSignalingHandler(AppSecGlobals.appContext);
            
            AddressBookElement tmp = AppSecEngine.getInstance().intercall_element;
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " START OUTGOING CALL TO IP:" + tmp.getVIPAddress());
            
            // Places the outgoing call to the intercall element's address; the two numeric
            // arguments depend only on whether the application type is VEDO.
            AppSecEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoingWithoutCRP
                    (	"0",
                            0,
                            128,
                            0,
                            tmp.getVIPAddress(),
                            (MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO) ? 0x5E23 : 0x5E22,
                            (MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO) ? 0x5E23 : 0x5E22,
                            ConnectivityInfo.getBitrate(AppSecGlobals.force_remote_conn),
                            true);
          } else {
            Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " APP NON DISPONIBILE!");
            // shown from the main thread: this network thread has no Looper for a Toast
            new Handler(Looper.getMainLooper()).post(new Runnable() {
              public void run() {
                Toast.makeText(AppSecEngine.getCurrentCtx(), R.string.app_not_available, Toast.LENGTH_SHORT).show();
              }
            });
          }
          return;
          
        }  else if (specPkt.getCmdType() == RemoteComRTParams.AREE_STATUS[0]) {
          // Area status: after the mask, each area takes 2 bytes, or 4 from DB_VERSION_26 on.
          byte[] pars = specPkt.getPars();
          short index;
          int offset = 2, mask_len, num_bytes;

          mask_len = pars[offset];     
          // offset = mask length + 4. Example with mask length 1 and 4-byte entries: area 0 is
          // read from pars[6..9] and area 1 from pars[10..13].
          offset += mask_len + 1 + 1;
          
          num_bytes = 2;
          if (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)
            num_bytes = 4;

          // Stops at NUM_AREE, at the size of STATO_AREE, or at the end of pars, whichever comes
          // first.
          for(index = 0; index < RemoteComDataBase.NUM_AREE && index < RemoteComDataBase.STATO_AREE.length && mask_len >= 0 && index*num_bytes + offset + num_bytes < pars.length; index++) {
            byte[] tmp = new byte[4];
            tmp[0] = pars[index*num_bytes + offset + 1];
            tmp[1] = pars[index*num_bytes + offset + 2];
            if (num_bytes == 4) {
              tmp[2] = pars[index*num_bytes + offset + 3];
              tmp[3] = pars[index*num_bytes + offset + 4];
            } else {
              // 2-byte entries are padded with two zero bytes, so toInt always gets 4 bytes.
              tmp[2] = 0;
              tmp[3] = 0;
            }
            RemoteComDataBase.STATO_AREE[index] = AppSecUtils.toInt(tmp);
          }
          
          // The panel status is recomputed once all areas are stored.
          AppSecEngine.getInstance().updateStatoCentrale();
          return;
          
        } else if (specPkt.getCmdType() == RemoteComRTParams.USCITE_STATUS[0]) {
          byte[] pars = specPkt.getPars();
          short i, j;
          short index = 0;
          // The high byte of opt picks the layout: the vertical list of many items, or the state
          // of a single item.
          byte col = (byte)((specPkt.getOpt() >> 8) & 0xFF);

          if(col == RemoteComRTParams.USCITE_STATUS_VERT[2]) {
            // hasMaskedData checks that the mask, the extra block and the data-length byte can all
            // be read before any index is used.
            if (!hasMaskedData(pars))
              return;
            // The command id is the first item in the list and pars[0..1] give the number of
            // items.
            short start_row = specPkt.getCmdID();
            short num_item = AppSecUtils.toShort(pars);

            byte mask_len = pars[2];
            byte[] tmpMask = new byte[mask_len];
            
            for(i = 0; i < mask_len; i++) {
              tmpMask[i] = pars[i + 3];
            }
            
            // A block whose length is par_len_out follows the mask; the data length comes after
            // it, and the data bytes after that.
            byte par_len_out = pars[mask_len + 3];
            byte data_len = pars[mask_len + 3 + 1 + par_len_out];
            
            short data_len_aux;
            // The data length is read as unsigned: a byte of -56 becomes 200.
            if (data_len < 0) {
              data_len_aux = (short) ((short) data_len + 0xFF + 1);
            } else {
              data_len_aux = data_len;
            }

            // Mask 0xFF: one byte per item. Items with bit 1 set are skipped; the others store
            // their byte and ask for a description when none is stored yet.
            if (tmpMask[0] == (byte)(0xFF)) { //Mask = 0xFF -> tutti i valori di 1 byte rappresentano uno stato
              for(i = 0; i < data_len_aux && mask_len + 3 + 2 + par_len_out + i < pars.length; i++) {
                byte p = pars[mask_len + 3 + 2 + par_len_out + i];

                if((p & 0x2) == 0) {
                  RemoteComDataBase.USCITE_STATO.put((short)(i + start_row), p);
                  // USCITE_DESC is keyed from 1, hence i + start_row + 1 for the 0-based item.
                  if(!RemoteComDataBase.USCITE_DESC.containsKey((short) (i + start_row + 1))) {
                    // Items below NUM_USCITE ask for APP_DESC_USCITE with their own index, and the
                    // rest ask for APP_DESC_RADIO counted from NUM_USCITE. Example: NUM_USCITE 10
                    // and item 12 ask for radio 2.
                    if((short) (i+start_row) < RemoteComDataBase.NUM_USCITE) {
                  	  Log.i(AppSecGlobals.TAG,AppSecGlobals.APP_NAME + " Request DESC_USCITE for uscita " + (i+start_row));
                      sendPacket(new RemoteComParams(RemoteComParams.APP_DESC_USCITE, (short)(i+start_row)));
                    }
                    else {
                      short val = (short) (i + start_row - RemoteComDataBase.NUM_USCITE);
                      sendPacket(new RemoteComParams(RemoteComParams.APP_DESC_RADIO, val));
                    }
                  }
                }
              }
            } else if (tmpMask[0] == (byte)(0x2)) { //Mask = 0x2 -> bit 7:0 rappresentano uno stato
              // Mask 0x02: each data byte packs 8 items, lowest bit first.
              for(i = 0; i < data_len_aux && mask_len + 3 + 2 + par_len_out + i < pars.length; i++) {
                byte p = pars[mask_len + 3 + 2 + par_len_out + i];
                
                for(j = 0; j < 8; j++) {
                  int pp = (p >> j) & 0x1;
                  // Only items whose bit is clear are stored, with status 0; items whose bit is
                  // set are left as they are in USCITE_STATO.
                  if(pp == 0) {
                    // Example: start_row 0 and the second data byte (i = 1) with bit 0 clear give
                    // item 8.
                    index = (short)(i*8 + j + start_row);
                    // Bits past the item count in the last byte are ignored.
                    if(index < num_item + start_row) {
                      RemoteComDataBase.USCITE_STATO.put((short)(index), (byte)0);

                      if(!RemoteComDataBase.USCITE_DESC.containsKey((short)(index + 1))) {
                      	if(index<RemoteComDataBase.NUM_USCITE){
                      		Log.i(AppSecGlobals.TAG,AppSecGlobals.APP_NAME + " Request DESC_USCITE for uscita " + index);
                      		sendPacket(new RemoteComParams(RemoteComParams.APP_DESC_USCITE, (short)(index)));
                      	}
                      	else  {
                      		short val = (short) (index - RemoteComDataBase.NUM_USCITE);
                      		sendPacket(new RemoteComParams(RemoteComParams.APP_DESC_RADIO, val));
                      	}
                      }

                    }
                  }
                }
              }
            }
            // The list screen is reloaded once per vertical reply, whichever mask it used.
            TabUsciteActivity.reloadDataSetChanged();
          } else if (col == RemoteComRTParams.USCITE_STATUS[2]) {
            // Single item: the state byte goes to the main screen's handler, but only while the
            // main screen is the current context.
            byte stato = pars[0];
            if (AppSecEngine.getCurrentCtx() instanceof AppSecUIMain)
              AppSecEngine.sendMessageToHandler("statoUscitaMsg", stato);
          }
          return;
          
        } else if (specPkt.getCmdType() == RemoteComRTParams.LOGGED_USER_ID[0]) {
          byte[] pars = specPkt.getPars();
          byte[] tmpShort = new byte[2];
          tmpShort[0] = pars[0];
          tmpShort[1] = pars[1];

          // This subtype does not return, so the packet then reaches the state part, where under
          // USER_LOGIN it also counts as a keep-alive answer.
          RemoteComDataBase.LOGGED_USER_ID = AppSecUtils.toShort(tmpShort);
        }  else if (specPkt.getCmdType() == RemoteComRTParams.PAR_CHANGE[0]) {
          // The command id tells which table's change counter is in pars[0].
          short tab_id = specPkt.getCmdID();
          byte[] curr_val = specPkt.getPars();
          
          if (tab_id == 6) { //utenti
            // A counter different from the one stored for table 6 marks a pending change; table 15
            // is then always asked next.
            if(curr_val[0] != RemoteComDataBase.USER_CHANGE_NUM){
              RemoteComDataBase.PAR_CHANGE_STATUS = true;
              RemoteComDataBase.USER_CHANGE_NUM = curr_val[0];
            }
            
            sendPacket(new RemoteComRTParams(RemoteComDataBase.TOKEN, RemoteComRTParams.PAR_CHANGE, (short)15));

          } else if (tab_id == 15) { //chiavi
            if(curr_val[0] != RemoteComDataBase.CHIAVI_CHANGE_NUM) {
              RemoteComDataBase.PAR_CHANGE_STATUS = true;
              RemoteComDataBase.CHIAVI_CHANGE_NUM = curr_val[0];
            }

            // Key and user data are fetched when either table changed or on the first check after
            // a reset; both flags are then cleared, so a change seen in table 6 is acted on only
            // when the table-15 reply arrives.
            if(RemoteComDataBase.PAR_CHANGE_STATUS || RemoteComDataBase.PAR_FIRST_CHECK) {
              retrieveKeyData();
            }
            
            RemoteComDataBase.PAR_FIRST_CHECK = false;
            RemoteComDataBase.PAR_CHANGE_STATUS = false;
          }
          
        } else if (specPkt.getCmdType() == RemoteComRTParams.LOG_EVENT_ID[0]) { //LOG_EVENTS
          // Log record layout: [0..1] log id, [2] log location, [3] direction, [4] search type,
          // [5..8] timestamp, [9..10] text length, and the text from byte 11.
          byte[] pars = specPkt.getPars();
          LogItem item = new LogItem();

          byte[] tmpShort = new byte[2];
          tmpShort[0] = pars[0];
          tmpShort[1] = pars[1];
          item.log_id = AppSecUtils.toShort(tmpShort);
          item.log_loc = pars[2];
          item.direction = pars[3];
          item.search_type = pars[4];
          
          byte[] tmpInt = new byte[4];
          tmpInt[0] = pars[5];
          tmpInt[1] = pars[6];
          tmpInt[2] = pars[7];
          tmpInt[3] = pars[8];

          item.timestamp = AppSecUtils.toInt(tmpInt);
          tmpShort = new byte[2];
          tmpShort[0] = pars[9];
          tmpShort[1] = pars[10];
          short text_length = AppSecUtils.toShort(tmpShort);
          // A negative or oversized length is cut to the bytes present. Example: 40 bytes of pars
          // claiming 50 characters give 29.
          if (text_length < 0 || text_length > pars.length - 11)
            text_length = (short)Math.max(0, pars.length - 11);
          
          
          byte[] txt_b = new byte[text_length];
          for (int i = 0; i < text_length; i++) {
            txt_b[i] = pars[i+11];
          }

          // Alarm log entries (location 8 with search bit 8) are appended to LOG_ALARM_LIST.
          if(item.log_loc == 8 && (item.search_type & 8) > 0) {
            
            int l = RemoteComDataBase.LOG_ALARM_LIST.size() - 1;
            LogItem first_item;
            // With an empty list, placeholders take the incoming timestamp, so the newer-than test
            // below cannot end the listing on the first record.
            if(RemoteComDataBase.LOG_ALARM_LIST.size() == 0) {
              first_item = new LogItem();
            } else {
              first_item = RemoteComDataBase.LOG_ALARM_LIST.get(0);
            }
            
            LogItem last_item;
            if(RemoteComDataBase.LOG_ALARM_LIST.size() == 0) {
              last_item = new LogItem();
            }
            else {
              last_item = RemoteComDataBase.LOG_ALARM_LIST.get(l);
            }
            if(RemoteComDataBase.LOG_ALARM_LIST.size() == 0) {
              first_item.timestamp = item.timestamp;
            }
            if(RemoteComDataBase.LOG_ALARM_LIST.size() == 0) {
              last_item.timestamp = item.timestamp;
            }
            // An id of -1, a record newer than the last one, or a repeat of the first or last id
            // ends the listing: the expected length is set to the current size and the last entry
            // is marked.
            if( (item.log_id == -1 ||
                   item.timestamp > last_item.timestamp ||
                   item.log_id == first_item.log_id ||
                    item.log_id == last_item.log_id
                   ))
            {
              RemoteComDataBase.length_alarm = RemoteComDataBase.LOG_ALARM_LIST.size();
              if(l>=0)
                RemoteComDataBase.LOG_ALARM_LIST.get(l).is_last = true;
              Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " ANSWER ALARM LIST lenght:" + RemoteComDataBase.length_alarm + " is_last:" + (l>=0));
            }
            else{
            	item.msg = AppSecUtils.convertAndCleanString(txt_b);
            	// The last 19 characters are kept as the time text and the message is cut 21
            	// characters before the end. Example: a 30-character text gives msg_time from
            	// characters 11-29 and msg from characters 0-8.
            	item.msg_time = item.msg.substring(item.msg.length() - 19, item.msg.length());
            	item.msg = item.msg.substring(0, item.msg.length() - 21);
            	item.is_last = false;
            	// After appending, the next older record is asked for while the expected length is
            	// still larger than the list.
            	RemoteComDataBase.LOG_ALARM_LIST.add(item);
            
            	Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " LOG_ALARM: " + item.msg + " MSG_TIME: " + item.msg_time + " TIME: " + item.timestamp + " LOG ID: " + item.log_id);
            
            	//check for next message (possible tab refresh)
            	if(RemoteComDataBase.length_alarm > RemoteComDataBase.LOG_ALARM_LIST.size())
            		TabLogActivity.requestNewItem(1, item.log_id);
            }
          } else if(item.log_loc == 1 && (item.search_type & 1) > 0) {
            // Event log entries: direction -1 or 0 pages toward older records and appends them,
            // while direction 1 brings newer ones that are put at the front.
            if(item.direction == (byte)-1 || item.direction == (byte)0) {              
              int l = RemoteComDataBase.LOG_EVENT_LIST.size() - 1;
              LogItem last_item;
              if(RemoteComDataBase.LOG_EVENT_LIST.size() == 0) {
                last_item = new LogItem();
              }
              else {
                last_item = RemoteComDataBase.LOG_EVENT_LIST.get(l);
              }
              if(RemoteComDataBase.LOG_EVENT_LIST.size() == 0) {
                last_item.timestamp = item.timestamp;
              }
              // Same end-of-listing rule as for alarms, but without comparing against the first
              // record.
              if(item.log_id == -1 ||
                    item.timestamp > last_item.timestamp ||
                    item.log_id == last_item.log_id
                    ){
                RemoteComDataBase.length_event = RemoteComDataBase.LOG_EVENT_LIST.size();
                if(l >= 0)
                  RemoteComDataBase.LOG_EVENT_LIST.get(l).is_last = true;
                Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " ANSWER EVENT LIST lenght:" + RemoteComDataBase.length_event  + " is_last:" + (l>=0));
              }
              else {
                item.msg = AppSecUtils.convertAndCleanString(txt_b);
                item.msg_time = item.msg.substring(item.msg.length() - 19, item.msg.length());
                item.msg = item.msg.substring(0, item.msg.length() - 21);
                item.is_last = false;
                RemoteComDataBase.LOG_EVENT_LIST.add(item);
    
                Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " LOG_EVENT: " + item.msg + " MSG_TIME: " + item.msg_time + " TIME: " + item.timestamp + " LOG ID: " + item.log_id);
                
                //check for next message (possible tab refresh)
                if(RemoteComDataBase.length_event > RemoteComDataBase.LOG_EVENT_LIST.size())
                  TabLogActivity.requestNewItem(0, item.log_id);
              }
            } else if (item.direction == 1 && RemoteComDataBase.LOG_EVENT_LIST.size() > 0) {

              LogItem first_item = RemoteComDataBase.LOG_EVENT_LIST.get(0);
              Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " LOG_EVENT with direction LOG_SEARCH_NEXT - FIRST LOG ID: " + first_item.log_id + " current LOG ID: " + item.log_id);

              // For newer records, an id of -1, a record older than the first, or the same id as
              // the first means nothing new arrived.
              if(	item.log_id == -1 ||
                  item.timestamp < first_item.timestamp ||
                  item.log_id == first_item.log_id
                ) {
              }
              else {
                item.msg = AppSecUtils.convertAndCleanString(txt_b);
                item.msg_time = item.msg.substring(item.msg.length() - 19, item.msg.length());
                item.msg = item.msg.substring(0, item.msg.length() - 21);
                item.is_last = false;
                // A newer record goes to the front, the expected length grows with it, and the
                // next newer record is asked for.
                RemoteComDataBase.LOG_EVENT_LIST.add(0, item);
                RemoteComDataBase.length_event++;

                Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " LOG_EVENT: " + item.msg + " MSG_TIME: " + item.msg_time + " TIME: " + item.timestamp + " LOG ID: " + item.log_id);

                TabLogActivity.requestNewestItem(0, item.log_id);
              }
            }
          }
          // The log screen reloads after every log record, whether or not it was stored.
          TabLogActivity.reloadDataSetChanged();
        }
      }
    }
    // GET_PARAMS message
    else if (cmd_id == 10)
    {
      // Whatever the outcome, including an error, a parameter reply ends by lowering the UI
      // refresh counter by one.
      if (pkt.getCmdError() != 0) {
        Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Get PARAMS error - cmd err: " + pkt.getCmdError() + " payload " + Arrays.toString(pkt.getPacketPayload()));
        if (eventHandler != null)
          eventHandler.commandError(remotecom_state, cmd_id, pkt.getCmdError());
      } else {
        // The answer is reported before the value is parsed, so listeners see it before the stored
        // data changes.
        if (eventHandler != null)
          eventHandler.commandAnswer(remotecom_state, cmd_id);
        
        short dev_id = ((RemoteComParams)pkt).getRowNum();
        byte tab_id = ((RemoteComParams)pkt).getTableId();
        byte par_id = ((RemoteComParams)pkt).getParamId();
        byte r_type = ((RemoteComParams)pkt).getParamReadTypeId();
        byte cam_id = ((RemoteComParams)pkt).getCamId();
        byte type_id = ((RemoteComParams)pkt).getInfoTypeId();
        byte[] val = ((RemoteComParams)pkt).getParamValue();
        // The row number is the PALIP index for the PALIP tables; their branches run only when it
        // fits the PALIP array.
        boolean palip_in_range = isIndexInRange(dev_id, RemoteComDataBase.PALIP.length);
        
        if(tab_id == RemoteComParams.PALIP_STATE[0] && par_id == RemoteComParams.PALIP_STATE[1] && palip_in_range) {
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Getting PALIP " + dev_id + " STATE (" + AppSecUtils.toHex(val[0]) + ")");
          RemoteComDataBase.PALIP[dev_id].state = val[0];
          
          // Only an ATTIVA or ISOLATA PALIP has its address and camera data fetched.
          if (RemoteComDataBase.PALIP[dev_id].state == RemoteComPalIPData.ATTIVA || RemoteComDataBase.PALIP[dev_id].state == RemoteComPalIPData.ISOLATA) {
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Retrieving data for PALIP " + dev_id + " PARAMS");
            retrievePalIPData((byte)dev_id);
          }
        } else if(tab_id == RemoteComParams.CAM_NUM[0] && par_id == RemoteComParams.CAM_NUM[1] && palip_in_range) {
          RemoteComDataBase.PALIP[dev_id].cams = val[0];
        } else if (tab_id == RemoteComParams.VIPADDR[0] && par_id == RemoteComParams.VIPADDR[1] && palip_in_range) {
          // The address is stored even if it does not pass the check; the check only logs.
          String tmp_vip = AppSecUtils.formatVipAddress(val);
          if (!AppSecUtils.checkVipAddress(tmp_vip))
            Log.e(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " VIPADDR does not seem to be valid!");

          RemoteComDataBase.PALIP[dev_id].vipAddress = tmp_vip;
        } else if (tab_id == RemoteComParams.IPADDR[0] && par_id == RemoteComParams.IPADDR[1] && palip_in_range) {
          RemoteComDataBase.PALIP[dev_id].ipAddress = val;
        } else if(tab_id == RemoteComParams.CAM_INFO[0] && par_id == RemoteComParams.CAM_INFO[1] && palip_in_range && isIndexInRange(cam_id, RemoteComDataBase.PALIP[dev_id].cam_desc.length)) {
          // type_id picks which camera field the value fills; the camera index is checked against
          // cam_desc first.
          if(type_id == 0) {
            RemoteComDataBase.PALIP[dev_id].cam_desc[cam_id] = AppSecUtils.convertAndCleanString(val);
          } else if (type_id == 1) {
            //8 aree o 64 aree => 1 o 2 byte
            if (RemoteComDataBase.NUM_AREE > 8)
              RemoteComDataBase.PALIP[dev_id].cam_area[cam_id] = AppSecUtils.toShort(val);
            else
              RemoteComDataBase.PALIP[dev_id].cam_area[cam_id] = val[0];
            // Area values use 2 bytes when more than 8 areas exist and 1 byte otherwise.
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " PALIP " + dev_id + " CAM " + cam_id + " area:0x" + AppSecUtils.toHex((RemoteComDataBase.PALIP[dev_id].cam_area[cam_id])));
          } else if(type_id == 2) {
            RemoteComDataBase.PALIP[dev_id].cam_user[cam_id] = AppSecUtils.convertAndCleanString(val);
          } else if(type_id == 3) {
            RemoteComDataBase.PALIP[dev_id].cam_pwd[cam_id] = AppSecUtils.convertAndCleanString(val);
          } else if(type_id == 4) {
            RemoteComDataBase.PALIP[dev_id].cam_host[cam_id] = AppSecUtils.convertAndCleanString(val);
          } else if(type_id == 5) {
            RemoteComDataBase.PALIP[dev_id].cam_stream1[cam_id] = AppSecUtils.convertAndCleanString(val);
          } else if(type_id == 6) {
            RemoteComDataBase.PALIP[dev_id].cam_stream2[cam_id] = AppSecUtils.convertAndCleanString(val);
          } else if(type_id == 7) {
            RemoteComDataBase.PALIP[dev_id].cam_rtsp[cam_id] = AppSecUtils.toShort(val);
          }
        }
        
        // The HTTP port triggers the JSON task, in its bridge variant when a bridge is configured.
        if(tab_id == RemoteComParams.APP_HTTP_PORT[0] && par_id == RemoteComParams.APP_HTTP_PORT[1]) {
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Getting PORT " + dev_id + " HTTP (" + par_id + ")");

          RemoteComDataBase.HTTP_PORT = AppSecUtils.toShort(val);
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " PORT " + dev_id + " HTTP:" + RemoteComDataBase.HTTP_PORT);

          if(ConnectivityInfo.isBridgeSettingConfigured())
      	    TimerManager.scheduleJsonBridgeTask();

          else
      	    TimerManager.scheduleJsonTask(false);
        } else if(tab_id == RemoteComParams.APP_TCP_PORT[0] && par_id == RemoteComParams.APP_TCP_PORT[1]) {
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Getting PORT " + dev_id + " TCP (" + par_id + ")");
          RemoteComDataBase.TCP_PORT = AppSecUtils.toShort(val);
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " PORT " + dev_id + " TCP:" + RemoteComDataBase.TCP_PORT);
        }
        
        //SETTAGGIO SINGOLO KEYF
        if(tab_id == RemoteComParams.APP_KEYF1[0] && par_id == RemoteComParams.APP_KEYF1[1]) {
          // Storing a KEYFx action also asks for the name its action refers to and flags a full
          // reload.
          RemoteComDataBase.KEYFx[0] = AppSecUtils.toShort(val);
          retrieveAdditionalKeyInfo(0, true);
          AppSecGlobals.needFullReload = true;
        } else if(tab_id == RemoteComParams.APP_KEYF2[0] && par_id == RemoteComParams.APP_KEYF2[1]) {
          RemoteComDataBase.KEYFx[1] = AppSecUtils.toShort(val);
          retrieveAdditionalKeyInfo(1, true);
          AppSecGlobals.needFullReload = true;
        } else if(tab_id == RemoteComParams.APP_KEYF3[0] && par_id == RemoteComParams.APP_KEYF3[1]) {
          RemoteComDataBase.KEYFx[2] = AppSecUtils.toShort(val);
          retrieveAdditionalKeyInfo(2, true);
          AppSecGlobals.needFullReload = true;
        } else if(tab_id == RemoteComParams.APP_KEYF4[0] && par_id == RemoteComParams.APP_KEYF4[1]) {
          RemoteComDataBase.KEYFx[3] = AppSecUtils.toShort(val);
          retrieveAdditionalKeyInfo(3, true);
          AppSecGlobals.needFullReload = true;
        } else if (tab_id == RemoteComParams.APP_KEYF5[0] && par_id == RemoteComParams.APP_KEYF5[1]) {
          RemoteComDataBase.KEYFx[4] = AppSecUtils.toShort(val);
          retrieveAdditionalKeyInfo(4, true);
          AppSecGlobals.needFullReload = true;
        } else if (tab_id == RemoteComParams.APP_KEYF6[0] && par_id == RemoteComParams.APP_KEYF6[1]) {
          RemoteComDataBase.KEYFx[5] = AppSecUtils.toShort(val);
          retrieveAdditionalKeyInfo(5, true);
          AppSecGlobals.needFullReload = true;
        } else if (tab_id == RemoteComParams.APP_KEYF7[0] && par_id == RemoteComParams.APP_KEYF7[1]) {
          RemoteComDataBase.KEYFx[6] = AppSecUtils.toShort(val);
          retrieveAdditionalKeyInfo(6, true);
          AppSecGlobals.needFullReload = true;
        } else if (tab_id == RemoteComParams.APP_KEYF8[0] && par_id == RemoteComParams.APP_KEYF8[1]) {
          RemoteComDataBase.KEYFx[7] = AppSecUtils.toShort(val);
          retrieveAdditionalKeyInfo(7, true);
          AppSecGlobals.needFullReload = true;
        } else if (tab_id == RemoteComParams.APP_VIPADDR[0] && par_id == RemoteComParams.APP_VIPADDR[1]) {
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Getting APP " + dev_id + " VIPADDR ("+ par_id + "):0x" + AppSecUtils.toHex(val));

          String tmp_vip = AppSecUtils.formatVipAddress(val);
          if (!AppSecUtils.checkVipAddress(tmp_vip))
            Log.e(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " VIPADDR does not seem to be valid!");

          RemoteComDataBase.APP_VIPADDRESS = tmp_vip;
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " APP " + dev_id+" APP_VIPADDRESS:" + RemoteComDataBase.APP_VIPADDRESS);
          AppSecEngine.getInstance().createSignalingHandler(AppSecGlobals.appContext);
        } else if (tab_id == RemoteComParams.CAM_FPS[0] && par_id == RemoteComParams.CAM_FPS[1]) {
          if (palip_in_range) {
            RemoteComDataBase.PALIP[dev_id].cam_fps = val[0];
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " PALIP " + dev_id + " FPS:" + RemoteComDataBase.PALIP[dev_id].cam_fps);
          }

        } else if (tab_id == RemoteComParams.APP_TIMEOUT[0] && par_id == RemoteComParams.APP_TIMEOUT[1]) {
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Getting APP " + dev_id + " TIMEOUT ("+ par_id + "):0x" + AppSecUtils.toHex(val));
          // The raw value is multiplied by 10. Example: a raw 30 is stored as 300.
          RemoteComDataBase.APP_TIMEOUT = AppSecUtils.toUint(val) * 10L;
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " APP " + dev_id+" APP_TIMEOUT:" + RemoteComDataBase.APP_TIMEOUT);
        } else if (tab_id == RemoteComParams.APP_NORMA[0] && par_id == RemoteComParams.APP_NORMA[1]) {
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Getting APP " + dev_id + " NORMA ("+ par_id + ")");
            // The flag is true when the byte is 0 and false for any other value.
            RemoteComDataBase.APP_NORMA = ( (val[0] == (byte)0) ? true : false);
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " APP " + dev_id+" APP_NORMA:" + RemoteComDataBase.APP_NORMA);
        } else if (tab_id == RemoteComParams.APP_NUM_USCITE[0] && par_id == RemoteComParams.APP_NUM_USCITE[1] && r_type == RemoteComParams.APP_NUM_USCITE[2]) {
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Getting APP " + dev_id + " NUM_USCITE ("+ par_id + ")");
          // The list of items is requested from whichever of NUM_USCITE or NUM_RADIO arrives while
          // the other is not negative, covering both counts with mask 2, the packed-bit layout
          // parsed in the USCITE_STATUS_VERT branch.
          RemoteComDataBase.NUM_USCITE = AppSecUtils.toShort(val);
          
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " APP " + dev_id + " NUM_USCITE:" + RemoteComDataBase.NUM_USCITE);
          
          if(RemoteComDataBase.NUM_RADIO >= 0)
          	getStatoUscite((short)0, (short)(RemoteComDataBase.NUM_RADIO+RemoteComDataBase.NUM_USCITE),(byte)2);
        } else if (tab_id == RemoteComParams.APP_NUM_CHIAVI[0] && par_id == RemoteComParams.APP_NUM_CHIAVI[1] && r_type == RemoteComParams.APP_NUM_CHIAVI[2]) {
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Getting APP " + dev_id + " NUM_CHIAVI ("+ par_id + ")");
          // Once both NUM_CHIAVI and NUM_UTENTI are not negative and a user is logged in, the
          // table-6 change check starts the key data chain.
          RemoteComDataBase.NUM_CHIAVI = AppSecUtils.toShort(val);
          
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " APP " + dev_id+" NUM_CHIAVI:" + RemoteComDataBase.NUM_CHIAVI);
          
          if(RemoteComDataBase.NUM_UTENTI >= 0 && remotecom_state == remoteComStates.USER_LOGIN) {
            sendPacket(new RemoteComRTParams(RemoteComDataBase.TOKEN, RemoteComRTParams.PAR_CHANGE, (short)6));
          }
        } else if (tab_id == RemoteComParams.APP_NUM_UTENTI[0] && par_id == RemoteComParams.APP_NUM_UTENTI[1] && r_type == RemoteComParams.APP_NUM_UTENTI[2]) {
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Getting APP " + dev_id + " NUM_UTENTI ("+ par_id + ")");
          RemoteComDataBase.NUM_UTENTI = AppSecUtils.toShort(val);
          
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " APP " + dev_id+" NUM_UTENTI:" + RemoteComDataBase.NUM_UTENTI);
          
          if(RemoteComDataBase.NUM_CHIAVI >= 0 && remotecom_state == remoteComStates.USER_LOGIN) {
            sendPacket(new RemoteComRTParams(RemoteComDataBase.TOKEN, RemoteComRTParams.PAR_CHANGE, (short)6));
          }
        } else if (tab_id == RemoteComParams.APP_NUM_RADIO[0] && par_id == RemoteComParams.APP_NUM_RADIO[1] && r_type == RemoteComParams.APP_NUM_RADIO[2]) {
          RemoteComDataBase.NUM_RADIO = AppSecUtils.toShort(val);
          
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " APP " + dev_id+" NUM_RADIO:" + RemoteComDataBase.NUM_RADIO);
          
          if(RemoteComDataBase.NUM_USCITE >= 0)
          	getStatoUscite((short)0, (short)(RemoteComDataBase.NUM_RADIO+RemoteComDataBase.NUM_USCITE),(byte)2);
        } else if (tab_id == RemoteComParams.APP_NUM_AREE[0] && par_id == RemoteComParams.APP_NUM_AREE[1] && r_type == RemoteComParams.APP_NUM_AREE[2]) {
          short area;
          // One description request is sent for each area, numbered from 0.
          RemoteComDataBase.NUM_AREE = AppSecUtils.toShort(val);

          for(area = 0; area < RemoteComDataBase.NUM_AREE; area++) {
          	sendPacket(new RemoteComParams(RemoteComParams.APP_DESC_AREE, (short)(area)));
          }
        } else if (tab_id == RemoteComParams.APP_NUM_SCENA[0] && par_id == RemoteComParams.APP_NUM_SCENA[1] && r_type == RemoteComParams.APP_NUM_SCENA[2]) {
          int i;
          // A value that cannot be parsed keeps the old SCENA_NUM, and the loop below then uses
          // that.
          try{
            RemoteComDataBase.SCENA_NUM = (int)AppSecUtils.toShort(val);
          } catch (Exception e) { }
          
          for(i = 0; i < RemoteComDataBase.SCENA_NUM; i++) {
          	sendPacket(new RemoteComParams(RemoteComParams.APP_SCENA_DESC, (short)i));
          }
          
        } else if (tab_id == RemoteComParams.APP_SCENA_DESC[0] && par_id == RemoteComParams.APP_SCENA_DESC[1] && r_type == RemoteComParams.APP_SCENA_DESC[2]) {
          int j;
          if (isIndexInRange(dev_id, RemoteComDataBase.SCENA_DESC.length))
            RemoteComDataBase.SCENA_DESC[dev_id] = AppSecUtils.convertAndCleanString(val);
          
          // A new scene name can change the KEYFx labels, so all of them are rebuilt from local
          // data without sending requests.
          for(j = 0; j < RemoteComDataBase.NUM_KEYFx; j++)
          	retrieveAdditionalKeyInfo(j, false);
          
        } else if(tab_id == RemoteComParams.CHIAVI_STATUS[0] && par_id == RemoteComParams.CHIAVI_STATUS[1] && r_type == RemoteComParams.CHIAVI_STATUS[2]) {
          // Only keys with a positive status are stored; for each one its colour, user and
          // description are then asked for.
          if(val[0] > 0)
          {
            RemoteComDataBase.CHIAVI_STATO.put(dev_id, val[0]);
            sendPacket(new RemoteComParams(RemoteComDataBase.TOKEN, RemoteComParams.CHIAVI_COLORE, dev_id));
            sendPacket(new RemoteComParams(RemoteComDataBase.TOKEN, RemoteComParams.CHIAVI_UTENTE, dev_id));
            sendPacket(new RemoteComParams(RemoteComDataBase.TOKEN, RemoteComParams.CHIAVI_DESCR, dev_id));
          }
        } else if(tab_id == RemoteComParams.UTENTI_ID[0] && par_id == RemoteComParams.UTENTI_ID[1] && r_type == RemoteComParams.UTENTI_ID[2]) {
          byte[] tmpInt = new byte[4];
          tmpInt[0] = val[0];
          tmpInt[1] = val[1];
          tmpInt[2] = val[2];
          tmpInt[3] = val[3];

          int code = AppSecUtils.toInt(tmpInt);
          
          RemoteComDataBase.UTENTI_ID.put(dev_id, code);
          
          // A code of -1 is stored, but no description is asked for it.
          if(code != -1)
          	sendPacket(new RemoteComParams(RemoteComDataBase.TOKEN, RemoteComParams.UTENTI_DESC, dev_id));
        } else if(tab_id == RemoteComParams.UTENTI_DESC[0] && par_id == RemoteComParams.UTENTI_DESC[1] && r_type == RemoteComParams.UTENTI_DESC[2]) {
          
          try {
            RemoteComDataBase.UTENTI_DESC.put(dev_id, AppSecUtils.cleanString(new String(val, "ISO-8859-1")));
          } catch (UnsupportedEncodingException e) { }

          // The keys screen reloads once every stored key has a colour and at least one user
          // description exists; the colour branch uses the same test, so whichever reply arrives
          // last causes the reload.
          if(RemoteComDataBase.CHIAVI_COLORE.size() == RemoteComDataBase.CHIAVI_STATO.size() && RemoteComDataBase.UTENTI_DESC.size() > 0)
            TabChiaviActivity.reloadDataSetChanged();
        } else if(tab_id == RemoteComParams.CHIAVI_DESCR[0] && par_id == RemoteComParams.CHIAVI_DESCR[1] && r_type == RemoteComParams.CHIAVI_DESCR[2]) {
            
            try {
              RemoteComDataBase.CHIAVI_DESCR.put(dev_id, AppSecUtils.cleanString(new String(val, "ISO-8859-1")));
            } catch (UnsupportedEncodingException e) { }
        } else if(tab_id == RemoteComParams.CHIAVI_COLORE[0] && par_id == RemoteComParams.CHIAVI_COLORE[1] && r_type == RemoteComParams.CHIAVI_COLORE[2]) {
          
          RemoteComDataBase.CHIAVI_COLORE.put(dev_id, val[0]);
          
          if(RemoteComDataBase.CHIAVI_COLORE.size() == RemoteComDataBase.CHIAVI_STATO.size() && RemoteComDataBase.UTENTI_DESC.size() > 0)
            TabChiaviActivity.reloadDataSetChanged();
        } else if (tab_id == RemoteComParams.PROFILE_ID[0] && par_id == RemoteComParams.PROFILE_ID[1] && r_type == RemoteComParams.PROFILE_ID[2]) {

          byte[] tmpInt = new byte[4];
          tmpInt[0] = val[0];
          tmpInt[1] = val[1];
          tmpInt[2] = val[2];
          tmpInt[3] = val[3];
          
          int pid = AppSecUtils.toInt(tmpInt);
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + "[PUSH] Getting PROFILE_ID " + dev_id + " id ("+ pid + ")( 0x" +  AppSecUtils.toHex(tmpInt) + ")");
          RemoteComDataBase.PROFILE_ID = pid;

        }  else if (tab_id == RemoteComParams.BUNDLE_ID[0] && par_id == RemoteComParams.BUNDLE_ID[1] && r_type == RemoteComParams.BUNDLE_ID[2]) {
          RemoteComDataBase.BUNDLE_ID = AppSecUtils.convertAndCleanString(val);
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + "[PUSH] Getting BUNDLE_ID " + dev_id + " id ("+ RemoteComDataBase.BUNDLE_ID + ")");
        } else if (tab_id == RemoteComParams.DEV_TOKEN[0] && par_id == RemoteComParams.DEV_TOKEN[1] && r_type == RemoteComParams.DEV_TOKEN[2]) {
          RemoteComDataBase.DEV_TOKEN = AppSecUtils.convertAndCleanString(val);
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + "[PUSH] Getting DEV_TOKEN " + dev_id + " id ("+ RemoteComDataBase.DEV_TOKEN + ")");

          // The current push token can be null; then the token write below is skipped, but the
          // bundle id and profile id are still written.
          String curr_token = FirebaseInstanceId.getInstance().getToken();
          long server_id = UiUnitSettings.getServerId();
          
          // The server id shifted right by 8 is compared with the profile id. Example: 0x12345678
          // gives 0x123456.
          int aux_server_id = (int)(server_id >> 8);

          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + "[PUSH] comparing PROFILE_ID " + dev_id + " id ("+ RemoteComDataBase.PROFILE_ID + " and " + aux_server_id + ")");

          //se prop.id non è lo stesso devo sostituirlo => token, server_id e profile id
          if ((!RemoteComDataBase.DEV_TOKEN.equals(curr_token) && curr_token != null) ||
                RemoteComDataBase.PROFILE_ID != aux_server_id) {

            // Nothing is written unless the engine holds a handler; the writes go through that
            // handler, not necessarily this one.
            if (AppSecEngine.getInstance().isRemoteComHandlerCreated()) {
              if (curr_token != null) {
                byte[] src_ = curr_token.getBytes();
                try {
                  src_ = curr_token.getBytes("UTF-8");
                } catch (Exception e) {
                  e.printStackTrace();
                }
                // The token is sent in a zero-filled 256-byte field.
                byte[] dest_ = new byte[256];
                Arrays.fill(dest_, (byte) 0);
                System.arraycopy(src_, 0, dest_, 0, src_.length);

                Log.d(AppSecGlobals.TAG, "[PUSH] Update PUSH TOKEN:" + curr_token + " ID:" + UiUnitSettings.getUnitDeviceId());
                AppSecEngine.getInstance().getRemoteComHandler().sendPacket(new RemoteComParams(UiUnitSettings.getDevicePwd(),
                    (short) UiUnitSettings.getUnitDeviceId(), RemoteComParams.DEV_TOKEN, dest_));
              }

              String tmp = AppSecGlobals.appContext.getPackageName();
              byte[] src = tmp.getBytes();
              try {
                src = tmp.getBytes("UTF-8");
              } catch (Exception e) {
                e.printStackTrace();
              }
              // The package name is sent in a zero-filled 32-byte field and stored as the new
              // BUNDLE_ID.
              byte[] dest = new byte[32];
              Arrays.fill(dest, (byte) 0);
              System.arraycopy(src, 0, dest, 0, src.length);

              Log.d(AppSecGlobals.TAG, "[PUSH] Update BUNDLE ID:" + tmp + " ID:" + UiUnitSettings.getUnitDeviceId());
              AppSecEngine.getInstance().getRemoteComHandler().sendPacket(new RemoteComParams(UiUnitSettings.getDevicePwd(),
                  (short) UiUnitSettings.getUnitDeviceId(), RemoteComParams.BUNDLE_ID, dest));
              RemoteComDataBase.BUNDLE_ID = tmp;

              byte[] tmpVal = AppSecUtils.intToBytes(aux_server_id);
              Log.d(AppSecGlobals.TAG, "[PUSH] Update PROFILE ID:" + aux_server_id + "( 0x" + AppSecUtils.toHex(tmpVal) + ") ID:" + UiUnitSettings.getUnitDeviceId());
              AppSecEngine.getInstance().getRemoteComHandler().sendPacket(new RemoteComParams(UiUnitSettings.getDevicePwd(),
                  (short) UiUnitSettings.getUnitDeviceId(), RemoteComParams.PROFILE_ID, tmpVal));
              // The stored profile id is updated locally at once, so the next DEV_TOKEN reply sees
              // no difference unless the server id changes.
              RemoteComDataBase.PROFILE_ID = AppSecUtils.toInt(tmpVal);

              UiUnitSettings.setServerId(server_id);
            }
          }
        } else if (tab_id == RemoteComParams.CHIAVI_UTENTE[0] && par_id == RemoteComParams.CHIAVI_UTENTE[1] && r_type == RemoteComParams.CHIAVI_UTENTE[2]) {
          
          byte[] tmpShort = new byte[2];
          tmpShort[0] = val[0];
          tmpShort[1] = val[1];
          short user = AppSecUtils.toShort(tmpShort);
          
          RemoteComDataBase.CHIAVI_UTENTE.put(dev_id, user);
          
        } else if ((tab_id == RemoteComParams.APP_DESC_USCITE[0] && par_id == RemoteComParams.APP_DESC_USCITE[1] && r_type == RemoteComParams.APP_DESC_USCITE[2])) {
          try {
            // Stored under dev_id + 1, the same 1-based key that the status parsers look up.
            RemoteComDataBase.USCITE_DESC.put((short)(dev_id + 1), AppSecUtils.cleanString(new String(val, "ISO-8859-1")));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          
          // A new name can change the KEYFx labels, so they are rebuilt from local data.
          for(int i = 0; i < RemoteComDataBase.NUM_KEYFx; i++)
            retrieveAdditionalKeyInfo(i, false);

        } else if (tab_id == RemoteComParams.APP_DESC_AREE[0] && r_type == RemoteComParams.APP_DESC_AREE[2]) {
          // This branch checks the table and read type but not the parameter id.
          if (isIndexInRange(dev_id, RemoteComDataBase.AREE_DESC.length)) {
            RemoteComDataBase.AREE_DESC[dev_id] = AppSecUtils.convertAndCleanString(val);
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " AREA " + (dev_id+1) + " APP_DESC_AREE:" + RemoteComDataBase.AREE_DESC[dev_id]);
          }
        } else if (tab_id == RemoteComParams.APP_DESC_RADIO[0] && par_id == RemoteComParams.APP_DESC_RADIO[1]) {
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Getting USCITA " + dev_id + " APP_DESC_RADIO ("+ par_id + ")");
          try {
            // Radio names are stored after the USCITE range. Example: NUM_USCITE 10 and radio 2
            // give key 13, the key that item 12 looks up.
            RemoteComDataBase.USCITE_DESC.put((short)(RemoteComDataBase.NUM_USCITE + dev_id + 1), AppSecUtils.cleanString(new String(val, "ISO-8859-1")));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
          
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " USCITA " + (RemoteComDataBase.NUM_USCITE+dev_id+1) + " APP_DESC_RADIO:" + RemoteComDataBase.USCITE_DESC.get((short)(RemoteComDataBase.NUM_USCITE+dev_id+1)));
          
          for(int i = 0; i < RemoteComDataBase.NUM_KEYFx; i++)
            retrieveAdditionalKeyInfo(i, false);
        } else if (tab_id == RemoteComParams.APP_APP_DESC[0] && dev_id < 8 && isIndexInRange(dev_id, RemoteComDataBase.APP_DESCR.length)) {
          // Only the first 8 rows that fit APP_DESCR are taken.
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Getting APP DESCR " + dev_id + " APP_APP_DESC ("+ dev_id + ")");
          RemoteComDataBase.APP_DESCR[dev_id] = AppSecUtils.convertAndCleanString(val);
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " APP DESCR " + RemoteComDataBase.APP_DESCR[dev_id]);
        }
      }
      
      // aggiornare interfaccia grafica
      AppSecEngine.getInstance().updateUIRefreshCounter(-1, AppSecUIMain.mContext);
      AppSecEngine.getInstance().getSignalingHandler();
      return;
    }
    // SET_WRT_PARAMS message
    else if (cmd_id == 11)
    {
      if (pkt.getCmdError() != 0) {
        Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Get WRT PARAMS error - cmd err: " + pkt.getCmdError());
        if (eventHandler != null)
          eventHandler.commandError(remotecom_state, cmd_id, pkt.getCmdError());
      } else {
        // A write reply is reported as an answer before the local copy is updated.
        if (eventHandler != null)
          eventHandler.commandAnswer(remotecom_state, cmd_id);
        
        short dev_id = ((RemoteComParams)pkt).getRowNum();
        byte tab_id = ((RemoteComParams)pkt).getTableId();
        byte par_id = ((RemoteComParams)pkt).getParamId();
        byte r_type = ((RemoteComParams)pkt).getParamReadTypeId();
        byte[] val = ((RemoteComParams)pkt).getParamValue();

		if(tab_id == RemoteComParams.CHIAVI_UTENTE[0] && par_id == RemoteComParams.CHIAVI_UTENTE[1] && r_type == RemoteComParams.CHIAVI_UTENTE[2]) {
          byte[] tmpShort = new byte[2];
          tmpShort[0] = val[0];
          tmpShort[1] = val[1];
          short user = AppSecUtils.toShort(tmpShort);
          
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Written CHIAVI " + dev_id + " CHIAVI_UTENTE ("+ user + ")");
          
          // The local key-to-user map is updated to the written value.
          RemoteComDataBase.CHIAVI_UTENTE.put(dev_id, user);
          
          // The local table-15 counter is raised by one before the change check, so if the
          // server's counter also moved by one, the check finds no difference for keys.
          RemoteComDataBase.CHIAVI_CHANGE_NUM += 1;
          
          sendPacket(new RemoteComRTParams(RemoteComDataBase.TOKEN, RemoteComRTParams.PAR_CHANGE, (short)6));
        }
      }
      return;
    }
    // NOTIFICATION message
    else if (cmd_id == 9)
    {
      // Every notification packet is reported as an answer first, whatever its subcommand.
      Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Got new NOTIFICATION!");
      if (eventHandler != null)
        eventHandler.commandAnswer(remotecom_state, cmd_id);
      
      RemoteComNotification specPkt = (RemoteComNotification)pkt;
      if (specPkt.getSubCmd() == RemoteComNotification.INVIA_NOTIFICA) {
        // When notifications are turned off, nothing is queued or shown, but the acknowledgement
        // below is still sent.
        if (UiUnitSettings.getShowNotifications()) {
          
          synchronized (RemoteComDataBase.NOTIF) {
            // Queued with no dialog yet; the map is locked because other code reads the same
            // queue.
            RemoteComDataBase.NOTIF.put(specPkt, null);
            Log.i(AppSecGlobals.TAG,AppSecGlobals.APP_NAME + " Notification queue size after notif add: " + RemoteComDataBase.NOTIF.size());
          }
          AppSecService.scheduleNotificationChecker();
          
          // The agent field decides the path: 0, 34 and the app agent type all go to commandUser,
          // and any other value returns without sending an acknowledgement.
          if (specPkt.getPalIpAgent() == 0) {
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Got NOTIFICATION with NO AGENT specified");
            
            if(eventHandler != null)
              eventHandler.commandUser(remotecom_state, specPkt);
          }
          else if (specPkt.getPalIpAgent() == 34) {
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Got new NOTIFICATION with AGENT PALIP:0x" + AppSecUtils.toHex(specPkt.getPalIp()));
            
            if (eventHandler != null) {
              eventHandler.commandUser(remotecom_state, specPkt);
            }
          }
          else if (specPkt.getPalIpAgent() == RemoteComPacket.APP_AGENT_TYPE) {
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Got NOTIFICATION for INCOMING CALL");
            
            if (eventHandler != null)
              eventHandler.commandUser(remotecom_state, specPkt);
          }
          else {
            Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Unknown NOTIFICATION - PalipAgent:0x" + AppSecUtils.toHex(specPkt.getPalIpAgent()));
            return;
          }
        } else {
          Log.i(AppSecGlobals.TAG,AppSecGlobals.APP_NAME + " Direct notification hidden");
        }

        // send ack if not intercall notification
        Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Sending NOTIFICATION ACK");
        // Every notification is acknowledged except those of the app agent type.
        if (!(specPkt.getPalIpAgent() == RemoteComPacket.APP_AGENT_TYPE))
          sendPacket(new RemoteComNotification(UiUnitSettings.getDevicePwd()));

      } else if (specPkt.getSubCmd() == RemoteComNotification.RESET_NOTIFICA) {
        Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Got NOTIFICATION with NO AGENT specified");
        
        synchronized (RemoteComDataBase.NOTIF) {
          // Removes the cleared areas from every queued notification; the iterator allows entries
          // to be removed while the loop runs.
          Iterator<Map.Entry<RemoteComNotification, Dialog>> it = RemoteComDataBase.NOTIF.entrySet ().iterator ();
          Map.Entry<RemoteComNotification, Dialog> elem;

          while (it.hasNext ()) {
            elem = it.next();
            
            RemoteComNotification tmpPkt = elem.getKey();
            tmpPkt.resetAreas(specPkt.getAreas());
            
            // A notification with no areas left is dropped, and the handler is told only if its
            // dialog was shown.
            if(tmpPkt.getAreas() == 0) {
              Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Remove NOTIFICATION stored with time:" + tmpPkt.getTime());
              
              if(eventHandler != null) {
                if (tmpPkt.SHOWN_DIALOG)
                  eventHandler.commandUserReset(remotecom_state, tmpPkt);
              }
              it.remove();
            }
          }
        }
      } else if (specPkt.getSubCmd() == RemoteComNotification.ACK_NOTIFICA) {
        Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Got NOTIFICATION ACK");
      }
      return;
    }
    // REALTIME message
    else if (cmd_id == 19)
    {
      // A REALTIME error is only logged here; it is reported only for CMD_AZIONE_INS below.
      if (pkt.getCmdError() != 0) {
        Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " REALTIME CMD error - cmd err: " + pkt.getCmdError());
      } else {
        Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " REALTIME CMD executed!");
      }

      // notify application
      RemoteComRT specPkt = (RemoteComRT) pkt;
      if (specPkt.getCmdType() == RemoteComRT.CMD_AZIONE_INS)
      {
        // For CMD_AZIONE_INS, a non-zero result is reported as error 0 when stored_opt_ins is 0,
        // and as error 1 otherwise; a command error alone is also error 1. These returns keep
        // stored_opt_ins.
        if (specPkt.getRes() != 0 && stored_opt_ins==0)
        {
          if (eventHandler != null)
            eventHandler.commandError(remotecom_state, cmd_id, (byte)0);
          return;
        }
        else if (specPkt.getRes() != 0)
        {
          if (eventHandler != null)
            eventHandler.commandError(remotecom_state, cmd_id, (byte)1);
          return;
        }
        else if (pkt.getCmdError() != 0) {
          if (eventHandler != null)
            eventHandler.commandError(remotecom_state, cmd_id, (byte)1);
          return;
        }
      }
      // Any other outcome clears stored_opt_ins and is reported as an answer.
      stored_opt_ins = -1;
      if (eventHandler != null)
        eventHandler.commandAnswer(remotecom_state, cmd_id);
      return;
    }

    // network event internal to FSM
      if (remotecom_state == remoteComStates.NOT_LOGGED)
      {
        // allowed LOGIN from any client
        if(cmd_id == 2)
        {
          // In NOT_LOGGED only LOGIN replies are handled, and only the device subcode changes
          // anything.
          byte cmd_subid = ((RemoteComLogin)pkt).getSubCode();
                
          if (cmd_subid == RemoteComLogin.DEVICE_LOGIN) {
          	Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " DEVICE LOGIN answer");
            
            // The device login counts as answered even when it is refused.
            AppSecService.server_devlogin_answered = true;
            
            if (pkt.getCmdError() != 0) {
              Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Device Login refused - cmd err: " + pkt.getCmdError());
              if (eventHandler != null)
                eventHandler.commandError(remotecom_state, cmd_id, pkt.getCmdError());
              return;
            } else {
            	Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Device Login accepted!");
                
                // Accepted: the level moves to DEV_LOGIN before the status, proxies and listeners
                // are updated, so all of them see the new level.
                setRemoteComState(remoteComStates.DEV_LOGIN);
                StatusNotification.changeStatusNotification(StatusNotification.Selsalin_status.GREEN_STATE);
                
                Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " REMOTECOM - STARTING PROXYs");
                AppSecGlobals.startProxy();
                AppSecGlobals.startProxyBridge();
                
                if (eventHandler != null)
                  eventHandler.commandAnswer(remotecom_state, cmd_id);
            }
          }
          else {
        	  // A user login reply is ignored in NOT_LOGGED.
        	  Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " LOGIN command with subcode USER_LOGIN not handled in this state");
          }
          
          // reload database
          if(AppSecGlobals.needFirstReload)
            retrieveAppDataBaseVersion();
          
        } else {
          // Other commands are only logged in NOT_LOGGED.
          Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Command not valid in state NOT_LOGGED - cmd code: " + cmd_id);
        }
        
      } else if (remotecom_state == remoteComStates.DEV_LOGIN) {
        // allowed LOGIN as user to call
        if(cmd_id == 2)
        {
          Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " LOGIN answer...");
          
          // In DEV_LOGIN a LOGIN reply can be the answer to a user login or to a device login.
          byte cmd_subid = ((RemoteComLogin)pkt).getSubCode();

          // The progress dialog of a user login is closed even when the login failed.
          if (cmd_subid == RemoteComLogin.USER_LOGIN)
            AppSecEngine.getInstance().dismissProgressDialog(false);
          
          if (pkt.getCmdError() != 0) {
            // A refused login drops the user state back to USER_NO_LOGGED, whichever subcode it
            // had.
            resetUserLoginState();
            Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " User Login refused - cmd err:0x" + AppSecUtils.toHex(pkt.getCmdError()));
            if (eventHandler != null)
              eventHandler.commandError(remotecom_state, cmd_id, pkt.getCmdError());
            
          } else if (cmd_subid == RemoteComLogin.USER_LOGIN) {
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " User Login accepted!");

            AppSecService.server_keepalive_answered = true;
            
            StatusNotification.changeStatusNotification(StatusNotification.Selsalin_status.USER_GREEN_STATE);
            // The level is raised before the token and areas are stored, because setRemoteComState
            // clears AUTH_AREAS for any other level.
            setRemoteComState(remoteComStates.USER_LOGIN);

            if (pkt instanceof RemoteComLogin) {
              // Only the low 16 bits of the token are kept.
              RemoteComDataBase.TOKEN = ((RemoteComLogin)pkt).getToken() & 0xFFFF;
              RemoteComDataBase.AUTH_AREAS = ((RemoteComLogin)pkt).getAuthAreas();
              RemoteComDataBase.AUTH_FLAGS = ((RemoteComLogin)pkt).getAuthFlags();
	          
	          // The UI refresh counter is set to 0 through updateUIRefreshCounter.
	          AppSecEngine.getInstance().updateUIRefreshCounter(0, AppSecUIMain.mContext);
            }

	        if (eventHandler != null)
              eventHandler.commandAnswer(remotecom_state, cmd_id);
                        
            // update clock on server
            AppSecEngine.getInstance().getRemoteComHandler().sendPacket(new RemoteComDayTime(RemoteComDayTime.UTC_TIME, RemoteComDataBase.TOKEN));

            // get allarm areas status
            AppSecEngine.getInstance().getRemoteComHandler().getStatoAree();

            // After the user login: clock sync and area status go through the engine's handler,
            // then this handler sends its own address.
            getAppIpAndSendMine();
            
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " LOGGED USER - AUTH_FLAGS[2]:0x" + AppSecUtils.toHex(RemoteComDataBase.AUTH_FLAGS[2]));
            // CAMBIO_PIN follows the FLAG_CAMBIO_PIN bit of the third auth flag byte.
            if((RemoteComDataBase.AUTH_FLAGS[2] & RemoteComLogin.FLAG_CAMBIO_PIN) == 0)
              RemoteComDataBase.CAMBIO_PIN = false;
            else
              RemoteComDataBase.CAMBIO_PIN = true;

            // aggiornare tab chiavi request user id
            sendPacket(new RemoteComRTParams(RemoteComDataBase.TOKEN, RemoteComRTParams.LOGGED_USER_ID, (short)0));
            
            // The keep-alive timer starts only after a user login, and the table-6 change check
            // then starts the key data chain.
            AppSecService.scheduleKeepaliveTimer();

            sendPacket(new RemoteComRTParams(RemoteComDataBase.TOKEN, RemoteComRTParams.PAR_CHANGE, (short)6));

            Log.d(AppSecGlobals.TAG,"REMOTE COM: APP_NORMA:" + RemoteComDataBase.APP_NORMA);
            // Notifications are turned on when APP_NORMA is set and left as they are otherwise.
            if (RemoteComDataBase.APP_NORMA)
              AppSecEngine.getInstance().show_notifications = true;
          }
          else if (cmd_subid == RemoteComLogin.DEVICE_LOGIN) {
            // A device login reply while in DEV_LOGIN works as a keep-alive: status green, level
            // unchanged.
            AppSecService.server_devlogin_answered = true;
            StatusNotification.changeStatusNotification(StatusNotification.Selsalin_status.GREEN_STATE);
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " DEV LOGIN command arrived - remaining into DEV_LOGIN state");
            
            if (eventHandler != null)
              eventHandler.commandAnswer(remotecom_state, cmd_id);
          }
          else {
            Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " LOGIN command with subcode:0x" + AppSecUtils.toHex(cmd_subid) + " not handled in this state");
          }
        } else {
          Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Command not valid in state DEV_LOGIN - cmd code: " + cmd_id);
        }
        
      } else if (remotecom_state == remoteComStates.USER_LOGIN){
      	// Under USER_LOGIN every code-18 reply that got this far counts as a keep-alive answer,
      	// unless it carries an error.
      	if(cmd_id == 18) {
      		if (pkt.getCmdError() != 0) {
          			Log.w(AppSecGlobals.TAG_NETWORK,"[NETWORK] KEEPALIVE - cmd err: " + pkt.getCmdError());

                if (eventHandler != null)
          				eventHandler.commandError(remotecom_state, cmd_id, pkt.getCmdError());
      		} else {
      			AppSecService.server_keepalive_answered = true;
      		}
    		} else if(cmd_id == 2) {
    			byte cmd_subid = ((RemoteComLogin)pkt).getSubCode();
    			// A device login reply under USER_LOGIN only marks the device login as answered.
    			if(cmd_subid == RemoteComLogin.DEVICE_LOGIN) {
    				Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " DEV LOGIN answer...");
            AppSecService.server_devlogin_answered = true;
    			}
    		}
          
      }  else {
        Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " State from remotecom_state UNKNOWN!");
      }
    }
  }
  
  /**
   * Bounds check for array indexes; byte and short ids widen to int, so a negative id is rejected
   * rather than wrapping.
   */
  private static boolean isIndexInRange(int index, int length)
  {
    return index >= 0 && index < length;
  }

  private static boolean hasMaskedData(byte[] pars)
  {
    // Needs at least 4 bytes, a mask length of 1 or more, and the par_len_out byte after the mask.
    if (pars == null || pars.length < 4 || pars[2] < 1 || pars[2] + 3 >= pars.length)
      return false;
    int par_len_out = pars[pars[2] + 3];
    // Also needs par_len_out not negative and the data-length byte inside pars. Example: 10 bytes
    // with mask length 2 allow par_len_out up to 3.
    return par_len_out >= 0 && pars[2] + 4 + par_len_out < pars.length;
  }

  /**
   * Sends this device's own IPv4 address as 7 bytes: app agent type, unit device id, a zero, then
   * the four address bytes. It relies on getOwnIp returning at least 4 bytes.
   */
  public void getAppIpAndSendMine()
  {
  	byte[] tmp = ConnectivityInfo.getOwnIp(AppSecGlobals.force_remote_conn);
		byte[] pars = new byte[7];
		pars[0] = RemoteComPacket.APP_AGENT_TYPE;
		pars[1] = UiUnitSettings.getUnitDeviceId();
		pars[2] = 0;
		pars[3] = tmp[0];
		pars[4] = tmp[1];
    pars[5] = tmp[2];
    pars[6] = tmp[3];
	    
  	// This request is signed with the device password, not the session token.
  	sendPacket(new RemoteComRTParams(UiUnitSettings.getDevicePwd(), RemoteComRTParams.APP_IPADDR, (short)0, (short)8, (byte)pars.length, pars));
  }
  
  /**
   * Asks for the status of all NUM_AREE areas; the AREE_STATUS branch of protocolStateMachine
   * parses the reply.
   */
  public void getStatoAree() {
  	sendPacket(new RemoteComRTParams(RemoteComDataBase.TOKEN, RemoteComRTParams.AREE_STATUS, (short)0, RemoteComDataBase.NUM_AREE, (byte)0, null));
  }
  
  /**
   * Asks for uscite_num items starting at uscita_offset in the vertical layout; the last argument
   * is 0 for a zero mask and 1 otherwise. The reply is parsed in the USCITE_STATUS_VERT branch.
   */
  public void getStatoUscite(short uscita_offset, short uscite_num, byte mask) {
  	byte[] msk = new byte[1];
  	msk[0] = mask;
  	Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Getting Stato USCITE VERT - NUM USCITE " + uscite_num + " DALLA " + uscita_offset);
    sendPacket(new RemoteComRTParams(  UiUnitSettings.getDevicePwd(),
    																		RemoteComRTParams.USCITE_STATUS_VERT,
    																		uscita_offset,
    																		uscite_num,
    																		msk,
    																		( msk[0] == (byte)0 ) ? (byte)0 : (byte)1
            															));
  }
  
  /**
   * Asks for the vertical status list of MAX_PALIP_NUM PALIPs starting at 0.
   */
  public void getCamState() {
    sendPacket(new RemoteComRTParams(  UiUnitSettings.getDevicePwd(),
                                      RemoteComRTParams.PALIP_STATUS_VERT,
                                      (short)0,
                                      (short)RemoteComDataBase.MAX_PALIP_NUM,
                                      (byte)0,
                                      null
                                  ));
  }
  
  /**
   * Takes a 1-based item number and sends it 0-based. Example: item 5 is requested as 4.
   */
  public void getStatoUscite(short uscita) {
  	sendPacket(new RemoteComRTParams(RemoteComDataBase.TOKEN, RemoteComRTParams.USCITE_STATUS, (short)(uscita-1)));
  }
  
  /**
   * Sends one status request per key and one id request per user; a count of 0 or less sends
   * nothing. Each reply then starts further requests in protocolStateMachine.
   */
  public void retrieveKeyData() {
    short i;
    
    Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Getting Key Data and UTENTI");
    
    for(i = 0; i < RemoteComDataBase.NUM_CHIAVI; i++) {
      sendPacket(new RemoteComParams(RemoteComDataBase.TOKEN, RemoteComParams.CHIAVI_STATUS, i));
    }
    
    for(i = 0; i < RemoteComDataBase.NUM_UTENTI; i++) {
      sendPacket(new RemoteComParams(RemoteComDataBase.TOKEN, RemoteComParams.UTENTI_ID, i));
    }
  }
  
  /**
   * First step of a full reload. It needs a login and a live connection; it clears
   * needFirstReload, resets the refresh counter and the local database, then asks for the database
   * version, whose reply calls retrieveAppDataBase.
   */
  public void retrieveAppDataBaseVersion() {
    Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " retrieveAppDataBaseVersion");
    
    if (remotecom_state == remoteComStates.NOT_LOGGED || remotecom_conn_state != remoteComConnStates.CONNECTED) {
      Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " retrieveAppDataBaseVersion: cannot retrieve system data as NOT logged into server");
      return;
    }

    // The flag is cleared before the request is sent, so later device login replies do not start
    // another reload.
    AppSecGlobals.needFirstReload = false;
    AppSecEngine.getInstance().resetUIRefreshCounter();
    RemoteComDataBase.resetDB();
    sendPacket(new RemoteComDbVersion());
  }
  
  /**
   * Sends all requests for the system data and raises the UI refresh counter by their number.
   * Count: 15 fixed requests, 8 more from DB_VERSION_26, 3 more from DB_VERSION_29, and 8
   * descriptions; with both versions that is 15 + 11 + 8 = 34.
   */
  public void retrieveAppDataBase() {
    short j = 0;
    int add_item = 0;
    
    Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " retrieveAppDataBase");
    
    // Nothing is sent while not logged in or not connected.
    if (remotecom_state == remoteComStates.NOT_LOGGED || remotecom_conn_state != remoteComConnStates.CONNECTED) {
      Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " retrieveAppDataBase: cannot retrieve system data as NOT logged into server");
      return;
    }

    sendPacket(new RemoteComParams(RemoteComParams.APP_NUM_USCITE));
    sendPacket(new RemoteComParams(RemoteComParams.APP_NUM_AREE));
    
    // get palip state for all palips into list
    sendPacket(new RemoteComParams((byte)0, RemoteComParams.PALIP_STATE));
    // PALIP states are asked for the fixed indexes 0 to 3; each ATTIVA or ISOLATA reply then calls
    // retrievePalIPData.
    sendPacket(new RemoteComParams((byte)1, RemoteComParams.PALIP_STATE));
    sendPacket(new RemoteComParams((byte)2, RemoteComParams.PALIP_STATE));
    sendPacket(new RemoteComParams((byte)3, RemoteComParams.PALIP_STATE));
    
    sendPacket(new RemoteComParams(RemoteComParams.APP_VIPADDR));
    sendPacket(new RemoteComParams(RemoteComParams.APP_TIMEOUT));

    sendPacket(new RemoteComParams(RemoteComParams.APP_NORMA));

    sendPacket(new RemoteComParams(RemoteComParams.APP_HTTP_PORT));
    
    sendPacket(new RemoteComParams(RemoteComParams.APP_TCP_PORT));
    
    sendPacket(new RemoteComParams(RemoteComParams.APP_KEYF1));
    sendPacket(new RemoteComParams(RemoteComParams.APP_KEYF2));
    sendPacket(new RemoteComParams(RemoteComParams.APP_KEYF3));
    sendPacket(new RemoteComParams(RemoteComParams.APP_KEYF4));
    // The extra keys and the counts of keys, users, scenes and radios exist only from
    // DB_VERSION_26 on.
    if (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26) { //GESTIONE 8 KEYFx
      sendPacket(new RemoteComParams(RemoteComParams.APP_KEYF5));
      sendPacket(new RemoteComParams(RemoteComParams.APP_KEYF6));
      sendPacket(new RemoteComParams(RemoteComParams.APP_KEYF7));
      sendPacket(new RemoteComParams(RemoteComParams.APP_KEYF8));
      sendPacket(new RemoteComParams(RemoteComParams.APP_NUM_CHIAVI));
      sendPacket(new RemoteComParams(RemoteComParams.APP_NUM_UTENTI));
      sendPacket(new RemoteComParams(RemoteComParams.APP_NUM_SCENA, (short)0));
      sendPacket(new RemoteComParams(RemoteComParams.APP_NUM_RADIO));
      
      add_item += 8;
    }
    
    // The profile, bundle and push token values exist only from DB_VERSION_29 on.
    if(UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_29) {
      sendPacket(new RemoteComParams(RemoteComParams.PROFILE_ID));
      sendPacket(new RemoteComParams(RemoteComParams.BUNDLE_ID));
      sendPacket(new RemoteComParams(RemoteComParams.DEV_TOKEN));
      add_item += 3;
    }
    
    for(j = 0; j < 8; j++) {
    	sendPacket(new RemoteComParams(RemoteComParams.APP_APP_DESC, (short)j));
    }
    
    // aggiornare interfaccia grafica
    AppSecEngine.getInstance().updateUIRefreshCounter( (add_item + 15 + 8), AppSecUIMain.mContext );
  }
  
  /**
   * Asks for all data of one PALIP and raises the refresh counter by the number of requests: 11
   * parameter requests plus the status request give 12, and DB_VERSION_26 adds FPS and 32 more
   * camera requests, 33 in all.
   */
  public void retrievePalIPData(byte palip) {
  	int add_item = 0;
  	
  	Log.i(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " retrievePalIPData on palip:" + palip);
  	
  	// Only the login level is checked here, not the connection phase.
  	if (remotecom_state == remoteComStates.NOT_LOGGED) {
  		Log.w(AppSecGlobals.TAG_NETWORK,AppSecGlobals.APP_NAME + " Cannot retrieve system data as NOT logged into server");
  		return;
  	}

  	sendPacket(new RemoteComParams(palip, RemoteComParams.IPADDR));
    sendPacket(new RemoteComParams(palip, RemoteComParams.VIPADDR));
    
    sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_NUM));
	    
	  sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)0, (byte)0));
	  sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)1, (byte)0));
	  sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)2, (byte)0));
	  sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)3, (byte)0));
	    
    sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)0, (byte)1));
    sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)1, (byte)1));
    sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)2, (byte)1));
	  sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)3, (byte)1));

    // FPS and the larger camera set are asked for only from DB_VERSION_26 on.
    if (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26) {
	    //FPS non presenti su versioni vecchie
	    sendPacket(new RemoteComParams(RemoteComParams.CAM_FPS, (short)palip));
	    
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)4, (byte)0));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)5, (byte)0));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)6, (byte)0));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)7, (byte)0));
      
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)4, (byte)1));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)5, (byte)1));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)6, (byte)1));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)7, (byte)1));
      
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)4, (byte)2));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)5, (byte)2));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)6, (byte)2));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)7, (byte)2));
      
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)4, (byte)3));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)5, (byte)3));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)6, (byte)3));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)7, (byte)3));
      
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)4, (byte)4));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)5, (byte)4));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)6, (byte)4));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)7, (byte)4));
      
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)4, (byte)5));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)5, (byte)5));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)6, (byte)5));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)7, (byte)5));
      
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)4, (byte)6));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)5, (byte)6));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)6, (byte)6));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)7, (byte)6));
      
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)4, (byte)7));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)5, (byte)7));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)6, (byte)7));
      sendPacket(new RemoteComParams(palip, RemoteComParams.CAM_INFO, (byte)7, (byte)7));
	    add_item = 33;
    }
    
    sendPacket(new RemoteComRTParams(UiUnitSettings.getDevicePwd(), RemoteComRTParams.PALIP_STATUS, (short)palip));
    
    // aggiornare interfaccia grafica
    AppSecEngine.getInstance().updateUIRefreshCounter( (add_item + 12), AppSecUIMain.mContext );
  }
  
  /**
   * Builds the label of KEYFx[i]. With check_cmd true, an action that points to a scene or an item
   * first asks for that name and leaves the label unchanged for now; otherwise the label is built
   * at once from local data.
   */
  protected void retrieveAdditionalKeyInfo(int i, boolean check_cmd) {
  	// The low 4 bits give the command type and the next 16 bits the option. Example: 0x0053 gives
  	// type 3 and option 5.
  	byte cmd_type = (byte)(RemoteComDataBase.KEYFx[i] & 0xF);
  	short cmd_opt = (short)((RemoteComDataBase.KEYFx[i] >> 4) & 0xFFFF);
  	
  	boolean updateDescription = true;
  	
  	//scena
  	if(cmd_type == RemoteComRT.CMD_AZIONE_INS && check_cmd) {
  		// Total arm and total disarm need no scene name; any other option asks for scene option -
  		// 1.
  		if(cmd_opt != RemoteComRT.CMD_INS_TOT && cmd_opt != RemoteComRT.CMD_DISINS_TOT) {
        sendPacket(new RemoteComParams(RemoteComParams.APP_SCENA_DESC, (short)(cmd_opt-1)));
        AppSecEngine.getInstance().updateUIRefreshCounter(1, AppSecUIMain.mContext);
      	updateDescription = false;
      }
  	
  	} else if (check_cmd && (cmd_type == RemoteComRT.CMD_AZIONE_ATTIVA_USCITA || cmd_type == RemoteComRT.CMD_AZIONE_DISATTIVA_USCITA || cmd_type == RemoteComRT.CMD_AZIONE_BASCULA_USCITA)) {
  		
  		// An option up to NUM_USCITE is an item numbered from 1; above it, the option is a radio
  		// counted after NUM_USCITE. Example: NUM_USCITE 10 and option 12 ask for radio 1, stored
  		// under key 12.
  		if(cmd_opt <= RemoteComDataBase.NUM_USCITE) {
  		  short val = (short) (cmd_opt - 1);
  		  Log.i(AppSecGlobals.TAG,AppSecGlobals.APP_NAME + " Request APP_DESC_USCITE for 0x" + AppSecUtils.toHex(val) + " NUM MAX:0x" + AppSecUtils.toHex(RemoteComDataBase.NUM_USCITE));
  			sendPacket(new RemoteComParams(RemoteComParams.APP_DESC_USCITE, val));
  			// Each request sent adds one to the refresh counter, so the counter matches the
  			// replies still expected.
  			AppSecEngine.getInstance().updateUIRefreshCounter(1, AppSecUIMain.mContext);
  			updateDescription = false;
  		} else {
  			short val = (short) (cmd_opt - RemoteComDataBase.NUM_USCITE - 1);
          Log.i(AppSecGlobals.TAG,AppSecGlobals.APP_NAME + " Request APP_DESC_RADIO for 0x" + AppSecUtils.toHex(val) + " NUM MAX:0x" + AppSecUtils.toHex(RemoteComDataBase.NUM_USCITE));
  			sendPacket(new RemoteComParams(RemoteComParams.APP_DESC_RADIO, val));
  			AppSecEngine.getInstance().updateUIRefreshCounter(1, AppSecUIMain.mContext);
  			updateDescription = false;
  		}
  	}
  	
  	if(updateDescription) {
      // The main screen's context is used when there is one, and the application context
      // otherwise.
      Context ctx = AppSecGlobals.appContext;
      if (AppSecUIMain.mContext != null)
        ctx = AppSecUIMain.mContext;

  		String txt = AppSecUtils.getTxtActions(ctx, RemoteComDataBase.KEYFx[i]);
  		RemoteComDataBase.KEYFx_DESC[i] = txt;
  	}
  }

  /**
   * Drops only the user session locally, back to DEV_LOGIN with the green status, and then runs
   * engine command 1; it does nothing unless a user is logged in.
   */
  public void revokeUserLogin() {
      if(remotecom_state == remoteComStates.USER_LOGIN) {
        StatusNotification.changeStatusNotification(StatusNotification.Selsalin_status.GREEN_STATE);
        setRemoteComState(remoteComStates.DEV_LOGIN);

        AppSecEngine.getInstance().executeRemCommand(1);
      }
  }
}

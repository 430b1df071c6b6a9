/*
 * Drives a native intercom signaling stack from Java and turns its events into call state,
 * listener notifications and alarm messages. startSignalingLoop schedules a one-shot low-power
 * task. That task initializes the native interface, registers with the given addresses, sends a
 * ping and then runs the native loop on the timer thread until the loop returns. The callback
 * methods receive call, capability, media, registration and video events. They update the shared
 * call direction, cause, flags and last command, then forward to the single listener, to
 * StatusNotification and to setAlarm. addSignlingEventListener must run before any callback that
 * uses _event, since _event is dereferenced without a null check.
 */
package com.selsalin.avapi.support;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.gui.component.VideoFragment;
import com.selsalin.vedo.core.event.SelsalinSignalingEvent;
import com.selsalin.vedo.core.event.SelsalinSignalingEventListener;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;
import com.quanenix.sec.support.StatusNotification;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SelsalinSignaling
{
	/**
	 * Call direction kept in _call_type; an OUTALERTING command also sets INCOMING, with _call_sim
	 * marking it as simulated.
	 */
	public enum selsalinDirectionType { NO_CALL, INCOMING, OUTGOING }
	
	public static final int CALLTYPE_VIP = 1;
	public static final int CALLTYPE_NORMAL = 192;
	public static final int CALLTYPE_INTERCOM = 128;
	public static final int CALLTYPE_TVCC = 64;
	public static final int CALLTYPE_CFP = 208;
	public static final int CALLTYPE_TEST = 16;

	/**
	 * Each priority flag is a distinct bit; _flags takes the raw flags from a START command and
	 * returns to CALLFLAG_NOPRIOCALL through resetPriorityFlags.
	 */
	public static final int CALLFLAG_NOPRIOCALL = 0x00;
	public static final int CALLFLAG_PRIOCALL1 = 0x01;
	public static final int CALLFLAG_PRIOCALL2 = 0x02;
	public static final int CALLFLAG_PRIOCALL3 = 0x04;
	public static final int CALLFLAG_PRIOCALL4 = 0x08;
	
	/**
	 * Capability bits are tested one by one in callbackSelsalinDeviceCapability; for example capab
	 * 13 = 1+4+8 yields AUDIO_DST, VIDEO_DST and VIDEO_SRC.
	 */
	public static final int CAPAB_AUDIO_DST = 1;
	public static final int CAPAB_AUDIO_SRC = 2;
	public static final int CAPAB_VIDEO_DST = 4;
	public static final int CAPAB_VIDEO_SRC = 8;
	public static final int CAPAB_OPENDOOR = 16;

	/**
	 * Command codes are offsets from EV_FAMILY_CMD (START = 0x4001 through OUTALERTING = 0x4009);
	 * the bare base value means "no command pending" in readLastCmdReceived.
	 */
	public static final int EV_FAMILY_CMD = 0x4000;
	public static final int SIGNALING_SELSALIN_CMD_START = 	EV_FAMILY_CMD + 0x1;
	public static final int SIGNALING_SELSALIN_CMD_CAPAB_REP = 	EV_FAMILY_CMD + 0x2;
	public static final int SIGNALING_SELSALIN_CMD_RELEASE	=	EV_FAMILY_CMD + 0x3;
	public static final int SIGNALING_SELSALIN_CMD_ALERTING	=	EV_FAMILY_CMD + 0x4;
	public static final int SIGNALING_SELSALIN_CMD_CONNECT	=	EV_FAMILY_CMD + 0x5;
	public static final int SIGNALING_SELSALIN_CMD_MEDIAREQ	=	EV_FAMILY_CMD + 0x6;
	public static final int SIGNALING_SELSALIN_CMD_OPENDOOR	=	EV_FAMILY_CMD + 0x7;
	public static final int SIGNALING_SELSALIN_CMD_DOORSTATUS=	EV_FAMILY_CMD + 0x8;
	public static final int SIGNALING_SELSALIN_CMD_OUTALERTING = EV_FAMILY_CMD + 0x9;

	public static final int CAUSE_MALFORMED_MSG = 0x5E;
	public static final int CAUSE_INTERNAL_ERROR = 0x71;
	
	/**
	 * _cause holds CAUSE_NORMAL except after a RELEASE command or an explicit setCallEndCause, and
	 * isCallEndCausedBy compares against these values.
	 */
	public static final int CAUSE_NORMAL = 0x00;
	public static final int CAUSE_USER_BUSY = 0x08;
	public static final int CAUSE_NONSEL = 0x0A;
	public static final int CAUSE_REJECTED = 0x0D;
	public static final int CAUSE_DIVERTED = 0x17;
	public static final int CAUSE_NO_USER = 0x19;
	public static final int CAUSE_NO_DEVICE = 0x1A;
	public static final int CAUSE_SYSTEM_BUSY = 0x1B;
	public static final int CAUSE_CALL_UNSUPPORTED = 0x41;
	public static final int CAUSE_CALL_CLOSED = 0x81;
	public static final int CAUSE_FAILURE = 0x7F;
	
	public static final char ROLE_BROWSER = 'B';
	public static final char ROLE_RTSP = 'R';
	public static final char ROLE_CAMERA = 'C'; 
	public static final char ROLE_PORTER = 'P'; 
	public static final char ROLE_IO = 'G'; 
	public static final char ROLE_CFP = 'F'; 
	public static final char ROLE_INTUNIT = 'I'; 
	public static final char ROLE_OPENDOOR = 'O'; 
	public static final char ROLE_VIDOUT = 'V'; 
	public static final char ROLE_CPS = 'S'; 
	public static final char ROLE_UNKNOWN = '?'; 

	/**
	 * Codes passed to answerSelsalinIncomingCall; answerCall sends 16 for an incoming call and 20
	 * for an outgoing one.
	 */
	public static final int OUTGOING_CALL_ANSWER = 20;
	public static final int INCOMING_CALL_ANSWER = 16;
	public static final int INCOMING_CALL_REFUSE = 17;
	public static final int INCOMING_CALL_OPENDOOR_MAIN = 18;
	public static final int INCOMING_CALL_OPENDOOR_SEC = 19;

	public static final int DOORSTATUS_CLOSE = 0;
	public static final int DOORSTATUS_OPEN = 1;
	
	
	/**
	 * Registration codes matched in callbackSignalingStatus; any other value, such as 6, falls to
	 * the default branch and is only logged.
	 */
	public static final int REGISTRATION_STATUS_OK = 0;
	public static final int REGISTRATION_STATUS_UNKNOWN = 1;
	public static final int REGISTRATION_STATUS_NOTFORUS = 2;
	public static final int REGISTRATION_STATUS_IDNOTMATCH = 3;
	public static final int REGISTRATION_STATUS_GENERICERR = 4;
	public static final int REGISTRATION_STATUS_TIMEOUT = 5;
	public static final int REGISTRATION_STATUS_ABORTED = 100;

	
	/**
	 * READY after construction, LOWPOWER while the native loop runs, ERROR when registration
	 * fails, STOPPED after stopSignalingLoop.
	 */
	private enum selsalinSignalingState {
		NOT_INIT, READY, ERROR, LOWPOWER, STOPPED
	};

	/**
	 * Static, so it is shared by every instance; it is set while a low-power task is inside its
	 * setup or loop, and cleared when registration fails or the loop returns.
	 */
	private static boolean mono_task_started = false;
	
	private selsalinSignalingState _state = selsalinSignalingState.NOT_INIT;
	private int _flags = CALLFLAG_NOPRIOCALL;
	private int _cause = CAUSE_NORMAL;
	/**
	 * Last command seen by callbackSelsalinCallCmd; readLastCmdReceived hands it out once and
	 * resets it to EV_FAMILY_CMD.
	 */
	private int _cmdtype = EV_FAMILY_CMD;
	/**
	 * Non-null while a low-power task is scheduled or running; startSignalingLoop uses this as its
	 * guard against starting a second one.
	 */
	private Timer t_lowpower = null;
	public AddressBookElement elementBascula = null;
	public boolean fastVideoSwitch = false;
	/**
	 * The single listener, null until addSignlingEventListener is called; several callbacks call
	 * it without checking.
	 */
	private SelsalinSignalingEvent _event = null;
	private int peer_capability = 0;
	/**
	 * True only between an OUTALERTING command on a call that was not already incoming and the
	 * next START or RELEASE.
	 */
	private boolean _call_sim = false;
	
	private selsalinDirectionType _call_type = selsalinDirectionType.NO_CALL;
			
	/**
	 * Native libraries are loaded here, before the state becomes READY, so native methods can only
	 * be called once an instance exists.
	 */
	public SelsalinSignaling()
	{
		Log.i(AppSecGlobals.TAG_SIGNALING, "Signaling instance created");
		AppSecGlobals.LoadNativeLibraries();
		_state = selsalinSignalingState.READY;
	}
	
	/**
	 * Returns false and sets the red status when no local IP is available. Otherwise it takes the
	 * Wi-Fi lock, passes the local IP and netmask to native init or renew, and queues a ping. It
	 * then returns true whatever the native call did.
	 */
	private boolean renewRegistration(String vipAddress, String subAddress, boolean direct_call)
	{
		Log.i(AppSecGlobals.TAG_SIGNALING, "Signaling renew registration [" + AppSecUtils.formatTime(System.currentTimeMillis()) + "]");
		String ip = ConnectivityInfo.getLocalIpAddress();
		if (ip == null)
		{
			StatusNotification.changeStatusNotification(StatusNotification.Selsalin_status.RED_STATE);
			
			return false;
		}
		else {
			
			AppSecEngine.getInstance().acquireWifiLock();
			// direct_call selects full native initialization; false only renews an existing
			// registration.
			if (direct_call == true) {
				nativeInitSelsalinSignaling(vipAddress, subAddress,ConnectivityInfo.getLocalIpAddress(),ConnectivityInfo.getLocalNetmaskAddress());
				
			} else {
				nativeRenewSelsalinRegistration(vipAddress, subAddress,ConnectivityInfo.getLocalIpAddress(),ConnectivityInfo.getLocalNetmaskAddress());
			}
			
			// send ping
			
			Timer nettask = new Timer();
			// The ping gets its own Timer with zero delay, so it runs on that timer's thread
			// rather than blocking the caller.
			nettask.schedule(new UdpPacketSender(nettask), 0);
			
			Log.i(AppSecGlobals.TAG_BG, "[PWM] Sent Ping to register again to Master");
		}
		
		return true;
	}
	
	/**
	 * One-shot task that keeps the registration addresses given to startSignalingLoop and uses
	 * them when it runs.
	 */
	private class SelsalinLowPowerTask extends TimerTask
	{
		private String _first_vipAddress = null;
		private String _first_subAddress = null;

		public SelsalinLowPowerTask(String vipAddress, String subAddress)
		{
			super();
			Log.i(AppSecGlobals.TAG_SIGNALING, "[PWM] CREATE LOWPOWER TASK...");

			// salva indirizzi di registrazione
			_first_vipAddress = vipAddress;
			_first_subAddress = subAddress;
		}

		@Override
		public void run()
		{
			Log.i(AppSecGlobals.TAG_SIGNALING, "[PWM] START LOWPOWER TASK...");
			// t_lowpower runs only this task: cancelled now, its thread ends when the task returns.
			t_lowpower.cancel();

			// Returns early if another task is already inside the loop. t_lowpower is left as it
			// is, so it is not cleared by this path.
			if (mono_task_started == true)
			{
				Log.i(AppSecGlobals.TAG_SIGNALING, "[PWM] LowPowerTask already started");
				return;
			}

			mono_task_started = true;
			// The external storage root is passed to native dumpDir with a trailing slash
			// appended.
			File sdCard = Environment.getExternalStorageDirectory();
			dumpDir(sdCard.getAbsolutePath() + "/");

			Log.d(AppSecGlobals.TAG_SIGNALING, "[PWM] nativeInitSignalingItf() in LOWPOWER LOOP...");			
			// The native interface is initialized before registration, because renewRegistration
			// with true goes straight to nativeInitSelsalinSignaling.
			nativeInitSelsalinSignalingItf();
			
			
			// Passing true makes renewRegistration call nativeInitSelsalinSignaling instead of the
			// renew call. On failure, t_lowpower and the flag are cleared so startSignalingLoop
			// can schedule a new task.
			if (renewRegistration(_first_vipAddress, _first_subAddress,true) == false)
			{
				Log.w(AppSecGlobals.TAG_SIGNALING, "[PWM] Registration failed!");
				_state = selsalinSignalingState.ERROR;
				t_lowpower = null;
				mono_task_started = false;
				return;
			}

			// LOWPOWER is set only after registration succeeds, and stopSignalingLoop calls the
			// native stop only in this state.
			_state = selsalinSignalingState.LOWPOWER;

			// Send PING
			Timer nettask = new Timer();
			nettask.schedule(new UdpPacketSender(nettask), 0);
			Log.i(AppSecGlobals.TAG_BG, "[PWM] Send Ping entering in LP");
			
			// Lancia il loop
			Log.i(AppSecGlobals.TAG_SIGNALING, "[PWM] --> About to START LOWPOWER LOOP...");
			// Runs the native loop on this timer thread; the cleanup below runs only once this
			// call returns.
			stackSelsalinLoopStart();
			Log.i(AppSecGlobals.TAG_SIGNALING, "[PWM] <-- LOWPOWER LOOP STOPPED!");

			// Clearing both markers lets a later startSignalingLoop schedule a fresh task.
			t_lowpower = null;
			mono_task_started = false;
			
			Log.i(AppSecGlobals.TAG_BG, "[BG] Exiting from LP loop");
		}
	}

	/**
	 * Schedules the low-power task after 50 ms. If t_lowpower is still set, the call only logs a
	 * warning, and the new addresses are ignored.
	 */
	public void startSignalingLoop(String vipAddress, String subAddress)
	{
		Log.i(AppSecGlobals.TAG_SIGNALING, "[PWM] SignalingLoop started (" + vipAddress + "/" + subAddress + ") [" + AppSecUtils.formatTime(System.currentTimeMillis()) + "]");

		if (t_lowpower == null)
		{
			Log.i(AppSecGlobals.TAG_SIGNALING, "[PWM] Start timer for LowPower");
			t_lowpower = new Timer();
			t_lowpower.schedule(new SelsalinLowPowerTask(vipAddress, subAddress), 50);	// 50msec
		}
		else
		{
			Log.w(AppSecGlobals.TAG_SIGNALING, "[PWM] LowPower loop already started!");
		}
	}

	/**
	 * The native loop is stopped only from LOWPOWER; from any state the state becomes STOPPED.
	 * t_lowpower is not touched here; the running task clears it once its loop returns.
	 */
	public void stopSignalingLoop()
	{
		Log.i(AppSecGlobals.TAG_SIGNALING, "[PWM] Signaling Loop stopped (state:" + _state + ")");

		switch (_state)
		{
		case LOWPOWER:
			Log.i(AppSecGlobals.TAG_SIGNALING, "[PWM] Stopping lowpower loop");
			stackSelsalinLoopStop();
			break;
		}

		_state = selsalinSignalingState.STOPPED;
	}
	
	/**
	 * The status goes to StatusNotification before the switch, so every value, including unknown
	 * ones, reaches the notification; the switch only logs.
	 */
	public void callbackSignalingStatus(int out_regstate,String statusMessage)
	{
		Log.d(AppSecGlobals.TAG_SIGNALING, "REGISTRATION STATUS:" + out_regstate + " [" + AppSecUtils.formatTime(System.currentTimeMillis()) + "]");			
		StatusNotification.onChangeSelsalinRegistrationStatus(AppSecEngine.getCurrentCtx(), out_regstate,statusMessage);				
		switch (out_regstate) {
		case REGISTRATION_STATUS_OK:
			Log.i(AppSecGlobals.TAG_SIGNALING, "REGISTRATION STATUS: REGISTRATION_STATUS_OK");
			break;
		case REGISTRATION_STATUS_UNKNOWN:
			Log.i(AppSecGlobals.TAG_SIGNALING, "REGISTRATION STATUS: REGISTRATION_STATUS_UNKNOWN");
			break;
		case REGISTRATION_STATUS_NOTFORUS:
			Log.i(AppSecGlobals.TAG_SIGNALING, "REGISTRATION STATUS: REGISTRATION_STATUS_NOTFORUS");
			break;
		case REGISTRATION_STATUS_IDNOTMATCH:
			Log.i(AppSecGlobals.TAG_SIGNALING, "REGISTRATION STATUS: REGISTRATION_STATUS_IDNOTMATCH");
			break;
		case REGISTRATION_STATUS_GENERICERR:
			Log.i(AppSecGlobals.TAG_SIGNALING, "REGISTRATION STATUS: REGISTRATION_STATUS_GENERICERR");
			break;		
		case REGISTRATION_STATUS_TIMEOUT:
			Log.i(AppSecGlobals.TAG_SIGNALING, "REGISTRATION STATUS: REGISTRATION_STATUS_TIMEOUT");
			break;
		
		case REGISTRATION_STATUS_ABORTED:
			Log.i(AppSecGlobals.TAG_SIGNALING, "REGISTRATION STATUS: REGISTRATION_STATUS_ABORTED");
			
			break;
		default:	
			Log.i(AppSecGlobals.TAG_SIGNALING, "REGISTRATION STATUS UNKNOWN:" + out_regstate);
			break;
		}
	}

	public void callbackDoorStatus(int status, String vipaddr)
	{
		
	}
	
	/**
	 * The listener's capabilities are reset first and then rebuilt from each set bit; for example
	 * capab 18 = 16+2 adds AUDIO_SRC and OPENDOOR. The raw value is kept in peer_capability until
	 * a RELEASE clears it.
	 */
	public void callbackSelsalinDeviceCapability(char device_type,
			int capab, String in_vipaddr)
	{
		Log.i(AppSecGlobals.TAG_SIGNALING, "DEVICE CAPABILITY called:"+ device_type +  " capability:"+ capab + " vipaddr:" + in_vipaddr);
		
		_event.resetCapability();
		peer_capability = capab;

		if((capab & CAPAB_AUDIO_DST) > 0) { 
			Log.i(AppSecGlobals.TAG_SIGNALING, "CAPABILITY: CAPAB_AUDIO_DST");
			_event.addCurrentCapability(CAPAB_AUDIO_DST);
		}
		if((capab & CAPAB_AUDIO_SRC) > 0) {
			Log.i(AppSecGlobals.TAG_SIGNALING, "CAPABILITY: CAPAB_AUDIO_SRC");
			_event.addCurrentCapability(CAPAB_AUDIO_SRC);
		}
		if((capab & CAPAB_VIDEO_DST) > 0) {
			Log.i(AppSecGlobals.TAG_SIGNALING, "CAPABILITY: CAPAB_VIDEO_DST");
			_event.addCurrentCapability(CAPAB_VIDEO_DST);
		}
		
		if((capab & CAPAB_VIDEO_SRC) > 0) {
			Log.i(AppSecGlobals.TAG_SIGNALING, "CAPABILITY: CAPAB_VIDEO_SRC");		
			_event.addCurrentCapability(CAPAB_VIDEO_SRC);
		}
		
		if((capab & CAPAB_OPENDOOR) > 0) {
			Log.i(AppSecGlobals.TAG_SIGNALING, "CAPABILITY: CAPAB_OPENDOOR");		
			_event.addCurrentCapability(CAPAB_OPENDOOR);
		}
	}
	
	public void callbackSelsalinMediaReq(int start_tx,String ipaddr, int udp_port)
	{
		Log.i(AppSecGlobals.TAG_SIGNALING, "MEDIAREQ called:"+ start_tx +  " ip:"+ ipaddr + " port:" + udp_port);
		// Peer address and port are stored before start_tx is checked, so a stop message also
		// overwrites them. The short cast turns ports above 32767 negative; for example 40000
		// becomes -25536.
		VideoFragment.peer_ip = ipaddr;
		VideoFragment.peer_udp = (short) udp_port;
		
		if (start_tx == 0)
			Log.i(AppSecGlobals.TAG_SIGNALING, "STOP message received.");
		else {
			// A media request reaches the listener only for an incoming call; on an outgoing call
			// answerCall triggers it instead.
			if (_call_type == selsalinDirectionType.INCOMING)
				_event.mediaRequestReceived();
			else
				Log.i(AppSecGlobals.TAG_SIGNALING, "Leave fonica in standby...");
		}
	}
	
	/**
	 * Updates call state for each command first, then notifies the listener, so the listener sees
	 * the new direction and cause. Finally it records the command for readLastCmdReceived.
	 */
	public void callbackSelsalinCallCmd(int cmdtype, char device_type,
			int flags, String in_vipaddr, int subaddr, int cause)
	{
		Log.d(AppSecGlobals.TAG_SIGNALING, "CALL CMD called:"+ cmdtype + " device_type:" + device_type + " flags:" + flags +" vipaddr:"+ in_vipaddr + " subaddr:" + subaddr + " cause:"+  cause + " ["+ AppSecUtils.formatTime(System.currentTimeMillis()) + "]");
		switch (cmdtype) {
		case SIGNALING_SELSALIN_CMD_START:
			Log.i(AppSecGlobals.TAG_SIGNALING, "CALL CMD START");
			// subaddr is cast to char before being turned into a string, so 65 arrives as "A", not
			// "65".
			_event.vipAddressReceived(in_vipaddr, (char)subaddr + "");
			_call_type = selsalinDirectionType.INCOMING;
			_call_sim = false;
			_flags = flags;
			_cause = CAUSE_NORMAL;
			break;
		
		// RELEASE keeps the peer's cause and clears capability, direction and the simulation flag;
		// _flags is left untouched.
		case SIGNALING_SELSALIN_CMD_RELEASE:
			Log.i(AppSecGlobals.TAG_SIGNALING, "CALL CMD RELEASE");
			_cause = cause;
			peer_capability = 0;
			_call_type = selsalinDirectionType.NO_CALL;
			_call_sim = false;			
			break;
			
		case SIGNALING_SELSALIN_CMD_ALERTING:
			Log.i(AppSecGlobals.TAG_SIGNALING, "CALL CMD ALERTING");
			_cause = CAUSE_NORMAL;
			if (_call_type == selsalinDirectionType.INCOMING)
			{
				setAlarm(AppSecGlobals.appContext, AppSecGlobals.ALARM_CALL_INCOMING);
			}
			break;
		
		case SIGNALING_SELSALIN_CMD_CONNECT:
			Log.i(AppSecGlobals.TAG_SIGNALING, "CALL CMD CONNECT");
			_cause = CAUSE_NORMAL;
			
			// CONNECT on a call that is not incoming marks it outgoing, including when no call was
			// active (NO_CALL).
			if (_call_type != selsalinDirectionType.INCOMING)
			{
				_call_type = selsalinDirectionType.OUTGOING;
				setAlarm(AppSecGlobals.appContext,AppSecGlobals.ALARM_CALL_OUTGOING_PEXT);
			}
			break;
			
		case SIGNALING_SELSALIN_CMD_OUTALERTING:
			Log.i(AppSecGlobals.TAG_SIGNALING, "CALL CMD OUT ALERTING");
			_cause = CAUSE_NORMAL;
			// OUTALERTING on a call that is not incoming sets INCOMING with _call_sim true, so
			// answerCall sends the incoming answer code for it.
			if (_call_type != selsalinDirectionType.INCOMING)
			{
				_call_sim = true;
				_call_type = selsalinDirectionType.INCOMING; // may be we need a new type called SIMULATION or MANAGER
				setAlarm(AppSecGlobals.appContext,AppSecGlobals.ALARM_CALL_OUTGOING);
			}
		
			break;
			
		default:
			Log.i(AppSecGlobals.TAG_SIGNALING, "CALL CMD UNKNOWN:" + cmdtype);
			break;
		
		}
		// Every command, unknown ones included, reaches the listener.
		_event.messageReceived(cmdtype);
		_cmdtype = cmdtype;
	}

	public void callbackSelsalinSignalingIDLE()
	{
		Log.i(AppSecGlobals.TAG_SIGNALING, "[PWM] callbackSignalingIDLE ["+ AppSecUtils.formatTime(System.currentTimeMillis()) +"]!");
		// Only the direction is reset; cause, flags and _call_sim keep their values.
		_call_type = selsalinDirectionType.NO_CALL;
	}

	public void callbackSelsalinSignalingACTIVATE()
	{
		Log.i(AppSecGlobals.TAG_SIGNALING, "[PWM] callbackSignalingACTIVATE ["+ AppSecUtils.formatTime(System.currentTimeMillis()) +"]!");
	}

	public void callbackSelsalinSignalingAWAKE()
	{
		Log.i(AppSecGlobals.TAG_SIGNALING, "[PWM] callbackSignalingAWAKE ["+ AppSecUtils.formatTime(System.currentTimeMillis()) +"]!");
	}

	public native void stackSelsalinLoopStart();
	public native void stackSelsalinLoopStop();
	public native void answerSelsalinIncomingCall(int answerCode);
	public native void cspLoopSelsalinSignaling();
	public native void callLoopSelsalinSignaling();
	public native void nativeSelsalinSignalingRecordingHostId(int hostId);		
	public native void nativeInitSelsalinSignalingItf();
	public native void nativeSelsalinSignalingSetOutput(String subaddress, int output, int status);
	public native void nativeInitSelsalinSignaling(String vipaddress, String subaddress, String localip, String netmask);       
	public native void nativeRenewSelsalinRegistration(String vipaddress, String subaddress, String localip, String netmask);	
	public native void nativeSelsalinSignalingSetOpendoor(String vipAddress,int doorid);
	public native void nativeSelsalinSignalingCallOutgoing(String vipaddress,int peer_capability, int hostId,int flags);
	public native int nativeSelsalinSignalingCallOutgoingWithoutCRP(String vipaddress,int peer_capability, int hostId,int flags,String in_vipaddress,int cid, int cid_capability, int dest_subaddr,boolean emergency_call);
	public native void onCallSelsalinAction(int actionid, String vipaddress, int destsub, String caller_vip); 
	public native void nativeInitAec(boolean aecEnable);	
	public native void nativeRequestVideoPreview();
	
	public native int nativeVideoLoopStart(String ip, int port, int videoType, int fps);
	public native int nativeVideoLoopStartRtsp(String rtspUrl, boolean inputRtsp,int outputRtp);
	public native void nativeVideoLoopStop();	
	public native void dumpDir(String dir);
	public enum VideoType{ MPEG4_TYPE,MJPEG_TYPE};
	
	public native int nativeIsRtspInStableState();

	/**
	 * Replaces any earlier listener; only one is kept.
	 */
	public void addSignlingEventListener(SelsalinSignalingEventListener listener)
	{
		_event = listener;
	}
	
	public boolean isCallEndCausedBy(int cause_like)
	{
		return _cause == cause_like;
	}

	public void setCallEndCause(int value)
	{
		 _cause = value;
	}
	
	/**
	 * Sends the answer code that matches the direction; with NO_CALL nothing is sent. For outgoing
	 * calls the listener's media request is triggered here.
	 */
	public void answerCall() {
		if (_call_type == selsalinDirectionType.INCOMING) {
			Log.i(AppSecGlobals.TAG_SIGNALING, "Answer call sending singaling messages");
			answerSelsalinIncomingCall(INCOMING_CALL_ANSWER);
		}
		else if (_call_type == selsalinDirectionType.OUTGOING) {
			Log.i(AppSecGlobals.TAG_SIGNALING, "Activate fonica (in & out)");		
			answerSelsalinIncomingCall(OUTGOING_CALL_ANSWER);
			_event.mediaRequestReceived();
		}
	}
	
	public void setPriorityFlags(int flags) { _flags = flags; }
	public int getPriorityFlags() { return _flags; }
	public void resetPriorityFlags() { _flags = CALLFLAG_NOPRIOCALL; }
	
	public void setCallType(selsalinDirectionType type) {
		_call_type = type;
	}

	public selsalinDirectionType getCallType()
	{
		return _call_type;
	}
	
	public boolean getCallSimulation() {
		return _call_sim;
	}
	
	/**
	 * Read-and-clear: a second call returns EV_FAMILY_CMD until another command arrives.
	 */
	public int readLastCmdReceived() {
		int tmp = _cmdtype;
		_cmdtype = EV_FAMILY_CMD;
		return tmp;
	}
	
	/**
	 * On tablets the alarm string is passed on unchanged. Otherwise only the two recording alarms
	 * and the two outgoing-call alarms are mapped to handler messages, and the outgoing ones only
	 * while the current context is AppSecUIMain. Any other alarm, such as ALARM_CALL_INCOMING, is
	 * dropped on non-tablet devices.
	 */
	public void setAlarm(Context context, String stringAlarm)
	{	
		Log.i(AppSecGlobals.TAG_SIGNALING, "[SIGNALING] Sending message to alarm...");
			
		if (AppSecEngine.getInstance().getIsTabletDevice())
		{
			AppSecUtils.sendEventToApp(context, stringAlarm);
		}
		else
		{
			if(stringAlarm.equals(AppSecGlobals.ALARM_GET_VIDEO_REC)) {
				AppSecEngine.sendMessageToHandler("ALARM_CALL_VIDEO_REC");
			} else if (stringAlarm.equals(AppSecGlobals.ALARM_STOP_VIDEO_REC)) {
				AppSecEngine.sendMessageToHandler("ALARM_CALL_STOP_VIDEO_REC");				
			} else if ((stringAlarm.equals(AppSecGlobals.ALARM_CALL_OUTGOING_PEXT) ||
						stringAlarm.equals(AppSecGlobals.ALARM_CALL_OUTGOING)) && 
					(AppSecEngine.getCurrentCtx() instanceof AppSecUIMain)){
			
				if (stringAlarm.equals(AppSecGlobals.ALARM_CALL_OUTGOING_PEXT) ){
					AppSecEngine.sendMessageToHandler("ALARM_CALL_OUTGOING_PEXT");
				} else if (stringAlarm.equals(AppSecGlobals.ALARM_CALL_OUTGOING)) {
					AppSecEngine.sendMessageToHandler("ALARM_CALL_OUTGOING_INTER");
				}
			}
		}
		
	}

	/**
	 * A null address is ignored and a null sub-address becomes an empty string before the listener
	 * is told.
	 */
	public void sendVipAddress(String out_vipaddr, String out_subaddr) {
		if (out_vipaddr != null) {
			String out_sub = "";
			if (out_subaddr != null)
				out_sub = out_subaddr;
		
			_event.vipAddressReceived(out_vipaddr, out_sub);
		}
	}

	/**
	 * The peer sub-address picks codec and frame rate: up to 4 gives MPEG4 at 25 fps, above 4
	 * gives MJPEG at 12 fps; for example "7" gives MJPEG at 12.
	 */
	public void callbackStartVideoRx(String ipaddr, int udpport) {
		Log.i(AppSecGlobals.TAG_SIGNALING, "callbackStartVideoRx:" + ipaddr + "/" + udpport);


		setAlarm(AppSecGlobals.appContext,AppSecGlobals.ALARM_ENABLE_VIDEO);
		
		int sub = 0;
		// A null or non-numeric sub-address throws, which is swallowed, leaving sub at 0, so MPEG4
		// at 25 fps is used.
		try{sub=Integer.valueOf(AppSecEngine.getInstance().getPeerVipSubAddress());}catch(Exception e){}
				
		nativeVideoLoopStart(ipaddr, udpport, (sub<=4) ? VideoType.MPEG4_TYPE.ordinal() : VideoType.MJPEG_TYPE.ordinal(), (sub<=4) ? 25 : 12);
	}

}

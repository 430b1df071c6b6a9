/*
 * Runs as a foreground Android service that owns one Handler and drives the app's timed work
 * through it: expiry checks on queued notifications, keepalive polling while the user is logged
 * in, device login with timed retries, IP and hostname refresh, and ringtone playback. Static
 * methods reach the live instance through _service and do nothing when it is null, so they act
 * only between onCreate and onDestroy. Messages are dispatched by which key their Bundle holds;
 * the what ids only let pending messages be cancelled with removeMessages. onCreate sets up
 * receivers, locks and the foreground notification, and onDestroy tears them down and ends the
 * process.
 */
package com.quanenix.sec;

import static com.quanenix.sec.MainApplication.APPLICATION_TYPE;
import static com.quanenix.sec.remotecom.RemoteComDataBase.NOTIF;
import static com.quanenix.sec.remotecom.RemoteComDataBase.TOKEN;
import static com.quanenix.sec.support.AppSecGlobals.APP_NAME;
import static com.quanenix.sec.support.AppSecGlobals.TAG;
import static com.quanenix.sec.support.AppSecGlobals.TAG_NETWORK;
import static com.quanenix.sec.support.AppSecGlobals.TAG_SERVICE;
import static com.quanenix.sec.support.AppSecGlobals.VENDOR_NAME;
import static com.quanenix.sec.support.AppSecGlobals.isNativeLibrariesLoaded;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.selsalin.avapi.support.DemoRenderer;
import com.selsalin.avapi.support.TimerManager;
import com.selsalin.ui.event.NetTaskAnswer;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.R;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComHandler;
import com.quanenix.sec.remotecom.packets.RemoteComLogin;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.quanenix.sec.remotecom.packets.RemoteComRTParams;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;
import com.quanenix.sec.support.InternetReceiver;
import com.quanenix.sec.support.ScreenReceiver;
import com.quanenix.sec.support.StatusNotification;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

public class AppSecService extends Service 
						   implements NetTaskAnswer {
	 
	/**
	 * Set in onCreate and cleared in onDestroy; read by isServiceRunning.
	 */
	private static boolean isRunning = false;
	
	/**
	 * The live instance used by every static helper; null before onCreate and after onDestroy.
	 */
	private static AppSecService _service = null; 
	
	/**
	 * Kept so onDestroy can unregister the same receiver object.
	 */
	private ScreenReceiver mReceiver = null;
	
	/** keep alive **/
	private final static String KEEPALIVE_EVENT = "KEEPALIVE_EVENT";
	/**
	 * Message what values, one per timer kind; removeMessages drops every pending message with
	 * that what, so each kind can be cancelled on its own.
	 */
	private final static int KEEPALIVE_EVENT_ID = 1000;
	private final static String DEV_LOGIN_ACTION = "DEV_LOGIN_ACTION";
	private final static int DEV_LOGIN_ACTION_ID = 3001;
	private final static String CHECK_IP_ACTION = "CHECK_IP_ACTION";
	private final static int CHECK_IP_ACTION_ID = 3002;
	
	private final static String DEVLOGIN_RETRY_ACTION = "DEVLOGIN_RETRY_ACTION";
	private final static int DEVLOGIN_RETRY_ACTION_ID = 3003;
	
	/**
	 * Each flag is set false when a request goes out and read by the next timer tick; true here
	 * means no request is outstanding at startup.
	 */
	public static boolean server_devlogin_answered = true;
	public static boolean server_keepalive_answered = true;
	
	/**
	 * Each holds the what of the last scheduled message of its kind; 0 means none was scheduled
	 * yet, which the > 0 checks before removeMessages rely on.
	 */
	private int next_devlogin_event = 0;
	private int next_checkip_event = 0;
	
	private int next_devlogin_retry_event = 0;
	
	/**
	 * Login sends left before onAnswerReceived restarts the remote link instead; each unanswered
	 * retry tick takes one off.
	 */
	private int devlogin_attempt = MAX_DEVLOGIN_ATTEMPT;
	
	/** check notification **/
	private final static String CHECK_NOTIFICATION_EVENT = "CHECK_NOTIFICATION_EVENT";
	private final static int CHECK_NOTIFICATION_EVENT_ID = 2000;
	
	private final static String CHECK_HOSTNAME_ACTION = "CHECK_HOSTNAME_ACTION";
	
	/** sounds **/
	public final static String START_SOUND_EVENT = "START_SOUND_EVENT";
	public final static String STOP_SOUND_EVENT = "STOP_SOUND_EVENT";
	public	static String SOUND_IN_LOOP = "com.selsalin.vedo.core.SOUND_IN_LOOP";	
	public	static String NEED_VIBRATION = "com.selsalin.vedo.core.NEED_VIBRATION";
	
	private int next_notif_check_event	= 0;
	private int next_keepalive_event 	= 0;
	
	/**
	 * Keepalive ticks still tolerated without an answer; refilled to 4 whenever an answer has
	 * arrived.
	 */
	private int keepalive_attempt = MAX_KEEPALIVE_ATTEMPT;
	private int ip_app_refresh_counter = MAX_APP_REFRESH_COUNTER;
	
	private static final int MAX_APP_REFRESH_COUNTER = 3;
	private static final int MAX_KEEPALIVE_ATTEMPT = 4;
	private static final int MAX_DEVLOGIN_ATTEMPT = 3;
	
	/** values in milliseconds **/
	public final static int NOTIFICATION_CHECK_TICK = 1000;
	public final static int KEEPALIVE_TIMEOUT 		= 5000;	// 5 seconds
	public final static int DEVLOGIN_TIMEOUT 		= 600000;	// 10 minutes 
	public final static int DEVLOGIN_RETRY_TIMEOUT 	= 5000;	// 5 seconds
	public final static int CHECK_HOSTNAME_TICK 	= 1000;	// 1 second
	
	/**
	 * Built during construction, so it uses the Looper of the thread that creates the service, the
	 * main thread on Android; all timer and sound messages therefore run there one at a time.
	 */
	private Handler periodic_handler = new MyHandler();
    
    @Override
	public IBinder onBind(Intent intent) 
    {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() 
    {
		super.onCreate();
        Log.i(TAG_SERVICE, VENDOR_NAME + " Service Started");
        
        isRunning = true;
        
        AppSecGlobals.setGlobalsBasedOnAppType();
        
		// The engine context is only filled in when empty, so one already set by an activity is
		// kept.
		if (AppSecEngine.getCurrentCtx() == null)
			AppSecEngine.setCurrentCtx(this);
		
		AppSecGlobals.appContext = getApplicationContext();
		_service = this; 

		AppSecGlobals.needFirstReload = true;
		AppSecEngine.getInstance().setIsTabletDevice(AppSecUtils.isTabletDevice(this));
        
        //register Screen/Wifi Receiver        
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
 
        // Screen on and off broadcasts are delivered only to receivers registered at runtime, so
        // this one lives exactly as long as the service and is unregistered in onDestroy.
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);
        
        //set screen flag
		ScreenReceiver.wasScreenOn = AppSecUtils.isScreenOn(this);
		
		Log.d(TAG_SERVICE, "[BG] At startup screen is: " + ScreenReceiver.wasScreenOn);
		
		// The InternetReceiver component is enabled here and disabled again in onDestroy, so it
		// gets broadcasts only while the service exists; DONT_KILL_APP keeps the process alive
		// across the change.
		final PackageManager pm = AppSecGlobals.appContext.getPackageManager();
		final ComponentName wreceiver = new ComponentName(AppSecGlobals.appContext, InternetReceiver.class);
		pm.setComponentEnabledSetting(wreceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		
		// A failure to take the Wi-Fi lock is only logged, so the service still reaches the
		// foreground.
		try
		{
			Log.i(TAG_SERVICE, "[BG] HANDLING LOCKs!");
			//handle locks
			AppSecEngine.getInstance().acquireWifiLock();
		}
	
		catch(Exception e)
		{
			Log.e(TAG_SERVICE, "[BG] SOMETHING WENT WRONG DURING LOCK ACQUISITION! ErrorMessage:" + e.getMessage());
			e.printStackTrace();
		}
		
		// Ticker and content text depend on APPLICATION_TYPE; FLAG_NO_CLEAR keeps the user from
		// swiping the notification away, and tapping it opens Splashscreen.
		Notification note = null;
		if (APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO)
			note = new Notification(R.drawable.icon_app, getText(R.string.service_started), System.currentTimeMillis());
		else
			note = new Notification(R.drawable.icon_app, getText(R.string.service_started_elite), System.currentTimeMillis());
    	
		note.flags |= Notification.FLAG_NO_CLEAR;
    	PendingIntent contentIntent = PendingIntent.getActivity(AppSecGlobals.appContext, 0, new Intent(AppSecGlobals.appContext, Splashscreen.class), 0);

    	if (APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO)
    		note = Notification.Builder.recoverBuilder(this, note).setContentTitle(getText(R.string.notif_title)).setContentText(getText(R.string.service_label)).setContentIntent(contentIntent).build();
    	else
    		note = Notification.Builder.recoverBuilder(this, note).setContentTitle(getText(R.string.notif_title)).setContentText(getText(R.string.service_label_elite)).setContentIntent(contentIntent).build();
    	
        // Foreground state keeps the process at high priority while the service runs; the id is
        // the one StatusNotification uses.
        startForeground(StatusNotification.NOTIFICATION_ID, note);

        
        //set initial var -- connection manager
        InternetReceiver.checkNetworkStatus(AppSecGlobals.appContext, true);
        
        // When no activity is in front at creation, the app connection is restarted at once
        // instead of waiting for the UI.
        if (AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext, false) == true)
        {
        	Log.i(TAG_SERVICE, "APP seems in background: reconnecting to the latest central unit");
        	
        	//create new Handler for Socket
			InternetReceiver.startoverAppConnection(true);
        }        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        Log.i(TAG_SERVICE, VENDOR_NAME + " Service Received start id " + startId + ": " + intent);
        
        // START_STICKY asks Android to recreate the service after its process is killed, which
        // runs onCreate again.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        
        isRunning = false;
        
        Log.i(TAG_SERVICE, VENDOR_NAME + " Service Stopped");
        _service = null; 
        
        stopSound();
        
        Log.i(TAG_SERVICE, "[SERVICE] DESTROYING SIGNALING HANDLER AND REMOTE COM");
        // The remote link and signaling handler are stopped before the locks are released and the
        // receivers removed.
        AppSecEngine.getInstance().stopSignalingHandler();
        AppSecEngine.getInstance().destroyRemoteComHandler(true);

        StatusNotification.destroyStatusNotification();
        
        Log.i(TAG_SERVICE, "[BG] HANDLING UNLOCKs!");
        //unlocks
        AppSecEngine.getInstance().releaseWakeLock();
        AppSecEngine.getInstance().releaseWifiLock();
		
		unregisterReceiver(mReceiver);
		
		final PackageManager pm = AppSecGlobals.appContext.getPackageManager();
		final ComponentName wreceiver = new ComponentName(AppSecGlobals.appContext, InternetReceiver.class);
		pm.setComponentEnabledSetting(wreceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        
        Log.i(TAG_SERVICE, "[BG] DEMO RENDERER QUIT!");
        if (isNativeLibrariesLoaded)
        	DemoRenderer.nativeQuitSDL();
        
        AppSecGlobals.stopProxy();
 
		AppSecGlobals.stopProxyBridge();
        
        if (next_notif_check_event > 0)
        	periodic_handler.removeMessages(next_notif_check_event);
        
        if (next_keepalive_event > 0)
        	periodic_handler.removeMessages(next_keepalive_event);

        if (next_devlogin_event > 0)
        	periodic_handler.removeMessages(next_devlogin_event);
        
        if (next_checkip_event > 0)
        	periodic_handler.removeMessages(next_checkip_event);
        
        if (next_devlogin_retry_event > 0)
        	periodic_handler.removeMessages(next_devlogin_retry_event);
                	
        stopForeground(true);
        
        // System.exit ends the whole process, so every static field, including the answered flags
        // and _service, starts fresh on the next launch.
        System.exit(0);
    }    
    
    public static boolean isServiceRunning() 
    {
        // An in-process flag set in onCreate; isSelsalinServiceRunning asks ActivityManager by
        // class name instead.
        return isRunning;
    }

    public static boolean isSelsalinServiceRunning(Context ctx)
    {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        
        // Integer.MAX_VALUE lifts the cap on how many running services are listed, so a match
        // cannot be cut off; the first match returns true.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) 
        {
            if (AppSecService.class.getName().equals(service.service.getClassName())) 
            {
                return true;
            }
        }
        
        return false;
	}
    
    @Override
	public void onAnswerReceived() 
    {
		Log.i(TAG_SERVICE, APP_NAME + " SERVICE: onAnswerReceived");
    	
    	// NetTaskAnswer callback, also called directly by the retry tick and by
    	// scheduleDevLoginRetryTimer. Example: once three retry ticks found no answer,
    	// devlogin_attempt is 0 and this call takes the restart branch even when the link reports
    	// no restart is needed.
    	if (AppSecEngine.getInstance() != null)
    	{
    		if (AppSecEngine.getInstance().remoteComHandlerNeedRestart() != true && devlogin_attempt > 0)
	    	{
				Log.i(TAG_SERVICE, APP_NAME +  " Sending DEV_LOGIN to server");
	    		// server_devlogin_answered goes false so the retry tick 5 seconds later can tell
	    		// whether a reply arrived.
	    		AppSecEngine.getInstance().getRemoteComHandler().sendPacket(new RemoteComLogin(AppSecUtils.toBytesAsShort(UiUnitSettings.getDevicePwd())));
	    		server_devlogin_answered = false;
	    	}
	    	else
	    	{
	    		// what 0 makes this a one-off message that no next_ field tracks, so it cannot be
	    		// cancelled by id.
	    		sendMessageToHandler(0, CHECK_HOSTNAME_ACTION, CHECK_HOSTNAME_TICK);
	    		
	    		Log.i(TAG_SERVICE,APP_NAME + " RESTARTING REMOTE COM handler at login - devlogin_attempt:" + devlogin_attempt);
	    		AppSecEngine.getInstance().createRemoteComHandler(false);		    		
	    	}
    	}
	}
    
    /**
	 * @param delay: delay in millisec (if 0 this is an instant event) 
	 */
    public static int sendMessageToHandler(int what, final String msg_key, long delay)
    {
    	// Returns -1 without sending when no service exists. msg_key goes in with an empty value
    	// because MyHandler looks only at which key is present; the returned what is stored by
    	// callers to cancel the message later.
    	if (_service == null)
    		return -1;
    	
		Message msg = _service.periodic_handler.obtainMessage(what);
		
		Bundle b = new Bundle();
		b.putString(msg_key, "");
		msg.setData(b);
		
		if (delay == 0)
			_service.periodic_handler.sendMessage(msg);
		else
			_service.periodic_handler.sendMessageDelayed(msg, delay);
		
		return msg.what;
    }
    
    public static void soundMessageToHandler(final String msg_key, boolean loop, boolean vib)
    {
    	// Sent with what 0 and no delay; the handler falls back to loop true and vibration false
    	// if those entries are missing.
    	if (_service == null)
    		return;
    	
		Message msg = _service.periodic_handler.obtainMessage();
		
		Bundle b = new Bundle();
		b.putString(msg_key, "");
		b.putBoolean(SOUND_IN_LOOP, loop);
		b.putBoolean(NEED_VIBRATION, vib);
		msg.setData(b);
		
		_service.periodic_handler.sendMessage(msg);		
    }
    
    /**
     * Checks keys in a fixed order and serves only the first one found, so each message carries a
     * single event key.
     */
    private class MyHandler extends Handler
    {       
        @Override
        public void handleMessage(Message msg) 
        {
	    	Bundle bundle = msg.getData();
	    	
	    	// The notification check reschedules itself every second only while NOTIF is
	    	// non-empty; once empty, the chain stops until scheduleNotificationChecker starts it
	    	// again.
	    	if (bundle.containsKey(CHECK_NOTIFICATION_EVENT))
	        {
	        	checkPendingNotification();
	        	
	        	synchronized(NOTIF)
	        	{
		        	if (NOTIF.size() > 0)
		        		next_notif_check_event = sendMessageToHandler(CHECK_NOTIFICATION_EVENT_ID, CHECK_NOTIFICATION_EVENT, NOTIFICATION_CHECK_TICK);
	        	}	    		
	        }

	    	else if (bundle.containsKey(KEEPALIVE_EVENT))
	        {
	        	checkKeepAlive();
	        	
	        	// Keepalive ticks repeat every 5 seconds only in USER_LOGIN; leaving that state
	        	// ends the chain.
	        	if (AppSecEngine.getInstance() != null &&
	    			AppSecEngine.getInstance().isRemoteComHandlerCreated() &&
	        		AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState() == RemoteComHandler.remoteComStates.USER_LOGIN)
	        	{
	        		next_keepalive_event = sendMessageToHandler(KEEPALIVE_EVENT_ID, KEEPALIVE_EVENT, KEEPALIVE_TIMEOUT);	    		
	        	}
	        }

	    	else if (bundle.containsKey(DEV_LOGIN_ACTION))
	        {
	        	// In RED_STATE nothing is rescheduled, so the 10-minute cycle stops until
	        	// scheduleDevLoginTimer runs again; otherwise each cycle restarts the retry timer,
	        	// which resets the attempt count and sends a login at once.
	        	if (StatusNotification._prev_status == StatusNotification.Selsalin_status.RED_STATE)
	        		Log.i(TAG_SERVICE, APP_NAME + " Cannot serve DEV_LOGIN Timeout as app is in RED STATE!");
	        	else
	        	{
	        		scheduleDevLoginRetryTimer();
	        		
	        		next_devlogin_event = sendMessageToHandler(DEV_LOGIN_ACTION_ID, DEV_LOGIN_ACTION, DEVLOGIN_TIMEOUT);
	        	}
	        }
	    	
	    	else if (bundle.containsKey(CHECK_IP_ACTION))
	        {
	        	if (StatusNotification._prev_status == StatusNotification.Selsalin_status.RED_STATE)
	        		Log.i(TAG_SERVICE, APP_NAME + " Cannot serve CHECK_IP Timeout as app is in RED STATE!");
	        	else
	        		checkIp();
	        }
	    	
	    	else if (bundle.containsKey(CHECK_HOSTNAME_ACTION))
	        {
	    		// Clears both resolved addresses and schedules the lookups with a null callback,
	    		// so no login step follows from them.
	    		UiUnitSettings.setResolvedRemoteServer("");
	    		TimerManager.scheduleNetTask(null);
	    		
	    		UiUnitSettings.setResolvedBridgeRemServer("");
	    		TimerManager.scheduleBridgeNetTask(null);
	        }
	    	
	    	else if (bundle.containsKey(DEVLOGIN_RETRY_ACTION))
	        {
	    		// Trace from 3 attempts: a tick still seeing no answer drops the count to 2,
	    		// schedules the next tick in 5 seconds and sends the login again; the same at 1;
	    		// at 0 no tick is scheduled and onAnswerReceived recreates the remote link. An
	    		// answered tick ends the chain.
	    		if (StatusNotification._prev_status == StatusNotification.Selsalin_status.RED_STATE)
	        		Log.i(TAG_SERVICE, APP_NAME + " Cannot serve DEVLOGIN_RETRY_ACTION Timeout as app is in RED STATE!");
	    		else if (server_devlogin_answered == false)
	    		{
	    			devlogin_attempt--;
	    			
	    			Log.w(TAG_SERVICE, APP_NAME + " Server has NOT answered to DEVLOGIN! - devlogin_attempt:" + devlogin_attempt);
	    			
	    			if (devlogin_attempt > 0)
	    				_service.next_devlogin_retry_event = sendMessageToHandler(DEVLOGIN_RETRY_ACTION_ID, DEVLOGIN_RETRY_ACTION, DEVLOGIN_RETRY_TIMEOUT);
	    			
	    			_service.onAnswerReceived();
	    		}
	    		else
	    			Log.i(TAG_SERVICE, APP_NAME + " Server has answered to DEVLOGIN!");
	        }
	    	
	    	else if (bundle.containsKey(START_SOUND_EVENT))
	    	{
	    		boolean loop  = bundle.getBoolean(SOUND_IN_LOOP, true);
	    		boolean vib = bundle.getBoolean(NEED_VIBRATION, false);
	      
	    		playSound(loop, vib);	    		
	    	}

	    	else if (bundle.containsKey(STOP_SOUND_EVENT))
	    	{	    		
	    		stopSound();
	    	}
        }   
    }   
        
    public void checkPendingNotification()
    {
		// The NOTIF lock is held for the whole walk, the same lock the scheduling code takes, so
		// other threads that lock it cannot change entries under the iterator.
		synchronized(NOTIF)		
		{
			Log.i(TAG_SERVICE, "Check pending notifications - NOTIF queue size: " + NOTIF.size());
			
			Iterator<Map.Entry<RemoteComNotification, Dialog>> it = NOTIF.entrySet().iterator();
			RemoteComNotification tmpPkt = null;
			
			while (it.hasNext()) 
			{
				Map.Entry<RemoteComNotification, Dialog> elem = it.next();
				
				tmpPkt = elem.getKey();
		        
				// Expired entries are removed through the iterator, the only way to delete from
				// the map inside this loop without ConcurrentModificationException.
				if (tmpPkt.timerExpired() == true)
				{
					Log.i(TAG_NETWORK, "[NETWORK] EXPIRED NOTIFICATION stored with time:" + tmpPkt.getTime());
	    			
	    			// A reset command goes out only for notifications whose dialog was shown, and
	    			// only when the link and its event handler exist.
	    			if (AppSecEngine.getInstance().isRemoteComHandlerCreated() &&
	        			AppSecEngine.getInstance().getRemoteComHandler().getEventHandler() != null &&
	        			tmpPkt.SHOWN_DIALOG == true)
	    				AppSecEngine.getInstance().getRemoteComHandler().getEventHandler().commandUserReset(AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState(), tmpPkt);
	    				
	    			Dialog dialog_notif = elem.getValue();
	    		
	    			if (dialog_notif != null)
	    			{
	    				// Any playing sound is stopped along with each dismissed dialog.
	    				dialog_notif.dismiss();
	    				
	    				stopSound();  			
	    			}
					
					// An expired entry leaves NOTIF.
					it.remove();
				}	
			}
		}
    }
      
	public void checkKeepAlive() 
	{
		/** wait for server response and invalidate USER if needed **/
		
		if (server_keepalive_answered == false)
		{
			// Trace with the default 4: after a request goes unanswered, the next four ticks count
			// 4 down to 0 and the fifth invalidates the login, about 25 seconds after that request
			// at 5-second ticks.
			if (keepalive_attempt == 0)
			{
				Log.w(TAG_SERVICE, APP_NAME + " KEEPALIVE USER Login not answered: no more attempt, invalidate USER_LOGIN");
				
				if (AppSecEngine.getCurrentCtx() != null)
				{
					// With the main UI as current context, invalidation is posted to the engine's
					// handler; otherwise the engine is called directly.
					if (AppSecEngine.getCurrentCtx() instanceof AppSecUIMain)
						AppSecEngine.sendMessageToHandler("invalidateUserLogin");	
					else
						AppSecEngine.getInstance().invalidateUserLogin(true, false);
				}
				else
					AppSecEngine.getInstance().invalidateUserLogin(true, false);
			}				
			else
			{
				Log.i(TAG_SERVICE, APP_NAME + " KEEPALIVE USER Login not answered: try again for other " + keepalive_attempt + " attempt(s)");
				keepalive_attempt--;				
			}						
		}
		else
			keepalive_attempt = MAX_KEEPALIVE_ATTEMPT;
		
		// The request goes out only in USER_LOGIN; the flag goes false first so the next tick
		// counts a missing answer.
		if (AppSecEngine.getInstance() != null && 
			AppSecEngine.getInstance().isRemoteComHandlerCreated()  &&
			AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState() == RemoteComHandler.remoteComStates.USER_LOGIN) 
		{
			// waiting for the server to respond
			server_keepalive_answered = false;
			
			AppSecEngine.getInstance().getRemoteComHandler().sendPacket(new RemoteComRTParams(TOKEN));
			
			// Each tick also asks for area and camera state.
			AppSecEngine.getInstance().getRemoteComHandler().getStatoAree();
			AppSecEngine.getInstance().getRemoteComHandler().getCamState();
			
			// Starting from 3, the address exchange runs on every fourth tick: the counter is
			// refilled each time it runs.
			if (ip_app_refresh_counter == 0)
			{
				AppSecEngine.getInstance().getRemoteComHandler().getAppIpAndSendMine();
				ip_app_refresh_counter = MAX_APP_REFRESH_COUNTER;
			}
			else
				ip_app_refresh_counter--;
		}
	}
	
	public void checkIp()
	{
		Log.i(TAG_SERVICE, APP_NAME +  " DEV_LOGIN need to refresh IP address");
		
		// Passing this as the NetTaskAnswer makes onAnswerReceived, the login step, the callback
		// given to the address lookup.
		UiUnitSettings.setResolvedRemoteServer("");

		TimerManager.scheduleNetTask(this);	
	}
	
	public static boolean isServiceActive()
	{
		// True in the same window in which the static schedulers act.
		return (_service != null);
	}
	
	public static void scheduleNotificationChecker()
	{
    	if (_service == null)
    		return;
    	
    	synchronized(RemoteComDataBase.NOTIF)
    	{
			// Cancelling first keeps at most one pending check however often this is called.
			if (_service.next_notif_check_event > 0)
				_service.periodic_handler.removeMessages(_service.next_notif_check_event);
			
			if (RemoteComDataBase.NOTIF.size() > 0)
				_service.next_notif_check_event = sendMessageToHandler(CHECK_NOTIFICATION_EVENT_ID, CHECK_NOTIFICATION_EVENT, NOTIFICATION_CHECK_TICK);
    	}

	}	
	
	public static void scheduleKeepaliveTimer()
	{
    	if (_service == null)
    		return;
    	
    	// The pending tick is always cancelled; a new one starts only in USER_LOGIN, with the
    	// answered flag and both counters reset so a fresh session gets full attempts.
    	if (_service.next_keepalive_event > 0)
			_service.periodic_handler.removeMessages(_service.next_keepalive_event);
    	
		if (AppSecEngine.getInstance() != null &&
			AppSecEngine.getInstance().isRemoteComHandlerCreated() &&
			AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState() == RemoteComHandler.remoteComStates.USER_LOGIN)
		{
			server_keepalive_answered = true;
			
			_service.ip_app_refresh_counter = MAX_APP_REFRESH_COUNTER;
			_service.keepalive_attempt = MAX_KEEPALIVE_ATTEMPT;
			_service.next_keepalive_event = sendMessageToHandler(KEEPALIVE_EVENT_ID, KEEPALIVE_EVENT,KEEPALIVE_TIMEOUT);
		}
	}
	
	public static void scheduleDevLoginTimer()
	{
    	if (_service == null)
    		return;
    	
		// Starts the 10-minute login cycle, then at once the first retry window and a login send.
		if (_service.next_devlogin_event > 0)
			_service.periodic_handler.removeMessages(_service.next_devlogin_event);

		_service.next_devlogin_event = sendMessageToHandler(DEV_LOGIN_ACTION_ID, DEV_LOGIN_ACTION, DEVLOGIN_TIMEOUT);
		
		scheduleDevLoginRetryTimer();
	}
	
	public static void scheduleDevLoginRetryTimer()
	{
    	if (_service == null)
    		return;    	
    	
		// Replacing any pending retry tick keeps a single 5-second window open; the login sent by
		// onAnswerReceived below is the one that window checks.
		if (_service.next_devlogin_retry_event > 0)
			_service.periodic_handler.removeMessages(_service.next_devlogin_retry_event);

		_service.next_devlogin_retry_event = sendMessageToHandler(DEVLOGIN_RETRY_ACTION_ID, DEVLOGIN_RETRY_ACTION, DEVLOGIN_RETRY_TIMEOUT);
		
		// The attempt counter is reset before onAnswerReceived, so a new link sends its login
		// instead of being restarted for the attempts the old one used up.
		_service.devlogin_attempt = MAX_DEVLOGIN_ATTEMPT;
		
		_service.onAnswerReceived();
	}
	
	public static void scheduleCheckIpAndDevLoginTimer(long delay)
	{
    	if (_service == null)
    		return;
    	
		// A delay of 0 runs the IP check on the handler's next pass; in RED_STATE that tick only
		// logs.
		_service.next_checkip_event = sendMessageToHandler(CHECK_IP_ACTION_ID, CHECK_IP_ACTION, delay);
	}
	
	public static void cancelCheckIpAndDevLoginTimer()
	{        
    	if (_service == null)
    		return;
    	
		// Cancels the login cycle, IP check and retry ticks; keepalive and notification ticks keep
		// running.
		if (_service.next_devlogin_event > 0)
			_service.periodic_handler.removeMessages(_service.next_devlogin_event);
		
		if (_service.next_checkip_event > 0)
			_service.periodic_handler.removeMessages(_service.next_checkip_event);
		
		if (_service.next_devlogin_retry_event > 0)
			_service.periodic_handler.removeMessages(_service.next_devlogin_retry_event);
	}
	
	public void playSound(final boolean loop, final boolean vib)
	{	
		// run is called directly on the TimerTask, so the body executes on the calling thread, not
		// on a Timer.
		new TimerTask()
		{
			@Override
			public void run()
			{
				synchronized(player_sem)
				{
					// A play request while a player exists is ignored; if confRingtonePlayer
					// returns null nothing plays and a later request tries again.
					if (player == null)
					{
						Log.d(TAG, "[SOUND] Playing Sound...");
						player = AppSecUtils.confRingtonePlayer(AppSecGlobals.appContext, loop);
						
						if (player != null)
							player.start();
						
						Log.d(TAG, "[SOUND] After start...");
					}
					// else some other sound is already in place!!!
				}
			}
		}.run();		
	}
	
	/**
	 * Lock object guarding player across playSound and stopSound.
	 */
	private Boolean player_sem = true;
	private MediaPlayer player = null;
	
	public void stopSound()
	{
		synchronized(player_sem)
		{
			// Releasing and clearing player lets the next playSound build a fresh one; with no
			// player this does nothing.
			if (player != null)
			{
				Log.d(TAG, "[SOUND] Sound Stopped");
				
				player.stop();
				player.release();
				
				player = null;
			}
		}
	}
}

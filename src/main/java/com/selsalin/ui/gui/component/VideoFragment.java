/*
 * Runs the in-call video screen: it chooses a stream mode from the local address and the UDP ports
 * set for a call, then builds the SDL video surface, audio grabber and player, caller title and
 * the handlers on HomeFragment's static buttons. Calls enter through readExtraForCallInit, init or
 * enableVideo, which call initializeStreamData and then initialize; initialize sets playerType and
 * calls veryFirstLayoutSetup, which starts a 500 ms Handler loop (Updater) that checks the static
 * timeout window and refreshes the recording clock. The static fields peer_ip, peer_udp, auto_rec,
 * time_rec, beginTime and stop are shared with other classes, and stop ends the loop. Teardown
 * goes through closeAllStreams and disableVideo, which stop audio, release the renderer and
 * surface, clear HomeFragment.RTSP_URL and stop the updater. Swipes and the bascula button step
 * through favourite contacts via execBascula and showNextElement, and the snapshot and record
 * buttons write files under external storage.
 */
package com.selsalin.ui.gui.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalin.avapi.SelsalinAudioGrabber;
import com.selsalin.avapi.SelsalinAudioPlayer;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.ConnectivityInfo;
import com.selsalin.avapi.support.DemoRenderer;
import com.selsalin.avapi.support.GLSurfaceView_SDL;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.event.AppSecUiEvent;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.R;
import com.selsalin.vedo.palip.PalIpComHandler;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecService;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;
import com.viewpagerindicator.LinePageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

@SuppressLint("NewApi")
public class VideoFragment extends Fragment
{	
	/**
	 * Public intent extra keys and the stop return message; readExtraForCallInit reads its extras
	 * by literal key strings rather than by these constants.
	 */
	public static final String INTENT_EXTRA_EVENTHANDLER = "eventhandler";
	public static final String INTENT_EXTRA_FROM_MAINFRAGMENT = "from_main_fragment";
	public static final String INTENT_EXTRA_VIDEO_FILENAME = "videofilename";
	public static final String INTENT_EXTRA_AUDIO_FILENAME = "audiofilename";
	public static final String INTENT_EXTRA_VIPADDRESS = "vipaddress";
	public static final String INTENT_EXTRA_UDPAUDIO = "udpport_audio";
	public static final String INTENT_EXTRA_UDPVIDEO = "udpport_video";
	public static final String INTENT_EXTRA_OPEN_GRABBER = "open_grabber";
	public static final String INTENT_EXTRA_OPEN_STREAMING_TYPE = "open_streaming_type";
	public static final String INTENT_EXTRA_RETURN_MSG = "returnmessage";
	public static final String RETURN_MSG_STOP = "stop";
	
	/**
	 * UDPVIDEO_PORT is the video port handed to initializeStreamData and then to
	 * DemoRenderer.udpVideo; UDPAUDIO_PORT is the local port startAudioRx listens on. Both values
	 * fit in a short, whose maximum is 32767.
	 */
	public static final short UDPVIDEO_PORT = 24204;
	public static final short UDPAUDIO_PORT = 24208;
	/**
	 * By the convention used in initialize, a zero port means that stream is absent.
	 */
	public static final short UDPVIDEO_PORT_MASTER = 24204;
	public static final short UDPAUDIO_PORT_MASTER = 0;
	
	/**
	 * peer_ip and peer_udp are the destination of the microphone stream, set from outside this
	 * class; startAudioTx sends only when peer_ip is non-null. auto_rec is a one-shot flag
	 * consumed by veryFirstLayoutSetup, and a non-zero time_rec replaces the timestamp of the next
	 * recording file.
	 */
	public static String peer_ip = null;
	public static short peer_udp = 0;
	public static boolean auto_rec = false;
	public static int time_rec = 0;
	/**
	 * beginTime is the start of the inactivity window that Updater compares with APP_TIMEOUT; stop
	 * is the static flag that keeps Updater from posting itself again, so stopUpdater called from
	 * any instance or static context ends the loop.
	 */
	private static long beginTime = 0;
	private static boolean stop = false;
	
	/**
	 * _needSendRefuse is set again on every onResume and cleared by endCall, so onStop sends a
	 * refuse only when endCall has not already sent one. _wasVisible is read from the call extras,
	 * and onStop sets it back to true.
	 */
	public boolean _needSendRefuse = true;
	public boolean _isClosing = false;
	public boolean _wasVisible = true;
	
	/**
	 * Stream parameters written by initializeStreamData and read by initialize to choose
	 * playerType; a null address or zero ports select the other branches there.
	 */
	private String p_ipaddr = null;
	private short p_udpvideo = 0;
	private short p_udpaudio = 0;
	/**
	 * Current stream mode. STREAMING_AUDIO_VIDEO means a renderer and surface exist; initialize,
	 * disableVideo, closeAllStreams, disableAllVedoItems and the bascula button all branch on it.
	 */
	private selsalinPlayerType playerType = selsalinPlayerType.NO_TYPE;
	private SelsalinAudioGrabber grabber = null;
	/**
	 * Zero means no recording clock is running; Updater writes tbCurrentTime only while this is
	 * above zero.
	 */
	private long beginRecTime = 0;
	private FrameLayout videoContainer = null;   
	private View itemVideoPlayer = null;
	private ViewPager viewPager = null;
	private LinePageIndicator lineIndicator = null;
	private DemoRenderer demoRenderer = null;
	private GLSurfaceView_SDL surfaceView = null;
	private ImageView silhouette = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * timerUpdater and the delayed switch Runnable run on that thread.
	 */
	private Handler mHandler = new Handler();
	private Updater timerUpdater = new Updater();
	private ImageButton saveImgButton;
	private ImageButton recordVideoButton;
	private TextView tbVideoStatus;
	private TextView tbChiamataDa;//auto-call
	private TextView tbChiamataInCorso;//auto-call
 
	private TextView tbCurrentTime;
	private ImageView tbSpotRecImg;
	private boolean _isMute = false; //false means sound stays ON, true means audio needs to be set OFF	
	/**
	 * True when the fragment has its own hosting activity: endCall then finishes that activity
	 * instead of asking AppSecUIMain for its primary fragment, and onCreateView passes it as
	 * attachToRoot.
	 */
	private boolean _attachedActivity = true;
	private int _call_type = AppSecGlobals.FROM_GENERIC_DEVICE;
	/**
	 * Call type read from the extras in readExtraForCallInit; onResume uses it to decide whether
	 * the intercall buttons are bound.
	 */
	private int saved_call_type;
	private final int LAST_ITEM = 2;
	/**
	 * Flipped to true by recordVideo and to false by stopVideoRecording; toggleVideoRec reads it
	 * before recordVideo flips it to choose the button image and clock visibility.
	 */
	private boolean recording = false;
	
	public VideoFragment() {}
	
	/**
	 * Pages over the grab images of the PALIP entry chosen by getGrabPalIp, one ImageView per
	 * grab, used by showGrabPager.
	 */
	private class ImagePagerAdapter extends PagerAdapter 
    {
		@Override
        public int getCount() { return RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].num_grabs; }
		
        @Override
        public boolean isViewFromObject(View view, Object object) { return view == ((ImageView) object); }
        
        @Override
		public Object instantiateItem(ViewGroup container, int position) 
        {
        	// The view is built with the engine's current context rather than the container's
        	// context.
        	Context context = AppSecEngine.getCurrentCtx();
			ImageView imageView = new ImageView(context);
			int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_medium);
			imageView.setPadding(padding, padding, padding, padding);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			// Positions 0 to 3 select grab1 to grab4, so a page exists for each of the first
			// num_grabs grabs.
			byte[] img = null;
			if(position == 0) img = RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].grab1;
			if(position == 1) img = RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].grab2;
			if(position == 2) img = RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].grab3;
			if(position == 3) img = RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].grab4;
			
			// BitmapFactory.decodeByteArray returns null when the bytes cannot be decoded, and the
			// ImageView then shows nothing.
			Bitmap bmp = BitmapFactory.decodeByteArray(img, 0, img.length);
			imageView.setImageBitmap(bmp);
			
			((ViewPager) container).addView(imageView, 0);
			return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager) container).removeView((ImageView) object);
        }
    }
	
	/**
	 * Restarts the timeout window; veryFirstLayoutSetup and each execBascula switch call it, so
	 * every camera switch gives the session a full APP_TIMEOUT again.
	 */
	public static void resetTimeoutTimer()
	{
		beginTime = System.currentTimeMillis();
	}
	
	/**
	 * Starts the recording clock; Updater shows the elapsed time from this moment.
	 */
	public void resetRecTimer()
	{
		beginRecTime = System.currentTimeMillis();
	}
	
	/**
	 * Zero stops Updater from touching tbCurrentTime, and the label is reset to "00:00".
	 */
	public void stopRecTimer()
	{
		beginRecTime = 0;
		if(tbCurrentTime!=null) tbCurrentTime.setText("00:00");
	}
	
	/**
	 * Runs every 500 ms on mHandler's thread while stop is false, checking the timeout and
	 * refreshing the recording clock.
	 */
	private class Updater implements Runnable
	{
		public void run() 
		{
			// Lowers the priority of the thread this Runnable runs on, which is the Handler's
			// looper thread.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			
			long playedDuration =  System.currentTimeMillis() - beginTime;
			// An APP_TIMEOUT of 0 disables the timeout. With APP_TIMEOUT 60000, a run 60000 ms or
			// more after beginTime hides the grab on the home fragment and sets stop, so this run
			// is the last one.
			if(RemoteComDataBase.APP_TIMEOUT!=0 && RemoteComDataBase.APP_TIMEOUT <= playedDuration)
			{
				Log.d(AppSecGlobals.TAG_VIDEO, "[UPDATER] TIMEOUT - playedDuration is " + playedDuration);
				if(AppSecUIMain.mContext != null && ((AppSecUIMain) AppSecUIMain.mContext).getHomeFragment() != null) ((AppSecUIMain) AppSecUIMain.mContext).getHomeFragment().hideGrab();
				VideoFragment.stopUpdater();
			}
			
			// With beginRecTime set 90000 ms ago, recDuration is 90000 and is passed to
			// AppSecUtils.formatTime; the clock update still happens on the run that detects the
			// timeout.
			long recDuration = System.currentTimeMillis() - beginRecTime; 
			if(beginRecTime > 0) tbCurrentTime.setText(AppSecUtils.formatTime(recDuration));
			
			// stop is checked after the work, so a stop set during this run or before it prevents
			// the next post; restartUpdater clears it and posts a fresh instance.
			if(!stop) mHandler.postDelayed(timerUpdater, 500);
		}
	}
		
	/**
	 * Stream modes; NO_TYPE is the initial value and the value closeAllStreams returns to after
	 * tearing video down.
	 */
	public enum selsalinPlayerType
	{
	    NO_TYPE, 
	    STREAMING_AUDIO_ONLY, 
	    STREAMING_AUDIO_VIDEO, 
	    FILE_AUDIO_VIDEO,
	    GRAB_ONLY
	}
	
	/**
	 * Hosting mode and call type, set together by onCallHandling from the call extras.
	 */
	public void setActivityContaining(boolean bValue) { _attachedActivity = bValue; }
	public void setCallType(int call_type) { _call_type = call_type; }
	public int getCallType() { return _call_type; }
	
	/**
	 * By this point the activity's views exist, so veryFirstLayoutSetup can find them through
	 * act.findViewById.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		Log.i(AppSecGlobals.TAG, "Inside VideoFragment onActivityCreated");
		veryFirstLayoutSetup(getActivity());
	}

	@SuppressWarnings("deprecation")
	public void veryFirstLayoutSetup(Activity act)
	{
		Log.i(AppSecGlobals.TAG_VIDEO, "[VIDEO] veryFirstLayoutSetup - recording:" + recording);
		videoContainer = (FrameLayout) act.findViewById(R.id.videoContainer);
		silhouette = (ImageView) act.findViewById(R.id.img_silhouette);
		tbVideoStatus = (TextView) act.findViewById(R.id.tbVideoStatus);
		tbChiamataDa = (TextView) act.findViewById(R.id.tbChiamataDa);//auto-call
		tbChiamataInCorso = (TextView) act.findViewById(R.id.tbChiamataInCorso);//auto-call
		saveImgButton = (ImageButton) act.findViewById(R.id.export);	
		recordVideoButton = (ImageButton) act.findViewById(R.id.record);
		// stop must be cleared before the post, otherwise the first Updater run would not post
		// itself again.
		startUpdater();
		resetTimeoutTimer();
		mHandler.postDelayed(timerUpdater, 500);
		
		// These are looked up after the post, but the posted Runnable runs on the Handler's thread
		// only after this method returns, so the fields are set before Updater first reads
		// tbCurrentTime.
		tbCurrentTime = (TextView) act.findViewById(R.id.currenttime);
		tbSpotRecImg = (ImageView) act.findViewById(R.id.spot_rec_img);
		
		// auto_rec is cleared before use so a later layout setup does not start a second
		// recording; passing alarm true sends the file to the alarm folder in recordVideo.
		if(auto_rec == true) 
		{
			auto_rec = false;
			String display = AppSecUtils.getElementNameByVIP(act, AppSecEngine.getInstance().getPeerVipAddress(), AppSecEngine.getInstance().getPeerVipSubAddress());
			setCallerName(display);
			toggleVideoRec(true, false);
		}
		
		// Guarded because findViewById returns null when the layout in use has no view with that
		// id.
		if(tbChiamataDa != null)
		{
			tbChiamataDa.setVisibility(TextView.VISIBLE);
		}
		if(tbChiamataInCorso != null)
		{
			tbChiamataInCorso.setVisibility(TextView.GONE);
		}
	}

	/**
	 * Switches the live view to another address book element. It refuses with a toast when the
	 * signaling handler reports RTSP not in a stable state (0); otherwise it records the element
	 * as elementBascula and branches on the element's VIP type "C", "P" or anything else.
	 */
	private void showNextElement(final AddressBookElement element)
	{
		final SelsalinSignaling signal;
		
		if(AppSecEngine.getInstance().getSignalingHandler() != null && AppSecEngine.getInstance().getSignalingHandler().nativeIsRtspInStableState() == 0)
        {
        	Log.i(AppSecGlobals.TAG, "AZIONE BASCULA NON ESEGUITA - RTSP NOT IN STABLE STATE");
        	Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.ActionNotPossible), Toast.LENGTH_SHORT).show();
        	return;
        }
        
		
		Log.i(AppSecGlobals.TAG_VIDEO, "Called showNewElement on element id:" + element.getId());
		
		// execBascula looks up this element's position in the favourites list to pick the next or
		// previous one.
		AppSecEngine.getInstance().getSignalingHandler().elementBascula = element;
		
		Log.i(AppSecGlobals.TAG, "[MAIN] FAST VIDEO SWITCH requested.");
		final int charnum;
		int cam_id;
		if(element.getVIPType().equals("C"))
		{
			signal = AppSecEngine.getInstance().getSignalingHandler();
			signal.sendVipAddress(element.getVIPAddress(), element.getVIPSubaddr());
			// charnum takes the character code of the first subaddress character, not its digit
			// value: subaddress "5" gives 53, so the call below passes 52.
			charnum = element.getVIPSubaddr().charAt(0);
			// Integer.valueOf throws NumberFormatException for a non-numeric subaddress, and that
			// exception leaves this method. Subaddress "5" gives cam_id 1, and after the decrement
			// below the PALIP camera arrays are read at index 0 + 4 = 4.
			cam_id = Integer.valueOf(element.getVIPSubaddr()).intValue() - 4;
			
			// the current URL carries the camera credentials, so only its presence is logged
			Log.d(AppSecGlobals.TAG, "[VIDEO] Calling showNextElement(..): RTSP_URL " + (HomeFragment.RTSP_URL != null && HomeFragment.RTSP_URL.length() > 0 ? "set" : "empty"));
			// Local means connected over Wi-Fi with remote connection not forced.
			boolean is_local = (ConnectivityInfo.isConnectedWifi(AppSecGlobals.appContext) && AppSecGlobals.force_remote_conn == false);
			
			// && binds tighter than ||, so this reads (is_local && cam_id > 0) || hi-res remote
			// enabled; the remote hi-res setting alone selects the direct RTSP path even off
			// Wi-Fi.
			if(is_local && cam_id > 0 || UiUnitSettings.getHiResCamRemote(element.getPalip_num(), cam_id))
			{
				// The running video loop is stopped before a new RTSP loop is started on the same
				// handler.
				signal.nativeVideoLoopStop();
				cam_id--;
				String cam_host = RemoteComDataBase.PALIP[element.getPalip_num()].cam_host[cam_id + 4].trim();
				int port = RemoteComDataBase.PALIP[element.getPalip_num()].cam_rtsp[cam_id + 4];
				// Off Wi-Fi, host and port come from the remote server settings, with the port
				// chosen by the camera's one-based number; user, password and stream path still
				// come from the PALIP entry.
				if(!is_local)
				{
					cam_host = UiUnitSettings.getRemoteServerIp();
					port = UiUnitSettings.getHiResCamRemotePort(element.getPalip_num(), cam_id + 1);
				}
				
				// Both alarms are raised on the signaling handler before the RTSP loop starts.
				signal.setAlarm(getActivity(), AppSecGlobals.ALARM_CALL_OUTGOING_PEXT);
				signal.setAlarm(getActivity(), AppSecGlobals.ALARM_ENABLE_VIDEO);
				HomeFragment.RTSP_URL = "rtsp://" + RemoteComDataBase.PALIP[element.getPalip_num()].cam_user[cam_id + 4].trim() + ":" + 
							RemoteComDataBase.PALIP[element.getPalip_num()].cam_pwd[cam_id + 4].trim() + "@" + 
							cam_host + ":" + port + RemoteComDataBase.PALIP[element.getPalip_num()].cam_stream2[cam_id + 4].trim();
				Log.d(AppSecGlobals.TAG, "[VIDEO] Calling nativeVideoLoopStartRstp(..): rtsp://***@" + cam_host + ":" + port);
				
				// The PALIP entry's cam_fps is passed as the frame rate, together with whether the
				// connection is local.
				signal.nativeVideoLoopStartRtsp(HomeFragment.RTSP_URL, is_local, RemoteComDataBase.PALIP[element.getPalip_num()].cam_fps);
			}
			else
			{
				// Any RTSP loop from an earlier switch is stopped and its URL cleared before the
				// signaling call replaces it.
				if(HomeFragment.RTSP_URL.length()>0)
				{
					HomeFragment.RTSP_URL = "";
					signal.nativeVideoLoopStop();
				}

				Log.d(AppSecGlobals.TAG, "[VIDEO] Calling nativeCmSignalingCallOutgoingWithoutCRP(..): " + charnum);
				// The call goes to the element's VIP address with charnum - 1 and the PALIP
				// address, CSP port, streaming port and bitrate chosen for local or forced-remote
				// connection.
				signal.nativeSelsalinSignalingCallOutgoingWithoutCRP(element.getVIPAddress(), charnum - 1, 64, 0, 
											ConnectivityInfo.getPalIpAddress(element.getPalip_num(), AppSecGlobals.force_remote_conn), 
											ConnectivityInfo.getCspPort(element.getPalip_num(), AppSecGlobals.force_remote_conn), 
											ConnectivityInfo.getStreamingPort(element.getPalip_num(), AppSecGlobals.force_remote_conn), 
											ConnectivityInfo.getBitrate(AppSecGlobals.force_remote_conn), true);		
			}
		}
		else if(element.getVIPType().equals("P"))
		{
			// Type "P" sends the VIP address without a subaddress and places the same call with 0
			// in the subaddress slot.
			AppSecEngine.getInstance().getSignalingHandler().sendVipAddress(element.getVIPAddress(), null);
			AppSecEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoingWithoutCRP(element.getVIPAddress(), 
					0, 
					64, 
					0, 
					ConnectivityInfo.getPalIpAddress(element.getPalip_num(), AppSecGlobals.force_remote_conn), 
					ConnectivityInfo.getCspPort(element.getPalip_num(), AppSecGlobals.force_remote_conn), 
					ConnectivityInfo.getStreamingPort(element.getPalip_num(), AppSecGlobals.force_remote_conn), 
					ConnectivityInfo.getBitrate(AppSecGlobals.force_remote_conn), true);
		}
		else
		{
			// Any other type aborts the switch, and both switch fields are cleared so a later
			// switch starts clean.
			Log.w(AppSecGlobals.TAG, "WARN: Received request for fast switch but with wrong type");
			//reset before restarting Home Phase
			AppSecEngine.getInstance().getSignalingHandler().fastVideoSwitch = false;
			AppSecEngine.getInstance().getSignalingHandler().elementBascula = null;
		}
	}
	
	/**
	 * Stops the grabber and player, sends the refuse and call-closed cause, then closes the
	 * screen. While fastVideoSwitch is set the screen stays open for the next element. Clearing
	 * _needSendRefuse first keeps onStop from sending a second refuse.
	 */
	public void endCall()
	{
		Log.i(AppSecGlobals.TAG_VIDEO, "[VIDEO] End CALL");
		if(grabber != null)
		{
			grabber.stop_grab();
			grabber = null;
		}
		if(SelsalinAudioPlayer.getInstance().isPlaying())
		{
			SelsalinAudioPlayer.getInstance().stop();
		}
		_needSendRefuse = false;
		AppSecEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCall(SelsalinSignaling.INCOMING_CALL_REFUSE);
		AppSecEngine.getInstance().getSignalingHandler().setCallEndCause(SelsalinSignaling.CAUSE_CALL_CLOSED);
		if(_attachedActivity)
		{
			Log.i(AppSecGlobals.TAG_VIDEO, "[VIDEO] Inside VideoFragment - finishing activity");
		    if(!AppSecEngine.getInstance().getSignalingHandler().fastVideoSwitch) getActivity().finish();
		}
		else
		{
			// Marks the embedded fragment as closing before the primary fragment is shown again.
			_isClosing = true;
			if(AppSecUIMain.mContext != null)
			{
				if(!AppSecEngine.getInstance().getSignalingHandler().fastVideoSwitch) ((AppSecUIMain) AppSecUIMain.mContext).showPrimaryFragment(false, false);
			}
		}
		// The ringing sound is stopped last, after the call has been refused and the screen
		// closed.
		AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);		
	}
	
	public void createVideoPlayer(Activity act)
	{
		Log.i(AppSecGlobals.TAG_VIDEO, "[VIDEO] createVideoPlayer called");
		// With attachToRoot true, inflate returns the root, so itemVideoPlayer holds
		// videoContainer; disableVideo uses it as a marker that the player layout was added.
		itemVideoPlayer = act.getLayoutInflater().inflate(R.layout.video_player, videoContainer, true); 
	}
	
	/**
	 * Creates the DemoRenderer at most once; it is reused until disableVideo calls exitApp and
	 * sets it to null.
	 */
	private void initRenderer()
	{
		Log.i(AppSecGlobals.TAG_VIDEO, "[CALL TYPE] Init VIDEO Renderer - attachedActivity:" + _attachedActivity);
		if(demoRenderer == null) demoRenderer = new DemoRenderer();
	}

	/**
	 * Chooses ports by call type, then builds the stream and sets the call buttons. For generic,
	 * audio-video and PEXT calls the video port is used only with a video-capable peer, and audio
	 * is 0; for PINT calls both are 0; any other type keeps 24204 and 24208. A generic call with a
	 * non-video peer gives (0, 0), which initialize treats as audio only while the local address
	 * is non-null.
	 */
	public void init(int type, Activity act)
	{
		short videoPort = UDPVIDEO_PORT;
		short audioPort = UDPAUDIO_PORT;
		
		Log.i(AppSecGlobals.TAG_VIDEO, "Init video component (type:" + type + ")!");
		
		if(type == AppSecGlobals.FROM_GENERIC_DEVICE || type == AppSecGlobals.FROM_AUDIO_VIDEO_DEVICE || type == AppSecGlobals.TO_PEXT_CALL)
		{
			if(AppSecEngine.getInstance().isPeerVideoCapable()) 
			{
				videoPort = UDPVIDEO_PORT;
				initRenderer();
			}
			else videoPort = 0;

			audioPort = 0;
		}
		else if(type == AppSecGlobals.TO_PINT_CALL)
		{
			videoPort = 0;
			audioPort = 0;
		}		
		
		// Failures are logged here so updateButtons still runs and the call buttons match the call
		// type.
		try
		{
			initializeStreamData(videoPort, audioPort);
			initialize(act);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(AppSecGlobals.TAG_VIDEO, "Error loading video component for stream!"); 
		}
		
		updateButtons(type);
	}
	
	/**
	 * Sets visibility and icons of HomeFragment's static call buttons. It runs after initialize in
	 * init, so its choice for basculaButton overrides the VISIBLE that handleButtonsForVedo sets
	 * there.
	 */
	private void updateButtons(int type)
	{
		Log.i(AppSecGlobals.TAG_VIDEO, "[VIDEO] Inside VideoFragment: Update BUTTONS...");
		
		Integer mysubaddr;
		// An unparsable or missing own subaddress falls back to 15, which passes the "> 3" test
		// below.
		try { mysubaddr = Integer.valueOf(UiUnitSettings.getVipSubaddr()); }
		catch (Exception e) { mysubaddr = 15; }
		
		// f2 is shown only for incoming calls from a video-capable peer when the own subaddress is
		// above 3.
		if(AppSecEngine.getInstance().getSignalingHandler().getCallType() == SelsalinSignaling.selsalinDirectionType.INCOMING && 
		   AppSecEngine.getInstance().isPeerVideoCapable() && mysubaddr > 3)
		{
			HomeFragment.f2Button.setVisibility(View.VISIBLE);
		}
		else
		{
			HomeFragment.f2Button.setVisibility(View.GONE);
		}
		
	    // f1 is shown for incoming device calls, or for any call other than PINT when the peer is
	    // audio capable; both branches set the phone_v icon.
	    if(type == AppSecGlobals.FROM_AUDIO_VIDEO_DEVICE || type == AppSecGlobals.FROM_GENERIC_DEVICE || (type != AppSecGlobals.TO_PINT_CALL && AppSecEngine.getInstance().isPeerAudioCapable()))
	    {
    		HomeFragment.f1Button.setVisibility(View.VISIBLE);
    		HomeFragment.f1Button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.phone_v), null, null);
		}
		else
		{
	    	HomeFragment.f1Button.setVisibility(View.GONE);
	    	HomeFragment.f1Button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.phone_v), null, null);
		}
		
		// The door key icon is key_v when the peer can open the door and key otherwise.
		if(AppSecEngine.getInstance().isPeerOpenDoorCapable())
		{
			HomeFragment.f3Button.setVisibility(View.VISIBLE);
			HomeFragment.f3Button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.key_v), null, null);
		}
		else
		{
			HomeFragment.f3Button.setVisibility(View.GONE);
			HomeFragment.f3Button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.key), null, null);
		}
		
		// The switch button is shown only on outgoing calls to a video-capable peer.
		if((AppSecEngine.getInstance().isPeerVideoCapable() && AppSecEngine.getInstance().getSignalingHandler().getCallType() == SelsalinSignaling.selsalinDirectionType.OUTGOING))
		{
			HomeFragment.basculaButton.setVisibility(View.VISIBLE);
		}
		else
		{
			HomeFragment.basculaButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Upgrades the current call to audio and video. A null act falls back to getActivity(), as
	 * readExtraForCallInit passes null. If video is already streaming only the title is refreshed;
	 * otherwise a generic call becomes an audio-video call and the stream is rebuilt with the
	 * video port and the existing audio port.
	 */
	public void enableVideo(Activity act)
	{
		Log.i(AppSecGlobals.TAG_VIDEO, "[CALL TYPE] Enable VIDEO");
		if(act == null) act = getActivity(); 
		
		if(silhouette != null) silhouette.setVisibility(ImageView.GONE);
		
		initCallerTitle(act);
		
		if(playerType == selsalinPlayerType.STREAMING_AUDIO_VIDEO) Log.i(AppSecGlobals.TAG_VIDEO, "[CALL TYPE] Already VIDEO call!"); 
		else
		{
			if(AppSecEngine.getInstance().isPeerVideoCapable() && _call_type == AppSecGlobals.FROM_GENERIC_DEVICE)
			{
				_call_type = AppSecGlobals.FROM_AUDIO_VIDEO_DEVICE;
			}			
			
			try
			{
				Log.i(AppSecGlobals.TAG_VIDEO, "[CALL TYPE] Init fragment for VIDEO");
				initializeStreamData(UDPVIDEO_PORT, p_udpaudio);
				
				// The renderer must exist before initialize, which writes its address and port as
				// soon as a video port is set.
				if(demoRenderer == null) initRenderer(); 
                
				initialize(act);	
			} 
			catch(Exception e)
			{
				e.printStackTrace();
				Log.i(AppSecGlobals.TAG_VIDEO, "Error loading video component for stream!");				
			}
		}
	}
	
	/**
	 * Outside STREAMING_AUDIO_VIDEO only the audio grabber and player are stopped. Otherwise the
	 * renderer exits, recording stops, the surface is hidden and released, videoContainer is
	 * emptied and RTSP_URL is cleared. playerType is left for the caller to set: initialize sets
	 * STREAMING_AUDIO_ONLY and closeAllStreams sets NO_TYPE.
	 */
	public void disableVideo()
	{
		Log.i(AppSecGlobals.TAG_VIDEO, "[CALL TYPE] Disable VIDEO");
		if(playerType != selsalinPlayerType.STREAMING_AUDIO_VIDEO) 
		{
			Log.i(AppSecGlobals.TAG_VIDEO, "[CALL TYPE] Call already without VIDEO!");
			if(grabber != null)
			{
				grabber.stop_grab();
				grabber = null;
				Log.d(AppSecGlobals.TAG, "Stop Audio Grabber...");
			}
			
			if(SelsalinAudioPlayer.getInstance().isPlaying())
			{
				SelsalinAudioPlayer.getInstance().stop();
				Log.d(AppSecGlobals.TAG, "Stop Audio Player...");
			}
		}
		else
		{		
			if(demoRenderer != null)
			{
				demoRenderer.exitApp();
				demoRenderer = null;
			}
			
			stopVideoRecording();
			
			if(itemVideoPlayer != null)
			{
				itemVideoPlayer = null;
				// setOnTop runs while surfaceView is still set, so it can hide the surface before
				// the reference is dropped.
				setOnTop(false);
				surfaceView = null;
				
				try
				{
					videoContainer.removeAllViews();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			Log.i(AppSecGlobals.TAG_VIDEO, "Resetting RTSP_URL in disableVideo...");			
			HomeFragment.RTSP_URL = "";
		}
	}
	
	/**
	 * On API levels below O (26) this does nothing; from O on it sets the surface's Z order and
	 * shows or hides it to match.
	 */
	@SuppressLint("NewApi")
	public void setOnTop(boolean onTop) 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && surfaceView != null) 
		{
            surfaceView.setZOrderOnTop(onTop);
            if(onTop) surfaceView.setVisibility(GLSurfaceView_SDL.VISIBLE);
            else surfaceView.setVisibility(GLSurfaceView_SDL.GONE);
        }
	}
	
	/**
	 * Uses the Activity form of onAttach and only logs around the super call.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		Log.i(AppSecGlobals.TAG, "Inside VideoFragment onAttach");
		super.onAttach(activity);
	}

	/**
	 * When the last signaling command was RELEASE, streams are closed at pause instead of waiting
	 * for onStop.
	 */
	@Override
	public void onPause() 
	{
		Log.i(AppSecGlobals.TAG, "Inside VideoFragment onPause");
		super.onPause();
		
		if(AppSecEngine.getInstance().getSignalingHandler() != null && AppSecEngine.getInstance().getSignalingHandler().readLastCmdReceived() == SelsalinSignaling.SIGNALING_SELSALIN_CMD_RELEASE)
		{
			Log.i(AppSecGlobals.TAG, "STOP STREAMS IN ADVANCE DUE TO RELEASE...");
			closeAllStreams();	
		}
	}
	
	/**
	 * Re-arms the refuse on stop, and for incoming calls starts the ring (unless the call is
	 * simulated) and vibrates; display_title is built and logged. For an active call saved as PINT
	 * or generic-device, it binds the intercall buttons and shows them.
	 */
	@Override
	public void onResume() 
	{
		Log.i(AppSecGlobals.TAG, "Inside VideoFragment onResume - isAttachedToActivity is " + _attachedActivity);
		super.onResume();
		
		SelsalinSignaling signal = AppSecEngine.getInstance().getSignalingHandler();
		_needSendRefuse = true; 
		
		if(signal.getCallType() == SelsalinSignaling.selsalinDirectionType.INCOMING)
		{	
			if(!signal.getCallSimulation()) AppSecService.soundMessageToHandler("START_SOUND_EVENT", true, false);
			AppSecUtils.doVibrate(getActivity());
			
			Log.i(AppSecGlobals.TAG, "Inside VideoFragment: check if needed the MSG dialog - wasVisible:" + _wasVisible); 
			String display_title = AppSecUtils.getElementNameByVIP(getActivity(), AppSecEngine.getInstance().getPeerVipAddress(), AppSecEngine.getInstance().getPeerVipSubAddress());
			if(display_title == null) display_title = getString(R.string.msg_bgr_title);
			else display_title = getString(R.string.msg_bgr_title_from) + " " + display_title;

        	Log.i(AppSecGlobals.TAG, "Inside VideoFragment: display_title - " + display_title);            
		}        	
			
             
        if(signal.getCallType() != SelsalinSignaling.selsalinDirectionType.NO_CALL)
        {
        	if(saved_call_type == AppSecGlobals.TO_PINT_CALL || saved_call_type == AppSecGlobals.FROM_GENERIC_DEVICE)
        	{
        		// The answer button appears only for a generic-device call; for PINT only the end
        		// button is shown.
        		boolean show_answer = (saved_call_type == AppSecGlobals.FROM_GENERIC_DEVICE ? true : false);
        		String txt = "";
        		if(AppSecEngine.getInstance().intercall_element != null) txt = AppSecEngine.getInstance().intercall_element.getDisplayName();
        		
        		// handleButtonsForIntercall hides phoneButton and phoneEndButton, so they must be
        		// shown again after it, as the next lines do.
        		handleButtonsForIntercall(null, txt);
        		HomeFragment.phoneLayout.setVisibility(LinearLayout.VISIBLE);
        		HomeFragment.phoneButton.setVisibility((show_answer ? Button.VISIBLE : Button.GONE));
        		HomeFragment.phoneEndButton.setVisibility(Button.VISIBLE);
        	}
		}
        
	}
	
	/**
	 * Closes every stream and, unless endCall already refused the call, sends the refuse through
	 * the signaling handler if one exists.
	 */
	@Override
	public void onStop() 
	{
        Log.i(AppSecGlobals.TAG, "Inside VideoFragment onStop");
		super.onStop();
		_wasVisible = true;
		closeAllStreams();	

		if(_needSendRefuse)
		{
			Log.d(AppSecGlobals.TAG_VIDEO, "[VIDEO] Sending CALL REFUSE message");
			if(AppSecEngine.getInstance().getSignalingHandler() != null)
				AppSecEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCall(SelsalinSignaling.INCOMING_CALL_REFUSE);
		}
	}
	
	/**
	 * When embedded in the main activity, the end-of-call notice is shown on AppSecUIMain's
	 * context.
	 */
	@Override
	public void onDestroy() 
	{
		Log.i(AppSecGlobals.TAG, "Inside VideoFragment onDestroy");
		super.onDestroy();		
		if(!_attachedActivity)
		{
			if(AppSecUIMain.mContext != null) AppSecUtils.showEndCallTerminated(AppSecUIMain.mContext);
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i(AppSecGlobals.TAG, "Inside VideoFragment onCreate");
	    super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the tablet or phone layout. With attachToRoot true and a non-null container,
	 * inflate returns the container, which still finds the inflated ids. On tablets the
	 * HomeFragment phone button fields are taken from this view, so the intercall handlers act on
	 * these buttons.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(AppSecGlobals.TAG, "Inside VideoFragment onCreateView");
		View view;		
		if(AppSecEngine.getInstance().getIsTabletDevice())
		{
		    view = inflater.inflate(R.layout.video_fragment_tablet, container, _attachedActivity);
            HomeFragment.phoneLayout = (LinearLayout) view.findViewById(R.id.buttonContainerCallButton);
		    HomeFragment.phoneButton = (Button) view.findViewById(R.id.btnPhone);
		    HomeFragment.phoneEndButton = (Button) view.findViewById(R.id.btnPhoneEnd);
		}
		else
		{
		    view = inflater.inflate(R.layout.video_fragment, container, _attachedActivity);
		}
		
		LinearLayout filters_container = (LinearLayout) view.findViewById(R.id.media_container);
        // Swiping left to right on the media container moves to the previous favourite; right to
        // left moves to the next.
        new SwipeDetector(filters_container).setOnSwipeListener(new SwipeDetector.onSwipeEvent() {
            @Override
            public void SwipeEventDetected(View v, SwipeDetector.SwipeTypeEnum swipeType) {
                if (swipeType == SwipeDetector.SwipeTypeEnum.LEFT_TO_RIGHT) {
                	execBascula(false);
                }
                if (swipeType == SwipeDetector.SwipeTypeEnum.RIGHT_TO_LEFT) {
                	execBascula(true);
                }
            }

        });
        if(getActivity() instanceof AppSecUIMain) {
			((AppSecUIMain) getActivity()).initializeIsTablet();
		}

		return view;
	}

	/**
	 * Shows the status label; a blank title keeps the previous text.
	 */
	@SuppressLint("NewApi")
	public void setCallerName(String title)
	{
		Log.d(AppSecGlobals.TAG_VIDEO, "[VIDEO] TITLE is set to: " + title);
		if(tbVideoStatus != null) 
		{
			tbVideoStatus.setVisibility(TextView.VISIBLE);
			if(title.trim().length() > 0) tbVideoStatus.setText(title.trim());
		}
	}
	
	/**
	 * Writes the peer's name into tbVideoStatus, with a null name treated as "". Each of the four
	 * priority flags appends PriorityLabel and uses its own colour, for example CALLFLAG_PRIOCALL2
	 * gives "name PriorityLabel" in selsalin_priority2; other flag values show the plain name in
	 * selsalin_color.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void initCallerTitle(Activity act)
	{
		String display = AppSecUtils.getElementNameByVIP(act, AppSecEngine.getInstance().getPeerVipAddress(), AppSecEngine.getInstance().getPeerVipSubAddress());
        if(display == null) display = "";
		  
        int prioflag = AppSecEngine.getInstance().getSignalingHandler().getPriorityFlags();
        
        if(prioflag == SelsalinSignaling.CALLFLAG_PRIOCALL1)
        {
        	tbVideoStatus.setText(display + " " + getResources().getString(R.string.PriorityLabel));
        	tbVideoStatus.setTextColor(act.getResources().getColor(R.color.selsalin_priority1));
        }
        else if(prioflag == SelsalinSignaling.CALLFLAG_PRIOCALL2)
        {
        	tbVideoStatus.setText(display + " " + getResources().getString(R.string.PriorityLabel));
        	tbVideoStatus.setTextColor(act.getResources().getColor(R.color.selsalin_priority2));
        }
        else if(prioflag == SelsalinSignaling.CALLFLAG_PRIOCALL3)
        {
        	tbVideoStatus.setText(display + " " + getResources().getString(R.string.PriorityLabel));
        	tbVideoStatus.setTextColor(act.getResources().getColor(R.color.selsalin_priority3));
        }
        else if(prioflag == SelsalinSignaling.CALLFLAG_PRIOCALL4)
        {
        	tbVideoStatus.setText(display + " " + getResources().getString(R.string.PriorityLabel));
        	tbVideoStatus.setTextColor(act.getResources().getColor(R.color.selsalin_priority4));
        }
        else 
		{
			tbVideoStatus.setText(display);
			tbVideoStatus.setTextColor(act.getResources().getColor(R.color.selsalin_color));
		}
        
		Log.i(AppSecGlobals.TAG_VIDEO, "[VIDEO] Update TITLE is: " + display); 
	}
	
	/**
	 * Stores the local IP with the two ports; initialize reports an initialization error when no
	 * local address is found.
	 */
	public void initializeStreamData(short udpVideoPort, short udpAudioPort)
	{
		this.p_ipaddr = ConnectivityInfo.getLocalIpAddress();
		this.p_udpvideo = udpVideoPort;
		this.p_udpaudio = udpAudioPort;
	}

	/**
	 * Decides the stream mode from the stored address and ports: with a non-zero video port it is
	 * audio and video; with no video port, whatever the audio port, it is audio only; a null
	 * address is an error. Repeating the current mode returns early, after only updating the
	 * renderer's address and port or refreshing the title, and switching from video to audio tears
	 * video down first.
	 */
	public void initialize(Activity act) 
	{
		Log.i(AppSecGlobals.TAG, "[CALL TYPE] INITIALIZE STREAM...");
		if (this.p_ipaddr != null && this.p_udpvideo > 0) 
        {
            Log.d(AppSecGlobals.TAG_VIDEO, "[CALL TYPE] STREAMING_AUDIO_VIDEO: p_ipaddr:" + this.p_ipaddr + " p_udpvideo:" + this.p_udpvideo);  
        	// demoRenderer must already exist here; init and enableVideo create it before reaching
        	// this point.
        	demoRenderer.ipAddress = p_ipaddr;
        	demoRenderer.udpVideo = p_udpvideo;
        	
            if(playerType == selsalinPlayerType.STREAMING_AUDIO_VIDEO)
            {
               Log.w(AppSecGlobals.TAG_VIDEO, "[CALL TYPE] ALREADY STREAMING_AUDIO_VIDEO");
               return;
            }
            
            playerType = selsalinPlayerType.STREAMING_AUDIO_VIDEO;           
        }     
        else if (this.p_ipaddr != null && this.p_udpvideo == 0 && this.p_udpaudio > 0) 
        {   
            Log.d(AppSecGlobals.TAG_VIDEO, "[CALL TYPE] STREAMING_AUDIO_ONLY: p_ipaddr:" + this.p_ipaddr + " p_udpvideo:" + this.p_udpvideo + " p_udpaudio:" + this.p_udpaudio);  

            if(playerType == selsalinPlayerType.STREAMING_AUDIO_ONLY)
            {
            	Log.w(AppSecGlobals.TAG_VIDEO, "[CALL TYPE] ALREADY STREAMING_AUDIO_ONLY");
            	initCallerTitle(act);
                return;
            }
            else if(playerType == selsalinPlayerType.STREAMING_AUDIO_VIDEO) disableVideo();
            playerType = selsalinPlayerType.STREAMING_AUDIO_ONLY; 
        }
        else if (this.p_ipaddr != null) 
        {
        	Log.d(AppSecGlobals.TAG_VIDEO, "[CALL TYPE] STREAMING_AUDIO_ONLY bis: p_ipaddr:" + this.p_ipaddr + " p_udpvideo:" + this.p_udpvideo + " p_udpaudio:" + this.p_udpaudio);  
        	
            if(playerType == selsalinPlayerType.STREAMING_AUDIO_ONLY)
            {
            	Log.w(AppSecGlobals.TAG_VIDEO, "[CALL TYPE] ALREADY STREAMING_AUDIO_ONLY");
            	initCallerTitle(act);
                return;
            }
            else if(playerType == selsalinPlayerType.STREAMING_AUDIO_VIDEO) disableVideo();
            playerType = selsalinPlayerType.STREAMING_AUDIO_ONLY; 
        }
        else
        {
        	Log.e(AppSecGlobals.TAG, "SelsalinVideoPlayer: Initialization error");
            return;
        }     
		
	    // The surface is built only for audio and video; a failure is printed and the container is
	    // still made visible.
	    if (playerType == selsalinPlayerType.STREAMING_AUDIO_VIDEO)
        {
            try
            {
                createVideoPlayer(act);
                initSDL(act);
            }
            catch (Exception e) { e.printStackTrace(); }
            videoContainer.setVisibility(FrameLayout.VISIBLE);
        }
					
        // Every successful path ends by refreshing the title, rerunning the layout setup (which
        // restarts the updater) and binding the non-grab, non-recording buttons.
        initCallerTitle(act);
        veryFirstLayoutSetup(act);
        handleButtonsForVedo(act, false, false);
	}

	/**
	 * Native libraries are loaded before the GL surface from the activity layout gets the
	 * renderer; the surface then takes focus and is brought on top, and the snapshot and record
	 * buttons are shown and bound.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@SuppressWarnings("deprecation")
	public void initSDL(Activity act)
	{
		Log.i(AppSecGlobals.TAG, "initSDL() CALLED");
		
		AppSecGlobals.LoadNativeLibraries();
		
		surfaceView = (GLSurfaceView_SDL) act.findViewById(R.id.glsurfaceview);
		Log.i(AppSecGlobals.TAG, "got the surface view");
		surfaceView.setRenderer(demoRenderer);
		Log.i(AppSecGlobals.TAG, "Set the surface view renderer");
		
		surfaceView.setFocusable(true);
		surfaceView.requestFocus();
		
		setOnTop(true);

		saveImgButton.setImageResource(R.drawable.presa_screenshot);
		saveImgButton.setVisibility(ImageButton.VISIBLE);
		saveImgButton.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean retval = false;
				
				// Returning true on ACTION_DOWN is what lets the listener receive the following
				// ACTION_UP, where the snapshot is taken.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					saveImgButton
							.setImageResource(R.drawable.presa_screenshot_selected);
					retval = true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " Dump IMAGE...");
					// The timestamp is unit time plus whole seconds since MOBILE_TIME: UNIT_TIME
					// 1000 with 30500 ms elapsed gives 1000 + 30 = 1030, since the division
					// truncates.
					dumpImage(tbVideoStatus.getText(), RemoteComDataBase.UNIT_TIME + (int) ((System.currentTimeMillis() - RemoteComDataBase.MOBILE_TIME) / 1000));

					saveImgButton
							.setImageResource(R.drawable.presa_screenshot);
					retval = true;
				}
				
				return retval;
			}
		}
		);
		
		recordVideoButton.setImageResource(R.drawable.registrazione);
		recordVideoButton.setVisibility(ImageButton.VISIBLE);
		// A tap on the record button toggles a normal, non-alarm recording.
		recordVideoButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				toggleVideoRec(false, false);
			}
		});
	}
	
	/**
	 * force_stop with nothing recording returns without touching the UI. Otherwise the UI branch
	 * follows the recording state before the call, and recordVideo then starts or stops the native
	 * recording.
	 */
	public void toggleVideoRec(boolean alarm, boolean force_stop)
	{
		if(force_stop && !recording) return;
		
		if(!recording)
		{
			Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " START recording VIDEO...");
			recordVideoButton
			.setImageResource(R.drawable.registrazione_selected);
			tbCurrentTime.setVisibility(TextView.VISIBLE);
			tbSpotRecImg.setVisibility(TextView.VISIBLE);
			resetRecTimer();
			// The clock needs the Updater loop running, so it is restarted with a fresh Runnable.
			restartUpdater();
		}
		else
		{
			Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " STOP recording VIDEO!");
			recordVideoButton
			.setImageResource(R.drawable.registrazione);
			tbCurrentTime.setVisibility(TextView.INVISIBLE);
			tbSpotRecImg.setVisibility(TextView.INVISIBLE);
			stopRecTimer();
		}
		
		recordVideo(tbVideoStatus.getText(), 
					RemoteComDataBase.UNIT_TIME + (int) ((System.currentTimeMillis() - RemoteComDataBase.MOBILE_TIME) / 1000), alarm);
	}
	
	/**
	 * Cancels the PalIp movie when that handler is in VIDEO mode, stops audio, tears video down
	 * and resets the mode to NO_TYPE, then clears RTSP_URL and stops the updater. Each step checks
	 * its own state, so repeated calls from onPause, onStop and the end button do no double work.
	 */
	public void closeAllStreams()
	{
		Log.i(AppSecGlobals.TAG, "closeStreams CALLED");
		if(AppSecEngine.getInstance().getPalIpComHandler() != null && AppSecEngine.getInstance().getPalIpComHandler().getPalIpType() == PalIpComHandler.palIpType.VIDEO)
		{
			AppSecEngine.getInstance().getPalIpComHandler().sendMovieCancelMsg();
		}
		
		if(grabber != null)
		{
			grabber.stop_grab();
			grabber = null;
			Log.d(AppSecGlobals.TAG, "Stop Audio Grabber...");
		}
		
		if(SelsalinAudioPlayer.getInstance().isPlaying())
		{
			SelsalinAudioPlayer.getInstance().stop();
			Log.d(AppSecGlobals.TAG, "Stop Audio Player...");
		}
		
		if (playerType == selsalinPlayerType.STREAMING_AUDIO_VIDEO)
		{
			Log.i(AppSecGlobals.TAG_VIDEO, "Destroying demoRenderer...");
			
			disableVideo();
			playerType = selsalinPlayerType.NO_TYPE;
		}
		
		Log.i(AppSecGlobals.TAG_VIDEO, "Resetting RTSP_URL...");		
		HomeFragment.RTSP_URL = "";
		stopUpdater();
	}

	/**
	 * Tells the grabber to mute when it exists; _isMute flips whether or not a grabber is present,
	 * and the return value is 0 in every case.
	 */
	public int mute()
	{
		if(grabber!=null)
		{
			grabber.mute();
		}
		else
		{
			Log.e(AppSecGlobals.TAG, "Grabber not initialized, not able to set mute state!");
		}
		
		if(!_isMute)
		{
			_isMute = true;
			
		}
		else
		{
			_isMute = false;
			
		}
		return 0;
	}

	/**
	 * The grabber is prepared, echo cancellation is set up with the stored AEC setting, then
	 * sending starts, then the local player.
	 */
	public void startAudioStream()
	{
		Log.i(AppSecGlobals.TAG_VIDEO, "StartAudioStream CALLED");
		initAudioTx();
		AppSecEngine.getInstance().getSignalingHandler().nativeInitAec(UiSettings.getAecSetting());
		startAudioTx();
		startAudioRx();	
	}
	
	private void initAudioTx()
	{
		Log.i(AppSecGlobals.TAG_VIDEO, "[MIC] AEC: Called initAudioTx");
		try
		{
			// Errors while obtaining or preparing the grabber are logged, and startAudioTx then
			// finds either no grabber or an unprepared one.
			grabber = SelsalinAudioGrabber.getInstance(new AppSecUiEvent(200.0, "SelsalinTesterEvent"));
			grabber.prepare();
		}
		catch (Exception e) 
		{
			Log.e(AppSecGlobals.TAG_VIDEO, "[MIC] AEC: Error initing AudioTx");
		}
	}
	 
	private void startAudioTx()
	{
		try
		{			
			// Sending needs both a peer address and a grabber; InetAddress.getByName failures and
			// grab errors are caught and logged.
			if(peer_ip != null && grabber != null) 
			{
				grabber.initializeNet(InetAddress.getByName(peer_ip), peer_udp);
				grabber.grab();
			}
			else
			{
				Log.e(AppSecGlobals.TAG_VIDEO, "[MIC] Error while starting grabbing: dest ip address is NULL!");
			}
		}
		catch (Exception e)
		{
			Log.e(AppSecGlobals.TAG_VIDEO, "[MIC] AEC: Error starting AudioTx");
		}
	}
	
	private void startAudioRx()
	{
		// A running player is stopped first so each call starts a fresh session on the local
		// address and UDPAUDIO_PORT.
		if(SelsalinAudioPlayer.getInstance().isPlaying())
		{
			Log.i(AppSecGlobals.TAG_SIGNALING, "[PLAYER] Stopping player before restarting a new session");
			SelsalinAudioPlayer.getInstance().stop();
		}
		
		if(!SelsalinAudioPlayer.getInstance().isPlaying())
		{
			try
			{
				Log.i(AppSecGlobals.TAG_SIGNALING, "[PLAYER] Starting a new player session with UDP_PORT:" + UDPAUDIO_PORT);
				SelsalinAudioPlayer.getInstance().playAudio(InetAddress.getByName(ConnectivityInfo.getLocalIpAddress()), UDPAUDIO_PORT);
			}
			catch (Exception e)
			{
				Log.e(AppSecGlobals.TAG_VIDEO, "[PLAYER] Error starting the player", e);
			}
		}
	}
	
	/**
	 * Clears stop and posts a new Updater instance, so the clock keeps ticking after a
	 * stopUpdater.
	 */
	public void restartUpdater()
	{
		startUpdater();
		timerUpdater = new Updater();
		mHandler.postDelayed(timerUpdater, 500);
	}
	
	/**
	 * These only set the shared static flag; the loop notices it on its next run.
	 */
	private static void startUpdater()
	{
		Log.d(AppSecGlobals.TAG_VIDEO, "[UPDATER] Updater started");
		stop = false;
	}
	
	private static void stopUpdater()
	{
		Log.d(AppSecGlobals.TAG_VIDEO, "[UPDATER] Updater stopped");
		stop = true;
	}
	
	/**
	 * Switches to GRAB_ONLY: shows the pager inside videoContainer, creates its adapter once, pins
	 * the line indicator to the bottom with a 5 px margin, hides the record and snapshot buttons
	 * and writes the grabs to disk each time it runs.
	 */
	@SuppressWarnings("deprecation")
	public void showGrabPager(Activity act)
	{
		playerType = selsalinPlayerType.GRAB_ONLY;
		
		viewPager = (ViewPager) videoContainer.findViewById(R.id.viewpager);
		viewPager.setVisibility(ViewPager.VISIBLE);
		
		if(viewPager.getAdapter() == null)
		{
			Log.i(AppSecGlobals.TAG_VIDEO, AppSecGlobals.APP_NAME + " Creation of GRAB pager!");
			ImagePagerAdapter adapter = new ImagePagerAdapter();
			viewPager.setAdapter(adapter);
		}
		
		lineIndicator = (LinePageIndicator) videoContainer.findViewById(R.id.lineindicator);
		lineIndicator.setVisibility(View.VISIBLE);
		lineIndicator.setViewPager(viewPager);
		
		silhouette.setVisibility(ImageView.GONE);
	
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.setMargins(0, 0, 0, 5);
		lineIndicator.setLayoutParams(layoutParams);
		
		recordVideoButton.setVisibility(ImageButton.INVISIBLE);
		saveImgButton.setVisibility(ImageButton.INVISIBLE);
		
		Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " Saving grabs...");
		saveGrabImages();
	}
	
	/**
	 * title must be non-null because it is trimmed; act is not read. Hides the phone buttons and
	 * binds answer (hide itself, answer, stop sound) and end (refuse, return to the primary
	 * fragment on tablets or hide the grab on phones, stop sound, close streams).
	 */
	public void handleButtonsForIntercall(Activity act, String title)
	{
		Log.i(AppSecGlobals.TAG_VIDEO, "[VIDEO] handleButtonsForIntercall with title: " + title);
		
		tbVideoStatus.setVisibility(TextView.VISIBLE);
		tbChiamataInCorso.setVisibility(TextView.GONE);
		tbChiamataDa.setVisibility(TextView.GONE);
		if(title.trim().length() > 0) tbVideoStatus.setText(title.trim());
		saveImgButton.setVisibility(ImageButton.INVISIBLE);
		recordVideoButton.setVisibility(ImageButton.INVISIBLE);
		Log.d(AppSecGlobals.TAG_VIDEO, "[VIDEO] TITLE is visible and set to: " + title);
		
		HomeFragment.phoneButton.setVisibility(Button.GONE);
		HomeFragment.phoneButton.setOnClickListener(new OnClickListener() 
		{				 					
			public void onClick(View v)
			{
				HomeFragment.phoneButton.setVisibility(Button.GONE);
				AppSecEngine.getInstance().getSignalingHandler().answerCall();
				AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
			}
		});
		
		HomeFragment.phoneEndButton.setVisibility(Button.GONE);
		HomeFragment.phoneEndButton.setOnClickListener(new OnClickListener()
		{
			@Override    
			public void onClick(View v)
			{
				if(AppSecEngine.getInstance().getIsTabletDevice())
				{
	                AppSecEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCall(SelsalinSignaling.INCOMING_CALL_REFUSE);
					((AppSecUIMain) AppSecUIMain.mContext).showPrimaryFragment(false, false);
				}
				else
				{
				    AppSecEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCall(SelsalinSignaling.INCOMING_CALL_REFUSE);
					((AppSecUIMain) AppSecUIMain.mContext).getHomeFragment().hideGrab();
				}	
				AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
				closeAllStreams();
			}
		});
	}	
	
	/**
	 * Sets the buttons for a recording started by an alarm: not a grab view, recording mode.
	 */
	public void setFragmentForVideoRecOnAlarm(Activity act)
	{
		handleButtonsForVedo(act, false, true);
	}
	
	@SuppressWarnings("deprecation")
	public void handleButtonsForVedo(Activity act, boolean isGrab, final boolean isVideoRec)
	{
		HomeFragment.basculaButton.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v)
			{
				execBascula(true);
			}
		});
		
		if(isGrab)
		{
			if(viewPager != null) viewPager.setVisibility(ViewPager.VISIBLE);
		}
		else
		{
			if(viewPager != null) viewPager.setVisibility(ViewPager.GONE);
		}
		
		tbVideoStatus.setVisibility(TextView.VISIBLE);

		// In grab mode the title is the description of the grabbed camera on the grabbed PALIP
		// entry.
		if(isGrab) tbVideoStatus.setText(RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].cam_desc[AppSecEngine.getInstance().getGrabCamId()]);
		
		tbChiamataInCorso.setVisibility(TextView.GONE);
		// tbChiamataDa serves as the close control: on tablets it stops recording, refuses and
		// returns to the primary fragment; on phones it hides the grab.
		tbChiamataDa.setText(R.string.close_button);
		tbChiamataDa.setVisibility(TextView.VISIBLE);
		
		tbChiamataDa.setOnClickListener(new OnClickListener() 
		{ 
			public void onClick(View v) 
			{
				if(AppSecEngine.getInstance().getIsTabletDevice())
				{
					stopVideoRecording();
					if(AppSecEngine.getInstance().getSignalingHandler() != null) 
						AppSecEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCall(SelsalinSignaling.INCOMING_CALL_REFUSE);
					((AppSecUIMain) AppSecUIMain.mContext).showPrimaryFragment(false, false);
				}
				else
				{
					((AppSecUIMain) AppSecUIMain.mContext).getHomeFragment().hideGrab();
				}
			}
		});		
		
		// A live view shows the camera sequence icon and hides the video alarm button; grab or
		// recording views show the live icon, and only grab views with DB version 26 or later get
		// the video alarm button.
		if(!isGrab && !isVideoRec) 
		{
			HomeFragment.basculaButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.sequenza_telecamere_grigia, 0, 0);
			HomeFragment.videoAlarmButton.setVisibility(Button.GONE);
		}
		else 
		{
			HomeFragment.basculaButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.live, 0, 0);
			if(UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26 && !isVideoRec)
			{
				HomeFragment.videoAlarmButton.setVisibility(Button.VISIBLE);
				HomeFragment.videoAlarmButton.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v) 
					{
						// The updater is stopped before video processing of the pending
						// notification starts.
						VideoFragment.stopUpdater();
						AppSecEngine.getInstance().startVideoProcessing(AppSecEngine.getInstance().pendingNotification);
					}
				});	
			}
		}

		if(isVideoRec)
		{
			saveImgButton.setVisibility(ImageButton.INVISIBLE);
			recordVideoButton.setVisibility(ImageButton.INVISIBLE);
			tbCurrentTime.setVisibility(TextView.INVISIBLE);
			tbSpotRecImg.setVisibility(TextView.INVISIBLE);
		}
		
		HomeFragment.basculaButton.setVisibility(Button.VISIBLE);
		// This listener replaces any earlier click listener on basculaButton.
		HomeFragment.basculaButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
			    // A live view steps to the next favourite; a grab or alarm recording switches to
			    // the live stream of the grabbed camera instead.
			    if(playerType != selsalinPlayerType.GRAB_ONLY && isVideoRec == false)
			    {
			    	Log.d(AppSecGlobals.TAG_VIDEO, AppSecGlobals.APP_NAME + " Bascula request as NOT GRAB_ONLY");
			    	execBascula(true);
			    }
			    else
			    {
			    	// The live switch is refused while the signaling handler reports RTSP unstable
			    	// (0).
			    	if(AppSecEngine.getInstance().getSignalingHandler() != null && AppSecEngine.getInstance().getSignalingHandler().nativeIsRtspInStableState() == 0)
			        {
			        	Log.i(AppSecGlobals.TAG, "AZIONE NON ESEGUITA as GRAB_ONLY - RTSP NOT IN STABLE STATE");
			        	Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.ActionNotPossible), Toast.LENGTH_SHORT).show();
			        	return;
			        }
			    	
			    	Log.d(AppSecGlobals.TAG_VIDEO, AppSecGlobals.APP_NAME + " Bascula request as GRAB_ONLY");
			    	// Builds a "C" element for the grabbed camera with subaddress camId + 1; its
			    	// id is palip * 100 + camId, so PALIP 2, camera 3 gives id 203 and subaddress
			    	// "4".
			    	final AddressBookElement element = new AddressBookElement(
			    			RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].cam_desc[AppSecEngine.getInstance().getGrabCamId()],
			    			"",
			    			"",
			    			RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].vipAddress,
			    			"" + (AppSecEngine.getInstance().getGrabCamId() + 1),
			    			"",
			    			"",
			    			"C",
			    			"",
			    			"",
			    			"", 
			    			AppSecEngine.getInstance().getGrabPalIp(), 
			    			AppSecEngine.getInstance().getGrabCamId());
			    	element.setId(AppSecEngine.getInstance().getGrabPalIp() * 100 + AppSecEngine.getInstance().getGrabCamId());
			    	
			    	// The signaling handler is created before elementBascula is set on it, since
			    	// showNextElement reads the handler.
			    	AppSecEngine.getInstance().createSignalingHandler(AppSecGlobals.appContext);
			    	AppSecEngine.getInstance().getSignalingHandler().elementBascula = element;

		    		Log.i(AppSecGlobals.TAG_VIDEO, "Stop recorded video and switch to realtime stream...");
		    		stopUpdater();
			    	stopVideoRecording(); //must always be stopped
			    	
					if(AppSecEngine.getInstance().getPalIpComHandler() != null && AppSecEngine.getInstance().getPalIpComHandler().getPalIpType() == PalIpComHandler.palIpType.VIDEO)
					{
						AppSecEngine.getInstance().getPalIpComHandler().sendMovieCancelMsg();
					}
							
			    	HomeFragment.RTSP_URL = "";
			    	// showNextElement runs on the UI thread 500 ms later, after the recording
			    	// stop and movie cancel above have been issued.
			    	mHandler.postDelayed(new Runnable() {
						@Override
						public void run()
						{
					    	showNextElement(element);
						}
			    	}, 500); 
			    }
			}
		});
	}	

	/**
	 * The two branches exclude each other: live views refuse the call, tear video down and stop
	 * the updater; grab views empty the container, drop the surface and detach the pager adapter.
	 */
	public void disableAllVedoItems()
	{
		if(playerType != selsalinPlayerType.GRAB_ONLY)
        {
			if(AppSecEngine.getInstance().getSignalingHandler() != null) AppSecEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCall(SelsalinSignaling.INCOMING_CALL_REFUSE);			
			disableVideo();
            stopUpdater();
        }
		
		if(playerType == selsalinPlayerType.GRAB_ONLY)
		{
			Log.i(AppSecGlobals.TAG_VIDEO, "[VIDEO] removeAllViews from videoContainer");
			videoContainer.removeAllViews();		
			itemVideoPlayer = null;
			setOnTop(false);
			surfaceView = null;
			
			if(viewPager != null && viewPager.getAdapter() != null)
			{
				viewPager.setAdapter(null);
			}
			viewPager = null;
		}
	}
	
	/**
	 * Cycles through favourite contacts, and only when there are more than two. With no current
	 * element, the first one visited becomes current. Forward takes the element after the match
	 * and wraps to 0 after index size-2: with 5 contacts, a match at 3 gives 0 and a match at 1
	 * gives 2. Backward starts at size-2 and wraps from 0 back to size-2: with 5 contacts, a match
	 * at 0 gives 3. The timeout window is reset before each switch.
	 */
	protected void execBascula(boolean upper)
	{
		AddressBookDb addressBook = new AddressBookDb(AppSecGlobals.appContext);
        List<AddressBookElement> contacts = addressBook.getAllFavouriteContacts(true);
        if(contacts.size() > 2)
        {
        	if(upper)
        	{
	            for(int i = 0; i < contacts.size(); i++)
	            {
	            	AddressBookElement e = contacts.get(i);
	            	if(e == null || AppSecEngine.getInstance().getSignalingHandler() == null) break;
	            	else
	            	{
	            		if(AppSecEngine.getInstance().getSignalingHandler().elementBascula == null) AppSecEngine.getInstance().getSignalingHandler().elementBascula = e;
	            		
	            		if(e.getId() == AppSecEngine.getInstance().getSignalingHandler().elementBascula.getId()) 
	            		{
	            			if(contacts.size() == 2) break;
	            			int index = 0;
	            			if(i == contacts.size() - 2) index = 0;
	            			else index = i + 1; 

	            			resetTimeoutTimer();
	            			showNextElement(contacts.get(index));
	            			break;
	            		}
	            	}
	            }
        	}
        	else
        	{
        		for(int i = contacts.size() - 2; i >= 0; i--)
            	{
				    AddressBookElement e = contacts.get(i);
				    if(e == null || AppSecEngine.getInstance().getSignalingHandler() == null) break;
				    else
				    {
            			if(AppSecEngine.getInstance().getSignalingHandler().elementBascula == null) AppSecEngine.getInstance().getSignalingHandler().elementBascula = e;
            		
            			if(e.getId() == AppSecEngine.getInstance().getSignalingHandler().elementBascula.getId()) 
            			{
            				if(contacts.size() == 2) break;
            				int index = contacts.size() - 2;
            				if(i == 0) index = contacts.size() - 2;
            				else index = i - 1;
	
            				resetTimeoutTimer();
            				showNextElement(contacts.get(index));
            				break;
	            		}
            		}
            	}
        	}
        }
	}
	
	/**
	 * Reads the launch extras: ENABLE_VIDEO upgrades the call, the two recording messages set or
	 * stop recording and make the return value false, and any other message wakes the screen over
	 * the keyguard and stores the call type. A missing key reads as 0 through Bundle.getInt.
	 */
	public boolean readExtraForCallInit(Bundle _extra, Activity myact, boolean insideExtActivity)
	{
		boolean retval = true;
		
		if(_extra != null)
		{
			Log.d(AppSecGlobals.TAG_VIDEO, "[VIDEO] VideoFragment Read Extra data CALL"); 
		         
			if(_extra.getInt("vedo_func_message") == AppSecGlobals.ENABLE_VIDEO)
			{
				Log.d(AppSecGlobals.TAG_VIDEO, "[VIDEO] Read Extra data ... ENABLE VIDEO");
				enableVideo(null);  
			}
			else
			{  
				_wasVisible = _extra.getBoolean("vedo_app_visible");
				Log.d(AppSecGlobals.TAG, "[VIDEO] Read Extra data - wasVisible: " + _wasVisible); 
				
				saved_call_type = _extra.getInt("vedo_alert_message");
				if(saved_call_type == AppSecGlobals.START_VIDEO_REC)
				{
					Log.d(AppSecGlobals.TAG_VIDEO, "[VIDEO] Read Extra data ... START VIDEO REC");
					// act is passed as null because handleButtonsForVedo does not read it.
					handleButtonsForVedo(null, false, true);
					retval = false;
				}
				else if(saved_call_type == AppSecGlobals.STOP_VIDEO_REC)
				{
					Log.d(AppSecGlobals.TAG_VIDEO, "[VIDEO] Read Extra data ... STOP VIDEO REC");
					toggleVideoRec(true, true); 
					retval = false;
				}
				else
				{
                    Window win = myact.getWindow();
                    Log.i(AppSecGlobals.TAG_BG, "[BG] VIDEO: DISABLE KEYGUARD");
                    // Dismisses the keyguard, shows over the lock screen, turns the screen on and
                    // keeps it on.
                    win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); 
		            win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                   
                    if(saved_call_type == AppSecGlobals.FROM_GENERIC_DEVICE)
		            {
		            	Log.d(AppSecGlobals.TAG_VIDEO, "[VIDEO] Read Extra data ... CALL INCOMING");
		            	// An incoming generic call from a video-capable peer is stored as
		            	// FROM_AUDIO_VIDEO_DEVICE.
		            	if(AppSecEngine.getInstance().isPeerVideoCapable()) onCallHandling(AppSecGlobals.FROM_AUDIO_VIDEO_DEVICE, insideExtActivity);
		            	else onCallHandling(saved_call_type, insideExtActivity);
		            }	                    
                    else if(saved_call_type == AppSecGlobals.TO_PEXT_CALL || saved_call_type == AppSecGlobals.TO_PINT_CALL)
                    {
                    	Log.d(AppSecGlobals.TAG_VIDEO, "[VIDEO] Read Extra data ... CALL OUTGOING");	                    
                    	onCallHandling(saved_call_type, insideExtActivity);
                    }
                    else if(saved_call_type == AppSecGlobals.GET_GRABS)
                    {
                    	Log.d(AppSecGlobals.TAG_VIDEO, "[VIDEO] Read Extra data ... GET GRABS FOR INCOMING NOTIFICATION");	                    
                    	onCallHandling(saved_call_type, insideExtActivity);
                    }     
				}
			}
		}	                
		return retval;
	}
	
	/**
	 * Stores only the call type and hosting mode; the stream itself is built later by init or
	 * enableVideo.
	 */
	private void onCallHandling(int type, boolean insideExtActivity)
	{
		Log.i(AppSecGlobals.TAG_VIDEO, "[VIDEO] onCallHandling - Called with type: " + type);
		setCallType(type);
		setActivityContaining(insideExtActivity);
	}
	
	/**
	 * Writes each of the first num_grabs grabs to <external
	 * storage>/base_media/<server>/base_alarm/<date>_<camera>_N.jpg, recycling each bitmap after
	 * saving. If the folder cannot be created a toast is shown and saving is still tried; the
	 * success toast appears when there is at least one grab.
	 */
	protected void saveGrabImages() 
	{	
		String rootPath = Environment.getExternalStorageDirectory() + File.separator + AppSecGlobals.base_media_url + File.separator + UiUnitSettings.getServerName() + File.separator + AppSecGlobals.base_alarm_url + File.separator;
		File dir = new File(rootPath);
		if(!dir.exists() || !dir.isDirectory())
		{
			Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " Path does not exist:" + rootPath + " Creating it...");
			if (!dir.mkdirs())
			{
				Log.w(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " Error creating path:" + rootPath);
				Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.snap_error_dir), Toast.LENGTH_SHORT).show();
			}
		}

		int grab_time = RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].grab_time;
		String cam_name = RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].cam_desc[AppSecEngine.getInstance().getGrabCamId()];
		String rootFile = rootPath + AppSecUtils.getDateCurrentTimeForFile(grab_time) + "_" + fileNamePart(cam_name) + "_";
		
		if(RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].num_grabs >= 1) 
		{
			byte[] img1 = RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].grab1;
			Bitmap bmp1 = BitmapFactory.decodeByteArray(img1, 0, img1.length);
			saveImage(rootFile + "1.jpg", bmp1);
			bmp1.recycle();
		}
		
		if(RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].num_grabs >= 2) 
		{
			byte[] img2 = RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].grab2;
			Bitmap bmp2 = BitmapFactory.decodeByteArray(img2, 0, img2.length);
			saveImage(rootFile + "2.jpg", bmp2);
			bmp2.recycle();
		}
		
		if(RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].num_grabs >= 3) 
		{
			byte[] img3 = RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].grab3;
			Bitmap bmp3 = BitmapFactory.decodeByteArray(img3, 0, img3.length);
			saveImage(rootFile + "3.jpg", bmp3);
			bmp3.recycle();
		}
		
		if(RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].num_grabs >= 4) 
		{
			byte[] img4 = RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].grab4;
			Bitmap bmp4 = BitmapFactory.decodeByteArray(img4, 0, img4.length);
			saveImage(rootFile + "4.jpg", bmp4);
			bmp4.recycle();
		}
		
		if(RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].num_grabs >= 1) Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.snap_created), Toast.LENGTH_SHORT).show();
	}
	
	protected void saveImage(String path, Bitmap bmp)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Each image is recompressed as JPEG at quality 40 into memory before it is written.
		bmp.compress(Bitmap.CompressFormat.JPEG, 40, bytes);
		FileOutputStream fo = null;
		File f;
		try 
		{
			f = new File(path);
			f.createNewFile();
			fo = new FileOutputStream(f);
			fo.write(bytes.toByteArray());
			fo.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			Log.w(AppSecGlobals.TAG_VIDEO, "[VIDEO] Error saving files with path " + path);
			if (fo != null) try { fo.close(); } catch (IOException x) {}
			// a file not written is not handed to the media store
			return;
		}
		// Only files written without an IOException are added to media_added.
		AppSecGlobals.media_added.add(path);
	}
	
	/**
	 * Has the native renderer save the current frame as <date>_<title>.jpg in the snapshot folder,
	 * then shows the snapshot toast and records the path in media_added after the native call.
	 */
	public void dumpImage(CharSequence cam_title, int timestamp) 
	{
		String rootPath = Environment.getExternalStorageDirectory() + File.separator + AppSecGlobals.base_media_url + File.separator + UiUnitSettings.getServerName() + File.separator + AppSecGlobals.base_snap_url + File.separator;
		File dir = new File(rootPath);
		if(!dir.exists() || !dir.isDirectory())
		{
			Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " Path does not exist:" + rootPath + " Creating it...");
			if (!dir.mkdirs()) 
			{
				Log.w(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " Error creating path:" + rootPath);
				Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.snap_error_dir), Toast.LENGTH_SHORT).show();
			}
		}
		
        String rootFile = rootPath + AppSecUtils.getDateCurrentTimeForFile(timestamp) + "_" + fileNamePart(cam_title.toString()) + ".jpg";
		
		DemoRenderer.nativeSaveIMG(rootFile);
		Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.snap_created), Toast.LENGTH_SHORT).show();
	
		AppSecGlobals.media_added.add(rootFile);
	}

	/**
	 * When idle, starts native recording to a .3gp file in the alarm or video folder and marks
	 * recording; when recording, stops. A folder that cannot be created aborts with a toast before
	 * recording starts.
	 */
	public void recordVideo(CharSequence cam_title, int timestamp, boolean is_alarm)
	{		
		if(!recording)
		{
			String rootPath = Environment.getExternalStorageDirectory() + File.separator + AppSecGlobals.base_media_url + File.separator + UiUnitSettings.getServerName() + File.separator + (is_alarm == true ? AppSecGlobals.base_alarm_url : AppSecGlobals.base_video_url) + File.separator;
			File dir = new File(rootPath);
			if(!dir.exists() || !dir.isDirectory())
			{
				Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " Path does not exist:" + rootPath + " Creating it...");
				if (!dir.mkdirs())
				{
        			Log.w(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " Error creating path:" + rootPath);
					Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.video_error_dir), Toast.LENGTH_SHORT).show();
        			return;
				}
			}
			
			// Time Duration management
			if(time_rec != 0)
			{
				// time_rec is one-shot: a non-zero value names this file and is then reset, so the
				// next recording uses the computed time again.
				timestamp = time_rec;
				time_rec = 0;
			}
			
			String rootFile = rootPath + AppSecUtils.getDateCurrentTimeForFile(timestamp) + "_" + fileNamePart(cam_title.toString()) + ".3gp";
				
			DemoRenderer.nativeStartRecordingVideo(rootFile);
			recording = true;
			AppSecGlobals.media_added.add(rootFile);
		}
		else stopVideoRecording();
	}
	
	/**
	 * Trims the title and replaces slash, backslash and NUL with underscores so it adds no path
	 * segments: " Gate/1 " becomes "Gate_1".
	 */
	private static String fileNamePart(String name)
	{
		return name.trim().replace('/', '_').replace('\\', '_').replace('\0', '_');
	}
	
	/**
	 * The success toast appears only when the native stop returns 0; recording is cleared in
	 * either case, so callers may call this when nothing is recording.
	 */
	private void stopVideoRecording()
	{
		if(DemoRenderer.nativeStopRecordingVideo() == 0) 
			Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.video_created), Toast.LENGTH_SHORT).show();
		recording = false;
	}
}

/*
 * Captures microphone audio on its own thread and hands each block of PCM samples to native code.
 * prepare sets up the native encoder and initializeNet sets up native RTP sending to a given
 * address. Callers share one instance from getInstance, call prepare to start the thread,
 * initializeNet to set the destination and grab to begin forwarding; each stop_grab undoes one
 * getInstance. The thread reads until the stopped flag is set, then close releases the recorder
 * and native state. Every state change is reported to the current event handler.
 */
package com.selsalin.avapi;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.selsalin.ui.gui.UiSettings;
import com.quanenix.sec.support.AppSecEventHandler;
import com.quanenix.sec.support.AppSecGlobals;

import java.net.InetAddress;

public class SelsalinAudioGrabber extends Thread {
	
    public enum selsalinGrabberState
    {
    	NOT_INIT,
    	INTERNAL_ERROR,
    	READY,
    	GRABBING,
    	MUTE,
    	STOPPED
    }

	private AudioRecord m_recorder = null;
	/**
	 * Checked by the capture loop on every pass, so setting it true from another thread ends the
	 * loop; close also sets it once the thread has torn down.
	 */
	private volatile boolean stopped = false;
	
	private static SelsalinAudioGrabber m_instance = null;
	private InetAddress m_ipaddr = null;
	private short m_udpport = 0;
	private int m_volume = 5;
	private boolean enable_processing = false;
	/**
	 * Counts getInstance calls not yet matched by stop_grab. Two callers give 2; the first
	 * stop_grab drops it to 1 and capture goes on, and the second drops it to 0 and stops capture.
	 */
	private static int instance_counter = 0;
	
	private selsalinGrabberState grabberState = selsalinGrabberState.NOT_INIT;
	private AppSecEventHandler eventHandler = null;
    
    private static int[] mSampleRates = {8000, 11025, 22050, 16000, 44100};
    /**
     * findAudioRecord sizes it to as many shorts as the chosen recorder buffer size, and every
     * read in the loop reuses it.
     */
    private short[] buffer = null;
	
	private SelsalinAudioGrabber(AppSecEventHandler event)
	{
		m_instance = this;
		eventHandler = event;
		m_ipaddr = null; 
		m_udpport = 0;
		m_volume = 5;
		grabberState = selsalinGrabberState.READY;
		enable_processing = false;
		stopped = false;
		
		jniCheck();
	}
	
	public static SelsalinAudioGrabber getInstance(AppSecEventHandler event) // Singleton
	{		
		// A grabber whose thread has ended cannot be started again: a new one takes its place
		if (m_instance == null || m_instance.getState() == Thread.State.TERMINATED)
		{
			// The libraries are loaded before construction because the constructor already calls
			// jniCheck.
			AppSecGlobals.LoadNativeLibraries(); 
			
			m_instance = new SelsalinAudioGrabber(event);
			instance_counter = 0;
		}
		
		instance_counter++;
		// A grabber that was stopped but not yet replaced gets its fields back to the READY
		// defaults instead of being rebuilt.
		if(m_instance.stopped)
			reset(event);
		m_instance.eventHandler = event;
		return m_instance;
	}
	
	public native void setClipLevel(int vol);
	public native void setBetaLevel(int vol);
	
	public int prepare()
	{
		// The volume is read from settings on every call and passed to the native encoder before
		// the thread starts.
		m_volume = UiSettings.getMicrophoneVolume(AppSecGlobals.appContext);
		jniInitAudioGrabberFFMpeg(m_volume);
		// A Thread can be started only once, so a second prepare on a running grabber only
		// re-reads the volume and re-initializes the encoder.
		if(!isAlive())
			start();
		return 0;
	}
	  
	public int initializeNet(InetAddress ipaddr, short udpport)
	{
		int retval = -1;
		m_ipaddr = ipaddr;
		m_udpport = udpport;
		
		// With a null address the native RTP side is not set up and -1 is returned.
		if(m_ipaddr != null)
		{
			jniInitAudioGrabberRTP(m_ipaddr.getHostAddress(), m_udpport);
			retval = 0;
		}
		
		return retval;	
	}
	  
	public int grab()
	{
		// Forwarding is turned on only while the thread runs, so prepare must come first; 0 is
		// returned either way.
		if(isAlive())
			enable_processing = true;
		return 0;
	}
	
	public int stop_grab()
	{
		int retval = 1;
		
		enable_processing = false;
		instance_counter--;
		Log.i(AppSecGlobals.TAG_GRABBER, "[MIC] instance counter is " + instance_counter);
		// Below zero (more stop_grab than getInstance calls) the count is clamped to 0 and capture
		// is not stopped; exactly zero stops capture and returns 0; above zero returns 1 and
		// capture goes on.
		if(instance_counter <= 0) {
			if(instance_counter < 0) {
				instance_counter = 0;
			} else {
				stopped = true;	

				grabberState = selsalinGrabberState.STOPPED;
				if(eventHandler != null)
					eventHandler.onGrabberStateChanged(grabberState);
				retval = 0;
			}
		}
	    return retval;
	}
	
	public int mute()
	{
		int retval = -1;
		
		// Toggles between GRABBING and MUTE. In any other state it returns -1 and sends no event.
		// While muted the loop still reads but skips forwarding.
		if(grabberState == selsalinGrabberState.GRABBING)
			grabberState = selsalinGrabberState.MUTE;
		else if(grabberState == selsalinGrabberState.MUTE)
			grabberState = selsalinGrabberState.GRABBING;
		else
			return retval;
		
		if(eventHandler != null)
			eventHandler.onGrabberStateChanged(grabberState);
		
		return 0;
	}
	
	/**
	 * Brings the existing instance back to its constructor defaults without touching the thread,
	 * the recorder or the instance counter.
	 */
	public static void reset(AppSecEventHandler event) {
		if(m_instance == null)
			return;
		
		m_instance.eventHandler = event;
		m_instance.m_ipaddr = null;
		m_instance.m_udpport = 0;
		m_instance.m_volume = 5;
		m_instance.grabberState = selsalinGrabberState.READY;
		m_instance.enable_processing = false;
		m_instance.stopped = false;
	}
	  
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		try
		{
			// If no configuration initializes, findAudioRecord returns null, the next call throws,
			// and the catch below reports INTERNAL_ERROR.
			m_recorder = findAudioRecord();
			
			m_recorder.startRecording();
			grabberState = selsalinGrabberState.GRABBING;
			
			if(eventHandler != null)
				eventHandler.onGrabberStateChanged(grabberState);
			Log.i(AppSecGlobals.TAG_GRABBER, "[MIC] STARTING GRABBING LOOP...");
			while (stopped == false) { // Read data to the encoder
				
				// Up to 640 samples are read on each pass whether or not forwarding is on, so
				// samples taken before grab or while muted are dropped rather than kept.
				int lensub_buffer = m_recorder.read(buffer, 0, 640);
	            
	            if(enable_processing && grabberState != selsalinGrabberState.MUTE)
	            	jniSetAudioSample(buffer, lensub_buffer);

			}
		}
		catch (Throwable x)
		{
			Log.w(AppSecGlobals.TAG_GRABBER, "[MIC] Error reading voice audio", x);
			grabberState = selsalinGrabberState.INTERNAL_ERROR;
			if(eventHandler != null)
				eventHandler.onGrabberStateChanged(grabberState);
		}
		finally
		{
			// Runs after both a normal end of the loop and an error, so the recorder and native
			// state are always torn down when the thread ends.
			close();
		}
	}
	  
	private void close()
	{
		try {
			// stop is called only if the recorder is recording. Any exception here, including one
			// from having no recorder, is logged, and the native teardown below still runs.
			if (m_recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				m_recorder.stop();
			}
			
			m_recorder.release();
			m_recorder = null;
			Log.i(AppSecGlobals.TAG_GRABBER, "[MIC] AudioRecord STOPPED & RELEASED!");
		}
		catch (Exception e) {
			Log.w(AppSecGlobals.TAG_GRABBER, "[MIC] AudioRecord ERROR when STOPPING & RELEASING!");
		}
		
		jniStopAll();
		stopped = true;
		
		// The singleton is cleared only when no caller still holds a count; otherwise getInstance
		// sees the terminated thread and replaces it.
		if(instance_counter == 0)
			m_instance = null;
		
	}
	
	/**
	 * Find an audio record configuration which works on the current device
	 * @return the first initialized recorder, or null if none works
	 */
	private AudioRecord findAudioRecord() {
		// Up to 20 configurations are tried in order: rates in array order, 16-bit before 8-bit,
		// and mono before stereo. The first recorder that initializes wins.
		for (int rate : mSampleRates) {
			for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT }) {
				for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
					try {
						Log.d(AppSecGlobals.TAG_GRABBER, "[MIC] Attempting rate " + rate + "Hz, bits: " + (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? "8Bit" : "16Bit") + ", channel: " + (channelConfig == AudioFormat.CHANNEL_IN_MONO ? "MONO" : "STEREO"));
						
						int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
						Log.d(AppSecGlobals.TAG_GRABBER, "[MIC] READ BufferSize " + bufferSize);
						// A minimum of, say, 640 is raised to 1280, which leaves room for the
						// 640-sample reads; error codes are not positive and are left unchanged.
						if(bufferSize > 0 && bufferSize < 1280)
						bufferSize = 1280;
						
						if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
							// check if we can instantiate and have a success
							AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize);
							
							if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
								Log.d(AppSecGlobals.TAG_GRABBER, "[MIC] Audio Grabber Buffer Size " + bufferSize);
								buffer = new short[bufferSize];
								return recorder;
							}
							// A recorder that failed to initialize is released before the next
							// configuration is tried.
							recorder.release();
						}
					} catch (Exception e) {
						Log.e(AppSecGlobals.TAG_GRABBER, rate + "[MIC] Exception, keep trying.",e); 
					}
				}
			}
		}
		return null;
	}

	private native void jniCheck();
	private native void jniInitAudioGrabberRTP(String ip_address, int port);
	private native void jniInitAudioGrabberFFMpeg(int volume);
	private native void jniSetAudioSample(short[] buffer, int bufferSize);
	private native void jniStopAll();
	private native void nativeAudioGrabberPause(int pause);
	
}

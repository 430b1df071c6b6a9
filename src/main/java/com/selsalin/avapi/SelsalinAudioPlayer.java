/*
 * Controls a native audio player that plays a stream from a given address and port, through one
 * shared instance. The state goes from READY to PLAYING in playAudio, between PLAYING and MUTE in
 * mute or forceMute, and to STOPPED in stop. getInstance then drops a stopped or failed instance
 * and builds a fresh one, which runs the native init again.
 */
package com.selsalin.avapi;

import android.util.Log;

import com.selsalin.avapi.support.AudioThread;
import com.quanenix.sec.support.AppSecGlobals;

import java.net.InetAddress;

public class SelsalinAudioPlayer {
	
	public enum selsalinPlayerState
    {
    	NOT_INIT,
    	INTERNAL_ERROR,
    	READY,
    	PLAYING,
    	MUTE,
    	STOPPED
    }

	private static SelsalinAudioPlayer m_instance = null;
	private static AudioThread mAudioThread = null;
	private selsalinPlayerState playerState = selsalinPlayerState.NOT_INIT;
	
private native void nativeAudioPlayerInit();
private native void nativeAudioPlayerStart(final String ipaddr, final int port);
private native void nativeAudioPlayerPause(int pause);
private native void nativeAudioPlayerStop();
  
	
	private SelsalinAudioPlayer() {
		m_instance = this;
		nativeAudioPlayerInit();
	}
	
	public static SelsalinAudioPlayer getInstance()
	{
		// reset marks the old instance NOT_INIT, so a caller still holding it gets -1 from
		// playAudio and mute.
		if(m_instance != null && (m_instance.playerState == selsalinPlayerState.STOPPED || m_instance.playerState == selsalinPlayerState.INTERNAL_ERROR))
			reset();
		
		if(m_instance == null)
		{
			AppSecGlobals.LoadNativeLibraries(); 
			m_instance = new SelsalinAudioPlayer();
			m_instance.playerState = selsalinPlayerState.READY;
		}
		// The audio thread is static, so it is created once and kept when the player instance is
		// replaced.
		if(mAudioThread == null){
			mAudioThread = new AudioThread();
			Log.i(AppSecGlobals.TAG_PLAYER, "[AUDIO] Audio thread initialized");
		}
		return m_instance;
	}
	

	public int playAudio(InetAddress ipaddr, int udpport) { 
		int retval = -1;
		Log.i(AppSecGlobals.TAG_PLAYER, "[AUDIO] Audio Playing request " + ipaddr + "/" + udpport);

		// Playback starts only once per instance: a second call while playing returns -1, as does
		// a null address or a port of zero or less.
		if(playerState == selsalinPlayerState.READY && ipaddr != null && udpport > 0) {	
			playerState = selsalinPlayerState.PLAYING;
			
			nativeAudioPlayerStart(ipaddr.getHostAddress(),udpport);
			retval = 0;
		}
		return retval;
	}
	
	public boolean isPlaying() {
		return playerState == selsalinPlayerState.PLAYING || playerState == selsalinPlayerState.MUTE;
	}
	
	public int mute() {
		
		int retval = 0;
		if(playerState == selsalinPlayerState.PLAYING) {
			playerState = selsalinPlayerState.MUTE;
			nativeAudioPlayerPause(1);
		}
		else if(playerState == selsalinPlayerState.MUTE) {
			playerState = selsalinPlayerState.PLAYING;
			nativeAudioPlayerPause(0);
		} else
			retval = -1;
		
		return retval;
	}
	
	/**
	 * Unlike mute, this never unmutes. It returns 0 when it mutes, 1 when the player is already
	 * muted and -1 in any other state.
	 */
	public int forceMute(){
		int retval = 1;
		if(playerState == selsalinPlayerState.PLAYING) {
			playerState = selsalinPlayerState.MUTE;
			nativeAudioPlayerPause(1);
			retval = 0;
		}
		else if(playerState != selsalinPlayerState.MUTE)
			retval = -1;
		
		return retval;
	}
	
	public int stop() {
		Log.i(AppSecGlobals.TAG_PLAYER, "[AUDIO] Audio Stopping request");
		// STOPPED is set in any state, even if playback never started, so the next getInstance
		// builds a new player.
		playerState = selsalinPlayerState.STOPPED;
		
		nativeAudioPlayerStop();
		
		return 0;
	}
	
	private static void reset()
	{
		m_instance.playerState = selsalinPlayerState.NOT_INIT;
		m_instance = null;
	}
}

/*
 * Callback contract through which the audio side reports an error category or a new grabber state
 * to whatever object implements it.
 */
package com.quanenix.sec.support;

import com.selsalin.avapi.SelsalinAudioGrabber;

public interface AppSecEventHandler {
	
	public static enum selsalinEventErrors {
		NO_ERROR,
		COMMUNICATION_ERROR,
		NATIVE_LIB_ERROR,
		DECODING_ERROR,
		DEMUX_ERROR,
		FATAL_ERROR,
		NORESOURCE_ERROR
	}
	
	public void onError(selsalinEventErrors err);

	public void onGrabberStateChanged(SelsalinAudioGrabber.selsalinGrabberState newState);
	


}

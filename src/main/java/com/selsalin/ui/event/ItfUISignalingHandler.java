package com.selsalin.ui.event;

/**
 * Call UI callbacks that AppSecEngine forwards from the signaling (call release and media
 * request of the current call).
 */
public interface ItfUISignalingHandler {
	// the peer released the call
	void onReleaseComandReceived();

	// the peer asks to start the audio/video media of the call
	void onMediaRequestReceived();
}

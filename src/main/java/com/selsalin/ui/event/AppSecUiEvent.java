/*
 * Logs the grabber errors and state changes it receives, labelled with a name and numeric value
 * given at construction, and does nothing else with them.
 */
package com.selsalin.ui.event;

import android.util.Log;

import com.selsalin.avapi.SelsalinAudioGrabber;
import com.quanenix.sec.support.AppSecEventHandler;
import com.quanenix.sec.support.AppSecGlobals;

/**
 * Event sink handed to SelsalinAudioGrabber: logs the errors and state changes of the grabber
 * under its own name.
 */
public class AppSecUiEvent implements AppSecEventHandler {
	/**
	 * value and name are used only to label the log lines.
	 */
	private double value;
	private String name;

	public AppSecUiEvent(double _value, String _name) {
		this.value = _value;
		this.name = _name;
	}

	@Override
	public void onError(selsalinEventErrors err) {
		Log.d(AppSecGlobals.TAG, "[EVENT] " + name + " (" + value + ") error: " + err);
	}

	@Override
	public void onGrabberStateChanged(SelsalinAudioGrabber.selsalinGrabberState newState) {
		Log.d(AppSecGlobals.TAG, "[EVENT] " + name + " (" + value + ") grabber state: " + newState);
	}
}

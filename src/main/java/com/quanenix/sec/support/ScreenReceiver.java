/*
 * Keeps a static screen flag in step with the screen on/off broadcasts, so other code can read the
 * state without registering a receiver of its own.
 */
package com.quanenix.sec.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Keeps wasScreenOn up to date from the SCREEN_ON/SCREEN_OFF broadcasts that AppSecService
 * registers it for.
 */
public class ScreenReceiver extends BroadcastReceiver {
	/**
	 * Starts true, so the screen is taken as on until the first off broadcast arrives; other
	 * actions leave it unchanged.
	 */
	public static boolean wasScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			wasScreenOn = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			wasScreenOn = true;
		}
		Log.d(AppSecGlobals.TAG, "[BG] Screen is on: " + wasScreenOn);
	}
}

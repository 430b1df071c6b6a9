/*
 * Broadcast receiver that removes a notification's id from the shared
 * RemoteComDataBase.NOTIF_SAVED collection, reading the id from the extra that
 * AppSecNotificationCenter puts into its intents.
 */
package com.quanenix.sec.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quanenix.sec.remotecom.RemoteComDataBase;

public class AppSecNotificationDelete extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
		Log.i(AppSecGlobals.TAG, "[NOTIF] Received notification from outside");
		// A missing extra yields 0, so in that case the removal targets id 0.
		int id = intent.getIntExtra(AppSecNotificationCenter.NOTIFICATION_ID, 0);
		// The lock is the collection itself, so other code touching NOTIF_SAVED has to lock the
		// same object for these size logs and the removal to stay consistent.
		synchronized (RemoteComDataBase.NOTIF_SAVED)
		{
			Log.i(AppSecGlobals.TAG, "[NOTIF] SAVE NOTIF - Notification " + id + " / num saved: " + RemoteComDataBase.NOTIF_SAVED.size());
			// Boxing the id selects remove(Object), which removes by value, rather than any int
			// overload that removes by position.
			RemoteComDataBase.NOTIF_SAVED.remove(Integer.valueOf(id));	
			Log.i(AppSecGlobals.TAG, "[NOTIF] SAVE NOTIF - Notification after removal - num: " + RemoteComDataBase.NOTIF_SAVED.size());
		}
	}
}

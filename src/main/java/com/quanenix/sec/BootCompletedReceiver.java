/*
 * On a broadcast, subscribes to a Firebase messaging topic and then unsubscribes from it, reads
 * the Firebase instance token, and logs whether one exists.
 */
package com.quanenix.sec;

import static com.quanenix.sec.support.AppSecGlobals.TAG_SERVICE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

public class BootCompletedReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{        
        Log.i(TAG_SERVICE,"Starting service after BOOT_COMPLETED...");
        
        FirebaseMessaging.getInstance().subscribeToTopic("mytopic");
        
        FirebaseMessaging.getInstance().unsubscribeFromTopic("mytopic");

        String token = FirebaseInstanceId.getInstance().getToken();
        // The token value stays out of the log; only its presence is shown.
        Log.i(TAG_SERVICE, "InstanceID token: " + (token != null ? "<present>" : null));
	}
}

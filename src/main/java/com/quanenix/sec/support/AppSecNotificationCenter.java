/*
 * Posts and cancels system notifications keyed by an integer id. sendNotification builds a
 * notification titled with a localized prefix plus the server name. Tapping it opens Splashscreen,
 * and dismissing it broadcasts a delete action. Both pending intents carry the id under
 * NOTIFICATION_ID and use it as their request code. cancelNotification removes a posted
 * notification by that same id.
 */
package com.quanenix.sec.support;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selsalin.vedo.R;
import com.quanenix.sec.Splashscreen;

public class AppSecNotificationCenter {
	public static final String NOTIFICATION_ID = "VEDO_NOTIFICATION_ID";
	private static final String NOTIFICATION_DELETED_ACTION = "VEDO_NOTIFICATION_DELETED";

	public static void sendNotification(Context app_ctx, int mId,
			String server_name, String txt) {

		// The delete intent is built before the server name is checked, so it is created even when
		// the notification is then dropped.
		PendingIntent pendintIntent = getPendingIntentDelete(app_ctx, mId);

		// A null or empty server name drops the notification and only logs a warning.
		if (server_name != null && server_name.length() > 0) {
			String tmpTitle = app_ctx.getText(R.string.notif_title_server)
					.toString()
					+ " " + server_name;

			Log.i(AppSecGlobals.TAG, "[NOTIF] Notification created with " + mId
					+ " for " + server_name);

			// Auto-cancel removes the notification from the shade once the user taps it.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					app_ctx)
					.setSmallIcon(R.drawable.icon_app)
					.setContentTitle(tmpTitle)
					.setContentText(txt)
					.setStyle(
							new NotificationCompat.BigTextStyle().bigText(txt))
					.setAutoCancel(true)
					.setDeleteIntent(pendintIntent)
					.setSound(
							Settings.System.DEFAULT_NOTIFICATION_URI);

			PendingIntent resultPendingIntent = getPendingIntentCreate(app_ctx,
					mId);

			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager = (NotificationManager) app_ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				mNotificationManager.notify(mId, mBuilder.getNotification());
			} else {
				mNotificationManager.notify(mId, mBuilder.getNotification());
			}
		} else {
			Log.w(AppSecGlobals.TAG, AppSecGlobals.APP_NAME
					+ " [PUSH] Notification dropped, unknown server");
		}
	}

	public static void cancelNotification(Context app_ctx, int notifyId) {

		NotificationManager nMgr = (NotificationManager) app_ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(notifyId);

	}

	private static PendingIntent getPendingIntentDelete(Context ctx, int id) {
		// This is an implicit intent carrying only an action string. It reaches whichever receiver
		// is registered for that action, which reads the id back from NOTIFICATION_ID.
		Intent notificationIntent = new Intent(NOTIFICATION_DELETED_ACTION);
		Bundle bundle = new Bundle();
		bundle.putInt(AppSecNotificationCenter.NOTIFICATION_ID, id);
		notificationIntent.putExtras(bundle);

		// The id is also the request code, so each id gets its own PendingIntent.
		// FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id instead of
		// creating a second.
		return PendingIntent.getBroadcast(ctx, id, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent getPendingIntentCreate(Context ctx, int id) {
		Intent notificationIntent = new Intent(ctx, Splashscreen.class);
		Bundle bundle = new Bundle();
		bundle.putInt(AppSecNotificationCenter.NOTIFICATION_ID, id);
		notificationIntent.putExtras(bundle);
		// Because the request code equals the id, tapping notification 5 and notification 7
		// delivers 5 and 7 to Splashscreen, rather than both showing the same extras.
		return PendingIntent.getActivity(ctx, id, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

	}
}

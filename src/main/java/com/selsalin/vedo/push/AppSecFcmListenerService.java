/*
 * Receives Firebase Cloud Messaging messages and turns the data fields profile-id, data and event
 * into a RemoteComNotification packet. A packet goes further only if its decoded sub-command is
 * INVIA_NOTIFICA, it names a server and it is not hidden. Such a packet is queued in
 * RemoteComDataBase.NOTIF when AppSecService is active, and otherwise in NOTIF_SAVED keyed by
 * notification id. Then, depending on whether the engine and its remote-com handler exist and
 * whether the app is in the background, it either opens Splashscreen for that notification or
 * posts a system notification. A notification payload, if present, is only logged.
 */
package com.selsalin.vedo.push;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.selsalin.vedo.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecService;
import com.quanenix.sec.Splashscreen;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.quanenix.sec.remotecom.packets.RemoteComPacket;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecNotificationCenter;
import com.quanenix.sec.support.AppSecUtils;

public class AppSecFcmListenerService extends FirebaseMessagingService {

    /**
     * Keys of the FCM data map that onMessageReceived reads.
     */
    private static final String NOTIF_PROFILE_ID = "profile-id";
    private static final String NOTIF_DATA = "data";
    private static final String NOTIF_EVENT = "event";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(AppSecGlobals.TAG, "[PUSH] From: " + remoteMessage.getFrom());
        // Messages without data fields skip packet handling. Any exception inside, such as a
        // missing event field or malformed Base64, is caught and only printed.
        if (remoteMessage.getData().size() > 0) {
            try {
                Log.d(AppSecGlobals.TAG, "[PUSH] Message data payload: " + remoteMessage.getData());
                String profile_id = remoteMessage.getData().get(NOTIF_PROFILE_ID);
                byte[] data = Base64.decode(remoteMessage.getData().get(NOTIF_DATA), Base64.DEFAULT);
                String event = remoteMessage.getData().get(NOTIF_EVENT);
                Log.d(AppSecGlobals.TAG, "[PUSH] Message profile-id: " + profile_id);
                Log.d(AppSecGlobals.TAG, "[PUSH] Message data      : 0x" + AppSecUtils.toHex(data));
                Log.d(AppSecGlobals.TAG, "[PUSH] Message event     : " + event);

                RemoteComNotification pkt = new RemoteComNotification();
                pkt.setRefServerId(profile_id);
                pkt.setCmdCode((byte) 0x09);    // as the frame data is the notification
                // The payload is the decoded data bytes followed by the event string's bytes in
                // CP1252, the charset decodePayload reads the text in. decodePayload parses this layout.
                pkt.setPayload(AppSecUtils.concatenateByteArrays(data, event.getBytes("CP1252")));
                // When decodePayload cannot parse the combined bytes it returns false, and the
                // packet is dropped with only a log line.
                if (pkt.decodePayload() == false) {
                    Log.e(AppSecGlobals.TAG, "[PUSH] Error decoding push notification <data>");
                }
                else {
                    if (pkt.getSubCmd() == RemoteComNotification.INVIA_NOTIFICA) {
                        // Set before the checks because the background test below and the
                        // notification code read this global context.
                        AppSecGlobals.appContext = getApplicationContext();
                        String tmpName = pkt.getServerName();
                        // A null or empty server name means the packet names no server, so nothing
                        // is queued or shown.
                        if ((tmpName == null) || (tmpName.length() <= 0)) {
                            Log.w(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " [PUSH] Notif dropped, unknown server");
                            return;
                        }
                        if (pkt.isNotificationHidden() == true) {
                            Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " [PUSH] Push notif hidden");
                            return;
                        }
                        // While the service runs, the packet is added to NOTIF and the checker is
                        // scheduled. Otherwise it waits in NOTIF_SAVED under its notification id.
                        if (AppSecService.isServiceActive() == true) {
                            synchronized (RemoteComDataBase.NOTIF) {
                                RemoteComDataBase.NOTIF.put(pkt, null);
                                Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " [PUSH] Notification queue size after notif add: " + RemoteComDataBase.NOTIF.size());
                            }
                            AppSecService.scheduleNotificationChecker();
                        }
                        else {
                            synchronized (RemoteComDataBase.NOTIF_SAVED) {
                                RemoteComDataBase.NOTIF_SAVED.put(pkt.getNotificationId(), pkt);
                                Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " [PUSH] SAVED Notification queue size after notif add: " + RemoteComDataBase.NOTIF_SAVED.size());
                            }
                        }

                        boolean inBackground;
                        inBackground = AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext, true);
                        // There are three outcomes. If the engine and handler are ready, the app
                        // is in the background and no splash is showing, the app opens at this
                        // notification. If the engine or handler is missing, a system notification
                        // is posted. Otherwise nothing more happens here beyond the queueing
                        // above.
                        if (AppSecEngine.isInstanceCreated() &&
                                AppSecEngine.getInstance().isRemoteComHandlerCreated() &&
                                inBackground == true &&
                                Splashscreen.splashIsActive() == false) {
                            startAppAtNotif(pkt.getNotificationId());
                        }
                        else if (AppSecEngine.isInstanceCreated() == false ||
                                 AppSecEngine.getInstance().isRemoteComHandlerCreated() == false) {
                            // Replaced by this service so that sendNotification reads its string
                            // resource through the service's context.
                            AppSecGlobals.appContext = this;
                            sendNotification (pkt);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " [PUSH] Message Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " [PUSH] Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(RemoteComNotification notif) {
        Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " [PUSH] put notification in notif center");
        // Packets whose agent type equals APP_AGENT_TYPE get no system notification; hidden ones
        // show a fixed resource text in place of their message.
        if (notif.getPalIpAgent() != RemoteComPacket.APP_AGENT_TYPE) {
            if (notif.isHidden() == true) {
                AppSecNotificationCenter.sendNotification(getApplicationContext(), notif.getNotificationId(), notif.getServerName(), AppSecGlobals.appContext.getResources().getText(R.string.notification_hidden).toString());
            } else {
                AppSecNotificationCenter.sendNotification(getApplicationContext(), notif.getNotificationId(), notif.getServerName(), notif.getMsg());
            }
        }
    }

    /**
     * Opens Splashscreen flagged to show the notification with the given id.
     */
    private void startAppAtNotif (int id) {
        Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " APP in background so start INTENT");
        Intent intent = new Intent(this, Splashscreen.class);
        intent.putExtra(Splashscreen.SHOW_NOTIFICATION, Boolean.TRUE);
        // NEW_TASK is required to start an activity from a service context; REORDER_TO_FRONT
        // brings an existing Splashscreen forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("VEDO_NOTIFICATION_ID", id);
        startActivity(intent);
    }
}

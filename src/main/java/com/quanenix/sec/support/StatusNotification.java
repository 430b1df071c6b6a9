/*
 * Keeps a single ongoing status notification in step with connection and registration state, and
 * reacts when the status drops. notify builds the notification for a status and stops or restarts
 * the signalling and remote-connection handlers as the status requires. It then records the status
 * in _prev_status, which this class and InternetReceiver.checkNetworkStatus both read to decide
 * what comes next. changeStatusNotification is the entry point for network events and turns a red
 * request into yellow unless the network is really gone. For yellow and orange, notify runs an
 * unforced network check that can lower the status to red or no state.
 */
package com.quanenix.sec.support;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import com.selsalin.avapi.support.ConnectivityInfo;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecService;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.MainApplication;
import com.quanenix.sec.Splashscreen;

public class StatusNotification {
    /**
     * One ID is shared by notify and destroyStatusNotification, so each post replaces the single
     * notification and cancel removes it.
     */
    public static int NOTIFICATION_ID = 61946;

    /**
     * Holds the status last passed through notify, starting at NO_STATE; it is written at the end
     * of notify and compared against on the next call.
     */
    public static Selsalin_status _prev_status = Selsalin_status.NO_STATE;

    public enum Selsalin_status {
        NO_STATE, USER_GREEN_STATE, GREEN_STATE, YELLOW_STATE, ORANGE_STATE, RED_STATE
    }

    public static boolean notify(Selsalin_status status) {
        Log.d(AppSecGlobals.TAG, "[NETWORK] Notify: " + status);

        // Returns false without updating _prev_status, so a status sent before the context and
        // service are ready is dropped.
        if (AppSecGlobals.appContext == null || !AppSecService.isServiceRunning()) {
            Log.w(AppSecGlobals.TAG, "Application Context or Service not ready YET...");
            return false;
        }

        NotificationManager nMgr = (NotificationManager) AppSecGlobals.appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = null;
        String text = "";

        switch (status) {
            // NO_STATE leaves the notification null, so nothing is posted, yet _prev_status still
            // becomes NO_STATE below.
            case NO_STATE:
                break;
            case USER_GREEN_STATE:
                if (MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO) {
                    text = "" + AppSecGlobals.appContext.getResources().getText(R.string.vedo_status_user_login);
                } else {
                    text = "" + AppSecGlobals.appContext.getResources().getText(R.string.elite_status_user_login);
                }

                notification = new Notification(R.drawable.selsalin_led_green, text, System.currentTimeMillis());
                break;
            case GREEN_STATE:
                if (MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO) {
                    text = AppSecGlobals.appContext.getString(R.string.vedo_status_dev_login);
                } else {
                    text = AppSecGlobals.appContext.getString(R.string.elite_status_dev_login);
                }

                notification = new Notification(R.drawable.selsalin_led_green, text, System.currentTimeMillis());
                break;
            case YELLOW_STATE:
            case ORANGE_STATE:
                if (MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO) {
                    text = AppSecGlobals.appContext.getString(R.string.vedo_status_dev_not_logged);
                } else {
                    text = AppSecGlobals.appContext.getString(R.string.elite_status_dev_not_logged);
                }

                // Coming from red, a Wi-Fi lock is acquired; from any other previous status the
                // signalling handler is stopped instead.
                if (_prev_status == Selsalin_status.RED_STATE) {
                    AppSecEngine.getInstance().acquireWifiLock();
                } else {
                    AppSecEngine.getInstance().stopSignalingHandler();
                }

                // The check is unforced, so it posts nothing itself. A red or no-state result
                // replaces the requested status: yellow asked for while offline becomes RED_STATE,
                // posts nothing because the notification stays null, and is still stored as the
                // previous status.
                Selsalin_status tmp_status = InternetReceiver.checkNetworkStatus(AppSecGlobals.appContext, false);
                if (tmp_status == Selsalin_status.RED_STATE || tmp_status == Selsalin_status.NO_STATE) {
                    status = tmp_status;
                }
                Log.d(AppSecGlobals.TAG, "[NETWORK] Status is: " + status + " after check Network status!");

                if (status == Selsalin_status.YELLOW_STATE || status == Selsalin_status.ORANGE_STATE) {
                    notification = new Notification(R.drawable.selsalin_led_yellow, text, System.currentTimeMillis());
                }
                break;
            case RED_STATE:
                if (MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO) {
                    text = AppSecGlobals.appContext.getString(R.string.vedo_status_no_wifi);
                } else {
                    text = AppSecGlobals.appContext.getString(R.string.elite_status_no_wifi);
                }

                // Besides the red icon, the red status closes the signalling and remote-connection
                // sockets if they exist.
                notification = new Notification(R.drawable.selsalin_led_red, text, System.currentTimeMillis());

                /* Stop socket for SignalingHandler and RemoteComHandler */
                if (AppSecEngine.getInstance() != null) {
                    if (AppSecEngine.getInstance().getSignalingHandler() != null) {
                        AppSecEngine.getInstance().stopSignalingHandler();
                    }
                    if (AppSecEngine.getInstance().isRemoteComHandlerCreated()) {
                        Log.i(AppSecGlobals.TAG, "[NETWORK] REMOTE COM: stopRemoteComHandler due to WIFI/MOBILE disabling...");
                        AppSecEngine.getInstance().shutdownRemoteComHandler();
                    }
                }
                break;

        }// End switch

        // Connection lost while logged in: end any call in progress and release the streams
        if (((_prev_status == Selsalin_status.USER_GREEN_STATE) || (_prev_status == Selsalin_status.GREEN_STATE))
                && ((status == Selsalin_status.YELLOW_STATE) || (status == Selsalin_status.ORANGE_STATE) || (status == Selsalin_status.RED_STATE)) &&
                (AppSecUIMain.mContext != null)) {
            Log.w(AppSecGlobals.TAG, "Loosing connection, closing streams");

            if (AppSecEngine.getInstance().getSignalingHandler() != null) {
                // An incoming call is refused before the call-ending message is sent to the engine
                // handler.
                AppSecEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCall(SelsalinSignaling.INCOMING_CALL_REFUSE);
            }

            // Tablets and other devices are sent different handler messages to end the call.
            if (AppSecEngine.getInstance().getIsTabletDevice()) {
                AppSecEngine.sendMessageToHandler("endCallTablet");
            } else {
                AppSecEngine.sendMessageToHandler("releaseComandReceived");
            }
        }

        // Play Disconnetion sound if connection lost!!
        if (((_prev_status == Selsalin_status.USER_GREEN_STATE) || (_prev_status == Selsalin_status.GREEN_STATE)) &&
                ((status == Selsalin_status.YELLOW_STATE) || (status == Selsalin_status.ORANGE_STATE) || (status == Selsalin_status.RED_STATE))
                && UiSettings.getNotifyDisconnection()
                && AppSecGlobals.appContext != null && !ScreenReceiver.wasScreenOn) {
            // Sound and vibration run on a new thread so that notify returns without waiting for
            // them; this happens only when the user setting allows it and
            // ScreenReceiver.wasScreenOn is false.
            new Thread() {
                @Override
                public void run() {
                    MediaPlayer mp = AppSecUtils.confRingtonePlayer(AppSecGlobals.appContext, false);
                    if (mp != null) {
                        mp.start();
                    }

                    Vibrator vibrator = AppSecUtils.confVibrator(AppSecGlobals.appContext);
                    if (vibrator != null) {
                        // Vibrates for 500 milliseconds.
                        vibrator.vibrate(500);
                    }
                }
            }.start();
        }


        // Must come after the drop checks above, which compare the new status with the previous
        // one.
        _prev_status = status;

        if (notification != null) {
            // FLAG_NO_CLEAR keeps the notification from being dismissed with clear-all.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Tapping the notification opens the splash screen.
            PendingIntent contentIntent = PendingIntent.getActivity(AppSecGlobals.appContext, 0, new Intent(
                    AppSecGlobals.appContext, Splashscreen.class), 0);

            notification = Notification.Builder.recoverBuilder(AppSecGlobals.appContext, notification).setContentTitle(
                    AppSecGlobals.appContext.getString(R.string.notif_title)).setContentText(text).setContentIntent(contentIntent).build();

            nMgr.notify(NOTIFICATION_ID, notification);
        }

        // true means the context and service were ready, not that a notification was posted.
        return true;
    }

    public static void onChangeSelsalinRegistrationStatus(Context ctx, int status, String data) {
        Log.i(AppSecGlobals.TAG, "onChangeStatus: " + status + " " + data);

        // Code 0 shows green at once. Any other code first runs the forced network check, which
        // posts a status itself and runs again for the second comparison, and the code is ignored
        // when the check reports red or no state. Otherwise code 5 gives orange and the rest give
        // yellow.
        if (status == 0) {
            notify(Selsalin_status.GREEN_STATE);
        } else if (InternetReceiver.checkNetworkStatus(ctx, true) != Selsalin_status.RED_STATE
                && InternetReceiver.checkNetworkStatus(ctx, true) != Selsalin_status.NO_STATE) {
            if (status == 5) {
                Log.d(AppSecGlobals.TAG, "ORANGE STATE DUE TO TIMEOUT");
                notify(Selsalin_status.ORANGE_STATE);
            } else {
                notify(Selsalin_status.YELLOW_STATE);
            }
        }
    }

    // Verify every time android status to change APP led
    public static void changeStatusNotification(Selsalin_status status) {
        Log.i(AppSecGlobals.TAG, "changeStatusNotification: " + status + " [" + AppSecUtils.formatTime(System.currentTimeMillis()) + "]");
        switch (status) {
            case USER_GREEN_STATE:
                notify(Selsalin_status.USER_GREEN_STATE);
                break;
            case GREEN_STATE:
                notify(Selsalin_status.GREEN_STATE);
                break;
            case YELLOW_STATE:
                notify(Selsalin_status.YELLOW_STATE);
                break;
            case ORANGE_STATE:
                notify(Selsalin_status.ORANGE_STATE);
                break;
            case RED_STATE:
                // A red request becomes yellow when the Wi-Fi setting is off or Wi-Fi or mobile is
                // connected; for example, with the setting on and Wi-Fi connected, yellow is
                // shown.
                if (!UiSettings.getWifiSetting() || ConnectivityInfo.isConnectedWifi(AppSecGlobals.appContext) ||
                        ConnectivityInfo.isConnectedMobile(AppSecGlobals.appContext)) {
                    notify(Selsalin_status.YELLOW_STATE);
                } else {
                    notify(Selsalin_status.RED_STATE);
                }
                break;
            // NO_STATE reaches here and calls notify nowhere, so _prev_status keeps its old value.
            default:
                break;
        }
    }

    public static void destroyStatusNotification() {
        NotificationManager nMgr = (NotificationManager) AppSecGlobals.appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification is removed; _prev_status keeps its last value.
        nMgr.cancel(NOTIFICATION_ID);
    }
}

/*
 * Hosts the app's main screen: a home fragment plus an optional secondary fragment (usually a
 * video call view), and routes engine events to UI actions. Other components post Bundles keyed by
 * the string constants below to uimain_handler, which AppSecEngine holds as its current handler;
 * MyHandler checks each key in a fixed order and may run several actions for one message. On
 * tablets the secondary fragment opens beside the home fragment with resize animations and a
 * rotation lock; on phones it replaces the home fragment. Static state (mContext,
 * isMainInstanceActive, AppSecGlobals flags) is shared with the engine and service, and onResume
 * relies on onCreate, onNewIntent and onDestroy having set it.
 */
package com.quanenix.sec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selsalin.avapi.support.ConnectivityInfo;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.ui.event.ItfUISignalingHandler;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.component.HomeFragment;
import com.selsalin.ui.gui.component.TabBridgeEvoViewActivity;
import com.selsalin.ui.gui.component.TabBridgeViewActivity;
import com.selsalin.ui.gui.component.TabWebViewActivity;
import com.selsalin.ui.gui.component.VideoFragment;
import com.selsalin.vedo.R;
import com.selsalin.vedo.palip.PalIpComHandler;
import com.quanenix.sec.media.FileBrowserActivity;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComHandler;
import com.quanenix.sec.remotecom.packets.RemoteComErrors;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * Single main activity that implements the engine's UI signaling callbacks, so release and
 * media-request events reach it directly as well as through MyHandler.
 */
public final class AppSecUIMain extends FragmentActivity implements ItfUISignalingHandler
{
    /**
     * Bundle keys read by MyHandler.handleMessage; a message is matched by key presence, and only
     * STATO_USCITA_MSG, MESSAGE_PALIP_ERR, MSG_VIDEO_NOTFOUND and SHOW_LOGIN_ERROR also read a
     * byte value stored under their key.
     */
    public final static String INFORM_ERROR_TO_USER = "informErrorToUser_main";
    public final static String RELEASE_COMMAND = "releaseComandReceived";
    public final static String REQUEST_USER_PWD = "requestUserPasswrd";
    /**
     * Intent extra key, read as a boolean in onResume and removed from the saved extras before
     * they are checked for call data.
     */
    public final static String NEED_FIRST_DATA_RELOAD = "vedo_data_reload";
    public final static String RELOAD_DATA = "reload_data";
    public final static String PREPARE_STREAM_VIEW = "PREPARE_STREAM_VIEW";
    public final static String CALL_OUTGOING_PEXT = "ALARM_CALL_OUTGOING_PEXT";
    public final static String CALL_OUTGOING = "ALARM_CALL_OUTGOING_INTER";
    public final static String CALL_VIDEO_REC = "ALARM_CALL_VIDEO_REC";
    public final static String CALL_STOP_VIDEO_REC = "ALARM_CALL_STOP_VIDEO_REC";
    public final static String DISPOSE_ACTIVITY = "disposeActivity";
    public final static String UPDATE_USER_ITF = "updateUserInterface";
    public final static String SHOW_ENDCALL_TERM = "showEndCallTerminated";
    public final static String STATO_CENTRALE = "statoCentrale";
    public final static String STATO_USCITA_MSG = "statoUscitaMsg";
    public final static String CMD_EXECUTED = "cmdExecuted";
    public final static String INVALIDATE_USERLOGIN = "invalidateUserLogin";
    public final static String ENDCALL_TABLET = "endCallTablet";
    public final static String MESSAGE_PALIP_ERR = "messagePalipError";
    public final static String MSG_VIDEO_NOTFOUND = "MSG_VIDEO_NOTFOUND";
    public final static String SHOW_INACTIVITY_MSG = "showInactivityMsg";
    public final static String SHOW_GRAB = "show_grab";
    public final static String SHOW_PENDING_NOTIF = "show_pending_notif";
    public final static String SHOW_LOGIN_ERROR = "showLoginErrorDialog";
    public final static String FORZ_INS_AREA_FAIL = "forz_ins_area_failed";
    public final static String SHOW_INS_AREA_FAIL = "show_ins_area_failed";
    public final static String SHOWBOX_ERROR = "showbox_error";

    /** Indicates whether the main instance is active or not */
    public static boolean isMainInstanceActive = false;

    /**
     * Extras from the launching or newest intent, held until onResume consumes them; onResume
     * always clears it, so each set of extras is acted on at most once.
     */
    private Bundle _saved_extra = null;

    /**
     * Kept so onStop can dismiss a login error dialog that is still showing.
     */
    private Dialog login_err_dialog;

    /**
     * Home fragment found in the inflated layout in onCreate; most methods call it without a null
     * check and so need onCreate to have run.
     */
    private HomeFragment _homeFragment = null;

    /**
     * Portrait and landscape containers for the secondary fragment; only the one that matches the
     * current orientation is made visible. Either may be missing from a layout, hence the null
     * checks.
     */
    private LinearLayout _secLayout = null;

    private FrameLayout _contentFragment = null;

    /**
     * Portrait spare area whose height sets min_size when a secondary fragment is shown in
     * portrait.
     */
    private FrameLayout _spareLayout = null;

    private LinearLayout _secLayoutLand = null; // for landscape
    private FrameLayout _spareLayoutLand = null; // for landscape
    /**
     * Inner home-fragment layouts that are resized together with the home view; X is the one sized
     * in landscape, Y in portrait.
     */
    private FrameLayout _innerLayoutX = null; // for landscape
    private LinearLayout _innerLayoutY = null; // for portrait

    /**
     * Tablet-only settings overlay; these stay null on phones, so showSettingsMenu and
     * hideSettingsMenu check for a tablet before touching them.
     */
    private FrameLayout _settingMenu = null;
    private FrameLayout _homeSettingOutside = null;

    /**
     * The fragment now shown as secondary, or null. Both showPrimaryFragment paths set it back to
     * null after they remove it.
     */
    private Fragment _secondaryFragment = null;

    /** Set when the user quits the application */
    private boolean isExitPressed = false;

    /**
     * Refreshed by checkOrientation; chooses the container, the measured dimension (width in
     * landscape, height in portrait) and the inner layout that gets resized.
     */
    private boolean isLandscape = false;

    /**
     * One-shot flag: favoriteModified sets it, and isFavoriteModified returns it and clears it.
     */
    private boolean favoriteMod = false;

    /**
     * Static context of the live main activity; disposeActivity sets it to null, and MyHandler and
     * disposeActivity use null to mean the user has already left.
     */
    public static Context mContext;

    /**
     * Sizes for the tablet split. min_size is the collapsed home size, ref_size the full root
     * size, ref_size_inn the inner layout's full size; a zero ref_size or ref_size_inn means it
     * must be measured again on the next show.
     */
    private int min_size = 0;
    private int ref_size = 0;
    private int ref_size_inn = 0;

    /**
     * True from the end of a tablet showSecondaryFragment until showPrimaryFragment runs; the
     * phone path does not change it.
     */
    private boolean secondaryShown = false;

    /**
     * Animation phase of the tablet show and hide animations, used to refuse a second show or hide
     * while one is running.
     */
    private selsalinAnimType anim_state = selsalinAnimType.NO_ANIM;

    /**
     * Requested orientation saved by lockRotation before it locks the screen; within this class it
     * is only logged.
     */
    private int user_rotation_settings = -1;

    // Updater
    private Handler mHandler = new Handler();
    /**
     * Runnable that repeats the output-status request; it is replaced for each new key in
     * restartStatoUsciteUpdater.
     */
    private Updater timerUpdater = new Updater();
    /**
     * Back-press counter for the double-back exit. Example: with BACK_RETRY 1, the first press
     * raises it from 0 to 1 and shows a toast; a second press within BACK_TIMEOUT (2000 ms) finds
     * 1, which is not below 1, and disposes the activity.
     */
    private int numBacks = 0;
    private static int BACK_TIMEOUT = 2000;
    private static int BACK_RETRY = 1;

    /**
     * Separate phase for the portrait expand animation, so it does not mix with anim_state;
     * isExpanded records whether the home view is at twice min_size.
     */
    private selsalinAnimType expand_anim_state = selsalinAnimType.NO_ANIM;
    private boolean isExpanded = false;

    /**
     * Options menu ids. onCreateOptionsMenu adds only SETTINGS, RELOAD, INFO and QUIT;
     * onOptionsItemSelected also handles CACHE, BROWSER, GRAB and VIDEO if an item with those ids
     * is delivered.
     */
    public final static int MENU_SETTINGS = 8;
    public final static int MENU_QUIT = 6;
    public final static int MENU_INFO = 4;
    public final static int MENU_CACHE = 12;
    public final static int MENU_RELOAD = 10;
    public final static int MENU_BROWSER = 11;

    public final static int MENU_GRAB = 13;
    public final static int MENU_VIDEO = 14;

    /**
     * Phases shared by anim_state and expand_anim_state; NO_ANIM is set when an animation ends.
     */
    private enum selsalinAnimType
    {
        NO_ANIM, IN_ANIM, OUT_ANIM
    }

    public void setIsExitPressed(boolean exit)
    {
        this.isExitPressed = exit;
    }

    /**
     * Read-and-clear: after favoriteModified, the first call returns true and the next returns
     * false until favoriteModified is called again.
     */
    public boolean isFavoriteModified()
    {
        boolean tmp = favoriteMod;

        favoriteMod = false;

        return tmp;
    }

    public void favoriteModified()
    {
        favoriteMod = true;
    }

    /**
     * The handler the engine posts to; onCreate and onStart register it with
     * AppSecEngine.setCurrentHandler.
     */
    private Handler uimain_handler = new MyHandler();

    /**
     * Runs on the main thread, where it is created, so every UI call below is made on the UI
     * thread.
     */
    private class MyHandler extends Handler
    {

        public void handleMessage(Message msg)
        {
            // Each following if is independent, so one bundle can trigger several actions in this
            // order; a return in a branch skips every later key in the same bundle.
            Bundle bundle = msg.getData();

            if (bundle.containsKey(UPDATE_USER_ITF))
            {
                updateUserInterface(AppSecGlobals.needFullReload);
            }

            if (bundle.containsKey(REQUEST_USER_PWD))
            {
                // Only if context is not NULL...otherwise user already exit
                // from application
                if (AppSecUIMain.mContext != null)
                {
                    AppSecEngine.getInstance().requestUserPassword(mContext);
                }
            }

            if (bundle.containsKey(DISPOSE_ACTIVITY))
            {
                Log.i(AppSecGlobals.TAG, "[PWM] FINISHING CMUIMAIN ACTIVITY...");
                disposeActivity();
            }

            // Turns off and hides an open video grab before dropping the home fragment's video, so
            // no grab stays on screen without its video.
            if (bundle.containsKey(RELEASE_COMMAND))
            {
                if (getHomeFragment().isVideoGrabVisible())
                {
                    getHomeFragment().disableVideo();
                    getHomeFragment().hideGrab();
                }

                getHomeFragment().nullVideo();
            }

            if (bundle.containsKey(SHOW_ENDCALL_TERM))
            {
                AppSecUtils.showEndCallTerminated(AppSecUIMain.this);
            }

            if (bundle.containsKey(PREPARE_STREAM_VIEW))
            {
                getHomeFragment().prepareForStream();
            }

            if (bundle.containsKey(CALL_OUTGOING_PEXT))
            {
                getHomeFragment().showCamStream();
            }

            if (bundle.containsKey(CALL_OUTGOING))
            {
                getHomeFragment().showInterCallStream(false,
                    AppSecEngine.getInstance().intercall_element.getDisplayName());
            }

            if (bundle.containsKey(CALL_VIDEO_REC))
            {
                getHomeFragment().showVideoRecOnAlarm();
            }

            if (bundle.containsKey(CALL_STOP_VIDEO_REC))
            {
                getHomeFragment().stopVideoRecOnAlarm();
            }

            if (bundle.containsKey(STATO_CENTRALE))
            {
                AppSecEngine.getInstance().showStatoCentrale();
                getHomeFragment().updateStatoAree();
            }

            // The status byte is the output state reply; showStatoUscitaMsg shows it and may
            // schedule the next repeat request.
            if (bundle.containsKey(STATO_USCITA_MSG))
            {
                byte stato = bundle.getByte(STATO_USCITA_MSG);
                showStatoUscitaMsg(stato);
            }

            // When the app is in the background, no toast is shown and the dialog is left open;
            // the return also ends handling of this message.
            if (bundle.containsKey(CMD_EXECUTED))
            {
                if (AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext, true))
                {
                    return;
                }

                AppSecEngine.getInstance().dismissDialog();

                Toast.makeText(mContext, R.string.cmd_executed, Toast.LENGTH_SHORT).show();
            }

            if (bundle.containsKey(INVALIDATE_USERLOGIN))
            {
                AppSecEngine.getInstance().invalidateUserLogin(true, true);
            }

            if (bundle.containsKey(ENDCALL_TABLET))
            {
                // Closes the tablet call view only if it is a VideoFragment that is not already
                // closing. If the ended fragment was not visible, the activity is disposed so the
                // user returns to home.
                AppSecUtils.showEndCallTerminated(AppSecUIMain.this);

                // Kept here, as showPrimaryFragment without animation clears _secondaryFragment
                // at once.
                Fragment endedFragment = _secondaryFragment;

                if ((_secondaryFragment instanceof VideoFragment)
                    && _secondaryFragment != null
                    && !((VideoFragment) _secondaryFragment)._isClosing)
                {
                    Log.i(AppSecGlobals.TAG, "MAIN ACTIVITY: Show primary fragment");
                    showPrimaryFragment(false, false);
                }

                // The cast assumes the ended secondary fragment is a VideoFragment, as
                // ENDCALL_TABLET is posted only when it is one.
                if (endedFragment != null)
                {
                    ((VideoFragment) endedFragment)._isClosing = false;

                    if (!((VideoFragment) endedFragment)._wasVisible)
                    {
                        Log.i(AppSecGlobals.TAG, "MAIN ACTIVITY: Back to HOME due to background");

                        disposeActivity();
                    }
                }
            }

            if (bundle.containsKey(INFORM_ERROR_TO_USER))
            {
                AppSecEngine.getInstance().informErrorToUser(AppSecEngine.getCurrentCtx(), true);
            }

            if (bundle.containsKey(MESSAGE_PALIP_ERR))
            {
                byte cmd_err = bundle.getByte(MESSAGE_PALIP_ERR);
                // The first argument is a fixed code passed to the engine together with the error
                // byte from the bundle; MSG_VIDEO_NOTFOUND below uses another fixed code with the
                // same call.
                AppSecEngine.getInstance().messagePalIpErr((byte) 22, cmd_err);
            }

            if (bundle.containsKey(AppSecUIMain.MSG_VIDEO_NOTFOUND))
            {
                byte cmd_err = bundle.getByte(AppSecUIMain.MSG_VIDEO_NOTFOUND);
                AppSecEngine.getInstance().messagePalIpErr((byte) 26, cmd_err);
            }

            if (bundle.containsKey(SHOW_INACTIVITY_MSG))
            {
                AppSecEngine.getInstance().showInactivityMessage();
            }

            if (bundle.containsKey(SHOW_GRAB))
            {
                getHomeFragment().showGrab();
            }

            // Dismisses the user message dialog, then resumes at most one pending item in order of
            // priority: grab first, then video, then call, each with the engine's
            // pendingNotification.
            if (bundle.containsKey(SHOW_PENDING_NOTIF))
            {
                AppSecEngine.getInstance().dismissUserMsgDialog(false);

                if (AppSecEngine.getInstance().pendingGrabRetrieving)
                {
                    Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + "  Found Pending Grab Notification: start showing it!");
                    AppSecEngine.getInstance().startGrabProcessing(
                        AppSecEngine.getInstance().pendingNotification);
                }
                else
                    if (AppSecEngine.getInstance().pendingVideoRetrieving)
                    {
                        Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + "  Found Pending Video Notification: start showing it!");
                        AppSecEngine.getInstance().startVideoProcessing(
                            AppSecEngine.getInstance().pendingNotification);
                    }
                    else
                        if (AppSecEngine.getInstance().pendingCallRetrieving)
                        {
                            Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + "  Found Incoming Call Notification: start showing it!");
                            AppSecEngine.getInstance().startCallProcessing(
                                AppSecEngine.getInstance().pendingNotification);
                        }
            }

            if (bundle.containsKey(SHOW_LOGIN_ERROR))
            {
                byte cmd_err = bundle.getByte(SHOW_LOGIN_ERROR);
                showLoginErrorDialog(cmd_err);
            }

            // Same background check as CMD_EXECUTED: when backgrounded, it returns before the
            // dialog is dismissed or the toast is shown.
            if (bundle.containsKey(FORZ_INS_AREA_FAIL))
            {
                if (AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext, true))
                {
                    return;
                }

                AppSecEngine.getInstance().dismissDialog();

                Toast.makeText(mContext, R.string.forz_ins_area_failed, Toast.LENGTH_SHORT).show();
            }

            if (bundle.containsKey(SHOW_INS_AREA_FAIL))
            {
                AppSecEngine.getInstance().showInsAreaFailed();
            }

            if (bundle.containsKey(SHOWBOX_ERROR))
            {
                Toast.makeText(mContext, R.string.showbox_error, Toast.LENGTH_SHORT).show();
            }

            // Posted by the reload menu and button actions, so the reload runs from the handler
            // after onClearCache and the tab reset.
            if (bundle.containsKey(RELOAD_DATA))
            {
                onReload();
            }
        }
    }

    /**
     * Sends the status request for key_num again; counter counts the repeats, and
     * showStatoUscitaMsg schedules another run only while counter is below MAX_RETRY.
     */
    private class Updater implements Runnable
    {
        public int counter = 0;
        public final int MAX_RETRY = 3;
        public int key_num = 0;

        @Override
        public void run()
        {
            // The request option is the key table entry shifted right by four bits and cast to
            // short; for example, an entry of 0x1A5 gives 0x1A.
            short cmd_opt = (short) (RemoteComDataBase.KEYFx[key_num] >> 4);

            Log.d(AppSecGlobals.TAG_VIDEO, "[UPDATER] CmUiMain: RICHIESTA STATO USCITA KEY NUM " + key_num + ": 0x"
                + AppSecUtils.toHex(cmd_opt));

            AppSecEngine.getInstance().getRemoteComHandler().getStatoUscite(cmd_opt);

            // Counted after the request goes out. With MAX_RETRY 3 the counter reaches 3 after
            // three repeats, so one key gets the first request plus three repeats, and the reply
            // to the last repeat schedules nothing more.
            counter++;
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: CREATE...");

        // Publishes this instance to the static context and the engine before any layout work, so
        // messages posted during creation find a handler and a context.
        mContext = this;
        isMainInstanceActive = true;

        AppSecEngine.setCurrentCtx(this);
        AppSecEngine.setCurrentHandler(uimain_handler);

        AppSecGlobals.appContext = getApplicationContext();

        // Must run before the layout choice, because getIsTabletDevice reads the value it stores.
        initializeIsTablet();

        View content = findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup) content.getRootView();

        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: RootView has " + rootView.getChildCount() + " child(ren)");

        // Tablets use the split layout and may rotate; phones use the single-pane layout fixed to
        // portrait.
        if (AppSecEngine.getInstance().getIsTabletDevice())
        {
            setContentView(R.layout.main_activity_tablet);
        }
        else
        {
            setContentView(R.layout.main_activity);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Log.i(AppSecGlobals.TAG_BG, "[BG] MAIN: UNLOCK SCREEN AND TURN IT ON");
        // Lets the activity show over the lock screen, turns the screen on and keeps it on, for
        // example when launched for an incoming call.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Keep a reference to this activity in the engine
        AppSecEngine.setActivityHandler(this);

        // The home fragment comes from the layout, so its view already exists here and the inner
        // layouts can be looked up from it.
        _homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.homeFragment);

        _secLayout = (LinearLayout) findViewById(R.id.secLayout);
        _contentFragment = (FrameLayout) findViewById(R.id.secondaryFragment);
        _spareLayout = (FrameLayout) findViewById(R.id.spareLayout);

        _secLayoutLand = (LinearLayout) findViewById(R.id.secLayoutLand);
        _spareLayoutLand = (FrameLayout) findViewById(R.id.spareLayoutLand);

        if (AppSecEngine.getInstance().getIsTabletDevice())
        {
            _settingMenu = (FrameLayout) findViewById(R.id.homeSettingMenu);
            _homeSettingOutside = (FrameLayout) findViewById(R.id.homeSettingOutside);

            // Touching outside the tablet settings menu closes it.
            _homeSettingOutside.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    hideSettingsMenu();
                }
            });
        }

        _innerLayoutX = (FrameLayout) _homeFragment.getView().findViewById(R.id.homeInnerXLayout);
        _innerLayoutY = (LinearLayout) _homeFragment.getView().findViewById(R.id.homeInnerYLayout);

        // Sets isLandscape so that only the container for the current orientation is visible; the
        // same steps run again in onConfigurationChanged.
        checkOrientation();

        if (isLandscape)
        {
            if (_secLayout != null)
            {
                _secLayout.setVisibility(LinearLayout.INVISIBLE);
            }

            if (_secLayoutLand != null)
            {
                _secLayoutLand.setVisibility(LinearLayout.VISIBLE);
            }
        }
        else
        {
            if (_secLayout != null)
            {
                _secLayout.setVisibility(LinearLayout.VISIBLE);
            }

            if (_secLayoutLand != null)
            {
                _secLayoutLand.setVisibility(LinearLayout.INVISIBLE);
            }
        }

        // The extras are kept for onResume, which decides whether they describe a call to show.
        _saved_extra = getIntent().getExtras();

        // Creates the cookie sync manager once per app context, before any web tab uses cookies.
        CookieSyncManager.createInstance(AppSecGlobals.appContext);
    }

    @Override
    public void onUserInteraction()
    {
        // Every touch or key event resets the engine's interaction timer.
        AppSecEngine.getInstance().resetInteractionTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Handles rotation without recreation: it swaps the visible secondary container and sets
        // the home view and both inner layouts back to MATCH_PARENT, which clears any fixed sizes
        // left by a resize animation.
        super.onConfigurationChanged(newConfig);

        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: Configuration Changed...");

        checkOrientation();

        if (isLandscape)
        {
            if (_secLayout != null)
            {
                _secLayout.setVisibility(LinearLayout.INVISIBLE);
            }

            if (_secLayoutLand != null)
            {
                _secLayoutLand.setVisibility(LinearLayout.VISIBLE);
            }
        }
        else
        {
            if (_secLayout != null)
            {
                _secLayout.setVisibility(LinearLayout.VISIBLE);
            }

            if (_secLayoutLand != null)
            {
                _secLayoutLand.setVisibility(LinearLayout.INVISIBLE);
            }
        }

        _homeFragment.getView().getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        _homeFragment.getView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        _innerLayoutX.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        _innerLayoutX.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        _innerLayoutY.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        _innerLayoutY.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: onNewIntent...");

        // Keeps extras that were not yet consumed instead of overwriting them, so extras received
        // before onResume are not lost; setIntent makes getIntent return the new intent.
        if (_saved_extra == null)
        {
            _saved_extra = intent.getExtras();
        }

        super.onNewIntent(intent);
        setIntent(intent);
    }

    public void initializeIsTablet()
    {
        AppSecEngine.getInstance().setIsTabletDevice(
            AppSecUtils.isTabletDevice(this));
    }

    /**
     * Shows frag as the secondary fragment. On tablets it shrinks the home view to min_size and
     * opens frag in the container for the current orientation; on phones it hides and disables the
     * home fragment and shows frag in its place.
     */
    public void showSecondaryFragment(Fragment frag, String name, boolean disablePrimary)
    {
        _secondaryFragment = frag;

        if (AppSecUtils.isTabletDevice(this))
        {
            // A second show while the IN animation runs is ignored, so the resize is not restarted
            // halfway.
            if (anim_state == selsalinAnimType.IN_ANIM)
            {
                Log.w(AppSecGlobals.TAG, "MAIN ACTIVITY: Already performing IN anim!");
            }
            else
            {
                isExpanded = false;
                _homeFragment.showContextMenu(true);

                // Rotation is locked while the split is open, because the sizes below are measured
                // for the current orientation; showPrimaryFragment unlocks it after removal.
                lockRotation();

                FragmentTransaction ft = _homeFragment.getFragmentManager().beginTransaction();

                if (isLandscape)
                {
                    ft.replace(R.id.secondaryFragmentLand, frag, name);
                }
                else
                {
                    ft.replace(R.id.secondaryFragment, frag, name);
                }

                // commitAllowingStateLoss lets the switch go through even after the activity's
                // state has been saved, for example when a call arrives while the activity is
                // stopping.
                ft.commitAllowingStateLoss();

                // ANIMAZIONE
                FrameLayout rootfrag = (FrameLayout) this.findViewById(R.id.rootMainLayout);

                // The collapsed size is the spare area's width in landscape or height in portrait.
                // The full size is measured only when ref_size is 0, which is after creation or
                // after a secondary fragment was removed.
                min_size = isLandscape ? _spareLayoutLand.getWidth() : _spareLayout.getHeight();

                if (ref_size == 0)
                {
                    ref_size = isLandscape ? rootfrag.getWidth() : rootfrag.getHeight();
                }

                // The engine returns the sizes to use, so a size it has kept can replace this
                // measurement, for example when the view is not yet laid out and measures 0.
                min_size = AppSecEngine.getInstance().saveMinRefMeasure(min_size, isLandscape);
                ref_size = AppSecEngine.getInstance().saveRefMeasure(ref_size, isLandscape);

                ResizeAnimation anim = new ResizeAnimation(_homeFragment.getView(), min_size, ref_size, false, isLandscape);

                // With animations on, the resize takes 500 ms and the listener sets up the
                // VideoFragment when it starts; with them off, applyTransformation at interpolated
                // time 1.0 applies the final size at once and the listener setup is skipped.
                if (UiSettings.getAnimSetting())
                {
                    anim.setDuration(500);

                    anim.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                            Log.d(AppSecGlobals.TAG, "ANIM IN: Start");
                            anim_state = selsalinAnimType.IN_ANIM;

                            if (_secondaryFragment instanceof VideoFragment)
                            {
                                // Grab views get their layout, pager and buttons set up; call
                                // views only get the caller's name, or an empty string when there
                                // is no intercall element.
                                if (((VideoFragment) _secondaryFragment).getCallType() == AppSecGlobals.GET_GRABS)
                                {
                                    ((VideoFragment) _secondaryFragment).veryFirstLayoutSetup(AppSecUIMain.this);
                                    ((VideoFragment) _secondaryFragment).showGrabPager(AppSecUIMain.this);
                                    ((VideoFragment) _secondaryFragment).handleButtonsForVedo(AppSecUIMain.this, true, false);
                                }
                                else
                                {
                                    String txt = "";

                                    if (AppSecEngine.getInstance().intercall_element != null)
                                    {
                                        txt = AppSecEngine.getInstance().intercall_element.getDisplayName();
                                    }

                                    ((VideoFragment) _secondaryFragment).setCallerName(txt);
                                }
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                            Log.d(AppSecGlobals.TAG, "ANIM IN: Repeat");
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            Log.d(AppSecGlobals.TAG, "ANIM IN: End");

                            anim_state = selsalinAnimType.NO_ANIM;
                            System.gc();
                        }
                    });

                    _homeFragment.getView().startAnimation(anim);
                }
                else
                {
                    anim.applyTransformation(1.0f, null);
                }

                // The inner layout's full size is measured once, like ref_size, and goes down to
                // min_size minus 15. For example, min_size 300 sets the inner target to 285.
                if (ref_size_inn == 0)
                {
                    ref_size_inn = isLandscape ? _innerLayoutX.getWidth() : _innerLayoutY.getHeight();
                }

                ref_size_inn = AppSecEngine.getInstance().saveRefInnMeasure(ref_size_inn, isLandscape);

                ResizeAnimation inn_anim = new ResizeAnimation(isLandscape ? _innerLayoutX : _innerLayoutY, min_size - 15,
                    ref_size_inn, false, isLandscape);

                if (UiSettings.getAnimSetting())
                {
                    inn_anim.setDuration(500);

                    if (isLandscape)
                    {
                        _innerLayoutX.startAnimation(inn_anim);
                    }
                    else
                    {
                        _innerLayoutY.startAnimation(inn_anim);
                    }
                }
                else
                {
                    inn_anim.applyTransformation(1.0f, null);
                }

                secondaryShown = true;
            }
        }
        else
        {
            FragmentTransaction ft = _homeFragment.getFragmentManager().beginTransaction();

            ft.hide(_homeFragment);

            ft.replace(R.id.secondaryFragment, frag, name);

            AppSecUtils.enableDisableViewGroup(
                (ViewGroup) _homeFragment.getView(), false);

            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Removes the secondary fragment. On tablets it first grows the home view back to ref_size;
     * forced skips the animation and the OUT guard, so the removal happens before this method
     * returns, which onStop relies on.
     */
    public void showPrimaryFragment(boolean refresh, boolean forced)
    {
        if (AppSecUtils.isTabletDevice(this))
        {
            if ((anim_state == selsalinAnimType.OUT_ANIM) && !forced)
            {
                Log.w(AppSecGlobals.TAG, "MAIN ACTIVITY: Alreay performing OUT anim!");
            }
            else
            {
                if (refresh)
                {
                    _homeFragment.refreshTabs(true);
                }

                _homeFragment.showContextMenu(false);

                // Starts from twice min_size when the portrait view was expanded, so the hide
                // animation begins at the size the user sees.
                ResizeAnimation anim = new ResizeAnimation(_homeFragment.getView(), isExpanded ? 2 * min_size : min_size, ref_size, true,
                    isLandscape);

                if (UiSettings.getAnimSetting() && !forced)
                {
                    anim.setDuration(500);

                    anim.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                            Log.d(AppSecGlobals.TAG, "ANIM OUT: Start");
                            anim_state = selsalinAnimType.OUT_ANIM;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                            Log.d(AppSecGlobals.TAG, "ANIM OUT: Repeat");
                        }

                        // With animations on, the removal, the size reset, the signaling flags
                        // reset and the rotation unlock all wait until the animation ends.
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            Log.d(AppSecGlobals.TAG, "ANIM OUT: End");

                            if ((_secondaryFragment instanceof VideoFragment))
                            {
                                ((VideoFragment) _secondaryFragment).disableAllVedoItems();
                            }

                            FragmentTransaction ft = _homeFragment.getFragmentManager().beginTransaction();

                            ft.remove(_secondaryFragment);

                            ft.commitAllowingStateLoss();

                            // Setting both sizes to 0 makes the next showSecondaryFragment measure
                            // again, for example after a rotation.
                            ref_size = 0;
                            ref_size_inn = 0;

                            _secondaryFragment = null;

                            if ((AppSecEngine.getInstance() != null)
                                && (AppSecEngine.getInstance().getSignalingHandler() != null))
                            {
                                AppSecEngine.getInstance().getSignalingHandler().fastVideoSwitch = false;
                                AppSecEngine.getInstance().getSignalingHandler().elementBascula = null;
                            }

                            _homeFragment.revertTab();

                            unlockRotation();

                            AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);

                            anim_state = selsalinAnimType.NO_ANIM;
                            System.gc();
                        }
                    });

                    _homeFragment.getView().startAnimation(anim);
                }
                else
                {
                    anim.applyTransformation(1.0f, null);
                }

                // ANIMAZIONE
                int min_size;

                if (isLandscape)
                {
                    min_size = _innerLayoutX.getWidth();
                }
                else
                {
                    min_size = _innerLayoutY.getHeight();
                }

                ResizeAnimation inn_anim = new ResizeAnimation(isLandscape ? _innerLayoutX : _innerLayoutY, isExpanded ? 2 * min_size
                    : min_size, ref_size_inn, true, isLandscape);

                if (UiSettings.getAnimSetting() && !forced)
                {
                    inn_anim.setDuration(500);

                    if (isLandscape)
                    {
                        _innerLayoutX.startAnimation(inn_anim);
                    }
                    else
                    {
                        _innerLayoutY.startAnimation(inn_anim);
                    }
                }
                else
                {
                    inn_anim.applyTransformation(1.0f, null);
                }

                secondaryShown = false;

                isExpanded = false;

                // With no animation, or when forced, the steps of onAnimationEnd run here at once,
                // apart from disabling the video items and resetting the signaling flags.
                if (!UiSettings.getAnimSetting() || forced)
                {
                    Log.d(AppSecGlobals.TAG, "ANIM OUT: no animation needed");

                    FragmentTransaction ft = _homeFragment.getFragmentManager().beginTransaction();

                    ft.remove(_secondaryFragment);
                    ft.commitAllowingStateLoss();

                    ref_size = 0;
                    ref_size_inn = 0;

                    _secondaryFragment = null;

                    _homeFragment.revertTab();

                    unlockRotation();

                    AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
                }
                // STOP ANIMAZIONE
            }
        }
        else
        {
            // Phone path: shows and re-enables the home fragment and disables the secondary
            // container before commit, so touches go only to the home view.
            FragmentTransaction ft = _homeFragment.getFragmentManager().beginTransaction();

            ft.show(_homeFragment);

            ft.remove(_secondaryFragment);

            AppSecUtils.enableDisableViewGroup((ViewGroup) _homeFragment.getView(), true);

            AppSecUtils.enableDisableViewGroup(_contentFragment, false);

            ft.commitAllowingStateLoss();

            if (refresh)
            {
                _homeFragment.refreshTabs(true);
            }

            _secondaryFragment = null;
        }
    }

    public boolean isSecondaryShown()
    {
        return secondaryShown;
    }

    /**
     * Only portrait or landscape changes isLandscape; any other orientation value keeps the last
     * setting.
     */
    public void checkOrientation()
    {
        Configuration config = getResources().getConfiguration();

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: Portrait...");
            isLandscape = false;
        }
        else
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: Landscape...");
                isLandscape = true;
            }
    }

    public boolean isLandscape()
    {
        return isLandscape;
    }

    /**
     * Locks the screen to the orientation in use by combining the display rotation with the
     * configuration. For example, rotation 90 in portrait locks reverse portrait, and rotation 270
     * in landscape locks reverse landscape.
     */
    private void lockRotation()
    {
        WindowManager winMan = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();

        if (winMan != null)
        {
            user_rotation_settings = this.getRequestedOrientation();

            Log.i(AppSecGlobals.TAG, "[VEDO] Previous ORIENTATION settings: " + user_rotation_settings);

            Display display = this.getWindow().getWindowManager().getDefaultDisplay();
            boolean isPortrait;
            int rotation = display.getRotation();

            // is currently portrait orientation?
            isPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);

            if (rotation == Surface.ROTATION_0)
            {
                if (isPortrait)
                {
                    // locking to portrait
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else
                {
                    // locking to landscape
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
            else
                if (rotation == Surface.ROTATION_90)
                {
                    if (isPortrait)
                    {
                        // locking to reverse portrait
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                    else
                    {
                        // locking to landscape
                        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
                else
                    if (rotation == Surface.ROTATION_180)
                    {
                        if (isPortrait)
                        {
                            // locking to reverse portrait
                            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        }
                        else
                        {
                            // locking to reverse landscape
                            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }
                    }
                    else
                        if (rotation == Surface.ROTATION_270)
                        {
                            if (isPortrait)
                            {
                                // locking to portrait
                                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                            else
                            {
                                // locking to reverse landscape
                                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                            }
                        }
        }
    }

    /**
     * The system auto-rotate setting defaults to 1 if it cannot be read. When auto-rotate is off,
     * the locked orientation stays as set.
     */
    private void unlockRotation()
    {
        int accelerometer_rotation = Settings.System.getInt(getContentResolver(),
            Settings.System.ACCELEROMETER_ROTATION, 1);

        if (accelerometer_rotation == 1)
        {
            // let the sensor choose the orientation again
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: PAUSE...");
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: START...");

        // Saves whether the user chose to exit, so the engine can tell an exit from going to the
        // background.
        AppSecEngine.getInstance().writeExitOrBackgroundPreference(isExitPressed);

        // Restarts the background service if it has stopped, then registers this instance again as
        // the engine's context and handler, because another activity may have replaced them while
        // this one was hidden.
        if (!AppSecService.isServiceRunning())
        {
            Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: RESTART SERVICE...");
            startService(new Intent(this, AppSecService.class));
        }

        mContext = this;

        AppSecEngine.setCurrentCtx(this);
        AppSecEngine.setCurrentHandler(uimain_handler);

        MainApplication.activityResumed(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: RESUME...");

        // Sets the media folder names from resources on every resume, as they are read from the
        // app context.
        AppSecGlobals.base_alarm_url = AppSecGlobals.appContext
            .getResources()
            .getString(R.string.grab_folder_name);
        AppSecGlobals.base_snap_url = AppSecGlobals.appContext
            .getResources()
            .getString(R.string.snapshot_folder_name);
        AppSecGlobals.base_video_url = AppSecGlobals.appContext
            .getResources()
            .getString(R.string.video_folder_name);

        // Merges the reload flag from the extras into needFirstReload, never clearing it. The
        // extras are then dropped if nothing else remains or if the activity had been destroyed
        // before, in which case a reload is forced.
        if (_saved_extra != null)
        {
            Log.d(AppSecGlobals.TAG, "EXTRA: " + _saved_extra.size() + " main_closed:" + AppSecGlobals.main_closed);

            if (!AppSecGlobals.needFirstReload)
            {
                AppSecGlobals.needFirstReload = _saved_extra.getBoolean(NEED_FIRST_DATA_RELOAD, false);
            }

            _saved_extra.remove(NEED_FIRST_DATA_RELOAD);

            if (AppSecGlobals.main_closed || (_saved_extra.size() == 0))
            {
                _saved_extra = null;

                if (AppSecGlobals.main_closed)
                {
                    AppSecGlobals.needFirstReload = true;
                }
            }
        }

        // Only tablets act on call extras here, by opening the call view as a secondary fragment;
        // the extras are discarded on every device afterwards.
        if (AppSecEngine.getInstance().getIsTabletDevice())
        {
            if (_saved_extra != null)
            {
                executeActionForCall(_saved_extra);
            }
            else
            {
                Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: saved extra is NULL...");
            }
        }

        _saved_extra = null;

        // The remote handler must exist before its state is read below, so it is recreated first
        // when the engine says it needs a restart.
        if (AppSecEngine.getInstance().remoteComHandlerNeedRestart())
        {
            Log.i(AppSecGlobals.TAG_SIGNALING, "[VEDO] Creating new REMOTE COM handler in onResume");
            AppSecEngine.getInstance().createRemoteComHandler(false);
        }

        // The login state chooses the next step: ask for the password, report the error, or post a
        // UI update once logged in.
        if (AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState() == RemoteComHandler.remoteComStates.DEV_LOGIN)
        {
            AppSecEngine.getInstance().requestUserPassword(mContext);
        }
        else
            if (AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState() == RemoteComHandler.remoteComStates.NOT_LOGGED)
            {
                AppSecEngine.getInstance().informErrorToUser(mContext, false);
            }
            else
                if (AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState() == RemoteComHandler.remoteComStates.USER_LOGIN)
                {
                    AppSecEngine.sendMessageToHandler(UPDATE_USER_ITF);
                }

        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: needFirstReload is:" + AppSecGlobals.needFirstReload);

        // A pending first reload takes the place of the plain UI update; it logs out the web tabs
        // and asks for the database version again.
        if (AppSecGlobals.needFirstReload)
        {
            onReload();
        }
        else
        {
            updateUserInterface(AppSecGlobals.needFullReload);
        }

        // The proxies and the activity timer are started on each resume and stopped or paused in
        // onStop.
        Log.i(AppSecGlobals.TAG_NETWORK, "[NETWORK] STARTING PROXYs");
        AppSecGlobals.startProxy();
        AppSecGlobals.startProxyBridge();

        AppSecEngine.getInstance().startActivityTimer();
    }

    @Override
    protected void onStop()
    {
        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: STOP...");

        AppSecEngine.getInstance().writeExitOrBackgroundPreference(isExitPressed);

        AppSecEngine.getInstance().dismissUserMsgDialog(false);

        // Removes the secondary fragment with forced set, then runs pending transactions so the
        // removal is done before super.onStop saves the state.
        if (_secondaryFragment != null)
        {
            Log.d(AppSecGlobals.TAG, "Inside Main Activity Stop: Destroy Secondary Fragment ...");

            showPrimaryFragment(false, true);
        }

        _homeFragment.getFragmentManager().executePendingTransactions();

        super.onStop();

        if (login_err_dialog != null)
        {
            login_err_dialog.dismiss();
            login_err_dialog = null;
        }

        AppSecEngine.getInstance().stopActivityTimer();
        AppSecEngine.getInstance().dismissDialog();
        AppSecEngine.getInstance().dismissProgressDialog(true);

        if (AppSecEngine.getInstance().getSignalingHandler() != null)
        {
            // Refuses any incoming call that is still pending, because the call view cannot be
            // answered while the activity is stopped.
            AppSecEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCall(SelsalinSignaling.INCOMING_CALL_REFUSE);
        }

        AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);

        Log.i(AppSecGlobals.TAG, "MAIN ACTIVITY: ADD MEDIA TO GALLERY...");

        // Scans saved media into the gallery when the activity stops, so images and videos saved
        // in the session show up.
        AppSecUtils.scanMediaGallery(this);

        MainApplication.activityPaused();
    }

    @Override
    public void onDestroy()
    {
        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: DESTROY...");

        super.onDestroy();

        AppSecEngine.getInstance().dismissAllNotificationDialogs(null, true);

        isMainInstanceActive = false;

        // The app context is cleared only when the service is not running, since the service may
        // still use it.
        if (!AppSecService.isServiceRunning())
        {
            Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: CLEARING APP_CONTEXT POINTER");
            AppSecGlobals.appContext = null;
        }

        // Tells the next onResume that this activity was destroyed, so it drops the old extras and
        // forces a full reload.
        AppSecGlobals.main_closed = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(AppSecGlobals.TAG, "MAIN ACTIVITY: onActivityResult - requestCode:" + requestCode + " resultCode:" + resultCode);

        switch (requestCode)
        {
            case 0:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    Log.i(AppSecGlobals.TAG, "RESULT_OK");

                    data.getStringExtra("stop");
                }

                break;
            }
        }
    }

    /**
     * Sets the counter to the limit, so the next back press on the home screen disposes the
     * activity without the toast step.
     */
    public void setMaxBackRetry()
    {
        numBacks = BACK_RETRY;
    }

    @Override
    public void onBackPressed()
    {
        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: BACK PRESSED ...");

        // Back first closes the settings menu and refuses any pending incoming call; it also stops
        // the VideoFragment from sending its own refuse, since one is sent here.
        hideSettingsMenu();

        if (_secondaryFragment instanceof VideoFragment)
        {
            ((VideoFragment) _secondaryFragment)._needSendRefuse = false;
        }

        if (AppSecEngine.getInstance().getSignalingHandler() != null)
        {
            AppSecEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCall(SelsalinSignaling.INCOMING_CALL_REFUSE);
        }

        // On tablets, back closes the secondary fragment if one is open, and otherwise starts the
        // double-press exit.
        if (AppSecEngine.getInstance().getIsTabletDevice())
        {
            if (_secondaryFragment != null)
            {
                showPrimaryFragment(false, false);
            }
            else
            {
                Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: FINISH (TAB)!");

                // a second back press within BACK_TIMEOUT closes the activity
                if (numBacks < BACK_RETRY)
                {
                    numBacks++;
                    Toast.makeText(getApplicationContext(), R.string.back_again, Toast.LENGTH_SHORT).show();
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            numBacks = 0;
                        }
                    }, BACK_TIMEOUT);
                }
                else
                {
                    disposeActivity();
                }
            }
        }
        else
        {
            // On phones, back closes an open grab, then the media browser, and only then starts
            // the double-press exit.
            if (getHomeFragment() != null)
            {
                if (getHomeFragment().isVideoGrabVisible())
                {
                    getHomeFragment().hideGrab();

                    if (AppSecEngine.getInstance().getSignalingHandler() != null)
                    {
                        AppSecEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCall(SelsalinSignaling.INCOMING_CALL_REFUSE);
                    }
                }
                else
                    if (FileBrowserActivity.is_shown)
                    {
                        getHomeFragment().hideMediaBrowser();
                        FileBrowserActivity.is_shown = false;
                    }
                    else
                    {
                        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: FINISH (SMART)!");

                        if (numBacks < BACK_RETRY)
                        {
                            numBacks++;
                            Toast.makeText(
                                getApplicationContext(),
                                R.string.back_again,
                                Toast.LENGTH_SHORT).show();
                            // The delayed reset returns the counter to 0 after BACK_TIMEOUT, so a
                            // press after 2000 ms counts as a first press again.
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    numBacks = 0;
                                }
                            }, BACK_TIMEOUT);
                        }
                        else
                        {
                            disposeActivity();
                        }
                    }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: Saved Instance");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        Log.d(AppSecGlobals.TAG, "MAIN ACTIVITY: Restored Instance");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuItem item;

        item = menu.add(0, MENU_SETTINGS, 0, R.string.setting);
        item.setIcon(R.drawable.impostazioni_da_menu);

        item = menu.add(0, MENU_RELOAD, 1, R.string.reload);
        item.setIcon(R.drawable.refresh);

        item = menu.add(0, MENU_INFO, 2, R.string.info);
        item.setIcon(R.drawable.info_da_menu);

        item = menu.add(0, MENU_QUIT, 4, R.string.quit);
        item.setIcon(R.drawable.esci_da_menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        // Returns false only for ids it does not handle, so the superclass can process them.
        switch (item.getItemId())
        {
            case MENU_SETTINGS:
                Intent settingsActivity = new Intent(AppSecGlobals.appContext, UiSettings.class);
                settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(settingsActivity);
                break;

            case MENU_INFO:
                Intent infoActivity = new Intent(AppSecGlobals.appContext, AppInfo.class);
                infoActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(infoActivity);
                break;

            case MENU_QUIT:
                onExit();
                break;

            case MENU_CACHE:
                onClearCache();
                break;

            // Reload clears the cache, goes to the first tab, and posts RELOAD_DATA so MyHandler
            // runs onReload.
            case MENU_RELOAD:
                onClearCache();
                getHomeFragment().setTab(0, false);
                AppSecEngine.sendMessageToHandler(RELOAD_DATA);
                break;

            case MENU_BROWSER:
                getHomeFragment().showMediaBrowser();
                break;

            // GRAB and VIDEO build a notification with testKalpa, stop the current PalIp handler
            // and request the media of the matching type.
            case MENU_GRAB:
                RemoteComNotification notif = new RemoteComNotification();
                notif.testKalpa();
                AppSecEngine.getInstance().setCurrentGrabNotif(notif);
                AppSecEngine.getInstance().stopPalIpComHandler();
                AppSecEngine.getInstance().obtainMediaFromPalIp(notif, PalIpComHandler.palIpType.GRAB);
                break;

            case MENU_VIDEO:
                RemoteComNotification notif_v = new RemoteComNotification();
                notif_v.testKalpa();
                AppSecEngine.getInstance().setCurrentGrabNotif(notif_v);
                AppSecEngine.getInstance().stopPalIpComHandler();
                AppSecEngine.getInstance().obtainMediaFromPalIp(notif_v, PalIpComHandler.palIpType.VIDEO);
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Clears the WebView cache and its databases
     */
    private void onClearCache()
    {
        Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + "  REMOTE COM: onClearCache called");

        // Uses a temporary WebView only to clear the shared WebView cache, then destroys it and
        // deletes the WebView databases by name.
        WebView myBrowser = new WebView(getApplicationContext());

        myBrowser.clearCache(true);
        myBrowser.destroy();

        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");

        Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.cache_cleared_msg), Toast.LENGTH_SHORT).show();

    }

    /**
     * Logs out of the web tabs, clears the cached data and reloads it
     */
    public void onReload()
    {
        Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + "  REMOTE COM: onReload called");

        Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + "  WEB LOGOUT & REMOVE ALL COOKIEs...");

        // Logs out all three tab types and removes their tabs before clearing the lists, so no tab
        // still shows data from the cleared lists.
        TabWebViewActivity.doLogout();
        TabBridgeViewActivity.doLogout();
        TabBridgeEvoViewActivity.doLogout();

        getHomeFragment().removeTabs(true, false);

        // Each list is cleared under its own lock, as updateUserInterface reads them under the
        // same locks.
        synchronized (RemoteComDataBase.webdata)
        {
            RemoteComDataBase.webdata.clear();
        }

        synchronized (RemoteComDataBase.webdata_alt)
        {
            RemoteComDataBase.webdata_alt.clear();
        }

        synchronized (RemoteComDataBase.bridgedata)
        {
            RemoteComDataBase.bridgedata.clear();
        }

        // The reload request is sent only when the remote handler exists; otherwise the lists stay
        // empty until data arrives again.
        if (AppSecEngine.getInstance().isRemoteComHandlerCreated())
        {
            AppSecEngine.getInstance().getRemoteComHandler().retrieveAppDataBaseVersion();
        }
    }

    /**
     * Asks the user to confirm closing the application
     */
    public boolean onExit()
    {
        Log.i(AppSecGlobals.TAG, "MAIN ACTIVITY: onExit called");

        // The close button text depends on the application type; cancel only closes the dialog.
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.quit)
            .setMessage(R.string.ExitDialogMessage).setPositiveButton(
                ((MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO) ? R.string.close_app_button
                    : R.string.close_app_button_elite),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        executeClose();
                    }
                }).setNegativeButton(R.string.cancel_button, null)
            .show();

        return true;
    }

    /**
     * Stops the service and closes the activity
     */
    private void executeClose()
    {
        Log.i(AppSecGlobals.TAG, "MAIN ACTIVITY: executeExit called");

        isExitPressed = true;

        AppSecEngine.getInstance().executeRemCommand(1);

        stopService(new Intent(AppSecGlobals.appContext, AppSecService.class));

        // Remove sound playing
        AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);

        disposeActivity();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        return new Dialog(this);
    }

    // ----------------- Implementation of TERMINATE COMMAND ------------------

    @Override
    public void onReleaseComandReceived()
    {
        Log.i(AppSecGlobals.TAG, "Handle RELEASE in Main Activity");

        AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);

        if (_secondaryFragment instanceof VideoFragment)
        {
            AppSecEngine.sendMessageToHandler(AppSecUIMain.ENDCALL_TABLET);
            ((VideoFragment) _secondaryFragment)._needSendRefuse = false;
            ((VideoFragment) _secondaryFragment).closeAllStreams();
        }
        else
        {
            AppSecEngine.sendMessageToHandler(AppSecUIMain.SHOW_ENDCALL_TERM);
        }
    }

    @Override
    public void onMediaRequestReceived()
    {
        Log.i(AppSecGlobals.TAG_VIDEO, "[VIDEO] Handle MEDIA REQUEST in MAIN Activity");

        if ((_secondaryFragment instanceof VideoFragment) &&
            (_secondaryFragment != null))
        {
            ((VideoFragment) _secondaryFragment).startAudioStream();
        }
    }

    public HomeFragment getHomeFragment()
    {
        return _homeFragment;
    }

    public void enableVideo()
    {
        if (_secondaryFragment instanceof VideoFragment)
        {
            ((VideoFragment) _secondaryFragment).enableVideo(null);
        }
    }

    @SuppressWarnings("null")
    private void executeActionForCall(Bundle myextra)
    {
        Log.i(AppSecGlobals.TAG, "MAIN ACTIVITY: executeActionForCall - START");

        VideoFragment fragment = null;
        boolean newfragment = false;

        if (_secondaryFragment instanceof VideoFragment)
        {
            fragment = (VideoFragment) _secondaryFragment;
            VideoFragment.resetTimeoutTimer();
        }
        else
        {
            fragment = new VideoFragment();
            newfragment = true;
        }

        if (!fragment.readExtraForCallInit(myextra, this, false))
        {
            Log.i(AppSecGlobals.TAG, "MAIN ACTIVITY: executeActionForCall - BEFORE END");
        }
        else
        {
            if (AppSecEngine.getInstance().getSignalingHandler() == null)
            {
                Log.i(AppSecGlobals.TAG, "MAIN ACTIVITY: Restart Signaling Handler");
                AppSecEngine.getInstance().createSignalingHandler(AppSecGlobals.appContext);
            }

            // During a fast video switch, or when an existing view already has a bascula element,
            // the fragment is not shown again and only the switch flag is reset. A new fragment is
            // shown unless a fast switch is running.
            if (!AppSecEngine.getInstance().getSignalingHandler().fastVideoSwitch &&
                (AppSecEngine.getInstance().getSignalingHandler().elementBascula == null || newfragment))
            {
                showSecondaryFragment(fragment, "videoFragment", false);
            }
            else
            {
                Log.i(AppSecGlobals.TAG, "MAIN ACTIVITY: Reset FAST VIDEO SWITCH flag");
                AppSecEngine.getInstance().getSignalingHandler().fastVideoSwitch = false;
            }

            Log.i(AppSecGlobals.TAG, "MAIN ACTIVITY: executeActionForCall - END");
        }
    }

    /**
     * Chooses a message for each known login error code, with a generic message for any other
     * code. The dialog cannot be cancelled, so the user must retry or close the app.
     */
    public void showLoginErrorDialog(byte cmd_err)
    {
        AppSecEngine.getInstance().dismissProgressDialog(false);

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(mContext);

        dialog_builder.setTitle(R.string.login_failed);

        if (cmd_err == RemoteComErrors.DISPOSITIVO_SCONOSCIUTO)
        {
            dialog_builder.setMessage(R.string.login_disp_unknown);
        }
        else
            if (cmd_err == RemoteComErrors.UTENTE_SCONOSCIUTO)
            {
                dialog_builder.setMessage(R.string.login_user_unknown);
            }
            else
                if (cmd_err == RemoteComErrors.UTENTE_NON_AUTORIZZATO)
                {
                    dialog_builder.setMessage(R.string.login_user_not_auth);
                }
                else
                    if (cmd_err == RemoteComErrors.PROGRAMMAZIONE_TECNICA)
                    {
                        dialog_builder.setMessage(R.string.login_program_tech);
                    }
                    else
                        if (cmd_err == RemoteComErrors.DISPOSITIVO_BLOCCATO)
                        {
                            dialog_builder.setMessage(R.string.login_user_blocked);
                        }
                        else
                        {
                            dialog_builder.setMessage(R.string.login_error);
                        }

        dialog_builder.setCancelable(false);

        dialog_builder.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Retry invalidates the current login so the engine can log in again, and it
                // resets the interaction timer.
                AppSecEngine.getInstance().invalidateUserLogin(false, true);
                AppSecEngine.getInstance().resetInteractionTimer();
            }
        });

        dialog_builder.setNeutralButton(
            ((MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO) ? R.string.close_app_button
                : R.string.close_app_button_elite),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Repeats the steps of executeClose: marks the exit, sends remote command 1,
                    // stops the service and its sound, and disposes the activity.
                    isExitPressed = true;

                    AppSecEngine.getInstance().executeRemCommand(1);

                    stopService(new Intent(AppSecGlobals.appContext, AppSecService.class));

                    // Remove sound playing
                    AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);

                    disposeActivity();
                }
            });

        login_err_dialog = dialog_builder.create();
        login_err_dialog.show();
    }

    /**
     * Shows a dialog for each stored notification that has none yet, while holding the NOTIF lock.
     * show_notifications is cleared only if every show call returned true.
     */
    public void showPendingNotifications()
    {
        boolean show_pending = true;
        Iterator<Map.Entry<RemoteComNotification, Dialog>> it;

        synchronized (RemoteComDataBase.NOTIF)
        {

            it = RemoteComDataBase.NOTIF.entrySet().iterator();

            while (it.hasNext())
            {
                Map.Entry<RemoteComNotification, Dialog> elem = it.next();

                Dialog dialog_notif = elem.getValue();

                if (dialog_notif == null)
                {
                    if (!AppSecEngine.getInstance()
                        .showNotificationDialog(elem.getKey(), AppSecEngine.getInstance().show_notifications))
                    {
                        show_pending = false;
                    }
                }
            }

            if (AppSecEngine.getInstance().show_notifications && show_pending)
            {
                AppSecEngine.getInstance().show_notifications = false;
            }
        }
    }

    /**
     * Toggles the portrait expand on tablets, from min_size to twice min_size and back, and
     * returns the new state. On phones, in landscape, or while expanding, it returns the current
     * state unchanged.
     */
    public boolean toggleExpandFragment()
    {
        boolean tmp = false;

        if (!AppSecUtils.isTabletDevice(this))
        {
            tmp = isExpanded;
        }
        else
            if (isLandscape)
            {
                tmp = isExpanded;
            }
            else
            {
                Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + "  Resize home frame in portrait...");

                if (expand_anim_state == selsalinAnimType.OUT_ANIM)
                {
                    Log.w(AppSecGlobals.TAG, "MAIN ACTIVITY: Alreay performing OUT anim!");
                    tmp = isExpanded;
                }
                else
                {
                    // EXPAND HOME FRAME PORTRAIT ANIMATION
                    if (isExpanded)
                    {
                        isExpanded = false;
                    }
                    else
                    {
                        isExpanded = true;
                    }

                    // Example: with min_size 300 the home view moves between 300 and 600 and the
                    // inner layout between 285 and 585; the fourth argument passes the new state.
                    ResizeAnimation anim = new ResizeAnimation(_homeFragment.getView(), min_size, 2 * min_size, isExpanded, isLandscape);
                    anim.setDuration(500);

                    anim.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                            expand_anim_state = isExpanded ? selsalinAnimType.OUT_ANIM : selsalinAnimType.IN_ANIM;

                            Log.d(AppSecGlobals.TAG, "EXP ANIM: Start (" + expand_anim_state + ")");
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                            Log.d(AppSecGlobals.TAG, "EXP ANIM: Repeat");
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            Log.d(AppSecGlobals.TAG, "EXP ANIM: End");
                            expand_anim_state = selsalinAnimType.NO_ANIM;
                            System.gc();
                        }
                    });
                    _homeFragment.getView().startAnimation(anim);

                    ResizeAnimation inn_anim = new ResizeAnimation(_innerLayoutY, min_size - 15, (2 * min_size) - 15, isExpanded, isLandscape);
                    inn_anim.setDuration(500);
                    _innerLayoutY.startAnimation(inn_anim);

                    tmp = isExpanded;
                }
            }

        return tmp;
    }

    /**
     * Adds web tabs from the data lists that are filled and not yet added. The alternate list
     * takes the place of the main list when the bridge is configured and the alternate list is not
     * empty.
     */
    public void updateUserInterface(boolean full_reload)
    {
        boolean used_alt = false;

        _homeFragment.refreshTabs(false);

        // A full reload clears the added flags, so the tabs can be added again from the current
        // lists.
        if (full_reload)
        {
            RemoteComDataBase.webdata_added = false;
            RemoteComDataBase.webdata_alt_added = false;
            RemoteComDataBase.bridgedata_added = false;

            _homeFragment.setVedoButtonBehaviour();
        }

        used_alt = ConnectivityInfo.isBridgeSettingConfigured(AppSecGlobals.force_remote_conn);

        synchronized (RemoteComDataBase.webdata_alt)
        {
            // used_alt stays true only if the alternate list has data. For example, with the
            // bridge configured but the alternate list empty, used_alt becomes false and the main
            // web tabs are added.
            if (!RemoteComDataBase.webdata_alt.isEmpty() && used_alt)
            {
                if (!RemoteComDataBase.webdata_alt_added)
                {
                    _homeFragment.addWebTabs(RemoteComDataBase.webdata_alt, false);
                    _homeFragment.additionalTabs();
                }

                RemoteComDataBase.webdata_alt_added = true;
            }
            else
            {
                used_alt = false;
            }
        }

        synchronized (RemoteComDataBase.webdata)
        {
            if (!RemoteComDataBase.webdata.isEmpty() && !used_alt)
            {
                if (!RemoteComDataBase.webdata_added)
                {
                    _homeFragment.addWebTabs(RemoteComDataBase.webdata, false);
                    _homeFragment.additionalTabs();
                }

                RemoteComDataBase.webdata_added = true;
            }
        }

        synchronized (RemoteComDataBase.bridgedata)
        {
            // Bridge tabs need the bridge setting and a non-empty main web list, even when the
            // alternate list was used.
            if (!RemoteComDataBase.bridgedata.isEmpty() && !RemoteComDataBase.webdata.isEmpty() &&
                ConnectivityInfo.isBridgeSettingConfigured(AppSecGlobals.force_remote_conn))
            {
                if (!RemoteComDataBase.bridgedata_added)
                {
                    _homeFragment.addWebTabs(RemoteComDataBase.bridgedata, true);
                }

                RemoteComDataBase.bridgedata_added = true;
            }
        }

        // needFullReload is cleared only after the remote handler exists, so until then every call
        // repeats the full reload.
        if (!AppSecEngine.getInstance().isRemoteComHandlerCreated())
        {
            Log.w(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + "  RemoteCom Handler has not created yet");
        }
        else
        {
            showPendingNotifications();

            AppSecGlobals.needFullReload = false;
        }
    }

    /**
     * Ends the activity. Tabs and grab are cleared only while mContext is set, so a second call
     * does no UI work, and mContext is nulled after finish so later handler messages skip the
     * password request.
     */
    public void disposeActivity()
    {
        Log.i(AppSecGlobals.TAG, "MAIN ACTIVITY: CLOSING MAIN TASKs...");
        AppSecEngine.getInstance().dismissProgressDialog(false);

        if (mContext != null)
        {
            getHomeFragment().hideGrab();
            getHomeFragment().removeTabs(true, true);
        }

        finish();

        mContext = null;
    }

    /**
     * Starts status polling for a key: it sends the first request now, and each reply shown by
     * showStatoUscitaMsg schedules the new Updater.
     */
    public void restartStatoUsciteUpdater(int key_num)
    {
        Log.d(AppSecGlobals.TAG_VIDEO, "[UPDATER] CmUiMain: RICHIESTA STATO USCITA PER TASTO: " + key_num);
        // The previous key's repeat is dropped, so it neither asks again nor counts for this key.
        mHandler.removeCallbacks(timerUpdater);
        timerUpdater = new Updater();
        timerUpdater.key_num = key_num;

        short cmd_opt = (short) (RemoteComDataBase.KEYFx[timerUpdater.key_num] >> 4);

        AppSecEngine.getInstance().getRemoteComHandler().getStatoUscite(cmd_opt);
    }

    /**
     * Builds the toast text from the key's label. Bit 0x01 selects the active or inactive text;
     * bit 0x10 selects stato_uscita_sab, else any of bits 0x08, 0x20 or 0x40 (mask 0x68) selects
     * stato_uscita_guasto, else stato_uscita_ok.
     */
    public void showStatoUscitaMsg(byte stato)
    {
        Log.d(AppSecGlobals.TAG_VIDEO, "[UPDATER] CmUiMain: STATO USCITA KEY NUM: " + timerUpdater.key_num + " 0x"
            + AppSecUtils.toHex(stato));

        String msg = AppSecUtils.getTxtStatoUscite(RemoteComDataBase.KEYFx[timerUpdater.key_num]);

        msg += " ";

        if ((stato & 0x01) != 0)
        {
            msg += getResources().getText(R.string.stato_uscita_attiva);
        }
        else
        {
            msg += getResources().getText(R.string.stato_uscita_disattiva);
        }

        msg += "\n";

        if ((stato & 0x10) != 0)
        {
            msg += getResources().getText(R.string.stato_uscita_sab);
        }
        else
            if ((stato & 0x68) != 0)
            {
                msg += getResources().getText(R.string.stato_uscita_guasto);
            }
            else
            {
                msg += getResources().getText(R.string.stato_uscita_ok);
            }

        // Uses the engine's current context, which may be another activity, so the toast still
        // shows when this activity is not in front.
        Toast toast_msg = Toast.makeText(AppSecEngine.getCurrentCtx(), msg, Toast.LENGTH_SHORT);
        toast_msg.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast_msg.show();

        // Each reply schedules the next request 1500 ms later until the updater has run MAX_RETRY
        // times.
        if ((timerUpdater.counter < timerUpdater.MAX_RETRY))
        {
            mHandler.postDelayed(timerUpdater, 1500);
        }
    }

    /**
     * Tablet settings overlay: the outer layer catches touches outside the menu, and both layers
     * are shown and hidden together.
     */
    public void showSettingsMenu()
    {
        if (AppSecEngine.getInstance().getIsTabletDevice())
        {
            _homeSettingOutside.setVisibility(View.VISIBLE);
            _settingMenu.setVisibility(View.VISIBLE);
        }
    }

    public void hideSettingsMenu()
    {
        if (AppSecEngine.getInstance().getIsTabletDevice())
        {
            _homeSettingOutside.setVisibility(View.GONE);
            _settingMenu.setVisibility(View.GONE);
        }
    }

    /**
     * The settings, reload, info and quit actions below are called with a View, in the form of
     * layout click handlers. Each closes the tablet menu, then does the same as the matching
     * options menu item.
     */
    public void settingsAction(View v)
    {
        hideSettingsMenu();

        Intent settingsActivity = new Intent(AppSecGlobals.appContext, UiSettings.class);
        settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(settingsActivity);
    }

    public void reloadAction(View v)
    {
        hideSettingsMenu();

        onClearCache();
        getHomeFragment().setTab(0, false);
        AppSecEngine.sendMessageToHandler(RELOAD_DATA);
    }

    public void infoAction(View v)
    {
        hideSettingsMenu();

        Intent infoActivity = new Intent(AppSecGlobals.appContext, AppInfo.class);
        infoActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
            | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(infoActivity);
    }

    public void quitAction(View v)
    {
        hideSettingsMenu();

        onExit();
    }
}

/*
 * Coordinates a security-panel client on Android: one lazily created AppSecEngine owns the panel
 * link thread, the camera-unit worker thread and the call signaling. It receives their call-backs
 * through the three implemented interfaces and turns them into keyed messages for whichever screen
 * handler is current, or into dialogs, toasts, sounds and system notifications. Screens register
 * their context and handler in static fields, and every event path reads them at send time, so a
 * message reaches the screen that is current at that moment. Login state lives in the link
 * handler. The engine gates PIN prompts, real-time commands and media retrieval on it, and keeps
 * pending flags so that a notification action chosen before the user login resumes after it.
 */
package com.quanenix.sec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.event.ItfUISignalingHandler;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.ui.gui.component.HomeFragment;
import com.selsalin.vedo.R;
import com.selsalin.vedo.core.event.SelsalinSignalingEventListener;
import com.selsalin.vedo.palip.PalIpComHandler;
import com.selsalin.vedo.palip.PalIpEventHandlerItf;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComEventHandlerItf;
import com.quanenix.sec.remotecom.RemoteComHandler;
import com.quanenix.sec.remotecom.RemoteComLoopItf;
import com.quanenix.sec.remotecom.packets.RemoteComErrors;
import com.quanenix.sec.remotecom.packets.RemoteComLogin;
import com.quanenix.sec.remotecom.packets.RemoteComLogout;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.quanenix.sec.remotecom.packets.RemoteComPacket;
import com.quanenix.sec.remotecom.packets.RemoteComRT;
import com.quanenix.sec.remotecom.packets.RemoteComRTParams;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecNotificationCenter;
import com.quanenix.sec.support.AppSecUtils;
import com.quanenix.sec.support.InternetReceiver;

import java.util.Map;

/**
 * The app's coordinator. One lazy instance owns the panel connection (RemoteComHandler), the
 * camera-unit session (PalIpComHandler) and the call signaling (SelsalinSignaling), receives their
 * events and turns them into messages for the current screen handler, dialogs and notifications.
 * Dialogs and toasts always run on the main looper.
 */
public class AppSecEngine implements RemoteComEventHandlerItf, RemoteComLoopItf, PalIpEventHandlerItf
{
	/**
	 * Single engine, published through a volatile field so that the double-checked locking in
	 * getInstance never hands out a half-built object.
	 */
	private static volatile AppSecEngine instance = null;

	// Current screen, its message handler and the receiver of the signaling call-backs. They are
	// static because the service sets them before the engine exists.
	private static volatile Context current_ctx = null;
	/**
	 * Target of every sendMessageToHandler call; when it is null, messages are logged and dropped,
	 * not queued.
	 */
	private static volatile Handler current_handler = null;
	/**
	 * When set, signaling call-backs go to it directly instead of to the screen handler; for a
	 * release, the screen handler is the fallback when this is null.
	 */
	private static volatile ItfUISignalingHandler activity_handler = null;

	/** Key of the exit-or-background flag in the default shared preferences */
	private static final String EXIT_OR_BACKGROUND_PREF = "vedo_exit_or_background";

	/** Element of the app-to-app intercall, set by the home grid */
	public AddressBookElement intercall_element = null;

	/** Whether alarm-notification dialogs may be shown now */
	public volatile boolean show_notifications = false;

	/** Notification whose grab, video or call is being handled or is waiting for the user login */
	public volatile RemoteComNotification pendingNotification = null;
	/**
	 * Set when the user chose to retrieve a grab, video or call without being logged in. On the
	 * user-login answer, any of them set makes commandAnswer send SHOW_PENDING_NOTIF, and each
	 * start method clears its own flag.
	 */
	public volatile boolean pendingGrabRetrieving = false;
	public volatile boolean pendingVideoRetrieving = false;
	public volatile boolean pendingCallRetrieving = false;

	/**
	 * Bound to the main looper; used to post UI work from worker threads and to schedule the
	 * inactivity task.
	 */
	private final Handler ui_handler;

	/**
	 * Handlers are replaced from other threads, so methods copy the field into a local before
	 * testing and using it, which keeps the null check and the use on the same object.
	 */
	private volatile RemoteComHandler remoteComHandler = null;
	private volatile PalIpComHandler palIpComHandler = null;
	private volatile SelsalinSignaling signalingHandler = null;
	/**
	 * One listener instance, added to each signaling handler the engine starts.
	 */
	private final SignalingListener signalingListener = new SignalingListener();

	// true once the current connection got its device login answer (reset at each connection)
	private volatile boolean dev_login_done = false;

	// peer of the current call
	private volatile String peer_vip_address = null;
	private volatile String peer_vip_subaddress = null;
	/**
	 * Bitmask of peer capabilities, built by OR-ing the bits the signaling listener reports and
	 * cleared when signaling stops.
	 */
	private volatile int peer_capability = 0;

	// grab in progress
	private volatile RemoteComNotification grab_notif = null;
	/**
	 * Index of the last image the camera worker reported ready; 0 after resetGrabInfo.
	 */
	private volatile byte grab_img_id = 0;

	// last real time command, repeated in forced mode by showInsAreaFailed
	private volatile byte last_cmd_type = 0;
	private volatile short last_cmd_opt = 0;

	// outstanding database answers; -1 means idle
	private int ui_refresh_counter = -1;

	// dialogs owned by the engine
	private Dialog dialog = null;
	/**
	 * PIN prompt, non-null while it is shown; requestUserPassword checks it to avoid opening a
	 * second prompt.
	 */
	private Dialog user_msg_dialog = null;
	/**
	 * Only one progress dialog exists at a time: each show method dismisses the previous one
	 * before replacing it.
	 */
	private ProgressDialog progress_dialog = null;
	private Dialog inactivity_dialog = null;

	// inactivity
	private int max_inactivity = 30;
	/**
	 * Gate for resetInteractionTimer and readMaxInactivity, so interaction reschedules the timeout
	 * only between startActivityTimer and stopActivityTimer.
	 */
	private boolean activity_timer_on = false;

	// locks
	private WifiManager.WifiLock wifi_lock = null;
	private PowerManager.WakeLock wake_lock = null;

	/**
	 * Cached tablet check; null until it is computed or set.
	 */
	private Boolean is_tablet = null;

	// reference measures [portrait, landscape]
	private final int[] min_ref_measure = {0, 0};
	/**
	 * Each array holds one value per orientation, index 0 for portrait and 1 for landscape, with 0
	 * meaning not yet saved.
	 */
	private final int[] ref_measure = {0, 0};
	private final int[] ref_inn_measure = {0, 0};

	/**
	 * Posted on ui_handler after max_inactivity seconds without interaction. It acts only if the
	 * user is still logged in when it fires, so a timeout after logout or disconnection does
	 * nothing.
	 */
	private final Runnable inactivityTask = new Runnable() {
		@Override
		public void run() {
			RemoteComHandler h = remoteComHandler;
			if (h != null && h.getRemoteComState() == RemoteComHandler.remoteComStates.USER_LOGIN) {
				Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " ENGINE: inactivity timeout expired");
				sendMessageToHandler(AppSecUIMain.SHOW_INACTIVITY_MSG);
			}
		}
	};

	/**
	 * Private, so getInstance is the only way to obtain an engine.
	 */
	private AppSecEngine()
	{
		Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " ENGINE: created");
		ui_handler = new Handler(Looper.getMainLooper());

		// the tables read by the screens exist before the first data reload
		if (RemoteComDataBase.PALIP == null)
			RemoteComDataBase.resetDB();

		// The timer is not running yet, so this only loads the timeout value.
		readMaxInactivity();
	}

	/**
	 * Double-checked locking: the unsynchronized read serves the common case, and the second read
	 * under the class lock stops two threads that both saw null from creating two engines.
	 */
	public static AppSecEngine getInstance()
	{
		AppSecEngine e = instance;
		if (e == null) {
			synchronized (AppSecEngine.class) {
				e = instance;
				if (e == null) {
					e = new AppSecEngine();
					instance = e;
				}
			}
		}
		return e;
	}

	/**
	 * Lets callers test for an engine without creating one.
	 */
	public static boolean isInstanceCreated()
	{
		return instance != null;
	}

	// ---------------------------------------------------------------- current screen

	public static Context getCurrentCtx()
	{
		return current_ctx;
	}

	public static void setCurrentCtx(Context ctx)
	{
		current_ctx = ctx;
	}

	public static void setCurrentHandler(Handler handler)
	{
		current_handler = handler;
	}

	public static void setActivityHandler(ItfUISignalingHandler handler)
	{
		activity_handler = handler;
	}

	/**
	 * The Bundle carries only the given key, so the receiving handler tells messages apart by key.
	 * The handler is copied once, so a concurrent setCurrentHandler cannot swap it between the
	 * null check and the send.
	 */
	public static void sendMessageToHandler(String key)
	{
		Handler h = current_handler;
		if (h == null) {
			Log.w(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " ENGINE: no handler, message dropped: " + key);
			return;
		}
		Message msg = h.obtainMessage();
		Bundle b = new Bundle();
		b.putString(key, "");
		msg.setData(b);
		h.sendMessage(msg);
	}

	/**
	 * Same as the key-only form, with a byte stored under the key; used to pass error codes.
	 */
	public static void sendMessageToHandler(String key, byte val)
	{
		Handler h = current_handler;
		if (h == null) {
			Log.w(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " ENGINE: no handler, message dropped: " + key);
			return;
		}
		Message msg = h.obtainMessage();
		Bundle b = new Bundle();
		b.putByte(key, val);
		msg.setData(b);
		h.sendMessage(msg);
	}

	/**
	 * Runs the task at once on the main thread, or posts it there from any other thread.
	 */
	private void runOnUi(Runnable task)
	{
		// On the main thread the task runs synchronously before runOnUi returns. From any other
		// thread it runs later, so callers on worker threads must not rely on its effect having
		// happened yet.
		if (Looper.myLooper() == Looper.getMainLooper())
			task.run();
		else
			ui_handler.post(task);
	}

	/**
	 * True only for an Activity that is not finishing, which is the precondition for building a
	 * dialog or toast on it; application contexts and null give false.
	 */
	private static boolean isLiveActivity(Context ctx)
	{
		return (ctx instanceof Activity) && !((Activity) ctx).isFinishing();
	}

	/**
	 * Logged means the link handler exists and is in USER_LOGIN state; device login alone is not
	 * enough.
	 */
	private boolean isUserLogged()
	{
		RemoteComHandler h = remoteComHandler;
		return h != null && h.getRemoteComState() == RemoteComHandler.remoteComStates.USER_LOGIN;
	}

	// ---------------------------------------------------------------- panel connection

	public RemoteComHandler getRemoteComHandler()
	{
		return remoteComHandler;
	}

	public boolean isRemoteComHandlerCreated()
	{
		return remoteComHandler != null;
	}

	/**
	 * A restart is needed when there is no handler at all, or when the existing one reports it.
	 */
	public boolean remoteComHandlerNeedRestart()
	{
		RemoteComHandler h = remoteComHandler;
		return h == null || h.needRestart();
	}

	/**
	 * Under the engine lock the old handler is told to destroy and its loop is stopped before the
	 * new one is installed, so at most one handler is current. The event and loop handlers are set
	 * before start, so the first call-backs, such as loopStarted, reach the engine.
	 */
	public void createRemoteComHandler(boolean restart)
	{
		Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: createRemoteComHandler (" + restart + ")");
		synchronized (this) {
			RemoteComHandler old = remoteComHandler;
			if (old != null) {
				old.setRemoteComCommand(RemoteComHandler.remoteComCommands.DESTROY);
				old.stopRemoteComLoop();
			}
			RemoteComHandler h = new RemoteComHandler();
			h.setEventHandler(this);
			h.setLoopHandler(this);
			remoteComHandler = h;
			h.start();
		}
	}

	/**
	 * @param stop true: stop the current handler and drop it. false: called by a handler thread as
	 * it ends, which drops the reference only if it is still the current handler.
	 */
	public void destroyRemoteComHandler(boolean stop)
	{
		synchronized (this) {
			RemoteComHandler h = remoteComHandler;
			if (stop) {
				if (h != null) {
					h.setRemoteComCommand(RemoteComHandler.remoteComCommands.DESTROY);
					h.stopRemoteComLoop();
				}
				remoteComHandler = null;
			} else if (h != null && h == Thread.currentThread()) {
				// A handler thread clears the reference only if it is the current one. An old
				// thread that ends after createRemoteComHandler has installed a new handler leaves
				// the new one in place.
				remoteComHandler = null;
			} else {
				Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: old REMOTE COM handler ended");
			}
		}
	}

	/**
	 * Asks the handler to shut down but keeps the reference, unlike destroyRemoteComHandler.
	 */
	public void shutdownRemoteComHandler()
	{
		RemoteComHandler h = remoteComHandler;
		if (h != null)
			h.setRemoteComCommand(RemoteComHandler.remoteComCommands.SHUT_DOWN);
	}

	/**
	 * @param cmd 1: user logout
	 */
	public void executeRemCommand(int cmd)
	{
		Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: executeRemCommand " + cmd);
		// linkForLogout is read before the command is checked. For command 1 the logout goes out
		// only over a link that is up and past NOT_LOGGED; otherwise nothing is sent.
		RemoteComHandler h = linkForLogout();
		if (cmd == 1) {
			if (h != null)
				h.sendPacket(new RemoteComLogout(RemoteComDataBase.TOKEN));
		} else {
			Log.w(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: unknown command " + cmd);
		}
	}

	/** The link, when it is up and logged in so that a user logout can go over it; else null. */
	private RemoteComHandler linkForLogout()
	{
		RemoteComHandler h = remoteComHandler;
		// Example: a handler that needs a restart, or one still in NOT_LOGGED, gives null, so
		// callers skip the logout instead of writing to a link that is down or not logged in.
		return h != null && !h.needRestart() && h.getRemoteComState() != RemoteComHandler.remoteComStates.NOT_LOGGED ? h : null;
	}

	public void executeRealTimeCmd(byte cmd_type, short cmd_opt)
	{
		// Stored before the handler check, so showInsAreaFailed repeats the last command requested
		// even if it was never sent.
		last_cmd_type = cmd_type;
		last_cmd_opt = cmd_opt;

		RemoteComHandler h = remoteComHandler;
		if (h == null) {
			Log.w(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: no REMOTE COM handler for RT command");
			return;
		}
		Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: RT command type:" + cmd_type + " opt:0x" + AppSecUtils.toHex(cmd_opt));
		// A normal insertion clears stored_opt_ins, while showInsAreaFailed sets it to
		// OPT_INS_FORCED before its forced resend, so the handler can tell which kind was sent
		// last.
		if (cmd_type == RemoteComRT.CMD_AZIONE_INS)
			h.stored_opt_ins = 0;
		h.sendPacket(new RemoteComRT(RemoteComDataBase.TOKEN, cmd_type, cmd_opt));
	}

	/**
	 * Without a user login, this goes to the PIN prompt instead and drops the command, so the user
	 * must request it again after logging in.
	 */
	public void requestCmdConfirm(final Context ctx, final String txt, final byte cmd_type, final short cmd_opt)
	{
		if (!isLiveActivity(ctx))
			return;

		if (!isUserLogged()) {
			requestUserPassword(ctx);
			return;
		}

		// This method builds its dialog directly, so it must run on the main thread. There
		// dismissDialog closes the previous dialog synchronously, before the field is overwritten
		// below.
		dismissDialog();

		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ctx);
		dialog_builder.setTitle(R.string.warning_title);
		dialog_builder.setMessage(txt);
		dialog_builder.setCancelable(false);
		dialog_builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int whichButton) {
				// The command is sent first, then the waiting dialog takes the confirmation's
				// place in the dialog field, so the dismissDialog triggered by the answer closes
				// the waiting dialog.
				executeRealTimeCmd(cmd_type, cmd_opt);
				showCmdProgress(ctx, txt);
			}
		});
		dialog_builder.setNegativeButton(R.string.cancel_button, null);
		dialog = dialog_builder.create();
		dialog.show();
	}

	/**
	 * Waiting dialog for a command, closed by dismissDialog when the answer arrives.
	 */
	private void showCmdProgress(Context ctx, String txt)
	{
		if (!isLiveActivity(ctx))
			return;
		// Cancelable, so the user can leave the wait if no answer comes.
		ProgressDialog wait = new ProgressDialog(ctx);
		wait.setMessage(txt);
		wait.setIndeterminate(true);
		wait.setCancelable(true);
		dialog = wait;
		wait.show();
	}

	public void showInsAreaFailed()
	{
		final Context ctx = getCurrentCtx();
		// Closes the waiting dialog before checking the screen, so it goes away even when no new
		// dialog can be shown in its place.
		dismissDialog();
		if (!isLiveActivity(ctx))
			return;

		final byte cmd_type = last_cmd_type;
		final short cmd_opt = last_cmd_opt;
		// Option and type are packed into one short, with the option shifted 4 bits left and the
		// type in the low bits, to look up the action text. For example, option 0x003 and type 2
		// give 0x32.
		final String txt = AppSecUtils.getTxtActions(ctx, (short) (cmd_opt << 4 | cmd_type));

		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ctx);
		dialog_builder.setTitle(R.string.attention_title);
		dialog_builder.setMessage(ctx.getString(R.string.ActionNotPossible) + "\n" + txt);
		dialog_builder.setCancelable(false);
		dialog_builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int whichButton) {
				// The forced resend uses the handler that is current at click time, which may not
				// be the one that rejected the command; with no handler the click does nothing.
				RemoteComHandler h = remoteComHandler;
				if (h != null) {
					Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: forcing insertion");
					h.stored_opt_ins = RemoteComRT.OPT_INS_FORCED;
					h.sendPacket(new RemoteComRT(RemoteComDataBase.TOKEN, cmd_type, cmd_opt, true));
					showCmdProgress(ctx, txt);
				}
			}
		});
		dialog_builder.setNegativeButton(R.string.cancel_button, null);
		dialog = dialog_builder.create();
		dialog.show();
	}

	// ---------------------------------------------------------------- user login and dialogs

	public void requestUserPassword(final Context ctx)
	{
		// Runs on the main thread whatever the caller. The prompt appears only while the device is
		// logged in and the user is not (DEV_LOGIN state), and never twice: an open prompt or a
		// login already under way ends the call.
		runOnUi(new Runnable() {
			public void run() {
				RemoteComHandler h = remoteComHandler;
				if (!isLiveActivity(ctx) || h == null || h.getRemoteComState() != RemoteComHandler.remoteComStates.DEV_LOGIN)
					return;
				if ((user_msg_dialog != null && user_msg_dialog.isShowing()) ||
						h.getUserLoginState() == RemoteComHandler.userLoginStates.USER_LOGIN_ONGOING)
					return;

				final EditText pin_edit = new EditText(ctx);
				pin_edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

				AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ctx);
				dialog_builder.setTitle(R.string.app_name);
				dialog_builder.setView(pin_edit);
				dialog_builder.setCancelable(false);
				dialog_builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int whichButton) {
						user_msg_dialog = null;
						int pin;
						try {
							// Empty, non-numeric or out-of-int-range input throws here and opens a
							// fresh prompt instead of sending a login.
							pin = Integer.parseInt(pin_edit.getText().toString().trim());
						} catch (NumberFormatException e) {
							requestUserPassword(ctx);
							return;
						}
						RemoteComHandler rh = remoteComHandler;
						if (rh == null)
							return;
						Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: sending USER LOGIN");
						// The state goes to ongoing before the packet is sent, so a
						// requestUserPassword arriving during the wait returns early instead of
						// opening a second prompt. The PIN kept here is cleared to 0 by a rejected
						// login or by a revoke.
						AppSecGlobals.user_pwd = pin;
						rh.setUserOngoingState();
						showLoginProgress();
						rh.sendPacket(new RemoteComLogin(pin));
					}
				});
				dialog_builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int whichButton) {
						user_msg_dialog = null;
					}
				});
				user_msg_dialog = dialog_builder.create();
				user_msg_dialog.show();
			}
		});
	}

	/**
	 * @param revoke drop the current user login
	 * @param ask ask the user's PIN again
	 */
	public void invalidateUserLogin(boolean revoke, boolean ask)
	{
		Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " ENGINE: invalidateUserLogin revoke:" + revoke + " ask:" + ask);
		// With revoke and a live user login, the handler revokes the login. In every other case,
		// including revoke without a login, only the login state is reset.
		RemoteComHandler h = remoteComHandler;
		if (h != null) {
			if (revoke && h.getRemoteComState() == RemoteComHandler.remoteComStates.USER_LOGIN)
				h.revokeUserLogin();
			else
				h.resetUserLoginState();
		}
		if (revoke)
			AppSecGlobals.user_pwd = 0;
		// The current screen is read at call time, so the prompt opens on whichever screen is in
		// front.
		if (ask)
			requestUserPassword(getCurrentCtx());
	}

	public void showLoginProgress()
	{
		runOnUi(new Runnable() {
			public void run() {
				Context ctx = getCurrentCtx();
				if (!isLiveActivity(ctx))
					return;
				// Replaces any open progress dialog so that only one is shown.
				if (progress_dialog != null)
					progress_dialog.dismiss();
				progress_dialog = new ProgressDialog(ctx);
				progress_dialog.setMessage(ctx.getString(R.string.connection_to) + " " + UiUnitSettings.getServerName());
				progress_dialog.setIndeterminate(true);
				progress_dialog.setCancelable(true);
				progress_dialog.show();
			}
		});
	}

	private void showMediaProgress()
	{
		runOnUi(new Runnable() {
			public void run() {
				Context ctx = getCurrentCtx();
				if (!isLiveActivity(ctx))
					return;
				if (progress_dialog != null)
					progress_dialog.dismiss();
				progress_dialog = new ProgressDialog(ctx);
				progress_dialog.setIndeterminate(true);
				progress_dialog.setCancelable(true);
				progress_dialog.show();
			}
		});
	}

	public void dismissProgressDialog(boolean stopping)
	{
		runOnUi(new Runnable() {
			public void run() {
				// Callable from any thread. The dismiss is guarded because the dialog's window may
				// already be gone along with its activity, and the field is cleared either way.
				if (progress_dialog != null) {
					try { progress_dialog.dismiss(); } catch (Exception e) { }
					progress_dialog = null;
				}
			}
		});
	}

	public void dismissUserMsgDialog(boolean unused)
	{
		runOnUi(new Runnable() {
			public void run() {
				if (user_msg_dialog != null) {
					try { user_msg_dialog.dismiss(); } catch (Exception e) { }
					user_msg_dialog = null;
				}
			}
		});
	}

	public void dismissDialog()
	{
		runOnUi(new Runnable() {
			public void run() {
				if (dialog != null) {
					try { dialog.dismiss(); } catch (Exception e) { }
					dialog = null;
				}
			}
		});
	}

	/**
	 * Main-screen counterpart of Splashscreen.informErrorToUser.
	 * @param failed true: the connection failed, ask what to do. false: still connecting, show
	 * the progress until the device login answer or the failure.
	 */
	public void informErrorToUser(final Context ctx, boolean failed)
	{
		Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " ENGINE: informErrorToUser (" + failed + ")");
		// No dialog is shown while the app is in the background or the given screen is gone; the
		// caller's screen is used, not the current one.
		if (!isLiveActivity(ctx) || AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext, false))
			return;

		if (!failed) {
			showLoginProgress();
			return;
		}

		dismissProgressDialog(false);
		dismissDialog();

		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ctx);
		dialog_builder.setTitle(R.string.warning_title);
		dialog_builder.setMessage(R.string.login_disp_failed);
		dialog_builder.setCancelable(false);
		dialog_builder.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int whichButton) {
				// Retry builds a new link handler, which destroys the old one. It then restarts
				// the inactivity timeout if the timer is running and shows the connection
				// progress.
				createRemoteComHandler(false);
				resetInteractionTimer();
				showLoginProgress();
			}
		});
		dialog_builder.setNeutralButton(MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO ? R.string.close_app_button : R.string.close_app_button_elite, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int whichButton) {
				if (ctx instanceof AppSecUIMain)
					((AppSecUIMain) ctx).setIsExitPressed(true);
				// Exit sequence: a user logout goes out if the link allows one, then the service
				// stops, the ringing sound stops and the screen closes, through disposeActivity on
				// the main screen or finish on any other activity.
				executeRemCommand(1);
				ctx.stopService(new Intent(AppSecGlobals.appContext, AppSecService.class));
				AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
				if (ctx instanceof AppSecUIMain)
					((AppSecUIMain) ctx).disposeActivity();
				else
					((Activity) ctx).finish();
			}
		});
		dialog_builder.setNegativeButton(R.string.setting_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int whichButton) {
				Intent settingsActivity = new Intent(AppSecGlobals.appContext, UiSettings.class);
				settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				ctx.startActivity(settingsActivity);
			}
		});
		dialog = dialog_builder.create();
		dialog.show();
	}

	public void connectivityErrorDialog()
	{
		Context ctx = getCurrentCtx();
		Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: connectivityErrorDialog on " + ctx);
		// a handler ending because a newer one replaced it is no failure of the connection
		if (Thread.currentThread() instanceof RemoteComHandler && Thread.currentThread() != remoteComHandler)
			return;
		// Routed by screen type: the splash and the main screen each get their own
		// INFORM_ERROR_TO_USER key, and any other screen gets only the progress dismissal.
		dismissProgressDialog(false);
		if (ctx instanceof Splashscreen)
			sendMessageToHandler(Splashscreen.INFORM_ERROR_TO_USER);
		else if (ctx instanceof AppSecUIMain)
			sendMessageToHandler(AppSecUIMain.INFORM_ERROR_TO_USER);
	}

	// ---------------------------------------------------------------- UI refresh

	public synchronized int getUIRefreshCounter()
	{
		return ui_refresh_counter;
	}

	/**
	 * Counts the database answers still expected; when they are all in (or delta is 0) the main
	 * screen is refreshed and the counter goes back to idle.
	 */
	public void updateUIRefreshCounter(int delta, Context ctx)
	{
		// The counter is -1 when idle. A positive delta starts counting from 0, a negative delta
		// while idle is ignored, and reaching 0 or below refreshes once and returns to idle.
		// Example: +3 from idle gives 3, then three answers of -1 give 2, 1 and 0, and the third
		// sends UPDATE_USER_ITF.
		boolean refresh = false;
		synchronized (this) {
			// Zero forces the refresh at once and drops any count still outstanding.
			if (delta == 0) {
				ui_refresh_counter = -1;
				refresh = true;
			} else if (ui_refresh_counter >= 0 || delta > 0) {
				if (ui_refresh_counter < 0)
					ui_refresh_counter = 0;
				ui_refresh_counter += delta;
				if (ui_refresh_counter <= 0) {
					ui_refresh_counter = -1;
					refresh = true;
				}
			}
		}
		// The message is sent outside the lock, and only when the given context is the main
		// screen.
		if (refresh && ctx instanceof AppSecUIMain)
			sendMessageToHandler(AppSecUIMain.UPDATE_USER_ITF);
	}

	/**
	 * Sets 0 rather than -1, so the next negative delta is counted: 0 plus -1 gives -1, which
	 * triggers the refresh.
	 */
	public synchronized void resetUIRefreshCounter()
	{
		ui_refresh_counter = 0;
	}

	/**
	 * Only the main screen handles this key.
	 */
	public void updateStatoCentrale()
	{
		if (getCurrentCtx() instanceof AppSecUIMain)
			sendMessageToHandler(AppSecUIMain.STATO_CENTRALE);
	}

	/**
	 * Shows on the "stato centrale" button the most relevant state among the enabled areas, with
	 * the texts and colours of StatoAreeFragment.
	 */
	public void showStatoCentrale()
	{
		// Works on the home fragment's button directly, so it must run on the main thread. With no
		// fragment, no button or no app context it does nothing.
		HomeFragment home = HomeFragment.getInstance();
		Context ctx = AppSecGlobals.appContext;
		if (home == null || home.statoCentraleButton == null || ctx == null)
			return;

		int best = -1;
		// Bounded by both NUM_AREE and the array length, so a count larger than the table never
		// reads past its end.
		for (int i = 0; i < RemoteComDataBase.NUM_AREE && i < RemoteComDataBase.STATO_AREE.length; i++) {
			int s = RemoteComDataBase.STATO_AREE[i];
			int rank;
			// Areas with state 0, or with none of the listed bits, are left out. For the rest, a
			// lower rank means a more relevant state; the bits are tested in this order, so an
			// area with several bits takes its most relevant rank.
			if (s == 0) continue;
			else if ((s & RemoteComRTParams.AREA_ALLARME_IN_CORSO) != 0) rank = 0;
			else if ((s & RemoteComRTParams.AREA_MEM_ALLARME) != 0) rank = 1;
			else if ((s & RemoteComRTParams.AREA_SBT) != 0) rank = 2;
			else if ((s & RemoteComRTParams.AREA_TEMPO_USCITA) != 0) rank = 3;
			else if ((s & RemoteComRTParams.AREA_INS_TOT) != 0) rank = 4;
			else if ((s & RemoteComRTParams.AREA_INS_P1) != 0 && (s & RemoteComRTParams.AREA_INS_P2) != 0) rank = 5;
			else if ((s & RemoteComRTParams.AREA_INS_P1) != 0) rank = 6;
			else if ((s & RemoteComRTParams.AREA_INS_P2) != 0) rank = 7;
			else if ((s & RemoteComRTParams.AREA_NON_PRONTA) != 0) rank = 8;
			else if ((s & RemoteComRTParams.AREA_DISINSERITA) != 0) rank = 9;
			else continue;
			// Keeps the lowest rank over all areas. Example: one area with AREA_INS_TOT (rank 4)
			// and another with AREA_MEM_ALLARME (rank 1) give 1, shown as area_mem_allarme in red.
			if (best == -1 || rank < best)
				best = rank;
		}
		// If no area was ranked, the button is left as it was.
		if (best == -1)
			return;

		// txt and col are indexed by rank, so their order must follow the if chain above.
		int[] txt = {R.string.area_allarme, R.string.area_mem_allarme, R.string.area_sabotaggio, R.string.area_inserimento,
				R.string.area_totale, R.string.area_p1_p2, R.string.area_p1, R.string.area_p2, R.string.area_non_pronta, R.string.area_disinserita};
		int[] col = {R.color.red, R.color.red, R.color.red, R.color.white,
				R.color.green, R.color.blue, R.color.blue, R.color.blue, R.color.white, R.color.white};

		Button btn = home.statoCentraleButton;
		btn.setText(ctx.getString(txt[best]));
		btn.setBackgroundColor(ctx.getResources().getColor(col[best]));
		btn.setTextColor(Color.BLACK);
	}

	// ---------------------------------------------------------------- signaling

	public SelsalinSignaling getSignalingHandler()
	{
		return signalingHandler;
	}

	/**
	 * An existing handler is reused; in both cases the listener is added and the loop is started
	 * with this unit's address and subaddress. Creation happens under the engine lock, so two
	 * callers cannot build two handlers.
	 */
	public void createSignalingHandler(Context ctx)
	{
		synchronized (this) {
			SelsalinSignaling s = signalingHandler;
			if (s == null) {
				Log.i(AppSecGlobals.TAG_SIGNALING, AppSecGlobals.APP_NAME + " ENGINE: creating signaling handler");
				s = new SelsalinSignaling();
				signalingHandler = s;
			}
			s.addSignlingEventListener(signalingListener);
			s.startSignalingLoop(UiUnitSettings.getVipAddress(), UiUnitSettings.getVipSubaddr());
		}
	}

	public void stopSignalingHandler()
	{
		SelsalinSignaling s;
		// The reference is cleared under the lock but the loop is stopped outside it, so the stop
		// does not hold the engine monitor.
		synchronized (this) {
			s = signalingHandler;
			signalingHandler = null;
		}
		if (s != null) {
			Log.i(AppSecGlobals.TAG_SIGNALING, AppSecGlobals.APP_NAME + " ENGINE: stopping signaling handler");
			s.stopSignalingLoop();
		}
		// Capabilities belong to the signaling session, so they are cleared with it.
		peer_capability = 0;
	}

	public String getPeerVipAddress()
	{
		return peer_vip_address;
	}

	public String getPeerVipSubAddress()
	{
		return peer_vip_subaddress;
	}

	public boolean isPeerVideoCapable()
	{
		// Example: a mask with CAPAB_VIDEO_SRC set reports video. Audio needs either the audio
		// source bit or the audio destination bit.
		return (peer_capability & SelsalinSignaling.CAPAB_VIDEO_SRC) != 0;
	}

	public boolean isPeerAudioCapable()
	{
		return (peer_capability & (SelsalinSignaling.CAPAB_AUDIO_SRC | SelsalinSignaling.CAPAB_AUDIO_DST)) != 0;
	}

	public boolean isPeerOpenDoorCapable()
	{
		return (peer_capability & SelsalinSignaling.CAPAB_OPENDOOR) != 0;
	}

	private class SignalingListener extends SelsalinSignalingEventListener
	{
		@Override
		public void addCurrentCapability(int cap) {
			// Bits accumulate across call-backs until resetCapability or stopSignalingHandler
			// clears them.
			peer_capability |= cap;
		}

		@Override
		public void resetCapability() {
			peer_capability = 0;
		}

		@Override
		public void vipAddressReceived(String address, String room_id) {
			Log.i(AppSecGlobals.TAG_SIGNALING, AppSecGlobals.APP_NAME + " ENGINE: peer " + address + "/" + room_id);
			peer_vip_address = address;
			peer_vip_subaddress = room_id;
		}

		@Override
		public void messageReceived(int msgId) {
			// Only a release command is handled; every other message id is ignored here.
			if (msgId != SelsalinSignaling.SIGNALING_SELSALIN_CMD_RELEASE)
				return;
			Log.i(AppSecGlobals.TAG_SIGNALING, AppSecGlobals.APP_NAME + " ENGINE: call released");
			// The ringing stops at once on the call-back thread, while the screen update is posted
			// to the main thread.
			AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
			runOnUi(new Runnable() {
				public void run() {
					ItfUISignalingHandler ah = activity_handler;
					if (ah != null)
						ah.onReleaseComandReceived();
					else
						sendMessageToHandler(AppSecUIMain.RELEASE_COMMAND);
				}
			});
		}

		@Override
		public void mediaRequestReceived() {
			// Nothing happens when no activity handler is registered; unlike a release, there is
			// no screen-handler fallback.
			runOnUi(new Runnable() {
				public void run() {
					ItfUISignalingHandler ah = activity_handler;
					if (ah != null)
						ah.onMediaRequestReceived();
				}
			});
		}
	}

	// ---------------------------------------------------------------- camera unit (PalIp)

	public void obtainMediaFromPalIp(RemoteComNotification notif, PalIpComHandler.palIpType type)
	{
		Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: obtain " + type + " from PALIP " + notif.getPalIp());
		// The new worker gets its event handler and becomes current under the lock before it
		// starts, so its own later stopPalIpComHandler call sees itself as current.
		PalIpComHandler p = new PalIpComHandler(notif, type);
		p.setEventHandler(this);
		synchronized (this) {
			palIpComHandler = p;
		}
		p.start();
	}

	public PalIpComHandler getPalIpComHandler()
	{
		return palIpComHandler;
	}

	public void stopPalIpComHandler()
	{
		PalIpComHandler p;
		synchronized (this) {
			p = palIpComHandler;
			Thread t = Thread.currentThread();
			// an old worker that ends after a new one was started leaves the new one alone
			if (t instanceof PalIpComHandler && t != p)
				return;
			// The reference is cleared under the lock and the connection is closed outside it. A
			// call from any thread that is not a camera worker always clears and closes whatever
			// is current.
			palIpComHandler = null;
		}
		if (p != null)
			p.closeConnection();
	}

	public void setCurrentGrabNotif(RemoteComNotification notif)
	{
		grab_notif = notif;
	}

	/**
	 * Both grab getters read the same notification and return 0 when none is set.
	 */
	public byte getGrabPalIp()
	{
		RemoteComNotification n = grab_notif;
		return (n != null) ? n.getPalIp() : 0;
	}

	public byte getGrabCamId()
	{
		RemoteComNotification n = grab_notif;
		return (n != null) ? n.getCams() : 0;
	}

	public byte getGrabImgId()
	{
		return grab_img_id;
	}

	public void resetGrabInfo()
	{
		grab_notif = null;
		grab_img_id = 0;
		pendingGrabRetrieving = false;
	}

	/**
	 * Grab and video share this order: remember the notification, clear the retry flag because it
	 * is being served now, stop the ringing, show progress, close any previous camera worker, then
	 * start a new one. The previous worker is closed first because obtainMediaFromPalIp overwrites
	 * the reference without closing what it held.
	 */
	public void startGrabProcessing(RemoteComNotification notif)
	{
		if (notif == null)
			return;
		pendingNotification = notif;
		pendingGrabRetrieving = false;
		AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
		setCurrentGrabNotif(notif);
		showMediaProgress();
		stopPalIpComHandler();
		obtainMediaFromPalIp(notif, PalIpComHandler.palIpType.GRAB);
	}

	public void startVideoProcessing(RemoteComNotification notif)
	{
		// Same sequence as startGrabProcessing, with the video retry flag and a VIDEO worker.
		if (notif == null)
			return;
		pendingNotification = notif;
		pendingVideoRetrieving = false;
		AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
		setCurrentGrabNotif(notif);
		showMediaProgress();
		stopPalIpComHandler();
		obtainMediaFromPalIp(notif, PalIpComHandler.palIpType.VIDEO);
	}

	/**
	 * Incoming app call announced by a notification: the signaling must be up to take it, and the
	 * intercall view is opened with the answer button.
	 */
	public void startCallProcessing(final RemoteComNotification notif)
	{
		if (notif == null)
			return;
		pendingNotification = notif;
		pendingCallRetrieving = false;
		// Signaling must be running to take the call, so it is started if missing.
		if (getSignalingHandler() == null)
			createSignalingHandler(AppSecGlobals.appContext);

		// Tablets get an app event. Phones get the home fragment's intercall view, opened on the
		// main thread; nothing is shown if the main screen or its fragment is missing.
		if (getIsTabletDevice()) {
			AppSecUtils.sendEventToApp(AppSecGlobals.appContext, AppSecGlobals.ALARM_CALL_INCOMING);
		} else {
			runOnUi(new Runnable() {
				public void run() {
					if (AppSecUIMain.mContext instanceof AppSecUIMain && ((AppSecUIMain) AppSecUIMain.mContext).getHomeFragment() != null)
						((AppSecUIMain) AppSecUIMain.mContext).getHomeFragment().showInterCallStream(true, notif.getMsg());
				}
			});
		}
	}

	public void messagePalIpErr(byte cmd, byte err)
	{
		Log.w(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: PALIP error cmd:" + cmd + " err:" + err);
		// The progress dialog closes even when no toast can be shown.
		dismissProgressDialog(false);
		Context ctx = getCurrentCtx();
		if (!isLiveActivity(ctx))
			return;
		// Command 26 with RECORD_NOT_FOUND gets the video_not_found text; any other error shows
		// the generic text followed by the command and error numbers.
		if (cmd == 26 && err == RemoteComErrors.RECORD_NOT_FOUND)
			Toast.makeText(ctx, R.string.video_not_found, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(ctx, ctx.getString(R.string.ActionNotPossible) + " (" + cmd + "/" + err + ")", Toast.LENGTH_SHORT).show();
	}

	// ---------------------------------------------------------------- alarm notifications

	/**
	 * Shows the dialog of a pending notification. The caller iterates NOTIF under its lock, so only
	 * the value of an existing key is replaced here.
	 * @return true if the dialog was shown
	 */
	public boolean showNotificationDialog(final RemoteComNotification notif, boolean show)
	{
		// Uses the current screen. It returns false without touching NOTIF when there is no
		// notification, show is false or no live screen exists.
		final Context ctx = getCurrentCtx();
		if (notif == null || !show || !isLiveActivity(ctx))
			return false;

		// A hidden notification is revealed permanently once the user is logged in; otherwise the
		// dialog shows only the hidden-notification text.
		if (notif.isHidden() && isUserLogged())
			notif.setNotHidden();

		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ctx);
		dialog_builder.setTitle(ctx.getString(R.string.notif_title_server) + " " + notif.getServerName());
		dialog_builder.setMessage(notif.isHidden() ? ctx.getString(R.string.notification_hidden) : notif.getMsg());
		dialog_builder.setCancelable(false);
		// Only notifications of the current server get an action button: agent 34 offers a grab,
		// the app agent type offers to answer a call, and any other agent gets only Close. Without
		// a user login, the action sets its retry flag and asks for the PIN, and commandAnswer
		// resumes it after login.
		if (notif.isCurrentServer() && notif.getPalIpAgent() == 34) {
			dialog_builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int whichButton) {
					AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
					pendingNotification = notif;
					if (isUserLogged()) {
						startGrabProcessing(notif);
					} else {
						pendingGrabRetrieving = true;
						requestUserPassword(getCurrentCtx());
					}
				}
			});
		} else if (notif.isCurrentServer() && notif.getPalIpAgent() == RemoteComPacket.APP_AGENT_TYPE) {
			dialog_builder.setPositiveButton(R.string.msg_answer, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int whichButton) {
					AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
					pendingNotification = notif;
					if (isUserLogged()) {
						startCallProcessing(notif);
					} else {
						pendingCallRetrieving = true;
						requestUserPassword(getCurrentCtx());
					}
				}
			});
		}
		dialog_builder.setNegativeButton(R.string.close_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int whichButton) {
				AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
			}
		});

		Dialog dialog_notif = dialog_builder.create();
		dialog_notif.show();

		// Only an existing key has its value replaced, which leaves the map's structure unchanged
		// for the caller iterating it; a notification not in the map keeps no dialog reference.
		synchronized (RemoteComDataBase.NOTIF) {
			if (RemoteComDataBase.NOTIF.containsKey(notif))
				RemoteComDataBase.NOTIF.put(notif, dialog_notif);
		}
		notif.SHOWN_DIALOG = true;
		// The sound starts once the dialog is up, and every button stops it.
		AppSecService.soundMessageToHandler("START_SOUND_EVENT", true, false);
		return true;
	}

	/**
	 * Dismisses the notification dialogs still open, except the one of except.
	 * @param reshow clear their entries so they are shown again by the next screen
	 */
	public void dismissAllNotificationDialogs(RemoteComNotification except, boolean reshow)
	{
		synchronized (RemoteComDataBase.NOTIF) {
			// setValue during iteration makes no structural change, so the loop stays valid. The
			// excepted entry, entries without a dialog and dialogs already closed are skipped.
			for (Map.Entry<RemoteComNotification, Dialog> elem : RemoteComDataBase.NOTIF.entrySet()) {
				Dialog d = elem.getValue();
				if (elem.getKey() == except || d == null || !d.isShowing())
					continue;
				try { d.dismiss(); } catch (Exception e) { }
				// A null value marks the entry as having no dialog, so the next screen can show it
				// again.
				if (reshow)
					elem.setValue(null);
			}
		}
		AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
	}

	// ---------------------------------------------------------------- inactivity

	public void startActivityTimer()
	{
		// Opens the gate and schedules the first timeout at once.
		activity_timer_on = true;
		restartInactivityTask();
	}

	public void stopActivityTimer()
	{
		activity_timer_on = false;
		ui_handler.removeCallbacks(inactivityTask);
	}

	public void resetInteractionTimer()
	{
		if (activity_timer_on)
			restartInactivityTask();
	}

	private void restartInactivityTask()
	{
		// Removing first keeps a single pending task, so each interaction pushes the deadline back
		// instead of adding another. A timeout of 0 or less disables it. Example: 30 s posts the
		// task 30000 ms ahead.
		ui_handler.removeCallbacks(inactivityTask);
		if (max_inactivity > 0)
			ui_handler.postDelayed(inactivityTask, max_inactivity * 1000L);
	}

	/**
	 * Reads the logout timeout preference (seconds).
	 */
	public void readMaxInactivity()
	{
		// A changed value takes effect at once when the timer is running, counted from now.
		max_inactivity = UiSettings.getLogoutTimeoutSeconds();
		Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " ENGINE: max inactivity " + max_inactivity + " s");
		if (activity_timer_on)
			restartInactivityTask();
	}

	public void showInactivityMessage()
	{
		final Context ctx = getCurrentCtx();
		// The user login is revoked first, so it is dropped even when no screen can show the
		// message. The PIN is not asked for until the user confirms.
		invalidateUserLogin(true, false);
		dismissDialog();
		if (!isLiveActivity(ctx))
			return;
		if (inactivity_dialog != null)
			inactivity_dialog.dismiss();

		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ctx);
		dialog_builder.setTitle(R.string.attention_title);
		dialog_builder.setMessage(R.string.countdown_failed);
		dialog_builder.setCancelable(false);
		dialog_builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int whichButton) {
				inactivity_dialog = null;
				// OK asks for the PIN on the screen that is current at click time.
				requestUserPassword(getCurrentCtx());
			}
		});
		inactivity_dialog = dialog_builder.create();
		inactivity_dialog.show();
	}

	public void dismissInactivityMessage()
	{
		runOnUi(new Runnable() {
			public void run() {
				if (inactivity_dialog != null) {
					try { inactivity_dialog.dismiss(); } catch (Exception e) { }
					inactivity_dialog = null;
				}
			}
		});
	}

	// ---------------------------------------------------------------- app state and locks

	public void writeExitOrBackgroundPreference(boolean exit)
	{
		Context ctx = AppSecGlobals.appContext;
		if (ctx == null)
			return;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// commit writes synchronously, so a read right after it sees the new value.
		sp.edit().putBoolean(EXIT_OR_BACKGROUND_PREF, exit).commit();
	}

	public boolean readExitOrBackgroundPreference()
	{
		Context ctx = AppSecGlobals.appContext;
		if (ctx == null)
			return false;
		// Returns false when the flag was never written or there is no app context.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(EXIT_OR_BACKGROUND_PREF, false);
	}

	public boolean getIsTabletDevice()
	{
		Boolean t = is_tablet;
		// Computed once and cached. Without an app context, false is returned but not cached, so a
		// later call can still compute the real value.
		if (t == null) {
			if (AppSecGlobals.appContext == null)
				return false;
			t = AppSecUtils.isTabletDevice(AppSecGlobals.appContext);
			is_tablet = t;
		}
		return t;
	}

	public void setIsTabletDevice(boolean tablet)
	{
		is_tablet = tablet;
	}

	/**
	 * The lock is created once and is not reference-counted, so repeated acquires hold it once and
	 * a single release frees it; the isHeld check skips acquiring it again. Synchronized so that
	 * concurrent callers cannot create two locks.
	 */
	public synchronized void acquireWifiLock()
	{
		Context ctx = AppSecGlobals.appContext;
		if (wifi_lock == null && ctx != null) {
			WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				wifi_lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, AppSecGlobals.SELSALIN_WIFILOCK_FULL);
				wifi_lock.setReferenceCounted(false);
			}
		}
		if (wifi_lock != null && !wifi_lock.isHeld()) {
			Log.i(AppSecGlobals.TAG_BG, "[BG] ACQUIRE WIFI LOCK");
			wifi_lock.acquire();
		}
	}

	public synchronized void releaseWifiLock()
	{
		if (wifi_lock != null && wifi_lock.isHeld()) {
			Log.i(AppSecGlobals.TAG_BG, "[BG] RELEASE WIFI LOCK");
			wifi_lock.release();
		}
	}

	/**
	 * Same scheme as the Wi-Fi lock, with a partial wake lock that keeps the CPU running.
	 */
	public synchronized void acquireCPULock()
	{
		Context ctx = AppSecGlobals.appContext;
		if (wake_lock == null && ctx != null) {
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				wake_lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppSecGlobals.SELSALIN_WAKELOCK);
				wake_lock.setReferenceCounted(false);
			}
		}
		if (wake_lock != null && !wake_lock.isHeld()) {
			Log.i(AppSecGlobals.TAG_BG, "[BG] ACQUIRE CPU LOCK");
			wake_lock.acquire();
		}
	}

	public synchronized void releaseWakeLock()
	{
		if (wake_lock != null && wake_lock.isHeld()) {
			Log.i(AppSecGlobals.TAG_BG, "[BG] RELEASE CPU LOCK");
			wake_lock.release();
		}
	}

	// ---------------------------------------------------------------- reference measures

	private static int saveMeasure(int[] store, int value, boolean isLandscape)
	{
		// The first non-zero value saved for an orientation sticks and is returned from then on.
		// Example: saving 720 in portrait returns 720, and a later 800 still returns 720. Saving 0
		// leaves the slot free for the next value.
		int idx = isLandscape ? 1 : 0;
		synchronized (store) {
			if (store[idx] == 0)
				store[idx] = value;
			return store[idx];
		}
	}

	public int saveMinRefMeasure(int value, boolean isLandscape)
	{
		return saveMeasure(min_ref_measure, value, isLandscape);
	}

	public int saveRefMeasure(int value, boolean isLandscape)
	{
		return saveMeasure(ref_measure, value, isLandscape);
	}

	public int saveRefInnMeasure(int value, boolean isLandscape)
	{
		return saveMeasure(ref_inn_measure, value, isLandscape);
	}

	// ---------------------------------------------------------------- unit switch

	/**
	 * Leaves the old unit and connects to the one just selected in the settings.
	 */
	public static void executeUnitDisconnection()
	{
		Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: unit disconnection");
		final AppSecEngine e = getInstance();
		// The user logout is written before the link is destroyed below: at once, from a thread
		// of its own (the main thread may not use the network), which is waited for.
		Thread logout = new Thread() {
			public void run() {
				RemoteComHandler h = e.linkForLogout();
				if (h != null)
					h.sendPacketDirect(new RemoteComLogout(RemoteComDataBase.TOKEN));
			}
		};
		logout.start();
		// The join makes the logout finish before the link is destroyed; an interrupt only ends
		// the wait early.
		try { logout.join(); } catch (InterruptedException x) { }
		// The camera worker and signaling stop first. Then the link is destroyed, notifications
		// and data tables are cleared, and a first reload is requested before reconnecting to the
		// new unit.
		e.stopPalIpComHandler();
		e.stopSignalingHandler();
		e.destroyRemoteComHandler(true);
		RemoteComDataBase.resetNotifiche();
		RemoteComDataBase.resetDB();
		AppSecGlobals.needFirstReload = true;
		InternetReceiver.startoverAppConnection(true);
	}

	// ---------------------------------------------------------------- RemoteComEventHandlerItf

	@Override
	public void commandAnswer(RemoteComHandler.remoteComStates ref, byte answer)
	{
		// Answer 2 is handled for device and user login, and answer 19 sends CMD_EXECUTED; other
		// combinations are ignored.
		if (answer == 2 && ref == RemoteComHandler.remoteComStates.DEV_LOGIN) {
			// the splash moves on at every device login answer; the main screen asks the PIN only
			// at the first answer of a connection, not at the periodic device logins
			boolean first = !dev_login_done;
			// Set before the screen check, so only the first answer of each connection counts as
			// first, whatever screen is current.
			dev_login_done = true;
			Context ctx = getCurrentCtx();
			if (ctx instanceof Splashscreen) {
				Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: device logged in, leaving splash");
				dismissProgressDialog(false);
				runOnUi(new Runnable() {
					public void run() {
						Splashscreen.endSplash(true);
					}
				});
			} else if (first && ctx instanceof AppSecUIMain && !AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext, true)) {
				Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: device logged in, asking user PIN");
				dismissProgressDialog(false);
				sendMessageToHandler(AppSecUIMain.REQUEST_USER_PWD);
			}
		} else if (answer == 2 && ref == RemoteComHandler.remoteComStates.USER_LOGIN) {
			Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: user logged in");
			// The PIN prompt closes, and the inactivity timeout is restarted on the main thread,
			// which owns its handler queue.
			dismissUserMsgDialog(false);
			runOnUi(new Runnable() {
				public void run() {
					resetInteractionTimer();
				}
			});
			// The main screen is told to resume any grab, video or call chosen before the login.
			if (pendingGrabRetrieving || pendingVideoRetrieving || pendingCallRetrieving)
				sendMessageToHandler(AppSecUIMain.SHOW_PENDING_NOTIF);
		} else if (answer == 19) {
			sendMessageToHandler(AppSecUIMain.CMD_EXECUTED);
		}
	}

	@Override
	public void commandError(RemoteComHandler.remoteComStates ref, byte cmd, byte err)
	{
		Log.w(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: command " + cmd + " error " + err + " in " + ref);
		// Command 2 errors other than a network error clear the stored PIN and are reported to the
		// screen in front: the main screen gets the error code with SHOW_LOGIN_ERROR, and the
		// splash gets its error prompt.
		if (cmd == 2 && err != RemoteComErrors.ERRORE_NETWORK) {
			AppSecGlobals.user_pwd = 0;
			Context ctx = getCurrentCtx();
			if (ctx instanceof AppSecUIMain)
				sendMessageToHandler(AppSecUIMain.SHOW_LOGIN_ERROR, err);
			else if (ctx instanceof Splashscreen)
				sendMessageToHandler(Splashscreen.INFORM_ERROR_TO_USER);
		} else if (cmd == 19) {
			// For command 19, err 0 sends SHOW_INS_AREA_FAIL and any other error sends
			// FORZ_INS_AREA_FAIL.
			if (err == 0)
				sendMessageToHandler(AppSecUIMain.SHOW_INS_AREA_FAIL);
			else
				sendMessageToHandler(AppSecUIMain.FORZ_INS_AREA_FAIL);
		}
	}

	@Override
	public void commandUser(RemoteComHandler.remoteComStates ref, RemoteComNotification not)
	{
		Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: new notification, agent " + not.getPalIpAgent());
		// Dialogs are allowed when APP_NORMA is off or the user is logged in; the flag is never
		// cleared here.
		if (!RemoteComDataBase.APP_NORMA || ref == RemoteComHandler.remoteComStates.USER_LOGIN)
			show_notifications = true;

		// A foreground main screen refreshes and shows the notification itself. Otherwise a system
		// notification is posted, except for app-agent notifications, using the hidden text when
		// the notification is hidden.
		if (getCurrentCtx() instanceof AppSecUIMain && !AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext, true)) {
			sendMessageToHandler(AppSecUIMain.UPDATE_USER_ITF);
		} else if (not.getPalIpAgent() != RemoteComPacket.APP_AGENT_TYPE && AppSecGlobals.appContext != null) {
			String txt = not.isHidden() ? AppSecGlobals.appContext.getString(R.string.notification_hidden) : not.getMsg();
			AppSecNotificationCenter.sendNotification(AppSecGlobals.appContext, not.getNotificationId(), not.getServerName(), txt);
		}
	}

	@Override
	public void commandUserReset(RemoteComHandler.remoteComStates ref, RemoteComNotification not)
	{
		Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: notification reset");
		final Dialog d;
		// The map is read under the NOTIF lock, and the dismissal is posted to the main thread
		// outside it.
		synchronized (RemoteComDataBase.NOTIF) {
			d = RemoteComDataBase.NOTIF.get(not);
		}
		if (d != null) {
			runOnUi(new Runnable() {
				public void run() {
					try { d.dismiss(); } catch (Exception e) { }
				}
			});
		}
		// The ringing stops and the system notification is cancelled even when no dialog was open.
		AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
		if (AppSecGlobals.appContext != null)
			AppSecNotificationCenter.cancelNotification(AppSecGlobals.appContext, not.getNotificationId());
	}

	@Override
	public void updateUI()
	{
		if (getCurrentCtx() instanceof AppSecUIMain)
			sendMessageToHandler(AppSecUIMain.UPDATE_USER_ITF);
	}

	// ---------------------------------------------------------------- RemoteComLoopItf

	@Override
	public void loopStarted()
	{
		Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: REMOTE COM loop started");
		// Each new loop is a new connection, so its next device-login answer is treated as the
		// first and makes the main screen ask for the PIN.
		dev_login_done = false;
	}

	@Override
	public void loopDestroyed()
	{
		Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: REMOTE COM loop destroyed");
	}

	@Override
	public void loopConnected()
	{
		Log.d(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " ENGINE: REMOTE COM loop connected");
	}

	// ---------------------------------------------------------------- PalIpEventHandlerItf

	@Override
	public void commandImgReady(RemoteComNotification not, byte idx)
	{
		// The index is saved before the message, so the screen can read it through getGrabImgId.
		grab_img_id = idx;
		sendMessageToHandler(AppSecUIMain.SHOW_GRAB);
	}

	@Override
	public void commandPalIpError(PalIpComHandler.palIpStates current, byte cmd, byte err)
	{
		Thread t = Thread.currentThread();
		// Command 26 always counts as video and command 22 never does. Any other command counts as
		// video when a VIDEO camera worker reports it; otherwise the generic camera error is sent
		// with the error code.
		boolean video = cmd == 26 || (cmd != 22 && t instanceof PalIpComHandler
				&& ((PalIpComHandler) t).getPalIpType() == PalIpComHandler.palIpType.VIDEO);
		sendMessageToHandler(video ? AppSecUIMain.MSG_VIDEO_NOTFOUND : AppSecUIMain.MESSAGE_PALIP_ERR, err);
		// When called on a camera worker thread, the stop clears and closes that worker only if it
		// is still current.
		stopPalIpComHandler();
	}
}

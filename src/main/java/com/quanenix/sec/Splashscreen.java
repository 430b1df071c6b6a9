/*
 * Splash activity that starts the background service, settles which stored unit to use, can import
 * a unit description from a shared file, and then drives the first connection attempt before
 * handing over to the main screen. onStart is the hub: it moves saved notifications back, lets
 * handleVedoIntent import a file, may show the unit list or a Wi-Fi sleep warning, and otherwise
 * schedules the net tasks and a 30 second watchdog. Results come back as bundle keys on
 * splash_handler, which MyHandler turns into startAttempts, error dialogs or a login invalidation.
 * The static self, splash_started and extra_data_checked tie this lifecycle to other code, and
 * endSplash opens the main activity and finishes this one. Only one dialog at a time is tracked,
 * in my_dialog, and dismissDialog clears it before a new one is shown.
 */
package com.quanenix.sec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.selsalin.avapi.support.TimerManager;
import com.selsalin.ui.data.UnitSettingDb;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.event.NetTaskAnswer;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComHandler;
import com.quanenix.sec.remotecom.packets.RemoteComLogin;
import com.quanenix.sec.remotecom.packets.RemoteComNotification;
import com.quanenix.sec.support.AppSecFileModel;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;
import com.quanenix.sec.support.InternetReceiver;
import com.quanenix.sec.support.StatusNotification;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class Splashscreen extends Activity implements NetTaskAnswer {

	/**
	 * onNewIntent reads ACTIVITY_ARG_ITEM_ID into resume_position; ACTIVITY_ARG_FILE carries a
	 * filesystem path that handleVedoIntent imports as a unit file.
	 */
	public static final String ACTIVITY_ARG_ITEM_ID = "ACTIVITY_ARG_ITEM_ID";
	public static final String ACTIVITY_ARG_FILE = "ACTIVITY_ARG_FILE";
	public static String SHOW_NOTIFICATION = "vedo_show_notif";

	/**
	 * Bundle keys checked by MyHandler; each key present in a message triggers its own action, so
	 * one message can carry several.
	 */
	public final static String COUNTDOWN_ERROR = "countDownError";
	public final static String INFORM_ERROR_TO_USER = "informErrorToUser";
	public final static String INVALIDATE_USERLOGIN = "invalidateUserLogin";
	public final static String START_ATTEMPTS = "startAttempts";

	/**
	 * Set once a file import or the unit list has been dealt with, so later onStart passes skip
	 * handleVedoIntent; onDestroy resets it for the next instance.
	 */
	public static boolean extra_data_checked = false;
	/**
	 * True from onCreate until onDestroy; endSplash opens the main activity only while it holds.
	 */
	public static boolean splash_started = false;

	/**
	 * The live instance, or null after onDestroy; the static helpers such as endSplash and
	 * splashIsActive reach the activity through it.
	 */
	public static Splashscreen self = null;

	/**
	 * Holds the item id from the latest non-VIEW onNewIntent; -1 until one arrives.
	 */
	private int resume_position = -1;

	/**
	 * Ids are offsets from Menu.FIRST (setup +0, info +1, quit +3), so the three switch labels in
	 * onOptionsItemSelected stay distinct.
	 */
	public static final int MENU_INFO = android.view.Menu.FIRST + 1;
	public static final int MENU_SETUP = android.view.Menu.FIRST;
	public static final int MENU_QUIT = android.view.Menu.FIRST + 3;

	/**
	 * The one tracked modal dialog; null means none is up, which countdown and countdownError use
	 * to decide whether a new error dialog may be shown.
	 */
	protected Dialog my_dialog = null;
	private ImageView img = null;

	/**
	 * Watchdog armed by countdown; onStop cancels it and sets it back to null so the next onStart
	 * can arm a fresh one.
	 */
	CountDownTimer cdown = null;

	/**
	 * True between onCreate and onDestroy of the latest instance.
	 */
	public static boolean splashIsActive() {
		return self != null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Globals are set first because the TAG, APP_NAME and app-type values used by logging and
		// dialogs below depend on them.
		AppSecGlobals.setGlobalsBasedOnAppType();
		Log.i(AppSecGlobals.TAG, "SPLASHSCREEN: onCreate...");
		splash_started = true;
		super.onCreate(savedInstanceState);
		// self and appContext are published early; selectUnit, showReadError and the dialogs use
		// appContext for toasts and intents.
		self = this;
		AppSecGlobals.appContext = getApplicationContext();

		String versionName = "";
		try {
			versionName =
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.i(AppSecGlobals.TAG, "SPLASHSCREEN: STARTING APP VERSION " + versionName);
		// Phones get the portrait image and are locked to portrait; tablets keep rotating and pick
		// the image matching the orientation at creation time.
		if (!AppSecUtils.isTabletDevice(this)) {
			setContentView(R.layout.vipdroid_splash);
			img = (ImageView) findViewById(R.id.ImageViewSplash);
			img.setImageResource(R.drawable.splash);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setContentView(R.layout.vipdroid_splash);
			img = (ImageView) findViewById(R.id.ImageViewSplash);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				img.setImageResource(R.drawable.splash);
			} else {
				img.setImageResource(R.drawable.splash_land);
			}
		}
		// With no running service, both flags are raised so onStart takes the full unit selection
		// path, which needs needFirstReload and needShowUnitList together.
		if (!AppSecService.isServiceRunning()) {
			Log.d(AppSecGlobals.TAG, "SPLASHSCREEN: RESTART SERVICE...");
			AppSecGlobals.needFirstReload = true;
			AppSecGlobals.needShowUnitList = true;
			startService(new Intent(this, AppSecService.class));
		}
		Log.i(AppSecGlobals.TAG_BG, "[BG] SPLASHSCREEN: UNLOCK SCREEN AND TURN IT ON");

		// Dismisses the keyguard, turns the screen on and keeps it on while the splash is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		FirebaseMessaging.getInstance().subscribeToTopic("mytopic");
		FirebaseMessaging.getInstance().unsubscribeFromTopic("mytopic");

		// Only whether a token exists is logged, never its value.
		String tmpToken = FirebaseInstanceId.getInstance().getToken();
		Log.d(AppSecGlobals.TAG, "InstanceID token available: " + (tmpToken != null));

	}

	/**
	 * Shows a non-cancelable list of stored unit names only when there are two or more; with zero
	 * or one unit it clears needShowUnitList and returns false so onStart carries on with the
	 * connection. Example: units A, B, C with ids 7, 9, 12; tapping the second row calls
	 * selectUnit with 9.
	 */
	public boolean showUnitList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final UnitSettingDb settingDb = UiSettings.getSettingDb();

		// Get Unit already saved!!!
		final Vector<UnitSettingElement> units = settingDb.getAllUnits();

		boolean shown = false;
		if (units.size() <= 1) {
			AppSecGlobals.needShowUnitList = false;
		} else {

			Vector<String> unames = new Vector<String>();
			for (int i = 0; i < units.size(); i++) {
				unames.add(units.elementAt(i).name);
			}
			// Names and ids are filled from the same loop order over units, so the tapped position
			// which indexes val directly.
			CharSequence[] unitSet = unames.toArray(new CharSequence[unames.size()]);
			final Vector<Long> val = new Vector<Long>();

			// compute the mapping cb => unit_id
			for (int i = 0; i < units.size(); i++) {
				val.add(units.elementAt(i)._ID);
			}
			int title = R.string.server_list_title;
			// The list is not stored in my_dialog, so dismissDialog never closes it;
			// setCancelable(false) forces a choice.
			builder.setTitle(title).setCancelable(false).setItems(unitSet, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					selectUnit(settingDb, val.get(which));
				}
			});
			builder.create().show();
			shown = true;
		}
		return shown;
	}

	/**
	 * Looks the unit up by id; on a hit it becomes current, a toast names it, needShowUnitList is
	 * cleared and onStart runs again so the flow moves past the unit list to the connection. On a
	 * miss it only logs and returns false.
	 */
	protected boolean selectUnit(UnitSettingDb settingDb, long unit_id) {
		boolean selected = false;
		UnitSettingElement unit = settingDb.getUnitsById(unit_id);
		if (unit != null) {
			UiSettings.setUnitSettings(unit);

			Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.connection_to) + " " + unit.name, Toast.LENGTH_SHORT).show();
			AppSecGlobals.needShowUnitList = false;
			onStart();

			selected = true;
		} else {
			Log.i(AppSecGlobals.TAG, "SPLASHSCREEN: unit not found with id: " + unit_id + "!");
		}
		return selected;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.i(AppSecGlobals.TAG, "SPLASHSCREEN: onStart...");
		// This activity and splash_handler are registered with AppSecEngine before anything else,
		// so engine messages posted during this pass reach MyHandler.
		AppSecEngine.setCurrentCtx(this);
		AppSecEngine.setCurrentHandler(splash_handler);
		AppSecEngine.getInstance().writeExitOrBackgroundPreference(false);

		int notif_id = 0;

		// onStart is also re-entered from selectUnit and the import dialog, so any dialog left
		// from an earlier pass is closed first.
		dismissDialog();

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// Reads 0 when the extras lack the key, which then matches only a notification whose
			// id is 0.
			notif_id = extras.getInt("VEDO_NOTIFICATION_ID");

			Log.i(AppSecGlobals.TAG, "[NOTIF] Notification ID: " + notif_id);

			// move the saved notifications back into the active notification map
			synchronized (RemoteComDataBase.NOTIF_SAVED) {
				Log.i(AppSecGlobals.TAG, "[NOTIF] SAVE NOTIF - Search for notification at restart " + notif_id + " size:" + RemoteComDataBase.NOTIF_SAVED.size());
				Iterator<Map.Entry<Integer, RemoteComNotification>> it = RemoteComDataBase.NOTIF_SAVED.entrySet().iterator();

				while (it.hasNext()) {
					Map.Entry<Integer, RemoteComNotification> elem = it.next();
					RemoteComNotification item_notif = elem.getValue();

					if (item_notif != null) {
						// Locks are taken NOTIF_SAVED first, then NOTIF; code that holds both must
						// keep this order.
						synchronized (RemoteComDataBase.NOTIF) {
							RemoteComDataBase.NOTIF.put(item_notif, null);
						}
					}
					// Removing through the iterator empties NOTIF_SAVED while iterating, null
					// entries included, without a concurrent modification error.
					it.remove();
				}
				Log.i(AppSecGlobals.TAG, "[NOTIF] SAVE NOTIF size:" + RemoteComDataBase.NOTIF_SAVED.size() + " NOTIF size:" + RemoteComDataBase.NOTIF.size());
			}
		}

		// Once an import dialog is open this pass stops; the dialog's buttons set
		// extra_data_checked and call onStart again.
		if (handleVedoIntent(getIntent())) {
			Log.i(AppSecGlobals.TAG, "SPLASHSCREEN: config file detected...");
			return;
		}
		AppSecGlobals.needFullReload = true;

		// Only on a first reload with the unit list pending: check the db version, then look for
		// the notification whose id equals notif_id. If none matches, unitName stays empty and the
		// unit list is tried.
		if (AppSecGlobals.needFirstReload && AppSecGlobals.needShowUnitList) {

			UiSettings.getSettingDb().checkDbVersion();

			RemoteComNotification tmpNotif = null;

			synchronized (RemoteComDataBase.NOTIF) {
				Iterator<Map.Entry<RemoteComNotification, Dialog>> it = RemoteComDataBase.NOTIF.entrySet().iterator();

				while (it.hasNext()) {
					Map.Entry<RemoteComNotification, Dialog> elem = it.next();
					RemoteComNotification item_notif = elem.getKey();

					if (item_notif != null) {
						if (item_notif.getNotificationId() == notif_id) {
							tmpNotif = item_notif;
							break;
						}
					}
				}
			}

			String unitName = "";
			if (tmpNotif != null) {
				unitName = tmpNotif.getServerName();
			}

			// A matching notification names its server, so that unit is selected directly by
			// server id and the list is skipped; selectUnit re-enters onStart with
			// needShowUnitList cleared.
			if (unitName.length() > 0) {
				Log.i(AppSecGlobals.TAG, "SPLASHSCREEN: found unit: " + unitName);
				UnitSettingDb settingDb = UiSettings.getSettingDb();

				selectUnit(settingDb, tmpNotif.getServerId());
				return;
			}

			// The list is up, so extra_data_checked is set and this pass returns; the tap reruns
			// onStart through selectUnit without repeating the import check.
			if (showUnitList()) {
				Log.i(AppSecGlobals.TAG, "SPLASHSCREEN: showing unit list...");
				extra_data_checked = true;
				return;
			}
		}

		// Warns only when the check is enabled and the Wi-Fi sleep policy, defaulting to
		// WIFI_SLEEP_POLICY_DEFAULT when unset, is not NEVER.
		if (UiSettings.getCheckWifiPolicy() && !(Settings.System.getInt(getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_DEFAULT) == Settings.Global.WIFI_SLEEP_POLICY_NEVER)) {

			View checkBoxView = View.inflate(this, R.layout.checkbox, null);
			CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
			// Ticking the box stores the check as disabled; unticking turns it back on before the
			// dialog is closed.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " NON CHIEDERE PIU': " + isChecked);
					UiSettings.setCheckWifiPolicy(!isChecked);
				}
			});
			checkBox.setText(R.string.nomore_button);

			dismissDialog();

			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);

			dialog_builder.setTitle(R.string.attention_title);
			// From API 17 the Global setting can't be written by ordinary apps, so the message
			// asks for a manual change and no system-settings button is offered.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				dialog_builder.setMessage(R.string.wifi_setting_wrong_manually);
			} else {
				dialog_builder.setMessage(R.string.wifi_setting_wrong);
			}
			dialog_builder.setView(checkBoxView);
			dialog_builder.setCancelable(false);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				dialog_builder.setNeutralButton(R.string.system_setting_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dismissDialog();
						// Below API 17 the button writes the NEVER policy itself and then starts
						// the connection attempts.
						Settings.System.putInt(getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, Settings.Global.WIFI_SLEEP_POLICY_NEVER);
						startAttempts();
					}
				});
			}
			// Both buttons go straight to startAttempts; this path skips the net tasks and the
			// watchdog that the other branch sets up.
			dialog_builder.setNegativeButton(R.string.cont_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog();
					startAttempts();
				}
			});

			my_dialog = dialog_builder.create();
			my_dialog.show();

		} else {

			// start connection workflow
			// start net task
			UiUnitSettings.setResolvedRemoteServer("");
			// Resolved addresses are reset to empty before each task is scheduled; the main net
			// task gets this activity as its NetTaskAnswer callback, the bridge task gets none.
			TimerManager.scheduleNetTask(this);
			UiUnitSettings.setResolvedBridgeRemServer("");
			TimerManager.scheduleBridgeNetTask(null);

			// Arms the watchdog that reports COUNTDOWN_ERROR if the flow hasn't moved on in time.
			countdown();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(AppSecGlobals.TAG, "SPLASHSCREEN: onResume...");
	}

	/**
	 * One-shot 30 s watchdog; the 5 s ticks do nothing. It is armed only when cdown is null, so
	 * repeated onStart passes keep the first deadline until onStop clears it. On expiry it posts
	 * COUNTDOWN_ERROR only if the activity is alive and no dialog is up. Example: armed at 0 s, a
	 * Wi-Fi dialog opened at 10 s and still showing at 30 s, so nothing is posted.
	 */
	private void countdown() {
		Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " SPLASHSCREEN: countdown");

		if (cdown == null) {
			cdown = new CountDownTimer(30000, 5000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " SPLASHSCREEN: countdown expired");
					if (self != null && my_dialog == null) {
						AppSecEngine.sendMessageToHandler(COUNTDOWN_ERROR);
					} else {
						Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " SPLASHSCREEN: countdown nothing to do");
					}
				}
			};
			cdown.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " SPLASHSCREEN: onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " SPLASHSCREEN: onStop");
		// Closing the dialog and cancelling the watchdog here keeps either from acting on a
		// stopped activity; the next onStart arms a new watchdog.
		dismissDialog();
		if (cdown != null) {
			cdown.cancel();
			cdown = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " SPLASHSCREEN: onDestroy");
		// After this splashIsActive is false and endSplash won't open the main activity;
		// extra_data_checked is reset so the next instance imports files again.
		splash_started = false;
		self = null;
		img = null;
		extra_data_checked = false;
	}

	/**
	 * Resets the attempt counter of an existing handler, then branches on the last known status.
	 * RED shows a no-network dialog whose only button exits; USER_GREEN with a handler that is not
	 * NOT_LOGGED ends the splash after 500 ms; GREEN with such a handler resends the login; every
	 * other case restarts the connection. Afterwards notifications are enabled unless APP_NORMA is
	 * true and the state is not USER_GREEN.
	 */
	public void startAttempts() {
		if (AppSecEngine.getInstance().isRemoteComHandlerCreated()) {
			AppSecEngine.getInstance().getRemoteComHandler().resetAttempts();
		}

		Log.d(AppSecGlobals.TAG, "SPLASHSCREEN: CURRENT REMOTECOM STATUS: " + StatusNotification._prev_status);

		// NO_STATE means no status has been recorded yet, so the network is probed once to get a
		// starting status.
		if (StatusNotification._prev_status == StatusNotification.Selsalin_status.NO_STATE) // first login
		{
			StatusNotification._prev_status = InternetReceiver.checkNetworkStatus(AppSecGlobals.appContext, true);
			Log.d(AppSecGlobals.TAG, "SPLASHSCREEN: NEW REMOTECOM STATUS: " + StatusNotification._prev_status);
		}

		if (StatusNotification._prev_status == StatusNotification.Selsalin_status.RED_STATE) {
			Log.d(AppSecGlobals.TAG, "SPLASHSCREEN: RED STATE branch");
			dismissDialog();

			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);

			dialog_builder.setTitle(R.string.attention_title);
			dialog_builder.setMessage(R.string.no_network_msg);
			dialog_builder.setCancelable(false);
			dialog_builder.setPositiveButton(MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO ? R.string.close_app_button : R.string.close_app_button_elite, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog();
					onExit();
				}
			});

			my_dialog = dialog_builder.create();
			my_dialog.show();
		} else {

			if (StatusNotification._prev_status == StatusNotification.Selsalin_status.USER_GREEN_STATE) {
				Log.d(AppSecGlobals.TAG, "SPLASHSCREEN: USER GREEN STATE branch");
				if (AppSecEngine.getInstance().isRemoteComHandlerCreated()) {
					Log.i(AppSecGlobals.TAG_SIGNALING, "SPLASHSCREEN: RemoteCom Handler already created: waiting for result...");

					if (AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState() != RemoteComHandler.remoteComStates.NOT_LOGGED) {
						// This 500 ms timer is not held in cdown, so onStop doesn't cancel it;
						// endSplash's own checks decide whether the main activity opens.
						new CountDownTimer(500, 500) {
							@Override
							public void onTick(long millisUntilFinished) {
							}

							@Override
							public void onFinish() {
								endSplash(true);
							}
						}.start();
					} else {
						// recreate REMOTECOM
						InternetReceiver.startoverAppConnection(true);
					}
				} else {
					InternetReceiver.startoverAppConnection(true);
				}
			} else if (StatusNotification._prev_status == StatusNotification.Selsalin_status.GREEN_STATE) {
				Log.d(AppSecGlobals.TAG, "SPLASHSCREEN: GREEN STATE branch");
				if (AppSecEngine.getInstance().isRemoteComHandlerCreated()) {
					if (AppSecEngine.getInstance().getRemoteComHandler().getRemoteComState() != RemoteComHandler.remoteComStates.NOT_LOGGED) {
						Log.d(AppSecGlobals.TAG, "SPLASHSCREEN: Restart REMOTE COM handler or simply restart connection - sending DEV_LOGIN to server");

						// The handler already exists and is past NOT_LOGGED, so only a new login
						// packet built from the device password is sent instead of rebuilding the
						// connection.
						AppSecEngine.getInstance().getRemoteComHandler().sendPacket(new RemoteComLogin(AppSecUtils.toBytesAsShort(UiUnitSettings.getDevicePwd())));
					} else {
						Log.d(AppSecGlobals.TAG, "SPLASHSCREEN: REMOTE COM state is NOT_LOGGED --> Restart RemoteCon handler");
						// recreate REMOTECOM
						InternetReceiver.startoverAppConnection(true);
					}
				} else {
					InternetReceiver.startoverAppConnection(true);
				}
			} else {
				Log.d(AppSecGlobals.TAG, "SPLASHSCREEN: else STATE branch");
				InternetReceiver.startoverAppConnection(true);
			}
			Log.d(AppSecGlobals.TAG, "SPLASHSCREEN: APP_NORMA:" + RemoteComDataBase.APP_NORMA + " status:" + StatusNotification._prev_status);
			// Reduces to: APP_NORMA false, or state USER_GREEN. The RED branch never reaches here
			// and leaves show_notifications as it was.
			if (!RemoteComDataBase.APP_NORMA || (RemoteComDataBase.APP_NORMA && StatusNotification._prev_status == StatusNotification.Selsalin_status.USER_GREEN_STATE)) {
				Log.d(AppSecGlobals.TAG, "SPLASHSCREEN: setting show_notifications to true");
				AppSecEngine.getInstance().show_notifications = true;
			}
		}
	}

	/**
	 * Opens AppSecUIMain only when start_main is true and the splash is both started and alive;
	 * whenever self is set it is finished, so endSplash(false) just closes the splash.
	 */
	public static void endSplash(boolean start_main) {
		Log.i(AppSecGlobals.TAG, "SPLASHSCREEN: endSplash (state:" + splash_started + ")...");

		if (splash_started && self != null) {
			if (start_main) {
				// main_closed is cleared before the start, and the extra tells the main activity
				// not to reload its data.
				AppSecGlobals.main_closed = false;

				Intent act = new Intent(self, AppSecUIMain.class);
				act.putExtra("vedo_data_reload", false);
				act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				self.startActivity(act);
			}
		}
		if (self != null) {
			self.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The order values 0, 1, 2 show Setup, Info and Quit in that order.
		menu.add(0, MENU_SETUP, 0, R.string.setting).setIcon(R.drawable.impostazioni_da_menu);
		menu.add(0, MENU_INFO, 1, R.string.info).setIcon(R.drawable.info_da_menu);
		menu.add(0, MENU_QUIT, 2, R.string.quit).setIcon(R.drawable.esci_da_menu);

		return true;
	}

	// viene chiamato ad ogni selezione del menu' delle opzioni
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Setup and Info first send SHUT_DOWN to an existing RemoteCom handler and then open their
		// activity; Info is launched with NO_HISTORY. Unknown ids return false so the framework
		// handles them.
		switch (item.getItemId()) {
			case MENU_SETUP:

				Intent settingsActivity = new Intent(AppSecGlobals.appContext, UiSettings.class);
				settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " MENU_SETUP: Disattivo temporaneamente tentativi di connessione");
				if (AppSecEngine.getInstance().isRemoteComHandlerCreated()) {
					AppSecEngine.getInstance().getRemoteComHandler().setRemoteComCommand(RemoteComHandler.remoteComCommands.SHUT_DOWN);
				}
				startActivity(settingsActivity);
				return true;

			case MENU_INFO:

				Intent infoActivity = new Intent(AppSecGlobals.appContext, AppInfo.class);

				infoActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

				Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " MENU_INFO: Disattivo temporaneamente tentativi di connessione");
				if (AppSecEngine.getInstance().isRemoteComHandlerCreated()) {
					AppSecEngine.getInstance().getRemoteComHandler().setRemoteComCommand(RemoteComHandler.remoteComCommands.SHUT_DOWN);
				}
				startActivity(infoActivity);
				return true;

			case MENU_QUIT:

				onExit();
				return true;
		}

		return false;
	}

	/**
	 * Closes the dialog, sends the exit command, stops the service and its sounds, then finishes
	 * the splash without opening the main activity; it always returns true.
	 */
	protected boolean onExit() {
		Log.i(AppSecGlobals.TAG, "SPLASHSCREEN ACTIVITY: onExit called");
		dismissDialog();

		AppSecEngine.getInstance().executeRemCommand(1 /*
														 * exit
														 * application
														 * command
														 */);
		stopService(new Intent(AppSecGlobals.appContext, AppSecService.class));
		AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
		endSplash(false);
		return true;
	}

	/**
	 * Runs only while the app is in the foreground and replaces any dialog with a login-failed
	 * prompt. Retry rebuilds the RemoteCom handler, resets the interaction timer and shows login
	 * progress; Close repeats the onExit steps; Settings opens UiSettings without shutting the
	 * handler down, unlike the Setup menu item.
	 */
	public void informErrorToUser() {
		Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " SPLASHSCREEN: informErrorToUser");
		if (!AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext, false)) {
			dismissDialog();

			Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " About to show ERROR DIALOG in SPLASHSCREEN");

			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);

			dialog_builder.setTitle(R.string.warning_title);
			dialog_builder.setMessage(R.string.login_disp_failed);
			dialog_builder.setCancelable(false);
			dialog_builder.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog();

					AppSecEngine.getInstance().createRemoteComHandler(false);
					AppSecEngine.getInstance().resetInteractionTimer();
					AppSecEngine.getInstance().showLoginProgress();
				}
			});
			dialog_builder.setNeutralButton(MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO ? R.string.close_app_button : R.string.close_app_button_elite, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog();
					AppSecEngine.getInstance().executeRemCommand(1 /*
																	 * exit
																	 * application
																	 * command
																	 */);
					stopService(new Intent(AppSecGlobals.appContext, AppSecService.class));
					AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
					endSplash(false);
				}
			});
			dialog_builder.setNegativeButton(R.string.setting_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog();

					Intent settingsActivity = new Intent(AppSecGlobals.appContext, UiSettings.class);
					settingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(settingsActivity);
				}
			});

			my_dialog = dialog_builder.create();
			my_dialog.show();
		}
	}

	/**
	 * Same retry and close choices as informErrorToUser but without a settings button, and shown
	 * only when no dialog is up: an existing dialog is kept and this error is dropped.
	 */
	public void countdownError() {
		Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " SPLASHSCREEN: countdownError");
		if (!AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext, false)) {

			Log.i(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " About to show COUNTDOWN ERROR DIALOG in SPLASHSCREEN");

			AlertDialog.Builder dialog_builder = new AlertDialog.Builder(this);

			dialog_builder.setTitle(R.string.warning_title);
			dialog_builder.setMessage(R.string.countdown_failed);
			dialog_builder.setCancelable(false);

			dialog_builder.setPositiveButton(R.string.retry_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog();

					AppSecEngine.getInstance().createRemoteComHandler(false);
					AppSecEngine.getInstance().resetInteractionTimer();
					AppSecEngine.getInstance().showLoginProgress();
				}
			});

			dialog_builder.setNeutralButton(MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO ? R.string.close_app_button : R.string.close_app_button_elite, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dismissDialog();
					AppSecEngine.getInstance().executeRemCommand(1 /*
																	 * exit
																	 * application
																	 * command
																	 */);
					stopService(new Intent(AppSecGlobals.appContext, AppSecService.class));
					AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
					endSplash(false);
				}
			});

			if (my_dialog == null) {
				my_dialog = dialog_builder.create();
				my_dialog.show();
			}
		}
	}

	/**
	 * Does nothing when no dialog is tracked, so callers can invoke it before every new dialog.
	 */
	public void dismissDialog() {
		if (my_dialog != null) {
			Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " SPLASHSCREEN: dismissDialog");
			my_dialog.dismiss();
			my_dialog = null;
		}
	}

	/**
	 * Built during construction with the no-argument Handler constructor, so it is bound to the
	 * looper of the thread that creates the activity, the main thread.
	 */
	private Handler splash_handler = new MyHandler();

	@Override
	public void onAnswerReceived() {
		Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " SPLASHSCREEN: onAnswerReceived");

		// The answer is routed through the engine as a START_ATTEMPTS message instead of calling
		// startAttempts directly.
		AppSecEngine.sendMessageToHandler(START_ATTEMPTS);

	}

	/**
	 * Each key is tested on its own, so a bundle with several keys runs inform error, countdown
	 * error, login invalidation and start attempts in that order.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			if (bundle.containsKey(INFORM_ERROR_TO_USER)) {
				informErrorToUser();
			}

			if (bundle.containsKey(COUNTDOWN_ERROR)) {
				countdownError();
			}

			if (bundle.containsKey(INVALIDATE_USERLOGIN)) {
				AppSecEngine.getInstance().invalidateUserLogin(true, false);
			}

			if (bundle.containsKey(START_ATTEMPTS)) {
				startAttempts();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(AppSecGlobals.TAG, "SPLASHSCREEN ACTIVITY: onNewIntent...");
		super.onNewIntent(intent);
		String action = intent.getAction();
		// Non-VIEW intents only record the item id, 0 when the extras lack it. VIEW intents with a
		// content or file scheme are imported into the server creation dialog; other schemes are
		// ignored. This path neither checks extra_data_checked nor passes a file to delete after
		// saving, and without setIntent the intent read by onStart stays the original one.
		if (action == null || action.compareTo(Intent.ACTION_VIEW) != 0) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				resume_position = extras.getInt(ACTIVITY_ARG_ITEM_ID);
			}
		} else {
			String scheme = intent.getScheme();
			ContentResolver resolver = getContentResolver();

			if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
				Uri uri = intent.getData();
				String name = AppSecUtils.getContentName(resolver, uri);

				Log.v(AppSecGlobals.TAG, "Content intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);

				try {
					String msg = AppSecUtils.importData(this, uri);
					Log.v(AppSecGlobals.TAG, "MSG length:" + (msg != null ? msg.length() : 0));

					requestServerCreation(this, msg, null);
				} catch (Exception e) {
					showReadError();
				}
			} else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
				Uri uri = intent.getData();
				String name = uri.getLastPathSegment();

				Log.v(AppSecGlobals.TAG, "File intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);

				try {
					String msg = AppSecUtils.importData(this, uri);
					Log.v(AppSecGlobals.TAG, "MSG length:" + (msg != null ? msg.length() : 0));

					requestServerCreation(this, msg, null);
				} catch (Exception e) {
					showReadError();
				}
			}
		}
	}

	/**
	 * Runs only until extra_data_checked is set. A VIEW intent with a content or file URI is
	 * imported and true is returned as soon as the dialog is up; a read failure shows a toast and
	 * falls through to the ACTIVITY_ARG_FILE path. Example: a file VIEW whose import throws, with
	 * ACTIVITY_ARG_FILE also present, shows the toast and then tries that path. Returns false when
	 * nothing was imported.
	 */
	private boolean handleVedoIntent(Intent intent) {
		boolean handled = false;

		if (!extra_data_checked) {
			String arg_file = null;

			if (intent.getExtras() != null) {
				if (intent.getExtras().containsKey(ACTIVITY_ARG_FILE)) {
					arg_file = intent.getExtras().getString(ACTIVITY_ARG_FILE);
				}
			}

			String action = intent.getAction();
			if (action == null || action.compareTo(Intent.ACTION_VIEW) != 0) {
				// ignore
			} else {
				String scheme = intent.getScheme();
				ContentResolver resolver = getContentResolver();

				if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
					Uri uri = intent.getData();
					String name = AppSecUtils.getContentName(resolver, uri);

					Log.v(AppSecGlobals.TAG, "Content intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);

					try {
						String msg = AppSecUtils.importData(this, uri);
						Log.v(AppSecGlobals.TAG, "MSG length:" + (msg != null ? msg.length() : 0));

						requestServerCreation(this, msg, null);
						return true;
					} catch (Exception e) {
						showReadError();
					}
				} else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
					Uri uri = intent.getData();
					String name = uri.getLastPathSegment();

					Log.v(AppSecGlobals.TAG, "File intent detected: " + action + " : " + intent.getDataString() + " : " + intent.getType() + " : " + name);

					try {
						// The File is passed on so that saving the unit deletes the received file.
						File f = new File(uri.getPath());

						String msg = AppSecUtils.importData(this, uri);
						Log.v(AppSecGlobals.TAG, "MSG length:" + (msg != null ? msg.length() : 0));

						requestServerCreation(this, msg, f);

						return true;
					} catch (Exception e) {
						showReadError();
					}
				}
			}

			if (arg_file != null) {
				Log.v(AppSecGlobals.TAG, "File intent detected: " + arg_file);

				try {
					File f = new File(arg_file);
					Uri uri = Uri.fromFile(f);

					String msg = AppSecUtils.importData(this, uri);
					Log.v(AppSecGlobals.TAG, "MSG length:" + (msg != null ? msg.length() : 0));

					requestServerCreation(this, msg, f);

					handled = true;
				} catch (Exception e) {
					showReadError();
				}
			}
		}
		return handled;
	}

	/**
	 * The import prompt is kept apart from my_dialog, so dismissDialog and the onStart passes
	 * never close it.
	 */
	private AlertDialog userMessage = null;

	// the toast for a unit file that cannot be read
	private static void showReadError() {
		Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.error_read_file), Toast.LENGTH_SHORT).show();
	}

	// file, when given, is the received unit file, removed once the user has saved its unit
	public void requestServerCreation(final Context ctx, String msg, final File file) {
		// Parses the JSON into a unit and asks whether to add it, or to update an existing unit
		// with the same remote address. A parse failure shows a toast, sets extra_data_checked and
		// reruns onStart so the normal flow resumes; when called from handleVedoIntent this nested
		// onStart runs before handleVedoIntent returns.
		final AppSecFileModel data;
		try {
			Gson gson = new Gson();
			data = gson.fromJson(msg, AppSecFileModel.class);
			// an empty file, or one without the unit, cannot be read either
			if (data == null || data.impianto == null)
				throw new JsonParseException("no unit in the file");
		} catch (Exception e) {
			showReadError();
			extra_data_checked = true;
			onStart();
			return;
		}

		// The new unit's id comes from the current time in milliseconds, stored and read back
		// through UiUnitSettings.
		UiUnitSettings.setServerId(System.currentTimeMillis());

		final UnitSettingElement unit = new UnitSettingElement(
				UiUnitSettings.getServerId(),
				data.impianto.name,
				data.impianto.agent_id,
				data.impianto.pwd_dispositivo,
				data.impianto.ip_centrale,
				data.impianto.porta_centrale,
				data.impianto.remote_ip_centrale,
				data.impianto.remote_porta_centrale,
				data.impianto.pwd_bridge,
				data.impianto.ip_bridge,
				data.impianto.porta_bridge,
				data.impianto.remote_ip_bridge,
				data.impianto.remote_port_bridge,
				(data.impianto.remote_ssl_bridge == 1) ? true : false,
				data.impianto.remote_pal1_grab_port,
				data.impianto.remote_pal2_grab_port,
				data.impianto.remote_pal1_stream_port,
				data.impianto.remote_pal2_stream_port,
				data.impianto.remote_pal1_csp_port,
				data.impianto.remote_pal2_csp_port,
				data.impianto.remote_pal3_grab_port,
				data.impianto.remote_pal4_grab_port,
				data.impianto.remote_pal3_stream_port,
				data.impianto.remote_pal4_stream_port,
				data.impianto.remote_pal3_csp_port,
				data.impianto.remote_pal4_csp_port,
				data.impianto.remote_bytestream,
				data.impianto.remote_http_port,
				(data.impianto.remote_ssl == 1) ? true : false,
				data.impianto.db_version,
				(data.impianto.pal1cam1 == 1) ? true : false,
				data.impianto.pal1cam1port,
				(data.impianto.pal1cam2 == 1) ? true : false,
				data.impianto.pal1cam2port,
				(data.impianto.pal1cam3 == 1) ? true : false,
				data.impianto.pal1cam3port,
				(data.impianto.pal1cam4 == 1) ? true : false,
				data.impianto.pal1cam4port,
				(data.impianto.pal2cam1 == 1) ? true : false,
				data.impianto.pal2cam1port,
				(data.impianto.pal2cam2 == 1) ? true : false,
				data.impianto.pal2cam2port,
				(data.impianto.pal2cam3 == 1) ? true : false,
				data.impianto.pal2cam3port,
				(data.impianto.pal2cam4 == 1) ? true : false,
				data.impianto.pal2cam4port,
				(data.impianto.pal3cam1 == 1) ? true : false,
				data.impianto.pal3cam1port,
				(data.impianto.pal3cam2 == 1) ? true : false,
				data.impianto.pal3cam2port,
				(data.impianto.pal3cam3 == 1) ? true : false,
				data.impianto.pal3cam3port,
				(data.impianto.pal3cam4 == 1) ? true : false,
				data.impianto.pal3cam4port,
				(data.impianto.pal4cam1 == 1) ? true : false,
				data.impianto.pal4cam1port,
				(data.impianto.pal4cam2 == 1) ? true : false,
				data.impianto.pal4cam2port,
				(data.impianto.pal4cam3 == 1) ? true : false,
				data.impianto.pal4cam3port,
				(data.impianto.pal4cam4 == 1) ? true : false,
				data.impianto.pal4cam4port,
				(data.impianto.disable_notification == 0) ? true : false);

		boolean similar_unit_found = false;
		String similar_unit_name = "";

		Vector<UnitSettingElement> units = UiSettings.getSettingDb().getAllUnits();

		// a unit with the same remote address and ports is updated instead of added
		for (UnitSettingElement prec_unit : units) {
			// The IP is compared after trimming, and ports by intValue rather than Integer
			// identity; the first match lends its _ID to the new unit and its name to the prompt.
			if (prec_unit.remserverIp.trim().equals(unit.remserverIp.trim()) && prec_unit.remserverPort.intValue() == unit.remserverPort.intValue() && prec_unit.webServerPort.intValue() == unit.webServerPort.intValue()) {
				unit._ID = prec_unit._ID;
				similar_unit_name = prec_unit.name;
				similar_unit_found = true;
				break;
			}
		}

		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ctx);

		dialog_builder.setTitle(R.string.vedo_file_got);
		if (similar_unit_found) {
			dialog_builder.setMessage(getString(R.string.vedo_file_got_upd_msg) + " " + similar_unit_name + ". " + getString(R.string.vedo_file_got_upd_msg_sufx));
		} else {
			dialog_builder.setMessage(R.string.vedo_file_got_msg);
		}
		// Saving inserts the unit, makes it current, deletes the received file if given, then
		// raises both first-reload flags and reruns onStart so unit selection starts over with the
		// new unit.
		dialog_builder.setNeutralButton(similar_unit_found ? R.string.msg_update : R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				UiSettings.getSettingDb().insertUnit(unit);
				UiSettings.setUnitSettings(unit);
				if (file != null)
					file.delete();

				Toast.makeText(AppSecGlobals.appContext, AppSecGlobals.appContext.getResources().getText(R.string.saved_unit) + " " + unit.name, Toast.LENGTH_SHORT).show();

				AppSecGlobals.needFirstReload = true;
				AppSecGlobals.needShowUnitList = true;
				extra_data_checked = true;
				dialog.dismiss();
				onStart();
			}
		});

		// Declining stores nothing; extra_data_checked is set so the rerun of onStart goes on
		// without importing again.
		dialog_builder.setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				extra_data_checked = true;
				dialog.dismiss();
				onStart();
			}
		});

		dialog_builder.setCancelable(false);

		userMessage = dialog_builder.create();
		userMessage.show();

		Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " file dialog shown...");
	}

}

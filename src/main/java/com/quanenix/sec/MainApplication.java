/*
 * Counts the app's visible activities through a static counter that activities raise in onStart
 * and lower in onStop. When the count falls to zero, a Timer runs SelsalinScreenUnlockTask after a
 * delay. If the count is still zero at that point, the task refuses any incoming call, logs the
 * user out, logs out the web views, quits the native renderer and resets stored events.
 * activityPaused and the task share the t_unlocker field and change it only while holding the
 * t_semaphore lock. Every activityResumed call needs a matching activityPaused call, or the count
 * never returns to zero.
 */
package com.quanenix.sec;

import android.app.Application;
import android.util.Log;

import com.selsalin.avapi.support.DemoRenderer;
import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.ui.gui.component.TabBridgeEvoViewActivity;
import com.selsalin.ui.gui.component.TabBridgeViewActivity;
import com.selsalin.ui.gui.component.TabWebViewActivity;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.support.AppSecGlobals;

import java.util.Timer;
import java.util.TimerTask;

public class MainApplication extends Application {


	/**
	 * Set by the logout task and cleared by the next activityResumed call.
	 */
	private static boolean in_back = false;
	/**
	 * Number of activities currently started; zero means none are on screen.
	 */
	private static int activityVisible = 0;
	
	private static Timer t_unlocker = null;
	private static Boolean t_semaphore = true;
	/**
	 * 2000 ms grace period. For example, moving between two of the app's activities brings the
	 * count back above zero before the task checks, so no logout happens.
	 */
	private final static int SELSALIN_TIMER_BEFORE_UNLOCK = 2*1000;
	
	public final static MainApplication.APP_TYPE APPLICATION_TYPE = MainApplication.APP_TYPE.VEDO;

	public enum APP_TYPE {
	    VEDO,
	    ELITE,
	}    
    
	static public boolean isActivityVisible() {

		Log.d(AppSecGlobals.TAG, "[CHECK] activityVisible is:" + activityVisible);
	    return activityVisible > 0;
	}

	static public void activityResumed(boolean is_AppSecUIMain) {

		activityVisible++;

		if (in_back && is_AppSecUIMain) {
		}

		in_back = false;
		
		Log.d(AppSecGlobals.TAG, "[CHECK] activityVisible++:" + activityVisible);

		return;
	}

	static public void activityPaused() {

		activityVisible--;

		Log.d(AppSecGlobals.TAG, "[CHECK] activityVisible--:" + activityVisible);

		// Only the drop to zero arms the timer; going from 2 to 1 does not.
		if (activityVisible == 0) {

			synchronized (t_semaphore) {
				// An earlier stop's timer gives way to this one, whose task checks again later
				if (t_unlocker != null)
					t_unlocker.cancel();
				t_unlocker = new Timer();
				t_unlocker.schedule(new SelsalinScreenUnlockTask(), SELSALIN_TIMER_BEFORE_UNLOCK);
			}

		}

		return;
	}
		
	/**
	 * Task che esegue il logout dell'utente corrente e chiude gli stream e le sessioni web
	 * se nessuna activity dell'applicazione e' visibile
	 * 
	 * Schedulata quando si mette in pausa o si stoppa l'ultima activity
	 */
	static class SelsalinScreenUnlockTask extends TimerTask {

		public SelsalinScreenUnlockTask() {

			Log.i(AppSecGlobals.TAG, "[PWM] CREATE SCREEN UNLOCK TASK...");
		}

		@Override
		public void run() {


			Log.i(AppSecGlobals.TAG,"[PWM] RUNNING SCREEN UNLOCK TASK...");

			// Checks the count again because an activity may have started during the delay. In
			// that case the logout steps are skipped.
			if (activityVisible == 0) {
				try {

					Log.i(AppSecGlobals.TAG,"[PWM] CLOSE STREAMS...");
		        	if (AppSecEngine.getInstance().getSignalingHandler() != null) {
		        		AppSecEngine.getInstance().getSignalingHandler().answerSelsalinIncomingCall(SelsalinSignaling.INCOMING_CALL_REFUSE);
					}

		        	Log.i(AppSecGlobals.TAG, "[PWM] SCREEN UNLOCKING...");
					AppSecEngine.getInstance().acquireCPULock();

					in_back = true;

					Log.i(AppSecGlobals.TAG, "[PWM] LOGOUT AS USER...");
					AppSecEngine.getInstance().executeRemCommand(1);
					
					Log.i(AppSecGlobals.TAG, "[PWM] DISMISS INACTIVITY MESSAGE...");
					AppSecEngine.getInstance().dismissInactivityMessage();

					Log.i(AppSecGlobals.TAG, "[PWM] WEB LOGOUT & REMOVE ALL COOKIEs...");
					TabWebViewActivity.doLogout();
					TabBridgeViewActivity.doLogout();
					TabBridgeEvoViewActivity.doLogout();

					Log.i(AppSecGlobals.TAG,"[PWM] STOP SIGNALING HANDLER...");
			        if(AppSecGlobals.isNativeLibrariesLoaded) {
			        	DemoRenderer.nativeQuitSDL();
			        }

			        Log.i(AppSecGlobals.TAG,"[PWM] MESSAGE TO DISPOSE APPSECUIMAIN...");
					AppSecEngine.sendMessageToHandler("disposeActivity");
					
					Log.i(AppSecGlobals.TAG,"[PWM] DELETE LOG EVENTI...");
					RemoteComDataBase.resetEventi();

				} catch (Exception e) {
					Log.w(AppSecGlobals.TAG, "[PWD] Something went wrong closing app: " + e.getMessage());
					e.printStackTrace();
				}
			}

			// Runs whether or not logout happened. It stops the timer thread and clears the field
			// so that the next drop to zero creates a new Timer.
			synchronized (t_semaphore) {
				t_unlocker.cancel();
				t_unlocker.purge();
				t_unlocker = null;
			}
		}
	}
		
	

}

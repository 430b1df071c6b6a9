/*
 * Keeps one java.util.Timer for each background job: hostname, bridge hostname, JSON and bridge
 * JSON. Each schedule method replaces its timer with a new one and runs the task at once. Each
 * cleaner cancels and purges its timer, and the tasks call their own cleaner when they finish. All
 * access is synchronized on the class.
 */
package com.selsalin.avapi.support;

import com.selsalin.ui.event.NetTaskAnswer;

import java.util.Timer;

public class TimerManager {
	private static Timer t_nettask = new Timer();
	private static Timer t_bridge_nettask = new Timer();
	private static Timer t_jsontask = new Timer();
	private static Timer t_bridge_jsontask = new Timer();
	
	public static void netTaskCleaner() {
		synchronized(TimerManager.class) {
			if (t_nettask != null) {
				t_nettask.cancel();
				t_nettask.purge();
			}
		}
	}
	
	public static void scheduleNetTask(NetTaskAnswer answer) {
		synchronized(TimerManager.class) {
			// A new Timer is needed because a cancelled Timer throws IllegalStateException on
			// schedule; the previous timer is replaced here without being cancelled.
			t_nettask = new Timer();
			t_nettask.schedule(new HostnameResolver(answer), 0);
		}
	}
	
	public static void bridgeNetTaskCleaner() {
		synchronized(TimerManager.class) {
			if (t_bridge_nettask != null) {
				t_bridge_nettask.cancel();
				t_bridge_nettask.purge();
			}
		}
	}
	
	public static void scheduleBridgeNetTask(NetTaskAnswer answer) {
		synchronized(TimerManager.class) {
			t_bridge_nettask = new Timer();
			t_bridge_nettask.schedule(new HostnameBridgeResolver(answer), 0);
		}
	}	
	
	public static void jsonTaskCleaner() {
		synchronized(TimerManager.class) {
			if (t_jsontask != null) {
				t_jsontask.cancel();
				t_jsontask.purge();
			}
		}
	}
	
	public static void scheduleJsonTask(boolean alt) {
		synchronized(TimerManager.class) {
			t_jsontask = new Timer();
			t_jsontask.schedule(new WebJSONRetriever(alt), 0);
		}
	}	
	
	public static void jsonBridgeTaskCleaner() {
		synchronized(TimerManager.class) {
			if (t_bridge_jsontask != null) {
				t_bridge_jsontask.cancel();
				t_bridge_jsontask.purge();
			}
		}
	}
	
	public static void scheduleJsonBridgeTask() {
		synchronized(TimerManager.class) {
			t_bridge_jsontask = new Timer();
			t_bridge_jsontask.schedule(new BridgeJSONRetriever(), 0);
		}
	}
	
}

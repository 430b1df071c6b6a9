/*
 * Declares three methods: icon text, cookie task start, web view teardown.
 */
package com.selsalin.ui.gui.component;

public interface TabWebInterface {
	public abstract String getIconTxt();

	public abstract void startCookieTask();

	public abstract void onDestroyWebView();
}

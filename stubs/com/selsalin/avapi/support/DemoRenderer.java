// Stand-in for the SDL/ffmpeg video renderer (native library "sdl"), which can't be had here.
// It keeps the address and UDP port the video arrives on; the native methods are those of the
// library, and under Robolectric (instrumentedPackages=com.selsalin.avapi) they return at once
// with default values.
package com.selsalin.avapi.support;

import android.util.Log;

import com.quanenix.sec.support.AppSecGlobals;

public class DemoRenderer {
	public String ipAddress = null;
	public short udpVideo = 0;

	public static native void nativeQuitSDL();

	public static native void nativeSaveIMG(String path);

	public static native void nativeStartRecordingVideo(String path);

	// 0 when the recording was saved
	public static native int nativeStopRecordingVideo();

	public void exitApp() {
		Log.d(AppSecGlobals.TAG_VIDEO, "[VIDEO] Renderer exit (" + ipAddress + "/" + udpVideo + ")");
	}
}

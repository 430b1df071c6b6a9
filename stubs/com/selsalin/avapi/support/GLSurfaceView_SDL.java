// Stand-in for the SDL video surface (native library "sdl"), which can't be had here: a plain
// SurfaceView, inflated from the video layout, that holds the renderer it is given.
package com.selsalin.avapi.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class GLSurfaceView_SDL extends SurfaceView {
	private DemoRenderer renderer = null;

	public GLSurfaceView_SDL(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRenderer(DemoRenderer _renderer) {
		renderer = _renderer;
	}
}

/*
 * Tracks one touch from down to up. When the horizontal move is long enough and larger than the
 * vertical one, it calls the listener with the direction.
 */
package com.selsalin.ui.gui.component;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a view that reports a horizontal swipe, left to right or right to left, to
 * its onSwipeEvent listener.
 */
public class SwipeDetector implements View.OnTouchListener {

	public static enum SwipeTypeEnum {
		LEFT_TO_RIGHT,
		RIGHT_TO_LEFT
	}

	public interface onSwipeEvent {
		void SwipeEventDetected(View v, SwipeTypeEnum swipeType);
	}

	// shortest horizontal move, in dp, that counts as a swipe
	private static final int MIN_DISTANCE_DP = 50;

	private final float minDistance;
	private onSwipeEvent swipeEventListener = null;
	private float downX, downY;

	public SwipeDetector(View v) {
		// Scaling by screen density keeps the threshold the same physical size; at density 2.0 it
		// is 100 pixels.
		minDistance = MIN_DISTANCE_DP * v.getResources().getDisplayMetrics().density;
		v.setOnTouchListener(this);
	}

	public void setOnSwipeListener(onSwipeEvent listener) {
		swipeEventListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				// Returning true for the down event is what makes the view deliver the matching up
				// event to this listener.
				return true;
			case MotionEvent.ACTION_UP:
				float deltaX = event.getX() - downX;
				float deltaY = event.getY() - downY;
				// Example with a 100-pixel threshold: a move of dx -120, dy 40 reports
				// RIGHT_TO_LEFT, while dx 120, dy 130 is ignored as mostly vertical.
				if (Math.abs(deltaX) >= minDistance && Math.abs(deltaX) > Math.abs(deltaY)) {
					if (swipeEventListener != null)
						swipeEventListener.SwipeEventDetected(v, deltaX > 0 ? SwipeTypeEnum.LEFT_TO_RIGHT : SwipeTypeEnum.RIGHT_TO_LEFT);
					// The touch is consumed as a swipe even when no listener is set.
					return true;
				}
				return false;
			default:
				return false;
		}
	}
}

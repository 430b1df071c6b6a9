/*
 * Animates one layout dimension of a view between two sizes as the interpolation goes from 0 to 1.
 * With down set, the size grows from min to max; otherwise it shrinks from max to min. Each frame
 * writes the new size into the view's layout params and requests a new layout.
 */
package com.quanenix.sec;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

//animation that resizes a view's width (landscape) or height
public class ResizeAnimation extends Animation {
	
    View view;
    int minSize, maxSize;
    boolean down, isLandscape;
    
    public ResizeAnimation(View v, int min, int max, boolean isDown, boolean landscape) {
        view = v;
        minSize = min;
        maxSize = max;
        down = isDown;
        isLandscape = landscape;
    }

    protected void applyTransformation(float interpolation, Transformation t) {
    	
    	int newSize;
    	
    	if (down) {
    		// Example: min 100, max 300, interpolation 0.25 gives 100 + (int)(200 * 0.25) = 150.
    		newSize = minSize + (int)((maxSize - minSize) * interpolation);
    	}
    	else {
    		// With the same values, this gives 100 + (int)(200 * 0.75) = 250.
    		newSize = minSize + (int)((maxSize - minSize) * (1 - interpolation));
    	}
    	if (isLandscape) {
    		view.getLayoutParams().width = newSize;
    	}
    	else {
    		view.getLayoutParams().height = newSize;
    	}
		// Changing the layout params alone does not resize the view; the new layout pass applies
		// the size.
		view.requestLayout();
    }

    public void initialize(int w, int h,
                             int parentWidth, int parentHeight) {
         super.initialize(w, h, parentWidth, parentHeight);
    }

    /**
     * Returning true tells the framework that this animation changes the view's bounds.
     */
    public boolean willChangeBounds() {
        return true;
    }
}

/*
 * Lets SwipeRefreshLayout decide whether to start a refresh by checking the first AbsListView
 * found anywhere below it, rather than only its direct child.
 */
package com.selsalin.ui.gui.component;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * SwipeRefreshLayout whose list sits deeper than its direct child: the pull to refresh starts
 * only when that list is scrolled to its top.
 */
public class ListSwipeRefreshLayout extends SwipeRefreshLayout {

	public ListSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canChildScrollUp() {
		AbsListView list = findList(this);
		// canScrollVertically(-1) stays true while the list can still scroll up, which blocks the
		// refresh gesture until the list reaches its top.
		if (list != null)
			return list.canScrollVertically(-1);
		return super.canChildScrollUp();
	}

	/**
	 * Searches depth-first in child order, and the first AbsListView met wins; a null result sends
	 * canChildScrollUp back to the default check.
	 */
	private static AbsListView findList(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof AbsListView)
				return (AbsListView) child;
			if (child instanceof ViewGroup) {
				AbsListView found = findList((ViewGroup) child);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}

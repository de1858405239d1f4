/*
 * Stand-in for the SwipeMenuListView library (no registry serves it). Own code, written from
 * FragmentSms's calls: a left swipe on a row opens that row's menu beside it.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
	Drawable background;
	int width;
	int icon;

	/** The context is not needed: the list makes the item's view. */
	public SwipeMenuItem(Context context) {
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
}

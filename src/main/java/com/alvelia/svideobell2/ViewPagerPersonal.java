package com.alvelia.svideobell2;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of MainActivity's three tabs.
 */
public class ViewPagerPersonal extends ViewPager {

	public ViewPagerPersonal(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

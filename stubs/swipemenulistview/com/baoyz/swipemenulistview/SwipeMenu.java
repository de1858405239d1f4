/*
 * Stand-in for the SwipeMenuListView library (no registry serves it). Own code, written from
 * FragmentSms's calls: a left swipe on a row opens that row's menu beside it.
 */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}

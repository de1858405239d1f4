/*
 * Stand-in for the SwipeMenuListView library (no registry serves it). Own code, written from
 * FragmentSms's calls: a left swipe on a row opens that row's menu beside it.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}

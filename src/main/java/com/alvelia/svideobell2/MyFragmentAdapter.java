/*
 * Pager adapter that serves fragments from a list in the order addItem received them, so a
 * fragment's list index is its page index.
 */
package com.alvelia.svideobell2;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyFragmentAdapter extends FragmentPagerAdapter{
	List<Fragment>list = new ArrayList<Fragment>();
	public MyFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int arg0) {
		return list.get(arg0);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	public void addItem(Fragment v)
	{
		list.add(v);
	}
	
	/**
	 * Single-method callback that takes an int.
	 */
	public interface ActiveCallBack	
	{
		 void showMessage(int msg);
	}
	
}

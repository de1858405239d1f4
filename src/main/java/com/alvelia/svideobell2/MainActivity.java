/*
 * Main screen with three swipeable pages (FragmentDevicelist, FragmentSms, FragmentSet) and a tab
 * strip whose highlight image slides under the selected title. onCreate resolves the registered
 * name from the intent or the stored record and creates the app's folders on external storage. It
 * then computes the highlight geometry in findView and builds the pager in setListener, which
 * depends on that geometry. Public static fields hold the device array of up to
 * MAX_DEVICE_NUM_SUPPORTED entries with its count, some setting flags and the folder paths.
 */
package com.alvelia.svideobell2;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvelia.paramter.DatabaseManager;
import com.alvelia.paramter.netclientinfo;
import com.alvelia.paramter.netdevicestruct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {
	/**
	 * Set by getSDPath to the app folder on external storage; it ends in a slash so that SMS_DIR
	 * can be appended directly.
	 */
	public static String SDCARD_ROOT = "";
	public static String SMS_DIR = "sms/";
	public static int DEV_TYPE_KBELL = 6;
	public static int DEV_TYPE_KHOUSE = 3;
	public static int MAX_DEVICE_NUM_SUPPORTED = 16;
	/**
	 * Static, so it outlives any single MainActivity; onCreate allocates it only when it is null,
	 * and onDestroy sets it back to null.
	 */
	public static netdevicestruct[] ms_arrDevice = null;
	public static int ms_nCurDevNum = 0;
	
	public static int ms_nDontDisturb = 0;
	public static int ms_nNovideoCalling = 0;
	public static int ms_nUnlockShaking = 0;

	public static String ms_strRegisterName="";
	
	private ViewPagerPersonal m_viewpager = null;
	FragmentDevicelist m_fragmentDevicelist=null;
	FragmentSms m_fragmentSms=null;
	FragmentSet m_fragmentSet=null;
	private MyFragmentAdapter m_fragment_list = null;
	private TextView m_text1 = null;
	private TextView m_text2 = null;
	private TextView m_text3 = null;
	private int m_nOffset = 0;
	private int m_currIndex = 0;
	private int m_bmpWidth = 0;
	private ImageView m_imageView = null;
	private String STR_APP_NAME = "KBell";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are made anew below and kept in fields, so the fragment manager must not bring
		// back the pages of an earlier instance (after a rotation or a restore).
		super.onCreate(null);
		setContentView(R.layout.activity_main);

		getIntentExtra();
		getSDPath();
		findView();
		setListener();
		if(ms_arrDevice == null)
		{
			ms_arrDevice = new netdevicestruct[MAX_DEVICE_NUM_SUPPORTED]; 
			ms_nCurDevNum = 0;
		}
		// Slots are cleared even when an existing array is kept, so every new instance starts with
		// no devices; ms_nCurDevNum is reset only on the allocation path.
		for(int i=0;i<MAX_DEVICE_NUM_SUPPORTED;i++)
			ms_arrDevice[i] = null;
	}

	@Override
	protected void onDestroy() {
		ms_arrDevice = null;
		ms_nCurDevNum = 0;
		System.out.println("MainActivity.java" + " onDestroy");
		super.onDestroy();
	}

	private void getIntentExtra(){
		Intent intent = getIntent();
		ms_strRegisterName = intent.getStringExtra(Constant.INTENT_REGISTER_NAME); 
		// The intents started by LoginActivity add no extras, so after a login the name falls back
		// to the domain name in the stored record.
		if(ms_strRegisterName == null || ms_strRegisterName.length() == 0){
			netclientinfo clientinfo = new netclientinfo();
			DatabaseManager database = new DatabaseManager(MainActivity.this);
			database.getRegister(clientinfo.netclient);
			ms_strRegisterName = clientinfo.netclient.domainname;
		}
		System.out.println("MainActivity ms_strRegisterName="+ms_strRegisterName); 
	}
	
	private void getSDPath() {
		// mkdir creates only one level, so the app folder is made before its sms subfolder. If the
		// first fails, the second cannot be made, and neither call's return value is checked.
		SDCARD_ROOT = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/"+STR_APP_NAME+"/";
		File temp = new File(SDCARD_ROOT);
		if (!temp.exists()) {
			try {
				temp.mkdir();
			} catch (SecurityException e) {
				System.out.println("SDCARD_ROOT,1 " + e.getMessage());
			}
		}

		
		String strtemp = SDCARD_ROOT + SMS_DIR;
		temp = new File(strtemp);
		if (!temp.exists()) {
			try {
				temp.mkdir();
			} catch (SecurityException e) {
			}
		}

	}

	private void findView() {
		m_viewpager = (ViewPagerPersonal) findViewById(R.id.viewpager);
		m_text1 = (TextView) findViewById(R.id.text1);
		m_text2 = (TextView) findViewById(R.id.text2);
		m_text3 = (TextView) findViewById(R.id.text3);
		m_imageView = (ImageView) findViewById(R.id.page_trip);

		m_bmpWidth = BitmapFactory.decodeResource(getResources(),
				R.drawable.page_trip).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// Centres the highlight within the first third of the screen. For example, a 1080 px
		// screen and a 120 px bitmap give (360 − 120) / 2 = 120 px on each side; a bitmap wider
		// than a third gives a negative offset.
		m_nOffset = (screenW / 3 - m_bmpWidth) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(m_nOffset, 0);
		m_imageView.setImageMatrix(matrix);
	}

	private void setListener() {
		// Inside MainActivity this name refers to the nested adapter below, not the top-level
		// MyFragmentAdapter class. The order of the addItem calls fixes the page indices 0, 1 and
		// 2 that the tab listeners and onPageSelected rely on.
		m_fragment_list = new MyFragmentAdapter(getSupportFragmentManager());	
		m_fragmentDevicelist = new FragmentDevicelist();
		m_fragmentSms = new FragmentSms();
		m_fragmentSet = new FragmentSet();

		m_fragment_list.addItem(m_fragmentDevicelist);
		m_fragment_list.addItem(m_fragmentSms);
		m_fragment_list.addItem(m_fragmentSet);
		
		m_fragmentSet.setParentActivity(MainActivity.this);

		m_viewpager.setAdapter(m_fragment_list);	
		m_viewpager.setCurrentItem(0);
		// The listener's field initializers read m_nOffset and m_bmpWidth, so findView must run
		// before setListener.
		m_viewpager.setOnPageChangeListener(new MyOnPageChangeListener());
		m_text1.setOnClickListener(new ViewOnClickListener(0));
		m_text2.setOnClickListener(new ViewOnClickListener(1));
		m_text3.setOnClickListener(new ViewOnClickListener(2));
		

	}

	/**
	 * Each tab title selects the page at its fixed index; the page change that follows moves the
	 * highlight through MyOnPageChangeListener.
	 */
	private class ViewOnClickListener implements View.OnClickListener {
		private int index = 0;

		public ViewOnClickListener(int position) {
			index = position;
		}

		public void onClick(View v) {
			m_viewpager.setCurrentItem(index);
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Distance between the highlight's positions on adjacent tabs: its width plus the margins
		 * on both sides, which is one third of the screen up to rounding. With the example in
		 * findView, 120 * 2 + 120 = 360.
		 */
		int one = m_nOffset * 2 + m_bmpWidth;
		int two = one * 2;

		public void onPageScrollStateChanged(int arg0) {

		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		public void onPageSelected(int arg0) {
			// Slides the highlight from the old tab's slot to the new one; going from page 0 to
			// page 2 with one = 360 moves it from x 0 to x 720. setFillAfter keeps it at the end
			// point, and m_currIndex records where the next slide starts.
			Animation animation = new TranslateAnimation(one * m_currIndex,
					one * arg0, 0, 0);
			System.out.println("MainActivity.java" + " MyOnPageChangeListener]"
					+ " m_currIndex=" + arg0);
			m_currIndex = arg0;
			animation.setFillAfter(true);
			animation.setDuration(300);
			m_imageView.startAnimation(animation);
			
			// The SMS page reloads its records every time it is selected; a page not yet added
			// (a restored selection) loads them when its view is made.
			if(arg0 == 1 && m_fragmentSms.isAdded()){
				m_fragmentSms.searchRecordList();
			}
		}
	}

	public class MyFragmentAdapter extends FragmentPagerAdapter{
		List<Fragment>mList = null;
		
		public MyFragmentAdapter(FragmentManager fm) {
			super(fm);
			mList = new ArrayList<Fragment>();
		}

		public Fragment getItem(int arg0) {
			return mList.get(arg0);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		public void addItem(Fragment v)
		{
			mList.add(v);
		}
		
	} 
	
	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {

			}
		}
	};

	/**
	 * View-based adapter: each page view is added to the container when instantiated and removed
	 * when destroyed, and the page object is the view itself, matched by identity in
	 * isViewFromObject.
	 */
	private class MyViewPagerAdapter extends PagerAdapter {
		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position));
		}

		public Object instantiateItem(ViewGroup container, int position) {
			System.out.println("MainActivity.java" + " MyViewPagerAdapter]"
					+ " position=" + position);
			container.addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		public int getCount() {
			return mListViews.size();
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}

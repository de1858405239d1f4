/*
 * Runs the screen for an incoming door call or a monitor session: it binds to MyService, receives
 * its frame callbacks, draws JPEG or RGB565 video onto a SurfaceView, plays two-way audio through
 * audioinout and saves snapshots under external storage. onCreate reads the intent extras, builds
 * the surface and the fragment pages, starts the looping ringtone for door calls and binds the
 * service. Once bound, every service event goes to recvoneeventcallback, which dispatches on
 * status, while user actions from the fragments arrive through showMessage. Back, destroy and
 * screen-off all end in release_callresource, and close events finish the activity through
 * myHandler.
 */
package com.alvelia.svideobell2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.alvelia.netcalllive.netstream;
import com.alvelia.paramter.netclientinfo;
import com.alvelia.paramter.netdevicestruct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class CallActivity extends FragmentActivity implements MyFragmentAdapter.ActiveCallBack {
	/**
	 * Action codes that the fragments pass to showMessage, which compares them one by one.
	 */
	public static int CALL_ACTION_REFUSE = 1;
	public static int CALL_ACTION_ACCESS = 2;
	public static int CALL_ACTION_TIMEOUT = 3;
	public static int CALL_ACTION_OPEN = 4;
	public static int CALL_ACTION_SNAPSHOT = 5;
	public static int CALL_ACTION_OPEN_AUDIO = 6;
	public static int CALL_ACTION_CLOSE_AUDIO = 7;

	private CallonFragment mfragment_callon;
	private CallinFragment mfragment_callin;
	private ControlScrollViewPager m_vp;
	private MyFragmentAdapter fragmentList;

	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;

	/**
	 * Filled by getSDPath as the external storage root plus STR_APP_NAME; snapshots go into its
	 * CALL_SMS_DIR subfolder.
	 */
	private String CALL_SDCARD_ROOT = "";
	private String STR_APP_NAME = "KBell";
	private String CALL_SMS_DIR = "sms/";

	/**
	 * Reused across RGB565 frames: btmmapdatabuf is wrapped by bytBuffer and copied into
	 * showbmpdata, and all three are rebuilt together whenever the frame size changes.
	 */
	private Bitmap showbmpdata = null;
	private ByteBuffer bytBuffer = null;
	private byte[] btmmapdatabuf = null;
	private Paint showpaint = null;
	/**
	 * Built on the first draw only, so its scale comes from the first frame and the surface size
	 * at that moment.
	 */
	private Matrix showmatrix = null;

	private audioinout maudio = null;
	private MediaPlayer mediaplay = null;
	/**
	 * When true, the next decoded frame is saved as a JPEG and the flag is cleared. onCreate sets
	 * it, so the first frame is always captured, and CALL_ACTION_SNAPSHOT sets it again.
	 */
	private boolean snapflag = false;
	/**
	 * Holds the result of bindService and guards unbindService, so unbinding happens at most once
	 * per bind.
	 */
	private boolean Bindflag = false;
	
	private MyService myService = null;
	private netclientinfo clientinfo = new netclientinfo();
	
	
	/**
	 * Launch source and device index from the intent; the index is -1 when the extra is absent,
	 * which makes getFileNameWithTime search by caller identity instead.
	 */
	private int m_nINTENT_CALL_FROM = 0;
	private int m_nINTENT_CALL_FROM_dev_index = -1;

	/**
	 * Caller identity taken from a status-1 event: the domain for a KBell call, or region, period,
	 * building and unit otherwise; it is used only to choose the snapshot file prefix.
	 */
	private String m_strDomainWhenCalling = null;
	private int m_nRegionID = 0;
	private int m_nPeriod = 0;
	private int m_nBuilding = 0;
	private int m_nUnit = 0;
	private boolean m_bBell = true;// 1 为来电监控数据 0 为可视对讲监控数据

	/**
	 * Frames start arriving only after this connection registers the listener, and
	 * release_callresource clears that listener again.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			MyService.MyBinder binder = (MyService.MyBinder) arg1;
			myService = binder.getService();
			myService.setOnFrameDealListener(new MyService.FrameDealListener() {
				
				@Override
				public void OnFrameDealListener(int status, int frametype,
						byte[] pdatabuf, int[] frameinfo) {
					recvoneeventcallback(status,frametype,pdatabuf,frameinfo);					
				}
			});
			Bindflag = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			myService = null;
		}
	};

	SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder arg0) {
			// Nulling these makes later draw calls return without touching a destroyed surface,
			// until surfaceCreated sets them again.
			surfaceView = null;
			surfaceHolder = null;
		}

		@Override
		public void surfaceCreated(SurfaceHolder arg0) {
			surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
			surfaceHolder = arg0;
		}

		@Override
		public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
				int arg3) {
			surfaceHolder = arg0;
		}

	};

	/**
	 * Turning the screen off stops the ringtone, closes the call and finishes the screen.
	 */
	private BroadcastReceiver myReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			// 捕捉息屏事件.
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				release_backgroundbellsound();
				release_callresource();
				finish();
			}
		}
	};
	/**
	 * Order matters: getSDPath needs STR_APP_NAME, and init_fragment and the ringtone check need
	 * m_nINTENT_CALL_FROM, which is read from the intent before them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.realcallin_activity);

		// Show over the lock screen, turn the screen on and keep it on
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		STR_APP_NAME = "KBell";
		snapflag = true;
		getSDPath();
		IntentFilter mIntentFilter = new IntentFilter(
				Intent.ACTION_SCREEN_OFF);// 息屏Intent
		Intent inte = registerReceiver(myReceiver, mIntentFilter);


		System.out.println("CallActivity.java registerReceiver,intent="+inte);

		Intent intentFrom = getIntent();
		m_nINTENT_CALL_FROM = intentFrom.getIntExtra(
				Constant.INTENT_CALL_FROM, 0);
		m_nINTENT_CALL_FROM_dev_index = intentFrom.getIntExtra(
				Constant.INTENT_CALL_FROM_DEV_INDEX, -1);
		// Monitor sessions start as intercom data; a later status-1 event may still change
		// m_bBell.
		if (m_nINTENT_CALL_FROM == Constant.INTENT_CALL_FROM_call_by_monitor) {
			m_bBell = false;
		}
		System.out.println("CallActivity.java registerReceiver,m_nINTENT_CALL_FROM="+m_nINTENT_CALL_FROM);
		
		initremotesurfaceview();
		init_fragment();
		if (m_nINTENT_CALL_FROM == Constant.INTENT_CALL_FROM_call_by_door) {
			initdoorbellsound();
		}
		bindService();
		Log.i("JNILOG", "callactivity onCreate(), STR_APP_NAME="
				+ STR_APP_NAME);
	}

	private void bindService() {
		Intent intent = new Intent(this, MyService.class);
		// bindService returns true when the bind request was accepted, before onServiceConnected
		// runs.
		Bindflag = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unBind() {
		// Bindflag is set once the bind is asked for, so a screen closed before the connection
		// came still unbinds.
		if (Bindflag) {
			unbindService(serviceConnection);
			Bindflag = false;
		}
	}
	
	/**
	 * Refuse and timeout close the call and finish; accept answers it, switches to the call-on
	 * page and opens local audio; open-door and snapshot leave the call running.
	 */
	@Override
	public void showMessage(int index) {
		if (index == CALL_ACTION_REFUSE) {
			release_backgroundbellsound();
			netstream.netstreamclientcloseremotecall();
			finish();
		} else if (index == CALL_ACTION_ACCESS) {
			// A non-zero result is only logged, and the call flow continues either way.
			int rvalue = netstream.netstreamclientrecvremotecall();
			if (0 != rvalue) {
				Log.i("JNILOG", "netstreamclientrecvremotecall="
						+ rvalue + ", m_bBell=" + m_bBell);
			}
			release_backgroundbellsound();
			// For door calls the adapter holds callin at 0 and callon at 1, so this moves to the
			// call-on page.
			m_vp.setCurrentItem(1);
			mfragment_callon.starttimer();
			openlocalaudio();
		} else if (index == CALL_ACTION_TIMEOUT) {
			release_backgroundbellsound();
			netstream.netstreamclientcloseremotecall();
			netstream.netstreamclientclosemonitor();
			finish();
		} else if (index == CALL_ACTION_OPEN) {
			int rvalue = netstream.netstreamclientopendoor();
			if (0 != rvalue) {
				Log.i("JNILOG", "netstreamclientopendoor="
						+ rvalue);
			}
		} else if (index == CALL_ACTION_SNAPSHOT) {
			snapflag = true;
		} else if (index == CALL_ACTION_OPEN_AUDIO) {
		}
	}

	/**
	 * The callback keeps surfaceHolder in step with the surface life cycle so that drawing stops
	 * while no surface exists.
	 */
	protected void initremotesurfaceview() {
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceHolderCallback);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
	}

	/**
	 * The ringtone loops until release_backgroundbellsound releases the player.
	 */
	protected void initdoorbellsound() {
		mediaplay = MediaPlayer.create(this, R.raw.doorbell);
		try {
			mediaplay.setLooping(true);
			mediaplay.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Door calls get two pages, callin then callon; every other source gets only callon, marked as
	 * a monitor session.
	 */
	protected void init_fragment() {
		m_vp = (ControlScrollViewPager) findViewById(R.id.viewpager);
		mfragment_callon = new CallonFragment();
		mfragment_callon.m_bFROM_call_by_monitor = false;
		if (m_nINTENT_CALL_FROM == Constant.INTENT_CALL_FROM_call_by_door) {
			mfragment_callin = new CallinFragment();
		} else {
			mfragment_callon.m_bFROM_call_by_monitor = true;
		}

		fragmentList = new MyFragmentAdapter(getSupportFragmentManager());
		if (m_nINTENT_CALL_FROM == Constant.INTENT_CALL_FROM_call_by_door) {
			fragmentList.addItem(mfragment_callin);
		}
		fragmentList.addItem(mfragment_callon);
		m_vp.setAdapter(fragmentList);
		m_vp.setCurrentItem(0);
	}

	/**
	 * Returns 0 when started, 1 if output init failed and 2 if input init failed; the output side
	 * is set up first, and the thread starts only after both succeed.
	 */
	protected int openlocalaudio() {
		maudio = new audioinout();
		maudio.setFlagBell(m_bBell);
		boolean rvalue = maudio.audiooutinit();
		if (rvalue == false) {
			Log.i("JNILOG", "openlocalaudio audiooutinit err");
			return 1;
		}
		rvalue = maudio.audioininit();
		if (rvalue == false) {
			Log.i("JNILOG", "openlocalaudio audioininit err");
			return 2;
		}
		mfragment_callon.setObjaudioSpeak(maudio);
		maudio.start();
		return 0;
	}

	/**
	 * join waits for the audioinout thread to end after input exit, so output is shut only once
	 * that thread has stopped.
	 */
	protected int closelocalaudio() {
		if (maudio != null) {
			maudio.audioinexit();
			try {
				maudio.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			maudio.audiooutexit();
			maudio = null;
		}
		return 0;
	}

	private void release_backgroundbellsound() {
		if (mediaplay != null) {
			mediaplay.release();
			mediaplay = null;
		}
	}

	/**
	 * Runs from onBackPressed, onDestroy and screen-off, so it can run more than once. The null
	 * checks on the player and audio and the Bindflag check make those Java steps skip on later
	 * runs, and clearing the listener stops the service from passing frames to this activity.
	 */
	private void release_callresource() {
		int rvalue = netstream.netstreamclientcloseremotecall();
		if (0 != rvalue) {
			Log.i("JNILOG", "netstreamclientcloseremotecall="
					+ rvalue);
		}
		if (myService!=null) {
			myService.setOnFrameDealListener(null);
		}
		netstream.netstreamclientclosemonitor();
		release_backgroundbellsound();
		closelocalaudio();
		unBind();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		release_callresource();
		Log.i("JNILOG", "callactivity onBackPressed()");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("JNILOG", "callactivity onStop()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(myReceiver);
		release_callresource();
		Log.i("JNILOG", "callactivity onDestroy()");
	}

	/**
	 * Returns 0 when drawn, 1 when there is no surface and 2 when no canvas could be locked. For
	 * example, a 640x480 frame on a 1080x720 surface is scaled by 1.6875 by 1.5 to fill it.
	 */
	private int draw_one_bmp_data(Bitmap bitmap, int hpictureW, int hpictureH) {
		if (surfaceView != null && surfaceHolder != null) {
			Canvas canvas = surfaceHolder.lockCanvas(null);
			if (null == canvas) {
				return 2;
			}
			float picw = hpictureW;
			float pich = hpictureH;
			float showw;
			float showh;
			int realw = surfaceView.getWidth();
			showw = realw;
			int realh = surfaceView.getHeight();
			showh = realh;
			if (showpaint == null) {
				showpaint = new Paint();
			}
			if (showmatrix == null) {
				showmatrix = new Matrix();
				showmatrix.setScale(showw / picw, showh / pich);
				showmatrix.postTranslate(0, 0);
			}
			// The default Paint fills with black, which clears the previous frame before the
			// bitmap is drawn.
			canvas.drawRect(new Rect(0, 0, realw, realh), showpaint);// need to fill canvas
			canvas.drawBitmap(bitmap, showmatrix, showpaint);
			surfaceHolder.unlockCanvasAndPost(canvas);
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Skips a 4-byte header when the first byte is 1 and a 16-byte header otherwise. For example,
	 * frameinfo[0] of 5000 with a first byte of 1 writes 4996 bytes starting at index 4.
	 */
	private void dealsnapjpgframe(byte[] pdatabuf, int[] frameinfo) {
		String filename = getSnapFilename();

		int offset;
		if (pdatabuf[0] == 1) {
			offset = 4;
		} else {
			offset = 16;
		}
		try (FileOutputStream fout = new FileOutputStream(filename)) {
			fout.write(pdatabuf, offset, (frameinfo[0] - offset));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

	/**
	 * mkdir creates one level only, so the app folder must be made before its sms subfolder.
	 */
	private void getSDPath() {
		CALL_SDCARD_ROOT = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + STR_APP_NAME + "/";

		File dir = new File(CALL_SDCARD_ROOT);
		if (!dir.exists()) {
			try {
				dir.mkdir();
			} catch (SecurityException se) {
				System.out.println("CALL_SDCARD_ROOT,1 " + se.getMessage());
			}
		}
		String strSMS = CALL_SDCARD_ROOT + CALL_SMS_DIR;
		File dir1 = new File(strSMS);
		if (!dir1.exists()) {
			try {
				dir1.mkdir();
			} catch (SecurityException se) {

			}
		}
		System.out.println("CALL_SDCARD_ROOT, =" + CALL_SDCARD_ROOT);
	}

	// <device name>_yyyyMMdd_HHmmss
	private String getFileNameWithTime() {
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		int mMinute = c.get(Calendar.MINUTE);
		int mSec = c.get(Calendar.SECOND);
		StringBuffer sb = null;
		if (MainActivity.ms_arrDevice == null) {
			sb = new StringBuffer(STR_APP_NAME + "_");
		} else {
			if (m_nINTENT_CALL_FROM_dev_index >= 0) {
				netdevicestruct objDev = MainActivity.ms_arrDevice[m_nINTENT_CALL_FROM_dev_index];
				sb = new StringBuffer(objDev.dev_name + "_");
			} else {
				// Bell calls match a KBell device by domain; intercom calls match any device by
				// region, period, building and unit.
				for (netdevicestruct dev : MainActivity.ms_arrDevice) {
					if (m_bBell) {
						if (dev.devicetype == MainActivity.DEV_TYPE_KBELL) {
							if (dev.dev_domain.equals(m_strDomainWhenCalling)) {
								System.out.println(STR_APP_NAME
										+ " dev.dev_name=" + dev.dev_name
										+ ", m_strDomainWhenCalling="
										+ m_strDomainWhenCalling);
								sb = new StringBuffer(dev.dev_name + "_");
								break;
							}
						}
					} else {
						if (dev != null) {
							System.out.println("CallActivity.java dev=" + dev
									+ ", MainActivity.ms_arrDevice.length="
									+ MainActivity.ms_arrDevice.length);
							if (dev.regionid == m_nRegionID
									&& dev.period == m_nPeriod
									&& dev.building == m_nBuilding
									&& dev.unit == m_nUnit) {
								System.out.println(STR_APP_NAME
										+ " dev.dev_name=" + dev.dev_name
										+ ", m_strDomainWhenCalling="
										+ m_strDomainWhenCalling);
								sb = new StringBuffer(dev.dev_name + "_");
								break;
							}
						}
					}

				}
			}
		}
		if (sb == null) {
			return "null";
		}
		sb.append(mYear);
		if (mMonth < 10) {
			sb.append('0');
		}
		sb.append(mMonth);
		if (mDay < 10) {
			sb.append('0');
		}
		sb.append(mDay);
		sb.append('_');
		if (mHour < 10) {
			sb.append('0');
		}
		sb.append(mHour);
		if (mMinute < 10) {
			sb.append('0');
		}
		sb.append(mMinute);
		if (mSec < 10) {
			sb.append('0');
		}
		sb.append(mSec);
		return sb.toString();
	}

	/**
	 * Joins root, sms folder and time-stamped name, for example root + "sms/" + name + ".jpg".
	 */
	private String getSnapFilename() {
		String scname = String.format("%s%s%s.jpg", CALL_SDCARD_ROOT,
				CALL_SMS_DIR, this.getFileNameWithTime());
		System.out.println("getSnapFilename, " + scname);
		return scname;
	}

	/**
	 * Encodes the bitmap as JPEG at quality 90 and overwrites any existing file. It returns false
	 * for an empty name or on any exception, closing the stream in that case.
	 */
	private boolean dealsnapjpgframedata(String fileName, Bitmap frame) {
		if (fileName == null || fileName.length() <= 0) {
			return false;
		}
		boolean bErr = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName, false);
			frame.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.flush();
			fos.close();
			System.out.println("dealsnapjpgframedata(.): " + fileName);
		} catch (Exception e) {
			bErr = true;
			System.out.println("dealsnapjpgframedata(.): " + e.getMessage());
		} finally {
			if (bErr) {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * frametype 4 is audio handed to the audio output, 1 is a JPEG shown only for bell data, and 2
	 * is raw RGB565 with width in frameinfo[2] and height in frameinfo[3].
	 */
	private void dealaudiovideoframedata(int frametype, byte[] pdatabuf,
			int[] frameinfo) {
		Log.i("JNILOG", "dealaudiovideoframedata frametype="
				+ frametype + ", m_bBell=" + m_bBell);

		int getvideo;
		int out_width;
		int out_height;

		if (frametype == 4) {
			if (maudio != null) {
				boolean rvalue = maudio.audioout_writedata(pdatabuf,
						frameinfo[0]);
				if (rvalue == false) {
					Log.i("JNILOG",
							"maudioaudioout_writedata err");
				}
			}
		} else if (frametype == 1) {
			if (m_bBell) {
				Bitmap img = BitmapFactory.decodeByteArray(pdatabuf, 0,
						frameinfo[0]);
				if (img != null) {
					if (snapflag) {
						snapflag = false;
						dealsnapjpgframedata(getSnapFilename(), img);
					}
					draw_one_bmp_data(img, img.getWidth(), img.getHeight());
				} else {
					Log.i("JNILOG", "recv data frameinfo[0]="
							+ frameinfo[0]);
				}
			}
		} else if (frametype == 2) {
			getvideo = frameinfo[0];
			out_width = frameinfo[2];
			out_height = frameinfo[3];
			// Two bytes per RGB565 pixel; the product is computed as a long so that large sizes
			// cannot overflow. For example, 640x480 needs 614400 bytes, which the buffer must
			// hold.
			long out_size_long = (long) out_width * (long) out_height * 2L;
			Log.i("JNILOG", "recvoneeventcallback getvideo=" + getvideo
					+ " out_width " + out_width + " out_height " + out_height);
			if (getvideo > 0 && out_width > 0 && out_height > 0
					&& pdatabuf != null && out_size_long <= pdatabuf.length) {
				int out_size = (int) out_size_long;
				if (btmmapdatabuf == null || showbmpdata == null
						|| btmmapdatabuf.length != out_size
						|| showbmpdata.getWidth() != out_width
						|| showbmpdata.getHeight() != out_height) {
					btmmapdatabuf = new byte[out_size];
					showbmpdata = Bitmap.createBitmap(out_width, out_height,
							Bitmap.Config.RGB_565);
					bytBuffer = ByteBuffer.wrap(btmmapdatabuf);
				}
				if (showbmpdata != null && bytBuffer != null
						&& btmmapdatabuf != null) {
					System.arraycopy(pdatabuf, 0, btmmapdatabuf, 0, out_size);
					showbmpdata.copyPixelsFromBuffer(bytBuffer);
					// copyPixelsFromBuffer advances the position, so it is reset for the next
					// frame.
					bytBuffer.position(0);
					if (snapflag) {
						snapflag = false;
						dealsnapjpgframedata(getSnapFilename(),showbmpdata);
					}
					draw_one_bmp_data(showbmpdata, out_width, out_height);
				}
			}
		}
	}

	/**
	 * Reads up to the first zero byte, or the whole array if there is none, using the default
	 * charset.
	 */
	public static final String bytesToString(byte[] byts) {
		int iLen;
		for (iLen = 0; iLen < byts.length; iLen++) {
			if (byts[iLen] == 0) {
				break;
			}

		}
		if (iLen == 0) {
			return "";
		} else {
			return new String(byts, 0, iLen);
		}
	}

	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234.
	 */
	public static final short byteArrayToShort_Little(byte[] byt, int nBeginPos) {
		return (short) ((byt[nBeginPos] & 0xFF) | ((byt[nBeginPos + 1] & 0xFF) << 8));
	}

	/**
	 * Little-endian over four bytes, so the byte at nBeginPos + 3 is the most significant.
	 */
	public static final int byteArrayToInt_Little(byte[] byt, int nBeginPos) {
		return ((byt[nBeginPos] & 0xFF) | ((byt[nBeginPos + 1] & 0xFF) << 8)
				| ((byt[nBeginPos + 2] & 0xFF) << 16) | ((byt[nBeginPos + 3] & 0xFF) << 24));
	}

	/**
	 * Status 1 carries the caller identity, 3 or 10 close the screen, 4 carries an audio or video
	 * frame and 9 a snapshot JPEG that is ignored for monitor sessions. It always returns 0.
	 */
	private int recvoneeventcallback(int status, int frametype, byte[] pdatabuf,
			int[] frameinfo) {
		if (status == 1) {
			if (frametype == MainActivity.DEV_TYPE_KBELL) {
				m_bBell = true;
				m_strDomainWhenCalling = bytesToString(pdatabuf);
				Log.i("JNILOG", "KBell recvoneeventcallback m_strDomainWhenCalling="
						+ m_strDomainWhenCalling);
			} else {
				m_bBell = false;// 可视对讲数据
				// Intercom layout: region at bytes 1 to 4, period at 5, building at 6, unit at 7
				// and 8.
				m_nRegionID = byteArrayToInt_Little(pdatabuf, 1);// 32bit
				m_nPeriod = pdatabuf[5] & 0xFF;
				m_nBuilding = pdatabuf[6] & 0xFF;
				m_nUnit = byteArrayToShort_Little(pdatabuf, 7);// 16bit
			}
			
		} else if (status == 3 || status == 10) {
			Message message = new Message();
			message.what = 2;
			myHandler.sendMessage(message);
			Log.i("JNILOG", "recvoneeventcallback closeall");
		} else if (status == 4) {
			dealaudiovideoframedata(frametype, pdatabuf, frameinfo);
		} else if (status == 9) {
			if (m_nINTENT_CALL_FROM != Constant.INTENT_CALL_FROM_call_by_monitor) {
				dealsnapjpgframe(pdatabuf,frameinfo);
			}
		}
		return 0;
	}

	/**
	 * Created with the activity, so finish runs on that looper's thread whichever thread sent the
	 * message.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};

}

/*
 * Places an outgoing call to one device and runs it until it ends. onCreate starts a looping bell,
 * a one-second tick and a bind to MyService, and one second later handler message 3 calls
 * netstream with regionid. MyService reports call events to recvoneeventcallback, which either
 * switches to talking, plays audio frames or ends the screen. That callback and refresh_time share
 * curcalltype and curtimesec: refresh_time shows the elapsed time and drops the call once the 15 s
 * dial limit or the 60 s talk limit is passed. release_callresource undoes all of this on back and
 * on destroy.
 */
package com.alvelia.svideobell2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvelia.netcalllive.netstream;

import java.util.Timer;
import java.util.TimerTask;

public class CallOutActivity extends Activity implements View.OnClickListener
{
	private TextView callouttext;
	private TextView timetext;
	private ImageButton m_ImageButton1;

	/**
	 * Created by openlocalaudio when the call is answered and cleared by closelocalaudio;
	 * dealaudioframedata writes frames only while it is set.
	 */
	private audioinout maudio = null;
	private MediaPlayer mediaplay = null;
	private Timer mTimer = null;
	/**
	 * 0 means idle, 1 means dialed and waiting for an answer, 2 means talking. refresh_time only
	 * applies a timeout when this is 1 or 2.
	 */
	private int curcalltype = 0;
	private int regionid = 0;
	/**
	 * Seconds shown by refresh_time; while dialing it counts from onCreate, and it restarts at 0
	 * when the call is answered.
	 */
	private int curtimesec = 0;
	private boolean Bindflag = false;
	private MyService myService = null;
	private String devicenamestr;
	/**
	 * Compared with curtimesec in refresh_time: the call is dropped once the count exceeds 15
	 * while curcalltype is 1, or exceeds 60 while it is 2.
	 */
	public static final int callintimeouts = 15;
	public static final int callontimeouts = 60;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			myService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 初始化数据
			MyService.MyBinder binder = (MyService.MyBinder) service;
			// release_callresource sets this listener back to null before unbinding, so events
			// stop reaching this screen once it is torn down.
			myService = binder.getService();
			myService.setOnFrameDealListener(new MyService.FrameDealListener(){
				@Override
				public void OnFrameDealListener(int status, int frametype, byte[] pdatabuf, int[] frameinfo) {
					recvoneeventcallback(status,frametype,pdatabuf,frameinfo);
				}
			});

			// bindService has set this flag already; unBind calls unbindService once it is set.
			Bindflag = true;

		}
	};

	/**
	 * The timer thread only posts message 1, so refresh_time and its dialogs run on the handler's
	 * thread.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			myHandler.sendMessage(message);
		}
	};

	/**
	 * Message 1 is the tick, 2 finishes the screen, 3 places the call and 4 retitles the screen
	 * for talking; recvoneeventcallback sends 2 and 4 through here instead of acting directly.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
			case 1:
				{
					refresh_time();
					break;
				}
			case 2:
				{
					finish();
					break;
				}
			case 3:
				{
					// A nonzero result means the call could not be placed. curcalltype then stays
					// 0, so refresh_time arms no timeout and only the dialog's button closes the
					// screen.
					int rvalue = netstream.netstreamclientcallmandevice(regionid);
					if(rvalue!=0)
					{
						Log.i("JNILOG","netstreamclientcloseremotecall="+rvalue);
						new AlertDialog.Builder(CallOutActivity.this)
								.setTitle( "呼叫提示"  )
								.setMessage("呼叫失败!!!")
								.setPositiveButton("确定",new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										finish();
									}
								}).show();
						break;
					}
					// Arms the unanswered-call timeout in refresh_time.
					curcalltype = 1;
				}
				break;
			case 4:
				callouttext.setText("通话"+devicenamestr);
				break;
			}
			super.handleMessage(msg);

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.callout);

		Bundle bundle = getIntent().getExtras();
		// getExtras is used without a null check, so the starting intent must carry both extras.
		devicenamestr = bundle.getString("devicenamestr");
		regionid = bundle.getInt("regionid");

		//获取控件对象
		callouttext = (TextView)this.findViewById(R.id.calloutstatic);
		timetext = (TextView)this.findViewById(R.id.timestatic);

		String strTip = String.format("%s %s......",getResources().getString(R.string.str_calling),devicenamestr);
		callouttext.setText(strTip);

		m_ImageButton1 = (ImageButton) this.findViewById(R.id.imageButton1);
		m_ImageButton1.setImageDrawable(getResources().getDrawable(R.drawable.doorbell_no));

		m_ImageButton1.setOnClickListener(this);

		mTimer = new Timer(true);
		// The first tick runs at once, so 00:00:00 shows at start and the count becomes 1.
		mTimer.schedule(task,0,1000);

		curtimesec = 0;

		initdoorbellsound();
		bindService();

		Message message = new Message();
		message.what = 3;
		myHandler.sendMessageDelayed(message,1000);

		Log.i("JNILOG","calloutactivity onCreate()");

	}

	private void bindService()
	{
		Intent bindIntent = new Intent(CallOutActivity.this, MyService.class);
		// bindService returns false when the bind cannot be made, which leaves Bindflag false so
		// unBind does nothing.
		Bindflag = bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
	}
	private void unBind()
	{
		if(Bindflag)
		{
			unbindService(serviceConnection);
			Bindflag = false;
		}
	}

	protected void initdoorbellsound()
	{
		// The bell loops until release_backgroundbellsound runs; answering, the hang-up button and
		// teardown all call it.
		mediaplay = MediaPlayer.create(CallOutActivity.this,R.raw.doorbell);
		try
		{
			mediaplay.setLooping(true);
			mediaplay.start();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
	}
	private void   release_backgroundbellsound()
	{
		if(mediaplay!=null)
		{
			mediaplay.release();
			mediaplay = null;
		}
	}
	/**
	 * Returns 0 on success, 1 when output setup fails and 2 when input setup fails. The output
	 * side is set up first, and start runs only after both succeed.
	 */
	protected int openlocalaudio()
	{
		int ret =0;
		boolean rvalue=true;
		maudio = new audioinout();

		rvalue = maudio.audiooutinit();
		if (rvalue == false)
		{
			Log.i("JNILOG", "openlocalaudio audiooutinit err");
			ret = 1;
		}
		else
		{
			rvalue = maudio.audioininit();
			if (rvalue == false)
			{
				Log.i("JNILOG", "openlocalaudio audioininit err");
				ret = 2;
			}
			else
			{
				maudio.start();
			}
		}
		return ret;
	}

	protected int closelocalaudio()
	{
		if(maudio != null)
		{
			// Input is told to stop and the thread started in openlocalaudio is joined before the
			// output side is closed.
			maudio.audioinexit();
			try
			{
				maudio.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			maudio.audiooutexit();
			maudio = null;
		}
		return 0;
	}

	/**
	 * Formats the count as hh:mm:ss. For example, 3725 gives 1 hour, (3725 - 3600) / 60 = 2
	 * minutes and 3725 % 60 = 5 seconds, shown as 01:02:05.
	 */
	private void refresh_time()
	{
		int allhour=0;
		int allmin = 0;
		int allsec = 0;
		allhour = curtimesec/3600;
		allmin = (curtimesec - allhour*3600)/60;
		allsec = curtimesec%60;
		String hour = String.format("%02d",allhour);
		String min = String.format("%02d",allmin);
		String sec = String.format("%02d",allsec);
		timetext .setText(hour+":"+min+":"+sec);

		// The count is raised after it is shown, so the label always trails the count by one.
		curtimesec ++ ;

		if(curcalltype==1)
		{
			// The count passes 15 on the tick that makes it 16, about 15 s after onCreate, because
			// the count is not reset when the call goes out.
			if( curtimesec >  callintimeouts)
			{
				curcalltype = 0;
				netstream.netstreamclientcloseremotecall();
				new AlertDialog.Builder(CallOutActivity.this)
						.setTitle( "呼叫失败"  )
						.setMessage("呼叫超时!!!")
						.setPositiveButton("确定",new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						}).show();

			}
		}
		else if(curcalltype==2)
		{
			// The count was reset to 0 when the call was answered, so the call ends about 60 s
			// into talking, with no dialog.
			if(curtimesec>callontimeouts)
			{
				curcalltype = 0;
				netstream.netstreamclientcloseremotecall();
				finish();
			}
		}

	}

	/**
	 * Runs from both onBackPressed and onDestroy. The timer, player, audio and binding steps check
	 * their own null or flag, so a second run skips them; the remote close is made on every run.
	 */
	private void release_callresource()
	{
		int rvalue =0;
		// A nonzero result is only logged, and teardown goes on.
		rvalue = netstream.netstreamclientcloseremotecall();
		if(rvalue!=0)
		{
			Log.i("JNILOG","netstreamclientcloseremotecall="+rvalue);
		}

		curcalltype = 0;
		// The dial queued by onCreate and the ticks stop with the screen.
		myHandler.removeMessages(3);
		if(mTimer!=null)
		{
			mTimer.cancel();
			mTimer = null;
		}

		release_backgroundbellsound();

		if(myService!=null)
		{
			myService.setOnFrameDealListener(null);
		}

		closelocalaudio();

		unBind();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		release_callresource();
		Log.i("JNILOG","calloutactivity onBackPressed()");
	}

	@Override
	public void onStop()
	{
		super.onStop();

		Log.i("JNILOG","calloutactivity onStop()");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		release_callresource();
		Log.i("JNILOG","calloutactivity onDestroy()");
	}

	@Override
	public void onClick(View v)
	{
		// finish leads to onDestroy, where release_callresource handles the rest of the teardown.
		if(v==m_ImageButton1)
		{
			release_backgroundbellsound();
			finish();
		}
	}

	private void dealaudioframedata(int frametype,byte[] pdatabuf, int[] frameinfo)
	{
		// frameinfo[0] gives the byte count to write from pdatabuf. Frames of other types, and
		// frames that arrive before audio is open, are dropped.
		if(frametype==4&&maudio!=null)
		{
			boolean rvalue = true;
			rvalue = maudio.audioout_writedata(pdatabuf,frameinfo[0]);
			if(rvalue==false)
			{
				Log.i("JNILOG","maudioaudioout_writedata err");
			}
		}
	}

	private int recvoneeventcallback(int status,int frametype,byte[] pdatabuf, int[] frameinfo)
	{
		// Status 3 or 10 ends the call; finish is posted to the handler as message 2 instead of
		// being called here.
		if(status==3||status==10)
		{
			curcalltype = 0;
			Message message = new Message();
			message.what = 2;
			myHandler.sendMessage(message);
			Log.i("JNILOG","recvoneeventcallback closeall");
		}
		else if(status==2)
		{
			// Status 2 means the call was answered. curcalltype 2 switches refresh_time to the
			// talk limit, the count restarts, the bell stops and local audio opens.
			curcalltype = 2;
			curtimesec = 0;

			release_backgroundbellsound();

			openlocalaudio();

			Message message = new Message();
			message.what = 4;
			myHandler.sendMessage(message);
		}
		else if(status==4)
		{
			// Status 4 delivers a frame; dealaudioframedata plays only audio frames.
			dealaudioframedata(frametype,pdatabuf, frameinfo);
		}
		return 0;
	}

}

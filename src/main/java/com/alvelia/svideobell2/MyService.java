/*
 * Runs a long-lived background service that connects the native stream client and then polls it on
 * one thread for packets. A packet with status 1 is treated as an incoming call. The service
 * starts the call activity and waits up to about five seconds for a FrameDealListener to be
 * registered through the binder and for the screen to be on. It then hands over the packet and
 * answers the native side with readyok(1, ...), or with readyok(0, 0, null) on failure. Other
 * packets go to the listener when one is set. frameDealListener and m_bPolling are volatile
 * because the polling thread reads them while the binder and lifecycle callbacks write them.
 */
package com.alvelia.svideobell2;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.alvelia.netcalllive.netstream;
import com.alvelia.paramter.netclientinfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MyService extends Service {

	/**
	 * Created in onCreate and started in onStartCommand; a Thread can only be started from the NEW
	 * state.
	 */
	MyThread m_thread = null;
	/**
	 * Written by a bound client and read by the polling thread, which treats null versus non-null
	 * as whether a call screen is ready.
	 */
	private volatile FrameDealListener frameDealListener = null;
	/** Cleared by onDestroy, so the polling thread ends. */
	private volatile boolean m_bPolling = true;


	/**
	 * Passing null makes the poller launch the call activity again on the next call.
	 */
	public void setOnFrameDealListener(FrameDealListener listener) {

		frameDealListener = listener;
	}

	/**
	 * Decodes a C-style string: the bytes before the first zero, or the whole array if there is no
	 * zero, in the platform default charset. For example, {'a','b',0,'c'} gives "ab", and an array
	 * that is empty or starts with 0 gives "".
	 */
	public static final String bytesToString(byte[]b_array){
		int len=0;
		while (len<b_array.length&&b_array[len]!=0) len++;
		if (len==0) return "";
		return new String(b_array,0,len);
	}

	/**
	 * Returned from onBind so a client in the same process can reach this instance and call
	 * setOnFrameDealListener.
	 */
	public class MyBinder extends Binder {
		public MyService getService() {
			return MyService.this;
		}
	}

	//测试是否连接网络
	private boolean isNetworkAvailable(){

		// An active network is only a precondition; reachability is decided by ping().
		ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = mgr.getActiveNetworkInfo();
		if (nInfo!=null){
			return ping();
		}else{
			//网络未连接
			return false;

		}
	}

	//ping 外网地址
	public static final boolean ping() {

		// Holds the outcome label logged in the finally block, which also runs on the early return
		// true.
		String result = null;

		try {

			String ip = "www.baidu.com";// ping 的地址，可以换成任何一种可靠的外网

			// Sends three echo requests to a fixed external host with a 100-second deadline,
			// blocking the calling thread until ping exits.
			Process p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);

			InputStream input = p.getInputStream();

			BufferedReader in = new BufferedReader(new

					InputStreamReader(input));

			StringBuffer stringBuffer = new StringBuffer();

			String content = "";

			// All output is drained before waitFor so the child cannot stall on a full pipe; the
			// text is only logged.
			while ((content = in.readLine()) != null) {

				stringBuffer.append(content);

			}

			Log.d("MyService",  "result content: " + stringBuffer.toString());



			// ping的状态

			int status = p.waitFor();

			// Only exit status 0 returns true; other statuses, an IOException or an interruption
			// fall through to false.
			if (status == 0) {

				result = "success";

				return true;

			} else {

				result = "failed";

			}

		} catch (IOException e) {

			result = "IOException";

		} catch (InterruptedException e) {

			result = "InterruptedException";

		} finally {

			Log.d("MyService",  "result = " + result);

		}

		return false;

	}


	@Override
	public IBinder onBind(Intent arg0) {

		return new MyBinder();
	}

	protected int init_network_localparam()
	{
		netclientinfo clientinfo;
		clientinfo = new netclientinfo();

		int rvalue;
		// Connects to the master server address held by a fresh netclientinfo; the native status
		// is only logged, and 0 is returned either way.
		rvalue = netstream.netstreamclientinit(clientinfo.masterserver_name, clientinfo.masterserver_port);
		Log.i("JNILOG", "netstreamclientinit="+rvalue);

		if(rvalue != 0)
		{
			Log.i("JNILOG", "netstreamclientinit error");
		}

		return 0;

	}

	protected int real_pushmessage() {
		// 创建一个NotificationManager的引用
		NotificationManager mNotificationManager = (NotificationManager)getSystemService
				(NOTIFICATION_SERVICE);


		// 定义Notification的各种属性
		int icon = R.drawable.doorbell_ok;                                                             //通知图标
		CharSequence tickerText = "\u547c\u53eb\u8fdb\u6765";                                         //通知内容
		long when = System.currentTimeMillis();                                                        //发送通知的时间

		//创建通知
		Notification  notification = new Notification (icon, tickerText, when);

		Context context = getApplicationContext();                                                     //上下文
		CharSequence contentTitle = "\u95e8\u94c3\u547c\u53eb\u8fdb\u6765";                           //通知栏标题
		CharSequence contentText = "\u95e8\u94c3\u89c6\u9891\u4fe1\u606f";                            //通知栏内容
		Intent notificationIntent = new Intent(MyService.this, CallActivity.class);                     //点击该通知后要跳转的Activity
		// Request code 0 and no flags; tapping the notification opens CallActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(MyService.this, 0, notificationIntent, 0);

		notification = new Notification.Builder(context).setSmallIcon(icon).setTicker(tickerText).setWhen(when).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();            //设置该notification的event信息


		notification.flags |= Notification.FLAG_AUTO_CANCEL;                                           //通知被点击后自动消失

		notification.defaults = Notification.DEFAULT_ALL;                                              //使用默认的声音、振动和灯光

		// With the fixed ID 1, each new notification replaces the previous one instead of
		// stacking.
		mNotificationManager.notify(1, notification);                                                  //把Notification传递给NotificationManager

		return 0;

	}

	protected  int check_powerandlock()
	{
		PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP makes acquire turn the screen on; the lock is acquired only while
		// the screen is off.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");

		// 点亮屏幕
		boolean isScreenOn = pm.isScreenOn();

		if(isScreenOn == false) {
			wl.acquire();
		}

		KeyguardManager mKeyguardManager = (KeyguardManager)this.getSystemService(KEYGUARD_SERVICE);

		boolean flag = mKeyguardManager.inKeyguardRestrictedInputMode();
		// 解锁

		if(flag == true)
		{
			KeyguardManager.KeyguardLock mKeyguardLock = mKeyguardManager.newKeyguardLock("");
			mKeyguardLock.disableKeyguard();
		}

		KeyguardManager.KeyguardLock mKeyguardLock = mKeyguardManager.newKeyguardLock("");
		mKeyguardLock.disableKeyguard();


		return 0;
	}


	protected int callinpushactivity()
	{
		Intent intent = new Intent();
		String strPackagename = this.getPackageName();
		// Builds the class name from the package, so com.alvelia.svideobell2 gives
		// com.alvelia.svideobell2.CallActivity.
		String strActivity = String.format("%s.CallActivity", strPackagename);
		intent.setClassName(getApplicationContext(), strActivity);
		intent.putExtra(	Constant.INTENT_CALL_FROM, Constant.INTENT_CALL_FROM_call_by_door);
		// NEW_TASK is required to start an activity from a Service context; CLEAR_TOP brings an
		// existing CallActivity forward by clearing activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);

		return 0;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("JNILOG", "my server oncreate");

		// Native init runs before the thread exists, so the first poll uses an initialized client.
		init_network_localparam();

		if(null == m_thread)
		{
			m_thread = new MyThread();
		}

		//设置屏幕回调接口
		frameDealListener=null;


	}

	/**
	 * Polls the native stream on one thread until the service is destroyed.
	 */
	class MyThread extends Thread
	{

		public void run()
		{
			int rvalue;
			// Single-element arrays serve as out-parameters that the native call fills.
			int[] status =new int[1];
			int[] frametype =new int[1];
			int[] frameinfo=new int[4];
			byte[] pdatabuf=new byte[1024*1024];

			int calltick=0;
			PowerManager pm;


			// frameinfo[0] is seeded with the 1 MiB buffer capacity once, before the loop, and is
			// not reset between calls.
			frameinfo[0]=1024*1024;

			Log.i("JNILOG", "MyService.java, going...");

			while(m_bPolling){

				Log.i("JNILOG", "MyService.java, 1 netstreamgetfirstpacketinfo=");
				rvalue = netstream.netstreamgetfirstpacketinfo(status,frametype,pdatabuf,frameinfo);
				Log.i("JNILOG", "MyService.java, 2 netstreamgetfirstpacketinfo="+rvalue);
				// A nonzero result means no packet is available, so the loop backs off for 100 ms
				// instead of spinning.
				if(rvalue != 0)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					continue;

				}
				if(status[0] != 4)
				{
					Log.i("JNILOG", "netstreamgetfirstpacketinfo rvalue ="+rvalue+" status[0]="+status[0]+" frametype="+frametype[0]);
				}



				if(status[0] == 1)
				{//有呼叫
					Log.i("JNILOG", "callin");
					// If a listener is already registered when a call arrives, the call is
					// declined with readyok(0, 0, null) and no activity is launched.
					if(null != frameDealListener)
					{
						Log.i("JNILOG", "callin callinpushactivity err");
						netstream.netstreamclientcallinreadyok(0,0,null);
						continue;
					}

					//弹出呼叫界面
					callinpushactivity();

					//这里延迟等待呼叫界面打开后再发送命令
					calltick = 0;
					pm = (PowerManager)MyService.this.getSystemService(Context.POWER_SERVICE);
					// Checks every 10 ms until a listener exists and the screen is on; calltick
					// stops the wait after 501 sleeps, about 5 seconds.
					while(null == frameDealListener || false == pm.isScreenOn())
					{
						if(calltick>500)
						{
							break;
						}

						calltick++;

						try
						{
							Thread. sleep(10);
						}
						catch(InterruptedException e)
						{
							e.printStackTrace();
						}
					}

					//继续判断
					if(null == frameDealListener)
					{
						//呼叫界面打开错误，这里要给FPGA回复个响应
						Log.i("JNILOG", "callin callinpushactivity err");
						netstream.netstreamclientcallinreadyok(0,0,null);
						continue;
					}

					// The listener sees the call packet first; the payload is then decoded up to
					// its first zero byte and sent with the frame type in readyok(1, ...).
					frameDealListener.OnFrameDealListener(status[0],frametype[0],pdatabuf,frameinfo);
					String domainname;
					domainname = bytesToString(pdatabuf);
					Log.i("JNILOG", "callin callinpushactivity, domainname="+domainname);
					netstream.netstreamclientcallinreadyok(1,frametype[0],domainname);

				}
				else
				{
					if(null != frameDealListener)
					{
						// Non-call packets are dropped while no listener is registered.
						frameDealListener.OnFrameDealListener(status[0],frametype[0],pdatabuf,frameinfo);
					}
				}



			}
		}

	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("JNILOG", "my server onStartCommand");
		// Only a NEW thread is started, so repeated startService calls don't throw
		// IllegalThreadStateException.
		if(null != m_thread && m_thread.getState() == Thread.State.NEW)
		{
			m_thread.start();
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {

		Log.i("JNILOG", "my server onDestroy");
		// The polling loop exits at its next check of the flag; netstreamclientdestroy then tears
		// down the native client.
		m_bPolling = false;
		netstream.netstreamclientdestroy();
		super.onDestroy();
		Log.i("JNILOG", "end my server onDestroy");
	}

	/**
	 * Implemented by the call screen; pdataout is the frameinfo array filled by the native call.
	 */
	public interface FrameDealListener {

		void OnFrameDealListener(int status,int frametype,byte[] pdatabuf,int[] pdataout);
	}




}

/*
 * Shows the ringing screen for an incoming call. A 200 ms timer posts ticks to myHandler, and
 * refreshcontrol uses the tick count to cycle three animated buttons. The host activity, cast to
 * MyFragmentAdapter.ActiveCallBack in onAttach, receives CALL_ACTION_REFUSE from the decline
 * button or after about 15 s with no answer, and CALL_ACTION_ACCESS from the answer button. Every
 * outcome stops the timer first. onStop pauses the ringing, and onStart resumes it only if it was
 * still running.
 */
package com.alvelia.svideobell2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.Timer;
import java.util.TimerTask;

public class CallinFragment extends Fragment implements  View.OnClickListener
{
	public static final int callintimeouts = 15;
	private ImageButton m_ImageButton1;
	private ImageButton m_ImageButton2;
	private ImageButton m_ImageButton3;
	private ImageButton m_ImageButton4;
	private ImageButton m_ImageButton5;
	private Timer mTimer = null;
	private int curtimesec = 0;
	/**
	 * Set by onStop when the timer was running; onStart reads it and clears it.
	 */
	private boolean m_bRestartTimer = false;
	private MyFragmentAdapter.ActiveCallBack actcallback = null;
	View callinfragmentview;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must implement ActiveCallBack, or this cast throws ClassCastException.
		actcallback = (MyFragmentAdapter.ActiveCallBack)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		callinfragmentview = inflater.inflate(R.layout.callinfragment,container,false);

		m_ImageButton1 = (ImageButton) callinfragmentview .findViewById(R.id.imageButton1);
		m_ImageButton2 = (ImageButton) callinfragmentview .findViewById(R.id.imageButton2);
		m_ImageButton3 = (ImageButton) callinfragmentview .findViewById(R.id.imageButton3);
		m_ImageButton4 = (ImageButton) callinfragmentview .findViewById(R.id.imageButton4);
		m_ImageButton5 = (ImageButton) callinfragmentview .findViewById(R.id.imageButton5);

		// The first tick runs at once; its button updates are posted through myHandler.
		starttimer();

		m_ImageButton1.setImageDrawable(getResources().getDrawable(R.drawable.doorbell_no));
		m_ImageButton5.setImageDrawable(getResources().getDrawable(R.drawable.doorbell_ok));

		m_ImageButton1.setOnClickListener(this);
		m_ImageButton5.setOnClickListener(this);

		return callinfragmentview;
	}

    private int refreshcontrol()
    {
		curtimesec ++;
		// Buttons 2 and 4 step through three frames by curtimesec % 3, while button 3 uses
		// curtimesec % 6 to pick one of six. Count 4 gives call_no_2, call_ok_bg_2 and
		// doorbell_ok5; count 7 gives doorbell_ok2.
		if(curtimesec%3==0)
		{
			m_ImageButton2.setImageDrawable(getResources().getDrawable(R.drawable.call_no_1));
			m_ImageButton4.setImageDrawable(getResources().getDrawable(R.drawable.call_ok_bg_1));
			if(curtimesec%6==0)
			{
				m_ImageButton3.setImageDrawable(getResources().getDrawable(R.drawable.doorbell_ok1));
			}
			else
			{
				m_ImageButton3.setImageDrawable(getResources().getDrawable(R.drawable.doorbell_ok4));
			}
		}
		else if(curtimesec%3==1)
		{
			m_ImageButton2.setImageDrawable(getResources().getDrawable(R.drawable.call_no_2));
			m_ImageButton4.setImageDrawable(getResources().getDrawable(R.drawable.call_ok_bg_2));
			if(curtimesec%6==1)
			{
				m_ImageButton3.setImageDrawable(getResources().getDrawable(R.drawable.doorbell_ok2));
			}
			else
			{
				m_ImageButton3.setImageDrawable(getResources().getDrawable(R.drawable.doorbell_ok5));
			}
		}
		else
		{
			m_ImageButton2.setImageDrawable(getResources().getDrawable(R.drawable.call_no_3));
			m_ImageButton4.setImageDrawable(getResources().getDrawable(R.drawable.call_ok_bg_3));
			if(curtimesec%6==2)
			{
				m_ImageButton3.setImageDrawable(getResources().getDrawable(R.drawable.doorbell_ok3));
			}
			else
			{
				m_ImageButton3.setImageDrawable(getResources().getDrawable(R.drawable.doorbell_ok6));
			}

		}

		// The first tick comes at 0 ms and makes the count 1, so count 76 arrives 75 × 200 ms = 15
		// s after starttimer. stoptimer runs before the host is told, which also resets the count
		// to 0.
		if(curtimesec>75)
		{
			stoptimer();
			if(actcallback!=null)
			{
				actcallback.showMessage(CallActivity.CALL_ACTION_REFUSE);
			}
		}

        return 0;
    }

	/**
	 * The timer thread only posts message 1, so refreshcontrol changes the buttons on this
	 * handler's thread.
	 */
	Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
				{
					refreshcontrol();
					break;
				}
			}
			super.handleMessage(msg);

		}
	};

	TimerTask task = null;

	/**
	 * Creates a timer, with a task of its own, only when none exists. The count is always reset.
	 */
	public int starttimer()
	{
		if(mTimer==null)
		{
			mTimer = new Timer(true);
			// A new TimerTask is made each time because java.util.Timer rejects a task that was
			// already scheduled or cancelled, and onStart restarts after onStop has cancelled the
			// old timer.
			task = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = 1;
					myHandler.sendMessage(message);
				}
			};
			mTimer.schedule(task, 0, 200);
		}
		curtimesec = 0;
		return 0;
	}

	/**
	 * Repeated calls do nothing more. The timer is stopped from the buttons, the timeout, onStop
	 * (onStart starts it again) and onDestroy.
	 */
	public int stoptimer()
	{
		if(mTimer!=null)
		{
			mTimer.cancel();
			mTimer = null;
		}
		curtimesec = 0;
		return 0;
	}

	@Override
	public void onClick(View v)
	{
		// Decline and answer both stop the ringing before telling the host.
		if(v==m_ImageButton1)
		{
			stoptimer();
			if(actcallback!=null)
			{
				actcallback.showMessage(CallActivity.CALL_ACTION_REFUSE);
			}
		}
		else if(v==m_ImageButton5)
		{
			stoptimer();
			if(actcallback!=null)
			{
				actcallback.showMessage(CallActivity.CALL_ACTION_ACCESS);
			}
		}
	}

	public void onStart()
	{
		super.onStart();
		// The ringing that onStop stopped goes on while the call is still unanswered.
		if(m_bRestartTimer)
		{
			m_bRestartTimer = false;
			starttimer();
		}
	}

	public void onStop()
	{
		// Remembered only while still ringing, so a call that was answered, declined or timed out
		// stays stopped when the fragment comes back.
		m_bRestartTimer = (mTimer != null);
		stoptimer();
		super.onStop();
		Log.i("JNILOG","callinfragment onStop()");
	}

	public void onDestroy()
	{
		// Cancels the timer thread, which would otherwise keep posting ticks to the handler.
		stoptimer();
		super.onDestroy();
		Log.i("JNILOG","callinfragment onDestroy()");
	}
}

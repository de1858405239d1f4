/*
 * Runs the in-call controls for an answered call: hang up, open, snapshot and a speak toggle. Each
 * is reported to the host activity through MyFragmentAdapter.ActiveCallBack as a CallActivity
 * action code. A one-second timer, started when a caller uses the public starttimer, posts ticks
 * to myHandler. Once the count passes callontimeouts, the timer stops and CALL_ACTION_TIMEOUT is
 * sent, the same code the hang-up button sends. The speak toggle also drives the audioinout object
 * passed in through setObjaudioSpeak.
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

public class CallonFragment extends Fragment implements View.OnClickListener
{
    public static final int callontimeouts = 60;
    View callonfragmentview;
    ImageButton m_ImageButton1;
    ImageButton m_ImageButton2;
    ImageButton m_ImageButton3;
    ImageButton m_ImageButton4;
    /**
     * Set by setObjaudioSpeak. If it stays null, the speak toggle only changes the icon and
     * reports to the host.
     */
    public audioinout m_audioSpeak = null;
    /**
     * True means the next toggle click sends CALL_ACTION_OPEN_AUDIO; it is reset to true each time
     * the view is created.
     */
    boolean openaudioflag = true;
    private int curtimesec = 0;
    private Timer mTimer = null;
    /**
     * Read only in onCreateView, so it must be set before the view is built; when true, the speak
     * button starts disabled and grey.
     */
    public boolean m_bFROM_call_by_monitor = false;

    private MyFragmentAdapter.ActiveCallBack actcallback = null;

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
        callonfragmentview = inflater.inflate(R.layout.callonfragment,container,false);
        m_ImageButton1 = (ImageButton) callonfragmentview .findViewById(R.id.imageButton1);
        m_ImageButton2 = (ImageButton) callonfragmentview .findViewById(R.id.imageButton2);
        m_ImageButton3 = (ImageButton) callonfragmentview .findViewById(R.id.imageButton3);
        m_ImageButton4 = (ImageButton) callonfragmentview .findViewById(R.id.imageButton4);

        m_ImageButton1.setImageDrawable(getResources().getDrawable(R.drawable.doorbell_cancle));
        m_ImageButton2.setImageDrawable(getResources().getDrawable(R.drawable.btn_doorbell_sou_normal));
        m_ImageButton3.setImageDrawable(getResources().getDrawable(R.drawable.pic_normal));
        if(m_bFROM_call_by_monitor)
        {
            m_ImageButton4.setEnabled(false);
            m_ImageButton4.setImageDrawable(getResources().getDrawable(R.drawable.sound_normal_gray));
        }
        else
        {
            m_ImageButton4.setImageDrawable(getResources().getDrawable(R.drawable.sound_normal));
        }
        openaudioflag = true;

        m_ImageButton1.setOnClickListener(this);
        m_ImageButton2.setOnClickListener(this);
        m_ImageButton3.setOnClickListener(this);
        m_ImageButton4.setOnClickListener(this);
        return callonfragmentview;
    }

    public void setObjaudioSpeak(audioinout audioSpeak)
    {
        m_audioSpeak = audioSpeak;
    }

    private int refreshcontrol()
    {
        curtimesec ++;
        // The first tick comes at once and makes the count 1, so the count passes callontimeouts
        // about that many seconds after starttimer.
        if(curtimesec>callontimeouts)
        {
            stoptimer();

            if(actcallback!=null)
            {
                actcallback.showMessage(CallActivity.CALL_ACTION_TIMEOUT);
            }
        }

        return 0;
    }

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

    /**
     * One task instance serves the whole fragment; starttimer schedules it on a new Timer only
     * when no timer exists.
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
     * Only the first call creates the timer. A later call while it runs just sets the count back
     * to 0, which gives the call a fresh 60 s.
     */
    public int starttimer()
    {
        if(mTimer==null)
        {
            mTimer = new Timer(true);
            mTimer.schedule(task, 0, 1000);
        }
        curtimesec = 0;
        return 0;
    }

    /**
     * Can be called more than once; each call also sets the count to 0.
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
        if(v==m_ImageButton1)
        {
            // Hang-up reuses CALL_ACTION_TIMEOUT, so the host handles a manual end the same way as
            // the time limit.
            stoptimer();

            if(actcallback!=null)
            {
                actcallback.showMessage(CallActivity.CALL_ACTION_TIMEOUT);
            }
        }
        else if(v==m_ImageButton2)
        {
            if(actcallback!=null)
            {
                actcallback.showMessage(CallActivity.CALL_ACTION_OPEN);
            }
            // The icon is set to pressed and is not changed back in this class.
            m_ImageButton2.setImageDrawable(getResources().getDrawable(R.drawable.btn_doorbell_suo_press));
        }
        else if(v==m_ImageButton3)
        {
            if(actcallback!=null)
            {
                actcallback.showMessage(CallActivity.CALL_ACTION_SNAPSHOT);
            }
            m_ImageButton3.setImageDrawable(getResources().getDrawable(R.drawable.pic_press));
        }
        else if(v==m_ImageButton4)
        {
            if(actcallback!=null)
            {
                // The action is picked from the flag before the flag flips. The first click sends
                // CALL_ACTION_OPEN_AUDIO, shows sound_press, sets the flag false and passes false
                // to sendSpeakedData; the next click sends CALL_ACTION_CLOSE_AUDIO and passes
                // true.
                if(openaudioflag)
                {
                    actcallback.showMessage(CallActivity.CALL_ACTION_OPEN_AUDIO);
                }
                else
                {
                    actcallback.showMessage(CallActivity.CALL_ACTION_CLOSE_AUDIO);
                }
            }

            if(openaudioflag)
            {
                m_ImageButton4.setImageDrawable(getResources().getDrawable(R.drawable.sound_press));
                openaudioflag = false;
            }
            else
            {
                m_ImageButton4.setImageDrawable(getResources().getDrawable(R.drawable.sound_normal));
                openaudioflag =true;
            }

            if(m_audioSpeak!=null)
            {
                m_audioSpeak.sendSpeakedData(openaudioflag);
                Log.i("JNILOG","m_audioSpeak="+m_audioSpeak+", openaudioflag="+openaudioflag);
            }
        }
    }

    public void onDestroy()
    {
        // Cancels the timer thread, so no more ticks reach the handler after the fragment is gone.
        stoptimer();
        super.onDestroy();
        Log.i("JNILOG","callonfragment onDestroy()");
    }

}

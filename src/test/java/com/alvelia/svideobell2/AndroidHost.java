package com.alvelia.svideobell2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidnetapi.Cloud;

import com.alvelia.bluetooth.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Android's part, and no more, for the start command and the tests: starts the launcher activity,
 * starts and binds the services the app asks for, creates the activities it starts, pauses and
 * resumes them, and hands results back when they finish. Intents for other apps (the picture
 * viewer, the Bluetooth switch) are only kept in {@link #external}.
 */
public class AndroidHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Intent> external = new ArrayList<Intent>();
	private final List<Screen> stack = new ArrayList<Screen>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private Activity last = null;

	private static class Screen {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
		Screen caller;
		boolean resumed = true;
	}

	public AndroidHost() {
		Cloud.command("reset");
		// MediaPlayer.create(context, R.raw.doorbell) finds the ring tone only through this.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.doorbell),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		bindable(BluetoothLeService.class, null);
		// The microphone: silence in reads of 20 ms, as fast as a phone's (Robolectric's buffer is
		// a quarter second long, more than the app's audio thread takes in one read).
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				int n = Math.min(size, 320);
				Arrays.fill(data, offset, offset + n, (byte) 0);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return n;
			}
		});
	}

	/** Starts the manifest's launcher activity of that class, as the home screen does. */
	public Activity launch(Class<? extends Activity> launcher) {
		open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, launcher), -1);
		settle();
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		if (!cls.isInstance(a)) throw new AssertionError("on top: " + a + ", expected " + cls.getSimpleName());
		return (T) a;
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls.getName());
		return c == null ? null : (T) c.get();
	}

	/** Runs what the main thread has queued, then starts, opens and closes what the app asked for. */
	public void settle() {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent s = shadowOf(app).getNextStartedService();
			if (s != null) {
				startService(s);
				continue;
			}
			ShadowActivity.IntentForResult started = last == null ? null : shadowOf(last).getNextStartedActivityForResult();
			if (started != null) {
				shadowOf(app).getNextStartedActivity();
				open(started.intent, started.requestCode);
				continue;
			}
			Screen done = null;
			for (Screen sc : stack) {
				if (sc.controller.get().isFinishing()) done = sc;
			}
			if (done == null) return;
			close(done);
		}
	}

	/** Lets the main thread's clock run on, then settles. */
	public void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
		settle();
	}

	/** Settles until the condition holds; the app's own threads run meanwhile. */
	public void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			settle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts a person sees on the top screen, in layout order. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		if (top() != null) collect(top().getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0) out.add(s.toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** The person leaves the top screen for a while (the home key) and comes back to it. */
	public void leaveAndReturn() {
		Screen s = stack.get(stack.size() - 1);
		s.controller.pause().stop();
		settle();
		s.controller.restart().resume();
		settle();
	}

	/** The phone turns: the top screen is made anew from its saved state. */
	public void rotate() {
		Screen s = stack.get(stack.size() - 1);
		s.controller.recreate();
		last = s.controller.get();
		settle();
	}

	/** Ends the run as the system ends the app's process. */
	public void shutdown() {
		List<Screen> open = new ArrayList<Screen>(stack);
		Collections.reverse(open);
		for (Screen s : open) {
			s.controller.get().finish();
			close(s);
		}
		MyService my = service(MyService.class);
		for (ServiceController<? extends Service> c : services.values()) c.destroy();
		services.clear();
		try {
			if (my != null && my.m_thread != null) my.m_thread.join(6000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void open(Intent intent, int requestCode) {
		if (intent.getComponent() == null) {
			external.add(intent);
			return;
		}
		Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (top != null && top.resumed) {
			top.controller.pause();
			top.resumed = false;
		}
		Screen s = new Screen();
		s.intent = intent;
		s.requestCode = requestCode;
		s.caller = top;
		try {
			s.controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		stack.add(s);
		last = s.controller.get();
		s.controller.setup();
	}

	private void close(Screen s) {
		boolean wasTop = stack.indexOf(s) == stack.size() - 1;
		stack.remove(s);
		if (s.resumed) s.controller.pause();
		Activity a = s.controller.get();
		if (s.requestCode >= 0 && stack.contains(s.caller)) {
			shadowOf(s.caller.controller.get()).receiveResult(s.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		}
		if (wasTop && !stack.isEmpty()) {
			Screen below = stack.get(stack.size() - 1);
			below.controller.resume();
			below.resumed = true;
		}
		s.controller.stop().destroy();
	}

	/** Robolectric lists binds among the started services too: a service already made is only bound. */
	private void startService(Intent intent) {
		if (services.containsKey(intent.getComponent().getClassName())) return;
		ServiceController<? extends Service> c;
		try {
			c = bindable(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (ServiceController<? extends Service> sc : services.values()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, sc.get().getClass());
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
		c.startCommand(0, 1);
	}

	/** Creates the service and hands its binder to those who bind it. */
	private ServiceController<? extends Service> bindable(Class<? extends Service> cls, Intent intent) {
		ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create();
		services.put(cls.getName(), c);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls), c.get().onBind(intent));
		return c;
	}
}

/*
 * Drives the call screens end to end under Robolectric through the AppTest helpers. The scripted
 * cloud rings the phone, answers or hangs up, and its "state" line is read back to check the call
 * state, doors opened and audio taken. The tests cover answering a door call, each way a door call
 * ends, monitoring a unit, and calling the management centre. Each test creates the account and
 * logs in before any call, and snapshot records are looked for as files under KBell/sms on
 * external storage.
 */
package com.alvelia.svideobell2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.alvelia.netcalllive.netstream;
import com.alvelia.paramter.netdevicestruct;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Monitor, calling the management centre, answering a door call. */
public class CallTest extends AppTest {

	/**
	 * Points at the folder the app saves call pictures and snapshots to; MainTest's records page
	 * lists the same folder.
	 */
	private File records() {
		return new File(Environment.getExternalStorageDirectory(), "KBell/sms");
	}

	/**
	 * Returns the first non-empty .jpg named after the device, e.g. "Front_..." for prefix Front,
	 * or null. listFiles gives null while the folder does not exist yet, so that case also means
	 * no record; the length check skips a file that is still empty.
	 */
	private File record(String prefix) {
		File[] files = records().listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().startsWith(prefix + "_") && f.getName().endsWith(".jpg") && f.length() > 0) return f;
			}
		}
		return null;
	}

	/** Bob is logged in and owns the doorbell Front (DOM-1). */
	private void bobWithDoorbell() {
		account("bob", "pw");
		doorbell("bob", "Front", "DOM-1", "pw9");
		login("bob", "pw");
	}

	/** The doorbell rings: MyService opens the call screen and the screen gets the call. */
	private CallActivity ring() {
		// The cloud answers "ringing Front" only when the ring was delivered; otherwise its answer
		// says why, and that text shows in the failed assertion.
		assertEquals("ringing Front", cloud("ring bob Front"));
		// Waits for both the activity on top and the cloud reporting call=shown, so the screen
		// returned has taken the call and has not only been opened.
		host.await("the call screen", () -> host.top() instanceof CallActivity && cloud("state").contains("call=shown"));
		return (CallActivity) host.top();
	}

	/**
	 * Finds a page of the call screen's pager by class; it throws AssertionError when no fragment
	 * of that class is attached.
	 */
	private <T extends Fragment> T page(Class<T> cls) {
		for (Fragment f : host.top(CallActivity.class).getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) return cls.cast(f);
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}

	/**
	 * Clicks the view with that id inside the page's own view, then settles the host before the
	 * caller's next check.
	 */
	private void press(Fragment page, int id) {
		page.getView().findViewById(id).performClick();
		host.settle();
	}

	/**
	 * The screen closing is not enough: the cloud must also report call=idle. The state line is
	 * the assertion message, so a failure shows it.
	 */
	private void callEnded() {
		host.await("the call screen to close", () -> !(host.top() instanceof CallActivity));
		assertTrue(cloud("state"), cloud("state").contains("call=idle"));
	}

	@Test
	public void answerADoorCall() throws Exception {
		bobWithDoorbell();
		CallActivity call = ring();
		// The ringtone's player is the activity's private mediaplay field, read by reflection.
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(call, "mediaplay")).isPlaying());
		host.await("the doorbell's picture", () -> record("Front") != null);
		byte[] jpg = Files.readAllBytes(record("Front").toPath());
		// 0xFF 0xD8 opens every JPEG file, so the picture is a real JPEG and not only named like
		// one.
		assertEquals((byte) 0xFF, jpg[0]);
		assertEquals((byte) 0xD8, jpg[1]);

		ViewPager pages = (ViewPager) call.findViewById(R.id.viewpager);
		// A right-to-left swipe at mid-height leaves the pager on page 0 a second later, so only
		// the answer button pages the call screen.
		swipe(pages, pages.getWidth() - 5, 5, pages.getHeight() / 2f); // a finger does not page the call screen
		host.advance(1000);
		assertEquals(0, pages.getCurrentItem());
		// Answering moves the pager to the talking page (1), and the cloud reports call=talking.
		press(page(CallinFragment.class), R.id.imageButton5);
		assertEquals(1, pages.getCurrentItem());
		assertTrue(cloud("state").contains("call=talking"));
		// Waits until the count of microphone bytes the cloud has taken is no longer zero.
		host.await("the owner's voice at the door", () -> !cloud("state").contains("audio=0 "));
		// A one-element array lets the listener lambda add to the count.
		int[] heard = { 0 };
		// Counts the bytes written to any AudioTrack, that is, sound from the door played on the
		// phone.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard[0] += data.length);
		host.await("the door's voice in the phone", () -> heard[0] > 0);
		// Record names carry the time to the second, as MainTest's names show, so without the wait
		// the snapshot could take the picture's name and add no file.
		Thread.sleep(1100); // a snapshot a second later is a record of its own
		int before = records().list().length;
		// The count is taken first, so the snapshot must add exactly one file.
		press(page(CallonFragment.class), R.id.imageButton3);
		host.await("the snapshot", () -> records().list().length == before + 1);
		press(page(CallonFragment.class), R.id.imageButton2);
		// The door-open button raises the cloud's door count to 1.
		assertTrue(cloud("state").contains("doors=1 "));
		press(page(CallonFragment.class), R.id.imageButton1);
		callEnded();
		host.top(MainActivity.class);
	}

	@Test
	public void everyWayADoorCallEnds() {
		bobWithDoorbell();
		ring();
		press(page(CallinFragment.class), R.id.imageButton1); // refuse
		callEnded();

		ring();
		// Runs the ringing page's timer task 76 times by hand, so the unanswered limit passes
		// without waiting in real time.
		for (int tick = 0; tick <= 75; tick++) page(CallinFragment.class).task.run(); // 15 s unanswered
		callEnded();

		ring();
		press(page(CallinFragment.class), R.id.imageButton5);
		// 61 runs of the talking page's timer task pass its talk limit.
		for (int tick = 0; tick <= 60; tick++) page(CallonFragment.class).task.run(); // 60 s talking
		callEnded();

		ring();
		cloud("hangup"); // the doorbell hangs up
		callEnded();

		ring();
		// A screen-off broadcast also ends a ringing call.
		host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		callEnded();

		ring();
		host.leaveAndReturn(); // the owner steps away and back: it rings on, so it can time out
		CallinFragment incoming = page(CallinFragment.class);
		// curtimesec above 1 shows the ring timer kept counting after the return.
		host.await("the ringing to go on", () -> (int) ReflectionHelpers.getField(incoming, "curtimesec") > 1);
		press(incoming, R.id.imageButton1);
		callEnded();
	}

	@Test
	public void monitorShowsTheUnitsVideoUntilHangUp() {
		account("bob", "pw");
		// Type 3 is shown as an intercom tile in DeviceTest; the last five numbers are period,
		// building, unit, floor and room.
		cloud("provision bob Hall 3 70001 1 2 3 4 5");
		login("bob", "pw");
		// The tile opens the device's screen, the one that is back on top after hang-up; its
		// monitor button starts the call screen in monitor state.
		tapTile(0);
		click(R.id.btn_monitor);
		CallActivity call = host.top(CallActivity.class);
		assertTrue(cloud("state").contains("call=monitor"));
		host.await("the unit's first picture", () -> record("Hall") != null);
		SurfaceView video = (SurfaceView) call.findViewById(R.id.surfaceView);
		// Each registered surface callback sees the surface destroyed and then created again;
		// afterwards the activity must hold its surfaceView once more.
		for (SurfaceHolder.Callback cb : shadowOf(video).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceDestroyed(video.getHolder()); // the surface goes and comes back
			cb.surfaceCreated(video.getHolder());
		}
		assertNotNull("video is drawn again", ReflectionHelpers.getField(call, "surfaceView"));
		// A monitor session uses the talking page, and its button 1 hangs up.
		press(page(CallonFragment.class), R.id.imageButton1);
		callEnded();
		host.top(AuthorizeActivity.class);
		assertTrue(call.isDestroyed());
	}

	@Test
	public void callTheManagementCentre() throws InterruptedException {
		// A phone whose microphone hands over a quarter second (4000 bytes) in each read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// size/16 ms per read: a 4000-byte read blocks 250 ms, as a real microphone would.
				SystemClock.sleep(size / 16);
				return size;
			}
		});
		account("bob", "pw");
		cloud("provision bob Center 1 70001 0 0 0 3 5");
		login("bob", "pw");
		tapTile(0);
		// The alert starts with floor 3 and room 5 as two digits each: 3 and 5 give "0305".
		assertEquals("0305 " + str(R.string.str_manage_center) + "!", alert());
		positive();
		host.top(CallOutActivity.class);
		host.advance(1000); // dials one second after opening
		assertTrue(cloud("state").contains("call=callout-ringing"));
		cloud("answer");
		// Waits for the status line to show the talking label followed by the alias Center.
		host.await("talking", () -> ((TextView) host.top().findViewById(R.id.calloutstatic)).getText().toString().equals("通话Center"));
		host.await("the owner's voice at the centre", () -> !cloud("state").contains("audio=0 "));
		click(R.id.imageButton1);
		host.top(MainActivity.class);
		assertTrue(cloud("state").contains("call=idle"));

		tapTile(0);
		positive();
		CallOutActivity quick = host.top(CallOutActivity.class);
		quick.onBackPressed(); // back before it dials
		host.settle();
		// A second past the dial time the cloud still reports idle: leaving early dialled nothing.
		host.advance(1000);
		assertTrue(cloud("state").contains("call=idle"));
		// Real sleeps are used, so the screen's clock is checked over more than a second of wall
		// time and must not move after the screen closed.
		Thread.sleep(100);
		host.settle();
		TextView time = (TextView) quick.findViewById(R.id.timestatic);
		String shown = time.getText().toString();
		Thread.sleep(1200);
		host.settle();
		assertEquals("the clock stopped with the screen", shown, time.getText().toString());

		tapTile(0);
		positive();
		host.advance(1000);
		CallOutActivity out = host.top(CallOutActivity.class);
		// 16 runs of the screen's timer task pass the 15-second limit; the time-out alert shows
		// and the cloud goes back to idle.
		for (int tick = 0; tick <= 15; tick++) out.task.run(); // 15 s unanswered
		host.settle();
		assertEquals("呼叫超时!!!", alert());
		assertTrue(cloud("state").contains("call=idle"));
		positive();
		host.top(MainActivity.class);
	}

	@Test
	public void callingARegionWithoutACentreFails() {
		account("bob", "pw");
		cloud("provision bob Center 1 70001 0 0 0 3 5");
		login("bob", "pw");
		netdevicestruct center = new netdevicestruct();
		center.dev_name = "Center";
		netstream.netstreamdeldevice("bob", center); // gone from the cloud since the list was loaded
		tapTile(0);
		positive();
		// The dial a second after opening finds no centre and ends in the failure alert.
		host.advance(1000);
		assertEquals("呼叫失败!!!", alert());
	}
}

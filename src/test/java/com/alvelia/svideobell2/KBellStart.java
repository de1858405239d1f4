package com.alvelia.svideobell2;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app from its launcher under Robolectric and prints
 * what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class KBellStart {

	@Test
	public void start() {
		AndroidHost host = new AndroidHost();
		Activity screen = host.launch(LoginActivity.class);
		System.out.println("== " + host.app.getPackageManager().getApplicationLabel(host.app.getApplicationInfo())
				+ ": " + screen.getClass().getSimpleName());
		for (String text : host.texts()) System.out.println("  " + text);
		MyService service = host.service(MyService.class);
		System.out.println("== MyService " + (service != null && service.m_thread.isAlive() ? "running" : "not running")
				+ ", cloud: " + androidnetapi.Cloud.command("state"));
		host.shutdown();
	}
}

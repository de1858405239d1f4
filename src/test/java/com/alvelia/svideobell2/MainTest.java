/*
 * Tests the main screen's three tabs: the records page that lists snapshot files from KBell/sms,
 * the settings page with its check boxes and exit, and switching pages by tab or swipe. record()
 * writes a small real JPEG under any name, so the list's filtering, order and thumbnails are
 * checked on real files. Settings are checked three ways: the flags the cloud reports,
 * MainActivity's static fields, and what DatabaseManager reads back.
 */
package com.alvelia.svideobell2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelia.paramter.DatabaseManager;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The records page, the settings page and the tabs. */
public class MainTest extends AppTest {

	/**
	 * Writes an 8×8 RGB_565 bitmap as JPEG at quality 90 whatever the extension, creating the
	 * folder first; a .txt name still holds JPEG bytes.
	 */
	private File record(String name) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), "KBell/sms/" + name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private ViewPager pager() {
		return (ViewPager) host.top(MainActivity.class).findViewById(R.id.viewpager);
	}

	private ListView records() {
		return (ListView) host.top().findViewById(R.id.listView);
	}

	/**
	 * Builds a fresh row for the position with no view to reuse, so the text does not depend on
	 * what is on screen.
	 */
	private String rowText(int position, int id) {
		ListView list = records();
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void recordsNewestFirstViewDeleteOneDeleteAll() throws IOException {
		account("bob", "pw");
		File front = record("Front_20261201_080000.jpg");
		File gate = record("Gate_20261203_090000.txt");
		File hall = record("Hall_20261202_100000.jpg");
		// A name without the alias_date_time pattern; the list shows three rows, so it is left
		// out.
		record("notes.doc");
		login("bob", "pw");
		click(R.id.text2);
		// text2 is the records tab; 100 ms lets the list load.
		host.advance(100);
		ListView list = records();
		assertEquals(3, list.getAdapter().getCount());
		// Rows are sorted newest first by the date and time in the name, and the time is shown
		// reformatted with dashes and colons.
		assertEquals("Gate", rowText(0, R.id.tv_name));
		assertEquals("2026-12-03 09:00:00", rowText(0, R.id.tv_time));
		assertEquals("Hall", rowText(1, R.id.tv_name));
		assertEquals("Front", rowText(2, R.id.tv_name));
		View hallRow = list.getAdapter().getView(1, null, list);
		assertNotNull(((ImageView) hallRow.findViewById(R.id.record_thumbnail_image)).getDrawable());
		View reused = list.getAdapter().getView(0, hallRow, list); // Gate's .txt in Hall's old row
		// Reusing Hall's row for Gate's .txt clears the thumbnail, so no image is left over from
		// the recycled row.
		assertNull(((ImageView) reused.findViewById(R.id.record_thumbnail_image)).getDrawable());

		list.performItemClick(list.getChildAt(1), 1, 1);
		host.settle();
		// host.external collects intents sent outside the app; the last one is the click's VIEW of
		// the file as image/jpeg.
		Intent view = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + hall.getAbsolutePath(), view.getDataString());
		assertEquals("image/jpeg", view.getType());

		View row = list.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		// A left swipe across the middle of the first row opens its menu, the row's second child;
		// a swipe back to the right hides it.
		swipe(list, list.getWidth() - 10, 10, y);
		ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
		assertEquals(View.VISIBLE, menu.getVisibility());
		swipe(list, 10, list.getWidth() - 10, y); // back to the right: closed
		assertEquals(View.GONE, menu.getVisibility());
		swipe(list, list.getWidth() - 10, 10, y);
		// The menu's first item deletes. The list is refreshed after a delay, so a tap at once
		// must not break it; 200 ms later Gate's file is gone and Hall leads.
		menu.getChildAt(0).performClick();
		touch(list, MotionEvent.ACTION_DOWN, 20, y); // a tap at once, before the delayed refresh
		touch(list, MotionEvent.ACTION_UP, 20, y);
		host.advance(200);
		assertFalse(gate.exists());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Hall", rowText(0, R.id.tv_name));

		touch(list, MotionEvent.ACTION_DOWN, 20, y);
		// Holding for a second counts as a long press, which asks to delete all records;
		// confirming removes every file.
		host.advance(1000); // a long press
		touch(list, MotionEvent.ACTION_UP, 20, y);
		assertEquals(str(R.string.tips_del_all_sms) + "?", alert());
		positive();
		assertFalse(front.exists() || hall.exists());
		assertEquals(0, list.getAdapter().getCount());

		// Leaving the records tab and coming back reloads it, and an empty folder gives the
		// no-records toast.
		click(R.id.text1);
		click(R.id.text2);
		assertEquals(str(R.string.tips_no_sms_found), toast());
	}

	@Test
	public void settingsPersistAndSetTheNetworkFlags() {
		account("bob", "pw");
		cloud("doorbell DOM-1 p");
		login("bob", "pw");
		click(R.id.text3);
		// text3 is the settings tab; it shows the version and the account name.
		assertTrue(host.texts().contains("V1.0"));
		assertTrue(host.texts().contains("bob"));
		click(R.id.checkbox1);
		click(R.id.checkbox2);
		// Box 1 sets do-not-disturb and box 2 turns video calling off; unchecking box 2 turns it
		// back on.
		assertTrue(cloud("state"), cloud("state").contains("nodisturb=1 video=0 "));
		click(R.id.checkbox2);
		assertTrue(cloud("state").contains("video=1 "));
		click(R.id.checkbox3); // unlock by shaking: stored, the video flag left alone
		assertTrue(cloud("state").contains("video=1 "));

		// The static is cleared first, so its value after getAllSettings must come from the stored
		// settings.
		MainActivity.ms_nDontDisturb = 0;
		new DatabaseManager(host.app).getAllSettings();
		assertEquals(1, MainActivity.ms_nDontDisturb);
		assertEquals(0, MainActivity.ms_nNovideoCalling);
		assertEquals(1, MainActivity.ms_nUnlockShaking);
	}

	@Test
	public void exitConfirmsClearsAutoLoginAndCloses() {
		account("bob", "pw");
		// A stored login with both flags set, so launching the login screen reaches the main
		// screen at once.
		new DatabaseManager(host.app).addRegister("bob", "pw", true, true);
		host.launch(LoginActivity.class);
		click(R.id.text3);
		click(R.id.checkbox1);
		click(R.id.btn_exit);
		assertEquals(str(R.string.str_exit_tips), alert());
		positive();
		// After confirming, no activity is left, and the stored login no longer logs in on its
		// own.
		assertNull(host.top());
		assertEquals(0, stored().autologinflag);

		// Started again: no auto login; the do-not-disturb box stayed checked.
		host.launch(LoginActivity.class);
		// Only the password is typed in this login by hand.
		type(R.id.edt_passwd, "pw");
		click(R.id.btn_login);
		click(R.id.text3);
		assertTrue(((CheckBox) host.top().findViewById(R.id.checkbox1)).isChecked());
		assertTrue(cloud("state").contains("nodisturb=1 "));
	}

	@Test
	public void tabsAndSwipesSwitchPages() throws IOException {
		account("bob", "pw");
		login("bob", "pw");
		View trip = host.top().findViewById(R.id.page_trip);
		click(R.id.text3);
		assertEquals(2, pager().getCurrentItem());
		// Changing tab starts an animation on page_trip.
		assertNotNull(trip.getAnimation());
		click(R.id.text2);
		assertEquals(1, pager().getCurrentItem());
		assertEquals(str(R.string.tips_no_sms_found), toast()); // records reloaded
		click(R.id.text1);
		assertEquals(0, pager().getCurrentItem());
		ViewPager p = pager();
		// A right-to-left swipe on the first page, given a second to settle, moves to page 1.
		swipe(p, p.getWidth() - 5, 5, p.getHeight() / 2f);
		host.advance(1000);
		assertEquals(1, pager().getCurrentItem());

		host.rotate(); // the phone turns: records still reload on their tab
		record("Gate_20261203_090000.txt");
		click(R.id.text3);
		click(R.id.text2);
		assertEquals(1, pager().getCurrentItem());
		// The file written after the turn is listed when the tab is reopened.
		assertEquals(1, records().getAdapter().getCount());
	}
}

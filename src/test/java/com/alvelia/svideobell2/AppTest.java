package com.alvelia.svideobell2;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidnetapi.Cloud;

import com.alvelia.netcalllive.netstream;
import com.alvelia.paramter.DatabaseManager;
import com.alvelia.paramter.netclientinfo;
import com.alvelia.paramter.netdevicestruct;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: the host, a person's taps and typing, and what the screen said. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected AndroidHost host;

	@Before
	public void startHost() {
		host = new AndroidHost();
	}

	@After
	public void stopHost() {
		host.shutdown();
	}

	protected void type(int id, String text) {
		((EditText) host.top().findViewById(id)).setText(text);
	}

	protected void click(int id) {
		host.top().findViewById(id).performClick();
		host.settle();
	}

	/** What a text field on the top screen holds. */
	protected String field(int id) {
		return ((EditText) host.top().findViewById(id)).getText().toString();
	}

	protected String str(int id) {
		return host.app.getString(id);
	}

	protected String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no alert shown", d);
		return ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d)).getMessage().toString();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** An account in the cloud, made as RegisterActivity makes one. */
	protected void account(String name, String password) {
		netstream.netstreamcheckregister(name, password);
	}

	/** From the start: the login screen, name and password, Login. */
	protected MainActivity login(String name, String password) {
		host.launch(LoginActivity.class);
		type(R.id.edt_username, name);
		type(R.id.edt_passwd, password);
		click(R.id.btn_login);
		return host.top(MainActivity.class);
	}

	/** The account that LoginActivity stored in the app's database. */
	protected netclientinfo.netclientstruct stored() {
		netclientinfo info = new netclientinfo();
		new DatabaseManager(host.app).getRegister(info.netclient);
		return info.netclient;
	}

	protected void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger's horizontal swipe across the view at height y. */
	protected void swipe(View v, float fromX, float toX, float y) {
		touch(v, MotionEvent.ACTION_DOWN, fromX, y);
		for (int i = 1; i <= 5; i++) touch(v, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y);
		touch(v, MotionEvent.ACTION_UP, toX, y);
		host.settle();
	}

	protected String cloud(String command) {
		return Cloud.command(command);
	}

	/** A switched-on doorbell, added to the account as AddDeviceActivity adds one. */
	protected void doorbell(String account, String alias, String domain, String password) {
		cloud("doorbell " + domain + " " + password);
		netdevicestruct bell = new netdevicestruct();
		bell.dev_name = alias;
		bell.dev_domain = domain;
		bell.dev_pwd = password;
		netstream.netstreamadddevice(account, bell);
	}

	protected GridView grid() {
		return (GridView) host.top(MainActivity.class).findViewById(R.id.gridView);
	}

	protected void tapTile(int position) {
		GridView g = grid();
		g.performItemClick(g.getChildAt(position - g.getFirstVisiblePosition()), position, position);
		host.settle();
	}

	/** The add tile, then one of the three icons of the dialog it opens. */
	protected void addVia(int iconId) {
		tapTile(grid().getAdapter().getCount() - 1);
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		list.getAdapter().getView(0, null, list).findViewById(iconId).performClick();
		host.settle();
	}

	/** The confirming button of the alert on screen. */
	protected void positive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
	}
}

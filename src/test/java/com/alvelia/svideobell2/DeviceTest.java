/*
 * Tests the main screen's device grid against the scripted cloud: which tiles and icons it shows,
 * adding doorbells, intercoms and entrance guards with their form checks, deleting by long press,
 * and generating an open-door key. Grid items are maps holding itemText and itemImage, read
 * through the adapter. inCloud reads the account's devices back from the network library, so
 * changes are checked both on screen and in the cloud.
 */
package com.alvelia.svideobell2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.alvelia.netcalllive.netstream;
import com.alvelia.paramter.netdevicestruct;

import org.junit.Test;

import java.util.Arrays;
import java.util.Map;

/** The device list, adding, deleting and opening devices. */
public class DeviceTest extends AppTest {

	/**
	 * The adapter's items are maps, so the cast is unchecked.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> tile(int i) {
		return (Map<String, Object>) grid().getAdapter().getItem(i);
	}

	/**
	 * Returns the position of the first tile whose text equals name, or -1 when none does.
	 */
	private int tileOf(String name) {
		for (int i = 0; i < grid().getAdapter().getCount(); i++) {
			if (name.equals(tile(i).get("itemText"))) return i;
		}
		return -1;
	}

	/**
	 * Calls the grid's long-click listener directly, passing the position as both position and id,
	 * then settles.
	 */
	private void longPress(int position) {
		GridView g = grid();
		g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(position), position, position);
		host.settle();
	}

	/** The devices the cloud holds for the account. */
	private netdevicestruct[] inCloud(String account) {
		// The library writes into caller-made structs, so the array is filled with empty ones up
		// to MAX_DEVICE_NUM_SUPPORTED and then cut to the count it returns: a count of 1 gives a
		// one-element array.
		netdevicestruct[] devs = new netdevicestruct[MainActivity.MAX_DEVICE_NUM_SUPPORTED];
		for (int i = 0; i < devs.length; i++) devs[i] = new netdevicestruct();
		int[] count = new int[1];
		netstream.netstreamgetdeviceinfo(account, devs, devs.length, count);
		return Arrays.copyOf(devs, count[0]);
	}

	/**
	 * Fills the location form that both the intercom and the guard forms share: alias Hall,
	 * password 123, region 70001, then period 2, building 3, unit 4, floor 5 and room 6.
	 */
	private void fillLocation() {
		type(R.id.edit_alias, "Hall");
		type(R.id.edt_passwd, "123");
		type(R.id.edt_regionid, "70001");
		type(R.id.edt_period, "2");
		type(R.id.edt_building, "3");
		type(R.id.edt_unit, "4");
		type(R.id.edt_floor, "5");
		type(R.id.edt_room, "6");
	}

	@Test
	public void deviceListShowsTheCloudsDevicesAndTheAddTile() {
		account("bob", "pw");
		cloud("provision bob Hall 3 70001 1 2 3 4 5");
		cloud("provision bob Center 1 70001 0 0 0 0 0");
		netdevicestruct guard = new netdevicestruct();
		guard.dev_name = "Gate";
		guard.devicetype = netdevicestruct.DTYPE_GUARD;
		netstream.netstreamadddevice("bob", guard);
		login("bob", "pw");
		// Three devices and the add tile make four tiles. The guard added directly in the library,
		// never authorised, shows the not-authorised guard icon; the last tile has no text and the
		// add icon.
		assertEquals(4, grid().getAdapter().getCount());
		assertEquals(R.drawable.icon_intercom, tile(0).get("itemImage"));
		assertEquals(R.drawable.ic_launcher, tile(1).get("itemImage"));
		assertEquals("Gate", tile(2).get("itemText"));
		assertEquals(R.drawable.icon_guard_not, tile(2).get("itemImage"));
		assertEquals("", tile(3).get("itemText"));
		assertEquals(R.drawable.add, tile(3).get("itemImage"));
	}

	@Test
	public void noAddTileWhenTheListIsFull() {
		account("bob", "pw");
		for (int i = 0; i < 16; i++) cloud("provision bob D" + i + " 3 1 1 1 1 1 1");
		login("bob", "pw");
		// With 16 devices the grid has 16 tiles and none for adding.
		assertEquals(16, grid().getAdapter().getCount());
	}

	@Test
	public void addDoorbell() {
		account("bob", "pw");
		login("bob", "pw");
		// The second icon opens the doorbell form. It checks the alias first and then the
		// password; with both filled, adding fails until a doorbell with that domain and password
		// is switched on in the cloud.
		addVia(R.id.list_item_icon2);
		host.top(AddDeviceActivity.class);
		click(R.id.btn_add);
		assertEquals(str(R.string.str_alais_is_empty), toast());
		type(R.id.edit_alias, "Front");
		type(R.id.edt_username, "DOM-1");
		click(R.id.btn_add);
		assertEquals(str(R.string.str_password_is_empty), toast());
		type(R.id.edt_passwd, "pw9");
		click(R.id.btn_add);
		assertEquals(str(R.string.str_add_fail), alert()); // no such doorbell switched on

		cloud("doorbell DOM-1 pw9");
		click(R.id.btn_add);
		// An added doorbell shows the bell icon.
		assertEquals(R.drawable.icon_bell, tile(tileOf("Front")).get("itemImage"));

		addVia(R.id.list_item_icon2);
		type(R.id.edit_alias, "Front");
		type(R.id.edt_username, "DOM-2");
		type(R.id.edt_passwd, "x");
		click(R.id.btn_add);
		// A second doorbell with an alias already in use is refused, whatever its domain.
		assertEquals(str(R.string.str_add_same_devname), alert());
		type(R.id.edit_alias, "Back");
		type(R.id.edt_username, "DOM-1");
		type(R.id.edt_passwd, "pw9");
		click(R.id.btn_add);
		// The same domain under a new alias is refused as well; the form stays open.
		assertEquals(str(R.string.str_add_same_domain), alert());
		host.top(AddDeviceActivity.class);
		assertEquals(1, inCloud("bob").length); // nor added in the cloud
	}

	@Test
	public void addIntercomShownNotAuthorised() {
		account("bob", "pw");
		login("bob", "pw");
		addVia(R.id.list_item_icon1);
		host.top(AddBuilderActivity.class);
		fillLocation();
		// Clearing only the room shows that an empty room blocks adding.
		type(R.id.edt_room, "");
		click(R.id.btn_add);
		assertEquals(str(R.string.str_room_is_empty), toast());
		type(R.id.edt_room, "6");
		click(R.id.btn_add);
		// A new intercom shows the not-authorised icon, and the cloud holds it as an intercom with
		// region and room stored as numbers.
		assertEquals(R.drawable.icon_intercom_not, tile(tileOf("Hall")).get("itemImage"));
		netdevicestruct hall = inCloud("bob")[0];
		assertEquals(netdevicestruct.DTYPE_INTERCOM, hall.devicetype);
		assertEquals(70001, hall.regionid);
		assertEquals(6, hall.room);
	}

	@Test
	public void addEntranceGuardShownNotAuthorised() {
		account("bob", "pw");
		login("bob", "pw");
		// The third icon opens the guard form; adding the same alias twice is refused.
		addVia(R.id.list_item_icon3);
		host.top(AddGuardActivity.class);
		fillLocation();
		click(R.id.btn_add);
		assertEquals(R.drawable.icon_guard_not, tile(tileOf("Hall")).get("itemImage"));
		addVia(R.id.list_item_icon3);
		fillLocation();
		click(R.id.btn_add);
		assertEquals(str(R.string.str_add_same_devname), alert());
	}

	@Test
	public void deleteDevice() {
		account("bob", "pw");
		cloud("provision bob A 3 1 1 1 1 1 1");
		cloud("provision bob B 8 1 1 1 1 1 2");
		login("bob", "pw");
		// The long press on A asks first; confirming deletes it from the grid and from the cloud.
		longPress(0);
		positive();
		assertEquals(2, grid().getAdapter().getCount());
		assertEquals("B", tile(0).get("itemText"));
		netdevicestruct[] left = inCloud("bob");
		assertEquals(1, left.length);
		assertEquals("B", left[0].dev_name);
		// The tile left is still B: it opens B's screen.
		tapTile(0);
		AuthorizeActivity auth = host.top(AuthorizeActivity.class);
		// B was provisioned with type 8 and opens its screen as an entrance guard, which has no
		// monitor button.
		assertEquals(netdevicestruct.DTYPE_GUARD, auth.getIntent().getIntExtra(Constant.INTENT_AUTH_DEVICETYPE, 0));
		assertEquals(View.GONE, auth.findViewById(R.id.btn_monitor).getVisibility());
	}

	@Test
	public void doorbellTileShowsItsDomain() {
		account("bob", "pw");
		doorbell("bob", "Front", "DOM-7", "p");
		login("bob", "pw");
		tapTile(0);
		// Tapping a doorbell tile shows its domain in an alert.
		assertEquals(str(R.string.str_username) + ": DOM-7", alert());
	}

	@Test
	public void openDoorKeyOnlyForAnAuthorisedDevice() {
		account("bob", "pw");
		login("bob", "pw");
		addVia(R.id.list_item_icon1);
		fillLocation();
		click(R.id.btn_add);
		tapTile(tileOf("Hall"));
		host.top(AuthorizeActivity.class);
		click(R.id.btn_gen);
		// Before the cloud authorises the device, no key is made.
		assertEquals(str(R.string.str_fail_no_auth), toast());

		cloud("authorize bob Hall");
		click(R.id.btn_gen);
		String key = field(R.id.edit_code);
		// Once authorised, the key is eight digits and lands on the clipboard at once; after the
		// clipboard is cleared, the copy button puts it back.
		assertTrue(key, key.matches("\\d{8}"));
		ClipboardManager clip = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(key, clip.getPrimaryClip().getItemAt(0).getText().toString());
		clip.setText("");
		click(R.id.btn_copy_code);
		assertEquals(key, clip.getPrimaryClip().getItemAt(0).getText().toString());

		netdevicestruct hall = new netdevicestruct();
		hall.dev_name = "Hall";
		// Deleting the device in the cloud behind the screen makes the next attempt fail with the
		// no-such-device toast.
		netstream.netstreamdeldevice("bob", hall);
		click(R.id.btn_gen);
		assertEquals(str(R.string.str_fail_no_exist), toast());
	}
}

/*
 * Tests the two ways the doorbell form gets its domain: Wi-Fi setup, where SmartconfigActivity
 * sends the network's name and key by UDP and then looks the doorbell up by its password, and
 * scanning the doorbell's QR code in CaptureActivity. Both start from the add-doorbell form and
 * end back on it with the domain filled. Wi-Fi state and camera frames are faked through
 * Robolectric shadows, and a local UDP socket on port 15000 plays the doorbell that receives the
 * settings.
 */
package com.alvelia.svideobell2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zbar.lib.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Filling a doorbell's domain by Wi-Fi setup and by its QR code. */
public class SetupTest extends AppTest {

	/**
	 * Logs in and opens the add-doorbell form, the start of both tests.
	 */
	private AddDeviceActivity addDoorbell() {
		account("bob", "pw");
		login("bob", "pw");
		addVia(R.id.list_item_icon2);
		return host.top(AddDeviceActivity.class);
	}

	/** The phone is on the Wi-Fi network HomeNet, whose gateway long2ip reads as 127.0.0.1. */
	private void wifiOn() {
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x7F000001;
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	@Test
	public void wifiSetupFindsTheDoorbellByItsPassword() throws Exception {
		addDoorbell();
		click(R.id.btn_smartconfig);
		host.top(SmartconfigActivity.class);
		click(R.id.btn_config);
		// The setup checks the Wi-Fi key before the device password.
		assertEquals(str(R.string.str_wifipwd_is_empty), toast());
		type(R.id.edt_wifi_pwd, "wifikey1");
		click(R.id.btn_config);
		assertEquals(str(R.string.str_devpwd_is_empty), toast());
		type(R.id.edt_dev_passwd, "bellpw");
		click(R.id.btn_config);
		// alert() is only read once a dialog exists; no progress dialog may still be showing
		// afterwards.
		host.await("the no Wi-Fi alert", () -> str(R.string.str_wifi_not_connect).equals(
				ShadowAlertDialog.getLatestAlertDialog() == null ? null : alert()));
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse("still waiting", d instanceof ProgressDialog && d.isShowing());

		wifiOn();
		click(R.id.btn_config);
		// With Wi-Fi but no doorbell switched on, the lookup fails with an alert.
		host.await("the not found alert", () -> str(R.string.str_query_device_fail).equals(alert()));

		cloud("doorbell DOM-9 bellpw");
		// The socket is bound before the click so the first datagram is caught; the 5-second
		// timeout makes the test fail instead of hanging.
		try (DatagramSocket doorbell = new DatagramSocket(15000, InetAddress.getByName("127.0.0.1"))) {
			doorbell.setSoTimeout(5000);
			click(R.id.btn_config);
			DatagramPacket p = new DatagramPacket(new byte[512], 512);
			doorbell.receive(p);
			// ISO-8859-1 maps each byte to one character, so the SSID and key show up as plain
			// text inside the datagram.
			String heard = new String(Arrays.copyOf(p.getData(), p.getLength()), StandardCharsets.ISO_8859_1);
			assertTrue(heard, heard.contains("HomeNet") && heard.contains("wifikey1"));
		}
		host.await("the doorbell's domain in the form", () -> host.top() instanceof AddDeviceActivity);
		assertEquals("DOM-9", field(R.id.edt_username));
		assertEquals("bellpw", field(R.id.edt_passwd));
	}

	@Test
	public void scanningTheQrCodeFillsTheDomain() throws Exception {
		addDoorbell();
		click(R.id.btn_qrscan);
		CaptureActivity capture = host.top(CaptureActivity.class);
		Camera camera = ReflectionHelpers.getField(capture, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A YUV 4:2:0 preview frame: width×height brightness bytes plus half as many again for
		// colour. All 0xFF is a blank white frame, so the capture screen stays open.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 0xFF);
		shadowOf(camera).invokePreviewCallback(frame); // nothing to read yet
		host.settle();
		host.top(CaptureActivity.class);

		// The code is drawn as a square of the shorter side into the top-left of the brightness
		// plane, rows stepping by the full width; dark modules are 0 and light ones 0xFF.
		int side = Math.min(size.width, size.height);
		BitMatrix qr = new QRCodeWriter().encode("DOM-QR-7", BarcodeFormat.QR_CODE, side, side);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) frame[y * size.width + x] = qr.get(x, y) ? 0 : (byte) 0xFF;
		}
		shadowOf(camera).invokePreviewCallback(frame);
		host.settle();
		host.top(AddDeviceActivity.class);
		assertEquals("DOM-QR-7", field(R.id.edt_username));
		// A read code returns to the form with the domain filled and releases the camera.
		assertTrue(shadowOf(camera).isReleased());
	}
}

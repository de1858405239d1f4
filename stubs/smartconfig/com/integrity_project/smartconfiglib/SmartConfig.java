/*
 * Stand-in for the SmartConfig Wi-Fi provisioning library (no registry serves it). Own code,
 * written from SmartconfigActivity's calls: it sends the network's SSID, the Wi-Fi key and the
 * free data as UDP datagrams to the gateway, on port PORT, again and again until stopped.
 */
package com.integrity_project.smartconfiglib;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class SmartConfig {
	public static final int PORT = 15000;
	private static final int INTERVAL_MS = 100;

	private final SmartConfigListener listener;
	private final InetAddress target;
	private final byte[] payload;
	private volatile Thread sender = null;

	/**
	 * encryptionKey is not used (the caller passes none). A datagram is: flags, then SSID, Wi-Fi key,
	 * free data and device name, each behind a one-byte length.
	 */
	public SmartConfig(SmartConfigListener listener, byte[] freeData, String passwordKey, byte[] encryptionKey,
			String gateway, String ssid, byte flags, String deviceName) throws Exception {
		this.listener = listener;
		this.target = InetAddress.getByName(gateway);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(flags);
		for (byte[] field : new byte[][] { ssid.getBytes(StandardCharsets.UTF_8),
				passwordKey.getBytes(StandardCharsets.UTF_8), freeData == null ? new byte[0] : freeData,
				deviceName == null ? new byte[0] : deviceName.getBytes(StandardCharsets.UTF_8) }) {
			out.write(field.length);
			out.write(field);
		}
		payload = out.toByteArray();
	}

	/** The first datagram leaves on the caller's thread, so its errors reach the caller. */
	public void transmitSettings() throws Exception {
		final DatagramSocket socket = new DatagramSocket();
		try {
			socket.send(new DatagramPacket(payload, payload.length, target, PORT));
		} catch (Exception e) {
			socket.close();
			throw e;
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (sender == Thread.currentThread()) {
						Thread.sleep(INTERVAL_MS);
						try {
							socket.send(new DatagramPacket(payload, payload.length, target, PORT));
						} catch (Exception e) {
							if (listener != null) listener.onSmartConfigEvent(SmartConfigListener.SmtCfgEvent.SEND_FAILED, e);
						}
					}
				} catch (InterruptedException e) {
					// stopped
				} finally {
					socket.close();
				}
			}
		}, "smartconfig");
		sender = t;
		t.start();
	}

	public void stopTransmitting() throws Exception {
		Thread t = sender;
		sender = null;
		if (t != null) {
			t.interrupt();
			t.join();
		}
	}
}

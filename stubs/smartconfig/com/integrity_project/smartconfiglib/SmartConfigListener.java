/*
 * Stand-in for the SmartConfig Wi-Fi provisioning library (no registry serves it): the listener
 * that SmartConfig reports to. Own code, written from SmartconfigActivity's calls.
 */
package com.integrity_project.smartconfiglib;

public interface SmartConfigListener {

	/** What the replacement reports. */
	enum SmtCfgEvent {
		/** A datagram could not be sent; the exception says why. */
		SEND_FAILED
	}

	void onSmartConfigEvent(SmtCfgEvent event, Exception e);
}

/*
 * Stand-in for the cloud and the devices behind the native network library: the part of
 * stubs/androidnetapi/androidnetapi.c that runs and tests use to play the people and devices.
 * One command a line, one line back:
 *   doorbell DOMAIN PASSWORD        a doorbell is switched on
 *   provision ACCOUNT ALIAS TYPE REGION PERIOD BUILDING UNIT FLOOR ROOM
 *                                   the property management adds a device to an account
 *   authorize ACCOUNT ALIAS         the property management authorises a device
 *   ring ACCOUNT ALIAS              that device calls (the answer says why when not delivered)
 *   answer                          the called management centre picks up
 *   hangup                          the device in the call or monitor hangs up
 *   state                           session, call state, doors opened, audio bytes taken, flags,
 *                                   friends, init host and port
 *   reset                           forget everything
 */
package androidnetapi;

public class Cloud {
	static {
		System.loadLibrary("androidnetapi");
	}

	public static native String command(String line);
}

/*
 * Exposes the native intercom client library to Java as static JNI entry points for login, device
 * registration, local-server setup, door-unlock and room-message requests, call setup and
 * monitoring. The library is loaded once, when the class is first initialized. Each method is a
 * direct native call. Results come back as return values or are written into caller-supplied
 * arrays and byte buffers.
 */
package com.alvelia.netcalllive;

import com.alvelia.paramter.netclientinfo;
import com.alvelia.paramter.netdevicestruct;

public class netstream
{

	/**
	 * Runs once, on first use of the class, so the library is loaded before any native method
	 * below can be called.
	 */
	static
	{
		try
		{
			System.loadLibrary("androidnetapi");
		}
		catch (UnsatisfiedLinkError ule)
		{
			// The error is only printed, so the class still initializes. Each native method then
			// throws UnsatisfiedLinkError when it is called, rather than the failure surfacing
			// here.
			System.out.println("loadLibrary(androidnetapi)," + ule.getMessage());
		}
	}

	public native static int netstreamlogin(String registername, String password,String p2puid); 	//登录
	public native static int netstreamcheckregister(String registername, String password);
	public native static int netstreamadddevice(String registername, netdevicestruct netDevice);
	public native static int netstreamdeldevice(String registername, netdevicestruct netDevice);
	/**
	 * Java passes int by value, so single-element int arrays such as netDeviceCount,
	 * firstPacketSize and BufferSize give the native side a slot it can write back into. Callers
	 * must pass arrays with at least one element.
	 */
	public native static int netstreamgetdeviceinfo(String registername, netdevicestruct netDevice[], int netDeviceMaxCount, int[] netDeviceCount);
	public native static int netstreamgetfirstpacketinfo(int[] firstPacketType, int[] firstPacketSize, byte[] pFirstPacketData, int[] pFirstPacketDataSize);
	public native static int netstreamsendavframe(byte aor, byte[] avData, int avDataLen);
	public native static int netstreamsetopennodisturbflag(int OpenFlag);
	public native static int netstreamsetopenvideoflag(int OpenFlag);
	
	//设备信息和门口机信息初始化
	public native static  int netstreamclientsetfriendinfo(netdevicestruct friendinfo[], int friendnum);
	public native static  int netstreamclientsetlocalserverinfo(netclientinfo.netclientstruct localserverinfo);
	public native static  String netstreamclientquerydevice(String deviceid);
	public native static  int netstreamclientgetopendoorkey(String registername, netdevicestruct deviceinfo, byte Buffer[], int[] BufferSize);
    public native static  int netstreamclientopendoorurl(String registername, netdevicestruct deviceinfo, byte Buffer[], int[] BufferSize);
    public native static  int netstreamclientgetroommsg(String registername, netdevicestruct deviceinfo, byte Buffer[], int[] BufferSize);
    public native static  int netstreamclientgetsynctime(byte Buffer[], int[] BufferSize);
    public native static  int netstreamclientinit(String UserPhoneServerName, int UserPhoneServerPort);
    public native static  int netstreamclientgetdevciestatus(netdevicestruct deviceinfo, String registername);
    public native static  int netstreamclientdestroy();
    public native static  int netstreamclientcallinreadyok(int p2pcallhandle, int p2pcallmode, String deviceid);
    public native static  int netstreamclientcallmandevice(int p2pcallmode);
    public native static  int netstreamclientrecvremotecall();
    public native static  int netstreamclientcloseremotecall();
    public native static  int netstreamclientopenmonitor(netdevicestruct deviceinfo);  //打开
    public native static  int netstreamclientclosemonitor();  //关闭
    public native static  int netstreamclientopendoor();  //开锁
	
	
}

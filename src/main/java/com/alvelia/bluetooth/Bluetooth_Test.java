/*
 * Finds one BLE device whose advertisement matches a fixed byte pattern, connects to it through
 * the bound BluetoothLeService, and exchanges framed parameter packets with it. A scan started by
 * the connect button feeds records to dv_type. The first match stops the scan and connects, either
 * at once or from onServiceConnected if the service is not yet bound. The GATT broadcast receiver
 * keeps the connected flag current, and the get and set buttons send only while it is true.
 * Replies are decoded by displayData into the form fields, and the set button builds its frame
 * from those same fields plus the current clock.
 */
package com.alvelia.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alvelia.svideobell2.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;

public class Bluetooth_Test extends Activity implements View.OnClickListener {
	
	/**
	 * Latches after the first matching scan result so later callbacks are ignored; onPause,
	 * onDestroy and the connect button clear it.
	 */
	private boolean finddevice=false;
	private Handler mHandler;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanningtt = false;
	/**
	 * Driven only by the GATT connect and disconnect broadcasts and cleared on teardown; the get
	 * and set buttons send nothing unless it is true.
	 */
	private boolean mconnecting=false;
	private String mDeviceName;
	/**
	 * Kept so onServiceConnected can connect if a device was found before the service finished
	 * binding.
	 */
	private String mDeviceAddress;
	private BluetoothLeService mBluetoothLeService;
	private Button btnSet;
	private Button btnget;
	private Button btnconnect;
	/**
	 * Compared against scanRecord[13] in dv_type.
	 */
	private byte dev_bid=(byte) (0x88);
	private TextView connectstatustext;
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
    new BluetoothAdapter.LeScanCallback() {
		 @Override
         public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
             // Hops to the UI thread because the handler touches views and the shared flags, which
             // are otherwise changed only from UI callbacks.
             runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                	 System.out.println("scanRecord="+scanRecord.toString());
                	 int ddtype=dv_type(scanRecord);
                	 if(ddtype==1)
                	 {
                		 if(finddevice==false)
                		 {
                			mDeviceAddress=device.getAddress();
                 			mDeviceName=device.getName();
                 			// Stops scanning before connecting; together with finddevice this
                 			// makes the first match the only one acted on.
                 			scanLeDevice(false);
                 			finddevice=true;
                 			connectstatustext.setText(mDeviceName);
                 			// If the service is still binding, onServiceConnected picks up
                 			// mDeviceAddress and connects instead.
                 			if(mBluetoothLeService!=null)
                 			{
                 				mBluetoothLeService.connect(mDeviceAddress);
                 			}
                		 }
                	 }
                 }
             });
         }
	 };
	 private final ServiceConnection mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName componentName, IBinder service) {
				mBluetoothLeService=((BluetoothLeService.LocalBinder) service).getService();
		          // A failed initialize closes the activity; finish() does not return, so the
		          // address check below still runs.
		          if (!mBluetoothLeService.initialize()) {
		             finish();
		            }
		          if(mDeviceAddress!=null)
		          {
		        	  mBluetoothLeService.connect(mDeviceAddress);   	  
		          }
		}
			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				mBluetoothLeService=null;
			}
	};
	/**
	 * Registered in onCreate and unregistered once in onDestroy; the null assignment there keeps a
	 * second onDestroy from unregistering it twice.
	 */
	private BroadcastReceiver mGattUpdateReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
           if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
        	   mconnecting=true;
        	   connectstatustext.setText(mDeviceName+"  connected");
           } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
        	 mconnecting=false;
        	 connectstatustext.setText(mDeviceName+"  disconnected");
           } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
               // nothing to do when services are discovered
           } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
               displayData(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
           }
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_test);
		setTitle("BlueToothSet-V1.0");
		mHandler=new Handler();
		connectstatustext=(TextView)findViewById(R.id.statusstatic);
		btnSet=(Button) this.findViewById(R.id.Buttonset);
		btnSet.setOnClickListener(this);
		btnget=(Button)this.findViewById(R.id.Buttonget);
		btnget.setOnClickListener(this);
		btnconnect=(Button)this.findViewById(R.id.Buttonconnect);
		btnconnect.setOnClickListener(this);
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			Toast.makeText(this, "手机不支持蓝牙获取!!!", Toast.LENGTH_SHORT).show();
			finish();
		//3.初始化蓝牙适配器
		}
		final BluetoothManager bluetoothManager=(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter=bluetoothManager.getAdapter();
		if(this.mBluetoothAdapter==null)
		{
			Toast.makeText(this, "手机不支持蓝牙获取!!!", Toast.LENGTH_SHORT).show();
			finish();
		}
		else
		{
			if(!mBluetoothAdapter.isEnabled())
			{
				Intent mIntent=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				this.startActivityForResult(mIntent, 1);
			}
			Intent gattServiceIntent=new Intent(this,BluetoothLeService.class);
			bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
			this.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}
	/**
	 * A true argument starts a scan and posts a stop ten seconds later; false stops it at once.
	 */
	private void scanLeDevice(final boolean enable)
	{
			if(enable)//10秒后停止搜索
			{
				mHandler.postDelayed(new Runnable(){

					@Override
					public void run() {
						mBluetoothAdapter.stopLeScan(mLeScanCallback);
						invalidateOptionsMenu();
					}
				}, 10000);
				
				mBluetoothAdapter.startLeScan(mLeScanCallback);
			}
			else//如果enable＝false，停止搜索
			{
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			}
			invalidateOptionsMenu();//调用onCreateOptionsMenu(Menu menu)
	}
	/**
	 * Lists the four service actions that mGattUpdateReceiver branches on.
	 */
	private static IntentFilter makeGattUpdateIntentFilter(){
		  final IntentFilter intentFilter = new IntentFilter();
		            intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		            intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		            intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		            intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		            return intentFilter;
		        }
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Leaving the screen drops the scan, the found-device latch and any live connection, so the
	 * user must press connect again after returning.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		scanLeDevice(false);  
		finddevice=false;
		 if(mconnecting==true)
		 {
			 if(mBluetoothLeService!=null)
			 {
				 mBluetoothLeService.disconnect();
			 }
			 mconnecting=false;
		 }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mBluetoothAdapter==null)//onCreate finished before it bound and registered
		{
			return;
		}
		scanLeDevice(false);
		finddevice=false;
		if(mconnecting==true)
		 {
			 if(mBluetoothLeService!=null)
			 {
				 mBluetoothLeService.disconnect();
			 }
			 mconnecting=false;
		 }
		 // Nulling the receiver after unregistering guards against a repeat call here.
		 if(mGattUpdateReceiver!=null)
		 {
			 this.unregisterReceiver(mGattUpdateReceiver);
			 mGattUpdateReceiver=null;
		 }
		 unbindService(mServiceConnection);
	}
		/**
		 * Returns 1 only for a 62-byte record whose bytes 5 and 6 are 0xe0 and 0xff, whose byte 13
		 * equals dev_bid, and whose bytes 11 and 12 equal values derived from bytes 20 and 19.
		 * Otherwise it returns 0.
		 */
		public int dv_type(byte[] scanRecord)//判断设备类型
		{
			int type=0;
			if(scanRecord.length ==62)
			{
				// Adds one, XORs the constant, then narrows to a byte. For example, a byte of 0x10
				// gives 0x11 ^ 0x11 = 0x00, and 0xff (-1) wraps to 0 and gives 0x11.
				byte dv_table1= (byte) ((scanRecord[20]+1) ^0x11);
				String tmpdv1=String.format("%02x",dv_table1);
				
				byte dv_table2=(byte) ((scanRecord[19]+1)^0x22);
				String tmpdv2=String.format("%02x",dv_table2);
				
				byte dv_table3=scanRecord[52];
				byte dv_table4=scanRecord[53];
				if(dv_table3==(byte) 0xff && dv_table4==(byte) 0xff)
				{
				}
				dv_table3=scanRecord[54];
				dv_table4=scanRecord[55];
				if(dv_table3==(byte) 0xff && dv_table4==(byte) 0xff)
				{
				}
				if(scanRecord[5]==(byte)0xe0 && scanRecord[6]==(byte)0xff && scanRecord[11]==dv_table1 && scanRecord[12] ==dv_table2 && dev_bid==scanRecord[13])
				{
					type=1;
				}
			}
			return type;
		}
	//将响应数据保持到界面数据区
		private void displayData(String data)
		{
			if(data!=null)
			{
				// ISO-8859-1 maps each character below 256 to the byte of the same value, so the
				// extra string comes back as raw bytes.
				byte[] readbuf=data.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
				// Only replies framed as 0x0b, 0xf8 are decoded; any other frame leaves the fields
				// unchanged.
				if(readbuf[0]==(byte)0x0b)
				{
					if(readbuf[1]==(byte)0xf8)//返回对应参数
					{
						// Multi-byte fields are little-endian: bytes 0x34 then 0x12 give 0x1234 =
						// 4660.
						int tmptime1=(readbuf[2]&0xff)|((readbuf[3]&0xff)<<8);//时间年
						int tmptime2=(readbuf[4]&0xff);
						int tmptime3=(readbuf[5]&0xff);
						int tmptime4=(readbuf[6]&0xff);
						int tmptime5=(readbuf[7]&0xff);
						int tmptime6=(readbuf[8]&0xff);
						TextView tmptext=(TextView)findViewById(R.id.timeEditText);
						tmptext.setText(tmptime1+"-"+tmptime2+"-"+tmptime3+" "+tmptime5+":"+tmptime4+":"+tmptime6);
						// The region is four bytes at 9 to 12, assembled low byte first. Byte 13
						// is skipped, so period is read from byte 14.
						int tmpregionid=(readbuf[9]&0xff)|((readbuf[10]&0xff)<<8)|((readbuf[11]&0xff)<<16)|((readbuf[12]&0xff)<<24);
						TextView tmptext1=(TextView) findViewById(R.id.regionEditText);
						tmptext1.setText(String.valueOf(tmpregionid));
						int period=readbuf[14]&0xff;
						TextView tmptext2=(TextView)findViewById(R.id.periodEditText);
						tmptext2.setText(String.valueOf(period));
						int building=readbuf[15]&0xff;
						TextView tmptext3=(TextView) findViewById(R.id.buidingEditText);
						tmptext3.setText(String.valueOf(building));
						int unit=(readbuf[16]&0xff)|((readbuf[17]&0xff)<<8);
						TextView tmptext4=(TextView) findViewById(R.id.unitEditText);
						tmptext4.setText(String.valueOf(unit));
						int subaddr=readbuf[18]&0xff;
						TextView tmptext5=(TextView)findViewById(R.id.subaddrEditText);
						tmptext5.setText(String.valueOf(subaddr));
					}		
				}				
			}
		}
		// digests the whole array; start and len are not used
		public static byte[] getMD5(byte data[], int start, int len) {
			  MessageDigest digest = null;
			  byte defaultBytes[] = null;
			  try {
			   // Returns null if MD5 is unavailable, so callers must handle a null result.
			   digest = MessageDigest.getInstance("MD5");
			   digest.update(data);
			  } catch (NoSuchAlgorithmException ex) 
			  {
				ex.printStackTrace();
				
				return defaultBytes;
			  }
			  return digest.digest();
			 }
		@Override
		public void onClick(View v) {
			// Views are compared by identity against the three buttons wired in onCreate.
			if(v==btnget)
			{
				if(mconnecting==true)
				{
					
					// Builds an 8-byte request: the 0x0b, 0xf8 head, four fixed bytes, an XOR
					// checksum and the 0x0f tail.
					int  nTmpOffset = 0;
					int dePacketLen = 64;
					byte dePacket[] = new byte[dePacketLen];
					
					dePacket[nTmpOffset++] = 0x0b;//head
					dePacket[nTmpOffset++] = (byte)0xf8;
				    dePacket[nTmpOffset++] = 0;
				    dePacket[nTmpOffset++] = 0x01;
				    dePacket[nTmpOffset++] = 0x02;
				    dePacket[nTmpOffset++] = 0x03;
				    
				    
				    // The checksum XORs bytes 0 to 5, which is everything before its own slot.
				    byte check = dePacket[0];
				    for(int i=1; i < 6; i++) {
				    	check = (byte) (dePacket[i]^check);
				    }
				    dePacket[nTmpOffset++] = check;
				    dePacket[nTmpOffset++] =(byte) 0x0f;				    					
					// Only nTmpOffset bytes (8) are passed, not the whole 64-byte buffer.
					mBluetoothLeService.writedata(dePacket,nTmpOffset);
				}
				else
				{
					new AlertDialog.Builder(this).setTitle("系统提示").setMessage("连接失败!!!").setPositiveButton("确定", null).show();
				}
			}
			else if(v==btnSet)
			{
				if(mconnecting==true)
				{
					
					int  nTmpOffset = 0;
					int dePacketLen = 64;
					byte dePacket[] = new byte[dePacketLen];
					Arrays.fill(dePacket,(byte)0x00);
					dePacket[nTmpOffset++] = 0x09;//head
					dePacket[nTmpOffset++] = (byte)0xf8;
					// Calendar.MONTH counts from zero, hence the +1 below; the year goes out low
					// byte first.
					Calendar ca = Calendar.getInstance();
					int ntime1 =  ca.get(Calendar.YEAR);
					dePacket[nTmpOffset++] = (byte) (ntime1&0xff);
					dePacket[nTmpOffset++] = (byte) (ntime1>>8);
					int ntime2 = ca.get(Calendar.MONTH) + 1;
					dePacket[nTmpOffset++] = (byte) (ntime2);
					int ntime3 = ca.get(Calendar.DAY_OF_MONTH);
					dePacket[nTmpOffset++] = (byte) (ntime3);
					int ntime4 = ca.get(Calendar.HOUR_OF_DAY);
					dePacket[nTmpOffset++] = (byte) (ntime4);
					int ntime5 = ca.get(Calendar.MINUTE);
					dePacket[nTmpOffset++] = (byte) (ntime5);
					int ntime6 = ca.get(Calendar.SECOND);
					dePacket[nTmpOffset++] = (byte) (ntime6);
					System.out.println("bluttooth,set] "+ntime1+","+ntime2+","+ntime3+" "+ntime4+":"+ntime5+":"+ntime6);
					// Any field that fails to parse shows an error and returns before anything is
					// written; the partly filled local packet is simply dropped.
					try {
					TextView tmptext=(TextView)findViewById(R.id.regionEditText);
					int tmpregionid=Integer.parseInt(tmptext.getText().toString());
					dePacket[nTmpOffset++] = (byte) (tmpregionid&0xff);
					dePacket[nTmpOffset++] = (byte) ((tmpregionid>>8)&0xff);
					dePacket[nTmpOffset++] = (byte) ((tmpregionid>>16)&0xff);
					dePacket[nTmpOffset++] = (byte) ((tmpregionid>>24)&0xff);
					
					TextView tmptext1=(TextView)findViewById(R.id.periodEditText);
					int period=Integer.parseInt(tmptext1.getText().toString());
					// A narrowing cast keeps only the low 8 bits, so 300 is sent as 0x2C (44).
					// Unit keeps its low 16 bits.
					dePacket[nTmpOffset++] = (byte) period;
					
					TextView tmptext2=(TextView)findViewById(R.id.buidingEditText);
					int building=Integer.parseInt(tmptext2.getText().toString());
					dePacket[nTmpOffset++] = (byte) building;
					
					TextView tmptext3=(TextView)findViewById(R.id.unitEditText);
					int unit=Integer.parseInt(tmptext3.getText().toString());
					dePacket[nTmpOffset++] = (byte) (unit&0xff);
					dePacket[nTmpOffset++] = (byte) ((unit>>8)&0xff);
					} catch (NumberFormatException e) {//an empty or non-numeric field
						new AlertDialog.Builder(this).setTitle("系统提示").setMessage("参数错误!!!").setPositiveButton("确定", null).show();
						return;
					}
					// At this point nTmpOffset is 19: head 2, time 7, region 4, period 1, building
					// 1, unit 2, and two 0x01 bytes.
					dePacket[nTmpOffset++] = (byte) (0x01);
					dePacket[nTmpOffset++] = (byte) (0x01);
					byte []tmpbuf=new byte[64];
					// Copies packet bytes 2 to 18 (17 bytes, without the head) to the start of
					// tmpbuf, so the salt below begins at index 17.
					for(int i=2;i<nTmpOffset;i++)//进行md5校验
					{
						tmpbuf[i-2]=dePacket[i];
					}
					// 8-byte salt appended after the packet data (placeholder value)
					int nMd5Offset=nTmpOffset-2;
					tmpbuf[nMd5Offset++]=0x00;	
					tmpbuf[nMd5Offset++]=0x00;
					tmpbuf[nMd5Offset++]=0x00;
					tmpbuf[nMd5Offset++]=0x00;
					tmpbuf[nMd5Offset++]=0x00;
					tmpbuf[nMd5Offset++]=0x00;
					tmpbuf[nMd5Offset++]=0x00;
					tmpbuf[nMd5Offset++]=0x00;
					MD5 md5=new MD5();
					byte []md5obuf=new byte[64];
					Arrays.fill(md5obuf,(byte)0x00);
					//md5 运算，结果保存到 md5obuf里面
					md5.getMD5ofByte(tmpbuf, 33, md5obuf);
					// The first 16 bytes of md5obuf are placed right after the data at offset 19,
					// moving nTmpOffset to 35.
					System.arraycopy(md5obuf, 0, dePacket, nTmpOffset, 16);
					nTmpOffset=nTmpOffset+16;
						
					// XORs every byte from 0 to 34, including the digest, and stores the result at
					// 35. The tail makes 37 bytes in all.
					byte check = dePacket[0];
					for(int i=1; i < nTmpOffset; i++) {
					    check = (byte) (dePacket[i]^check);
					 }
					dePacket[nTmpOffset++] = check;
					dePacket[nTmpOffset++] =(byte) 0x0f;
					mBluetoothLeService.writedata(dePacket,nTmpOffset);					
					System.out.println("---------{{"+"offset="+nTmpOffset);
					// Prints the frame as unpadded hex, so 0x0f appears as "f".
					for(int i=0;i<nTmpOffset;i++)
					{
						int nValue=dePacket[i]&0x00ff;
						System.out.print(Integer.toHexString(nValue)+" ");
					}
					System.out.println("}}---------");
				}
				else
				{
					new AlertDialog.Builder(this).setTitle("系统提示").setMessage("连接失败!!!").setPositiveButton("确定", null).show();
				}
			
			}
			else if(v==btnconnect)
			{
				// Clears any previous match and connection so the new scan can latch onto a device
				// again.
				finddevice=false;
				if(mconnecting==true)
				 {
					 if(mBluetoothLeService!=null)
					 {
						 mBluetoothLeService.disconnect();
					 }
					 mconnecting=false;
				 }
				connectstatustext.setText("scan");
				scanLeDevice(true);
			}
			
		}
}

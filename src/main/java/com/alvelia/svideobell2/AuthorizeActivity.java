/*
 * Generates door codes and opens a door lock over Bluetooth LE for one device, chosen by index
 * from MainActivity.ms_arrDevice. onCreate reads the device type and index from the launching
 * intent. If a BLE adapter exists and is on, it starts a three-second scan: the scan callback
 * keeps the strongest matching advertiser, and when the scan timer fires, the bound
 * BluetoothLeService connects to it. Connect and disconnect broadcasts set m_bConnecting and,
 * through myHandler, enable the unlock button. A tap on that button waits two seconds, then
 * openlock builds and writes a signed command frame, while the code and monitor buttons call into
 * the netstream layer.
 */
package com.alvelia.svideobell2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvelia.bluetooth.BluetoothLeService;
import com.alvelia.bluetooth.MD5;
import com.alvelia.netcalllive.netstream;
import com.alvelia.paramter.netdevicestruct;

import java.util.Arrays;

public class AuthorizeActivity extends Activity {
    private static final String TAG = "JNILOG";
	
    private static final int REQUEST_CODE_OPEN_BLUETOOTH = 10;
	
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;
    /**
     * Address of the best matching lock from the latest scan. Empty means none was found, and both
     * the scan timer and onResume then skip connecting.
     */
    private String m_strBluetoothAddress = "";
    private String m_strBluetoothName = "";
	/**
	 * Set by ACTION_GATT_CONNECTED and cleared by the disconnect broadcast, onPause or onDestroy.
	 * openlock refuses to send a frame unless it is true.
	 */
	private boolean m_bConnecting = false;
	/**
	 * True only when checkBluetooth found the adapter already enabled, or when the user later
	 * accepts the enable request. The pause and destroy paths touch scanning and the connection
	 * only when it is set.
	 */
	private boolean m_bSupportBluetooth = false;
    private Handler mHandler = null;
	/**
	 * The byte that dv_type requires at offset 13 of a scan record before it accepts the
	 * advertiser.
	 */
	private byte m_bytDevBID = (byte)0x88;
	private ImageButton m_btn_back= null;
	private ImageButton m_icon_online = null;

	private Button m_btn_gen = null;
	private Button m_btn_copy_code = null;
	private Button m_btn_unlock_byonekey = null;
	private Button m_btn_gen_qrcode = null;
	private Button m_btn_monitor = null;
	private Button m_btn_call_center = null;
	
	private EditText m_edit_code = null;
	private TextView m_txt_online = null;
	
	/**
	 * Index into MainActivity.ms_arrDevice, taken from the intent. It is -1 when absent, and every
	 * device action checks for a negative value before indexing.
	 */
	private int m_nDevIndex = -1;
	
	/**
	 * Signal strength of the chosen lock so far. It starts at -200, so abs gives 200 and any real
	 * reading such as -70 (abs 70) replaces it on the first match.
	 */
	int curnRSSI = -200;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_authorize); 
		mHandler = new Handler();
		findView();
		setListener();
		showHide();
		
		curnRSSI = -200;
		// checkBluetooth also binds the service and registers the receiver whenever an adapter
		// exists, but it returns true only if Bluetooth is already on.
		m_bSupportBluetooth = checkBluetooth();
        Log.i(TAG, "onCreate, m_bSupportBluetooth=" + m_bSupportBluetooth);
        if(m_bSupportBluetooth){
			scanLeDevice(true);
			// The unlock button gets its listener only here or on a connect notice in myHandler,
			// so it does nothing while Bluetooth is unsupported or off.
			m_btn_unlock_byonekey.setOnClickListener(btnClickListener);
		}
	}
	
	private void findView()
	{
		m_btn_back = (ImageButton) this.findViewById(R.id.btn_back);
		m_btn_gen = (Button) this.findViewById(R.id.btn_gen);
		m_btn_copy_code = (Button) this.findViewById(R.id.btn_copy_code);
		m_btn_unlock_byonekey = (Button) this.findViewById(R.id.btn_unlock_byonekey);
		m_btn_gen_qrcode = (Button) this.findViewById(R.id.btn_gen_qrcode);
		m_btn_monitor = (Button) this.findViewById(R.id.btn_monitor);
		m_btn_call_center = (Button) this.findViewById(R.id.btn_call_center);

		m_edit_code = (EditText) this.findViewById(R.id.edit_code);
		
		m_icon_online = (ImageButton)this.findViewById(R.id.icon_online);
		m_txt_online = (TextView)this.findViewById(R.id.txt_online);

	}

	private void setListener(){
		m_btn_back.setOnClickListener(btnClickListener);
		m_btn_gen.setOnClickListener(btnClickListener);
		m_btn_copy_code.setOnClickListener(btnClickListener);
		m_btn_gen_qrcode.setOnClickListener(btnClickListener);
		m_btn_monitor.setOnClickListener(btnClickListener);
		m_btn_call_center.setOnClickListener(btnClickListener);
	}

	private void showHide(){
		Intent intent = this.getIntent();
		// An intent without a device type yields 0, which keeps every view visible unless 0
		// happens to equal DTYPE_GUARD.
		int nDeviceType = intent.getIntExtra(Constant.INTENT_AUTH_DEVICETYPE, 0);
		m_nDevIndex = intent.getIntExtra(Constant.INTENT_AUTH_DEVICEINDEX, -1);
		
		// Guard devices have no call centre, online indicator or monitor, so these views are
		// removed from the layout rather than merely hidden.
		if(nDeviceType == netdevicestruct.DTYPE_GUARD)
		{
			m_btn_call_center.setVisibility(View.GONE);
			m_icon_online.setVisibility(View.GONE);
			m_txt_online.setVisibility(View.GONE);
			m_btn_monitor.setVisibility(View.GONE);
		}
	}
	
    public static void copyText(Context mContext, CharSequence text) {
        // 复制内容到剪贴板
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager c = (ClipboardManager) mContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("clip_text", text);
            c.setPrimaryClip(clip);
            System.out.println("copyText, >11, " + text);
        } else {
            android.text.ClipboardManager c = (android.text.ClipboardManager) mContext
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            c.setText(text);
            System.out.println("copyText, " + text);
        }
    }

    // 读取剪贴板内容并以 Toast 显示
    private void toastClipboardText() {
        // Every clip item is coerced to text and concatenated. When the clipboard is empty or
        // holds only empty text, no toast is shown.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String resultString = "";
            if (clipBoard.hasPrimaryClip()) {
                ClipData clipData = clipBoard.getPrimaryClip();
                int count = clipData.getItemCount();
                for (int i = 0; i < count; i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    CharSequence str = item.coerceToText(this);
                    resultString += str;
                }
                System.out.println("toastClipboardText, >11, has, " + resultString);
            }
            if (resultString.length() != 0) {
                Toast.makeText(this, resultString, Toast.LENGTH_SHORT).show();
            }
        } else {
            android.text.ClipboardManager c = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String resultString = c.getText().toString();
            if (resultString.length() != 0) {
                Toast.makeText(this, resultString, Toast.LENGTH_SHORT).show();
            }
        }
    }
	
	private View.OnClickListener btnClickListener = new View.OnClickListener() 
	{

		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.btn_back:
					finish();
					break;
				
				case R.id.btn_gen:
				{
					if(m_nDevIndex < 0)
					{
						String str = AuthorizeActivity.this.getResources().getString(R.string.str_invalid_dev_index);
						Alert.showToast(AuthorizeActivity.this, str);
					}else
					{
						// The 64-byte buffer and the one-element length array are out-parameters
						// filled by the native key call. Zeroing the buffer keeps unused bytes at
						// zero.
						byte[] arrByts = new byte[64];
			            int[] nLen = new int[1];
			            
			            Arrays.fill(arrByts, (byte) 0);
			            
			            netdevicestruct objDev = MainActivity.ms_arrDevice[m_nDevIndex];
						int nRet = netstream.netstreamclientgetopendoorkey(
								MainActivity.ms_strRegisterName
								, objDev, arrByts, nLen);
						
						// A negative result is reported as a failed key fetch. Other values are
						// compared against account status codes, and any status other than the
						// three handled here shows nothing.
						if(nRet < 0)
						{
							String str = AuthorizeActivity.this.getResources().getString(R.string.str_fail_get_key);
							Alert.showToast(AuthorizeActivity.this, str);
						}else
						if(nRet == Constant.ERR_ACCOUNT_OK)
						{
							// The first four bytes are read little-endian. For example, 0x39 0x30
							// 0x00 0x00 gives 12345, shown as 00012345 and then copied to the
							// clipboard.
							int nValue = (arrByts[0] & 0xFF) | ((arrByts[1] & 0xFF) << 8) 
										| ((arrByts[2] & 0xFF) << 16) | ((arrByts[3] & 0xFF) << 24);
							String str = String.format("%08d", nValue); 
							m_edit_code.setText(str);
							
				            copyText(AuthorizeActivity.this, m_edit_code.getText());
						}else if(nRet == Constant.ERR_ACCOUNT_NO_AUTH)
						{
							String str = AuthorizeActivity.this.getResources().getString(R.string.str_fail_no_auth);
							Alert.showToast(AuthorizeActivity.this, str);
						}else if(nRet == Constant.ERR_ACCOUNT_NO_EXIST)
						{
							String str = AuthorizeActivity.this.getResources().getString(R.string.str_fail_no_exist);
							Alert.showToast(AuthorizeActivity.this, str);
						}
					}
					break;
				}
				
				case R.id.btn_copy_code:
				{
		            copyText(AuthorizeActivity.this, m_edit_code.getText());
					break;
				}
				
				case R.id.btn_unlock_byonekey:
				{
					// The unlock runs through myHandler after a two-second delay instead of inside
					// the click, so each tap queues one more openlock call.
					Message msg = new Message();	
					msg.what = WHAT_BLUETOOTH_OPENLOCK;
					msg.arg1 = 0;	
					myHandler.sendMessageDelayed(msg, 2000);
					break;
				}
				
				case R.id.btn_monitor:
				{
					if(m_nDevIndex < 0)
					{
						String str = AuthorizeActivity.this.getResources().getString(R.string.str_invalid_dev_index);
						Alert.showToast(AuthorizeActivity.this, str);
					}else
					{
			            netdevicestruct objDev = MainActivity.ms_arrDevice[m_nDevIndex];
			            int nRet = netstream.netstreamclientopenmonitor(objDev);
			            // Any nonzero result counts as failure. Only a zero result opens
			            // CallActivity in monitor mode for this device index.
			            if(nRet != 0)
						{
							String str = AuthorizeActivity.this.getResources().getString(R.string.str_monitor_fail);
							Alert.showToast(AuthorizeActivity.this, str);
						}else
						{
							Log.i(TAG, "btn_monitor, netstreamclientopenmonitor(.)=" + nRet);
							callinpushactivity();
						}
					}
					break;
				}
				
				default:
					break;	
			}
		}
	};
    
    private static final int WHAT_BLUETOOTH_OPENLOCK = 1;
    private static final int WHAT_BLUETOOTH_CONNECT_TO_DEV = 2;

    // 用户收到MESSAGE消息后，进行相关操作；
    // 是一个消息接收处理器，用于实现接收其他线程发来的消息“MESSAGE”，并进行下一步处理：即对接收到的MESSAGE对象进行具体的业务处理。
    Handler myHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			switch(msg.what)
        	{
        	  	case WHAT_BLUETOOTH_OPENLOCK: {
        	  		openlock();
					break;
				}
				case WHAT_BLUETOOTH_CONNECT_TO_DEV: {
					// arg1 of 1 means connected: the listener is set again, which is harmless if
					// it is already present, and a toast confirms. Otherwise an offline toast
					// shows, but the listener stays in place.
					if(msg.arg1 == 1)
					{
						m_btn_unlock_byonekey.setOnClickListener(btnClickListener);
						Alert.showToast(AuthorizeActivity.this,
								AuthorizeActivity.this.getResources().getString(R.string.str_bluetooth_enabled));
					}else
					{
						Alert.showToast(AuthorizeActivity.this,
								AuthorizeActivity.this.getResources().getString(R.string.str_offline));
					}
        	  		break;
        	  	}
				default:
				{
					break;
				}
        	}
            super.handleMessage(msg);
        }
	};
	
	/**
	 * Sends the unlock frame only when the index is valid, the device is a guard or intercom, a
	 * GATT connection is up and the service is bound. Each failed condition shows its own toast.
	 */
	private void openlock() {
		String str = null;
		if(m_nDevIndex < 0)
		{
			str = this.getResources().getString(R.string.str_invalid_dev_index);
			Alert.showToast(this, str);
		}else
		{
			// 开锁操作
			netdevicestruct objDev = MainActivity.ms_arrDevice[m_nDevIndex];
			Log.i(TAG, "btn_unlock_byonekey click, devicetype=" + objDev.devicetype
			+ ", m_bConnecting=" + m_bConnecting);
			if(objDev.devicetype != netdevicestruct.DTYPE_GUARD
			&& objDev.devicetype != netdevicestruct.DTYPE_INTERCOM)
			{
				str = this.getResources().getString(R.string.str_no_this_devicetype);
				Alert.showToast(this, str);
			}else
			if( !m_bConnecting || mBluetoothLeService == null)
			{
				str = this.getResources().getString(R.string.str_device_not_online);
				Alert.showToast(this, str);
			}else{
				// The frame is a two-byte header, seven time bytes, four region bytes, period,
				// building, two unit bytes, floor, room, a 16-byte digest, an XOR byte and a 0x0F
				// trailer, giving 37 bytes.
				int offset = 0;
				byte[] writebuf = new byte[64];
				int i, nValue;
				Arrays.fill(writebuf, (byte) 0);
			
				// 写入命令头：0x09, 0xF8
				writebuf[offset++] = 0x09;
				writebuf[offset++] = (byte) 0xF8;
			
				// 写入：当前时间 
				int[] nLen = new int[1]; 
				byte[] timebuf = new byte[64];
				
				int nRet = netstream.netstreamclientgetsynctime(timebuf, nLen);
				// If the native time fetch fails, the seven time bytes stay zero, but offset still
				// advances so every later field keeps its position.
				if(nRet == 0)
				{
					System.arraycopy(timebuf, 0, writebuf, offset, 7);
	            }
			
				offset += 7;
			
				//REG:4个字节：REGIONID
				int regionid = objDev.regionid;
				// The region id is written little-endian. For example, 0x01020304 becomes 04 03 02
				// 01 at offsets 9 to 12.
				writebuf[offset++] = (byte) (( regionid) & 0xFF);
				writebuf[offset++] = (byte) (( regionid >> 8) & 0xFF);
				writebuf[offset++] = (byte) (( regionid >> 16) & 0xFF);
				writebuf[offset++] = (byte) (( regionid >> 24) & 0xFF);
			
				//group
				writebuf[offset++] = (byte) objDev.period;
				writebuf[offset++] = (byte) objDev.building;
				int unit = objDev.unit;
				writebuf[offset++] = (byte) (( unit) & 0xFF);
				writebuf[offset++] = (byte) (( unit >> 8) & 0xFF);
				writebuf[offset++] = (byte) objDev.floor;
				//device
				writebuf[offset++] = (byte) objDev.room;
				
				// PWD：密码（取第 2 字节起至当前位置的数据加盐后的 MD5 值）
				byte[] md5buf = new byte[64];
	        	// offset is 19 here, so bytes 2 to 18, the 17 bytes after the header, are copied
	        	// to the start of md5buf.
	        	for (i=2; i<offset; i++) {
	        		md5buf[i-2] = writebuf[i];
	        	}
	        	// md5 加盐（盐值为占位值）
	        	nValue = offset - 2;
	        	md5buf[nValue++] = (byte) 'P';
	        	md5buf[nValue++] = (byte) 'L';
	        	md5buf[nValue++] = (byte) 'A';
	        	md5buf[nValue++] = (byte) 'C';
	        	md5buf[nValue++] = (byte) 'E';
	        	md5buf[nValue++] = (byte) 'H';
	        	md5buf[nValue++] = (byte) 'D';
	        	md5buf[nValue++] = (byte) 'R';
	        	// 
	           	MD5 md5 = new MD5();
	        	byte[] outbuf = new byte[64];
	        	
	        	Arrays.fill(outbuf, (byte) 0);
		        md5.getMD5ofByte(md5buf, nValue, outbuf);
	        	// Only the first 16 bytes of outbuf, the MD5 digest, are placed in the frame at
	        	// offsets 19 to 34.
	        	System.arraycopy(outbuf, 0, writebuf, offset, 16);
				offset += 16;
			
				// The check byte is the XOR of all 35 bytes from the header through the digest,
				// and the receiver can recompute it the same way.
				byte crcvalue = writebuf[0];
				for(i=1; i<offset; i++)
				{
					crcvalue ^= writebuf[i];
				}
				writebuf[offset++] = crcvalue;
				writebuf[offset++] = 0x0F;
			
				// offset is 37 at this point, so exactly the frame bytes are written and the rest
				// of the 64-byte buffer is not sent.
				mBluetoothLeService.writedata(writebuf, offset);
				System.out.println("---------{{offset="+offset);
				// Prints the sent frame as hex without zero padding, so a byte such as 0x09
				// appears as 9.
				for (i=0; i<offset; i++) {
					nValue = (writebuf[i] & 0xFF);
					System.out.print(Integer.toHexString(nValue)+" ");
				}
				System.out.println("}}---------");
			}
	  	}
	}
    
    /**
     * Starts CallActivity by name in this package with the monitor origin and the device index.
     * NEW_TASK with CLEAR_TOP reuses an instance already on the stack. The method always returns
     * 0.
     */
    protected int callinpushactivity(){
		Intent intent = new Intent();
		String strPackagename = getPackageName();
		// 要跳转的activity
		String strActivity = String.format("%s.CallActivity", strPackagename);
		intent.setClassName(getApplicationContext(), strActivity);
		intent.putExtra(Constant.INTENT_CALL_FROM, Constant.INTENT_CALL_FROM_call_by_monitor);
		intent.putExtra(Constant.INTENT_CALL_FROM_DEV_INDEX, m_nDevIndex);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		
		return 0;
	}
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("onActivityResult, requestCode=" + requestCode + ",resultCode=" + resultCode + ",data=" + data);
		if (requestCode == REQUEST_CODE_OPEN_BLUETOOTH) {
			System.out.println("requestCode == REQUEST_CODE_OPEN_BLUETOOTH, resultCode=" + resultCode);
			// Accepting the request marks Bluetooth as usable and starts a scan, and the unlock
			// listener then arrives with the connect broadcast. Cancelling leaves the grey offline
			// indicator.
			if (resultCode == Activity.RESULT_OK) {
				m_bSupportBluetooth = true;
				scanLeDevice(true);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				m_txt_online.setTextColor(Color.GRAY);
				m_icon_online.setBackgroundResource(R.drawable.icon_online0);
			}
		}
	}
	
	/**
	 * Returns true only when BLE is supported and an adapter exists and is already enabled. The
	 * indicator is set to grey first and changes only through later code paths.
	 */
	private boolean checkBluetooth() {
		boolean enabled = false;
		
		m_txt_online.setTextColor(Color.GRAY);
		m_icon_online.setBackgroundResource(R.drawable.icon_online0);
		
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			String str = this.getResources().getString(R.string.str_no_bluetooth);
			Alert.showToast(this, str);
		} else {
			// Initializes Bluetooth adapter.
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			// Checks if Bluetooth is supported on the device.
			if (mBluetoothAdapter == null) {
				String str = this.getResources().getString(R.string.str_no_bluetooth);
				Alert.showToast(this, str);
			}else {
				// 启动蓝牙Service
				Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
				bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
				
				registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
				// 提示用户打开蓝牙
				if (mBluetoothAdapter.isEnabled()) {
					enabled= true;
					
				} else {
					// 如果蓝牙未打开
					Intent mIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The user's answer comes back in onActivityResult under
					// REQUEST_CODE_OPEN_BLUETOOTH.
					startActivityForResult(mIntent, REQUEST_CODE_OPEN_BLUETOOTH);
				}
			}
		}
		return enabled;
	}
	
    /**
     * Returns 1 for a 62-byte record whose bytes 5 and 6 are 0xE0 and 0xFF, whose bytes 11 and 12
     * match the values derived below, and whose byte 13 equals m_bytDevBID. Otherwise it returns
     * 0, and any other record length returns 0 without inspection.
     */
    public int dv_type(byte[] scanRecord){
    	int i = 0;
    	if(scanRecord.length == 62)
		{
		    //MANU:2个字节：厂商
		    byte constV2 = (byte) (scanRecord[20] + 1);
		    constV2 ^= 0x11;
		    
			String strConstV2 = String.format("%02x", constV2);
			
			// Derived the same way from byte 19 with mask 0x22, and compared against byte 12.
			byte constV1 = (byte) (scanRecord[19] + 1);
			constV1 ^= 0x22;
			String strConstV1 = String.format("%02x", constV1);

		    if (scanRecord[52] == (byte) 0xFF
			&& scanRecord[53] == (byte) 0xFF){
		    }
		    
		    if (scanRecord[54] == (byte) 0xFF
			&& scanRecord[55] == (byte) 0xFF){
		    }
			
		    //ADV:1个字节，0xE0，后跟 0xFF
			byte advtype = scanRecord[5];
			if (advtype != (byte) 0xE0 || scanRecord[6] != (byte) 0xFF)
			{
			    return i;
			}

		    //ASSET: 4个字节
			boolean bFound = true;
			// Both sides are formatted as two-digit hex of a byte, with negatives rendered as ff
			// and so on, so the string comparison matches plain byte equality.
			if( strConstV2.compareTo( String.format("%02x",scanRecord[11] )) !=0 ||
			strConstV1.compareTo( String.format("%02x",scanRecord[12] )) !=0 ){
				bFound = false;
			}
		    
			if( m_bytDevBID != scanRecord[13] ){
				bFound = false;
			}
			
			
			if(bFound){
				i = 1;
			}
        }
    	
    	return i;
    }
	
	/**
	 * 扫描BLE设备
	 * 
	 * 注意mLeScanCallback，扫描结果将在里面处理
	 * 
	 * 参数：是否开始扫描
	 */
	private void scanLeDevice(final boolean enable) {
		// Starting a scan posts a stop three seconds later on mHandler. When that stop runs, the
		// service connects to whatever address the callback picked, if any.
		if (enable) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					
					// Connects only when the service is bound and a matching advertiser was
					// recorded, so a scan that finds nothing leaves the device offline.
					if(mBluetoothLeService != null &&  m_strBluetoothAddress != null && m_strBluetoothAddress.isEmpty()==false){
						Log.i(TAG,  "connect  nRSSI=" + curnRSSI + ", m_strBluetoothName="
							+ m_strBluetoothName + ", m_strDeviceAddress=" + m_strBluetoothAddress);
						mBluetoothLeService.connect(m_strBluetoothAddress);
					}
					
					Log.i(TAG, "stopLeScan(" + (enable) + "), mLeScanCallback="
							+ mLeScanCallback);

					invalidateOptionsMenu();
				}
			}, 3000);

			Log.i(TAG, "scanLeDevice(" + (enable) + "), mLeScanCallback="
					+ mLeScanCallback);
			mBluetoothAdapter.startLeScan(mLeScanCallback);

		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}

		invalidateOptionsMenu();
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			
			final int nRSSI = rssi;
			// Filtering and selection are posted to the UI thread, so curnRSSI and the chosen
			// address and name are updated only there.
			AuthorizeActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					// 记录信号最强的匹配设备的地址和名称
					int ndvtype = dv_type(scanRecord);
					if( ndvtype == 1 )
					{	
						device.getUuids();
						Log.i(TAG,  "scan  nRSSI=" + nRSSI + ", m_strBluetoothName="
								+ device.getName() + ", m_strDeviceAddress=" + device.getAddress());
						// A smaller absolute value means a stronger signal, so -60 replaces -75. A
						// tie keeps the advertiser seen first.
						if(Math.abs(curnRSSI) > Math.abs(nRSSI)){
							curnRSSI = nRSSI;	
							m_strBluetoothAddress = device.getAddress();
							m_strBluetoothName = device.getName();
							Log.i(TAG,  "nRSSI=" + nRSSI + ", m_strBluetoothName="
									+ m_strBluetoothName + ", m_strDeviceAddress=" + m_strBluetoothAddress);
						}
					}
				}
			});
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// If initialize fails, the activity closes, so openlock never runs without a working
			// service.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			if (!mBluetoothLeService.initialize())
			{
				Log.i(TAG, "mBluetoothLeService.initialize() fail");
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the field makes openlock, the scan timer and onResume skip any service call
			// until it is bound again.
			mBluetoothLeService = null;
		}
	};
		
	// 接收bluetooth Receiver 返回的数据。
	private BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				// The connected state is recorded immediately, and the UI update goes through
				// myHandler as a message with arg1 set to 1.
				m_bConnecting = true;
				System.out.println("onReceive, m_bConnecting true");
				Message msg = new Message();
		    	msg.what = WHAT_BLUETOOTH_CONNECT_TO_DEV;
		    	msg.arg1 = 1;	
		    	myHandler.sendMessage(msg);
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				m_bConnecting = false;
				System.out.println("onReceive, m_bConnecting false");
				Message msg = new Message();
		    	msg.what = WHAT_BLUETOOTH_CONNECT_TO_DEV;
		    	msg.arg1 = 0;	
		    	myHandler.sendMessage(msg);
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				
			} else if (BluetoothLeService.ACTION_UUID.equals(action)) {
			}
		}
	};
	
	/**
	 * Registers five actions, but only the connect and disconnect actions change any state in
	 * mGattUpdateReceiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(BluetoothLeService.ACTION_UUID);
		return intentFilter;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// onPause dropped the connection to the lock found before; it is made again here.
		if(m_bSupportBluetooth && !m_bConnecting && mBluetoothLeService != null && !m_strBluetoothAddress.isEmpty()){
			mBluetoothLeService.connect(m_strBluetoothAddress);
		}
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Stops scanning and drops an open connection, clearing m_bConnecting so that onResume's
		// condition allows a reconnect.
		if(m_bSupportBluetooth){
			scanLeDevice(false);
			if (m_bConnecting) {
				if (mBluetoothLeService != null) {
					mBluetoothLeService.disconnect();
				}
				m_bConnecting = false;
			}
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Runs the same scan and connection teardown as onPause in case the activity is destroyed
		// while still connected.
		if(m_bSupportBluetooth){
			scanLeDevice(false);
			if (m_bConnecting) {
				if (mBluetoothLeService != null) {
					mBluetoothLeService.disconnect();
				}
				m_bConnecting = false;
			}
		}
		// checkBluetooth binds and registers whenever it finds an adapter, even with Bluetooth off.
		if (mBluetoothAdapter != null && mGattUpdateReceiver != null) {
			unbindService(mServiceConnection);
			unregisterReceiver(mGattUpdateReceiver);
			// Clearing the receiver makes this guard fail on any repeat call, so the unbind and
			// unregister run only once.
			mGattUpdateReceiver = null;
		}
	}
}

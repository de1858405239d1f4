/*
 * Drives device Wi-Fi provisioning from a Wi-Fi password and a device password. A worker thread
 * broadcasts the current network's SSID, gateway and Wi-Fi password with the SmartConfig library.
 * It then asks the native layer, under a multicast lock, to find the device by its password. A
 * found domain name is returned to the caller with result code 1, and the back button returns 2.
 * The worker posts the WHAT_* codes to waitHandler, which shows or dismisses the progress dialog
 * and reports failure on the main thread.
 */
package com.alvelia.svideobell2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.integrity_project.smartconfiglib.SmartConfig;
import com.integrity_project.smartconfiglib.SmartConfigListener;
import com.alvelia.netcalllive.netstream;

public class SmartconfigActivity extends Activity {
	
	/**
	 * These codes serve both as WaitRunnable modes and as waitHandler message types.
	 */
	private static final int WHAT_WAIT_SHOW = 1;
	private static final int WHAT_WAIT_DISMISS = 2;
	private static final int WHAT_WAIT_CONFIG_FAIL = 3;
	
	private ProgressDialog m_progressdlg = null;
	private SmartConfig smartConfig = null;
	private ImageButton m_btn_back = null;
	private Button m_btn_config = null;
	private EditText m_edt_wifi_pwd = null;
	private EditText m_edt_dev_passwd = null;
	/**
	 * Set on back or destroy and checked before the failure alert, so no alert appears for a
	 * screen the user has left.
	 */
	private boolean m_bExit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smartconfig);
		findView();
		setListener();
		if (m_progressdlg == null) {
			
			m_progressdlg = new ProgressDialog(this,ProgressDialog.THEME_TRADITIONAL);
			m_progressdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_progressdlg.setMessage(getString(R.string.str_smartconfiging));
			m_progressdlg.setCanceledOnTouchOutside(false);
			// Back can cancel the dialog, but taps outside it cannot.
			m_progressdlg.setCancelable(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_bExit = true;
	}

	private void findView() {
		m_btn_back = (ImageButton) findViewById(R.id.btn_back);
		m_btn_config = (Button) findViewById(R.id.btn_config);
		m_edt_wifi_pwd = (EditText) findViewById(R.id.edt_wifi_pwd);
		m_edt_dev_passwd = (EditText) findViewById(R.id.edt_dev_passwd);
	}
	
	private void setListener() {
		m_btn_back.setOnClickListener(btnClickListener);
		m_btn_config.setOnClickListener(btnClickListener);
	}
	
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String strTips = "";
			
			switch (v.getId()) {
			case R.id.btn_back:
				// Result code 2 marks a back exit; a found device returns code 1 with extras.
				setResult(2);
				m_bExit = true;
				finish();
				break;
			case R.id.btn_config:
				String strWifiPwd = m_edt_wifi_pwd.getText().toString();
				String strDevPwd = m_edt_dev_passwd.getText().toString();
				
				
				// Both passwords are required; the first empty one is reported by toast and
				// nothing starts.
				if(strWifiPwd.isEmpty())
				{
					strTips = getResources().getString(R.string.str_wifipwd_is_empty);
					Alert.showToast(SmartconfigActivity.this, strTips);
					break;
				}
				
				if(strDevPwd.isEmpty())
				{
					strTips = getResources().getString(R.string.str_devpwd_is_empty);
					Alert.showToast(SmartconfigActivity.this, strTips);
					break;
				}
				
				// 关闭软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_edt_wifi_pwd.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(m_edt_dev_passwd.getWindowToken(), 0);
				
				// Provisioning runs off the UI thread; the dialog is shown through waitHandler.
				new Thread(new WaitRunnable(WHAT_WAIT_SHOW,strWifiPwd,strDevPwd)).start();
				break;
				
			default:
				break;
			}
		}
	};
	
	private class WaitRunnable implements Runnable {
		private int m_nWaitStatus = 0;
		private String m_strWifiPwd = ""; 
		private String m_strDevPwd = ""; 
		
		public WaitRunnable(int nWaitStatus,String strWifiPwd,String strDevPwd) {
			m_nWaitStatus = nWaitStatus;
			m_strWifiPwd = strWifiPwd;
			m_strDevPwd = strDevPwd;
		}
		
		public void run() {
			switch (m_nWaitStatus) {
			case WHAT_WAIT_SHOW:
				waitHandler.sendEmptyMessage(WHAT_WAIT_SHOW);
				System.out.println("WHAT_WAIT_SHOW");
				int rvalue;
				// A nonzero result means Wi-Fi was not connected; startSmartConfig has already
				// dismissed the dialog and alerted, so the runnable just ends.
				rvalue = startSmartConfig(m_strWifiPwd);
				if(rvalue == 0)
				{
					
					WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
				 
					
					
					// 打开Multicost组播包发送  
	                WifiManager.MulticastLock multicastLock = wifiManager  
	                        .createMulticastLock("multicast.test");  
	                // Held only while the device is queried, so the Wi-Fi stack passes multicast
	                // packets, and released right after.
	                multicastLock.acquire();
	                
	                String domainname;
					// SmartConfig transmission is stopped only after this query returns; a null
					// result is reported as a configuration failure.
					domainname = netstream.netstreamclientquerydevice(m_strDevPwd);
					
					stopSmartConfig();
					
					//关闭Multicost组播包发送  
	                multicastLock.release(); 
	                
	                if(null == domainname)
	                {
	                	waitHandler.sendEmptyMessage(WHAT_WAIT_CONFIG_FAIL);
	                }
	                else
	                {
	                	Intent intent = new Intent();
						Bundle bundle = new Bundle();
						// Result code 1 carries the found domain name and the device password
						// under the keys domainname and passwordKey.
						bundle.putString("domainname", domainname);
						bundle.putString("passwordKey", m_strDevPwd);
						intent.putExtras(bundle);
						intent.setClass(SmartconfigActivity.this, AddDeviceActivity.class);
						setResult(1,intent);
						finish();
	                }
	                
	                return;
				}
				break;
			case WHAT_WAIT_DISMISS:
				waitHandler.sendEmptyMessage(WHAT_WAIT_DISMISS);
				System.out.println("WHAT_WAIT_DISMISS");
				break;
			default:
				break;
			}	
		}		
	}

	/**
	 * Created on the main thread with that thread's looper, so handleMessage can touch the dialog
	 * safely from worker posts.
	 */
	Handler waitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case WHAT_WAIT_SHOW:
				System.out.println("runnable, WHAT_WAIT_SHOW");
				m_progressdlg.show();
				break;
			case WHAT_WAIT_DISMISS:
				System.out.println("runnable, WHAT_WAIT_DISMISS");
				m_progressdlg.dismiss();
				break;
			case WHAT_WAIT_CONFIG_FAIL:
				//配网失败提示
				String strTitle = "";
				String strMsg = "";
				String strBtnTitle = "";
				
				System.out.println("runnable, WHAT_WAIT_CONFIG_FAIL");
				m_progressdlg.dismiss();
				
				if(!m_bExit)
				{
					strTitle = getResources().getString(R.string.str_tips);
					strMsg = getResources().getString(R.string.str_query_device_fail);
					strBtnTitle = getResources().getString(R.string.str_ok);
					Alert.showAlert(SmartconfigActivity.this, strTitle, strMsg, strBtnTitle);
				}
				
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Formats the low 32 bits with the most significant byte first; for example, 3232235777
	 * (0xC0A80101) gives 192.168.1.1.
	 */
	public String long2ip(long ip) {  
	    StringBuffer sb = new StringBuffer();  
	    sb.append(String.valueOf((int) ((ip >> 24) & 0xff)));  
	    sb.append('.');  
	    sb.append(String.valueOf((int) ((ip >> 16) & 0xff)));  
	    sb.append('.');  
	    sb.append(String.valueOf((int) ((ip >> 8) & 0xff)));  
	    sb.append('.');  
	    sb.append(String.valueOf((int) (ip & 0xff)));  
	    return sb.toString();  
	}  
	
	/**
	 * Returns 1 without transmitting when Wi-Fi is not connected; otherwise it returns 0, even if
	 * the SmartConfig setup threw.
	 */
	public int startSmartConfig(String passwordKey) {

		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
		WifiInfo info = wifi.getConnectionInfo(); 
		DhcpInfo di = wifi.getDhcpInfo(); 
		
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo= connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(!wifiNetworkInfo.isConnected())
		{
			String strTitle = "";
			String strMsg = "";
			String strBtnTitle = "";
			strTitle = getResources().getString(R.string.str_tips);
			strMsg = getResources().getString(R.string.str_wifi_not_connect);
			strBtnTitle = getResources().getString(R.string.str_ok);
			waitHandler.sendEmptyMessage(WHAT_WAIT_DISMISS);
			Alert.showAlert(this, strTitle, strMsg, strBtnTitle);
			
			return 1;
		
		}
		
		String gateway = long2ip(di.gateway);
		
		// 去掉SSID两端的引号
		String curssidname = info.getSSID();
		
		// A reported "HomeNet", quotes included, becomes HomeNet.
		String ssidname = curssidname.substring(1,curssidname.length()-1);
		
		
		byte[] passwordBytes = {3};
		
		SmartConfigListener smartConfigListener = new SmartConfigListener() {
			@Override
			public void onSmartConfigEvent(SmtCfgEvent event, Exception e) {
			}
		};
				
				
		try
		{
			
			// The new instance replaces smartConfig, which stopSmartConfig later uses to end
			// transmission.
			smartConfig = new SmartConfig(smartConfigListener, passwordBytes,
					passwordKey, null, gateway,ssidname, (byte)0, "");
			smartConfig.transmitSettings();
				
		} catch (Exception e) {
				e.printStackTrace();
		}	
		
		return 0;
	}
	
	/**
	 * Any exception from stopping, including when no SmartConfig instance was ever created, is
	 * printed and swallowed.
	 */
	public void stopSmartConfig()
	{
		try {
			smartConfig.stopTransmitting();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
	}
	
}

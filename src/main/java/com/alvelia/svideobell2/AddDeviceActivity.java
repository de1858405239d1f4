/*
 * Form screen that adds a bell-type device from an alias, a domain and a password. Pressing add
 * checks that all three are filled and that neither the alias nor the domain is already used in
 * MainActivity.ms_arrDevice. It then registers through netstream.netstreamadddevice and, on
 * success, stores the entry at MainActivity.ms_nCurDevNum, increments the counter and finishes
 * with result 1. The QR-scan and smartconfig screens are started for a result, and
 * onActivityResult uses their answers to prefill the domain and password boxes.
 */
package com.alvelia.svideobell2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.alvelia.netcalllive.netstream;
import com.alvelia.paramter.netdevicestruct;
import com.zbar.lib.CaptureActivity;

public class AddDeviceActivity extends Activity {
	private ImageButton m_btn_back = null;
	private Button m_btn_add = null;
	//扫描二维码, smartconfig 
	private ImageButton m_btn_qrscan = null;
	private Button m_btn_smartconfig = null;
	
	private EditText m_edit_alias = null;
	/**
	 * The box called username supplies the device domain: it is compared with and stored as
	 * dev_domain.
	 */
	private EditText m_edt_username = null;
	private EditText m_edt_passwd = null;
	
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back:
					setResult(2);		
					
					finish();
					break;
				case R.id.btn_add:
					
					String strAlias = m_edit_alias.getText().toString();
					String strUsername = m_edt_username.getText().toString();
					String strPasswd = m_edt_passwd.getText().toString();
					
					String strTips;
					// Checked in order: alias, domain, password. The first empty one shows a toast
					// and break keeps the form open.
					if (strAlias.length() <= 0) {
						strTips = getResources().getString(R.string.str_alais_is_empty);
						Alert.showToast(AddDeviceActivity.this, strTips);
						break;
					}
					if (strUsername.length() <= 0) {
						strTips = getResources().getString(R.string.str_domain_is_empty);
						Alert.showToast(AddDeviceActivity.this, strTips);
						break;
					}
					if (strPasswd.length() <= 0) {
						strTips = getResources().getString(R.string.str_password_is_empty);
						Alert.showToast(AddDeviceActivity.this, strTips);
						break;
					}
					
					// An exact match on any non-null slot's dev_name shows an alert and ends the
					// click.
					for (netdevicestruct dev : MainActivity.ms_arrDevice) {
						if (dev == null) continue;
						if (strAlias.equals(dev.dev_name)) {
							Alert.showAlert(AddDeviceActivity.this, getResources().getString(R.string.str_tips),
									getResources().getString(R.string.str_add_same_devname),
									getResources().getString(R.string.str_ok));
							return;
						}
					}
					
					// Domains must also be unique in the shared list. A match shows an alert and
					// returns before any native call.
					for (netdevicestruct devInfo : MainActivity.ms_arrDevice) {
						if (devInfo == null) continue;
						if (strUsername.equals(devInfo.dev_domain)) {
							Alert.showAlert(AddDeviceActivity.this, getResources().getString(R.string.str_tips),
									getResources().getString(R.string.str_add_same_domain),
									getResources().getString(R.string.str_ok));
							return;
						}
					}
					
					// Only type, name, domain and password are set; the address fields keep
					// netdevicestruct's initial values.
					netdevicestruct[] arrDeviceinfo = new netdevicestruct[1];
					arrDeviceinfo[0] = new netdevicestruct();
					arrDeviceinfo[0].devicetype = netdevicestruct.DTYPE_BELL;
					arrDeviceinfo[0].dev_name = strAlias;
					arrDeviceinfo[0].dev_domain = strUsername;
					arrDeviceinfo[0].dev_pwd = strPasswd;
					Log.i("JNILOG", "devicetype=" + arrDeviceinfo[0].devicetype + ", strAlias=" + strAlias + ",strUsername="
							+ strUsername);
					
					int rvalue = netstream.netstreamadddevice(MainActivity.ms_strRegisterName, arrDeviceinfo[0]);
					// On a nonzero return nothing is added to the shared array and the form stays
					// open.
					if (rvalue != 0) {
						Log.i("JNILOG", "netstreamcheckregister=" + rvalue);
						
						Alert.showAlert(AddDeviceActivity.this, getResources().getString(R.string.str_tips), 
										getResources().getString(R.string.str_add_fail), 
										getResources().getString(R.string.str_ok));
						break;
					}
					
					//add to MainActivity.ms_arrDevice[]
					if (MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum] == null ) {
						MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum] = new netdevicestruct();
					}
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].dev_name = strAlias;
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].dev_domain = strUsername;
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].dev_pwd = strPasswd;
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].devicetype = arrDeviceinfo[0].devicetype;

					// Raised after the slot is filled, so the counter counts the new device.
					MainActivity.ms_nCurDevNum++;
					
					setResult(1);					
					finish();
					
					break;
				// Request code 2 is the QR scan and 1 is smartconfig; onActivityResult tells them
				// apart by these codes.
				case R.id.btn_qrscan:
					Intent intent = new Intent(AddDeviceActivity.this, CaptureActivity.class);
					startActivityForResult(intent, 2);
					break;
				case R.id.btn_smartconfig:
					Intent intent1 = new Intent(AddDeviceActivity.this, SmartconfigActivity.class);
					startActivityForResult(intent1, 1);
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);
		
		findView();
		setListener();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void findView() {
		m_btn_back = (ImageButton) findViewById(R.id.btn_back);
		m_btn_add = (Button) findViewById(R.id.btn_add);
		m_btn_qrscan = (ImageButton) findViewById(R.id.btn_qrscan);
		m_btn_smartconfig = (Button) findViewById(R.id.btn_smartconfig);
		
		m_edit_alias = (EditText) findViewById(R.id.edit_alias);
		m_edt_username = (EditText) findViewById(R.id.edt_username);
		m_edt_passwd = (EditText) findViewById(R.id.edt_passwd);
	}
	
	private void setListener() {
		m_btn_back.setOnClickListener(btnClickListener);
		m_btn_add.setOnClickListener(btnClickListener);
		// All four buttons share the same listener.
		m_btn_qrscan.setOnClickListener(btnClickListener);
		m_btn_smartconfig.setOnClickListener(btnClickListener);
	}
	
	//二维码 扫描, smartconfig
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("onActivityResult,qrcode,  requestCode=" + requestCode + ",resultCode=" + resultCode + ",data=" + data);
		// A smartconfig answer needs request code 1 and result 1. It fills both the domain and the
		// password from the extras domainname and passwordKey, and returns early if there is no
		// intent or no extras.
		if (requestCode == 1 && resultCode == 1) {
			if (data == null) return;
			Bundle b = data.getExtras();
			System.out.println("onActivityResult, b=" + b);
			if (b == null) return;
			String domainname = b.getString("domainname");
			String passwordKey = b.getString("passwordKey");	
			
			m_edt_username.setText(domainname);
			m_edt_passwd.setText(passwordKey);
		}
		// A scan answer needs request code 2 and result 1, and fills only the domain box from the
		// domainname extra; the password stays as typed.
		if (requestCode == 2 && resultCode == 1) {
			String domainname = data.getExtras().getString("domainname");
			m_edt_username.setText(domainname);
			
		}
		
		
	}

}

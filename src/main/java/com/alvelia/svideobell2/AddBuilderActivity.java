/*
 * Form screen that adds an intercom-type device from an alias, a password and six numeric address
 * fields. Pressing add checks that every field is filled and that no entry in
 * MainActivity.ms_arrDevice already uses the alias. It then registers the record through
 * netstream.netstreamadddevice under MainActivity.ms_strRegisterName. On success it copies the
 * record into the shared array at MainActivity.ms_nCurDevNum, increments that counter and finishes
 * with result 1; the back button finishes with result 2. onCreate must call findView before
 * setListener, because the listener is attached to the buttons that findView fills in.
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

public class AddBuilderActivity extends Activity {
	private ImageButton m_btn_back = null;
	private Button m_btn_add = null;
	
	private EditText m_edt_alias = null;
	private EditText m_edt_passwd = null;	
	private EditText m_edt_regionid = null;
	private EditText m_edt_period = null;	
	private EditText m_edt_building =  null;	
	private EditText m_edt_unit = null;	
	private EditText m_edt_floor = null;	
	private EditText m_edt_room = null;	
	
	
	/**
	 * One listener serves every button and branches on the clicked view's id.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back:
					// Result 2 is returned on back; a successful add returns 1, so the caller can
					// tell the two apart.
					setResult(2);		
					
					finish();
					break;
				case R.id.btn_add:
					
					String strAlias = m_edt_alias.getText().toString();
					String strPasswd = m_edt_passwd.getText().toString();
					String strRegionID = m_edt_regionid.getText().toString();
					String strPeriod = m_edt_period.getText().toString();
					String strBuilding = m_edt_building.getText().toString();
					String strUnit = m_edt_unit.getText().toString();
					String strFloor = m_edt_floor.getText().toString();
					String strRoom = m_edt_room.getText().toString();
					
					String strTips;
					// Fields are checked in screen order. The first empty one shows its own toast,
					// and break leaves the switch so the form stays open for correction.
					if (strAlias.length() <= 0) {
						strTips = getResources().getString(R.string.str_alais_is_empty);
						Alert.showToast(AddBuilderActivity.this, strTips);
						break;
					}
					if (strPasswd.length() <= 0) {
						strTips = getResources().getString(R.string.str_password_is_empty);
						Alert.showToast(AddBuilderActivity.this, strTips);
						break;
					}
					if (strRegionID.length() <= 0) {
						strTips = getResources().getString(R.string.str_regionid_is_empty);
						Alert.showToast(AddBuilderActivity.this, strTips);
						break;
					}
					if (strPeriod.length() <= 0) {
						strTips = getResources().getString(R.string.str_period_is_empty);
						Alert.showToast(AddBuilderActivity.this, strTips);
						break;
					}
					if (strBuilding.length() <= 0) {
						strTips = getResources().getString(R.string.str_building_is_empty);
						Alert.showToast(AddBuilderActivity.this, strTips);
						break;
					}
					if (strUnit.length() <= 0) {
						strTips = getResources().getString(R.string.str_unit_is_empty);
						Alert.showToast(AddBuilderActivity.this, strTips);
						break;
					}
					if (strFloor.length() <= 0) {
						strTips = getResources().getString(R.string.str_floor_is_empty);
						Alert.showToast(AddBuilderActivity.this, strTips);
						break;
					}
					if (strRoom.length() <= 0) {
						strTips = getResources().getString(R.string.str_room_is_empty);
						Alert.showToast(AddBuilderActivity.this, strTips);
						break;
					}

					// Scans every slot and skips empty ones; the alias must not exactly
					// (case-sensitively) match an existing dev_name. Returning here ends the click
					// without any native call.
					for (netdevicestruct dev : MainActivity.ms_arrDevice) {
						if (dev == null) continue;
						if (strAlias.equals(dev.dev_name)) {
							Alert.showAlert(AddBuilderActivity.this, getResources().getString(R.string.str_tips),
									getResources().getString(R.string.str_add_same_devname),
									getResources().getString(R.string.str_ok));
							return;
						}
					}
					
					// Builds the record sent to the native layer: intercom type, the numeric
					// fields parsed by str2int, and a not-authorized status.
					netdevicestruct[] arrDeviceinfo = new netdevicestruct[1];
					arrDeviceinfo[0] = new netdevicestruct();
					arrDeviceinfo[0].devicetype = netdevicestruct.DTYPE_INTERCOM;
					arrDeviceinfo[0].dev_name = strAlias;
					arrDeviceinfo[0].dev_pwd = strPasswd;
					arrDeviceinfo[0].regionid = str2int(strRegionID);
					arrDeviceinfo[0].period = str2int(strPeriod);
					arrDeviceinfo[0].building = str2int(strBuilding);
					arrDeviceinfo[0].unit = str2int(strUnit);
					arrDeviceinfo[0].floor = str2int(strFloor);
					arrDeviceinfo[0].room = str2int(strRoom);
					arrDeviceinfo[0].status = netdevicestruct.STATUS_NOT_AUTH;
					System.out.println("java, AddBuilder], MainActivity.ms_strRegisterName=" + MainActivity.ms_strRegisterName);
					int rvalue = netstream.netstreamadddevice(MainActivity.ms_strRegisterName, arrDeviceinfo[0]);
					// A nonzero return means the device was not added; the shared array and
					// counter stay unchanged and the form stays open.
					if (rvalue != 0) {
						Log.i("JNILOG", "netstreamcheckadddevice=" + rvalue);
						
						Alert.showAlert(AddBuilderActivity.this, getResources().getString(R.string.str_tips), 
										getResources().getString(R.string.str_add_fail), 
										getResources().getString(R.string.str_ok));
						break;
					}
					
					//add to MainActivity.ms_arrDevice[]
					if (MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum] == null ) {
						MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum] = new netdevicestruct();
					}
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].dev_name = strAlias;
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].dev_pwd = strPasswd;
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].regionid = arrDeviceinfo[0].regionid;
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].period = arrDeviceinfo[0].period;
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].building = arrDeviceinfo[0].building;
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].unit = arrDeviceinfo[0].unit;
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].floor = arrDeviceinfo[0].floor;
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].room = arrDeviceinfo[0].room;
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].devicetype = arrDeviceinfo[0].devicetype;
					// This form never sets dev_domain, so the slot receives whatever initial value
					// a new netdevicestruct holds.
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].dev_domain = arrDeviceinfo[0].dev_domain;
					MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].status = arrDeviceinfo[0].status;
					// Incremented only after the slot is filled, so the count includes the new
					// entry.
					MainActivity.ms_nCurDevNum++;
					
					setResult(1);					
					finish();
					
					break;
				// Request code 2 marks a QR scan and 1 marks smartconfig; onActivityResult in this
				// class only logs them.
				case R.id.btn_qrscan:
					Intent intent = new Intent(AddBuilderActivity.this, CaptureActivity.class);
					startActivityForResult(intent, 2);
					break;
				case R.id.btn_smartconfig:
					Intent intent1 = new Intent(AddBuilderActivity.this, SmartconfigActivity.class);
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
		setContentView(R.layout.activity_add_builder);
		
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
		
		m_edt_alias = (EditText) findViewById(R.id.edit_alias);
		m_edt_passwd = (EditText) findViewById(R.id.edt_passwd);
		m_edt_regionid = (EditText) findViewById(R.id.edt_regionid);
		m_edt_period = (EditText) findViewById(R.id.edt_period );
		m_edt_building = (EditText) findViewById(R.id.edt_building );
		m_edt_unit = (EditText) findViewById(R.id.edt_unit );
		m_edt_floor = (EditText) findViewById(R.id.edt_floor );
		m_edt_room = (EditText) findViewById(R.id.edt_room );
	}
	
	private void setListener() {
		m_btn_back.setOnClickListener(btnClickListener);
		// Only the back and add buttons get the listener here.
		m_btn_add.setOnClickListener(btnClickListener);
		
	}
	
	/**
	 * Parses base-10 text and returns 0 for null, empty or unparseable input. For example, "12"
	 * gives 12 and "-3" gives -3, while "1a" and "3000000000" (beyond int range) throw
	 * NumberFormatException, which is caught, so nRet stays 0.
	 */
	private int str2int(String strNum) {
		int nRet = 0;		
		if (strNum == null || strNum.length() <= 0) {
			return nRet;
		}
		
		try { 
			nRet = Integer.parseInt(strNum, 10); 
		} catch (NumberFormatException e) {
			
		}
		System.out.println("strNum=" + strNum + ", nRet=" + nRet);
		return nRet;
	}
	
	//二维码 扫描
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("onActivityResult,qrcode,  requestCode=" + requestCode + ",resultCode=" + resultCode + ",data=" + data);
	}

}

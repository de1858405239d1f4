/*
 * Collects the details of an entrance-guard device from eight text fields and registers it. Each
 * field must be non-empty, and the alias must not match a device already held in the static
 * MainActivity.ms_arrDevice array. It builds a netdevicestruct, passes it to
 * netstream.netstreamadddevice under MainActivity.ms_strRegisterName, and on success copies it
 * into the next free slot of that shared array. It then closes with result code 1; the back button
 * closes with result code 2.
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

public class AddGuardActivity extends Activity {
	
	private ImageButton m_btn_back = null;
	private Button m_btn_add = null;
	private EditText m_edt_alias = null;
	private EditText m_edt_passwd = null;
	private EditText m_edt_regionid = null;
	private EditText m_edt_period = null;
	private EditText m_edt_building = null;
	private EditText m_edt_unit = null;
	private EditText m_edt_floor = null;
	private EditText m_edt_room = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be inflated before findView, because findViewById looks in the content
		// view; setListener comes after findView because it dereferences the buttons.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_add_entrance_guard);
		findView();
		setListener();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void findView()
	{
		m_btn_back = (ImageButton) findViewById(R.id.btn_back);
		m_btn_add = (Button) findViewById(R.id.btn_add);
		m_edt_alias = (EditText) findViewById(R.id.edit_alias);
		m_edt_passwd = (EditText) findViewById(R.id.edt_passwd);
		m_edt_regionid = (EditText) findViewById(R.id.edt_regionid);
		m_edt_period = (EditText) findViewById(R.id.edt_period);
		m_edt_building = (EditText) findViewById(R.id.edt_building);
		m_edt_unit = (EditText) findViewById(R.id.edt_unit);
		m_edt_floor = (EditText) findViewById(R.id.edt_floor);
		m_edt_room = (EditText) findViewById(R.id.edt_room);
	}
	
	private void setListener()
	{
		m_btn_back.setOnClickListener(btnClickListener);
		m_btn_add.setOnClickListener(btnClickListener);
	}
	
	/**
	 * One listener serves every button and dispatches on the clicked view's id.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener() 
	{

		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
			case R.id.btn_back:
				
				AddGuardActivity.this.setResult(2);  		/* 返回入口大门页面 */
				AddGuardActivity.this.finish();  
				
				break;
				
			case R.id.btn_add:
				
				// 非空判断
				String strAlias = m_edt_alias.getText().toString();
				String strPasswd = m_edt_passwd.getText().toString();
				String strRegionID = m_edt_regionid.getText().toString();
				String strPeriod = m_edt_period.getText().toString();
				String strBuilding = m_edt_building.getText().toString();
				String strUnit = m_edt_unit.getText().toString();
				String strFloor = m_edt_floor.getText().toString();
				String strRoom = m_edt_room.getText().toString();
				// Each check breaks out of the switch at the first empty field, so only one toast
				// appears. The order is alias, password, region, period, building, unit, floor,
				// room. For example, a filled alias with an empty password shows only the password
				// toast.
				if(strAlias.length()<=0)
				{
					String strTips = getResources().getString(R.string.str_alais_is_empty);
					Alert.showToast(AddGuardActivity.this, strTips);
					break;
				}
				if(strPasswd.length()<=0)
				{
					String strTips = getResources().getString(R.string.str_password_is_empty);
					Alert.showToast(AddGuardActivity.this, strTips);
					break;
				}
				if(strRegionID.length()<=0)
				{
					String strTips = getResources().getString(R.string.str_regionid_is_empty);
					Alert.showToast(AddGuardActivity.this, strTips);
					break;
				}
				if(strPeriod.length()<=0)
				{
					String strTips = getResources().getString(R.string.str_period_is_empty);
					Alert.showToast(AddGuardActivity.this, strTips);
					break;
				}
				if(strBuilding.length()<=0)
				{
					String strTips = getResources().getString(R.string.str_building_is_empty);
					Alert.showToast(AddGuardActivity.this, strTips);
					break;
				}
				if(strUnit.length()<=0)
				{
					String strTips = getResources().getString(R.string.str_unit_is_empty);
					Alert.showToast(AddGuardActivity.this, strTips);
					break;
				}
				if(strFloor.length()<=0)
				{
					String strTips = getResources().getString(R.string.str_floor_is_empty);
					Alert.showToast(AddGuardActivity.this, strTips);
					break;
				}
				if(strRoom.length()<=0)
				{
					String strTips = getResources().getString(R.string.str_room_is_empty);
					Alert.showToast(AddGuardActivity.this, strTips);
					break;
				}
				
				/* 判断用户名，设备是否重名，重名则直接退回 */
				for(netdevicestruct dev : MainActivity.ms_arrDevice)
				{
					if(dev!=null)
					{
						if(strAlias.equals(dev.dev_name))
						{
							Alert.showAlert(AddGuardActivity.this, getResources().getString(R.string.str_tips), getResources().getString(R.string.str_add_same_devname), getResources().getString(R.string.str_ok));
							return;
						}
					}
				}
				
				/* 保存用户名，密码和设备状态 */
				netdevicestruct[] arrDeviceinfo = new netdevicestruct[1];
				arrDeviceinfo[0] = new netdevicestruct();
				arrDeviceinfo[0].devicetype = netdevicestruct.DTYPE_GUARD;
				arrDeviceinfo[0].dev_name = strAlias;
				arrDeviceinfo[0].dev_pwd = strPasswd;
				// The six numeric fields go through str2int, so text that fails to parse is stored
				// as 0 rather than rejected.
				arrDeviceinfo[0].regionid = str2int(strRegionID);
				arrDeviceinfo[0].period = str2int(strPeriod);
				arrDeviceinfo[0].building = str2int(strBuilding);
				arrDeviceinfo[0].unit = str2int(strUnit);
				arrDeviceinfo[0].floor = str2int(strFloor);
				arrDeviceinfo[0].room = str2int(strRoom);
				// A newly added guard always starts as STATUS_NOT_AUTH.
				arrDeviceinfo[0].status = netdevicestruct.STATUS_NOT_AUTH;
				// Any non-zero return counts as failure; the break then leaves the shared array
				// and count unchanged.
				int rvalue = netstream.netstreamadddevice(MainActivity.ms_strRegisterName, arrDeviceinfo[0]);
				if(rvalue!=0)
				{
					Log.i("JNILOG","netstreamadddevice="+rvalue+", arrDeviceinfo[0].devicetype="+arrDeviceinfo[0].devicetype);
					Alert.showAlert(AddGuardActivity.this, getResources().getString(R.string.str_tips), getResources().getString(R.string.str_add_fail), getResources().getString(R.string.str_ok));
					break;
				}
				
				/* 将新加入的设备更新到设备列表中 */
				if(MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum]==null)
				{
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
				// This form never sets dev_domain, so the slot gets the freshly constructed
				// struct's value instead of keeping a reused slot's old domain.
				MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].dev_domain = arrDeviceinfo[0].dev_domain;
				MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].status = arrDeviceinfo[0].status;
				// The count is raised only after the slot is filled, so it always equals the
				// number of populated entries.
				MainActivity.ms_nCurDevNum++;
				
				AddGuardActivity.this.setResult(1);  		/* 返回入口大门页面 */
				AddGuardActivity.this.finish();  
				
				break;
			// QR capture uses request code 2 and smartconfig uses request code 1; onActivityResult
			// only prints whatever comes back.
			case R.id.btn_qrscan:
				Intent intent = new Intent(AddGuardActivity.this, CaptureActivity.class);
				startActivityForResult(intent, 2);
				break;
			case R.id.btn_smartconfig:
				Intent intentsmart = new Intent(AddGuardActivity.this, SmartconfigActivity.class);
				startActivityForResult(intentsmart, 1);
				break;
			default:
				break;
			}
			
		}
	};
	
	/* 将十进制字符串转换为整型 */
	private int str2int(String strNum)
	{
		// The method returns 0 for null, empty or unparsable text, parsed in base 10. For example,
		// "07" gives 7 and "-3" gives -3. "abc" gives 0, and so does "99999999999", because the
		// overflow throws NumberFormatException and that is caught.
		int nRet = 0;
		
		if(strNum!=null)
		{
			if(strNum.length()>0)		
			{
				try
				{
					nRet = Integer.parseInt(strNum, 10);
				}catch(NumberFormatException e)
				{
					
				}
				// This prints only for non-empty input, after the parse has been attempted.
				System.out.println("strNum="+strNum+", nRet="+nRet);
			}
		}
		
		return nRet;
	}
	
	@Override     
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{

		//输出扫描结果
		super.onActivityResult(requestCode, resultCode, data);
		// The request code, result code and intent are only logged; no data from the returned
		// intent is read.
		System.out.println("onActivityResult,qrcode,  requestCode="+requestCode+",resultCode="+resultCode+",data="+data);
	}
}

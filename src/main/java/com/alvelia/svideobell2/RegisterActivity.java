/*
 * Shows a registration form. When the register button is pressed, it checks that both password
 * fields match and asks the native netstream layer to register the username and password. On
 * success it saves the account through DatabaseManager and closes. Both buttons share one click
 * listener that switches on the view ID. findView must run before setListener, which uses the
 * fields it fills.
 */
package com.alvelia.svideobell2;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.alvelia.netcalllive.netstream;
import com.alvelia.paramter.DatabaseManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class RegisterActivity extends Activity{
	private Button m_btn_register = null;
	private ImageButton m_btn_back = null;
	private String m_strUUID = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		findView();
		setListener();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * Reads the first line of the wlan0 sysfs address file through a shell cat and strips the
     * colons, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff. An empty file returns null, an
     * IOException returns "", and a blank line is returned untrimmed.
     */
    private String getMac() {  
		String macSerial = null;  
		String str = "";  
		try {  
			Process pp = Runtime.getRuntime().exec(  
					"cat /sys/class/net/wlan0/address ");  
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());  
			LineNumberReader input = new LineNumberReader(ir);  
	 
			// 只读取第一行
			for (; null != str;) {  
				str = input.readLine();  
				if(str != null)
				{
					macSerial = str.trim();// 去空格
					break;
				}
				
			}  
		} catch (IOException ex) {
			ex.printStackTrace();  
		}
		
		if(macSerial != null && macSerial.length() > 0)
		{
			str = macSerial.replace(":", "");  
		}
		  
	
		return str;
	}  

	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String strTitle = "";
			String strMsg = "";
			String strBtnTitle = "";
			
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_register:
				EditText edt_username = (EditText) findViewById(R.id.edt_username);
				String strUsername = edt_username.getText().toString();
				EditText edt_passwd = (EditText) findViewById(R.id.edt_passwd);
				String strPassword = edt_passwd.getText().toString();
				EditText edit_passwd2 = (EditText) findViewById(R.id.edit_passwd2);
				String strConfPassword = edit_passwd2.getText().toString();
				
				// On a mismatch an alert is shown and the form stays open without calling the
				// native layer.
				if(!strPassword.equals(strConfPassword)){
					strTitle = getResources().getString(R.string.str_tips);
					strMsg = getResources().getString(R.string.str_password_not_match);
					strBtnTitle = getResources().getString(R.string.str_ok);
					Alert.showAlert(RegisterActivity.this, strTitle, strMsg, strBtnTitle);							break;
					
				}
				
				int rvalue = 0;
				// Zero means the registration was accepted; any other value is logged and shown as
				// a failure, leaving the form open for another try.
				rvalue = netstream.netstreamcheckregister(strUsername, strPassword);
				if(rvalue != 0)
				{
					Log.i("JNILOG", "netstreamcheckregister="+rvalue);
					strTitle = getResources().getString(R.string.str_tips);
					strMsg = getResources().getString(R.string.str_txt_register_fail);
					strBtnTitle = getResources().getString(R.string.str_ok);
					Alert.showAlert(RegisterActivity.this, strTitle, strMsg, strBtnTitle);
					
				}
				else
				{
					strTitle = getResources().getString(R.string.str_tips);
					strMsg = getResources().getString(R.string.str_txt_register_ok);
					strBtnTitle = getResources().getString(R.string.str_ok);
					Alert.showAlert(RegisterActivity.this, strTitle, strMsg, strBtnTitle);
					
					
					
					// The account is stored locally only after the native side accepts it, with
					// both flags saved as false.
					DatabaseManager database = new DatabaseManager(RegisterActivity.this);
					database.addRegister(strUsername, strPassword,false,false);
					finish();
				}
				
				break;
			}
		}
	};
	
	private void findView() {
		m_btn_register = (Button) findViewById(R.id.btn_register);
		m_btn_back = (ImageButton) findViewById(R.id.btn_back);
	}
	
	private void setListener() {
		m_btn_register.setOnClickListener(btnClickListener);
		m_btn_back.setOnClickListener(btnClickListener);
	}
}

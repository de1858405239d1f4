/*
 * Login screen that restores saved credentials, tries an automatic login when one is stored, and
 * otherwise waits for the user. onCreate binds the views, makes sure MyService is running, then
 * posts message 1 so that checkauto_login runs from the main thread's queue after onCreate has
 * returned. onResume fills the username, checkboxes and password from the stored record. Any
 * login, typed or automatic, succeeds only when netstream.netstreamlogin returns 0. The
 * credentials are then saved, read back and passed to netstreamclientsetlocalserverinfo before
 * MainActivity starts and this screen finishes.
 */
package com.alvelia.svideobell2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alvelia.netcalllive.netstream;
import com.alvelia.paramter.DatabaseManager;
import com.alvelia.paramter.netclientinfo;

import java.util.List;

public class LoginActivity extends Activity{
	private Button m_btn_forget = null;
	private Button m_btn_login = null;
	private Button m_btn_register = null;
	private CheckBox m_chk_remember_passwd = null;
	private CheckBox m_chk_auto_login = null;
	private EditText m_edt_username = null;
	private EditText m_edt_passwd = null;
	/**
	 * Password from the stored record, loaded by onResume and checkauto_login; it is put into the
	 * password field only when auto login or remember password is set.
	 */
	private String m_strPasswd = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findView();
		start_network_service();

		// Posting the message instead of calling checkauto_login directly moves the check to a
		// later pass of the message queue, after the activity has been created.
		Message message = new Message();
		message.what = 1;
		myHandler.sendMessage(message);
	}
	@Override
	protected void onResume() {
		netclientinfo clientinfo = new netclientinfo();
		DatabaseManager database = new DatabaseManager(this);
		database.getRegister(clientinfo.netclient);
		
		m_strPasswd = clientinfo.netclient.password;
		m_edt_username.setText(clientinfo.netclient.domainname);
		// Auto login takes precedence over the remember flag. With autologinflag set, both boxes
		// are checked; with only rem_pwd_flag set, just the remember box is checked. In both cases
		// the saved password is filled in.
		if(clientinfo.netclient.autologinflag > 0) {			
			m_chk_remember_passwd.setChecked(true);
			m_chk_auto_login.setChecked(true);
			m_edt_passwd.setText(m_strPasswd);
		}else if(clientinfo.netclient.rem_pwd_flag > 0){
			m_chk_remember_passwd.setChecked(true);
			m_edt_passwd.setText(m_strPasswd);
		}
		
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	private void findView(){
		m_btn_forget = (Button)findViewById(R.id.btn_forget);
		m_btn_login = (Button)findViewById(R.id.btn_login);
		m_btn_register = (Button)findViewById(R.id.btn_register);
		m_chk_remember_passwd = (CheckBox)findViewById(R.id.btn_remember_passwd);
		m_chk_auto_login = (CheckBox)findViewById(R.id.btn_auto_login);
		m_edt_username = (EditText)findViewById(R.id.edt_username);
		m_edt_passwd = (EditText)findViewById(R.id.edt_passwd);
	}
	/**
	 * Called only from checkauto_login when it stays on this screen. Until then the buttons have
	 * no listeners, and after a successful auto login they are never attached.
	 */
	private void setListener() {
		m_btn_forget.setOnClickListener(btnClickListener);
		m_btn_login.setOnClickListener(btnClickListener);
		m_btn_register.setOnClickListener(btnClickListener);
		m_chk_auto_login.setOnClickListener(btnClickListener);
	}
	/**
	 * Only what == 1 is handled; any other message goes straight to the base handler.
	 */
	Handler myHandler = new Handler() {  
	     public void handleMessage(Message msg) {   
	          switch (msg.what) {
	               case 1:    
	            	checkauto_login();
	            	break;
	          }   
	          super.handleMessage(msg);
	     }
	};
	
	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.btn_register:
				{	Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);   	
					startActivity(intent);
				}
					break;
				case R.id.btn_auto_login:
					// Turning auto login on also ticks remember password; turning it off leaves
					// that box as it was.
					if (m_chk_auto_login.isChecked()) {
						m_chk_remember_passwd.setChecked(true);
					}
					break;
				case R.id.btn_login:
				{
						String domainname = m_edt_username.getText().toString();
						String password = m_edt_passwd.getText().toString();
						String android_id = Settings.Secure.getString(getContentResolver(),  
					             Settings.Secure.ANDROID_ID);
						
						// Zero means success. Any other value is logged and shown as the generic
						// login failure alert, and the screen stays as it is.
						int rvalue=netstream.netstreamlogin(domainname,password,android_id);
						if (rvalue!=0) {
							Log.i("JNILOG", "netstreamlogin="+rvalue);
							
							String strTitle = getResources().getString(R.string.str_tips);
							String strMsg = getResources().getString(R.string.str_txt_login_fail);
							String strBtnTitle = getResources().getString(R.string.str_ok);
							Alert.showAlert(LoginActivity.this, strTitle, strMsg, strBtnTitle);
						}else{
							Log.i("FragmentDevicelist", ".java, here"+rvalue);
							DatabaseManager database = new DatabaseManager(LoginActivity.this);
							// The record is saved with the current state of both checkboxes and
							// then read back, so the server info sent next comes from the stored
							// record rather than from the text fields.
							database.addRegister(domainname, password,m_chk_auto_login.isChecked(),m_chk_remember_passwd.isChecked());
							netclientinfo clientinfo = new netclientinfo();
							database.getRegister(clientinfo.netclient);
							
							
							rvalue = netstream.netstreamclientsetlocalserverinfo(clientinfo.netclient);
							// A failure here is only logged; the app still moves on to
							// MainActivity.
							if (rvalue!=0) {
								Log.i("JNILOG", "netstreamclientsetlocalserverinfo="+rvalue);
							}
							Log.i("FragmentDevicelist", "LoginActivity.java, here");
							Intent intent = new Intent(LoginActivity.this,MainActivity.class);   
							startActivity(intent);
							// finish removes the login screen from the back stack, so pressing
							// Back in MainActivity does not return here.
							finish();
						}

				}
					break;
			}
		}
	};
	
	/**
	 * Calls startService only when the scan below finds no running service with the expected name;
	 * it returns 0 either way.
	 */
	protected int start_network_service() {

		String curservername = Constant.MY_SERVICE_NAME;
		ActivityManager myManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(Integer.MAX_VALUE);
		// A match requires Constant.MY_SERVICE_NAME to equal the running service's fully qualified
		// class name; if none matches, the loop ends and startService is called.
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName().equals(
					curservername)) {
				return 0;
			}
		}
		Intent itstart = new Intent(LoginActivity.this, MyService.class);
		startService(itstart);
		Log.i("JNILOG", "start_network_service start startService");
		return 0;
	}

	/**
	 * Returns 1 when a stored auto login fails and 0 in every other case, including a successful
	 * login that has already started MainActivity and finished this screen.
	 */
	protected int checkauto_login() {
		netclientinfo clientinfo = new netclientinfo();
		DatabaseManager database = new DatabaseManager(LoginActivity.this);
		database.getRegister(clientinfo.netclient);
		
		m_strPasswd = clientinfo.netclient.password;
		
		if(clientinfo.netclient.autologinflag > 0) {
			String android_id = Settings.Secure.getString(getContentResolver(),  
		             Settings.Secure.ANDROID_ID);
			
			// Uses the stored name and password rather than the text fields, so it can run before
			// the user types anything.
			int rvalue=netstream.netstreamlogin(clientinfo.netclient.domainname,m_strPasswd,android_id);
			if (rvalue!=0) {
				Log.i("JNILOG", "netstreamlogin="+rvalue);
				
				String strTitle = getResources().getString(R.string.str_tips);
				String strMsg = getResources().getString(R.string.str_txt_login_fail);
				String strBtnTitle = getResources().getString(R.string.str_ok);
				Alert.showAlert(LoginActivity.this, strTitle, strMsg, strBtnTitle);
				
				// After a failed auto login the buttons are given their listeners so the user can
				// log in by hand.
				setListener();
				return 1;
			}else{
				rvalue = netstream.netstreamclientsetlocalserverinfo(clientinfo.netclient);
				if (rvalue!=0) {
					Log.i("JNILOG", "netstreamclientsetlocalserverinfo="+rvalue);
				}
				Log.i("FragmentDevicelist", "checkauto_login, here");
				Intent intent = new Intent(LoginActivity.this,MainActivity.class);   
				startActivity(intent);
				finish();
			}
			
		}else{
			setListener();	
			if(clientinfo.netclient.rem_pwd_flag > 0) {			
				m_edt_passwd.setText(m_strPasswd);
			}	
		}		
		return 0;
	}
	
}

package com.alvelia.svideobell2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.alvelia.paramter.DatabaseManager;

import org.junit.Test;

/** Register, log in, auto login and the network service. */
public class AccountTest extends AppTest {

	@Test
	public void registerChecksBothPasswordsAndRefusesATakenName() {
		host.launch(LoginActivity.class);
		click(R.id.btn_register);
		host.top(RegisterActivity.class);
		type(R.id.edt_username, "alice");
		type(R.id.edt_passwd, "secret");
		type(R.id.edit_passwd2, "secreT");
		click(R.id.btn_register);
		assertEquals(str(R.string.str_password_not_match), alert());
		assertTrue(cloud("state").startsWith("session=-"));

		type(R.id.edit_passwd2, "secret");
		click(R.id.btn_register);
		assertEquals(str(R.string.str_txt_register_ok), alert());
		host.top(LoginActivity.class);
		assertEquals("alice", stored().domainname);
		assertEquals("alice", field(R.id.edt_username));

		click(R.id.btn_register);
		type(R.id.edt_username, "alice");
		type(R.id.edt_passwd, "other");
		type(R.id.edit_passwd2, "other");
		click(R.id.btn_register);
		assertEquals(str(R.string.str_txt_register_fail), alert());
		host.top(RegisterActivity.class);
	}

	@Test
	public void loginOpensTheMainScreenAndStoresBothFlags() {
		account("bob", "pw1");
		host.launch(LoginActivity.class);
		type(R.id.edt_username, "bob");
		type(R.id.edt_passwd, "wrong");
		click(R.id.btn_login);
		assertEquals(str(R.string.str_txt_login_fail), alert());
		host.top(LoginActivity.class);

		type(R.id.edt_passwd, "pw1");
		click(R.id.btn_auto_login);
		assertTrue(((CheckBox) host.top().findViewById(R.id.btn_remember_passwd)).isChecked());
		click(R.id.btn_login);
		host.top(MainActivity.class);
		assertEquals("bob", MainActivity.ms_strRegisterName);
		assertEquals(1, stored().autologinflag);
		assertEquals(1, stored().rem_pwd_flag);
		assertTrue(cloud("state").startsWith("session=bob "));
	}

	@Test
	public void storedAutoLoginGoesStraightToTheMainScreen() {
		account("carol", "pw");
		new DatabaseManager(host.app).addRegister("carol", "pw", true, true);
		host.launch(LoginActivity.class);
		host.top(MainActivity.class);
		assertTrue(cloud("state").startsWith("session=carol "));
	}

	@Test
	public void rememberedPasswordIsFilledIn() {
		new DatabaseManager(host.app).addRegister("dave", "pw", false, true);
		host.launch(LoginActivity.class);
		assertEquals("pw", field(R.id.edt_passwd));
		assertTrue(((CheckBox) host.top().findViewById(R.id.btn_remember_passwd)).isChecked());
	}

	@Test
	public void networkServiceStartsWithTheAppAndPolls() {
		host.launch(LoginActivity.class);
		MyService service = host.service(MyService.class);
		assertTrue(service.m_thread.isAlive());
		assertTrue(cloud("state").endsWith("init=203.0.113.10:9935"));
		// A second start of the login screen finds the service running and starts no other.
		host.top().finish();
		host.settle();
		host.launch(LoginActivity.class);
		assertTrue(service == host.service(MyService.class) && service.m_thread.isAlive());
		service.onStartCommand(new Intent(host.app, MyService.class), 0, 2); // started once more
		assertTrue(service.m_thread.isAlive());
		host.shutdown(); // the service is destroyed: its polling ends
		assertFalse(service.m_thread.isAlive());
	}
}

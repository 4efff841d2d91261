/*
 * Drives the login, visitor, registration, password reset and change, and personal info screens
 * under Robolectric, using the ScreenTest helpers to open screens, type, click, follow started
 * activities and expect toasts. Each flow is checked both through what the screens show and
 * through direct calls to the backend, such as the login endpoint. Registration and password flows
 * pass through the SMS code screen, whose code smsCode reads back for the number.
 */
package com.ixvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ixvitra.activity.MainActivity;
import com.ixvitra.activity.user.AccountSecurityActivity;
import com.ixvitra.activity.user.EditInfoActivity;
import com.ixvitra.activity.user.LoginActivity;
import com.ixvitra.activity.user.PasswordResetActivity;
import com.ixvitra.activity.user.RegisterPasswordActivity;
import com.ixvitra.activity.user.RegisterPhoneActivity;
import com.ixvitra.activity.user.RegisterSecurityCodeActivity;
import com.ixvitra.activity.user.SettingActivity;
import com.ixvitra.activity.user.UserInfoActivity;
import com.ixvitra.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The account jobs J2-J8: log in, visitor, register, forgot and change password, personal info. */
public class AccountTest extends ScreenTest {

	/**
	 * A valid 11-digit number; logInRefusesBadInput drops one digit from it to get the
	 * wrong-number toast.
	 */
	private static final String PHONE = "13812345678";

	/**
	 * A new User on the application context for every check, built after the screen under test has
	 * acted.
	 */
	private static User user() {
		return new User(RuntimeEnvironment.getApplication());
	}

	/**
	 * Either value may be empty, which the refusal test relies on to reach each input toast.
	 */
	private static void logIn(Activity login, String phone, String pwd) {
		type(login, R.id.info_edit_text, phone);
		type(login, R.id.login_tv_password, pwd);
		click(login, R.id.login_btn);
	}

	/** Types the code from the SMS on the code screen and goes on. */
	private static void enterSmsCode(Activity codeScreen, String phone) throws Exception {
		// A wrong code (the real one with a leading 0) is tried first so every flow also checks
		// the mismatch toast. The sent-code toast is expected before any typing.
		String code = smsCode(phone);
		expectToast("验证码已发送，请等待短信");
		type(codeScreen, R.id.security_code_text, "0" + code);
		click(codeScreen, R.id.regist_security_code_bt);
		expectToast("验证码输入错误");
		type(codeScreen, R.id.security_code_text, code);
		click(codeScreen, R.id.regist_security_code_bt);
	}

	/**
	 * Asks the login endpoint directly, so a password is judged by the backend and not by any
	 * screen; retCode 0 is taken as success.
	 */
	private static boolean loginWorks(String phone, String pwd) throws Exception {
		return call("/User/login?phone=" + phone + "&pwd=" + pwd, null).getInt("retCode") == 0;
	}

	@Test
	public void logInOpensTheMainScreen() throws Exception {
		// The account is made on the backend directly, so only the login screen is under test.
		call("/User/register", "phone=" + PHONE + "&pwd=secret1");
		Activity login = open(LoginActivity.class, null);
		logIn(login, PHONE, "secret1");
		// The login screen finishes itself after starting the next one, so isFinishing is the sign
		// to look for the started intent.
		waitFor("the main screen", () -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(user().getIfLogin());
		assertEquals(PHONE, user().getPhone());
		// The test expects a new account's name to default to its phone number.
		assertEquals(PHONE, user().getName());
	}

	@Test
	public void logInRefusesBadInput() throws Exception {
		call("/User/register", "phone=" + PHONE + "&pwd=secret1");
		Activity login = open(LoginActivity.class, null);
		// All bad cases run on one screen; only the last one reaches the backend, with a wrong
		// password, and it must leave the user logged out.
		logIn(login, "", "secret1");
		expectToast("请输入手机号");
		logIn(login, PHONE, "");
		expectToast("请输入密码");
		logIn(login, "1381234567", "secret1");
		expectToast("手机号码不正确");
		logIn(login, PHONE, "secret2");
		expectToast("账号或密码错误");
		assertFalse(user().getIfLogin());
	}

	@Test
	public void visitorUsesTheAppWithoutAnAccount() throws Exception {
		Activity login = open(LoginActivity.class, null);
		click(login, R.id.use_first);
		waitFor("the main screen", () -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(user().getIsVisitor());
		// The visitor still gets an id the backend knows, checked by looking up its personal info.
		assertEquals(0, call("/User/selectPersonalInfo?id=" + user().getId(), null).getInt("retCode"));
	}

	@Test
	public void registerThenLogsInAutomatically() throws Exception {
		LoginActivity login = open(LoginActivity.class, null);
		click(login, R.id.btn_register_new_account);
		// The intent is kept so the result can later be handed to the login screen as the answer
		// to this very request.
		Intent toPhone = shadowOf(login).peekNextStartedActivity();
		RegisterPhoneActivity phoneScreen = follow(login, RegisterPhoneActivity.class);
		// Five digits fail the phone check before any code is sent.
		type(phoneScreen, R.id.regist_tv_account, "12345");
		click(phoneScreen, R.id.regist_btn);
		expectToast("请您输入正确的手机号码");
		type(phoneScreen, R.id.regist_tv_account, PHONE);
		click(phoneScreen, R.id.regist_btn);
		Intent toCode = shadowOf(phoneScreen).peekNextStartedActivity();
		RegisterSecurityCodeActivity codeScreen = follow(phoneScreen, RegisterSecurityCodeActivity.class);
		enterSmsCode(codeScreen, PHONE);
		Intent toPassword = shadowOf(codeScreen).peekNextStartedActivity();
		RegisterPasswordActivity passwordScreen = follow(codeScreen, RegisterPasswordActivity.class);
		// Five characters fall below the 6 to 12 length rule named in the toast.
		type(passwordScreen, R.id.password_text, "12345");
		click(passwordScreen, R.id.register_password_bt);
		expectToast("密码必须在6-12位之间");
		type(passwordScreen, R.id.password_text, "secret1");
		type(passwordScreen, R.id.password_confirm, "secret2");
		click(passwordScreen, R.id.register_password_bt);
		expectToast("重复密码不正确，请您重新输入");
		type(passwordScreen, R.id.password_confirm, "secret1");
		click(passwordScreen, R.id.register_password_bt);
		expectToast("注册成功，将为您跳转到登录页面");
		assertTrue(passwordScreen.isFinishing());

		// The result goes back up the chain, and the login screen logs in with it.
		shadowOf(codeScreen).receiveResult(toPassword, shadowOf(passwordScreen).getResultCode(),
				shadowOf(passwordScreen).getResultIntent());
		// Delivered innermost first, because each screen's result code and intent are read only
		// after it has received the one from the screen it started.
		shadowOf(phoneScreen).receiveResult(toCode, shadowOf(codeScreen).getResultCode(),
				shadowOf(codeScreen).getResultIntent());
		shadowOf(login).receiveResult(toPhone, shadowOf(phoneScreen).getResultCode(),
				shadowOf(phoneScreen).getResultIntent());
		waitFor("the main screen", () -> login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(PHONE, user().getPhone());

		// The same number cannot register twice.
		RegisterPasswordActivity again = open(RegisterPasswordActivity.class,
				new Intent().putExtra("phone_num", PHONE));
		// The password screen is opened alone with the phone_num extra, skipping the SMS step, to
		// hit the refusal of a number already registered.
		type(again, R.id.password_text, "secret9");
		type(again, R.id.password_confirm, "secret9");
		click(again, R.id.register_password_bt);
		expectToast("注册失败，此号码已被注册");
	}

	@Test
	public void forgottenPasswordIsResetBySms() throws Exception {
		call("/User/register", "phone=" + PHONE + "&pwd=secret1");
		Activity login = open(LoginActivity.class, null);
		click(login, R.id.tv_forget_pwd);
		Activity phoneScreen = follow(login, RegisterPhoneActivity.class);
		type(phoneScreen, R.id.regist_tv_account, PHONE);
		click(phoneScreen, R.id.regist_btn);
		Activity codeScreen = follow(phoneScreen, RegisterSecurityCodeActivity.class);
		enterSmsCode(codeScreen, PHONE);
		Activity resetScreen = follow(codeScreen, PasswordResetActivity.class);
		// Coming from login, the reset screen hides the old-password field; changePasswordFrom
		// covers the case where the old password is asked.
		assertEquals(View.GONE, resetScreen.findViewById(R.id.old_password_layout).getVisibility());
		type(resetScreen, R.id.new_password_text, "newpass1");
		type(resetScreen, R.id.confirm_password_text, "newpass2");
		click(resetScreen, R.id.password_reset_bt);
		expectToast("密码重复错误，请重新输入");
		type(resetScreen, R.id.confirm_password_text, "newpass1");
		click(resetScreen, R.id.password_reset_bt);
		expectToast("密码更改成功");
		// Success closes the whole chain back to the login screen, which must stay open.
		assertTrue(resetScreen.isFinishing() && codeScreen.isFinishing() && phoneScreen.isFinishing());
		assertFalse(login.isFinishing());
		// Both sides are checked on the backend: the new password works and the old one no longer
		// does.
		assertTrue(loginWorks(PHONE, "newpass1"));
		assertFalse(loginWorks(PHONE, "secret1"));
	}

	/** From the confirm dialog of a screen offering "change password", through SMS code and old password. */
	private void changePasswordFrom(Activity screen, int button) throws Exception {
		click(screen, button);
		// confirm() accepts the dialog the button opens before the code screen starts.
		confirm();
		Activity codeScreen = follow(screen, RegisterSecurityCodeActivity.class);
		enterSmsCode(codeScreen, PHONE);
		Activity resetScreen = follow(codeScreen, PasswordResetActivity.class);
		// A wrong old password must be refused before the right one succeeds with the same new
		// password.
		type(resetScreen, R.id.old_password_text, "wrong12");
		type(resetScreen, R.id.new_password_text, "newpass1");
		type(resetScreen, R.id.confirm_password_text, "newpass1");
		click(resetScreen, R.id.password_reset_bt);
		expectToast("旧密码错误");
		type(resetScreen, R.id.old_password_text, "secret1");
		click(resetScreen, R.id.password_reset_bt);
		expectToast("密码更改成功");
		// Unlike the forgotten-password flow, the starting screen closes here too.
		assertTrue(resetScreen.isFinishing() && codeScreen.isFinishing() && screen.isFinishing());
		assertTrue(loginWorks(PHONE, "newpass1"));
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		loggedIn(PHONE, "secret1");
		// SettingActivity is given a data extra; an empty JSON array is enough to open it.
		changePasswordFrom(open(SettingActivity.class, new Intent().putExtra("data", "[]")), R.id.setting_edit_password);
	}

	@Test
	public void changePasswordFromAccountSecurity() throws Exception {
		loggedIn(PHONE, "secret1");
		changePasswordFrom(open(AccountSecurityActivity.class, null), R.id.change_password);
	}

	@Test
	public void personalInfoShowsAndEditsTheAccount() throws Exception {
		loggedIn(PHONE, "secret1");
		UserInfoActivity info = open(UserInfoActivity.class, null);
		// Result code 2 on the info screen is taken as the sign that the server's account has
		// arrived and filled the fields.
		waitFor("the server's account", () -> shadowOf(info).getResultCode() == 2);
		assertEquals(PHONE, text(info, R.id.user_phone_number_tv));
		assertEquals("男", text(info, R.id.user_sex_tv));

		click(info, R.id.edit_name);
		Intent toName = shadowOf(info).peekNextStartedActivity();
		EditInfoActivity name = follow(info, EditInfoActivity.class);
		assertEquals(PHONE, text(name, R.id.info_edit_text));
		type(name, R.id.info_edit_text, "王房东");
		click(name, R.id.tv_title_right);
		expectToast("更改成功");
		// Only the result code is passed back, and the new name shown afterwards proves the info
		// screen needs nothing more.
		shadowOf(info).receiveResult(toName, shadowOf(name).getResultCode(), null);
		assertEquals("王房东", text(info, R.id.user_phone_number_tv));

		click(info, R.id.edit_email);
		EditInfoActivity email = follow(info, EditInfoActivity.class);
		// An address with nothing after the @ must be refused before the valid one is saved.
		type(email, R.id.info_edit_text, "wang@");
		click(email, R.id.tv_title_right);
		expectToast("请您输入合法的邮箱");
		type(email, R.id.info_edit_text, "wang@example.com");
		click(email, R.id.tv_title_right);
		expectToast("更改成功");

		click(info, R.id.edit_sex);
		// The sex choice is a popup window, not a screen, so it is reached through the
		// application's latest popup.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.female).performClick();
		expectToast("更改成功");
		assertEquals("女", text(info, R.id.user_sex_tv));

		JSONObject stored = call("/User/selectPersonalInfo?id=" + user().getId(), null).getJSONObject("data");
		assertEquals("王房东", stored.getString("name"));
		assertEquals("wang@example.com", stored.getString("email"));
		// The female choice is stored as sex 1, after the name and email edits above.
		assertEquals(1, stored.getInt("sex"));
	}
}

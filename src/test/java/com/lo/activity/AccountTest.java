package com.lo.activity;

import static com.lo.AppHarness.type;
import static com.lo.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.lo.AppHarness;
import com.lo.app.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;

import hcs.AccountServer;

/** Register a new user and change password, from the launcher, against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private final AppHarness app = new AppHarness();
	private AccountServer account;
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		account = new AccountServer(0, AppHarness.USER, AppHarness.PASSWORD);
		account.start();
		pointAt(account.getPort());
		login = app.launch();
	}

	@After
	public void tearDown() {
		app.close();
		account.stop();
	}

	@Test
	public void registerNewUser() {
		RegisterNewUser page = openFromLauncher(R.id.login_new_user, RegisterNewUser.class);
		String user = text(page, R.id.reg_edit_username);
		type(page, R.id.reg_edit_passwd, "pass01");
		type(page, R.id.reg_re_edit_passwd, "pass01");
		page.findViewById(R.id.rg_btn_next).performClick();
		assertTrue(waitFor(() -> page.findViewById(R.id.reg_layout_num2).isShown(), 5000));
		type(page, R.id.reg_edit_checkcode, String.valueOf(account.getCheckCode(user)));
		page.findViewById(R.id.rg_btn_finish).performClick();
		assertTrue(waitFor(() -> alertSays("注册成功"), 5000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(page::isFinishing, 2000));
		assertEquals("pass01", account.getPassword(user));
	}

	@Test
	public void changePassword() {
		int readers = readers();
		GetPasswd page = openFromLauncher(R.id.login_no_passed, GetPasswd.class);
		fillPasswd(page, AppHarness.PASSWORD);
		page.findViewById(R.id.GPL_showPasswd).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT,
				((EditText) page.findViewById(R.id.GPL_newPasswd)).getInputType() & InputType.TYPE_MASK_CLASS);
		tapText(page, "确定");
		assertTrue(waitFor(() -> alertSays("请牢记您的新密码！"), 5000));
		assertEquals("new123", account.getPassword(AppHarness.USER));
		assertTrue("the reader ends with the client", waitFor(() -> readers() <= readers, 3000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(page::isFinishing, 2000));
	}

	@Test
	public void refusalsShowTheirMessages() throws Exception {
		RegisterNewUser reg = openFromLauncher(R.id.login_new_user, RegisterNewUser.class);
		type(reg, R.id.reg_edit_passwd, "pass01");
		type(reg, R.id.reg_re_edit_passwd, "pass02");
		reg.findViewById(R.id.rg_btn_next).performClick();
		assertTrue(waitFor(() -> toastSays(reg.getString(R.string.dialog_message_5)), 2000));
		String user = text(reg, R.id.reg_edit_username);
		type(reg, R.id.reg_edit_username, AppHarness.USER);
		type(reg, R.id.reg_re_edit_passwd, "pass01");
		reg.findViewById(R.id.rg_btn_next).performClick();
		assertTrue(waitFor(() -> toastSays(reg.getString(R.string.dialog_message_10)), 5000));
		type(reg, R.id.reg_edit_username, user);
		reg.findViewById(R.id.rg_btn_next).performClick();
		assertTrue(waitFor(() -> reg.findViewById(R.id.reg_layout_num2).isShown(), 5000));
		type(reg, R.id.reg_edit_checkcode, String.valueOf(account.getCheckCode(user) + 1));
		reg.findViewById(R.id.rg_btn_finish).performClick();
		assertTrue(waitFor(() -> toastSays(reg.getString(R.string.dialog_message_7)), 5000));
		assertEquals(null, account.getPassword(user));

		GetPasswd page = openFromLauncher(R.id.login_no_passed, GetPasswd.class);
		tapText(page, "确定");
		assertTrue(waitFor(() -> toastSays("请输入用户名"), 2000));
		fillPasswd(page, "wrong");
		tapText(page, "确定");
		assertTrue(waitFor(() -> alertSays("请输入正确的密码后再尝试！"), 5000));
		assertEquals(AppHarness.PASSWORD, account.getPassword(AppHarness.USER));

		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			pointAt(silent.getLocalPort());
			login.findViewById(R.id.login_no_passed).performClick();
			GetPasswd late = AppHarness.open(GetPasswd.class);
			fillPasswd(late, AppHarness.PASSWORD);
			tapText(late, "确定");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertEquals("操作超时，请重试。", ShadowToast.getTextOfLatestToast());
		}
	}

	private static void pointAt(int port) {
		AppConfig.getAppConfig(RuntimeEnvironment.getApplication()).setRegisterServer("127.0.0.1", port);
	}

	/** Taps the launcher's button and opens the page it starts, once its client is connected. */
	private <T extends Activity> T openFromLauncher(int button, Class<T> pageClass) {
		int clients = account.getClientCount();
		login.findViewById(button).performClick();
		T page = AppHarness.open(pageClass);
		assertTrue(waitFor(() -> account.getClientCount() > clients, 5000));
		return page;
	}

	private static void fillPasswd(GetPasswd page, String oldPasswd) {
		type(page, R.id.GPL_oldUser, AppHarness.USER);
		type(page, R.id.GPL_oldPasswd, oldPasswd);
		type(page, R.id.GPL_newPasswd, "new123");
	}

	private static void tapText(Activity page, String text) {
		ArrayList<View> views = new ArrayList<View>();
		page.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	private static String text(Activity page, int id) {
		return ((EditText) page.findViewById(id)).getText().toString();
	}

	private static boolean toastSays(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	private static boolean alertSays(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing()
				&& message.equals(String.valueOf(shadowOf(dialog).getMessage()));
	}

	/** Live UserRegisterClient reader threads. */
	private static int readers() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("UserRegister-Thread".equals(thread.getName())) {
				count++;
			}
		}
		return count;
	}
}

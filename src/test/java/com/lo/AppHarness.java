package com.lo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.lo.activity.LoginActivity;
import com.lo.activity.Main;
import com.lo.activity.NetSetActivity;
import com.lo.activity.R;
import com.lo.app.AppConfig;
import com.lo.app.AppManager;
import com.lo.app.LeadonApplication;
import com.lo.client.Client;
import com.lo.service.GetMsgService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import hcs.HcsServer;

/**
 * Runs the app the way its users do, with Robolectric as its host: the launcher, the service it
 * starts, the pages it opens, against the stand-in HCS on 127.0.0.1.
 */
public class AppHarness {
	public static final String USER = "leadon";
	public static final String PASSWORD = "123456";

	public HcsServer hcs;
	public ActivityController<LoginActivity> launcher;
	/** The pages the harness opened: Robolectric never destroys a finished page, close() does. */
	private static final List<ActivityController<?>> pages = new ArrayList<>();

	public HcsServer startHcs() throws IOException {
		hcs = new HcsServer(0, USER, PASSWORD, new File("stubs/devices.sql"));
		hcs.start();
		// SSDP discovery (on wifi) asks the stand-in, never the LAN's multicast group.
		AppConfig.getAppConfig(RuntimeEnvironment.getApplication()).setSsdpServer("127.0.0.1", hcs.getSsdpPort());
		return hcs;
	}

	/** Opens the launcher; the service it starts is created as Android would create it. */
	public LoginActivity launch() {
		launcher = Robolectric.buildActivity(LoginActivity.class).setup();
		pages.add(launcher);
		startServices();
		return launcher.get();
	}

	public static void startServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			if (GetMsgService.service == null) {
				Robolectric.buildService(GetMsgService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** Runs the main looper until the condition holds, letting the network threads work. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** Opens the page that the app last started, as Android would. */
	public static <T extends Activity> T open(Class<T> page) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		while (intent != null && !page.getName().equals(intent.getComponent().getClassName())) {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (intent == null) {
			throw new AssertionError("not started: " + page.getSimpleName());
		}
		ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
		pages.add(controller);
		startServices();
		return controller.get();
	}

	/** Network settings from the launcher's menu: types host and port and saves. */
	public static NetSetActivity setServer(LoginActivity login, String host, String port) {
		shadowOf(login).clickMenuItem(android.view.Menu.FIRST + 1);
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		// Opened here: it leaves Robolectric's list of started pages too, where a later wait for a page would see it.
		shadowOf(login).getNextStartedActivity();
		ActivityController<NetSetActivity> controller = Robolectric.buildActivity(NetSetActivity.class, intent).setup();
		pages.add(controller);
		NetSetActivity settings = controller.get();
		type(settings, R.id.edit_set_ip, host);
		type(settings, R.id.edit_set_port, port);
		settings.findViewById(R.id.btn_set_save).performClick();
		if (settings.isFinishing()) {
			shadowOf(login).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		}
		return settings;
	}

	/** The link an image picker that ignores the crop returns: a 300x200 picture page can read. */
	public static Uri imageLink(Activity page) {
		Uri image = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		shadowOf(page.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
		return image;
	}

	public static void type(Activity page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	/** Types user and password on the launcher and taps login. */
	public static void tapLogin(LoginActivity login, String user, String password) {
		type(login, R.id.login_user_name, user);
		type(login, R.id.login_user_password, password);
		View button = login.findViewById(R.id.login);
		button.performClick();
	}

	/** Launches, points the app at the stand-in, logs in and opens Main. */
	public Main loginToMain() throws IOException {
		if (hcs == null) {
			startHcs();
		}
		LoginActivity login = launch();
		setServer(login, "127.0.0.1", String.valueOf(hcs.getPort()));
		tapLogin(login, USER, PASSWORD);
		if (!waitFor(login::isFinishing, 20000)) {
			throw new AssertionError("login did not finish");
		}
		destroyLauncher();
		return open(Main.class);
	}

	/** Android destroys the launcher once it has finished: it stops hearing the service. */
	public void destroyLauncher() {
		if (launcher != null && !launcher.get().isDestroyed()) {
			launcher.pause().stop().destroy();
		}
	}

	/**
	 * Ends the pages, the connection and the stand-in, so the next test starts afresh: the statics
	 * outlive the test, so the listeners the pages left and the settings are dropped too.
	 */
	public void close() {
		destroyLauncher();
		for (int i = pages.size() - 1; i >= 0; i--) {
			pages.get(i).close();
		}
		pages.clear();
		AppManager.getAppManager().finishAllActivity();
		AppManager.getAppManager().setPause(false);
		ReflectionHelpers.<List<?>>getStaticField(GetMsgService.class, "messages").clear();
		GetMsgService.setmClientStateListener(null);
		GetMsgService.setWifiStateListener(null);
		GetMsgService.setHCMessageListener(null);
		GetMsgService.setLoginStateChangeListener(null);
		LeadonApplication.mListeners.clear();
		LeadonApplication.isLoginNormal = false;
		Client.getInstance().setLogined(false);
		Client.getInstance().closeClient();
		if (GetMsgService.service != null) {
			GetMsgService.service.onDestroy();
			GetMsgService.service = null;
		}
		if (hcs != null) {
			hcs.stop();
		}
		shadowOf(Looper.getMainLooper()).idle();
		ReflectionHelpers.setStaticField(AppConfig.class, "appConfig", null);
	}
}

/*
 * Exercises the launcher's LoginActivity, the network settings it opens, saved users across
 * simulated restarts, and the Client's connection upkeep after login. Tests start HcsServer
 * instances on local ports and drive pages through AppHarness. They read results from toasts,
 * prompts and server login counts. Upkeep that depends on time is stepped with advance, which
 * moves the main looper's clock and then gives network threads real time to reply. Two tests drive
 * ClientInputThread and Client.connect directly with sockets the test controls, to fix the order
 * of events when a reconnect replaces a connection. tearDown stops the second server and clears
 * auto-login, which savedUsersHoldAcrossRestarts turns on.
 */
package com.lo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lo.AppHarness;
import com.lo.app.AppConfig;
import com.lo.app.AppManager;
import com.lo.client.Client;
import com.lo.client.ClientInputThread;
import com.lo.client.ReceiverDataInterface;
import com.lo.db.DatabaseUITree;
import com.lo.entity.TranObject;
import com.lo.messages.MessageStruct;
import com.lo.service.GetMsgService;
import com.lo.struct.NetPackage;
import com.lo.struct.User;
import com.lo.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import hcs.HcsServer;

/** Log in, network settings, saved users, connection upkeep; the login refusals. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
	/**
	 * EMPTY and BAD_PORT are the prompts expected for an empty field and for a port outside 1 to
	 * 65535.
	 */
	private static final String EMPTY = "输入不能为空，请填写完整";
	private static final String BAD_PORT = "端口无效，请输入1到65535之间的数字";
	private final AppHarness app = new AppHarness();
	/**
	 * other is a second server that some tests start; tearDown stops it only when it is set.
	 */
	private HcsServer other;

	@After
	public void tearDown() {
		app.close();
		if (other != null) {
			other.stop();
		}
		// Auto-login is stored config, and leaving it set would log the next test's launcher in by
		// itself.
		AppConfig.getAppConfig().setAutoLogin(false);
	}

	@Test
	public void loginReachesMainWithTheHome() throws Exception {
		assertFalse(app.loginToMain().isFinishing());
		// Three rooms and more than twenty devices show the tree was built from the HCS's
		// database.
		assertEquals(3, DatabaseUITree.getInstance().getRooms().size());
		assertTrue(DatabaseUITree.getInstance().getDeviceList().size() > 20);
	}

	@Test
	public void settingsAreCheckedAndUsedByTheNextLogin() throws Exception {
		app.startHcs();
		LoginActivity login = app.launch();
		String port = "" + app.hcs.getPort();
		// Each row holds a host, a port and the expected prompt. The cases are an empty host or
		// port, a port that is not a number, and 0 and 65536, just outside the valid range.
		String[][] refused = { { "", port, EMPTY }, { "127.0.0.1", "", EMPTY }, { "127.0.0.1", "80a", BAD_PORT },
				{ "127.0.0.1", "0", BAD_PORT }, { "127.0.0.1", "65536", BAD_PORT } };
		for (String[] input : refused) {
			// A refused input keeps the settings page open and shows its prompt.
			assertFalse(AppHarness.setServer(login, input[0], input[1]).isFinishing());
			assertEquals(input[2], prompt());
		}
		assertTrue(AppHarness.setServer(login, "127.0.0.1", port).isFinishing());
		// a name with no saved user, typed key by key, keeps the server set
		EditText name = login.findViewById(R.id.login_user_name);
		for (char c : AppHarness.USER.toCharArray()) {
			name.append(String.valueOf(c));
		}
		AppHarness.type(login, R.id.login_user_password, AppHarness.PASSWORD);
		// The pair is read back through the settings page itself, so it is what the page stored.
		assertEquals("127.0.0.1:" + port, shownServer(login));
		login.findViewById(R.id.login).performClick();
		assertTrue(AppHarness.waitFor(login::isFinishing, 20000));
		assertEquals(1, app.hcs.getLoginCount());
	}

	/** A wrong password's answer ends its attempt; a login with no answer ends in the timeout. */
	@Test
	public void onlyALoginWithoutAnAnswerTimesOut() throws Exception {
		app.startHcs();
		LoginActivity login = app.launch();
		AppHarness.setServer(login, "127.0.0.1", "" + app.hcs.getPort());
		AppHarness.tapLogin(login, AppHarness.USER, "654321");
		// The wrong password ends the attempt with its own toast, well before any timeout.
		assertTrue(AppHarness.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Port 0 gets a free port, and the operating system accepts connections to it while
		// nothing ever replies.
		try (ServerSocket silent = new ServerSocket(0)) {
			ShadowToast.reset();
			AppHarness.setServer(login, "127.0.0.1", "" + silent.getLocalPort());
			long sent = System.currentTimeMillis();
			AppHarness.tapLogin(login, AppHarness.USER, AppHarness.PASSWORD);
			// This waits out 61 s of real time after the tap, so exactly one toast is shown and it
			// is the timeout's.
			AppHarness.waitFor(() -> System.currentTimeMillis() > sent + 61000, 65000);
			assertEquals(1, ShadowToast.shownToastCount());
			assertEquals("登录超时", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void savedUsersHoldAcrossRestarts() throws Exception {
		app.startHcs();
		// The second server has its own account and password and reads the same devices database.
		other = new HcsServer(0, "guest", "654321", new File("stubs/devices.sql"));
		other.start();
		LoginActivity login = app.launch();
		AppHarness.type(login, R.id.login_user_name, "guest");
		// cb_mima is ticked before guest logs in, and the relaunch below shows guest's password
		// kept.
		login.findViewById(R.id.cb_mima).performClick();
		AppHarness.setServer(login, "127.0.0.1", "" + other.getPort());
		loginAs(login, "guest", "654321");

		login = relaunch();
		assertEquals("guest", text(login, R.id.login_user_name));
		assertEquals("654321", text(login, R.id.login_user_password));
		AppHarness.type(login, R.id.login_user_name, AppHarness.USER);
		login.findViewById(R.id.iv_login).performClick();
		// The portrait tap starts an activity for a result, answered with a 200 × 160 bitmap in
		// the data extra.
		Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888)));
		AppHarness.setServer(login, "127.0.0.1", "" + app.hcs.getPort());
		loginAs(login, AppHarness.USER, AppHarness.PASSWORD);

		login = relaunch();
		assertEquals(AppHarness.USER, text(login, R.id.login_user_name));
		// This user's password is not shown after the restart, unlike guest's.
		assertEquals("", text(login, R.id.login_user_password));
		Bitmap head = ((BitmapDrawable) ((ImageView) login.findViewById(R.id.iv_login)).getDrawable()).getBitmap();
		// The 200-wide picture is shown 120 wide.
		assertEquals(120, head.getWidth());
		login.findViewById(R.id.dropdown_button).performClick();
		ListView users = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(2, users.getAdapter().getCount());
		users.performItemClick(null, 1, 1);
		assertEquals("guest", text(login, R.id.login_user_name));
		assertEquals("654321", text(login, R.id.login_user_password));
		// The delete button inside row 0's own view removes that saved user, leaving one.
		users.getAdapter().getView(0, null, users).findViewById(R.id.login_delete).performClick();
		assertEquals(1, users.getAdapter().getCount());
		login.findViewById(R.id.cb_auto).performClick();

		login = relaunch();
		assertTrue("auto login", AppHarness.waitFor(login::isFinishing, 20000));
		// other now counts two guest logins and app.hcs only the first user's one, so the
		// auto-login went to guest.
		assertEquals(2, other.getLoginCount());
		assertEquals(1, app.hcs.getLoginCount());
	}

	/** A picker that ignores the crop returns only the image's link: the head portrait is read from it. */
	@Test
	public void headPortraitIsReadFromAPickedImagesLink() throws Exception {
		LoginActivity login = app.launch();
		login.findViewById(R.id.iv_login).performClick();
		Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(AppHarness.imageLink(login)));
		Bitmap head = ((BitmapDrawable) ((ImageView) login.findViewById(R.id.iv_login)).getDrawable()).getBitmap();
		// A picture read from a link is also shown 120 wide.
		assertEquals(120, head.getWidth());
	}

	/** A saved user with a portrait goes through serialization, as an extra would, portrait and all. */
	@Test
	public void aUserWithAPortraitSerializes() throws Exception {
		User user = new User();
		user.setUserName(AppHarness.USER);
		user.setHeadPortraitBitmap(Bitmap.createBitmap(120, 96, Bitmap.Config.ARGB_8888));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The object-stream round trip is the path a Serializable extra takes, and the bitmap is
		// the part that must survive it.
		new ObjectOutputStream(bytes).writeObject(user);
		User copy = (User) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(120, copy.getHeadPortraitBitmap().getWidth());
	}

	@Test
	public void connectionIsKeptUp() throws Exception {
		Main main = app.loginToMain();
		String title = main.mHeadText.getText().toString();
		List<String> titles = new ArrayList<String>();
		// Records every title change so the test can tell whether the page ever showed itself
		// reconnecting.
		main.mHeadText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				titles.add(s.toString());
			}
		});
		// 30 s of looper time passes in 5 s steps. Heartbeats alone must keep the connection, with
		// no new login and no title change.
		for (int i = 0; i < 6; i++) {
			advance(5);
		}
		assertEquals(1, app.hcs.getLoginCount());
		assertTrue(titles.isEmpty());

		app.hcs.dropConnections();
		// This allows up to 20 s, stopping early once a second login reaches the server.
		for (int i = 0; i < 4 && app.hcs.getLoginCount() == 1; i++) {
			advance(5);
		}
		assertTrue(AppHarness.waitFor(() -> app.hcs.getLoginCount() > 1
				&& title.equals(main.mHeadText.getText().toString()), 10000));
		assertEquals("连接中 ...", titles.get(0));

		// Losing the network raises the 设置网络 dialog, and getting it back dismisses it.
		network(false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("设置网络", shadowOf(dialog).getTitle());
		assertTrue(dialog.isShowing());
		network(true);
		assertFalse(dialog.isShowing());
	}

	/** Connection upkeep: a reconnect that fails, the server down and then refusing the login, is tried again until it logs in. */
	@Test
	public void aFailedReconnectIsTriedAgain() throws Exception {
		Main main = app.loginToMain();
		String title = main.mHeadText.getText().toString();
		int port = app.hcs.getPort();
		app.hcs.stop();
		for (int i = 0; i < 4; i++) {
			advance(5);
		}
		// The new server uses the same port but a different password, so the reconnect connects
		// and then has its login refused.
		other = new HcsServer(port, AppHarness.USER, "654321", new File("stubs/devices.sql"));
		other.start();
		for (int i = 0; i < 3; i++) {
			advance(5);
		}
		// One real second lets the refused login's reply arrive before this server goes.
		AppHarness.waitFor(() -> false, 1000);
		other.stop();
		other = null;
		app.hcs = new HcsServer(port, AppHarness.USER, AppHarness.PASSWORD, new File("stubs/devices.sql"));
		app.hcs.start();
		// The right server is back on the same port, and a later retry has up to 15 s to log in.
		for (int i = 0; i < 3 && app.hcs.getLoginCount() == 0; i++) {
			advance(5);
		}
		assertTrue(AppHarness.waitFor(() -> app.hcs.getLoginCount() > 0
				&& title.equals(main.mHeadText.getText().toString()), 10000));
	}

	/** The reconnect's relogin: the old connection's reader, ending late, leaves the new one's half-read frame alone. */
	@Test
	public void anEndingReaderLeavesTheNewConnectionsFrameAlone() throws Exception {
		// Collects the type of every whole frame the readers hand on.
		BlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();
		ReceiverDataInterface listener = new ReceiverDataInterface() {
			public void receiveData(TranObject msg) {
				received.add(msg.getType());
			}

			public void receiveMsg$Info(MessageStruct msg) {
			}

			public void heartBeatComing() {
			}
		};
		HandedSocket old = new HandedSocket(), current = new HandedSocket();
		// A NetPackage's bytes, padded or cut to 20 bytes, are handed over below in two halves of
		// 10.
		byte[] frame = Arrays.copyOf(new NetPackage(0xE39FF93E, 0x8101, 0, 4).getData(), 20);
		Client.getInstance().setConnect(true);
		try {
			ClientInputThread oldReader = new ClientInputThread(Client.getInstance(), old);
			oldReader.setReceiverDataListener(listener);
			// Each acquire returns once a reader has entered read, so the test knows where that
			// reader is blocked.
			old.reading.acquire();
			ClientInputThread reader = new ClientInputThread(Client.getInstance(), current);
			reader.setReceiverDataListener(listener);
			reader.clearBuffer();
			current.reading.acquire();
			current.reads.add(Arrays.copyOf(frame, 10));
			// The second acquire means the new reader took the first 10 bytes and is back for
			// more, so it holds half a frame.
			current.reading.acquire();
			// Only now does the old stream end, and join waits until the old reader has finished
			// whatever its ending does.
			old.reads.add(new byte[0]);
			oldReader.join();
			// The second half completes the frame, which must still arrive as type 0x8101 within
			// 10 s.
			current.reads.add(Arrays.copyOfRange(frame, 10, 20));
			assertEquals(Integer.valueOf(0x8101), received.poll(10, TimeUnit.SECONDS));
		} finally {
			Client.getInstance().setConnect(false);
			// An empty read ends the new reader's stream so that its thread stops.
			current.reads.add(new byte[0]);
		}
	}

	/** The reconnect's switch to the controller's own address: a close right after it closes the new connection. */
	@Test
	public void aCloseRightAfterTheSwitchClosesTheNewConnection() throws Exception {
		Thread test = Thread.currentThread();
		CountDownLatch closed = new CountDownLatch(1);
		// the old connection: closed off the test's thread only once the test has closed the client
		Socket old = new Socket() {
			@Override
			public void close() throws IOException {
				try {
					// Only threads other than the test's wait, up to 10 s, for the latch, so a
					// close from the client's own background work lands after closeClient.
					if (Thread.currentThread() != test) {
						closed.await(10, TimeUnit.SECONDS);
					}
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
				super.close();
			}
		};
		// Reflection makes the old socket the Client's current connection, the state from which
		// the switch starts.
		Field current = Client.class.getDeclaredField("currentSocket");
		current.setAccessible(true);
		current.set(Client.getInstance(), old);
		try (ServerSocket controller = new ServerSocket(0)) {
			Client.getInstance().setIp$Port("127.0.0.1", controller.getLocalPort());
			// connect must succeed against the local server, whose accept takes the other end.
			assertTrue(Client.getInstance().connect(Constants.BinTranInfo.LONET_CMD_LOGIN));
			Socket accepted = controller.accept();
			Client.getInstance().closeClient();
			closed.countDown();
			// The 5 s timeout turns a hang into a failure, and a read of -1 means the client
			// closed its end.
			accepted.setSoTimeout(5000);
			assertEquals(-1, accepted.getInputStream().read());
		} finally {
			// Counting down again releases a waiting close if the test failed early, and a latch
			// already at zero ignores it.
			closed.countDown();
			Client.getInstance().closeClient();
		}
	}

	/** Connection upkeep: a service that ends takes its heartbeat and watchdog with it; no reconnect follows. */
	@Test
	public void anEndedServiceReconnectsNoMore() throws Exception {
		app.loginToMain();
		// Ending the service and clearing its static reference is how a service the system has
		// ended looks.
		GetMsgService.service.onDestroy();
		GetMsgService.service = null;
		// With no service, 15 s passes and the login count stays at the first login.
		for (int i = 0; i < 3; i++) {
			advance(5);
		}
		assertEquals(1, app.hcs.getLoginCount());
	}

	/** A socket whose reader gets what the test hands it, one read each; an empty hand ends the stream. */
	private static class HandedSocket extends Socket {
		final BlockingQueue<byte[]> reads = new LinkedBlockingQueue<byte[]>();
		final Semaphore reading = new Semaphore(0);

		@Override
		public InputStream getInputStream() {
			return new InputStream() {
				@Override
				public int read() {
					// The reader must read into arrays, so a single-byte read fails loudly instead
					// of consuming a byte.
					throw new UnsupportedOperationException();
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					// The permit is released before taking, so the test's acquire tells it this
					// reader is now waiting.
					reading.release();
					try {
						byte[] data = reads.take();
						// The handed array must fit within len. Its length is the read count, and
						// an empty array gives -1, the end of the stream.
						System.arraycopy(data, 0, b, off, data.length);
						return data.length == 0 ? -1 : data.length;
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
			};
		}
	}

	@Test
	public void refusalsAndErrorsAreShown() throws Exception {
		app.startHcs();
		LoginActivity login = app.launch();
		AppHarness.tapLogin(login, AppHarness.USER, "");
		assertEquals(EMPTY, prompt());
		AppHarness.tapLogin(login, "", AppHarness.PASSWORD);
		assertEquals(EMPTY, prompt());
		// Binding and closing at once leaves a port with nothing listening, so connections to it
		// are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Each row holds a host, a port, a password and the expected toast: a wrong password, a
		// name in the .invalid domain that never resolves, and the refused port.
		String[][] failures = { { "127.0.0.1", "" + app.hcs.getPort(), "654321", "密码错误" },
				{ "nohost.invalid", "8010", AppHarness.PASSWORD, "域名解析失败" },
				{ "127.0.0.1", "" + closed.getLocalPort(), AppHarness.PASSWORD, "无法连接到主机" } };
		for (String[] failure : failures) {
			ShadowToast.reset();
			AppHarness.setServer(login, failure[0], failure[1]);
			AppHarness.tapLogin(login, AppHarness.USER, failure[2]);
			assertTrue(failure[3], AppHarness.waitFor(() -> failure[3].equals(ShadowToast.getTextOfLatestToast()), 10000));
		}
		// A failed login from the launcher starts no reconnecting of its own.
		advance(11);
		assertEquals(1, ShadowToast.shownToastCount());
		assertFalse(login.isFinishing());
	}

	private static void loginAs(LoginActivity login, String user, String password) {
		AppHarness.tapLogin(login, user, password);
		assertTrue(AppHarness.waitFor(login::isFinishing, 20000));
	}

	/** The launcher starts again in a new process: no pages, no service, a Client without its bridge. */
	private LoginActivity relaunch() throws Exception {
		// The steps below undo what a live process keeps: the launcher, the open pages, the login
		// flag and the service.
		app.destroyLauncher();
		AppManager.getAppManager().finishAllActivity();
		Client.getInstance().setLogined(false);
		GetMsgService.service.onDestroy();
		GetMsgService.service = null;
		// The bridge field is private, so reflection clears it, as a new process would start the
		// Client without one.
		Field bridge = Client.class.getDeclaredField("mClientBridge");
		bridge.setAccessible(true);
		bridge.set(Client.getInstance(), null);
		return app.launch();
	}

	/** Opens Network settings from the launcher's menu: the host and port it shows. */
	private static String shownServer(LoginActivity login) {
		// Menu.FIRST + 1 is the launcher's network-settings item.
		shadowOf(login).clickMenuItem(android.view.Menu.FIRST + 1);
		Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
		// The same start is also taken off the plain started-activity list, so later checks do not
		// find it.
		shadowOf(login).getNextStartedActivity();
		// The settings page is built from that intent so the fields it fills can be read.
		NetSetActivity settings = Robolectric.buildActivity(NetSetActivity.class, intent).setup().get();
		return text(settings, R.id.edit_set_ip) + ":" + text(settings, R.id.edit_set_port);
	}

	private static CharSequence prompt() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	private static String text(Activity page, int id) {
		return ((EditText) page.findViewById(id)).getText().toString();
	}

	/** Lets seconds pass on the main looper's clock, and the network threads answer. */
	private static void advance(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		// The condition never holds, so this is a plain 300 ms wait for network threads.
		AppHarness.waitFor(() -> false, 300);
	}

	/** Wifi goes or comes back: the connectivity broadcast the manifest receiver gets. */
	private static void network(boolean connected) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A Wi-Fi network info, connected or disconnected as asked, becomes the active network
		// before the broadcast.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The wait gives the receiver's work time to finish before the caller checks the dialog.
		AppHarness.waitFor(() -> false, 300);
	}
}

/*
 * Drives Main, the page reached after logging in through AppHarness, against the HcsServer the
 * harness runs, under Robolectric. setUp logs in afresh for every test. tearDown resets the
 * GetMsgService ring flag and the AppManager pause flag before it closes the harness, because both
 * live beyond one test instance. Taps, swipes and pulls are real clicks or synthetic MotionEvents.
 * Anything that must travel to the server and back is awaited with waitFor, which polls up to a
 * timeout, while purely local effects are asserted at once. The helpers below find views by their
 * text, read the resource id a drawable came from, and list the message texts an adapter holds.
 */
package com.lo.activity;

import static com.lo.AppHarness.open;
import static com.lo.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lo.AppHarness;
import com.lo.app.AppConfig;
import com.lo.app.AppManager;
import com.lo.client.Client;
import com.lo.entity.TranObject;
import com.lo.messages.MessageStruct;
import com.lo.scenes.SingleScenes;
import com.lo.service.GetMsgService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import hcs.HcsServer;

/** Main's tabs, home, messages, scenes and more pages, settings and alarm push, logged in to the stand-in HCS. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * One harness per test, since JUnit builds a new MainTest for each test method; it owns the
	 * server (app.hcs) and the login.
	 */
	private final AppHarness app = new AppHarness();
	private Main main;

	@Before
	public void setUp() throws Exception {
		// Every test starts from this live Main; tests that need another server close the harness
		// and log in again themselves.
		main = app.loginToMain();
	}

	@After
	public void tearDown() {
		// These flags are process-wide, so a test that turns the ring off or marks the app paused
		// would otherwise leak that state into the next test.
		GetMsgService.setInformRing(true);
		AppManager.getAppManager().setPause(false);
		app.close();
	}

	@Test
	public void tabsSwitchWithTheirTitles() {
		TextView title = main.findViewById(R.id.header_title);
		ViewGroup tabs = main.findViewById(R.id.lllayout);
		String[] titles = { "首页", "消息", "场景", "更多" };
		// The order 2, 1, 3, 0 is not sequential and ends on home, so each title proves the tapped
		// child itself; titles[i] pairs child i with its title.
		for (int i : new int[] { 2, 1, 3, 0 }) {
			tabs.getChildAt(i).performClick();
			assertEquals(titles[i], title.getText().toString());
		}
		// Home is the last tab shown, so this checks home's header state.
		assertEquals(View.GONE, main.findViewById(R.id.head_layout).getVisibility());
		// a swipe to the left turns to the next page
		View pages = main.findViewById(R.id.main_scrolllayout);
		long t = SystemClock.uptimeMillis();
		// Finger goes down at x=300, moves to 200, lifts at 20: 280 px to the left in 40 ms, so
		// from home (page 0) the pages should move to page 1.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 100, 0));
		assertEquals("消息", title.getText().toString());
		ImageView messagesTab = main.findViewById(R.id.xinxi);
		// The tab icon must follow the swipe as well as the title.
		assertEquals(R.drawable.main_info_press, res(messagesTab.getDrawable()));
	}

	@Test
	public void homeIconsAndIndoorClimateFollowTheStandIn() {
		TextView temperature = main.findViewById(R.id.tv_indoor_temperature);
		// The climate figures come from the server asynchronously, so the test waits on
		// temperature and then reads humidity directly, assuming both arrive together.
		assertTrue(waitFor(() -> "23.5℃".equals(temperature.getText().toString()), 5000));
		assertEquals("65.3%", text(main, R.id.tv_indoor_relative_humidity));
		ImageView light = main.findViewById(R.id.iv_light);
		ImageView plug = main.findViewById(R.id.iv_elec);
		// Asks the server to set devices 130 and 131 to 1; the icons change only when the server's
		// state frames come back, so the check below polls.
		Client.getInstance().sendComOperateDevice(130, 1);
		Client.getInstance().sendComOperateDevice(131, 1);
		assertTrue(waitFor(() -> res(light.getDrawable()) == R.drawable.main_power_open
				&& res(plug.getDrawable()) == R.drawable.main_elec_new_open, 5000));
		Class<?>[] shortcuts = { LightControlActivity.class, CurtainControlActivity.class,
				SafeControlActivity.class, EnvironmentControlActivity.class,
				MulMediaControlActivity.class, PlugControlActivity.class };
		for (int i = 0; i < 6; i++) {
			// The light icon's grandparent is the first row of shortcuts and the plug icon's is
			// the second; i % 3 picks the column. For example, i=4 taps child 1 of the second row
			// and expects MulMediaControlActivity.
			View row = (View) (i < 3 ? light : plug).getParent().getParent();
			((ViewGroup) row).getChildAt(i % 3).performClick();
			// getNextStartedActivity consumes started intents in order, so each click is matched
			// against its own intent.
			assertEquals(shortcuts[i].getName(),
					shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void pullToRefreshListsTheMessagesAndAPushedOneIsAdded() throws Exception {
		// tap() finds the text anywhere in the window and clicks its nearest clickable ancestor.
		tap(main, "消息");
		ListView list = main.findViewById(R.id.MsgReflashListView);
		pull(list);
		// The pull sends the refresh request; the three texts are ones the server already holds.
		assertTrue(waitFor(() -> texts(list).containsAll(List.of("系统已升级到最新版本",
				"人体红外探测器触发报警", "客厅插座已按定时开启")), 5000));
		app.hcs.pushMessage(MessageStruct.MSG_PRIORITY_NOTIFY, 101, "客厅吊灯已打开");
		// A pushed message must appear at the top (index 0) without another pull.
		assertTrue(waitFor(() -> "客厅吊灯已打开".equals(texts(list).get(0)), 5000));
		// a pull asks only for what came after the newest message listed: nothing new here
		List<String> listed = texts(list);
		pull(list);
		assertTrue(waitFor(() -> ShadowToast.showedToast("没有消息"), 5000));
		assertEquals(listed, texts(list));
		// 退出, then log in again in the same process: each message is listed once
		main.findViewById(R.id.more_exit_btn).performClick();
		// The exit button opens a popup; the confirm button inside it does the exit.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_exit).performClick();
		// Android destroys the service the exit stopped
		GetMsgService.service.onDestroy();
		// Cleared so the static no longer points at the destroyed instance when the second login
		// runs in this same process.
		GetMsgService.service = null;
		// A second Main in the same process, used to detect messages that were stored or listed
		// twice.
		Main again = app.loginToMain();
		tap(again, "消息");
		// the list read back from the database has day lines (no text) and the newest first
		assertEquals(listed.stream().sorted().collect(Collectors.toList()),
				texts(again.findViewById(R.id.MsgReflashListView)).stream().filter(Objects::nonNull)
						.sorted().collect(Collectors.toList()));
	}

	@Test
	public void aHomeWithoutMessagesAnswersNoMessage() throws Exception {
		// The harness's server is replaced, so the one started in setUp is closed first.
		app.close();
		File sql = File.createTempFile("no-messages", ".sql");
		// Every line mentioning held_messages is removed from the script, which leaves the home
		// with no messages table or rows.
		Files.write(sql.toPath(), Files.readAllLines(new File("stubs/devices.sql").toPath()).stream()
				.filter(line -> !line.contains("held_messages")).collect(Collectors.toList()));
		// The new server reads the filtered script.
		app.hcs = new HcsServer(0, AppHarness.USER, AppHarness.PASSWORD, sql);
		app.hcs.start();
		// The temp file is deleted only after start(), because its path is handed to the server.
		sql.delete();
		main = app.loginToMain();
		pull(main.findViewById(R.id.MsgReflashListView));
		assertTrue(waitFor(() -> ShadowToast.showedToast("没有消息"), 5000));
	}

	@Test
	public void refreshWithoutAnAnswerEndsAfterFiveSeconds() {
		// With the server stopped, the refresh request gets no answer.
		app.hcs.stop();
		pull(main.findViewById(R.id.MsgReflashListView));
		// idleFor moves the main looper's clock forward 5 s, which fires the refresh timeout
		// without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(ShadowToast.showedToast("5秒超时，没有获取到消息"));
	}

	@Test
	public void sceneTapChangesTheDevicesStates() {
		tap(main, "情景");
		GridView grid = main.findViewById(R.id.scene_gridView);
		// tapScene clicks every grid item whose scene name matches.
		tapScene(grid, "回家");
		ImageView light = main.findViewById(R.id.iv_light);
		assertTrue(waitFor(() -> res(light.getDrawable()) == R.drawable.main_power_open
				&& app.hcs.getState(104)[0] == 1, 5000));
		tapScene(grid, "离家");
		// Leaving must switch the light icon back off and set device 114 to 1 and device 122 to 3
		// on the server.
		assertTrue(waitFor(() -> res(light.getDrawable()) == R.drawable.main_power
				&& app.hcs.getState(114)[0] == 1 && app.hcs.getState(122)[0] == 3, 5000));
	}

	@Test
	public void moreShowsAboutAndContactAndExitEndsThePages() {
		tap(main, "关于我们");
		AboutActivity about = open(AboutActivity.class);
		// The about page shows the version name with its suffix.
		assertEquals("v1.0.0版", text(about, R.id.versionName));
		tap(main, "客服热线");
		ContactActivity contact = open(ContactActivity.class);
		// The contact page lists five entries.
		assertEquals(5, ((ListView) contact.findViewById(R.id.contact_list)).getAdapter().getCount());
		main.findViewById(R.id.more_exit_btn).performClick();
		PopupWindow exit = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		exit.getContentView().findViewById(R.id.btn_exit).performClick();
		// The exit must finish every page, including those opened on top of Main.
		assertTrue(main.isFinishing() && about.isFinishing() && contact.isFinishing());
		// getNextStoppedService reports the service the exit stopped.
		assertEquals(GetMsgService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void settingsPersistAndTheRingTakesEffectAtOnce() {
		// ring on: a message in the background rings
		AppManager.getAppManager().setPause(true);
		// The app is marked paused first, so this message arrives as a background one.
		app.hcs.pushMessage(MessageStruct.MSG_PRIORITY_NOTIFY, 0, "有人按门铃");
		assertTrue(waitFor(() -> notification() != null
				&& "有人按门铃".equals(String.valueOf(notification().tickerText)), 5000));
		// Only the DEFAULT_SOUND bit is checked; any other default bits may be set.
		assertEquals(Notification.DEFAULT_SOUND, notification().defaults & Notification.DEFAULT_SOUND);
		AppManager.getAppManager().setPause(false);
		tap(main, "个性化设置");
		PersonalizedSettingActivity settings = open(PersonalizedSettingActivity.class);
		int[] switches = { R.id.myslipswitch_autosort, R.id.myslipswitch_autologin, R.id.videoQualitySet,
				R.id.myslipswitch_informring, R.id.myslipswitch_receives_message };
		// Each switch gets one click; afterwards the first three settings read true and the last
		// two false.
		for (int id : switches) {
			settings.findViewById(id).performClick();
		}
		// Values are read back from AppConfig, so they are the stored settings, not just the
		// states of the switches.
		AppConfig config = AppConfig.getAppConfig(settings);
		assertTrue(config.isDeviceAutoSort() && config.isAutoLogin() && config.isVideoHD());
		assertFalse(config.getIsInformRing() || config.getIsReceivesMmessage());
		// the test notification of the ring switch: vibration only
		assertEquals(Notification.DEFAULT_VIBRATE, notification().defaults);
		// The switch's test notification carries the app's notify icon.
		assertEquals(R.drawable.notify, notification().icon);
		// messages on again, ring still off: a message in the background notifies without sound
		settings.findViewById(R.id.myslipswitch_receives_message).performClick();
		// Paused again so that the next message counts as background.
		AppManager.getAppManager().setPause(true);
		app.hcs.pushMessage(MessageStruct.MSG_PRIORITY_NOTIFY, 0, "门铃响了");
		assertTrue(waitFor(() -> "门铃响了".equals(String.valueOf(notification().tickerText)), 5000));
		// With the ring off, the sound bit must be clear even though the message still notifies.
		assertEquals(0, notification().defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void backgroundChoiceChangesMainAndLaterPages() {
		tap(main, "个性化设置");
		tap(open(PersonalizedSettingActivity.class), "背景设置");
		BgSettingActivity bg = open(BgSettingActivity.class);
		((GridView) bg.findViewById(R.id.gridView)).performItemClick(null, 2, 2);
		View page = main.findViewById(R.id.main_rl);
		// Main's background changes without reopening Main.
		assertTrue(waitFor(() -> res(page.getBackground()) == R.drawable.bg003, 2000));
		tap(main, "关于我们");
		AboutActivity about = open(AboutActivity.class);
		// A page opened afterwards uses the same background.
		assertEquals(R.drawable.bg003, res(about.findViewById(R.id.ll_aboutlayout).getBackground()));
	}

	@Test
	public void alarmFrameShowsTheDialogNamingTheDevice() {
		// Setting device 115 to 1 makes the server send an alarm frame back to the app.
		Client.getInstance().sendComOperateDevice(115, 1);
		// The latest dialog must also contain alarm_content, since another dialog could be the
		// latest.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.alarm_content) != null, 5000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing() && ((TextView) dialog.findViewById(R.id.alarm_content)).getText()
				.toString().contains("人体红外探测器区域触发报警"));
	}

	/** A page that leaves while a frame is handed to the pages waits for the hand-out: the page after it still gets the frame. */
	@Test
	public void aPageLeavingDuringAHandOutLeavesTheNextPageItsFrame() throws Exception {
		// Records the frame types the second listener gets; the single-slot array lets the first
		// listener reach a thread created after it.
		List<Integer> got = new ArrayList<Integer>();
		Thread[] leaving = new Thread[1];
		// The first listener starts the removal thread and spins until that thread is BLOCKED on a
		// monitor held by the hand-out, or has ended, so the removal is attempted in the middle of
		// the hand-out.
		GetMsgService.LeaMessage first = msg -> {
			leaving[0].start();
			while (leaving[0].isAlive() && leaving[0].getState() != Thread.State.BLOCKED) {
				Thread.yield();
			}
		};
		// Removes the first listener from another thread while that listener is still being run.
		leaving[0] = new Thread(() -> GetMsgService.removeLeaMessagesListener(first));
		GetMsgService.addLeaMessagesListener(first);
		GetMsgService.addLeaMessagesListener(msg -> got.add(msg.getType()));
		// 0x8119: a frame that no page acts on
		GetMsgService.service.Message(new TranObject(0x8119, new byte[0]));
		// Waits until the removal finishes, which can happen only after the hand-out releases its
		// lock.
		leaving[0].join();
		// Exactly one entry: the second listener got the frame, and got it once.
		assertEquals(List.of(0x8119), got);
	}

	private static String text(android.app.Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static int res(Drawable drawable) {
		// getCreatedFromResId gives the resource id the drawable was loaded from, so image checks
		// compare resource ids.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static Notification notification() {
		// The app's notifications are read under id 291; a newer one posted with the same id
		// replaces the older, so this returns the latest.
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
				.getNotification(291);
	}

	/** Taps the view showing this text. */
	private static void tap(android.app.Activity page, String text) {
		List<View> found = new ArrayList<View>();
		// found is built as an ArrayList, so the cast that findViewsWithText needs is safe.
		page.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, text,
				View.FIND_VIEWS_WITH_TEXT);
		View view = found.get(0);
		// Climbs from the matched text to its first clickable ancestor, since the text is often a
		// label inside a clickable row.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** Pulls the message list down from its top and lets go. */
	private static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// Goes down at y=10, near the list top, and drags to y=900 before lifting, far enough to
		// release a refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 900, 0));
	}

	/** The listed messages, top first (position 0 is the pull header). */
	private static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		// Starts at 1 to skip the pull header; rows whose content is null, such as day lines, are
		// kept as null.
		for (int i = 1; i < adapter.getCount(); i++) {
			texts.add(((MessageStruct) adapter.getItem(i)).getMsgContentString());
		}
		return texts;
	}

	private static void tapScene(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// No break, so every scene with that name is clicked.
			if (name.equals(((SingleScenes) grid.getAdapter().getItem(i)).getScenesName())) {
				grid.performItemClick(null, i, i);
			}
		}
	}
}

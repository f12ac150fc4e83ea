/*
 * Drives each device page from the Main screen's shortcuts and checks both ends of every command:
 * the state bytes the HCS stores, read through state(), and what the page shows afterwards. Every
 * test logs in with the shared AppHarness and taps a shortcut by its label. It then opens the
 * started page, taps a device in its grid with tapDevice, and waits with await, which polls for up
 * to 5 s because replies arrive on network threads. Sends made through Client.getInstance() change
 * a device without going through the page. tearDown resets the auto-sort flag because it is
 * global.
 */
package com.lo.activity;

import static com.lo.AppHarness.open;
import static com.lo.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo.AppHarness;
import com.lo.adapter.CurtainAdapter;
import com.lo.adapter.SafeAdapter;
import com.lo.app.AppConfig;
import com.lo.client.Client;
import com.lo.devices.AbstractDevice;
import com.lo.devices.DeviceCurtain;
import com.lo.service.GetMsgService;
import com.lo.struct.DevGetState;
import com.lo.views.MorePicturePlay;
import com.lo.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The device pages opened from Main's shortcuts, against the stand-in HCS. */
@RunWith(RobolectricTestRunner.class)
public class DevicePagesTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		// AppConfig is a singleton that outlives the test. devicesThatAreOnComeFirst turns
		// auto-sort on, and leaving it on would reorder the grids of every later test.
		AppConfig.getAppConfig().setDeviceAutoSort(false);
		app.close();
	}

	/** Taps the view showing the text, or the nearest parent taking taps. */
	private static void tap(Activity page, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// The matched view is often a plain label without a listener, so the loop below climbs to
		// the row or button that handles the tap. The text must be on screen, because found.get(0)
		// throws on an empty list.
		page.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View view = found.get(0);
		// Some ancestor must carry a click listener, because the climb has no stopping point of
		// its own.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** Taps the device's item in the page's grid; gives the item. */
	private static View tapDevice(Activity page, int gridId, int deviceId) {
		AdapterView<?> grid = (AdapterView<?>) page.findViewById(gridId);
		// The grid fills only after the page's first layout. Waiting for a child keeps getChildAt
		// below from returning null.
		waitFor(() -> grid.getChildCount() > 0, 5000);
		int i = 0;
		// This is a linear search by device id over the adapter's items. The id must be present,
		// because the loop has no end check.
		while (((AbstractDevice) grid.getItemAtPosition(i)).getDeviceID() != deviceId) {
			i++;
		}
		// Children are indexed from the first visible position, so position 5 with first visible 2
		// is child 3. The item must therefore be on screen.
		View item = grid.getChildAt(i - grid.getFirstVisiblePosition());
		grid.performItemClick(item, i, i);
		return item;
	}

	/** The ids in the list's order; the list may be sorted meanwhile on the network thread. */
	private static List<Integer> ids(List<? extends AbstractDevice> devices) {
		List<Integer> ids = new ArrayList<Integer>();
		// Copying to an array takes one snapshot, so the loop never walks the list while the
		// network thread reorders it.
		for (AbstractDevice device : devices.toArray(new AbstractDevice[0])) {
			ids.add(device.getDeviceID());
		}
		return ids;
	}

	private static boolean shows(View view, String text) {
		return ((TextView) view).getText().toString().equals(text);
	}

	private static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static void await(BooleanSupplier condition) {
		assertTrue(waitFor(condition, 5000));
	}

	private int state(int deviceId, int parm) {
		// The state bytes are signed, and masking gives 0 to 255, so a stored -1 reads as 255.
		return app.hcs.getState(deviceId)[parm] & 0xFF;
	}

	@Test
	public void lightTappedAndItsIconFollowing() throws Exception {
		tap(app.loginToMain(), "灯光");
		View item = tapDevice(open(LightControlActivity.class), R.id.lignt_gridView, 101);
		// Both halves must hold together: byte 0 of 101 is 1, and the item's icon was rebuilt from
		// the on drawable, which shows the page followed the reply.
		await(() -> state(101, 0) == 1
				&& image(item.findViewById(R.id.light_switch_icon)) == R.drawable.light_switch_on);
	}

	@Test
	public void curtainOpenedStoppedAndClosedWithItsAnimation() throws Exception {
		tap(app.loginToMain(), "窗帘");
		tapDevice(open(CurtainControlActivity.class), R.id.lignt_gridView, 104);
		// 104's page; 132, the other pull curtain, has its page built after it
		View page = ((ViewGroup) open(CurtainSlideControl.class).findViewById(R.id.viewpage)).getChildAt(0);
		// The slide page's tag holds the device it commands.
		assertEquals(104, ((AbstractDevice) page.getTag()).getDeviceID());
		MorePicturePlay image = (MorePicturePlay) page.findViewById(R.id.curtain_image);
		page.findViewById(R.id.drape_up_button).performClick();
		// Frame 2 or later means the opening animation has advanced, not merely started.
		await(() -> state(104, 0) == 1 && image.getCurrentBitmapId() >= 2);
		page.findViewById(R.id.drape_stop_button).performClick();
		// The condition never holds, so this is a plain 700 ms wait during which a running
		// animation would move on.
		waitFor(() -> false, 700);
		int stopped = image.getCurrentBitmapId();
		waitFor(() -> false, 700);
		// Two frames sampled 700 ms apart match only if the stop button halted the animation.
		assertEquals(stopped, image.getCurrentBitmapId());
		page.findViewById(R.id.drape_down_button).performClick();
		// Closing plays the frames backwards, so the id falls below the frame where the animation
		// stopped.
		await(() -> state(104, 0) == 0 && image.getCurrentBitmapId() < stopped);
	}

	@Test
	public void lightLevelAndAirConditionerCoolingAtTheShownTemperature() throws Exception {
		tap(app.loginToMain(), "环境");
		EnvironmentControlActivity environment = open(EnvironmentControlActivity.class);
		View sensor = tapDevice(environment, R.id.lignt_gridView, 110);
		// The sensor's tile shows its level beside the room once its state reply arrives.
		await(() -> shows(sensor.findViewById(R.id.tv_safetydevice_lcation), "客厅(中等)"));
		tapDevice(environment, R.id.lignt_gridView, 108);
		ConditionActivity condition = open(ConditionActivity.class);
		View onOff = condition.findViewById(R.id.close2open);
		await(() -> shows(condition.findViewById(R.id.tv_indoor_temperature), "23.5℃")
				&& shows(condition.findViewById(R.id.tv_indoor_relative_humidity), "65.3%")
				&& shows(onOff, "关闭"));
		tap(condition, "制冷");
		// This is read after the tap on 制冷, so the check below ties the temperature the page sent
		// to the one it shows.
		int shown = Integer.parseInt(((TextView) condition.findViewById(R.id.tmp)).getText().toString());
		// Bytes 2 and 3 form one big-endian value: 1 and 144 give 1 × 256 + 144 = 400.
		await(() -> state(108, 0) == 1 && state(108, 2) * 256 + state(108, 3) == 400
				&& state(108, 7) == shown && shows(onOff, "开启"));
		// 开关 toggles, so a second tap turns the air conditioner back off.
		tap(condition, "开关");
		await(() -> state(108, 0) == 0 && shows(onOff, "关闭"));
	}

	@Test
	public void tvKeyAndMusicPlayingWithTheSongShown() throws Exception {
		tap(app.loginToMain(), "多媒体");
		MulMediaControlActivity media = open(MulMediaControlActivity.class);
		tapDevice(media, R.id.MutiMediaGridView, 106);
		open(WatchActivity.class).findViewById(R.id.IR_Btn_key_tv_power).performClick();
		await(() -> state(106, 0) == 1 && state(106, 3) == 0x14);
		tapDevice(media, R.id.MutiMediaGridView, 107);
		BgMusicActivity music = open(BgMusicActivity.class);
		View play = music.findViewById(R.id.play_btn);
		View song = music.findViewById(R.id.musicname_tv);
		await(() -> shows(song, "月亮代表我的心"));
		play.performClick();
		// The play button's tag becomes 1 once the page treats the player as playing.
		await(() -> Integer.valueOf(1).equals(play.getTag()));
		music.findViewById(R.id.next_btn).performClick();
		await(() -> shows(song, "童年")
				&& shows(music.findViewById(R.id.artist_tv), "罗大佑"));
		// the bedroom player skips its song: this page still shows its own player's
		List<Integer> heard = new CopyOnWriteArrayList<Integer>();
		// This collects the device id of every state reply the service receives, so the test can
		// tell when the reply for 134 has been delivered.
		GetMsgService.addLeaMessagesListener(message -> {
			if (message.getType() == Constants.BinTranInfo.LONET_RESP_EDVSTATE) {
				heard.add(new DevGetState(message.getBytes()).getDevID());
			}
		});
		Client.getInstance().sendComOperateDevice(134, 4);
		await(() -> heard.contains(134));
		// Once the reply for 134 is heard, the page has had its chance to act on it. Idling the
		// main looper runs any UI update it posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shows(song, "童年"));
	}

	@Test
	public void doorLockAlarmAndValveWithTheirStatesOrTheFailure() throws Exception {
		tap(app.loginToMain(), "安防");
		SafeControlActivity safe = open(SafeControlActivity.class);
		tapDevice(safe, R.id.gridView, 113);
		DoorLockActivity lock = open(DoorLockActivity.class);
		View locked = lock.findViewById(R.id.state_tv);
		await(() -> shows(locked, "锁关"));
		tap(lock, "开锁");
		await(() -> state(113, 1) == 0 && shows(locked, "锁开"));
		tapDevice(safe, R.id.gridView, 114);
		AlarmActivity alarm = open(AlarmActivity.class);
		alarm.findViewById(R.id.btn_open_alarm).performClick();
		await(() -> state(114, 2) == 1);
		assertEquals(R.drawable.open_alarm_img, image(alarm.findViewById(R.id.state_img)));
		// a detector goes off: the page says so until the alarm is disarmed
		View alarming = alarm.findViewById(R.id.state_tv);
		// 115 is set from the client, not from the alarm page, so the page learns of it only
		// through the state it receives.
		Client.getInstance().sendComOperateDevice(115, 1);
		await(() -> shows(alarming, "正在报警."));
		alarm.findViewById(R.id.btn_close_alarm).performClick();
		// Disarming clears byte 3 of 114 and empties the status text.
		await(() -> state(114, 3) == 0 && shows(alarming, ""));
		tapDevice(safe, R.id.gridView, 122);
		GasActivity gas = open(GasActivity.class);
		View valve = gas.findViewById(R.id.gas_state_tv);
		gas.findViewById(R.id.btn_close_alarm).performClick();
		// This is checked straight after the tap, before any reply arrives, so the animation runs
		// while the command is pending.
		assertTrue(((AnimationDrawable) gas.findViewById(R.id.state_img).getBackground()).isRunning());
		await(() -> shows(valve, "阀门关"));
		gas.findViewById(R.id.btn_open_alarm).performClick();
		await(() -> shows(valve, "阀门开"));
		// a send that fails
		Client.getInstance().setLogined(false);
		gas.findViewById(R.id.btn_close_alarm).performClick();
		await(() -> "操作失败.".equals(ShadowToast.getTextOfLatestToast()));
		// Byte 0 of 122 is still 1, so the failed close never reached the HCS.
		assertEquals(1, state(122, 0));
	}

	@Test
	public void devicesThatAreOnComeFirst() throws Exception {
		// The flag must be set before login so that the grids sort as their first state replies
		// arrive.
		AppConfig.getAppConfig().setDeviceAutoSort(true);
		Main main = app.loginToMain();
		// one curtain open: the page's first state replies list it first
		Client.getInstance().sendComOperateDevice(132, 1);
		// 132 is opened before its page exists, so its first state reply already shows it on.
		await(() -> state(132, 0) == 1);
		tap(main, "窗帘");
		CurtainControlActivity page = open(CurtainControlActivity.class);
		// getData gives the adapter's own list, so the list follows every later re-sort.
		List<DeviceCurtain> curtains = ((CurtainAdapter) ((AdapterView<?>) page
				.findViewById(R.id.lignt_gridView)).getAdapter()).getData();
		await(() -> ids(curtains).get(0) == 132);
		// The two ids are copied at once because the live list will be reordered. With three
		// curtains, positions 1 and 2 hold the two other than 132.
		List<Integer> others = new ArrayList<Integer>(ids(curtains).subList(1, 3));
		for (int id : others) {
			Client.getInstance().sendComOperateDevice(id, 1);
		}
		// Both other curtains are on: 1 + 1 = 2.
		await(() -> state(others.get(0), 0) + state(others.get(1), 0) == 2);
		// 132's page: closing it moves it last, [1,1,0]; the page still commands 132
		tapDevice(page, R.id.lignt_gridView, 132);
		View slide = ((ViewGroup) open(CurtainSlideControl.class).findViewById(R.id.viewpage)).getChildAt(0);
		assertEquals(132, ((AbstractDevice) slide.getTag()).getDeviceID());
		slide.findViewById(R.id.drape_down_button).performClick();
		// The expected order is the other two curtains in their current order, followed by 132.
		List<Integer> expected = new ArrayList<Integer>(others);
		expected.add(132);
		await(() -> ids(curtains).equals(expected));
		// The slide page still holds 132 after the re-sort, so this tap acts on 132 and not on
		// whatever now sits in its old grid position.
		slide.findViewById(R.id.drape_up_button).performClick();
		await(() -> state(132, 0) == 1);

		// lock and valves on, the alarm off, listed by type: the first replies give [1,0,1,1]
		tap(main, "安防");
		List<AbstractDevice> safe = ((SafeAdapter) ((AdapterView<?>) open(SafeControlActivity.class)
				.findViewById(R.id.gridView)).getAdapter()).getData();
		// Only the first four entries are compared, so any further safety devices after them do
		// not matter.
		await(() -> ids(safe).subList(0, 4).equals(Arrays.asList(113, 122, 123, 114)));
	}
}

package com.lo.activity;

import static com.lo.AppHarness.open;
import static com.lo.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo.AppHarness;
import com.lo.adapter.CurtainAdapter;
import com.lo.adapter.SafeAdapter;
import com.lo.app.AppConfig;
import com.lo.client.Client;
import com.lo.devices.AbstractDevice;
import com.lo.views.MorePicturePlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J17-J21: the device pages opened from Main's shortcuts, against the stand-in HCS. */
@RunWith(RobolectricTestRunner.class)
public class DevicePagesTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		AppConfig.getAppConfig().setDeviceAutoSort(false);
		app.close();
	}

	/** Taps the view showing the text, or the nearest parent that takes the tap. */
	private static void tap(Activity page, String text) {
		ArrayList<View> found = new ArrayList<View>();
		page.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View view = found.get(0);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** Taps the device's item in the page's grid; gives the item's view. */
	private static View tapDevice(Activity page, int gridId, int deviceId) {
		AdapterView<?> grid = (AdapterView<?>) page.findViewById(gridId);
		waitFor(() -> grid.getChildCount() > 0, 5000);
		for (int i = 0; i < grid.getCount(); i++) {
			if (((AbstractDevice) grid.getItemAtPosition(i)).getDeviceID() == deviceId) {
				View item = grid.getChildAt(i - grid.getFirstVisiblePosition());
				grid.performItemClick(item, i, i);
				return item;
			}
		}
		throw new AssertionError("no device " + deviceId);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int image(View view, int id) {
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private int state(int deviceId, int parm) {
		return app.hcs.getState(deviceId)[parm] & 0xFF;
	}

	private static boolean running(GasActivity gas) {
		return ((AnimationDrawable) gas.findViewById(R.id.state_img).getBackground()).isRunning();
	}

	private static List<Integer> ids(List<? extends AbstractDevice> devices) {
		List<Integer> ids = new ArrayList<Integer>();
		for (AbstractDevice device : new ArrayList<AbstractDevice>(devices)) {
			ids.add(device.getDeviceID());
		}
		return ids;
	}

	@Test
	public void lightTappedAndItsIconFollowing() throws Exception {
		tap(app.loginToMain(), "灯光");
		LightControlActivity lights = open(LightControlActivity.class);
		View item = tapDevice(lights, R.id.lignt_gridView, 101);
		assertTrue(waitFor(() -> state(101, 0) == 1
				&& image(item, R.id.light_switch_icon) == R.drawable.light_switch_on, 5000));
	}

	@Test
	public void curtainOpenedStoppedAndClosedWithItsAnimation() throws Exception {
		tap(app.loginToMain(), "窗帘");
		CurtainControlActivity curtains = open(CurtainControlActivity.class);
		tapDevice(curtains, R.id.lignt_gridView, 104);
		CurtainSlideControl slide = open(CurtainSlideControl.class);
		ViewPager pager = (ViewPager) slide.findViewById(R.id.viewpage);
		// 104's page, shown first; 132, the other pull curtain, has its page built after it
		View page = pager.getChildAt(0);
		assertEquals(104, ((AbstractDevice) page.getTag()).getDeviceID());
		MorePicturePlay image = (MorePicturePlay) page.findViewById(R.id.curtain_image);
		page.findViewById(R.id.drape_up_button).performClick();
		assertTrue(waitFor(() -> state(104, 0) == 1 && image.getCurrentBitmapId() >= 2, 5000));
		page.findViewById(R.id.drape_stop_button).performClick();
		waitFor(() -> false, 700);
		int stopped = image.getCurrentBitmapId();
		waitFor(() -> false, 700);
		assertEquals(stopped, image.getCurrentBitmapId());
		page.findViewById(R.id.drape_down_button).performClick();
		assertTrue(waitFor(() -> state(104, 0) == 0 && image.getCurrentBitmapId() < stopped, 5000));
	}

	@Test
	public void lightLevelAndAirConditionerCoolingAtTheShownTemperature() throws Exception {
		tap(app.loginToMain(), "环境");
		EnvironmentControlActivity environment = open(EnvironmentControlActivity.class);
		View sensor = tapDevice(environment, R.id.lignt_gridView, 110);
		assertTrue(waitFor(() -> text(sensor, R.id.tv_safetydevice_lcation).endsWith("(中等)"), 5000));
		tapDevice(environment, R.id.lignt_gridView, 108);
		ConditionActivity condition = open(ConditionActivity.class);
		View screen = condition.getWindow().getDecorView();
		assertTrue(waitFor(() -> text(screen, R.id.tv_indoor_temperature).equals("23.5℃")
				&& text(screen, R.id.tv_indoor_relative_humidity).equals("65.3%")
				&& text(screen, R.id.close2open).equals("关闭"), 5000));
		tap(condition, "制冷");
		int shown = Integer.parseInt(text(screen, R.id.tmp));
		assertTrue(waitFor(() -> state(108, 0) == 1 && state(108, 2) * 256 + state(108, 3) == 400
				&& state(108, 7) == shown && text(screen, R.id.close2open).equals("开启"), 5000));
		tap(condition, "开关");
		assertTrue(waitFor(() -> state(108, 0) == 0 && text(screen, R.id.close2open).equals("关闭"), 5000));
	}

	@Test
	public void tvKeyAndMusicPlayingWithTheSongShown() throws Exception {
		tap(app.loginToMain(), "多媒体");
		MulMediaControlActivity media = open(MulMediaControlActivity.class);
		tapDevice(media, R.id.MutiMediaGridView, 106);
		open(WatchActivity.class).findViewById(R.id.IR_Btn_key_tv_power).performClick();
		assertTrue(waitFor(() -> state(106, 0) == 1 && state(106, 3) == 0x14, 5000));
		tapDevice(media, R.id.MutiMediaGridView, 107);
		BgMusicActivity music = open(BgMusicActivity.class);
		View screen = music.getWindow().getDecorView();
		View play = music.findViewById(R.id.play_btn);
		assertTrue(waitFor(() -> text(screen, R.id.musicname_tv).equals("月亮代表我的心"), 5000));
		play.performClick();
		// playing: the button now pauses
		assertTrue(waitFor(() -> Integer.valueOf(1).equals(play.getTag()), 5000));
		music.findViewById(R.id.next_btn).performClick();
		assertTrue(waitFor(() -> text(screen, R.id.musicname_tv).equals("童年")
				&& text(screen, R.id.artist_tv).equals("罗大佑"), 5000));
	}

	@Test
	public void doorLockAlarmAndValveWithTheirStates() throws Exception {
		tap(app.loginToMain(), "安防");
		SafeControlActivity safe = open(SafeControlActivity.class);
		tapDevice(safe, R.id.gridView, 113);
		DoorLockActivity lock = open(DoorLockActivity.class);
		assertTrue(waitFor(() -> text(lock.getWindow().getDecorView(), R.id.state_tv).equals("锁关"), 5000));
		tap(lock, "开锁");
		assertTrue(waitFor(() -> state(113, 1) == 0
				&& text(lock.getWindow().getDecorView(), R.id.state_tv).equals("锁开"), 5000));
		tapDevice(safe, R.id.gridView, 114);
		AlarmActivity alarm = open(AlarmActivity.class);
		alarm.findViewById(R.id.btn_open_alarm).performClick();
		assertTrue(waitFor(() -> state(114, 2) == 1, 5000));
		assertEquals(R.drawable.open_alarm_img, image(alarm.getWindow().getDecorView(), R.id.state_img));
		tapDevice(safe, R.id.gridView, 122);
		GasActivity gas = open(GasActivity.class);
		gas.findViewById(R.id.btn_close_alarm).performClick();
		assertTrue(running(gas));
		assertTrue(waitFor(() -> text(gas.getWindow().getDecorView(), R.id.gas_state_tv).equals("阀门关"), 5000));
		gas.findViewById(R.id.btn_open_alarm).performClick();
		assertTrue(waitFor(() -> text(gas.getWindow().getDecorView(), R.id.gas_state_tv).equals("阀门开"), 5000));
	}

	@Test
	public void failedValveSendShowsTheFailure() throws Exception {
		tap(app.loginToMain(), "安防");
		tapDevice(open(SafeControlActivity.class), R.id.gridView, 122);
		GasActivity gas = open(GasActivity.class);
		Client.getInstance().setLogined(false);
		gas.findViewById(R.id.btn_close_alarm).performClick();
		waitFor(() -> false, 300);
		assertEquals("操作失败.", ShadowToast.getTextOfLatestToast());
		assertFalse(running(gas));
		assertEquals(1, state(122, 0));
	}

	@Test
	public void devicesThatAreOnComeFirst() throws Exception {
		AppConfig.getAppConfig().setDeviceAutoSort(true);
		Main main = app.loginToMain();
		tap(main, "窗帘");
		CurtainControlActivity curtains = open(CurtainControlActivity.class);
		List<?> list = ((CurtainAdapter) ((AdapterView<?>) curtains.findViewById(R.id.lignt_gridView))
				.getAdapter()).getData();
		for (int id : new int[] { 104, 105, 132 }) {
			Client.getInstance().sendComOperateDevice(id, 1);
		}
		assertTrue(waitFor(() -> state(104, 0) + state(105, 0) + state(132, 0) == 3, 5000));
		waitFor(() -> false, 300);
		// all open; the first closes: [0,1,1]
		List<Integer> order = ids((List<AbstractDevice>) list);
		Client.getInstance().sendComOperateDevice(order.get(0), 2);
		List<Integer> expected = Arrays.asList(order.get(1), order.get(2), order.get(0));
		assertTrue(waitFor(() -> ids((List<AbstractDevice>) list).equals(expected), 5000));

		// security: lock, gas valve, water valve and the armed alarm on; the gas valve closes
		tap(main, "安防");
		SafeControlActivity safe = open(SafeControlActivity.class);
		List<AbstractDevice> devices = ((SafeAdapter) ((AdapterView<?>) safe.findViewById(R.id.gridView))
				.getAdapter()).getData();
		Client.getInstance().sendComOperateDevice(114, 1);
		assertTrue(waitFor(() -> ids(devices).subList(0, 4).equals(Arrays.asList(113, 122, 123, 114)), 5000));
		Client.getInstance().sendComOperateDevice(122, 2);
		assertTrue(waitFor(() -> ids(devices).subList(0, 4).equals(Arrays.asList(113, 123, 114, 122)), 5000));
	}
}

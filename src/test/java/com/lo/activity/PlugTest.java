/*
 * Drives the plug pages against an HcsServer: the plug grid opened from Main, one plug's detail
 * page with its electricity chart and schedule list, and the schedule setup page.
 * @Config(qualifiers = "h1000dp") gives a tall screen, so grid tiles and list rows get laid out
 * and can be pressed at coordinates. openPlugs logs in and waits for two tiles, and openDetail
 * long-presses the first tile. setup() finds the ScheduleSetupActivity intent the detail page
 * started, builds that activity, runs the test's steps on it and feeds its result back by hand,
 * because Robolectric does not deliver activity results by itself. Server state is read through
 * app.hcs.getState, mostly for device 103, which the first tile switches.
 */
package com.lo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lo.AppHarness;
import com.lo.schedule.ScheduleManager;
import com.lo.schedule.SingleSchedule;
import com.lo.util.NetDataTypeTransform;
import com.lo.views.LeaSlipSwitch;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import hcs.HcsServer;

/** Plugs and their electricity chart, and a plug's schedules, against the stand-in HCS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlugTest {
	private final AppHarness app = new AppHarness();

	@After
	public void tearDown() {
		app.close();
	}

	private PlugControlActivity openPlugs() throws Exception {
		Main main = app.loginToMain();
		((View) main.findViewById(R.id.iv_elec).getParent()).performClick();
		PlugControlActivity plugs = AppHarness.open(PlugControlActivity.class);
		// The result of waitFor is ignored; a grid with fewer tiles makes the tests fail on their
		// own checks later.
		AppHarness.waitFor(() -> grid(plugs).getChildCount() == 2, 5000);
		return plugs;
	}

	private int state103() {
		// Reads an int from device 103's state bytes at offset 0; tests compare it with 0 (off)
		// and 1 (on).
		return NetDataTypeTransform.bytesToInt(app.hcs.getState(103), 0);
	}

	private static AbsListView grid(PlugControlActivity plugs) {
		return (AbsListView) plugs.findViewById(R.id.plug_gridView);
	}

	/** A finger on the child's middle, held for the given time. */
	private static void press(AbsListView list, View child, long holdMillis) {
		// Child bounds are in the list's coordinates, which is where the events are dispatched.
		float x = child.getLeft() + child.getWidth() / 2f;
		float y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advances the main looper's clock while the finger is down; 1000 ms is longer than the
		// system long-press timeout, so the press becomes a long press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, x, y, 0));
		// Runs the callbacks the lift posted, such as a click, before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String text(Activity page, int id) {
		return text(page.getWindow().getDecorView(), id);
	}

	/** Long press on the living-room plug, as a finger does: its page opens. */
	private PlugShowElecAndSchedule openDetail(PlugControlActivity plugs) {
		press(grid(plugs), grid(plugs).getChildAt(0), 1000);
		return AppHarness.open(PlugShowElecAndSchedule.class);
	}

	private static XYSeries plotted(PlugShowElecAndSchedule page) {
		// mDataset is a private field of the page, read by reflection; with no series yet, null
		// means nothing is plotted.
		XYMultipleSeriesDataset dataset = ReflectionHelpers.getField(page, "mDataset");
		return dataset.getSeriesCount() == 0 ? null : dataset.getSeriesAt(0);
	}

	/**
	 * Opens the schedule page the detail page started, does what is asked there, goes back; the
	 * page closes once the HCS has taken the schedule.
	 */
	private static ScheduleSetupActivity setup(PlugShowElecAndSchedule page, Consumer<ScheduleSetupActivity> use) {
		// Each call consumes one started intent; intents for other activities are skipped until
		// the setup page's intent is found.
		IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		while (!started.intent.getComponent().getClassName().equals(ScheduleSetupActivity.class.getName())) {
			started = shadowOf(page).getNextStartedActivityForResult();
		}
		// Built with the very intent the page sent, so the setup page sees that intent's extras.
		ScheduleSetupActivity setup = Robolectric.buildActivity(ScheduleSetupActivity.class, started.intent).setup().get();
		use.accept(setup);
		setup.findViewById(R.id.header_back).performClick();
		// The page finishes only after the server has taken the schedule; if it has not within 2
		// s, no result is delivered and the setup page stays open.
		if (AppHarness.waitFor(setup::isFinishing, 2000)) {
			// Hands the setup page's result code to the detail page, as onActivityResult would.
			shadowOf(page).receiveResult(started.intent, shadowOf(setup).getResultCode(), null);
		}
		return setup;
	}

	/** Logs out and in again to the same stand-in, which sends its devices.db anew. */
	private PlugShowElecAndSchedule relogin() throws Exception {
		// app.hcs is detached before close and restored afterwards, so the close does not touch
		// the running server and the next login reaches it with the state it kept.
		HcsServer hcs = app.hcs;
		app.hcs = null;
		app.close();
		app.hcs = hcs;
		return openDetail(openPlugs());
	}

	private static int resId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void tappedPlugGoesOnAndShowsItsFigures() throws Exception {
		PlugControlActivity plugs = openPlugs();
		AbsListView grid = grid(plugs);
		assertEquals("客厅插座", text(grid.getChildAt(0), R.id.tv_plug_name));
		assertEquals("0.0瓦", text(grid.getChildAt(0), R.id.tv_plug_power));

		// A tap on the first tile switches that plug on.
		grid.performItemClick(grid.getChildAt(0), 0, 0);

		// The power figure changes only once the server reports it, so the test polls; the other
		// figures are read after it.
		assertTrue(AppHarness.waitFor(() -> "60.0瓦".equals(text(grid.getChildAt(0), R.id.tv_plug_power)), 5000));
		assertEquals(1, state103());
		assertEquals("35.8度", text(grid.getChildAt(0), R.id.tv_plug_total_powerconsumption));
		assertEquals("1.25度", text(grid.getChildAt(0), R.id.tv_plug_powerconsumption));
	}

	@Test
	public void detailChartPlotsTheHcsHoursOfAChosenDay() throws Exception {
		PlugControlActivity plugs = openPlugs();
		grid(plugs).performItemClick(grid(plugs).getChildAt(0), 0, 0);
		// The plug must be on before the detail page opens.
		assertTrue(AppHarness.waitFor(() -> state103() == 1, 5000));
		// the device's clock (Robolectric's starts at 1970-01-01) shows the real day
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		PlugShowElecAndSchedule page = openDetail(plugs);
		// The chart gets its first series from the page's own request for today's hours.
		assertTrue("today's hours", AppHarness.waitFor(() -> plotted(page) != null, 5000));
		// 查询 before a day is picked asks for the day the button shows: today, whose first hour
		// the home file records (it has no record of 1970-01-01)
		assertTrue(AppHarness.waitFor(() -> plotted(page).getY(0) == 15, 5000));
		Button day = (Button) page.findViewById(R.id.selectTimeButton);
		((ViewGroup) day.getParent()).getChildAt(1).performClick();
		// For a whole second after 查询 (the button beside the day button), the first hour stays at
		// 15.
		assertFalse(AppHarness.waitFor(() -> plotted(page).getY(0) != 15, 1000));

		day.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument is zero-based, as in DatePicker, so 2 is the third month.
		picker.updateDate(2024, 2, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the date-set callback so the button shows the chosen day before 查询 is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		((ViewGroup) day.getParent()).getChildAt(1).performClick();

		// Waits for hour 20 to show 60, the sign that the chosen day's data has replaced today's.
		assertTrue(AppHarness.waitFor(() -> plotted(page).getY(20) == 60, 5000));
		XYSeries hours = plotted(page);
		assertEquals(24, hours.getItemCount());
		// the home file's record of that day: on from 18:30 to 23:00 at 60 W
		for (int i = 0; i < 24; i++) {
			assertEquals(i, hours.getX(i), 0);
			// Expected per hour: at 18 the plug is on for 30 of 60 minutes at 60 W, giving 30;
			// hours 19 to 22 give 60; every other hour gives 0.
			assertEquals(i == 18 ? 30 : i > 18 && i < 23 ? 60 : 0, hours.getY(i), 0);
		}
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(page, "mRenderer");
		// The Y axis is scaled to the largest hourly value, 60.
		assertEquals(60, renderer.getYAxisMax(), 0);
	}

	@Test
	public void scheduleAddedListedReopenedAndDisabled() throws Exception {
		PlugShowElecAndSchedule page = openDetail(openPlugs());
		ListView list = (ListView) page.findViewById(R.id.ScheduleListView);
		// the home's schedule 3: the plug on at 18:30 on working days
		assertEquals(1 + 1, list.getAdapter().getCount());
		// getView builds a fresh row for position 0, so its texts show the adapter's current data.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("18:30", text(row, R.id.shcedule_list_btn_effect_time));
		assertEquals("工作日", text(row, R.id.shcedule_list_btn_repeat_date));

		page.findViewById(R.id.listViewAddScheduleButton).performClick();
		// Sets 7:05, selects Sunday and Saturday, ticks randomize and flips the action switch to
		// on.
		setup(page, s -> {
			s.findViewById(R.id.btnChooseMinutes).performClick();
			TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
			clock.updateTime(7, 5);
			clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			s.findViewById(R.id.btn_select_sunday).performClick();
			s.findViewById(R.id.btn_select_saturday).performClick();
			s.findViewById(R.id.randomizeCheckBox).performClick();
			s.findViewById(R.id.scheduleActionSwitch).performClick();
		});
		// The new schedule adds one row before the footer.
		assertEquals(2 + 1, list.getAdapter().getCount());
		row = list.getAdapter().getView(1, null, list);
		assertEquals("7:05", text(row, R.id.shcedule_list_btn_effect_time));
		// Selected days are listed with a space after each, Sunday first.
		assertEquals("日 六 ", text(row, R.id.shcedule_list_btn_repeat_date));
		assertEquals("开", text(row, R.id.scheduleTVDeviceState));

		// A tap on the new row reopens it for editing.
		list.performItemClick(row, 1, 1);
		setup(page, s -> {
			assertEquals("修改计划任务", text(s, R.id.header_title));
			// The time button shows hours and minutes as "7 : 05".
			assertEquals("7 : 05", text(s, R.id.btnChooseMinutes));
			// Each day button keeps its selection as a Boolean tag.
			assertTrue((Boolean) s.findViewById(R.id.btn_select_sunday).getTag());
			assertFalse((Boolean) s.findViewById(R.id.btn_select_monday).getTag());
			assertEquals(R.drawable.schedule_checkbox_checked, resId(s.findViewById(R.id.randomizeCheckBox).getBackground()));
			assertTrue(((LeaSlipSwitch) s.findViewById(R.id.scheduleActionSwitch)).getSwitchState());
		});

		// schedule 3 now at 6:45, Sunday instead of Monday
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Selects Monday and Sunday, which flips both: Monday off, Sunday on.
		setup(page, s -> {
			s.findViewById(R.id.btnChooseMinutes).performClick();
			TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
			clock.updateTime(6, 45);
			clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			s.findViewById(R.id.btn_select_monday).performClick();
			s.findViewById(R.id.btn_select_sunday).performClick();
		});

		// Index 1 of device 103's schedules is the one added above.
		SingleSchedule schedule = ScheduleManager.getInstance().findSchedulesByDeviceId(103).get(1);
		assertTrue(schedule.isEnabled());
		// The flag flips at once, before the server answers; a progress dialog stays up until the
		// answer arrives.
		row.findViewById(R.id.enableScheduleIV).performClick();
		assertFalse(schedule.isEnabled());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(AppHarness.waitFor(() -> !progress.isShowing(), 5000));
		// Rebuilt so the icon reflects the new state.
		row = list.getAdapter().getView(1, null, list);
		assertEquals(R.drawable.schedule_off, resId(((ImageView) row.findViewById(R.id.enableScheduleIV)).getDrawable()));

		// the HCS kept them: the next login's devices.db lists the new one first (by id)
		ListView relisted = (ListView) relogin().findViewById(R.id.ScheduleListView);
		assertEquals(2 + 1, relisted.getAdapter().getCount());
		// After the new login the added schedule is listed first, with the disabled state it kept.
		row = relisted.getAdapter().getView(0, null, relisted);
		assertEquals("7:05", text(row, R.id.shcedule_list_btn_effect_time));
		assertEquals("日 六 ", text(row, R.id.shcedule_list_btn_repeat_date));
		assertEquals("开", text(row, R.id.scheduleTVDeviceState));
		assertEquals(R.drawable.schedule_off, resId(((ImageView) row.findViewById(R.id.enableScheduleIV)).getDrawable()));
		row = relisted.getAdapter().getView(1, null, relisted);
		assertEquals("6:45", text(row, R.id.shcedule_list_btn_effect_time));
		// Monday was removed and Sunday added, leaving Sunday plus Tuesday to Friday.
		assertEquals("日 二 三 四 五 ", text(row, R.id.shcedule_list_btn_repeat_date));
		assertEquals("开", text(row, R.id.scheduleTVDeviceState));

		// with no HCS to answer, a switch times out and goes back
		app.hcs.stop();
		// This row belongs to schedule 3 in the relisted page.
		row.findViewById(R.id.enableScheduleIV).performClick();
		// Ten seconds of looper time lets the operation time out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("操作超时，请重试。", ShadowToast.getTextOfLatestToast());
		// After the timeout the enabled flag is back to true.
		assertTrue(ScheduleManager.getInstance().getScheduleById(3).isEnabled());
	}

	@Test
	public void longPressOnlyOpensTheDetailAndTheFooterRowIsNoSchedule() throws Exception {
		PlugControlActivity plugs = openPlugs();
		PlugShowElecAndSchedule page = openDetail(plugs);
		// The long press opened the page for the first plug.
		assertEquals("客厅插座", text(page, R.id.header_title));
		// the press that opened the page did not toggle the plug
		assertFalse(AppHarness.waitFor(() -> state103() != 0, 1000));

		// a tap on the footer row, beside its button
		ListView list = (ListView) page.findViewById(R.id.ScheduleListView);
		// The footer row is the add button's parent.
		View footer = (View) page.findViewById(R.id.listViewAddScheduleButton).getParent();
		// The footer is the list's last position.
		list.performItemClick(footer, list.getCount() - 1, list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Drains every started intent; none may be the setup page.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			assertNotEquals(ScheduleSetupActivity.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void homeWithoutScheduleTablesStillLoadsAndTakesNoSchedule() throws Exception {
		File sql = File.createTempFile("no-schedules", ".sql");
		Files.write(sql.toPath(), Files.readAllLines(new File("stubs/devices.sql").toPath()).stream()
				.filter(line -> !line.contains("schedule")).collect(Collectors.toList()));
		app.hcs = new HcsServer(0, AppHarness.USER, AppHarness.PASSWORD, sql);
		app.hcs.start();
		PlugShowElecAndSchedule page = openDetail(openPlugs());
		// The schedule list is empty but the page still loads.
		assertTrue(ScheduleManager.getInstance().getSingleScheduleList().isEmpty());
		// Deleted only after the server has started from the file.
		sql.delete();

		// the HCS refuses a schedule it has no table for: the page stays and times out
		page.findViewById(R.id.listViewAddScheduleButton).performClick();
		// Goes back with the setup page's defaults; the server has no table for the schedule.
		ScheduleSetupActivity setup = setup(page, s -> { });
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The setup page stays open because the server never accepted the schedule.
		assertFalse(setup.isFinishing());
		assertEquals("操作超时，请重试。", ShadowToast.getTextOfLatestToast());
	}
}

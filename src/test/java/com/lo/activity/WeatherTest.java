/*
 * Checks the weather shown by Main and by the air conditioner page, served from stubs/web.json by
 * a server started before each test. LocationClient takes its city from the system property
 * lo.location.city. With the property set, Main shows that city's weather and ConditionActivity
 * shows its forecast. With the property unset, Main offers the city picker, and the picked city's
 * result is passed back by hand before its weather shows. tearDown clears the property and the
 * static listener list so neither carries into the next test.
 */
package com.lo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lo.AppHarness;
import com.lo.adapter.EnvironmentAdapter;
import com.lo.app.LeadonApplication;
import com.lo.entity.City;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import web.WebServer;

/** The located or picked city's weather, from the stand-in weather servers (stubs/web.json). */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	private final AppHarness app = new AppHarness();
	private WebServer web;

	@Before
	public void setUp() throws Exception {
		web = new WebServer(new File("stubs/web.json"), "1.0.0");
		web.start();
	}

	@After
	public void tearDown() {
		// Cleared so the next test starts with no located city.
		System.clearProperty("lo.location.city");
		LeadonApplication.mListeners.clear();
		web.stop();
		app.close();
	}

	private static String text(Activity page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	@Test
	public void locatedCityWeatherOnMainAndAirConditioner() throws Exception {
		// Set before the login, because the city is read when the location is requested.
		System.setProperty("lo.location.city", "深圳市");
		Main main = app.loginToMain();
		assertTrue(AppHarness.waitFor(() -> "多云".equals(text(main, R.id.climate_new)), 10000));
		assertEquals("26℃", text(main, R.id.temperature_new));
		assertEquals("良", text(main, R.id.tv_indoor_air_quality));
		ImageView icon = (ImageView) main.findViewById(R.id.weather_img_new);
		assertEquals(R.drawable.weather_icon_duoyun, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// The air conditioner page shows the same weather (its forecast part: tomorrow's)
		main.onClickEnvir(null);
		EnvironmentControlActivity envir = AppHarness.open(EnvironmentControlActivity.class);
		GridView grid = (GridView) envir.findViewById(R.id.lignt_gridView);
		EnvironmentAdapter adapter = (EnvironmentAdapter) grid.getAdapter();
		// Every grid item of device type 53 is clicked; the page checked next is
		// ConditionActivity.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getData().get(i).getDeviceType() == 53) {
				grid.performItemClick(null, i, i);
			}
		}
		ConditionActivity condition = AppHarness.open(ConditionActivity.class);
		assertEquals("阵雨转阴", text(condition, R.id.climate_new));
		assertEquals("29℃", text(condition, R.id.temperature_new));
		icon = (ImageView) condition.findViewById(R.id.weather_img_new);
		assertEquals(R.drawable.weather_icon_zhenyu, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void noCityOffersThePickerAndThePickedCityIsShown() throws Exception {
		Main main = app.loginToMain();
		// With no city property the location has no city, and Main shows the picker offer.
		assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("定位失败, 是否手动选择城市?", shadowOf(offer).getMessage().toString());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHarness.waitFor(() -> !offer.isShowing(), 2000));

		SelectCityActivity picker = AppHarness.open(SelectCityActivity.class);
		ListView cities = (ListView) picker.findViewById(R.id.citys_list);
		for (int i = 0; i < cities.getAdapter().getCount(); i++) {
			if ("北京".equals(((City) cities.getAdapter().getItem(i)).getCity())) {
				cities.performItemClick(null, i, i);
			}
		}
		// A click on the 北京 row must finish the picker at once.
		assertTrue(picker.isFinishing());
		// Robolectric does not pass the picker's result back on its own, so it is delivered to
		// Main here.
		shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		assertTrue(AppHarness.waitFor(() -> "小雨".equals(text(main, R.id.climate_new)), 10000));
		assertEquals("18℃", text(main, R.id.temperature_new));
	}
}

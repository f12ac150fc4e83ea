/*
 * Reads and writes a few string and long values in one private SharedPreferences file chosen by
 * the caller, such as a city code, a weather summary and an update time. Each setter commits at
 * once through the one Editor kept from the constructor, so a value is on disk when the setter
 * returns.
 */
package com.lo.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferenceUtil {

	/**
	 * 定义城市SharedPreference文件，存储城市数据
	 */
	public static final String CITY_SHAREPRE_FILE = "city";

	/**
	 * 城市配置的key
	 */
	private static final String CASH_CITY = "_city";

	// 天气现象
	private static final String SIMPLE_CLIMATE = "simple_climate";
	// 当前温度
	private static final String SIMPLE_TEMP = "simple_temp";
	// 时间戳
	private static final String TIMESAMP = "timesamp";

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	public SharePreferenceUtil(Context context, String SHARE_FILE) {
		sp = context.getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
		this.editor = sp.edit();
	}

	public void setCity(String cityCode) {
		this.editor.putString(CASH_CITY, cityCode);
		this.editor.commit();
	}

	public String getCity() {
		return sp.getString(CASH_CITY, "");
	}

	public void setSimpleClimate(String climate) {
		this.editor.putString(SIMPLE_CLIMATE, climate);
		this.editor.commit();
	}

	public String getSimpleClimate() {
		return sp.getString(SIMPLE_CLIMATE, "N/A");
	}

	public void setSimpleTemp(String temp) {
		this.editor.putString(SIMPLE_TEMP, temp);
		this.editor.commit();
	}

	public String getSimpleTemp() {
		return sp.getString(SIMPLE_TEMP, "");
	}

	public void setTimeSamp(long temp) {
		this.editor.putLong(TIMESAMP, temp);
		this.editor.commit();
	}

	public long getTimeSamp() {
		// With no stored timestamp this returns the current time, so a caller cannot tell a
		// missing value from a fresh one.
		return sp.getLong(TIMESAMP, System.currentTimeMillis());
	}
	
	public String getWeatherUpdateTime(){
		return sp.getString("weather_update_time", "");
	}
	public void setWeatherUpdateTime(String time){
		this.editor.putString("weather_update_time", time);
		this.editor.commit();
	}
}

/*
 * Holds app-wide state for the life of the process. onCreate stores the instance for the static
 * getters and builds the preference helper, location client and weather icon map. It then loads
 * CityDB on a worker thread and, when that is done, posts onCityComplite to every listener on the
 * UI thread. getCityDB's lock is what makes early callers wait for that load.
 */
package com.lo.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import com.baidu.location.LocationClient;
import com.lo.activity.R;
import com.lo.db.CityDB;
import com.lo.entity.Weatherinfo;
import com.lo.util.LOlogger;
import com.lo.util.SharePreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's process-wide state: the context, the city store and location, the last weather
 * fetched, and the listeners told of network changes and of the city data being ready.
 */
public class LeadonApplication extends Application {
	private static final LOlogger mLogger = new LOlogger(LeadonApplication.class);

	/**
	 * Set in onCreate; getInstance and getLeadonContext return null before it runs.
	 */
	private static LeadonApplication mApplication;

	/** 正常登录后为true, 此后网络变化由AppBroadcastReceiver处理 */
	public static boolean isLoginNormal = false;

	/** 网络变化(AppBroadcastReceiver)和城市数据就绪的监听者, 在UI线程上调用 */
	public static ArrayList<EventHandler> mListeners = new ArrayList<EventHandler>();

	public interface EventHandler {
		void onCityComplite();

		void onNetChange();
	}

	private SharePreferenceUtil mSpUtil;
	private LocationClient mLocationClient;
	private CityDB mCityDB;
	/**
	 * Set by GetWeatherTask on success; null until the first weather is fetched.
	 */
	private Weatherinfo mAllWeather;
	private Map<String, Integer> mWeatherIcon;
	private NotificationManager mNotificationManager;
	private Handler mHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		// Created in onCreate on the main thread, so runnables posted to it run there.
		mHandler = new Handler();
		mSpUtil = new SharePreferenceUtil(this, SharePreferenceUtil.CITY_SHAREPRE_FILE);
		mLocationClient = new LocationClient(this);
		initWeatherIconMap();

		// The city data is read off the UI thread; a getCityDB() before it is done waits for it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Builds the CityDB while holding getCityDB's lock; the post below happens only
				// once the file has been read.
				getCityDB();
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Walks a copy so that a listener may register or unregister itself from
						// inside its callback.
						for (EventHandler handler : new ArrayList<EventHandler>(mListeners)) {
							handler.onCityComplite();
						}
					}
				});
			}
		}, "CityDB-Load-Thread").start();
		mLogger.info("LeadonApplication onCreate");
	}

	public static Context getLeadonContext() {
		return mApplication;
	}

	public static LeadonApplication getInstance() {
		return mApplication;
	}

	public SharePreferenceUtil getSharePreferenceUtil() {
		return mSpUtil;
	}

	public LocationClient getLocationClient() {
		return mLocationClient;
	}

	/**
	 * The first caller builds the store. The method is synchronized so the load thread and a UI
	 * caller never build two, and the later caller receives the instance the first one built.
	 */
	public synchronized CityDB getCityDB() {
		if (mCityDB == null) {
			mCityDB = new CityDB(this);
		}
		return mCityDB;
	}

	public Weatherinfo getAllWeather() {
		return mAllWeather;
	}

	public void setAllWeather(Weatherinfo allWeather) {
		this.mAllWeather = allWeather;
	}

	/**
	 * The map itself is returned. Keys are the weather text exactly, for example "多云", and any
	 * text with no entry yields null.
	 */
	public Map<String, Integer> getWeatherIconMap() {
		return mWeatherIcon;
	}

	public void setmNotificationManager(NotificationManager notificationManager) {
		this.mNotificationManager = notificationManager;
	}

	/** 天气现象名称到天气图标 */
	private void initWeatherIconMap() {
		mWeatherIcon = new HashMap<String, Integer>();
		mWeatherIcon.put("晴", R.drawable.weather_icon_qing);
		mWeatherIcon.put("多云", R.drawable.weather_icon_duoyun);
		mWeatherIcon.put("阴", R.drawable.weather_icon_yin);
		mWeatherIcon.put("雾", R.drawable.weather_icon_wu);
		mWeatherIcon.put("阵雨", R.drawable.weather_icon_zhenyu);
		mWeatherIcon.put("雷阵雨", R.drawable.weather_icon_leizhenyu);
		mWeatherIcon.put("雷阵雨伴有冰雹", R.drawable.weather_icon_leizhenyubingbao);
		mWeatherIcon.put("小雨", R.drawable.weather_icon_xiaoyu);
		mWeatherIcon.put("中雨", R.drawable.weather_icon_zhongyu);
		mWeatherIcon.put("大雨", R.drawable.weather_icon_dayu);
		mWeatherIcon.put("暴雨", R.drawable.weather_icon_baoyu);
		mWeatherIcon.put("大暴雨", R.drawable.weather_icon_dabaoyu);
		mWeatherIcon.put("特大暴雨", R.drawable.weather_icon_tedabaoyu);
		mWeatherIcon.put("雨夹雪", R.drawable.weather_icon_yujiaxue);
		mWeatherIcon.put("阵雪", R.drawable.weather_icon_zhenxue);
		mWeatherIcon.put("小雪", R.drawable.weather_icon_xiaoxue);
		mWeatherIcon.put("中雪", R.drawable.weather_icon_zhongxue);
		mWeatherIcon.put("大雪", R.drawable.weather_icon_daxue);
		mWeatherIcon.put("暴雪", R.drawable.weather_icon_baoxue);
		mWeatherIcon.put("沙尘暴", R.drawable.weather_icon_shachenbao);
	}
}

/*
 * Wraps the app's default SharedPreferences in one shared instance holding login, server, display
 * and notification settings. Each setter puts its values through one shared editor and commits
 * before it returns. Each getter returns a fixed default when its key is unset. The first
 * getAppConfig(Context) call creates the instance; the no-argument form uses LeadonApplication's
 * context.
 */
package com.lo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lo.client.LeadonSSDPClient;
import com.lo.client.UserRegisterClient;
import com.lo.struct.User;

public class AppConfig {
	/**
	 * Created on the first getAppConfig call and kept for the life of the process; later calls
	 * ignore the context they pass.
	 */
	private static AppConfig appConfig = null;
	private SharedPreferences sp;
	/**
	 * One editor is reused by every setter, and each setter calls commit, which writes
	 * synchronously before returning.
	 */
	private SharedPreferences.Editor editor;
	private static final String SETTINGS_USER_NAME = "user_name";
	private static final String SETTINGS_USER_PASSWD = "password";
	private static final String SETTINGS_USER_HOST = "host";
	private static final String SETTINGS_USER_PORT = "port";

	private static final String SETTINGS_DEVICE_SORT = "device_sort";

	private static final String SETTINGS_VIDEO_HD = "video_hd";

	private static final String SETTINGS_REGISTER_HOST = "register_host";
	private static final String SETTINGS_REGISTER_PORT = "register_port";

	private static final String SETTINGS_SSDP_HOST = "ssdp_host";
	private static final String SETTINGS_SSDP_PORT = "ssdp_port";

	public static AppConfig getAppConfig(Context context) {
		if (appConfig == null) {
			appConfig = new AppConfig();
			appConfig.sp = PreferenceManager.getDefaultSharedPreferences(context);
			appConfig.editor = appConfig.sp.edit();
		}
		return appConfig;
	}

	public static AppConfig getAppConfig() {
		// Uses LeadonApplication's context, so it works from code that has no Context of its own.
		return getAppConfig(LeadonApplication.getLeadonContext());
	}
	
	public int getLayoutBg() {
		// The keys here and in most setters are inline literals, so a getter and its setter must
		// spell the key the same way.
		return sp.getInt("bg_position", 0);
	}

	// 设置背景ID
	public void setLayoutBg(int bg_position) {
		this.editor.putInt("bg_position", bg_position);
		this.editor.commit();
	}

	public boolean isAutoLogin() {
		return sp.getBoolean("auto_login", false);
	}

	// 设置是否自动登录
	public void setAutoLogin(boolean autologin) {
		this.editor.putBoolean("auto_login", autologin);
		this.editor.commit();
	}

	// 保存密码
	public void setPasswd(String passwd) {
		// The key "passwd" is a separate stored value from SETTINGS_USER_PASSWD ("password"),
		// which saveUserAllInfo writes; setting one does not change the other.
		this.editor.putString("passwd", passwd);
		this.editor.commit();
	}

	// 获取密码
	public String getPasswd() {
		return sp.getString("passwd", "");
	}

	public void setIsBackState(boolean isStart) {
		this.editor.putBoolean("back", isStart);
		this.editor.commit();
	}

	// 判断app当前状态，如果app处于后台则返回true否则false;
	public boolean getIsBackState() {
		return sp.getBoolean("back", false);
	}

	// 是否更新
	public boolean getIsUpdate() {
		return sp.getBoolean("update", false);
	}

	public void setIsUpdate(boolean isbegin) {
		this.editor.putBoolean("update", isbegin);
		this.editor.commit();
	}

	/* 保存皮肤id */
	public void setSkin(int skin) {
		this.editor.putInt("skin", skin);
		this.editor.commit();
	}

	/* 获取皮肤id */
	public int getSkin() {
		return sp.getInt("skin", 0);
	}

	/* 获取城市名称，用于天气查看 */
	public String getCityName() {
		return sp.getString("city_name", "");
	}

	/* 保存用户当前城市名称 */
	public void setCityName(String name) {
		this.editor.putString("city_name", name);
		this.editor.commit();
	}

	// 获取天气数据更新时间
	public long getWeatherUpdateTime() {
		return sp.getLong("weather_update_time", 0);
	}

	// 设置天气更新时间
	public void setWeatherUpdateTime(long time) {
		this.editor.putLong("weather_update_time", time);
		this.editor.commit();
	}

	public void setDeviceAutoSort(boolean sort) {
		this.editor.putBoolean(SETTINGS_DEVICE_SORT, sort);
		this.editor.commit();
	}

	public boolean isDeviceAutoSort() {
		return sp.getBoolean(SETTINGS_DEVICE_SORT, false);
	}

	public boolean isVideoHD() {
		return sp.getBoolean(SETTINGS_VIDEO_HD, false);
	}

	public void setVideoHD(boolean isHD) {
		this.editor.putBoolean(SETTINGS_VIDEO_HD, isHD);
		this.editor.commit();
	}

	// 是否提示声音
	public boolean getIsInformRing() {
		// Unlike most flags here, this one and receives_mmessage default to true when unset.
		return sp.getBoolean("inform_ring", true);
	}

	public void setIsInformRing(boolean is_informring) {
		this.editor.putBoolean("inform_ring", is_informring);
		this.editor.commit();
	}

	// 是否接收信息
	public boolean getIsReceivesMmessage() {
		return sp.getBoolean("receives_mmessage", true);
	}

	public void setIsReceivesMmessage(boolean is_ReceivesMmessage) {
		this.editor.putBoolean("receives_mmessage", is_ReceivesMmessage);
		this.editor.commit();
	}

	public void saveUserAllInfo(User loginUser) {
		// save Username
		editor.putString(SETTINGS_USER_NAME, loginUser.getUserName());
		// save passwd
		editor.putString(SETTINGS_USER_PASSWD, loginUser.getPassWord());
		// save host
		editor.putString(SETTINGS_USER_HOST, loginUser.getLoginHost());
		// save port
		editor.putInt(SETTINGS_USER_PORT, loginUser.getPort());
		// All four user fields are put first and committed once, so they are written together.
		editor.commit();
	}

	/**
	 * The account server that UserRegisterClient connects to (registration and password change).
	 * Unset, it is 203.0.113.67 at UserRegisterClient.HOST_PORT.
	 */
	public String getRegisterHost() {
		return sp.getString(SETTINGS_REGISTER_HOST, "203.0.113.67");
	}

	public int getRegisterPort() {
		return sp.getInt(SETTINGS_REGISTER_PORT, UserRegisterClient.HOST_PORT);
	}

	/**
	 * Host and port go in a single commit, so the two getters never see only one of them changed.
	 */
	public void setRegisterServer(String host, int port) {
		editor.putString(SETTINGS_REGISTER_HOST, host);
		editor.putInt(SETTINGS_REGISTER_PORT, port);
		editor.commit();
	}

	/**
	 * Where SSDP discovery sends its M-SEARCH. Unset, the multicast group
	 * LeadonSSDPClient.DEFAULT_MSEARCH_IP at DEFAULT_MSEARCH_PORT.
	 */
	public String getSsdpHost() {
		return sp.getString(SETTINGS_SSDP_HOST, LeadonSSDPClient.DEFAULT_MSEARCH_IP);
	}

	public int getSsdpPort() {
		return sp.getInt(SETTINGS_SSDP_PORT, LeadonSSDPClient.DEFAULT_MSEARCH_PORT);
	}

	/**
	 * As with the register server, host and port are committed together.
	 */
	public void setSsdpServer(String host, int port) {
		editor.putString(SETTINGS_SSDP_HOST, host);
		editor.putInt(SETTINGS_SSDP_PORT, port);
		editor.commit();
	}

	/**
	 * 得到上次登录的用户信息
	 */
	public User getLoginedUser() {
		// A new User is built on each call. Unset fields come back as empty strings, and the port
		// as 8080.
		User loginUser = new User();
		loginUser.setUserName(sp.getString(SETTINGS_USER_NAME, ""));
		loginUser.setPassWord(sp.getString(SETTINGS_USER_PASSWD, ""));
		loginUser.setLoginHost(sp.getString(SETTINGS_USER_HOST, ""));
		loginUser.setPort(sp.getInt(SETTINGS_USER_PORT, 8080));
		return loginUser;
	}

}

/*
 * A bean with a getter and a setter for each field. GetWeatherTask fills it in the background, and
 * LeadonApplication keeps the last one. Every field is null until set, and none is checked or
 * converted here.
 */
package com.lo.entity;

/**
 * The weather of one city as GetWeatherTask puts it together. Index 0 of temp and weather is
 * today, 1 tomorrow, 2 the day after. feelTemp and intime are the live reading's temperature and
 * time; AQIData is the air quality index as text, null when it could not be had.
 */
public class Weatherinfo {

	// 今天的温度范围, 如 "28℃~18℃"
	private String temp0;
	// 后天的温度范围
	private String temp2;
	// 实况温度, 如 "24℃"
	private String feelTemp;
	// 今天的天气, 如 "晴"
	private String weather0;
	// 明天的天气
	private String weather1;
	// 空气质量指数
	private String AQIData;
	// 实况发布时间, 如 "2014-05-01 17:05"
	private String intime;

	public String getTemp0() {
		return temp0;
	}

	public void setTemp0(String temp0) {
		this.temp0 = temp0;
	}

	public String getTemp2() {
		return temp2;
	}

	public void setTemp2(String temp2) {
		this.temp2 = temp2;
	}

	public String getFeelTemp() {
		return feelTemp;
	}

	/**
	 * Copied from SimpleWeatherinfo.getTemp, while temp0 and temp2 come from the forecast.
	 */
	public void setFeelTemp(String feelTemp) {
		this.feelTemp = feelTemp;
	}

	public String getWeather0() {
		return weather0;
	}

	public void setWeather0(String weather0) {
		this.weather0 = weather0;
	}

	public String getWeather1() {
		return weather1;
	}

	public void setWeather1(String weather1) {
		this.weather1 = weather1;
	}

	public String getAQIData() {
		return AQIData;
	}

	/**
	 * Holds String.valueOf of the service's integer, so an aqi of 57 becomes "57".
	 */
	public void setAQIData(String AQIData) {
		this.AQIData = AQIData;
	}

	public String getIntime() {
		return intime;
	}

	public void setIntime(String intime) {
		this.intime = intime;
	}
}

/*
 * An immutable holder that GetWeatherTask fills from the live-reading JSON and then copies into
 * Weatherinfo as feelTemp and intime.
 */
package com.lo.entity;

/**
 * The live weather reading of one city (the "sk" data): its temperature and the time it was
 * taken.
 */
public class SimpleWeatherinfo {

	// 实况温度, 如 "24℃"
	private String temp;
	// 实况发布时间, 如 "2014-05-01 17:05"
	private String time;

	public SimpleWeatherinfo(String temp, String time) {
		this.temp = temp;
		this.time = time;
	}

	public String getTemp() {
		return temp;
	}

	public String getTime() {
		return time;
	}
}

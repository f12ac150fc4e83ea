/*
 * An immutable pair of name and code; the name is what CityDB.getCity and the city search compare.
 */
package com.lo.entity;

import java.io.Serializable;

/**
 * One city of CityDB: its name and the weather code that the weather URLs end with. It travels
 * from SelectCityActivity to Main as the Serializable extra "city".
 */
public class City implements Serializable {

	private static final long serialVersionUID = 1L;

	// 城市名称
	private String city;
	// 天气城市代码
	private String code;

	public City(String city, String code) {
		this.city = city;
		this.code = code;
	}

	public String getCity() {
		return city;
	}

	/**
	 * Appended to the weather URLs as it is, before ".html".
	 */
	public String getCode() {
		return code;
	}
}

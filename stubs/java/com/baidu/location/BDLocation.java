/*
 * Stand-in for the Baidu location SDK (com.baidu.location.BDLocation): one location result; the
 * app reads only the city name, which is null when the fix has no city.
 */
package com.baidu.location;

/**
 * Holds only a city; the SDK's BDLocation also carries coordinates.
 */
public class BDLocation {

	private String mCity;

	BDLocation(String city) {
		mCity = city;
	}

	public String getCity() {
		return mCity;
	}
}

/*
 * Loads the whole city file in the constructor and then serves lookups from memory: getAllCity
 * hands out the list itself, and getCity scans it by name.
 */
package com.lo.db;

import android.content.Context;

import com.lo.entity.City;
import com.lo.util.LOlogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The cities the weather knows, read once from the app's asset cities.txt: one city a line,
 * "name,weather code", UTF-8.
 */
public class CityDB {
	private static final LOlogger mLogger = new LOlogger(CityDB.class);

	private static final String CITY_FILE = "cities.txt";

	private List<City> mCities = new ArrayList<City>();

	public CityDB(Context context) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(CITY_FILE), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line needs at least one comma; fields after the second are ignored.
				String[] fields = line.split(",");
				mCities.add(new City(fields[0], fields[1]));
			}
			mLogger.info("{} cities loaded", mCities.size());
		} catch (IOException e) {
			mLogger.error("read " + CITY_FILE + " error", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public List<City> getAllCity() {
		return mCities;
	}

	/**
	 * 按名称查找城市, 名称末尾的"市"可有可无 ("深圳市" 同 "深圳")
	 * 
	 * @return 找不到时返回null
	 */
	public City getCity(String name) {
		// Only one trailing "市" is cut; after that the names must be equal, and the first exact
		// match wins.
		if (name.endsWith("市")) {
			name = name.substring(0, name.length() - 1);
		}
		for (City city : mCities) {
			if (city.getCity().equals(name)) {
				return city;
			}
		}
		return null;
	}
}

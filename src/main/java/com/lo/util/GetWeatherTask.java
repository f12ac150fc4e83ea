/*
 * Runs the three requests in doInBackground, then reports on the UI thread in onPostExecute. The
 * forecast and the live reading are fetched first and parsed together, so a failure of either,
 * network or JSON, turns the whole result into null. The AQI call runs last inside its own try and
 * can only leave its field empty.
 */
package com.lo.util;

import android.os.AsyncTask;
import android.os.Handler;

import com.lo.activity.Main;
import com.lo.app.LeadonApplication;
import com.lo.entity.City;
import com.lo.entity.SimpleWeatherinfo;
import com.lo.entity.Weatherinfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one city's weather off the UI thread:
 * <ul>
 * <li>WEATHER_BASE_URL + code + ".html": the forecast,
 * {"weatherinfo":{"temp0":"28℃~18℃","temp2":"...","weather0":"晴","weather1":"..."}}, index 0 today;</li>
 * <li>WEATHER_SIMPLE_URL + code + ".html": the live reading,
 * {"weatherinfo":{"temp":"24℃","time":"2014-05-01 17:05"}};</li>
 * <li>PM2D5_BASE_URL: the air quality, [{"aqi":57}].</li>
 * </ul>
 * Forecast and live reading are both needed; without the air quality AQIData stays null. On
 * success the Weatherinfo is kept in LeadonApplication and Main.GET_WEATHER_SCUESS is sent to the
 * handler, otherwise Main.GET_WEATHER_FAIL.
 */
public class GetWeatherTask extends AsyncTask<Void, Void, Weatherinfo> {
	private static final LOlogger mLogger = new LOlogger(GetWeatherTask.class);

	/**
	 * Receives the success or failure message; the task never touches the views itself.
	 */
	private Handler mHandler;
	private City mCity;

	public GetWeatherTask(Handler handler, City city) {
		this.mHandler = handler;
		this.mCity = city;
	}

	@Override
	protected Weatherinfo doInBackground(Void... params) {
		try {
			String weather = NetworkTool.getContent(Constants.WEATHER_BASE_URL + mCity.getCode() + ".html");
			String simpleWeather = NetworkTool.getContent(Constants.WEATHER_SIMPLE_URL + mCity.getCode() + ".html");
			// Both downloads finish before either is parsed, so a bad forecast still costs the
			// second request.
			Weatherinfo weatherinfo = parseWeather(weather);
			SimpleWeatherinfo simpleWeatherinfo = parseSimpleWeather(simpleWeather);
			weatherinfo.setFeelTemp(simpleWeatherinfo.getTemp());
			weatherinfo.setIntime(simpleWeatherinfo.getTime());
			weatherinfo.setAQIData(getAQIData());
			return weatherinfo;
		} catch (Exception e) {
			mLogger.error("get weather of " + mCity.getCity() + " error", e);
			// Null is the failure signal that onPostExecute checks.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Weatherinfo result) {
		if (result != null) {
			// The result is stored before the message is sent, so a handler that reads
			// getAllWeather sees it.
			LeadonApplication.getInstance().setAllWeather(result);
			mHandler.sendEmptyMessage(Main.GET_WEATHER_SCUESS);
		} else {
			mHandler.sendEmptyMessage(Main.GET_WEATHER_FAIL);
		}
	}

	private Weatherinfo parseWeather(String json) throws JSONException {
		// getString throws JSONException when a key is missing, and doInBackground turns that into
		// a failure.
		JSONObject info = new JSONObject(json).getJSONObject("weatherinfo");
		Weatherinfo weatherinfo = new Weatherinfo();
		weatherinfo.setTemp0(info.getString("temp0"));
		weatherinfo.setTemp2(info.getString("temp2"));
		weatherinfo.setWeather0(info.getString("weather0"));
		weatherinfo.setWeather1(info.getString("weather1"));
		return weatherinfo;
	}

	private SimpleWeatherinfo parseSimpleWeather(String json) throws JSONException {
		JSONObject info = new JSONObject(json).getJSONObject("weatherinfo");
		return new SimpleWeatherinfo(info.getString("temp"), info.getString("time"));
	}

	/**
	 * @return 空气质量指数, 取不到时返回null
	 */
	private String getAQIData() {
		try {
			String pm2d5 = NetworkTool.getContent(Constants.PM2D5_BASE_URL);
			// Only the first element's "aqi" is read, so [{"aqi":57},{"aqi":80}] gives "57". The
			// URL has no city code, so every city gets the same value.
			return String.valueOf(new JSONArray(pm2d5).getJSONObject(0).getInt("aqi"));
		} catch (Exception e) {
			mLogger.warn("get AQI error: {}", e.toString());
			return null;
		}
	}
}

/*
 * Holds the latest humidity and temperature of one sensor as plain floats on top of DevSensors.
 */
package com.lo.devices;

/**
 * Temperature and humidity sensor (type 55); Main fills in the values from its state replies.
 */
public class DevHumitureSensor extends DevSensors {
	private static final long serialVersionUID = 4461962735260934702L;

	/**
	 * Both values are 0 until set; this class keeps no units or ranges.
	 */
	private float humidity;
	private float temperature;

	public float getHumidity() {
		return humidity;
	}

	public float getTemperature() {
		return temperature;
	}

	public void setHumidity(float humidity) {
		this.humidity = humidity;
	}

	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}
}

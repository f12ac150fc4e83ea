/*
 * Adds an alarm flag and an int array that starts as four zeros, both plain get/set fields;
 * setTwoState swaps in the caller's array, so its length is whatever is passed.
 */
package com.lo.devices;

public class DeviceMulMedia extends AbstractDevice {

	private static final long serialVersionUID = -5725619022168117056L;
	
	private boolean isAlarm = false;
	private int[] twoState = new int[4];

	public boolean isAlarm() {
		return isAlarm;
	}

	public void setAlarm(boolean isAlarm) {
		this.isAlarm = isAlarm;
	}

	public int[] getTwoState() {
		return twoState;
	}

	public void setTwoState(int[] twoState) {
		this.twoState = twoState;
	}

}

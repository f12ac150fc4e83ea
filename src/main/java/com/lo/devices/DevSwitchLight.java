/*
 * Toggles power from the cached state: a powerState of 0 sends power-on, any other value sends
 * power-off, and powerState itself is left unchanged.
 */
package com.lo.devices;

public class DevSwitchLight extends DeviceLight {

	private static final long serialVersionUID = 1L;

	/** 
	* @Title: toggleSwitchLight 
	* @Description: 打开/关闭开关灯
	*/
	public void toggleSwitchLight() {
		if(this.powerState == DevSwitchLight.POWER_STATE_OFF){
			super.sendPowerOnNetCMD();
		}else{
			super.sendPowerOffNetCMD();
		}
	}

}

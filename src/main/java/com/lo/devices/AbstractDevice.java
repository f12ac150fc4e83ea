/*
 * Holds one device's id, type, name, parent, power and online state, plus its location, and turns
 * power and status requests into commands sent through the Client singleton. setUIphase fills id,
 * name, type, parent id and location from a UIPhase and keeps the reference, so getParentName and
 * getUIphase depend on it having been called. getDevState, sendPowerOnNetCMD and
 * sendPowerOffNetCMD only send commands; none of them changes powerState, which changes only
 * through setPowerState or direct writes by subclasses.
 */
package com.lo.devices;

import com.lo.client.Client;
import com.lo.entity.UIPhase;
import com.lo.struct.DevGetState;
import com.lo.util.Constants;
import com.lo.util.LOlogger;

import java.io.Serializable;

public abstract class AbstractDevice implements Serializable {
	private static final long serialVersionUID = 1L;
	//定义设备的电源状态的常量
	public static final int POWER_STATE_OFF = 0;
	public static final int POWER_STATE_ON = 1;

	/**
	 * Built with the runtime class, so log lines name the concrete subclass rather than
	 * AbstractDevice.
	 */
	protected LOlogger mLogger = new LOlogger(this.getClass());

	/**
	 * 将在线状态用内部类标识
	 * */
	public class DevOnlineState {
		/**
		 * Both values are non-zero, so a fresh onlineState of 0 matches neither constant until
		 * setOnlineState is called.
		 */
		public static final int STATE_ONLINE = 1;
		public static final int STATE_OFFLINE = 2;
	}

	private int devID;// 设备ID
	private int devType;

	private int parentId;//父设备ID

	private String devName;
	/**
	 * Protected so subclasses such as DevSwitchLight can read the cached state directly when
	 * choosing which power command to send.
	 */
	protected int powerState;//  1 电源开, 0 电源关
	private int onlineState; // 设备是否还在线

	private String mLocation;
	private UIPhase mUIPhase;
	
	/** 
	* @Title: getParentId 
	* @Description: 获得父设备ID
	* @return int 返回类型 
	*/
	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	/**
	 * @Title: setPowerState
	 * @Description:设置设备的电源启、停状态
	 * @param powerState
	 *            设置1开，0停。
	 */
	public void setPowerState(int powerState) {
		this.powerState = powerState;
	}

	public int getPowerState() {
		return this.powerState;
	}

	public void setDeviceType(int devType) {
		this.devType = devType;
	}

	public int getDeviceType() {
		return this.devType;
	}

	public void setDeviceName(String devName) {
		this.devName = devName;
	}

	public String getDeviceName() {
		return this.devName;
	}

	public void setDeviceID(int devID) {
		this.devID = devID;
	}

	public int getDeviceID() {
		return this.devID;
	}

	public void setOnlineState(int state) {
		this.onlineState = state;
	}

	public int getOnlineState() {
		return this.onlineState;
	}

	public void SendCommand() {

	}

	/**
	 * @Title: getDevState
	 * @Description:发送获取设备状态的命令
	 */
	public void getDevState() {
		// The request carries a one-byte, zero-filled parameter array with type 1, packed by
		// DevGetState together with the device id.
		int devID = getDeviceID();
		int nparms = 1;
		int type = 1;
		byte[] data = new byte[nparms];
		DevGetState getState = new DevGetState(devID, type, nparms, data);
		// 发送到服务器
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_EDVSTATE, getState.getDevGetState_bytes());
	}

	/** 
	 * @Title: setUIphase 
	 * @Description: 使当前Device与映射类关联
	 * @param uiPhase 
	 */
	public void setUIphase(UIPhase uiPhase) {
		// Precondition: uiPhase and its parent UIPhase must be non-null, because the location is
		// copied from the parent's name.
		this.mUIPhase = uiPhase;
		this.devID = uiPhase.getDevID();
		this.devName = uiPhase.getName();
		this.devType = uiPhase.getDevType();
		this.mLocation = uiPhase.getParentUIPhase().getName();
		this.setParentId(uiPhase.getParentDevID());
	}
	
	public UIPhase getUIphase(){
		return this.mUIPhase;
	}
	
	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String location) {
		this.mLocation = location;
	}

	/** 
	* @Title: getParentName 
	* @Description: 获取设备的父节点名称
	* @return String 返回类型 
	*/
	public String getParentName() {
		// Returns null when there is no parent UIPhase, but requires setUIphase to have been
		// called first, since mUIPhase starts null.
		return this.mUIPhase.getParentUIPhase()!=null?this.mUIPhase.getParentUIPhase().getName():null;
	}

	/** 
	* @Title: sendPowerOnNetCMD 
	* @Description: 使设备上电
	*/
	protected void sendPowerOnNetCMD() {
		// The cached powerState is not updated here, so it stays at its old value until
		// setPowerState is called.
		Client.getInstance().sendComOperateDevice(getDeviceID(),
				AbstractDevice.POWER_STATE_ON);
		mLogger.info("Device {} , id {}, set power on", this.getDeviceName(), this.getDeviceID());
	}

	/** 
	* @Title: sendPowerOffNetCMD 
	* @Description: 关闭设备电源
	*/
	protected void sendPowerOffNetCMD() {
		Client.getInstance().sendComOperateDevice(getDeviceID(),
				AbstractDevice.POWER_STATE_OFF);
		mLogger.info("Device {} , id {}, set power off", this.getDeviceName(), this.getDeviceID());
	}

}

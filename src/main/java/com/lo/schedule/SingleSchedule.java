/*
 * Models one timer: when it starts (start type, minute offset, optional randomize value and
 * weekday bit mask), whether it is enabled, and the device actions it runs. getSheduleModifyBytes
 * packs all of this into the binary form ScheduleManager sends. Each nested ScheduleActionCMD and
 * its parameters write their own bytes in turn. Weekday bits use ScheduleManager's DAY_MASK
 * constants and are combined through addScheduleRepeat and removeScheduleRepeat.
 */
package com.lo.schedule;

import android.text.format.Time;

import com.lo.util.NetDataTypeTransform;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SingleSchedule implements Serializable{

	private static final long serialVersionUID = -7675928394111567921L;
	
	
	/** start types */
	public static final short START_TYPE_DEFAULT  = 0;
	public static final short START_TYPE_BSUNRISE = 1;
	public static final short START_TYPE_SUNRISE  = 2;
	public static final short START_TYPE_ASUNRISE = 3;
	public static final short START_TYPE_BSUNSET  = 4;
	public static final short START_TYPE_SUNSET   = 5;
	public static final short START_TYPE_ASUNSET  = 6;
	
	private short scheduleId;
	private String scheduleName;
	private boolean isEnable;

	private short startType = START_TYPE_DEFAULT; // 0x00 ~ 0x06
	private short randomize = 0;
	/**
	 * A new schedule has offset -1 and a weekday mask of 0, so no day is selected.
	 */
	private short offsetMinutes = -1;
	private short weekdayMask = 0;
	/**
	 * Packed as a 4-byte int, unlike the other timing fields, which go as shorts.
	 */
	private int stopTime;
	private boolean isRandomized = false;
	
	private List<ScheduleActionCMD> actionCMDList;
	
	public short getScheduleId() {
		return scheduleId;
	}
	public void setScheduleId(short scheduleId) {
		this.scheduleId = scheduleId;
	}
	public String getScheduleName() {
		return scheduleName;
	}
	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}
	public boolean isEnabled() {
		return isEnable;
	}
	public void setEnabled(boolean isEnable) {
		this.isEnable = isEnable;
	}
	
	public short getStartType() {
		return startType;
	}
	public void setStartType(short startType) {
		this.startType = startType;
	}
	public short getRandomize() {
		return randomize;
	}
	public void setRandomize(short randomize) {
		this.randomize = randomize;
		
		// isRandomized follows the value: any non-zero randomize sets it and zero clears it.
		this.setRandomized(true);
		if (randomize == 0){
			this.setRandomized(false);
		}
	}
	public short getOffsetMinutes() {
		return offsetMinutes;
	}
	public void setOffsetMinutes(short offsetMinutes) {
		this.offsetMinutes = offsetMinutes;
	}
	public short getWeekdayMask() {
		return weekdayMask;
	}
	public void setWeekdayMask(short weekdayMask) {
		this.weekdayMask = weekdayMask;
	}
	public int getStopTime() {
		return stopTime;
	}
	public void setStopTime(int stopTime) {
		this.stopTime = stopTime;
	}
	
	public boolean isRandomized() {
		return isRandomized;
	}
	public void setRandomized(boolean isRandomized) {
		this.isRandomized = isRandomized;
	}
	public SingleSchedule(){
		actionCMDList = new ArrayList<SingleSchedule.ScheduleActionCMD>();

	}
	
	/**
	 * True if any action targets the device; the loop stops at the first hit.
	 */
	protected boolean isDeviceInSchedule(int deviceId){
		boolean isInSchedule = false;
		for(ScheduleActionCMD actionCMD : actionCMDList){
			if(actionCMD.getDevId() == deviceId){
				isInSchedule = true;
				break;
			}
		}
		return isInSchedule;
	}
	
	/**
	 * Removes every matching action, not just the first. The iterator's remove avoids the
	 * ConcurrentModificationException a list remove would raise inside a for-each.
	 */
	public void  removeActionByDeviceId(int deviceId){
		Iterator<ScheduleActionCMD> iterator = actionCMDList.iterator();
		while(iterator.hasNext()){
			if(iterator.next().getDevId() == deviceId){
				iterator.remove();
			}
		}
	}

	public void addScheduleRepeat(short dayMask){
		// Sets the given bits; for example, mask 0x04 with DAY_MASK_WED gives 0x14, and adding a
		// bit that is already set changes nothing.
		weekdayMask |= dayMask;
	}
	
	public void removeScheduleRepeat(short dayMask){
		// Clears only the given bits; for example, 0x14 without DAY_MASK_MON (0x04) leaves 0x10.
		weekdayMask &= ~dayMask;
	}
	
	/**
	 * Layout: op 2 + id 2 + name field 64 + enable 2 + start type 2 + randomize 2 + minutes 2 +
	 * weekday mask 2 + stop time 4 + action count 2 = 84 bytes, then each action's getBytes().
	 */
	public byte[] getSheduleModifyBytes(short optype){
		// Actions are serialised first so the buffer can be sized in one step: 84 fixed bytes plus
		// their total length.
		ByteArrayOutputStream actions = new ByteArrayOutputStream();
		for(ScheduleActionCMD actionCMD : actionCMDList){
			byte[] cmdBytes = actionCMD.getBytes();
			actions.write(cmdBytes, 0, cmdBytes.length);
		}
		byte[] bytes = new byte[80+4 + actions.size()];
		int index = 0;
		System.arraycopy(NetDataTypeTransform.shortToBytes(optype), 0, bytes, index, 2);
		index += 2;
		System.arraycopy(NetDataTypeTransform.shortToBytes(scheduleId), 0, bytes, index, 2);
		index += 2;
		byte[] name = NetDataTypeTransform.stringToBytes(scheduleName);
		// Names longer than 64 bytes are cut, and shorter ones leave zeros because the array
		// starts zero-filled.
		System.arraycopy(name, 0, bytes, index, Math.min(name.length, 64));
		index += 64;
		// The enabled flag goes as a short, 1 or 0.
		System.arraycopy(NetDataTypeTransform.shortToBytes((short) (isEnable ? 1 : 0)), 0, bytes, index, 2);
		index += 2;
		System.arraycopy(NetDataTypeTransform.shortToBytes(startType), 0, bytes, index, 2);
		index += 2;
		System.arraycopy(NetDataTypeTransform.shortToBytes(randomize), 0, bytes, index, 2);
		index += 2;
		System.arraycopy(NetDataTypeTransform.shortToBytes(offsetMinutes), 0, bytes, index, 2);
		index += 2;
		System.arraycopy(NetDataTypeTransform.shortToBytes(weekdayMask), 0, bytes, index, 2);
		index += 2;
		System.arraycopy(NetDataTypeTransform.intToBytes(stopTime), 0, bytes, index, 4);
		index += 4;
		// The count is the list size, matching the number of action blocks appended after it.
		System.arraycopy(NetDataTypeTransform.shortToBytes((short) actionCMDList.size()), 0, bytes, index, 2);
		index += 2;
		System.arraycopy(actions.toByteArray(), 0, bytes, index, actions.size());
		return bytes;
	}

	/**
	 * 添加动作到定时任务
	 * 
	 * @param actionCMD
	 */
	public void addScheduleActionCMD(ScheduleActionCMD actionCMD){
		
		// There is no duplicate check, so a device can have several actions, while
		// findScheduleActionCMDByDevId returns only the first.
		actionCMDList.add(actionCMD);
	}
	
	
	/**
	 * 通过deviceId查找定时任务中对应的actionCMD
	 * 
	 * @param devid
	 */
	
	public ScheduleActionCMD findScheduleActionCMDByDevId(short devid){
		for(ScheduleActionCMD actionCMD : actionCMDList){
			if(actionCMD.getDevId() == devid){
				return actionCMD;
			}
		}
		return null;
	}
	
	
	/**
	 * 动作包定义
	 * for scheduletask
	 *
	 */
	public class ScheduleActionCMD{
		
		

		
		private short devId;
		private short cmdId;
		private List<ScheduleActionCMDParam> cmdParams;
		
		/**
		 * New actions start with device id 0 and command id -1.
		 */
		public ScheduleActionCMD(){
			this.devId = 0;
			this.cmdId = -1;
			this.cmdParams = new ArrayList<SingleSchedule.ScheduleActionCMDParam>();
		}
		
		/**
		 * Four bytes for device and command id plus two per parameter; getBytes adds 2 for the
		 * parameter count, so 3 parameters give 10 + 2 = 12 bytes.
		 */
		public int getByteCounts(){
			int c = 0;
			c += 4+2*cmdParams.size();
			return c;
		}
		
		public byte[] getBytes(){
			// 头部为三个short（6字节）
			byte[] bytes = new byte[getByteCounts()+2];
			int index = 0;
			System.arraycopy(NetDataTypeTransform.shortToBytes(devId), 0, bytes, index, 2);
			index += 2;
			System.arraycopy(NetDataTypeTransform.shortToBytes(cmdId), 0, bytes, index, 2);
			index += 2;
			System.arraycopy(NetDataTypeTransform.shortToBytes((short)cmdParams.size()), 0, bytes, index, 2);
			index += 2;
			// Each parameter takes two bytes, written in list order.
			for(ScheduleActionCMDParam param : cmdParams){
				System.arraycopy(param.getBytes(), 0, bytes, index, 2);
				index += 2;
			}
			return bytes;
			
		}
		
		public short getDevId() {
			return devId;
		}

		public void setDevId(short devId) {
			this.devId = devId;
		}

		public short getCmdId() {
			return cmdId;
		}

		public void setCmdId(short cmdId) {
			this.cmdId = cmdId;
		}


		public List<ScheduleActionCMDParam> getCmdParams() {
			return cmdParams;
		}

		public void addCmdParams(ScheduleActionCMDParam cmdParams) {
			this.cmdParams.add(cmdParams);
		}


	}
	
	/**
	 * A parameter is a type byte followed by a value byte.
	 */
	public class ScheduleActionCMDParam{
		public byte paramValueType;
		public byte paramValue;
		
		
		public byte[] getBytes(){
			byte[] bytes = new byte[2];
			bytes [0] = paramValueType;
			bytes [1] = paramValue;
			return bytes;
		}
	}
	
	/**
	 * 计算下一次触发时间，当前固定返回0
	 * @return
	 */
	@Deprecated 
	public long getNextTriggerTimeFromNow(){
		
		Time time = new Time();
		time.setToNow();
		
		// Minutes since midnight; for example, 07:30 gives 450.
		int currentTime = time.hour*60 + time.minute;
		
		int currentWeekDay = time.weekDay;

		for(int i = 0; i < 7; ++i){
			if((weekdayMask & ScheduleManager.getInstance().getWeekDayMasks()[i]) != 0){
				break;
			}
		}
		
		return 0;
		
	}
}

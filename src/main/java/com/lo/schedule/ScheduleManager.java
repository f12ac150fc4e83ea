/*
 * Keeps the app's single, eagerly created list of schedules and builds the packets that add,
 * modify or remove a schedule through Client under LONET_CMD_SCHEDULE. addSchedule gives each
 * schedule the lowest free id. The send methods then look the schedule up by that id so its full
 * data can follow the operation code. The device helpers search or edit the actions of every
 * stored schedule, and list edits here stay local unless a send method is called. The list is
 * handed out directly, so callers share it and can change it.
 */
package com.lo.schedule;

import com.lo.client.Client;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedule Task Manager
 *
 */
public class ScheduleManager {
	/** Answers in LONET_RESP_SCHEDULE: the schedule was taken, or refused. */
	public static final short RESP_CODE_SCHEDULE_OK = 1;
	public static final short RESP_CODE_SCHEDULE_ERR = 2;

	/**
	 * Operation codes written as the first two bytes of every schedule packet.
	 */
	public static final short SCHEDULE_OPERAT_ADD = 0x51;
	public static final short SCHEDULE_OPERAT_MODIFY = 0x52;
	public static final short SCHEDULE_OPERAT_REMOVE = 0x53;

	private final static LOlogger mLogger = new LOlogger(ScheduleManager.class);

	/**
	 * One bit per weekday, from DAY_MASK_SUN at bit 1 through DAY_MASK_STATU at bit 7; bit 0 is
	 * unused. For example, Monday plus Wednesday is 0x04 | 0x10 = 0x14.
	 */
	public static final short DAY_MASK_SUN       =   0x1 <<1;

	public static final short DAY_MASK_MON        =  0x1 <<2;

	public static final short DAY_MASK_TUES      =   0x1 <<3;

	public static final short DAY_MASK_WED       =   0x1 <<4;

	public static final short DAY_MASK_THUR      =   0x1 <<5;

	public static final short DAY_MASK_FRI       =   0x1 <<6;

	public static final short DAY_MASK_STATU     =   0x1 <<7;

	
	private static ScheduleManager instance = new ScheduleManager();
	
	private List<SingleSchedule> mScheduleList;
	
	
	/**
	 * Day bits indexed 0 to 6 starting with DAY_MASK_SUN, the same order as
	 * android.text.format.Time.weekDay, where 0 is Sunday.
	 */
	private short[] weekDayMasks;
	
	private ScheduleManager(){
		mScheduleList = new ArrayList<SingleSchedule>();
		weekDayMasks = new short[7];
		weekDayMasks [0] = ScheduleManager.DAY_MASK_SUN;
		weekDayMasks [1] = ScheduleManager.DAY_MASK_MON;
		weekDayMasks [2] = ScheduleManager.DAY_MASK_TUES;
		weekDayMasks [3] = ScheduleManager.DAY_MASK_WED;
		weekDayMasks [4] = ScheduleManager.DAY_MASK_THUR;
		weekDayMasks [5] = ScheduleManager.DAY_MASK_FRI;
		weekDayMasks [6] = ScheduleManager.DAY_MASK_STATU;

	}
	
	public static ScheduleManager getInstance(){
		
		
		return instance;
	}


	/**
	 * Returns the live list rather than a copy, so changes made by callers affect the manager.
	 */
	public List<SingleSchedule> getSingleScheduleList(){
		return mScheduleList;
	}

	public void clear(){
		mScheduleList.clear();
	}
	/**
	 * 计算每个定时的下次触发时间，当前返回空
	 * @return
	 */
	public List<SingleSchedule> getSortedSchdeuleList(){
		
		
		for(SingleSchedule schedule : mScheduleList){
			long t =  schedule.getNextTriggerTimeFromNow();
			
			
		}
		return null;
		
	}
	
	public void addSchedule(SingleSchedule schedule){
		
		//获取一个可用的Id
		short availableId = 0;
		// Counting up from 0 finds the lowest unused id; with ids 0, 1 and 3 stored, the new
		// schedule gets 2. Any id the schedule already had is overwritten.
		while(getScheduleById(availableId) != null){
			availableId++;
		}
		schedule.setScheduleId(availableId);
		
		// With a freshly chosen id the lookup finds nothing, so the schedule is appended.
		if(schedule != null && getScheduleById(schedule.getScheduleId()) == null){
			mScheduleList.add(schedule);
		}

	}
	public short[] getWeekDayMasks(){
		return weekDayMasks;
	}
	
	/**
	 * 找到包含所有指定设备控制命令的定时
	 * @param devId
	 * @return
	 */
	public ArrayList<SingleSchedule> findSchedulesByDeviceId(int devId){
		// Collects each schedule that has at least one action for the device, in list order; the
		// list is empty when none match.
		ArrayList<SingleSchedule> list = new ArrayList<SingleSchedule>();
		for(SingleSchedule schedule : mScheduleList){
			if(schedule.isDeviceInSchedule(devId)){
				list.add(schedule);
			}
		}
		return list;
	}
	
	/**
	 * 找到ID等于scheduleId的定时
	 * 没有则返回空
	 * @param scheduleId
	 * @return
	 */
	public SingleSchedule getScheduleById(int scheduleId){
		for(SingleSchedule schedule : mScheduleList){
			if(schedule.getScheduleId() == scheduleId){
				return schedule;
			}
		}
		return null;
	}
	
	public void removeSchedule(int scheduleId){
		SingleSchedule schedule = getScheduleById(scheduleId);
		if(schedule != null){
			removeSchedule(schedule);
		}
	}
	
	public void removeSchedule(SingleSchedule schedule){
		mScheduleList.remove(schedule);
	}
	
	/**
	 * 删除所有定时任务中含有deviceId的命令
	 * @param deviceId
	 */
	public void removeDeviceFromAllSchedules(int deviceId){
		// Edits each schedule locally; no packets are sent from here.
		for(SingleSchedule schedule : mScheduleList){
			schedule.removeActionByDeviceId(deviceId);
		}
	}
	
	/**
	 * True when at least one schedule has an action for the device.
	 */
	public boolean isDeviceHasScheulde(int deviceId){
		return findSchedulesByDeviceId(deviceId).size() > 0;
	}
	
	
	/**
	 * 判断是否有相同的定时任务
	 *
	 */
	public SingleSchedule hasTheSameSchedule(SingleSchedule schedule){
		// Only start type, offset minutes and weekday mask are compared, and name, enabled flag
		// and actions are ignored. The first match in list order is returned, which can be the
		// passed schedule itself if it is already stored.
		for(SingleSchedule s : mScheduleList){
			if((s.getStartType() == schedule.getStartType())
				&&(s.getOffsetMinutes() == schedule.getOffsetMinutes())
				&&(s.getWeekdayMask() == schedule.getWeekdayMask())){
				  return s;
			}
		}
		return null;
	}
	
	
	/**
	 * Like the other two send methods, this casts the int id to short before packing.
	 */
	public void sendDeleteScheduleNetCMD(int sheduleId){
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SCHEDULE,
				getScheduleOperationBytes(SCHEDULE_OPERAT_REMOVE, (short) sheduleId));
		mLogger.info("send OPERAT Delete Schedule NetCMD , id = {}", sheduleId);
	}
	
	public void sendModifyScheduleNetCMD(int sheduleId){
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SCHEDULE,
				getScheduleOperationBytes(SCHEDULE_OPERAT_MODIFY, (short) sheduleId));
		mLogger.info("send OPERAT Modify Schedule NetCMD , id = {}", sheduleId);
	}
	
	/**
	 * The schedule must be in the manager already (addSchedule gives it its id).
	 */
	public void sendAddScheduleNetCMD(int sheduleId){
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_SCHEDULE,
				getScheduleOperationBytes(SCHEDULE_OPERAT_ADD, (short) sheduleId));
		mLogger.info("send OPERAT ADD Schedule NetCMD , id = {}", sheduleId);
	}
	
	
	/**
	 * 获取组包字节码
	 * @param optype 操作码
	 * @param sheduleId 定时任务的ID
	 * @return
	 */
	protected byte[] getScheduleOperationBytes(short optype,short sheduleId){
		// 84 bytes: op 2, id 2, then 80 zero bytes.
		byte [] bytes = new byte[80+4];
		int index = 0;
		System.arraycopy(NetDataTypeTransform.shortToBytes(optype),0,bytes,index,2);
		index += 2;
		System.arraycopy(NetDataTypeTransform.shortToBytes(sheduleId),0,bytes,index,2);
		index += 2;
		// The schedule itself follows when the manager holds it; one it no longer holds goes by
		// its id alone.
		SingleSchedule schedule = getScheduleById(sheduleId);
		if (schedule != null) {
			// The whole buffer is replaced, since getSheduleModifyBytes writes the same op and id
			// itself and then the full schedule. For example, two actions with one parameter each
			// give 84 + 16 = 100 bytes.
			bytes = schedule.getSheduleModifyBytes(optype);
		}
		
		return bytes;
		
	}
	
}

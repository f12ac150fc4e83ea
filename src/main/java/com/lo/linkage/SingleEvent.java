/*
 * Models one linkage event: a device id and event id pair with a description, plus the list of
 * action commands it triggers on other devices, which it serializes for Client. Adding an action
 * through addEventActionCMD or removing one through delActionCmd changes the local list and
 * immediately sends a modify-action or remove-action packet. addActionCmdFromDataBase fills the
 * list without sending anything. sendModifyEventsNetCMD and sendCancelEventsNetCMD send the save
 * and cancel operations for the whole event.
 */
package com.lo.linkage;

import com.lo.client.Client;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;

import java.util.ArrayList;
import java.util.List;

public class SingleEvent
{

	private static final LOlogger mLogger = new LOlogger(SingleEvent.class);
	private short eventId;
	private short deviceId;
	private String descrption;

	/*
	 * 控制动作参数
	 */

	public class EventActionCMDParam
	{
		/**
		 * Each parameter occupies exactly one byte in the action packet.
		 */
		public byte paramValue;

		public byte[] getBytes() {
			return new byte[] { paramValue };
		}
	}

	/*
	 * 功能单一控制动作
	 * 动作类型为两个字节，参数每个字节对应一个参数
	 */
	public class EventActionCMD
	{

		private short devId;
		private short cmdId;
		private List<EventActionCMDParam> cmdParams;

		public EventActionCMD() {
			// Defaults are command id 1 and device id 0; both add methods of the enclosing event
			// reject device id 0, so callers must set it.
			cmdId = 1;
			devId = 0;
			cmdParams = new ArrayList<EventActionCMDParam>();
		}

		public int getByteCounts() {
			// Three 2-byte header fields (device id, command id, parameter count) plus one byte
			// per parameter; with 2 parameters this gives 8.
			return 2 * 3 + cmdParams.size() * 1;
		}

		public byte[] getBytes() {
			// The array is two bytes longer than getByteCounts and those last two bytes stay zero;
			// getCMDActionBytes copies only getByteCounts bytes, so they never reach the packet.
			byte sendvalue[] = new byte[getByteCounts() + 2];
			int offset = 0;
			System.arraycopy(NetDataTypeTransform.shortToBytes(devId), 0,
					sendvalue, offset, 2);
			offset += 2;
			System.arraycopy(NetDataTypeTransform.shortToBytes(cmdId), 0,
					sendvalue, offset, 2);
			offset += 2;
			// The parameter count is cast to short, so only the low 16 bits of the list size are
			// written.
			System.arraycopy(
					NetDataTypeTransform.shortToBytes((short) cmdParams.size()),
					0, sendvalue, offset, 2);
			offset += 2;
			for (EventActionCMDParam cmdParam : cmdParams) {
				System.arraycopy(cmdParam.getBytes(), 0, sendvalue, offset, 1);
				offset += 1;
			}
			return sendvalue;
		}

		// getter
		public short getDevId() {
			return devId;
		}

		// setter
		public void setDevId(short devId) {
			this.devId = devId;
		}

		public short getCmdId() {
			return cmdId;
		}

		public void setCmdId(short cmdId) {
			this.cmdId = cmdId;
		}

		public List<EventActionCMDParam> getCmdParams() {
			return cmdParams;
		}

		public void addCmdParams(EventActionCMDParam cmdParam) {
			cmdParams.add(cmdParam);
		}
	}

	/*
	 * 指定当前事件的所有动作列表
	 */
	private List<EventActionCMD> actionCMDList = new ArrayList<EventActionCMD>();

	/*
	 * 动作操作码
	 */
	public static final short EVENTS_OP_MODIFY_ACTION = 86;
	public static final short EVENTS_OP_REMOVE_ACTION = 87;

	public void addEventActionCMD(EventActionCMD cmd)
	{
		// An action with device id 0 is ignored: it is neither stored nor sent.
		if (cmd != null && cmd.getDevId() != 0)
		{
			actionCMDList.add(cmd);
			Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_EVENTS,
					getCMDActionBytes(EVENTS_OP_MODIFY_ACTION, cmd));
		}
	}

	public void addActionCmdFromDataBase(EventActionCMD cmd) {
		if (cmd != null && cmd.getDevId() != 0) {

			actionCMDList.add(cmd);
		}
	}

	/**
	 * Removes only the first action for that device; EventManager.removeDeviceFromAllEvents loops
	 * to clear them all.
	 */
	public void removeActionByDeviceId(int device_id) {
		EventActionCMD cmd = getActionByDevId(device_id);
		if (cmd != null) {
			delActionCmd(cmd);
		}
	}

	public EventActionCMD getActionByDevId(int device_id) {
		for (EventActionCMD cmd : actionCMDList) {
			if (cmd.getDevId() == device_id) {
				return cmd;
			}
		}
		return null;

	}

	public void delActionCmd(EventActionCMD cmd) {

		// Removal matches by object identity, since EventActionCMD does not override equals; the
		// remove packet is built from cmd after it has left the list.
		actionCMDList.remove(cmd);
		mLogger.debug("remove cmd -- devid = {}, from event --{} == {}",
				cmd.getDevId(), getDeviceId(), getEventId());
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_EVENTS,
				getCMDActionBytes(EVENTS_OP_REMOVE_ACTION, cmd));

	}

	public int getEventActionCount() {
		return actionCMDList.size();
	}

	/*
	 * 事件操作
	 */
	public void sendModifyEventsNetCMD() {
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_EVENTS,
				getEventsModifyBytes(EventManager.EVENTS_OPERAT_SAVE));
		mLogger.info("send add Event cmd, operate is {}",
				EventManager.EVENTS_OPERAT_SAVE);
	}

	public void sendCancelEventsNetCMD() {
		Client.getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_EVENTS,
				getEventsModifyBytes(EventManager.EVENTS_OPERAT_CALCEL));
		mLogger.info("send add Event cmd, operate is {}",
				EventManager.EVENTS_OPERAT_CALCEL);
	}

	private byte[] getEventsModifyBytes(short evOperat) {

		// Same 8-byte layout as EventManager.getEventsOpeartingBytes: operation, event id, then
		// the device id as a 4-byte int.
		byte sendvalue[] = new byte[8];
		int offset = 0;
		System.arraycopy(NetDataTypeTransform.shortToBytes(evOperat), 0,
				sendvalue, offset, 2);
		offset += 2;
		System.arraycopy(NetDataTypeTransform.shortToBytes(getEventId()), 0,
				sendvalue, offset, 2);
		offset += 2;
		System.arraycopy(NetDataTypeTransform.intToBytes(getDeviceId()), 0,
				sendvalue, offset, 4);

		mLogger.info("Build add Event cmd, eventid is {}, device is is {}",
				getEventId(), getDeviceId());
		return sendvalue;
	}

	// getter
	public short getEventId() {
		return eventId;
	}

	// setter
	public void setEventId(short eventId) {
		this.eventId = eventId;
	}

	// getter
	public short getDeviceId() {
		return deviceId;
	}

	// setter
	public void setDeviceId(short deviceId) {
		this.deviceId = deviceId;
	}

	// getter
	public String getDescrption() {
		return descrption;
	}

	// setter
	public void setDescrption(String descrption) {
		this.descrption = descrption;
	}

	/**
	 * Packet is the operation code, this event's device id, then its event id (2 bytes each, with
	 * device before event, unlike the 8-byte event packets), followed by the action's bytes.
	 * Example with 2 parameters: getByteCounts is 8, the packet is 14 bytes, and 8 of the 10 bytes
	 * from cmd.getBytes() are copied.
	 */
	public byte[] getCMDActionBytes(short evOperat, EventActionCMD cmd) {

		byte sendvalue[] = new byte[cmd.getByteCounts() + 6];

		byte[] cmdByte = cmd.getBytes();

		int offset = 0;
		System.arraycopy(NetDataTypeTransform.shortToBytes(evOperat), 0,
				sendvalue, offset, 2);
		offset += 2;
		System.arraycopy(NetDataTypeTransform.shortToBytes(getDeviceId()), 0,
				sendvalue, offset, 2);
		offset += 2;
		System.arraycopy(NetDataTypeTransform.shortToBytes(getEventId()), 0,
				sendvalue, offset, 2);
		offset += 2;

		System.arraycopy(cmdByte, 0, sendvalue, offset, cmd.getByteCounts());

		return sendvalue;
	}
}

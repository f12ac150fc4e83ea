/*
 * Holds the app's in-memory linkage events in two lists: an alarm list for central-alarm devices
 * and a normal list for all others. It also builds the 8-byte add, modify and remove commands that
 * are sent through Client. A single, eagerly created instance parses a raw XML resource into a
 * per-device-type table of event descriptions, where an event's position in its device's list
 * serves as its event id. addEventToList uses that table, or a fixed text for central alarms, to
 * label and file events. The unused-event queries compare the table, or an alarm device's
 * door_contact_ properties, against the events already stored for that device.
 */
package com.lo.linkage;

import android.annotation.SuppressLint;

import com.lo.activity.R;
import com.lo.app.LeadonApplication;
import com.lo.client.Client;
import com.lo.db.DatabaseUITree;
import com.lo.entity.UIPhase;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EventManager
{

	/*
	 * 联动类型： 分为报警类型与其它类型
	 */
	public static final int LINKAGE_TYPE_ALARM = 1;
	public static final int LINKAGE_TYPE_NORMAL = 2;
	/*
	 * 事件操作 ：分为添加、修改、删除、确定保存、取消
	 */
	public static final short EVENTS_OPERAT_ADD = 81;
	public static final short EVENTS_OPERAT_MODIFY = 82;
	public static final short EVENTS_OPERAT_REMOVE = 83;
	public static final short EVENTS_OPERAT_SAVE = 84;
	public static final short EVENTS_OPERAT_CALCEL = 85;
	/*
	 * 事件返回码 ：分为正常、异常、忙碌、允许添加、修改完成、允许删除、允许修改
	 */

	public static final short RESP_CODE_EVENTS_OK = 1;
	public static final short RESP_CODE_EVENTS_ERR = 2;
	public static final short RESP_CODE_EVENTS_BUSY = 3;
	public static final short RESP_CODE_ALLOW_ADD_EVENTS = 4;
	public static final short RESP_CODE_MODIFY_EVENTS_OK = 5;
	public static final short RESP_CODE_ALLOW_DELETE_EVENTS = 6;
	public static final short RESP_CODE_ALLOW_MODIFY_EVENTS = 7;
	public static final short EVENT_RESP_OFFSET = 100;

	private static final LOlogger mLogger = new LOlogger(EventManager.class);
	/**
	 * Created at class load, so first access needs LeadonApplication's context to be ready for the
	 * XML parse.
	 */
	private static EventManager instance = new EventManager();
	private List<SingleEvent> mAlarmEventList = new ArrayList<SingleEvent>();
	private List<SingleEvent> mNormalEventList = new ArrayList<SingleEvent>();

	public static EventManager getInstance()
	{
		return instance;
	}
	@SuppressLint("UseSparseArrays")
	private Map<Integer, List<String>> eventsAttrs = new HashMap<Integer, List<String>>();

	private EventManager() {
		initEventsAttrs();
	}

	/**
	 * Each Device element's type attribute keys a list of its event texts in document order.
	 * Errors are caught and printed or ignored, which leaves whatever devices were read before the
	 * failure; the stream is closed in finally either way.
	 */
	private void initEventsAttrs() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		InputStream in = LeadonApplication.getLeadonContext().getResources().openRawResource(R.raw.event_attrs);
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document document = db.parse(in);
			Element docElement = document.getDocumentElement();
			NodeList DevicesNList = docElement.getElementsByTagName("Device");
			for (int i = 0; i < DevicesNList.getLength(); i++)
			{
				Element deviceE = (Element)DevicesNList.item(i);
				// getElementsByTagName searches all descendants, so nested event elements also
				// count toward the numbering.
				NodeList eventNList = deviceE.getElementsByTagName("event");
				List<String> events = new ArrayList<String>();
				int deviceType = Integer.parseInt(deviceE.getAttribute("type"));
				for (int j = 0; j < eventNList.getLength(); j++)
				{
					Element eventE = (Element)eventNList.item(j);
					events.add(eventE.getTextContent());

				}
				eventsAttrs.put(deviceType, events);
			}
		}catch (NumberFormatException e)
		{

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (DOMException e)
		{
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@SuppressLint("UseSparseArrays")
	public Map<Integer, String> getUnusedEvents(UIPhase device, List<Integer> unusedEventsIds)
	{
		List<String> allEventsDesc = eventsAttrs.get(device.getDevType());
		List<SingleEvent> exsitedEvents = getAllEventsByDeviceId(device.getDevID());
		Map<Integer, String> unusedEvents = new HashMap<Integer, String>();

		unusedEventsIds.clear();
		for (int i = 0; i < allEventsDesc.size(); i++)
		{
			mLogger.debug("all event is {} -- {}", i, allEventsDesc.get(i));
			unusedEvents.put(i, allEventsDesc.get(i));
			unusedEventsIds.add(i);
			for (SingleEvent event : exsitedEvents)
			{
				if (event.getEventId() == i)
				{ /* 已经存在的事件源 */
					if (device.getDevType() != Constants.DevType.DEV_TYPE_CENTRAL_ALARM)
					{
						unusedEvents.remove(i);
						// Integer.valueOf selects List.remove(Object); a bare int would remove by
						// index instead.
						unusedEventsIds.remove(Integer.valueOf(i));
					}

				}
			}
		}
		return unusedEvents;
	}

	@SuppressLint("UseSparseArrays")
	public Map<Integer, String> getAlarmDevUnusedEvents(UIPhase device, List<Integer> unusedEventsIds)
	{
		List<SingleEvent> exsitedEvents = getAllEventsByDeviceId(device.getDevID());
		Map<Integer, String> unusedEvents = new HashMap<Integer, String>();

		unusedEventsIds.clear();
		Map<String, String> properMap = device.getProperties();
		for (Iterator<String> iter = properMap.keySet().iterator(); iter.hasNext();)
		{
			String key = iter.next();
			if (key.contains("door_contact_"))
			{
				int allEventId = Integer.valueOf(key.substring("door_contact_".length()));
				unusedEvents.put(allEventId, properMap.get(key));
				unusedEventsIds.add(allEventId);
				for (SingleEvent event : exsitedEvents)
				{
					if (event.getEventId() == allEventId)
					{ /* 已经存在的事件源 */
						unusedEvents.remove(allEventId);
						unusedEventsIds.remove(Integer.valueOf(allEventId));
					}
				}
			}
		}
		return unusedEvents;
	}

	public class eventAttrs
	{
		int type;
		@SuppressLint("UseSparseArrays")
		Map<Integer, String> events = new HashMap<Integer, String>();
	}

	public void clear()
	{
		mAlarmEventList.clear();
		mNormalEventList.clear();
	}

	/*
	 * 获取指定设备的所有事件列表
	 */
	public List<SingleEvent> getAllEventsByDeviceId(int device_id)
	{
		// Builds a new list, alarm events first, holding the same SingleEvent objects as the
		// stored lists.
		List<SingleEvent> list = new ArrayList<SingleEvent>();
		for (SingleEvent e : mAlarmEventList)
		{
			if (e.getDeviceId() == device_id)
				list.add(e);

		}
		for (SingleEvent e : mNormalEventList)
		{
			if (e.getDeviceId() == device_id)
				list.add(e);

		}
		return list;
	}

	/**
	 * Files an event at most once; contains relies on SingleEvent's inherited equals, so only the
	 * same object counts as a duplicate. Events whose device is unknown or has type 0 are dropped
	 * silently. Central-alarm events get a fixed description and go to the alarm list. Other
	 * events take the description at index eventId in their type's table; if the type is missing
	 * from the table, the error is logged and the event is not stored.
	 */
	public void addEventToList(SingleEvent event)
	{

		if (!mAlarmEventList.contains(event) && !mNormalEventList.contains(event))
		{
			UIPhase device = DatabaseUITree.getInstance().getUiPhaseById(event.getDeviceId());
			if (device == null||device.getDevType()==0)
			{
				return;
			}
			if (device.getDevType() == Constants.DevType.DEV_TYPE_CENTRAL_ALARM)
			{
				event.setDescrption("当 NAME 报警触发");
				mAlarmEventList.add(event);
			} else
			{
				int deviceType = DatabaseUITree.getInstance().getUiPhaseById(event.getDeviceId()).getDevType();
				try
				{
					event.setDescrption(eventsAttrs.get(deviceType).get(event.getEventId()));
					mNormalEventList.add(event);
				} catch (NullPointerException e)
				{
					mLogger.error("Exception is {}", e);
				}
			}

		}
	}

	public SingleEvent getEventByDeviceIdAndId(int deviceId, int eventId)
	{
		for (SingleEvent event : mAlarmEventList)
		{
			if (event.getEventId() == eventId && event.getDeviceId() == deviceId)
			{
				return event;
			}
		}
		/* 未在报警联动列表中发现指定事件 */
		for (SingleEvent event : mNormalEventList)
		{
			if (event.getEventId() == eventId && event.getDeviceId() == deviceId)
			{
				return event;
			}
		}
		return null;
	}

	/**
	 * Returns the stored list itself, so a caller's changes alter the manager's state; any type
	 * other than LINKAGE_TYPE_ALARM gives the normal list.
	 */
	public List<SingleEvent> getEventListByType(int type_event)
	{
		if (type_event == LINKAGE_TYPE_ALARM)

			return mAlarmEventList;
		else
			return mNormalEventList;

	}

	public void removeEvent(int deviceId, int eventId)
	{
		SingleEvent event = getEventByDeviceIdAndId(deviceId, eventId);
		if (event != null)
		{
			removeEvent(event);
		}
	}

	public void removeEvent(SingleEvent event)
	{
		// Removing from both lists means the caller need not know which list holds the event;
		// List.remove drops only the first match.
		mNormalEventList.remove(event);
		mAlarmEventList.remove(event);
	}

	public void removeDeviceFromAllEvents(int deviceId)
	{
		// Each removal also sends a remove-action command. Every action per event for this
		// device is removed.
		for (SingleEvent event : mNormalEventList)
		{
			// removeActionByDeviceId drops one matching action per call, so the loop repeats until
			// none remain for this device.
			while (event.getActionByDevId(deviceId) != null)
				event.removeActionByDeviceId(deviceId);
		}
		for (SingleEvent event : mAlarmEventList)
		{
			while (event.getActionByDevId(deviceId) != null)
				event.removeActionByDeviceId(deviceId);
		}
	}

	public List<SingleEvent> getAllEvents()
	{
		// A fresh list, so callers can modify it without touching the stored lists.
		List<SingleEvent> allEvents = new ArrayList<SingleEvent>();
		allEvents.addAll(mAlarmEventList);
		allEvents.addAll(mNormalEventList);
		return allEvents;
	}

	/*
	 * 事件操作
	 */
	public void sendDeleteEventsNetCMD(short deviceId, short eventId)
	{
		Client.getInstance().sendCMD(
				Constants.BinTranInfo.LONET_CMD_EVENTS, getEventsOpeartingBytes(EVENTS_OPERAT_REMOVE, deviceId,
						eventId));
		mLogger.info("send OPERAT Delete Events NetCMD , id = {}",eventId);
	}
	
	public boolean sendModifyEventsNetCMD(short deviceId, short eventId) {
		mLogger.info("send OPERAT Modify Events NetCMD ,device is {}, eventid is {}",deviceId,eventId);
		 // Returns sendCMD's result; the add and delete senders discard it.
		 return Client.getInstance().sendCMD(
				Constants.BinTranInfo.LONET_CMD_EVENTS, getEventsOpeartingBytes(EVENTS_OPERAT_MODIFY,
						deviceId, eventId));
		
	}

	public void sendAddEventsNetCMD(short deviceId, short eventId) {
		Client.getInstance().sendCMD(
				Constants.BinTranInfo.LONET_CMD_EVENTS, getEventsOpeartingBytes(EVENTS_OPERAT_ADD, deviceId,
						eventId));
		mLogger.info("send OPERAT ADD Events NetCMD , device is {}, eventid is {}",
				deviceId,eventId);
	}

	/**
	 * Layout is a 2-byte operation code, a 2-byte event id, then the device id widened to a 4-byte
	 * int, 8 bytes in all; byte order is whatever NetDataTypeTransform produces.
	 */
	protected byte[] getEventsOpeartingBytes(short evOperat, short deviceId,
			short eventId) {
		
		/* 事件操作码 + 事件ID + 设备ID */
		byte sendvalue[] = new byte[8];
		int offset = 0;
		System.arraycopy(NetDataTypeTransform.shortToBytes(evOperat), 0,
				sendvalue, offset, 2);
		offset += 2;
		System.arraycopy(NetDataTypeTransform.shortToBytes(eventId), 0, sendvalue,
				offset, 2);
		offset += 2;
		System.arraycopy(NetDataTypeTransform.intToBytes(deviceId), 0, sendvalue,
				offset, 4);

		return sendvalue;
	}
}

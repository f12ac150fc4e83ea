/*
 * Builds an in-memory tree of UIPhase nodes from the device SQLite database and answers lookups
 * over it. initDevices empties the shared list and the scene and event managers, then parses
 * sites, buildings, floors, rooms and devices in that order, so each row's parent_id resolves
 * through getUiPhaseById against nodes already added. Scenes, their actions and device properties
 * come next, and any failure there aborts the load. Events and schedules come last and their
 * failures are ignored. The static deviceList is the one store every lookup scans, and addDevice,
 * deleteDevice and changeParent edit it and the parent links in place.
 */
package com.lo.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lo.app.LeadonApplication;
import com.lo.entity.UIPhase;
import com.lo.linkage.EventManager;
import com.lo.linkage.SingleEvent;
import com.lo.scenes.ScenesManager;
import com.lo.scenes.SingleScenes;
import com.lo.schedule.ScheduleManager;
import com.lo.schedule.SingleSchedule;
import com.lo.util.Constants;
import com.lo.util.LOlogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton whose state is the static deviceList, so every caller of getInstance reads and edits
 * the same tree.
 */
public class DatabaseUITree {

	private static final LOlogger mLogger = new LOlogger(
			DatabaseUITree.class);

	/**
	 * The static list is created here once, while the eagerly built instance is constructed during
	 * class initialisation; the field's declaration further down has no initializer, so it is not
	 * reset afterwards.
	 */
	private DatabaseUITree() {
		// private constructor
		deviceList = new ArrayList<UIPhase>();
	}

	// Singleton
	private static DatabaseUITree instance = new DatabaseUITree();

	static public DatabaseUITree getInstance() {
		return instance;
	}

	/**
	 * Flat list of all nodes in parse order: root first, then sites, buildings, floors, rooms and
	 * devices; every lookup below is a linear scan of it.
	 */
	private static List<UIPhase> deviceList;

	/**
	 * Status codes of the parse methods; initDevices only compares results against PARSE_FAILED.
	 */
	final private int PARSE_SUCCEED = 0;
	final private int PARSE_FAILED = 1;

	/**
	 * Adds the root node and then one node per site row. Site parents are set directly to the root
	 * rather than looked up by id.
	 */
	private int parseSitesTable(SQLiteDatabase deviceDatabase) {
		String sqlString = "select * from sites";
		Cursor cursor = null;
		try {

			cursor = deviceDatabase.rawQuery(sqlString, null);
			// ---- invisible Root-------
			// This is not to show a invisible device.
			// It's to tech our UI Tree.
			UIPhase project = new UIPhase();
			// Id 0 is reserved for this root: the later tables reject any row whose id or
			// parent_id is 0, so only sites hang directly under it.
			project.setDevID(0);
			project.setDeviceUIPhase(Constants.UIPHASE_LEVEL.UIPHASE_PROJECT);
			deviceList.add(project);

			// END invisible Root
			if (cursor != null && cursor.getCount() > 0) {
				// getCount() > 0 guarantees a first row, so do-while reads it before moveToNext is
				// tried; moveToNext returns false after the last row.
				cursor.moveToFirst();
				do {
					UIPhase site = new UIPhase();
					site.setDevID(cursor.getInt(cursor
							.getColumnIndex("location_id")));
					site.setName(cursor.getString(cursor
							.getColumnIndex("name")));
					site.setParentDevID(0);
					// Sites record parentDevID 0 as well as the root reference; building, floor
					// and room nodes below keep only the parent reference.
					site.setParentUIPhase(project); // parent is root

					site.setDeviceUIPhase(Constants.UIPHASE_LEVEL.UIPHASE_SITE);

					deviceList.add(site);

				} while (cursor.moveToNext());

			}

		} catch (Exception e) {
			// Nodes already appended stay in deviceList after a failure; initDevices stops at this
			// result and the next initDevices call clears them.
			mLogger.error("Parse Site table error", e);
			return PARSE_FAILED;
		} finally {
			// Runs on every exit, including the early returns inside the loop, so the cursor is
			// closed on failure too.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return PARSE_SUCCEED;
	}

	/**
	 * Every building row must carry a non-zero location_id and parent_id, and its parent must
	 * already be in deviceList. Example: a row with parent_id 7 succeeds only if a site (or any
	 * earlier node) with devID 7 was added before it.
	 */
	private int parseBuildingsTable(SQLiteDatabase deviceDatabase) {
		String sqlString = "select * from buildings";
		Cursor cursor = null;
		try {
			cursor = deviceDatabase.rawQuery(sqlString, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					UIPhase building = new UIPhase();
					int devID = cursor.getInt(cursor
							.getColumnIndex("location_id"));
					// A zero id ends the whole parse without a log entry; the finally block still
					// closes the cursor.
					if (devID == 0) {
						return PARSE_FAILED;
					}
					int parentId = cursor
							.getInt(cursor
									.getColumnIndex("parent_id"));
					if (parentId == 0) {
						return PARSE_FAILED;
					}
					building.setDevID(devID);
					building.setName(cursor.getString(cursor
							.getColumnIndex("name")));

					building.setDeviceUIPhase(Constants.UIPHASE_LEVEL.UIPHASE_BUILDING);

					// Find it's parent UIphase among the parsed phases
					UIPhase parentPhase = getUiPhaseById(parentId);
					// getUiPhaseById returns the first node in list order with that id, so when a
					// site and a later node share an id, the earlier one is taken as parent.
					if (parentPhase == null) {
						mLogger.error(
								"Parsing Table {} error, {} can't find it's Parent !",
								"buildings",
								building.getName());
						return PARSE_FAILED;
					}

					// Parent is set only after the row passed every check, so a rejected row never
					// gets linked into the tree.
					building.setParentUIPhase(parentPhase);

					deviceList.add(building);

				} while (cursor.moveToNext());

			}

		} catch (Exception e) {
			mLogger.error("Parse Buildings table error", e);
			return PARSE_FAILED;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return PARSE_SUCCEED;
	}

	/**
	 * Same checks and lookup as buildings: a floor's parent_id may name any node already in
	 * deviceList, which at this point holds the root, sites and buildings.
	 */
	private int parseFloorsTable(SQLiteDatabase deviceDatabase) {
		String sqlString = "select * from floors";
		Cursor cursor = null;
		try {
			cursor = deviceDatabase.rawQuery(sqlString, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					UIPhase floor = new UIPhase();
					int devID = cursor.getInt(cursor
							.getColumnIndex("location_id"));
					if (devID == 0) {
						return PARSE_FAILED;
					}
					int parentId = cursor.getInt(cursor
							.getColumnIndex("parent_id"));
					if (parentId == 0) {
						return PARSE_FAILED;
					}

					floor.setDevID(devID);
					floor.setName(cursor.getString(cursor
							.getColumnIndex("name")));

					floor.setDeviceUIPhase(Constants.UIPHASE_LEVEL.UIPHASE_FLOOR);

					// Find it's parent UIphase among the parsed phases
					UIPhase parentPhase = getUiPhaseById(parentId);
					if (parentPhase == null) {
						mLogger.error(
								"Parsing Table {} error, {} can't find it's Parent !",
								"floors",
								floor.getName());
						return PARSE_FAILED;
					}

					floor.setParentUIPhase(parentPhase);

					deviceList.add(floor);

				} while (cursor.moveToNext());

			}

		} catch (Exception e) {
			mLogger.error("Parse Floor table error", e);
			return PARSE_FAILED;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return PARSE_SUCCEED;
	}

	/**
	 * Rooms follow the same rules; at this point the parent can be any site, building or floor
	 * already parsed.
	 */
	private int parseRoomsTable(SQLiteDatabase deviceDatabase) {
		String sqlString = "select * from rooms";
		Cursor cursor = null;
		try {
			cursor = deviceDatabase.rawQuery(sqlString, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					UIPhase room = new UIPhase();
					int devID = cursor.getInt(cursor
							.getColumnIndex("location_id"));
					if (devID == 0) {
						return PARSE_FAILED;
					}

					int parentId = cursor.getInt(cursor
							.getColumnIndex("parent_id"));
					if (parentId == 0) {
						return PARSE_FAILED;
					}

					room.setDevID(devID);
					room.setName(cursor.getString(cursor
							.getColumnIndex("name")));

					room.setDeviceUIPhase(Constants.UIPHASE_LEVEL.UIPHASE_ROOM);

					// Find it's parent UIphase among the parsed phases
					UIPhase parentPhase = getUiPhaseById(parentId);
					if (parentPhase == null) {
						mLogger.error(
								"Parsing Table {} error, {} can't find it's Parent !",
								"rooms",
								room.getName());
						return PARSE_FAILED;
					}
					room.setParentUIPhase(parentPhase);

					deviceList.add(room);

				} while (cursor.moveToNext());

			}

		} catch (Exception e) {
			mLogger.error("Parse Rooms table error", e);
			return PARSE_FAILED;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return PARSE_SUCCEED;
	}

	/**
	 * Device rows take their id from device_id instead of location_id, and their type from the
	 * type column. Their parent lookup runs over all location nodes parsed before.
	 */
	private int parseDevicesTable(SQLiteDatabase deviceDatabase) {
		String sqlString = "select * from devices";
		Cursor cursor = null;
		try {
			cursor = deviceDatabase.rawQuery(sqlString, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					UIPhase device = new UIPhase();
					int devID = cursor
							.getInt(cursor
									.getColumnIndex("device_id"));
					if (devID == 0) {
						return PARSE_FAILED;
					}
					int parentId = cursor
							.getInt(cursor
									.getColumnIndex("parent_id"));
					if (parentId == 0) {
						return PARSE_FAILED;
					}
					device.setDevID(devID);
					device.setName(cursor.getString(cursor
							.getColumnIndex("name")));
					device.setDeviceUIPhase(Constants.UIPHASE_LEVEL.UIPHASE_DEVICE);

					// Only device nodes get a type set here, so findDevicesByType and
					// findDevicesByTypes match against these values.
					device.setDevType(cursor.getInt(cursor
							.getColumnIndex("type")));

					// find the parent object;
					UIPhase parentPhase = getUiPhaseById(parentId);
					if (parentPhase == null) {
						mLogger.error(
								"Parsing Table {} error, {} can't find it's Parent! In DB Parent id is {}",
								"rooms",
								device.getName(), parentId);
						return PARSE_FAILED;
					}
					device.setParentUIPhase(parentPhase);
					// Devices keep the parent's id as well as the reference, which changeParent
					// also updates.
					device.setParentDevID(parentId);
					deviceList.add(device);

				} while (cursor.moveToNext());

			}

		} catch (Exception e) {
			mLogger.error("Parse Device table error", e);
			return PARSE_FAILED;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return PARSE_SUCCEED;
	}

	/**
	 * ORDER BY scenesID hands scenes to ScenesManager in ascending id order, the order the action
	 * pass below then walks.
	 */
	private int parseScenesTable(SQLiteDatabase deviceDatabase) {
		String sqlString = "select * from all_scenes ORDER BY scenesID";
		Cursor cursor = null;
		try {
			cursor = deviceDatabase.rawQuery(sqlString, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {

					SingleScenes scenes = new SingleScenes();
					int scenesID = cursor.getInt(cursor
							.getColumnIndex("scenesID"));

					// Icon bytes are stored as read from pictureData, without decoding here.
					byte bitmapBytes[] = cursor.getBlob(cursor
							.getColumnIndex("pictureData"));
					int boundDevID = cursor
							.getInt(cursor
									.getColumnIndex("boundDevID"));
					int boundButtonID = cursor
							.getInt(cursor
									.getColumnIndex("boundButtonID"));

					String scenesName = cursor.getString(cursor
							.getColumnIndex("scenesName"));

					scenes.setScenesId(scenesID);
					scenes.setIconBytes(bitmapBytes);
					scenes.setScenesName(scenesName);
					scenes.setBoundDevID(boundDevID);
					scenes.setBoundButtonID(boundButtonID);

					// Requires initDevices to have emptied the scenes list first, since this adds
					// to whatever the manager already holds.
					ScenesManager.getInstance().addSecnes(scenes);

				} while (cursor.moveToNext());

			}

		} catch (Exception e) {
			mLogger.error("Parse Scenes table error", e);
			return PARSE_FAILED;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return PARSE_SUCCEED;
	}

	/**
	 * Needs parseScenesTable to have run: it walks the scenes now in ScenesManager and runs one
	 * action query per scene, keyed by that scene's numeric id.
	 */
	private int parseSingleScenesTemplateTable(SQLiteDatabase deviceDatabase) {
		Cursor cursor = null;
		try {

			Iterator<SingleScenes> it = ScenesManager.getInstance()
					.getScenesList().iterator();
			while (it.hasNext()) {
				SingleScenes scenes = it.next();
				String sqlString = "select * from single_scenes_actions"
						+ " WHERE scenesID"
						+ " = " + scenes.getScenesId();
				// The last scene's cursor is closed before this scene's is opened.
				if (cursor != null) {
					cursor.close();
				}
				cursor = deviceDatabase.rawQuery(sqlString, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {

						// Columns are read as shorts, so values outside the short range are
						// narrowed by the cursor.
						short devID = cursor
								.getShort(cursor
										.getColumnIndex("devID"));
						short cmdID = cursor
								.getShort(cursor
										.getColumnIndex("cmd_type"));
						short cmd_parm0 = cursor
								.getShort(cursor
										.getColumnIndex("cmd_parm0"));

						// cmd_parm0 is narrowed again to a byte. Example: a stored 300 becomes
						// (byte) 300 = 44.
						SingleScenes.ActionCMDParam cmdParam = scenes.new ActionCMDParam();
						cmdParam.paramValue = (byte) cmd_parm0;

						// Rows with the same devID collapse into one command; cmd_type is taken
						// only from the first such row. Example: rows (devID 5, cmd 2, parm 10)
						// and (5, 2, 20) give one command for device 5 with params [10, 20].
						SingleScenes.ActionCMD cmd = scenes.getActionByDevId(devID);
						if (cmd == null) {
							cmd = scenes.new ActionCMD();
							cmd.setDevId(devID);
							cmd.setCmdId(cmdID);

							scenes.addActionCmdFromDataBase(cmd);
						}
						// Each row adds exactly one parameter, in cursor order, whether the
						// command is new or found.
						cmd.addCmdParams(cmdParam);

					} while (cursor.moveToNext());

				}

			}

		} catch (Exception e) {
			mLogger.error("Parse SingleScenes_template table error", e);
			return PARSE_FAILED;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return PARSE_SUCCEED;
	}

	/**
	 * Attaches key/value pairs from device_properties to nodes already in the tree, so it must run
	 * after the device table parse.
	 */
	private int parseDeviceProperiesTable(SQLiteDatabase deviceDatabase) {
		String sqlString = "select * from device_properties";
		Cursor cursor = null;
		mLogger.debug("sqlString is {}", sqlString);
		try {
			cursor = deviceDatabase.rawQuery(sqlString, null);

			// Each row is matched by deviceid to the first node with that devID; rows that match
			// nothing are skipped without failing.
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					int devId = cursor
							.getInt(cursor
									.getColumnIndex("deviceid"));
					UIPhase device = DatabaseUITree.getInstance()
							.getUiPhaseById(devId);
					// A device may receive several properties, one per matching row.
					if (device != null) {
						device.addProperty(
								cursor.getString(cursor
										.getColumnIndex("prope_key")),
								cursor.getString(cursor
										.getColumnIndex("prope_value")));
						mLogger.debug(
								"add Property key [{}], value [{}] to device {} ",
								cursor.getString(cursor
										.getColumnIndex("prope_key")),
								cursor.getString(cursor
										.getColumnIndex("prope_value")),
								device.getName());
					}
				} while (cursor.moveToNext());

			}

		} catch (Exception e) {
			mLogger.error("Parse Device table error", e);
			return PARSE_FAILED;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return PARSE_SUCCEED;
	}

	/**
	 * Each row becomes one event identified by the pair (deviceID, eventsID), both read as shorts;
	 * ORDER BY deviceID hands them to EventManager grouped by device.
	 */
	private int parseAllEventsTable(SQLiteDatabase deviceDatabase) {
		String sqlString = "select * from all_events ORDER BY deviceID";
		Cursor cursor = null;
		try {
			cursor = deviceDatabase.rawQuery(sqlString, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {

					SingleEvent event = new SingleEvent();
					short deviceID = cursor
							.getShort(cursor
									.getColumnIndex("deviceID"));

					short eventsID = cursor
							.getShort(cursor
									.getColumnIndex("eventsID"));
					event.setEventId(eventsID);
					event.setDeviceId(deviceID);
					// Relies on initDevices having cleared EventManager, since this only adds.
					EventManager.getInstance().addEventToList(event);

				} while (cursor.moveToNext());

			}

		} catch (Exception e) {
			mLogger.error("Parse Scenes table error", e);
			return PARSE_FAILED;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return PARSE_SUCCEED;
	}

	/**
	 * Same pattern as the scene actions, but each event's rows are selected by both its device id
	 * and its event id, so two events on one device keep separate actions.
	 */
	private int parseEventActions(SQLiteDatabase deviceDatabase) {
		Cursor cursor = null;
		try {

			Iterator<SingleEvent> it = EventManager.getInstance()
					.getAllEvents().iterator();
			while (it.hasNext()) {
				SingleEvent event = it.next();
				// The short ids are widened to int for the SQL text, so the query carries plain
				// decimal numbers.
				String sqlString = "select * from single_event_actions"
						+ " WHERE deviceID"
						+ " = " + (int) event.getDeviceId() + " AND eventsID"
						+ " =" + (int) event.getEventId();
				// The last event's cursor is closed before this event's is opened.
				if (cursor != null) {
					cursor.close();
				}
				cursor = deviceDatabase.rawQuery(sqlString, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {

						short devID = cursor
								.getShort(cursor
										.getColumnIndex("devID"));
						short cmdID = cursor
								.getShort(cursor
										.getColumnIndex("cmd_type"));
						short cmd_parm0 = cursor
								.getShort(cursor
										.getColumnIndex("cmd_parm0"));

						SingleEvent.EventActionCMDParam cmdParam = event.new EventActionCMDParam();
						cmdParam.paramValue = (byte) cmd_parm0;

						// Rows with the same devID join one command, keeping the first row's
						// cmd_type, as for scenes.
						SingleEvent.EventActionCMD cmd = event.getActionByDevId(devID);
						if (cmd == null) {
							cmd = event.new EventActionCMD();
							cmd.setDevId(devID);
							cmd.setCmdId(cmdID);

							event.addActionCmdFromDataBase(cmd);
						}
						cmd.addCmdParams(cmdParam);

					} while (cursor.moveToNext());

				}

			}

		} catch (Exception e) {
			mLogger.error("Parse SingleScenes_template table error", e);
			return PARSE_FAILED;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return PARSE_SUCCEED;
	}

	/**
	 * Loads schedules into ScheduleManager; action rows are attached afterwards by
	 * parseSingleScheduleActionsTable.
	 */
	private int parseAllScheduleTable(SQLiteDatabase deviceDatabase) {
		String sqlString = "select * from all_schedule";
		Cursor cursor = null;
		// The schedules there are now are the ones in this database.
		ScheduleManager.getInstance().clear();
		// The manager was cleared before the query, so if this table is missing the load leaves no
		// schedules at all.
		try {
			cursor = deviceDatabase.rawQuery(sqlString, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {

					SingleSchedule schedule = new SingleSchedule();

					ScheduleManager.getInstance().addSchedule(schedule);
					// addSchedule gave it the lowest free id; the table's id replaces it.
					schedule.setScheduleId(cursor.getShort(cursor
							.getColumnIndex("scheduleId")));
					schedule.setScheduleName(cursor.getString(cursor
							.getColumnIndex("scheduleName")));
					// Any non-zero isEnable counts as enabled; 0 disables.
					schedule.setEnabled(cursor.getInt(cursor
							.getColumnIndex("isEnable")) != 0);
					schedule.setStartType(cursor.getShort(cursor
							.getColumnIndex("startType")));
					schedule.setRandomize(cursor.getShort(cursor
							.getColumnIndex("randomize")));
					schedule.setOffsetMinutes(cursor.getShort(cursor
							.getColumnIndex("offsetMinutes")));
					schedule.setWeekdayMask(cursor.getShort(cursor
							.getColumnIndex("weekdayMask")));
					schedule.setStopTime(cursor.getInt(cursor
							.getColumnIndex("stopTime")));

				} while (cursor.moveToNext());

			}

		} catch (Exception e) {
			mLogger.error("Parse All Schedule table error", e);
			return PARSE_FAILED;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return PARSE_SUCCEED;
	}

	/**
	 * Walks the schedules just loaded and attaches their action rows, one query per schedule id,
	 * after setScheduleId replaced the manager-assigned ids.
	 */
	private int parseSingleScheduleActionsTable(SQLiteDatabase deviceDatabase) {
		Cursor cursor = null;
		try {
			Iterator<SingleSchedule> schedulleIT = ScheduleManager
					.getInstance().getSingleScheduleList().iterator();
			while (schedulleIT.hasNext()) {
				SingleSchedule schedule = schedulleIT.next();
				String sqlString = "select * from single_schedule_actions"
						+ " WHERE scheduleId"
						+ " = " + (int) schedule.getScheduleId();
				// The last schedule's cursor is closed before this schedule's is opened.
				if (cursor != null) {
					cursor.close();
				}
				cursor = deviceDatabase.rawQuery(sqlString, null);

				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						short devID = cursor
								.getShort(cursor
										.getColumnIndex("devID"));
						short cmdID = cursor
								.getShort(cursor
										.getColumnIndex("cmd_type"));
						short cmd_parm0 = cursor
								.getShort(cursor
										.getColumnIndex("cmd_parm0"));

						// cmd_parm0 is narrowed to a byte, as for scene and event parameters.
						SingleSchedule.ScheduleActionCMDParam cmdParam = schedule.new ScheduleActionCMDParam();
						cmdParam.paramValue = (byte) cmd_parm0;

						// Rows for the same devID collect into one command, as for scenes.
						SingleSchedule.ScheduleActionCMD cmd = schedule
								.findScheduleActionCMDByDevId(devID);
						// A new command is created only on the first row for a device; later rows
						// just add parameters.
						if (cmd == null) {
							cmd = schedule.new ScheduleActionCMD();
							cmd.setDevId(devID);
							cmd.setCmdId(cmdID);

							schedule.addScheduleActionCMD(cmd);
						}
						cmd.addCmdParams(cmdParam);

					} while (cursor.moveToNext());

				}

			}

		} catch (Exception e) {
			mLogger.error("parse SingleSchedule Actions Table error", e);
			return PARSE_FAILED;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return PARSE_SUCCEED;
	}

	/**
	 * Update the deviceList
	 * 
	 * @return whether the Operation SUCCEEDED
	 */
	public boolean initDevices() {
		// Reloads the whole tree from the devices database; a fresh helper is built on each call.
		// Returns false as soon as a location, device, scene or property table fails, and every
		// return path closes the database first.
		DeviceDbHelper helper = new DeviceDbHelper(
				LeadonApplication.getLeadonContext());
		SQLiteDatabase deviceDatabase = helper.getReadableDatabase();

		if (deviceList != null) {
			deviceList.clear();
		}
		// A new login's scenes and events replace those of the last one.
		ScenesManager.getInstance().getScenesList().clear();
		// Schedules are not cleared here; parseAllScheduleTable clears them itself.
		EventManager.getInstance().clear();

		// The order below matters: locations before devices so parents resolve, scenes before
		// their actions, devices before properties, and events and schedules before their own
		// actions.
		if (parseSitesTable(deviceDatabase) == PARSE_FAILED) {
			deviceDatabase.close();
			return false;
		}

		if (parseBuildingsTable(deviceDatabase) == PARSE_FAILED) {
			deviceDatabase.close();
			return false;
		}

		if (parseFloorsTable(deviceDatabase) == PARSE_FAILED) {
			deviceDatabase.close();
			return false;
		}

		if (parseRoomsTable(deviceDatabase) == PARSE_FAILED) {
			deviceDatabase.close();
			return false;
		}

		if (parseDevicesTable(deviceDatabase) == PARSE_FAILED) {
			deviceDatabase.close();
			return false;
		}

		// scenes
		if (parseScenesTable(deviceDatabase) == PARSE_FAILED) {
			deviceDatabase.close();
			return false;
		}

		if (parseSingleScenesTemplateTable(deviceDatabase) == PARSE_FAILED) {
			deviceDatabase.close();
			return false;
		}
		// Properties come after devices so property rows can find their device nodes.
		if (parseDeviceProperiesTable(deviceDatabase) == PARSE_FAILED) {
			deviceDatabase.close();
			return false;
		}

		// event failures do not fail the initialisation
		parseAllEventsTable(deviceDatabase);

		// Only events that parseAllEventsTable managed to add get actions; if it failed part way,
		// the rest have none.
		parseEventActions(deviceDatabase);

		// schedule failures do not fail the initialisation either: a devices.db may have no
		// schedule tables
		parseAllScheduleTable(deviceDatabase);

		// Attaches actions to whatever schedules were loaded, even if that is none.
		parseSingleScheduleActionsTable(deviceDatabase);

		// Reached only when every required table parsed; the ignored results of the event and
		// schedule parsers do not change the true return.
		deviceDatabase.close();

		return true;
	}

	/**
	 * Returns the first building in parse order; with no buildings, get(0) on the empty list
	 * throws IndexOutOfBoundsException.
	 */
	public UIPhase getBuilding() {
		return getPhasesByPhaseLvl(Constants.UIPHASE_LEVEL.UIPHASE_BUILDING).get(0);
	}

	public List<UIPhase> getRooms() {
		return getPhasesByPhaseLvl(Constants.UIPHASE_LEVEL.UIPHASE_ROOM);
	}

	public List<UIPhase> getFloors() {
		return getPhasesByPhaseLvl(Constants.UIPHASE_LEVEL.UIPHASE_FLOOR);
	}

	/**
	 * Builds a new list on every call, in parse order; an unknown level gives an empty list.
	 */
	public List<UIPhase> getPhasesByPhaseLvl(int uiPhaseLvl) {
		List<UIPhase> uiPhaseList = new ArrayList<UIPhase>();

		for (UIPhase u : deviceList) {
			if (u.getDeviceUIPhase() == uiPhaseLvl) {
				uiPhaseList.add(u);
			}
		}

		return uiPhaseList;
	}

	/**
	 * 返回dev_id 为parentId 的设备的所有子对象
	 * 
	 * @param parentId
	 *            dev_id of the parent
	 */
	public List<UIPhase> findChildrenByParent(int parentId) {

		// An unknown id yields null, which the overload below turns into an empty LinkedList.
		UIPhase parentPhase = getUiPhaseById(parentId);
		return findChildrenByParent(parentPhase);

	}

	public List<UIPhase> findChildrenByParent(UIPhase parentPhase) {

		if (parentPhase == null) {
			return new LinkedList<UIPhase>();
		}
		return parentPhase.getChildren();

	}

	/**
	 * Linear scan that returns the first node in list order with this id, or null when none
	 * matches; id 0 returns the root.
	 */
	public UIPhase getUiPhaseById(int devID) {
		Iterator<UIPhase> iterator = deviceList.iterator();
		while (iterator.hasNext()) {
			UIPhase u = iterator.next();
			if (u.getDevID() == devID) {
				return u;
			}
		}

		return null;

	}

	/**
	 * Unlike getUiPhaseById this returns every match, which matters when a location and a device
	 * share an id.
	 */
	public List<UIPhase> findDevicesByID(int devID) {
		List<UIPhase> phases = new ArrayList<UIPhase>();
		for (UIPhase phase : deviceList) {
			if (devID == phase.getDevID())
				phases.add(phase);
		}

		return phases;
	}

	/**
	 * Same search over a caller-supplied list; the parameter shadows the field, so the shared tree
	 * is not read here.
	 */
	public List<UIPhase> findDevicesByID(int devID, List<UIPhase> deviceList) {
		List<UIPhase> phases = new ArrayList<UIPhase>();
		for (int i = 0, size = deviceList.size(); i < size; i++) {
			UIPhase phase = deviceList.get(i);
			if (devID == phase.getDevID())
				phases.add(phase);
		}

		return phases;
	}

	/**
	 * Find devices By the device type
	 * 
	 * @param devType
	 * @return it will return a EmptyList if the type match nothing
	 */
	public List<UIPhase> findDevicesByType(int devType) {
		List<UIPhase> uiPhases = new ArrayList<UIPhase>();
		if (deviceList != null)

			for (int i = 0, size = deviceList.size(); i < size; i++) {
				UIPhase phase = deviceList.get(i);
				if (phase.getDevType() == devType)
					uiPhases.add(phase);
			}

		return uiPhases;

	}

	/**
	 * Find devices By by the collections of device types
	 * 
	 * @param devType
	 *            integer collections of device Types.
	 * @return it will return a EmptyList if the type match nothing
	 */
	public List<UIPhase> findDevicesByTypes(int... devType) {
		// A node is added once per matching entry, so repeated types repeat it:
		// findDevicesByTypes(3, 3) returns each type-3 node twice.
		List<UIPhase> uiPhases = new ArrayList<UIPhase>();
		for (UIPhase phase : deviceList)

			for (int type : devType) {
				if (phase.getDevType() == type)
					uiPhases.add(phase);
			}

		return uiPhases;

	}

	/**
	 * Returns the field itself, so changes made through it change the shared tree.
	 */
	public List<UIPhase> getDeviceList() {
		return deviceList;
	}

	/**
	 * add device to in memory tree , not DataBase
	 * 
	 * @param device
	 * @return false if a device with the same id is already present
	 */
	public boolean addDevice(UIPhase device) {
		// Only appends to the flat list; parent and children links are not set here.
		if (deviceList != null) {
			UIPhase tmp = getUiPhaseById(device.getDevID());
			if (tmp == null) {
				deviceList.add(device);
				return true;
			}
		}
		return false;
	}

	/**
	 * add devices to in memory tree , not DataBase
	 * 
	 * @param phases
	 */
	public void addDevices(List<UIPhase> phases) {
		// No duplicate check, unlike addDevice, so ids already present can appear twice.
		deviceList.addAll(phases);
	}

	/**
	 * Delete device and its children from the memory tree
	 * 
	 * @param uiPhase
	 */
	public void deleteDevice(UIPhase uiPhase) {
		// Deletes depth first: children go before the node, and each deleted node is also removed
		// from every scene, schedule and event it appears in.
		List<UIPhase> children = uiPhase.getChildren();
		Iterator<UIPhase> childrenIT = children.iterator();
		while (childrenIT.hasNext()) {
			UIPhase child = childrenIT.next();
			// The child is taken out through the iterator before recursing; its recursive call
			// then removes it from its parent's children again, which finds nothing when that
			// parent is this node.
			childrenIT.remove();
			deleteDevice(child);
		}

		/** remove in memory tree */
		deviceList.remove(uiPhase);
		// A deleted device leaves the scenes, schedules and events; its own events go with it.
		ScenesManager.getInstance().removeDeviceFromAllScenes(uiPhase.getDevID());
		ScheduleManager.getInstance().removeDeviceFromAllSchedules(uiPhase.getDevID());
		EventManager.getInstance().removeDeviceFromAllEvents(uiPhase.getDevID());
		for (SingleEvent event : EventManager.getInstance().getAllEventsByDeviceId(uiPhase.getDevID())) {
			EventManager.getInstance().removeEvent(event);
		}
		// Every node built by the parse methods, except the root, has its parent set, so this runs
		// for them.
		uiPhase.getParentUIPhase().getChildren().remove(uiPhase);
	}

	/**
	 * The id must name a node in the list, since getUiPhaseById returns null otherwise.
	 */
	public void deleteDevice(int deviceId) {
		deleteDevice(getUiPhaseById(deviceId));
	}

	/**
	 * Moves who under newParent. Returns 0 on success, 1 when who or newParent
	 * is null, 2 when who has no parent yet, 3 when newParent is not on the
	 * same UI level as the old parent.
	 */
	public int changeParent(UIPhase who, UIPhase newParent) {
		/** 1 **/
		if (who == null || newParent == null)
			return 1;

		/** 2 **/
		UIPhase oldParent = who.getParentUIPhase();
		// Return codes follow the doc comment. Example: moving a device from room A to room B
		// gives 0; moving it from a room to a floor gives 3.
		if (oldParent == null) {
			return 2;
		}
		/** 3 **/
		if (newParent.getDeviceUIPhase() != oldParent.getDeviceUIPhase()) {
			return 3;
		}

		/** 4 **/
		oldParent.getChildren().remove(who);
		// Only the old parent's children list is edited here; the link to the new parent and
		// parentDevID are set on who.
		who.setParentUIPhase(newParent);
		who.setParentDevID(newParent.getDevID());

		return 0;
	}
}

-- Stand-in for the home control server's project database: the home it serves as devices.db,
-- in the schema DatabaseUITree reads (Constants.DataBaseInfo names the tables). Location and
-- device ids share one id space: unique, non-zero and under 32768. Scenes are triggered through
-- the pseudo-device 19000, so no device takes that id. One statement per line end (";").

CREATE TABLE sites (location_id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE buildings (location_id INTEGER PRIMARY KEY, parent_id INTEGER, name TEXT);
CREATE TABLE floors (location_id INTEGER PRIMARY KEY, parent_id INTEGER, name TEXT);
CREATE TABLE rooms (location_id INTEGER PRIMARY KEY, parent_id INTEGER, name TEXT);
CREATE TABLE devices (device_id INTEGER PRIMARY KEY, parent_id INTEGER, name TEXT, type INTEGER);
CREATE TABLE device_properties (deviceid INTEGER, prope_key TEXT, prope_value TEXT);
CREATE TABLE all_scenes (scenesID INTEGER PRIMARY KEY, scenesName TEXT, pictureData BLOB, boundDevID INTEGER, boundButtonID INTEGER);
CREATE TABLE single_scenes_actions (scenesID INTEGER, devID INTEGER, cmd_type INTEGER, cmd_parm0 INTEGER);
CREATE TABLE all_events (deviceID INTEGER, eventsID INTEGER);
CREATE TABLE single_event_actions (deviceID INTEGER, eventsID INTEGER, devID INTEGER, cmd_type INTEGER, cmd_parm0 INTEGER);
CREATE TABLE all_schedule (scheduleId INTEGER PRIMARY KEY, scheduleName TEXT, isEnable INTEGER, startType INTEGER, randomize INTEGER, offsetMinutes INTEGER, weekdayMask INTEGER, stopTime INTEGER);
CREATE TABLE single_schedule_actions (scheduleId INTEGER, devID INTEGER, cmd_type INTEGER, cmd_parm0 INTEGER);

INSERT INTO sites (location_id, name) VALUES (10, '我的家');
INSERT INTO buildings (location_id, parent_id, name) VALUES (11, 10, '住宅');
INSERT INTO floors (location_id, parent_id, name) VALUES (12, 11, '一楼');
INSERT INTO floors (location_id, parent_id, name) VALUES (13, 11, '二楼');
INSERT INTO rooms (location_id, parent_id, name) VALUES (20, 12, '客厅');
INSERT INTO rooms (location_id, parent_id, name) VALUES (21, 12, '厨房');
INSERT INTO rooms (location_id, parent_id, name) VALUES (22, 13, '主卧');

-- 客厅
INSERT INTO devices (device_id, parent_id, name, type) VALUES (101, 20, '客厅吊灯', 61);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (102, 20, '客厅调光灯', 62);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (103, 20, '客厅插座', 93);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (104, 20, '客厅开合帘', 36);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (105, 20, '客厅卷帘', 32);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (106, 20, '客厅电视', 13);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (107, 20, '背景音乐', 9);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (108, 20, '客厅空调', 53);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (109, 20, '温湿度传感器', 55);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (110, 20, '光照传感器', 57);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (111, 20, '红外转发器', 83);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (112, 20, '客厅摄像头', 76);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (113, 20, '入户门锁', 72);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (114, 20, '中央报警器', 73);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (115, 20, '人体红外探测器', 79);
-- 厨房
INSERT INTO devices (device_id, parent_id, name, type) VALUES (120, 21, '厨房灯', 61);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (121, 21, '厨房摄像头', 76);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (122, 21, '燃气阀', 74);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (123, 21, '水阀', 75);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (124, 21, '燃气泄漏探测器', 77);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (125, 21, '烟雾探测器', 78);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (126, 21, '水浸探测器', 101);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (127, 21, '火焰探测器', 102);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (128, 21, '一氧化碳探测器', 103);
-- 主卧
INSERT INTO devices (device_id, parent_id, name, type) VALUES (130, 22, '卧室灯', 61);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (131, 22, '卧室插座', 93);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (132, 22, '卧室开合帘', 36);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (133, 22, '卧室摄像头', 76);
INSERT INTO devices (device_id, parent_id, name, type) VALUES (134, 22, '卧室音乐', 9);

-- The devices the controller finds behind a device code (the code on a device's label, scanned
-- in the device manager to add it): none of the home's until added and saved. Characters 3 and 4
-- of a camera's code are 4C. The app reads no such table.
CREATE TABLE device_codes (code TEXT, device_id INTEGER, name TEXT, type INTEGER);
INSERT INTO device_codes (code, device_id, name, type) VALUES ('LD3D0001', 201, '书房灯', 61);
INSERT INTO device_codes (code, device_id, name, type) VALUES ('LD3D0001', 202, '书房窗帘', 36);
INSERT INTO device_codes (code, device_id, name, type) VALUES ('LD3D0001', 203, '书房红外', 83);
INSERT INTO device_codes (code, device_id, name, type) VALUES ('LD4C0001', 204, '门口摄像头', 76);
INSERT INTO device_codes (code, device_id, name, type) VALUES ('LD5D0001', 205, '阳台灯', 61);
INSERT INTO device_codes (code, device_id, name, type) VALUES ('LD5D0001', 206, '阳台插座', 93);

-- The central alarm's door contacts: door_contact_<event id> names the contact behind that event.
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (114, 'door_contact_1', '入户门磁');
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (114, 'door_contact_2', '阳台门磁');
-- The kitchen camera's sound is A-law (audio G711a); the other cameras send G.726.
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (121, 'audio', 'G711a');

-- What the devices report by themselves: the humiture sensor's temperature (℃) and humidity (%),
-- the light sensor's level; each plug's load (the watts it draws while the plug is on) and its
-- energy today and in total (Wh), which grow while the plug is on.
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (109, 'temperature', '23.5');
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (109, 'humidity', '65.3');
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (110, 'level', '4');
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (103, 'load', '60');
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (103, 'energy_today', '1250');
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (103, 'energy_total', '35800');
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (131, 'load', '60');
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (131, 'energy_today', '1250');
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (131, 'energy_total', '35800');
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (206, 'load', '60');
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (206, 'energy_today', '1250');
INSERT INTO device_properties (deviceid, prope_key, prope_value) VALUES (206, 'energy_total', '35800');

-- The plugs' earlier records: the Wh a plug drew in an hour (0 to 23) of a day. The living-room
-- plug went on at 18:30 on Friday 15 March 2024 and off at 23:00, and drew 15 Wh in the first
-- hour of the day the stand-in starts; the stand-in adds the time a plug is on while it runs.
-- The app reads no such table.
CREATE TABLE plug_hours (device_id INTEGER, day TEXT, hour INTEGER, wh INTEGER);
INSERT INTO plug_hours (device_id, day, hour, wh) VALUES (103, '2024-03-15', 18, 30), (103, '2024-03-15', 19, 60), (103, '2024-03-15', 20, 60), (103, '2024-03-15', 21, 60), (103, '2024-03-15', 22, 60);
INSERT INTO plug_hours (device_id, day, hour, wh) VALUES (103, date('now', 'localtime'), 0, 15);

-- The background music players' songs (name, artist), in the order it plays them. The app reads
-- no such table.
CREATE TABLE songs (device_id INTEGER, name TEXT, artist TEXT);
INSERT INTO songs (device_id, name, artist) VALUES (107, '月亮代表我的心', '邓丽君');
INSERT INTO songs (device_id, name, artist) VALUES (107, '童年', '罗大佑');
INSERT INTO songs (device_id, name, artist) VALUES (107, '后来', '刘若英');
INSERT INTO songs (device_id, name, artist) VALUES (134, '甜蜜蜜', '邓丽君');
INSERT INTO songs (device_id, name, artist) VALUES (134, '小幸运', '田馥甄');

-- The messages the controller holds (priority 1 alarm, 2 notice, 3 system; the device, 0 for
-- none; the time in seconds since 1970, here counted back from when the stand-in builds
-- devices.db; the text). The app reads no such table: it asks for them.
CREATE TABLE held_messages (priority INTEGER, device_id INTEGER, time INTEGER, text TEXT);
INSERT INTO held_messages (priority, device_id, time, text) VALUES (3, 0, strftime('%s', 'now') - 172800, '系统已升级到最新版本');
INSERT INTO held_messages (priority, device_id, time, text) VALUES (1, 115, strftime('%s', 'now') - 10800, '人体红外探测器触发报警');
INSERT INTO held_messages (priority, device_id, time, text) VALUES (2, 103, strftime('%s', 'now') - 600, '客厅插座已按定时开启');

-- Scenes: no picture (the app shows a built-in icon) and no bound panel button. An action row
-- holds the one value the scene editor sets: lights 1 on / 0 off, curtains and valves 1 open /
-- 2 close, the central alarm command 2 with 14 armed / 0 disarmed.
INSERT INTO all_scenes (scenesID, scenesName, pictureData, boundDevID, boundButtonID) VALUES (1, '回家', NULL, 0, -1);
INSERT INTO all_scenes (scenesID, scenesName, pictureData, boundDevID, boundButtonID) VALUES (2, '离家', NULL, 0, -1);
INSERT INTO single_scenes_actions (scenesID, devID, cmd_type, cmd_parm0) VALUES (1, 101, 1, 1);
INSERT INTO single_scenes_actions (scenesID, devID, cmd_type, cmd_parm0) VALUES (1, 104, 1, 1);
INSERT INTO single_scenes_actions (scenesID, devID, cmd_type, cmd_parm0) VALUES (1, 114, 2, 0);
INSERT INTO single_scenes_actions (scenesID, devID, cmd_type, cmd_parm0) VALUES (2, 101, 1, 0);
INSERT INTO single_scenes_actions (scenesID, devID, cmd_type, cmd_parm0) VALUES (2, 120, 1, 0);
INSERT INTO single_scenes_actions (scenesID, devID, cmd_type, cmd_parm0) VALUES (2, 104, 1, 2);
INSERT INTO single_scenes_actions (scenesID, devID, cmd_type, cmd_parm0) VALUES (2, 114, 2, 14);
INSERT INTO single_scenes_actions (scenesID, devID, cmd_type, cmd_parm0) VALUES (2, 122, 1, 2);

-- Linkage: when the central alarm's door contact 1 goes off, the living-room light goes on.
INSERT INTO all_events (deviceID, eventsID) VALUES (114, 1);
INSERT INTO single_event_actions (deviceID, eventsID, devID, cmd_type, cmd_parm0) VALUES (114, 1, 101, 1, 1);
-- The bedroom light going on (event 1) opens the bedroom curtain, going off (event 0) closes it:
-- the light has no free event left.
INSERT INTO all_events (deviceID, eventsID) VALUES (130, 0);
INSERT INTO all_events (deviceID, eventsID) VALUES (130, 1);
INSERT INTO single_event_actions (deviceID, eventsID, devID, cmd_type, cmd_parm0) VALUES (130, 0, 132, 1, 2);
INSERT INTO single_event_actions (deviceID, eventsID, devID, cmd_type, cmd_parm0) VALUES (130, 1, 132, 1, 1);

-- Schedule: the living-room plug goes on at 18:30 (offsetMinutes 1110) Monday to Friday
-- (weekdayMask Mon 0x04 | Tue 0x08 | Wed 0x10 | Thu 0x20 | Fri 0x40 = 124). The action's cmd_type
-- is the command the schedule editor sets: 1 on, 0 off.
INSERT INTO all_schedule (scheduleId, scheduleName, isEnable, startType, randomize, offsetMinutes, weekdayMask, stopTime) VALUES (3, '插座定时开', 1, 0, 0, 1110, 124, 0);
INSERT INTO single_schedule_actions (scheduleId, devID, cmd_type, cmd_parm0) VALUES (3, 103, 1, 1);

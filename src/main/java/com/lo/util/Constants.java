/*
 * Holds the app's shared fixed values in one place: the update, weather and PM2.5 addresses, the
 * files on external storage, broadcast action names and preference keys, and the numeric codes of
 * the binary protocol with the server, grouped into nested classes by topic. Nothing here runs
 * logic except the storage paths, which are joined into strings once when the class is first
 * loaded. Values are compared across classes by number only, so two constants that share a number
 * cannot be told apart once sent or received.
 */
package com.lo.util;

import android.os.Environment;

import com.lo.activity.R;

/**
 * The suppression covers Environment.getExternalStorageDirectory(), which newer Android releases
 * mark deprecated.
 */
@SuppressWarnings("deprecation")
public class Constants {
	/** 域名 **/
	public static final String DEFAULT_HOST_NAME = "203.0.113.10";

	// APK下载地址
	public static final String APK_URLPTAH = "http://update.example/app.apk?a=1";
	/**
	 * The version file is fetched from the same update host as the APK, so both addresses must be
	 * changed together when the host moves.
	 */
	public static final String APKVERSION_URLPTAH = "http://update.example/update.txt";

	/**
	 * These test addresses differ from the normal pair only in the file names, so the caller's
	 * choice between the two pairs decides which build is offered.
	 */
	public static final String APK_URLPTAH_FOR_TEST = "http://update.example/app_test.apk?a=1";
	public static final String APKVERSION_URLPTAH_FOR_TEST = "http://update.example/update_test.txt";

	/**
	 * Evaluated once at class load, so a storage mount that changes later is not picked up; every
	 * path below is built on this prefix.
	 */
	private static final String APP_SDCARD_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/appdata";
	/** 数据库路径 **/
	public static final String DATABASE_DIR_PATH = APP_SDCARD_PATH
			+ "/databases";
	/** 视频文件路径 **/
	public static final String VIDEO_FILE_PATH = APP_SDCARD_PATH
			+ "/singleframe.h264";

	/**
	 * A fully qualified class name; it has to match the service's declared class, or any lookup by
	 * this name finds nothing.
	 */
	public static final String SERVICE_NAME = "com.lo.activity.GetMsgService";
	/**
	 * Holds the same string as DataBaseInfo.DATABASE_NAME, so renaming one without the other makes
	 * the two names point at different files.
	 */
	public static final String DEIVCE_DATABASE_NAME = "devices.db";

	public static final String ACTION_ENDFILE = "com.lo.endfile";
	public static final String ACTION_SERVICE = "com.lo.service";
	public static final String ACTION_GETSTATE = "com.lo.getstate";
	public static final String ACTION_LOGIN = "com.lo.login";
	public static final String ACTION_MESSAGE = "com.lo.message";
	/**
	 * Unlike the other actions, these two use an android.intent prefix, so sender and receiver
	 * must both use the constant and not a rebuilt string.
	 */
	public static final String ACTION_DEV_UPDATE = "android.intent.update";
	public static final String ACTION_BACKSTAGE = "android.intent.backstage";
	public static final String ACTION_WEATHER_UPDTATE = "com.lo.activity.updateweather";

	/**
	 * Resolves to the app folder plus "/appdata/databases/message.db", so the databases directory
	 * must exist before the file can be created.
	 */
	public static final String MESSAGE_DB_FILE_PAHT = DATABASE_DIR_PATH
			+ "/message.db";
	/**
	 * This and the update path end in a slash, so callers append a file name directly, while the
	 * other paths are complete file names.
	 */
	public static final String VIDEO_CAPTRUE_DIR_PATH = APP_SDCARD_PATH
			+ "/pictrue/";
	public static final String UPDATE_APK_DIR_PATH = APP_SDCARD_PATH
			+ "/update/";
	public static final String COMMAND_TEXT_FILE_PATH = APP_SDCARD_PATH
			+ "/command.txt";

	public static final String USER_INFO_XML = "user_info";
	/**
	 * MESSAGE_KEY and KEY_MESSAGE are both "message", so they address the same stored entry and
	 * cannot hold two separate values.
	 */
	public static final String MESSAGE_KEY = "message";

	public static final String KEY_FIRST = "first";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_ID = "id";
	
	
	
	public static final int NOTIFY_ID = 291;
	/**
	 * Intent extra key; its value differs from the field name, so only the constant keeps writer
	 * and reader in step.
	 */
	public static final String isFromNotify = "from_notify";
	
	public static final String PULL_CURTAIN = "pull";
	public static final String SHADE_CURTAIN = "shade";
	
	/**
	 * Numbered from 1, so a zero read from storage or the network matches none of the four types.
	 */
	public static final int CURTAIN_TYPE_PULL = 1;
	public static final int CURTAIN_TYPE_SHADE = 2;
	public static final int CURTAIN_TYPE_HANGER = 3;
	public static final int CURTAIN_TYPE_SCREEN = 4;
	
	/**
	 * Command codes sent to the server use the 0x91xx range and responses the 0x81xx range, but a
	 * reply cannot be derived from its command by changing the high byte: file get is 0x9106 yet
	 * its reply is 0x8105.
	 */
	public static final class BinTranInfo {
		/**
		 * These three share 0x7101 to 0x7103 with the LONET_TFILE_TYPE values below, so a single
		 * switch cannot have both sets as case labels.
		 */
		public static final int UPDATE_CMD_GET_CODE = 0x7101;
		public static final int UPDATE_CMD_VALIDATE = 0x7102;
		public static final int UPDATE_CMD_PASSWD = 0x7103;

		public static final int UPDATE_RESP_GET_CODE = 0x8701;
		public static final int UPDATE_RESP_VALIDATE_CODE = 0x8702;
		public static final int UPDATE_RESP_PASSWD_CODE = 0x8703;

		/**
		 * 50 * 1024 gives 51200 bytes as the largest payload length allowed in one packet.
		 */
		public static final int MAX_NET_DATA_LEN = 50 * 1024;
		/**
		 * The header is a fixed 16 bytes, so a packet's total size is 16 plus its payload length.
		 */
		public static final int NET_HEADER_LEN = 16;
		/**
		 * The top bit of 0xE39FF93E is set, so as a Java int it is negative; it matches only a
		 * marker that was also read as a signed int.
		 */
		public static final int NET_PACK_HEADER = 0xE39FF93E;
		public static final int MAX_FILENAME_LEN = 256;

		/**
		 * Shares 0x7001 with RegisterSubCMD.REG_CMD_VERIFY, so the field's position in the packet
		 * decides which meaning applies.
		 */
		public static final int CLIENT_TYPE = 0x7001;

		public static final int DEVMAN_OP_ADD = 0x41;
		public static final int DEVMAN_OP_REMOVE = 0x42;
		public static final int DEVMAN_OP_TEST = 0x43;
		public static final int DEVMAN_OP_UPDATE = 0x44;
		public static final int DEVMAN_OP_ROOM = 0x45;
		public static final int DEVMAN_OP_SAVE = 0x46;

		public static final int LONET_MSG_QUERY = 0x8001;
		/**
		 * The state command is 0x9105 but its reply is 0x8109, an exception to the matching low
		 * bytes of login and logout.
		 */
		public static final int LONET_CMD_EDVSTATE = 0x9105;
		public static final int LONET_RESP_EDVSTATE = 0x8109;

		public static final int LONET_CMD_LOGIN = 0x9101;
		public static final int LONET_RESP_LOGIN = 0x8101;
		public static final int LONET_CMD_LOGOUT = 0x9102;
		public static final int LONET_RESP_LOGOUT = 0x8102;

		public static final int LONET_CMD_DEVCMD = 0x9103;
		public static final int LONET_RESP_DEVCMD = 0x8103;
		public static final int LONET_CMD_HCCMD = 0x9104;
		public static final int LONET_RESP_HCCMD = 0x8104;

		public static final int LONET_CMD_FILE_GET = 0x9106;
		public static final int LONET_RESP_FILE_GET = 0x8105;
		public static final int LONET_RESP_FILE_CHECK = 0x8106;
		public static final int LONET_CMD_FILE_CHECK = 0x9107;
		public static final int LONET_RESP_FILE_CONTENT = 0x8107;
		public static final int LONET_CMD_PUTFILE_CONTENT = 0x9109;
		public static final int LONET_RESP_FILE_FINISHED = 0x8108;
		/**
		 * Put-file start and finished are 0x9108 and 0x9110, and in hex 0x9110 lies seven above
		 * 0x9109, so put-file content fits between them.
		 */
		public static final int LONET_CMD_PUTFILE_START = 0x9108;
		public static final int LONET_CMD_PUTFILE_FINISHED = 0x9110;
		public static final int LONET_RESP_PUTFILE_START = 0x8110;
		public static final int LONET_RESP_PUTFILE_FINISHED = 0x8111;
		public static final int LONET_CMD_GETVIDEO = 0x9111;
		public static final int LONET_RESP_GETVIDEO = 0x8112;
		public static final int LONET_RESP_AVPACK = 0x8113;
		public static final int LONET_RESP_HC_RESTART = 0x8115;
		public static final int LONET_RESP_SETPTZ = 0x8114;
		public static final int LONET_CMD_SETPTZ = 0x9112;

		public static final int LONET_CMD_DEVMAN = 0x9113;
		public static final int LONET_RESP_LIVEDEV = 0x8117;
		public static final int LONET_RESP_LIVESCENE = 0x8118;

		public static final int LONET_CMD_SCENES = 0x9116;
		public static final int LONET_RESP_SCENES = 0x8123;
		public static final int LONET_CMD_PRESET = 0x9118;

		public static final int LONET_CMD_HOST_MODE = 0x9117;
		public static final int LONET_RESP_HOST_MODEL = 0x8119;

		public static final int LONET_RESP_ALARM = 0x8116;

		public static final int LONET_RESP_EDB_GET = 0x8301;
		public static final int LONET_RESP_EDB_GETDB = 0x8302;
		public static final int LONET_CMD_EDB_GET = 0x9301;
		public static final int LONET_CMD_EDB_GETDB = 0x9304;

		public static final int LONET_CMD_IPCTAKL = 0x9120;
		public static final int LONET_RESP_MSG = 0x8122;
		public static final int LONET_CMD_EVENTS = 0x9122;
		public static final int LONET_RESP_EVEMTS = 0x8126;

		public static final int LONET_TFILE_TYPE_PROJECT = 0x7101;
		public static final int LONET_TFILE_TYPE_DRIVERSO = 0x7102;
		public static final int LONET_TFILE_TYPE_ELECDB = 0x7103;
		public static final int LONET_TFILE_TYPE_USER_DEFINE = 0x7104;

		public static final int LONET_CMD_LOGIN_HCS = 0x9911;
		public static final int LONET_RESP_LOGIN_HCS = 0x8124;
		public static final int LONET_RESP_SYNC_HB = 0x8125;
		public static final int LONET_SYNC_HB = 0x9121;

		public static final int LONET_CMD_USERREG = 0x9123;
		public static final int LONET_RESP_USERREG = 0x8127;

		public static final int LONET_CMD_SCHEDULE = 0x9124;
		public static final int LONET_RESP_SCHEDULE = 0x8128;

		/**
		 * Codes 0x7200 to 0x7212 are read as hex, so 0x720A to 0x720F are unused and
		 * RECV_FILE_RUNNING (0x7210) sits right after RECV_FILE_READY (0x7209).
		 */
		public static final int RESP_CODE_NONE = 0x7200;
		
		public static final int RESP_CODE_SERV_SEND_FILE_READY = 0x7201;
		public static final int RESP_CODE_SERV_SEND_FILE_SUC_FINISHED = 0x7202;
		public static final int RESP_CODE_SERV_SEND_FILE_ERROR = 0x7203;
		public static final int RESP_CODE_SERV_SEND_FILE_RUNNING = 0x7205;
		public static final int RESP_CODE_SERV_RECV_FILE_READY = 0x7209;
		public static final int RESP_CODE_SERV_RECV_FILE_SUC_FINISHED = 0x7212;
		public static final int RESP_CODE_SERV_RECV_FILE_ERROR = 0x7211;
		public static final int RESP_CODE_SERV_RECV_FILE_RUNNING = 0x7210;

		public static final int RESP_CODE_CLIENT_SEND_FILE_READY = 0x7206;
		public static final int RESP_CODE_CLIENT_SEND_FILE_SUC_FINISHED = 0x7208;
		public static final int RESP_CODE_CLIENT_SEND_FILE_ERROR = 0x7207;

		public static final int RESP_CODE_SERV_FILE_NOTEXISTS = 0x7204;

		/**
		 * The same names in LoginTypeRespCode carry other values, UID error 0x7303 there against
		 * 0x7302 here, so which class is referenced decides the number.
		 */
		public static final int RESP_CODE_LOGIN_CORRECT = 0x7301;
		public static final int RESP_CODE_LOGIN_UID_ERROR = 0x7302;
		public static final int RESP_CODE_LOGIN_PASS_ERROR = 0x7303;

		public static final int RESP_CODE_LOGIN_ALREADY_LOGIN = 0x7304;

		/**
		 * Each value is a bit mask: local 0x2, message 0x4, phone call 0x8, and the combined
		 * values are their ORs, such as 0x2 | 0x4 = 0x6 and 0x2 | 0x4 | 0x8 = 0xE. A single flag
		 * is tested with (value & flag) != 0.
		 */
		public static final int ALARM_CMD_VAL_SET_LOCAL = 0x0002;
		public static final int ALARM_CMD_VAL_SET_MSG = 0x0004;
		public static final int ALARM_CMD_VAL_SET_LOCAL_MSG = 0x0006;
		public static final int ALARM_CMD_VAL_SET_CALLPHONE = 0x0008;
		public static final int ALARM_CMD_VAL_SET_LOCAL_CALLPHONE = 0x000A;
		public static final int ALARM_CMD_VAL_SET_MSG_CALLPHONE = 0x000C;
		public static final int ALARM_CMD_VAL_SET_LOCAL_MSG_CALL_PHONE = 0x000E;
		
	}

	public static final String WEATHER_BASE_URL = "http://m.weather.com.cn/data/";
	public static final String WEATHER_SIMPLE_URL = "http://www.weather.com.cn/data/sk/";

	/**
	 * The city and station choice are fixed in the query string, so every request asks for the
	 * same city.
	 */
	public static final String PM2D5_BASE_URL = "http://www.pm25.in/api/querys/pm2_5.json?city=SHENZHEN&token=YOUR_PM25_TOKEN&stations=no";

	/**
	 * The names start with an underscore, so they are suffixes joined after a prefix rather than
	 * complete file names.
	 */
	public static final String PM2D5_INFO_FILENAME = "_pm2d5.json";
	public static final String WEATHER_INFO_FILENAME = "_weather.json";
	public static final String SIMPLE_WEATHER_INFO_FILENAME = "_simple_weather.json";

	/**
	 * Small values from 0 to 5 that overlap the device type numbers, so they only mean something
	 * inside a video response.
	 */
	public static final class VideoRespCode {
		public static final int RESP_CODE_IPC_CONN_ERROR = 0;
		public static final int RESP_CODE_IPC_CONN_CORRECT = 1;
		public static final int RESP_CODE_IPC_TALK_INIT_OK = 2;
		public static final int RESP_CODE_IPC_TALK_INIT_ERROR = 3;
		public static final int RESP_CODE_IPC_ALREAD_IN_TALKING = 4;
		public static final int RESP_CODE_IPC_TALKING_CLOSED = 5;

	}

	public static class RegisterSubRespCode {
		/**
		 * The codes are written in hex, so after 0x09 comes 0x10, which is 16, not 10.
		 */
		public static final int REG_CODE_OK = 0x01;
		public static final int REG_CODE_ERR_HAVE_PHONE = 0x02;
		public static final int REG_CODE_ERR_NO_SUCH_USER = 0x03;
		public static final int REG_CODE_ERR_HAVE_USER = 0x04;
		public static final int REG_CODE_ERR_HAVE_SUBUSER = 0x05;
		public static final int REG_CODE_ERR_INVALID_UUID = 0x06;
		public static final int REG_CODE_ERR_HAVE_UUID = 0x07;
		public static final int REG_CODE_ERR_PASSWD_CHECK = 0x08;
		public static final int REG_CODE_ERR_MAX_SUB_LIMIT = 0x09;
		public static final int REG_CODE_ERR_INTERNAL_SERVER = 0x10;
	}

	public static final class RegisterSubCMD {
		public static final int REG_CMD_VERIFY = 0x7001;
		public static final int REG_CMD_ADD = 0x7002;
		public static final int REG_CMD_CHPASSWD = 0x7003;
		public static final int REG_CMD_MODIFY = 0x7004;
		public static final int REG_CMD_DELETE = 0x7005;
		public static final int REG_CMD_SUBUSER_ADD = 0x7006;
		public static final int REG_CMD_SUBUSER_CHPASSWD = 0x7007;
		public static final int REG_CMD_SUBUSER_MODIFY = 0x7008;
		public static final int REG_CMD_SUBUSER_DELETE = 0x7009;
	}

	public static final class DataBaseInfo {
		/**
		 * Android's database open helper calls its upgrade step when the version it is given is
		 * higher than the stored one, so schema changes must raise this number.
		 */
		public static final int DATABASE_VERSION = 1;
		public static final String DATABASE_NAME = "devices.db";
		/**
		 * Zero is reserved for the project entry, so ordinary devices must use other ids.
		 */
		public static final int PROJECT_DEVICE_ID = 0;

		public static final String TABLE_SITE = "sites";
		public static final String TABLE_BUILDING = "buildings";
		public static final String TABLE_FLOOR = "floors";
		public static final String TABLE_ROOM = "rooms";
		public static final String TABLE_DEVICE = "devices";
		public static final String TABLE_SCENES = "scenes";
		public static final String TABLE_DEVICE_PROPERTIES = "device_properties";
		public static final String TABLE_SCHEDULE_ACTIONS = "single_schedule_actions";
		public static final String TABLE_EVENT_ACTIONS = "single_event_actions";
		public static final String TABLE_SCENES_TAMPLATE = "single_scenes_actions";
		public static final String TABLE_ALL_SCHEDULE = "all_schedule";
		public static final String TABLE_ALL_EVENTS = "all_events";
		public static final String TABLE_ALL_SCENES = "all_scenes";
	}

	/**
	 * Request codes for starting a screen that returns a result; the result handler tells flows
	 * apart only by these numbers.
	 */
	public static final class RequestCode {
		public static final int REQUEST_CODE_ADD_SCENES = 1;
		public static final int REQUEST_CODE_MODIFY_SCENES = 2;
		public static final int REQUEST_CODE_ADD_EVENT = 3;
		public static final int REQUEST_CODE_MODIFY_EVENT = 4;
	}

	public static final class ResultCode {
		/**
		 * 10086 and 10010 differ from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so the
		 * handler must test for these values explicitly.
		 */
		public static final int RESULT_CODE_ADD_SCENES_OK = 10086;
		public static final int RESULT_CODE_MODIFY_EVENT_OK = 10010;

	}

	public static final class UIPHASE_LEVEL {
		/**
		 * The levels run from site 0 down to device 4, so one step deeper is the level plus 1;
		 * project is -1, one level above site.
		 */
		public static final int UIPHASE_SITE = 0;
		public static final int UIPHASE_BUILDING = 1;
		public static final int UIPHASE_FLOOR = 2;
		public static final int UIPHASE_ROOM = 3;
		public static final int UIPHASE_DEVICE = 4;

		public static final int UIPHASE_PROJECT = -1;
	}

	public static final class DevType {
		/**
		 * Codes are grouped in decimal blocks, such as 31 to 36 for curtains and screens and 51 to
		 * 55 for climate. 0x67 is 103 and 0x5D is 93.
		 */
		public static final int DEV_TYPE_A_V_SWITCH = 1;
		public static final int DEV_TYPE_AMPLIFTER = 2;
		public static final int DEV_TYPE_AUDIO_SWITCH = 3;
		public static final int DEV_TYPE_CD = 4;
		public static final int DEV_TYPE_CABLE = 5;
		public static final int DEV_TYPE_DVD = 6;
		public static final int DEV_TYPE_DISC_CHANGER = 7;
		public static final int DEV_TYPE_IPOD = 8;
		public static final int DEV_TYPE_BG_MUSIC_PLAYER = 9;
		public static final int DEV_TYPE_RECIVER = 10;
		public static final int DEV_TYPE_TUNER = 11;
		public static final int DEV_TYPE_VCR = 12;
		public static final int DEV_TYPE_TELEVISION = 13;
		public static final int DEV_TYPE_PROJECTOR = 14;

		public static final int DEV_TYPE_BLU_RAY = 15;
		public static final int DEV_TYPE_DVR = 16;
		public static final int DEV_TYPE_HD = 17;

		public static final int DEV_TYPE_MULMEDIA = 20;

		/**
		 * 10000 sits far outside the other blocks, so a range check over the device codes will not
		 * include it.
		 */
		public static final int DEV_TYPE_REMOTE_CTRL = 10000;

		public static final int DEV_TYPE_ELEC_SCREEN = 35;

		public static final int DEV_TYPE_BLIND = 31;
		public static final int DEV_TYPE_PROJECTOR_HANGER = 34;
		public static final int DEV_TYPE_DRAPE = 36;
		public static final int DEV_TYPE_CUR_PANEL = 33;
		public static final int DEV_TYPE_CURTAIN = 32;

		public static final int DEV_TYPE_AIR_CONDITIONER = 53;
		public static final int DEV_TYPE_FIREPLACE_SWITCH = 52;
		public static final int DEV_TYPE_HVAC_SYSTEM = 51;
		public static final int DEV_TYPE_HUMITURE_SENSORS = 55;

		public static final int DEV_TYPE_LIGHT_SWITCH = 61;
		public static final int DEV_TYPE_LIGHT_DIMMER = 62;

		public static final int DEV_TYPE_CO_GAS_DETECTOR = 0x67;
		public static final int DEV_TYPE_SMOKE_DETECTOR = 78;
		public static final int DEV_TYPE_PIR_ALARM = 79;
		public static final int DEV_TYPE_GAS_LEAK_DETECTOR = 77;

		public static final int DEV_TYPE_LIGHT_SENSORSR = 57;
		public static final int DEV_TYPE_FIRE_ALARM_DETECTOR = 102;
		/**
		 * -1 and UNDEFINE's 0 lie outside every device block, so they cannot be mistaken for a
		 * real device.
		 */
		public static final int DEV_TYPE_LOCATION = -1;

		public static final int DEV_TYPE_MONITOR = 76;
		// 门锁
		public static final int DEV_TYPE_DOOR_LOCK = 72;
		public static final int DEV_TYPE_WATER_LEAK_DETECTOR = 101;
		public static final int DEV_TYPE_UNDEFINE = 0;
		public static final int DEV_TYPE_SECURITY_SYSTEM = 71;
		public static final int DEV_TYPE_CENTRAL_ALARM = 73;
		public static final int DEV_TYPE_IR_CONVERTER = 83;
		public static final int DEV_TYPE_SCENE_PANEL = 81;
		public static final int DEV_TYPE_GAS_VALVE = 74;
		public static final int DEV_TYPE_WATER_VALVE = 75;
		public static final int DEV_TYPE_OUTLET = 0x5D;
		public static final int DEV_TYPE_SENSOR = 91;
		public static final int DEV_TYPE_RELAY = 92;
		public static final int DEV_TYPE_SWITCH_PANEL = 63;
	}

	public static final class UserLevel {
		/**
		 * The levels rise from none at 0 to admin at 2.
		 */
		public static final int USER_LEVEL_NONE = 0;
		public static final int USER_LEVEL_USER = 1;
		public static final int USER_LEVEL_ADMIN = 2;
	}

	public static final class DataTypeLength {
		/**
		 * Byte widths of Java primitives as sent on the wire; char takes 2 because Java chars are
		 * UTF-16 code units.
		 */
		public static final int DATA_TYPE_LEN_SHORT = 2;
		public static final int DATA_TYPE_LEN_INT = 4;
		public static final int DATA_TYPE_LEN_LONG = 8;
		public static final int DATA_TYPE_LEN_DOUBLE = 8;
		public static final int DATA_TYPE_LEN_FLOAT = 4;
		public static final int DATA_TYPE_LEN_CHAR = 2;
		/**
		 * For values that travel in 4 bytes although Java holds them in an 8-byte long.
		 */
		public static final int DATA_TYPE_LEN_32BIT_LONG = 4;

		public static final int DEST_DATA_ORI_POST = 0;
	}

	public static final class LoginTypeRespCode {

		public static final int RESP_CODE_LOGIN_CORRECT = 0x7301;
		/**
		 * Both correct-login codes are 0x7301, so a received code cannot show which login type
		 * succeeded.
		 */
		public static final int RESP_CODE_HCS_LOGIN_CORRECT = 0x7301;

		public static final int RESP_CODE_LOGIN_ERROR = 0x7302;
		public static final int RESP_CODE_LOGIN_UID_ERROR = 0x7303;
		public static final int RESP_CODE_LOGIN_ALREADY_ERROR = 0x7306;

		public static final int RESP_CODE_LOGIN_PASS_ERROR = 0x7304;
		public static final int RESP_CODE_LOGIN_USER_ERROR = 0x7305;
		public static final int RESP_CODE_SERVER_TIMEOUT_ERROR = 0x7307;
		public static final int RESP_CODE_SERVER_NOTTIME_ERROR = 0x7308;

	}

	public static final class ClientLoginErrorCode {
		/**
		 * Client-side failures numbered from 1, so 0 is not an error code here.
		 */
		public static final int LOGIN_DOMAINNAME_ERROR = 0x0001;
		public static final int LOGIN_CONNECT_FAIL_ERROR = 0x0002;
		public static final int LOGIN_NO_NET_ERROR = 0x0003;
		public static final int LOGIN_NO_BACK_DATA_ERROR = 0x0004;
		public static final int LOGIN_TIME_OUT_ERROR = 0x0005;
		public static final int LOGIN_HC_NOT_CONNECT_ERROR = 0x0006;

	}

	/**
	 * A fixed number shared by everything that uses this constant, so changing it changes every
	 * use at once.
	 */
	public static final int SCENES_ID = 19000;

	public static final class VerifyModel {
		public static final int LOCAL_CHECK = 0;
		public static final int NET_CHECK = 1;
	}

	public static final class ElecDataType {
		/**
		 * 0xA1 to 0xA6 are 161 to 166, which fit in a short without narrowing.
		 */
		public static final short EDB_GET_TYPE_MONTH = 0xA1;
		public static final short EDB_GET_TYPE_DAY = 0xA2;
		public static final short EDB_GET_TYPE_ALL_BY_DAY = 0xA3;
		public static final short EDB_GET_TYPE_ALL_BY_WEEK = 0xA4;
		public static final short EDB_GET_TYPE_ALL_BY_MONTH = 0xA5;
		public static final short EDB_GET_TYPE_HOUR = 0xA6;
	}

	/**
	 * final fixes only the array reference; any code can replace an element, and every reader then
	 * sees the change. Entries are used by position, so reordering changes which background a
	 * given index shows.
	 */
	public static final Integer[] resIds = { 
		R.drawable.safe_bg,
		R.drawable.leadon_backgroup,
		R.drawable.bg003,
		R.drawable.bg004
	};

}

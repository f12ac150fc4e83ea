/*
 * Stand-in for the home control server (HCS): the server the app logs in to over TCP on
 * 127.0.0.1. Every frame is a 16-byte header (magic 0xE39FF93E, type, rev, payload length, in
 * NetDataTypeTransform's byte order) and its payload. It serves the home of a devices.sql file
 * (built into devices.db with the app's SQLite), checks the one user and password it is given,
 * keeps each device's state and changes it by the commands it receives. Each client connection
 * is served on its own thread; the app opens a new one when it logs in again.
 */
package hcs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lo.linkage.EventManager;
import com.lo.linkage.SingleEvent;
import com.lo.messages.MessageStruct;
import com.lo.scenes.ScenesManager;
import com.lo.scenes.SingleScenes;
import com.lo.schedule.ScheduleManager;
import com.lo.struct.DevCmd;
import com.lo.struct.DevGetState;
import com.lo.struct.DevParm;
import com.lo.struct.NetPackage;
import com.lo.struct.PresetAction;
import com.lo.struct.Struct_Login;
import com.lo.struct.VideoTalkBack;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves each client on a Connection thread that reads a 16-byte header and its payload and passes
 * them to handle, which dispatches by type; every answer goes out through Connection.send,
 * synchronized per connection so a camera's stream thread and the reader never interleave frames.
 * The constructor builds devices.db in a temporary file and loads its devices; start opens the TCP
 * and SSDP sockets, so getPort and getSsdpPort work only after it, and stop deletes the file. Home
 * edits are synchronized on the server and open devices.db per request. A stream ends when
 * getVideo replaces camera.stream, which its thread checks before each frame.
 */
public class HcsServer {
	private static LOlogger mLogger = new LOlogger(HcsServer.class);

	/** The controller's serial number, sent in the login reply. */
	public static final String CONTROLLER_UUID = "1A2B3C4D5E6F7081";

	/**
	 * Bytes of devices.db per 0x8107 frame, well inside the app's 20 KB receive buffer.
	 */
	private static final int FILE_CHUNK = 4096;

	private final int port;
	private final String user;
	private final String password;
	private final File dbFile;
	private final Map<Integer, HcsDevice> devices = new LinkedHashMap<Integer, HcsDevice>();
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private final AtomicInteger loginCount = new AtomicInteger();
	/** The messages the server holds, as 0x8122 payloads, oldest first. */
	private final List<byte[]> messages = new CopyOnWriteArrayList<byte[]>();
	private ServerSocket serverSocket;

	/**
	 * @param port the port to listen on, 0 for any free one (see getPort)
	 * @param sqlFile the home: the SQL that makes devices.db
	 */
	public HcsServer(int port, String user, String password, File sqlFile) throws IOException {
		this.port = port;
		this.user = user;
		this.password = password;
		dbFile = File.createTempFile("hcs-devices", ".db");
		dbFile.delete();
		buildDatabase(sqlFile);
		loadHome();
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						Connection connection = new Connection(serverSocket.accept());
						connections.add(connection);
						connection.start();
					}
				} catch (IOException e) {
					if (!serverSocket.isClosed()) {
						mLogger.error("HCS stopped accepting", e);
					}
				}
			}
		}, "HcsServer");
		acceptThread.setDaemon(true);
		acceptThread.start();
		mLogger.info("HCS listening on 127.0.0.1:{}", getPort());
		startSsdp();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			mLogger.warn("HCS close error", e);
		}
		ssdpSocket.close();
		dropConnections();
		SQLiteDatabase.deleteDatabase(dbFile);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Sends one frame to every connected client.
	 */
	public void push(int type, byte[] payload) {
		for (Connection connection : connections) {
			connection.send(type, payload);
		}
	}

	/**
	 * Closes every client connection; the server goes on listening.
	 */
	public void dropConnections() {
		for (Connection connection : connections) {
			connection.close();
		}
	}

	/**
	 * The state parameters the server would send for the device in 0x8109, or null for an
	 * unknown id.
	 */
	public byte[] getState(int deviceId) {
		HcsDevice device = devices.get(deviceId);
		return device == null ? null : device.getParms();
	}

	/**
	 * How many logins (0x9101) were accepted.
	 */
	public int getLoginCount() {
		return loginCount.get();
	}

	private void buildDatabase(File sqlFile) throws IOException {
		StringBuilder sql = new StringBuilder();
		for (String line : Files.readAllLines(sqlFile.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().startsWith("--")) {
				sql.append(line).append('\n');
			}
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		try {
			for (String statement : sql.toString().split(";\\s*(\\n|$)")) {
				if (!statement.trim().isEmpty()) {
					db.execSQL(statement);
				}
			}
		} finally {
			db.close();
		}
	}

	/**
	 * The home's devices, each with what devices.db holds for it, and the messages its
	 * held_messages holds (priority, device, time in seconds, text).
	 */
	private void loadHome() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select device_id, type, name from devices", null);
		try {
			while (cursor.moveToNext()) {
				HcsDevice device = new HcsDevice(cursor.getInt(0), cursor.getInt(1),
						cursor.getString(2));
				device.load(db);
				devices.put(device.id, device);
			}
			cursor.close();
			cursor = HcsDevice.rows(db, "held_messages", "select priority, device_id, time, text"
					+ " from held_messages order by time", null);
			while (cursor.moveToNext()) {
				messages.add(message(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2),
						cursor.getString(3)));
			}
		} finally {
			cursor.close();
			db.close();
		}
	}

	private void handle(Connection connection, int type, byte[] payload) throws IOException {
		switch (type) {
		case Constants.BinTranInfo.LONET_CMD_LOGIN_HCS:
			loginHcs(connection, payload);
			break;
		case Constants.BinTranInfo.LONET_CMD_LOGIN:
			login(connection, payload);
			break;
		case Constants.BinTranInfo.LONET_CMD_FILE_GET:
			sendFile(connection, payload);
			break;
		case Constants.BinTranInfo.LONET_SYNC_HB:
			connection.send(Constants.BinTranInfo.LONET_RESP_SYNC_HB, new byte[0]);
			break;
		case Constants.BinTranInfo.LONET_CMD_HOST_MODE:
			mLogger.debug("host mode {} taken", NetDataTypeTransform.bytesToInt(payload));
			break;
		case Constants.BinTranInfo.LONET_CMD_EDVSTATE:
			sendState(connection, new DevGetState(payload).getDevID());
			break;
		case Constants.BinTranInfo.LONET_MSG_QUERY:
			sendMessages(connection, payload);
			break;
		case Constants.BinTranInfo.LONET_CMD_DEVCMD:
			command(new DevCmd(payload));
			break;
		case Constants.BinTranInfo.LONET_CMD_EDB_GET:
			sendElectricity(connection, payload);
			break;
		case Constants.BinTranInfo.LONET_CMD_DEVMAN:
			devOperation(connection, payload);
			break;
		case Constants.BinTranInfo.LONET_CMD_SCENES:
			scenes(connection, payload);
			break;
		case Constants.BinTranInfo.LONET_CMD_EVENTS:
			events(connection, payload);
			break;
		case Constants.BinTranInfo.LONET_CMD_SCHEDULE:
			schedules(connection, payload);
			break;
		case Constants.BinTranInfo.LONET_CMD_GETVIDEO:
			getVideo(connection, payload);
			break;
		case Constants.BinTranInfo.LONET_CMD_SETPTZ:
			panTilt(payload);
			break;
		case Constants.BinTranInfo.LONET_CMD_PRESET:
			preset(payload);
			break;
		case Constants.BinTranInfo.LONET_CMD_IPCTAKL:
			talkBack(connection, payload);
			break;
		default:
			mLogger.info("HCS ignores package type {}", Integer.toHexString(type));
			break;
		}
	}

	private int checkUser(Struct_Login login) {
		if (!user.equals(login.getUsername())) {
			return Constants.LoginTypeRespCode.RESP_CODE_LOGIN_USER_ERROR;
		}
		if (!password.equals(login.getPassword())) {
			return Constants.LoginTypeRespCode.RESP_CODE_LOGIN_PASS_ERROR;
		}
		return Constants.LoginTypeRespCode.RESP_CODE_LOGIN_CORRECT;
	}

	/**
	 * 0x9911 → 0x8124 LoginHCSResp: type, level, resp, hsHcLink, lastIp (the client's address),
	 * then the controller UUID, lowest byte first. The controller is linked (hsHcLink 1) for an
	 * accepted user.
	 */
	private void loginHcs(Connection connection, byte[] payload) {
		Struct_Login login = new Struct_Login(payload);
		int resp = checkUser(login);
		boolean accepted = resp == Constants.LoginTypeRespCode.RESP_CODE_LOGIN_CORRECT;
		byte[] reply = new byte[28];
		putInt(reply, 0, login.getType());
		putInt(reply, 4, accepted ? Constants.UserLevel.USER_LEVEL_ADMIN
				: Constants.UserLevel.USER_LEVEL_NONE);
		putInt(reply, 8, resp);
		putInt(reply, 12, accepted ? 1 : 0);
		putInt(reply, 16, NetDataTypeTransform.bytesToInt(connection.socket.getInetAddress()
				.getAddress()));
		if (accepted) {
			System.arraycopy(NetDataTypeTransform.longToBytes(Long.parseUnsignedLong(
					CONTROLLER_UUID, 16)), 0, reply, 20, 8);
		}
		mLogger.info("HCS login of {}: {}", login.getUsername(), Integer.toHexString(resp));
		connection.send(Constants.BinTranInfo.LONET_RESP_LOGIN_HCS, reply);
	}

	/**
	 * 0x9101 → 0x8101, in Struct_Login's layout with the answer in resp.
	 */
	private void login(Connection connection, byte[] payload) {
		Struct_Login login = new Struct_Login(payload);
		int resp = isScanAccount(login) ? Constants.LoginTypeRespCode.RESP_CODE_LOGIN_CORRECT
				: checkUser(login);
		boolean accepted = resp == Constants.LoginTypeRespCode.RESP_CODE_LOGIN_CORRECT;
		if (accepted) {
			loginCount.incrementAndGet();
		}
		mLogger.info("HC login of {}: {}", login.getUsername(), Integer.toHexString(resp));
		Struct_Login reply = new Struct_Login(accepted ? Constants.UserLevel.USER_LEVEL_ADMIN
				: Constants.UserLevel.USER_LEVEL_NONE, login.getVerifyModel(), resp,
				login.getUsername(), "", CONTROLLER_UUID);
		connection.send(Constants.BinTranInfo.LONET_RESP_LOGIN, reply.getStruct_Login_bytes());
	}

	/**
	 * 0x9106 GetFile (file type, name length, name) → 0x8105 FileResp ready, 0x8107 chunks
	 * (file type, length, bytes), 0x8108 FileResp finished. The one file served is devices.db.
	 */
	private void sendFile(Connection connection, byte[] payload) throws IOException {
		int fileType = NetDataTypeTransform.bytesToInt(payload, 0);
		int nameLen = NetDataTypeTransform.bytesToInt(payload, 4);
		byte[] name = Arrays.copyOfRange(payload, 8, 8 + nameLen);
		byte[] file = Files.readAllBytes(dbFile.toPath());
		byte[] md5;
		try {
			md5 = MessageDigest.getInstance("MD5").digest(file);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		mLogger.info("HCS sends {} bytes for {}", file.length,
				NetDataTypeTransform.bytesToString(name));
		connection.send(Constants.BinTranInfo.LONET_RESP_FILE_GET, fileResp(fileType, file.length,
				Constants.BinTranInfo.RESP_CODE_SERV_SEND_FILE_READY, md5, name));
		for (int offset = 0; offset < file.length; offset += FILE_CHUNK) {
			int len = Math.min(FILE_CHUNK, file.length - offset);
			byte[] chunk = new byte[8 + len];
			putInt(chunk, 0, fileType);
			putInt(chunk, 4, len);
			System.arraycopy(file, offset, chunk, 8, len);
			connection.send(Constants.BinTranInfo.LONET_RESP_FILE_CONTENT, chunk);
		}
		connection.send(Constants.BinTranInfo.LONET_RESP_FILE_FINISHED, fileResp(fileType,
				file.length, Constants.BinTranInfo.RESP_CODE_SERV_SEND_FILE_SUC_FINISHED, md5,
				name));
	}

	/**
	 * FileResp's layout: file type, file length, resp, md5[16], name length, name.
	 */
	private static byte[] fileResp(int fileType, int fileLen, int resp, byte[] md5, byte[] name) {
		byte[] bytes = new byte[32 + name.length];
		putInt(bytes, 0, fileType);
		putInt(bytes, 4, fileLen);
		putInt(bytes, 8, resp);
		System.arraycopy(md5, 0, bytes, 12, 16);
		putInt(bytes, 28, name.length);
		System.arraycopy(name, 0, bytes, 32, name.length);
		return bytes;
	}

	private void sendState(Connection connection, int deviceId) {
		HcsDevice device = devices.get(deviceId);
		if (device == null) {
			mLogger.warn("HCS has no device {} to report", deviceId);
			return;
		}
		connection.send(Constants.BinTranInfo.LONET_RESP_EDVSTATE, stateReply(device));
	}

	/**
	 * 0x9103: the device takes the command and its new state goes to every client. A detector
	 * going off sets every armed central alarm alarming.
	 */
	private void command(DevCmd cmd) {
		if (cmd.getDevID() == SCENE_DEVICE) {
			scene(cmd.getParm()[0] & 0xFF);
			return;
		}
		HcsDevice device = devices.get(cmd.getDevID());
		if (device == null) {
			mLogger.warn("HCS has no device {} to command", cmd.getDevID());
			return;
		}
		if (!device.command(cmd.getNparms(), cmd.getParm())) {
			mLogger.info("device {} ({}) takes no such command", device.id, device.type);
			return;
		}
		mLogger.info("device {} commanded, state {}", device.id, Arrays.toString(device.getParms()));
		push(Constants.BinTranInfo.LONET_RESP_EDVSTATE, stateReply(device));
		if (device.hasGoneOff()) {
			pushAlarm(device);
			for (HcsDevice alarm : new ArrayList<HcsDevice>(devices.values())) {
				if (alarm.detectorWentOff()) {
					push(Constants.BinTranInfo.LONET_RESP_EDVSTATE, stateReply(alarm));
					pushAlarm(alarm);
				}
			}
		}
	}

	/**
	 * 0x8109 in DevGetState's layout: device id, type, nparms, then the parameters.
	 */
	private static byte[] stateReply(HcsDevice device) {
		byte[] parms = device.getParms();
		byte[] bytes = new DevGetState(device.id, device.type, parms.length, parms)
				.getDevGetState_bytes();
		return Arrays.copyOf(bytes, 12 + parms.length);
	}

	private static void putInt(byte[] bytes, int pos, int value) {
		System.arraycopy(NetDataTypeTransform.intToBytes(value), 0, bytes, pos, 4);
	}

	// Main screen: 0x8001 messages, 0x9103 scenes (device 19000), 0x8116 alarms

	/** Scenes are triggered as commands to this pseudo-device, with the scene id as parameter 0. */
	private static final int SCENE_DEVICE = 19000;

	/**
	 * A 0x8122 payload in MessageStruct's layout: priority[2], deviceId[2], respCode[4],
	 * time[4] (seconds), UTF-8 text.
	 */
	private static byte[] message(int priority, int deviceId, long time, String text) {
		byte[] content = NetDataTypeTransform.stringToBytes(text);
		byte[] bytes = new byte[12 + content.length];
		System.arraycopy(NetDataTypeTransform.shortToBytes((short) priority), 0, bytes, 0, 2);
		System.arraycopy(NetDataTypeTransform.shortToBytes((short) deviceId), 0, bytes, 2, 2);
		putInt(bytes, 4, MessageStruct.MSG_CODE_OK);
		putInt(bytes, 8, (int) time);
		System.arraycopy(content, 0, bytes, 12, content.length);
		return bytes;
	}

	/**
	 * Holds a new message and pushes it to every client.
	 */
	public void pushMessage(int priority, int deviceId, String text) {
		byte[] bytes = message(priority, deviceId, System.currentTimeMillis() / 1000, text);
		messages.add(bytes);
		push(Constants.BinTranInfo.LONET_RESP_MSG, bytes);
	}

	/**
	 * 0x8001 MsgRequestData (type[2], rev[2], start[4], end[4], end 0 for none) → one 0x8122 per
	 * held message sent after start (and up to end), oldest first, or one with respCode 3.
	 */
	private void sendMessages(Connection connection, byte[] payload) {
		long start = NetDataTypeTransform.bytesTo32BitLong(payload, 4);
		long end = NetDataTypeTransform.bytesTo32BitLong(payload, 8);
		int sent = 0;
		for (byte[] message : messages) {
			long time = NetDataTypeTransform.bytesTo32BitLong(message, 8);
			if (time > start && (end == 0 || time <= end)) {
				connection.send(Constants.BinTranInfo.LONET_RESP_MSG, message);
				sent++;
			}
		}
		if (sent == 0) {
			byte[] none = new byte[12];
			putInt(none, 4, MessageStruct.MSG_CODE_ERR_NOMSG);
			connection.send(Constants.BinTranInfo.LONET_RESP_MSG, none);
		}
	}

	/**
	 * Each action of the scene in devices.db (device, command type, value) goes to its device as
	 * a command of its own.
	 */
	private void scene(int sceneId) {
		List<DevCmd> actions = new ArrayList<DevCmd>();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select devID, cmd_type, cmd_parm0 from single_scenes_actions"
				+ " where scenesID = ?", new String[] { String.valueOf(sceneId) });
		try {
			while (cursor.moveToNext()) {
				actions.add(new DevCmd(cursor.getInt(0), 1, 3, new DevParm(cursor.getInt(1),
						cursor.getInt(2), 1).getDevParmBytes()));
			}
		} finally {
			cursor.close();
			db.close();
		}
		mLogger.info("scene {} runs {} actions", sceneId, actions.size());
		for (DevCmd action : actions) {
			command(action);
		}
	}

	/**
	 * 0x8116 AlarmCmd for a device that went off: alarm mode[2] (read big-endian by the app),
	 * rev[2], alarm id (the device), dest id (0: no camera to show).
	 */
	private void pushAlarm(HcsDevice device) {
		byte[] bytes = new byte[12];
		int mode = Constants.BinTranInfo.ALARM_CMD_VAL_SET_LOCAL_MSG;
		bytes[0] = (byte) (mode >> 8);
		bytes[1] = (byte) mode;
		putInt(bytes, 4, device.id);
		mLogger.info("device {} goes off", device.id);
		push(Constants.BinTranInfo.LONET_RESP_ALARM, bytes);
	}

	// Equipment management: 0x9113 DevOperation on floors, rooms and devices → 0x8117 DevInfo;
	// 0x9116 scenes → 0x8123 [scene id, code]; 0x9122 linkage events → 0x8126 [event id,
	// device id, code]. A scene or event being added or modified collects its actions until it
	// is saved (or cancelled); then devices.db holds it.

	/** The tables of the home's levels, the building first, and their id columns. */
	private static final String[] LEVELS = { "buildings", "floors", "rooms", "devices" };
	private static final String[] LEVEL_IDS = { "location_id", "location_id", "location_id",
			"device_id" };
	private static final int DEVICE_LEVEL = 3;

	/**
	 * The actions of the scenes (by scene id) and events (by device id << 16 | event id) being
	 * edited, each as device id, command type, parameters.
	 */
	private final Map<Integer, List<int[]>> sceneEdits = new HashMap<Integer, List<int[]>>();
	private final Map<Integer, List<int[]>> eventEdits = new HashMap<Integer, List<int[]>>();

	private SQLiteDatabase openHome() {
		return SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	private static int queryInt(SQLiteDatabase db, String sql, Object... args) {
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			strings[i] = String.valueOf(args[i]);
		}
		Cursor cursor = db.rawQuery(sql, strings);
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/** The level (index in LEVELS) of a building, floor, room or device id, or -1. */
	private static int level(SQLiteDatabase db, int id) {
		for (int i = 0; i < LEVELS.length; i++) {
			if (queryInt(db, "select count(*) from " + LEVELS[i] + " where " + LEVEL_IDS[i]
					+ " = ?", id) > 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 0x9113 DevOperation (op, pdevid, devid, name[32], uuid[32], ip[16], port[8], username[8],
	 * password[8]). DEVMAN_OP_ROOM adds a room under a floor or a floor under the building,
	 * DEVMAN_OP_UPDATE gives a floor, room or device a new name and parent (one level up),
	 * DEVMAN_OP_REMOVE removes one with all it holds. The reply has state 1 when done, 0 when
	 * refused (no name, an unknown id or a parent on the wrong level).
	 */
	private synchronized void devOperation(Connection connection, byte[] payload) {
		int op = NetDataTypeTransform.bytesToInt(payload, 0);
		int pdevid = NetDataTypeTransform.bytesToInt(payload, 4);
		int devid = NetDataTypeTransform.bytesToInt(payload, 8);
		String name = NetDataTypeTransform.bytesToString(Arrays.copyOfRange(payload, 12, 44));
		SQLiteDatabase db = openHome();
		try {
			int parentLevel = level(db, pdevid);
			int level = level(db, devid);
			int type = level == DEVICE_LEVEL ? queryInt(db,
					"select type from devices where device_id = ?", devid) : 0;
			boolean done;
			switch (op) {
			case Constants.BinTranInfo.DEVMAN_OP_ROOM:
				done = !name.isEmpty() && parentLevel >= 0 && parentLevel < DEVICE_LEVEL - 1;
				if (done) {
					devid = 1 + queryInt(db, "select max(id) from (select location_id id from sites"
							+ " union all select location_id from buildings union all select"
							+ " location_id from floors union all select location_id from rooms"
							+ " union all select device_id from devices)");
					db.execSQL("insert into " + LEVELS[parentLevel + 1]
							+ " (location_id, parent_id, name) values (?, ?, ?)",
							new Object[] { devid, pdevid, name });
				}
				break;
			case Constants.BinTranInfo.DEVMAN_OP_UPDATE:
				done = !name.isEmpty() && level > 0 && parentLevel == level - 1;
				if (done) {
					db.execSQL("update " + LEVELS[level] + " set parent_id = ?, name = ? where "
							+ LEVEL_IDS[level] + " = ?", new Object[] { pdevid, name, devid });
				}
				break;
			case Constants.BinTranInfo.DEVMAN_OP_REMOVE:
				done = level > 0;
				if (done) {
					remove(db, level, devid);
				}
				break;
			case Constants.BinTranInfo.DEVMAN_OP_ADD:
				addDevices(connection, db, pdevid,
						NetDataTypeTransform.bytesToString(Arrays.copyOfRange(payload, 44, 76)));
				return;
			case Constants.BinTranInfo.DEVMAN_OP_SAVE:
				done = saveDevices(db);
				break;
			default:
				mLogger.info("HCS leaves device operation {} alone", Integer.toHexString(op));
				return;
			}
			mLogger.info("device operation {} on {} under {}: {}", Integer.toHexString(op), devid,
					pdevid, done);
			connection.send(Constants.BinTranInfo.LONET_RESP_LIVEDEV, devInfo(devid, pdevid, type,
					name, done ? 1 : 0));
		} finally {
			db.close();
		}
	}

	/**
	 * Removes a floor, room or device and all it holds; a device leaves its properties, the
	 * scenes, linkage events and schedules too.
	 */
	private void remove(SQLiteDatabase db, int level, int id) {
		if (level < DEVICE_LEVEL) {
			List<Integer> children = new ArrayList<Integer>();
			Cursor cursor = db.rawQuery("select " + LEVEL_IDS[level + 1] + " from "
					+ LEVELS[level + 1] + " where parent_id = ?", new String[] { String.valueOf(id) });
			try {
				while (cursor.moveToNext()) {
					children.add(cursor.getInt(0));
				}
			} finally {
				cursor.close();
			}
			for (int child : children) {
				remove(db, level + 1, child);
			}
		} else {
			for (String sql : new String[] { "delete from device_properties where deviceid = ?",
					"delete from single_scenes_actions where devID = ?",
					"delete from all_events where deviceID = ?",
					"delete from single_event_actions where deviceID = ?",
					"delete from single_event_actions where devID = ?",
					"delete from single_schedule_actions where devID = ?" }) {
				db.execSQL(sql, new Object[] { id });
			}
			devices.remove(id);
		}
		db.execSQL("delete from " + LEVELS[level] + " where " + LEVEL_IDS[level] + " = ?",
				new Object[] { id });
	}

	/**
	 * 0x8117 in DevInfo's layout: devid, roomid, type, name[32], state, flag (0: the last reply).
	 */
	private static byte[] devInfo(int devid, int roomid, int type, String name, int state) {
		byte[] bytes = new byte[49];
		putInt(bytes, 0, devid);
		putInt(bytes, 4, roomid);
		putInt(bytes, 8, type);
		byte[] nameBytes = NetDataTypeTransform.stringToBytes(name);
		System.arraycopy(nameBytes, 0, bytes, 12, Math.min(nameBytes.length, 32));
		putInt(bytes, 44, state);
		return bytes;
	}

	/**
	 * 0x9116 (op[2], scene id[2], ...): 0x51 add (a new id) answered 4, 0x52 modify answered 7,
	 * 0x53 remove answered 6, 0x54 save (name[76], icon length[4], icon) answered 1, 0x55
	 * cancel, 0x56/0x57 set/remove one device's action (device id[2], command type[2], count[2],
	 * parameters) of the scene being edited. An unknown scene, or a save without a name or
	 * without an add or modify before it, is answered 2.
	 */
	private synchronized void scenes(Connection connection, byte[] payload) {
		int op = NetDataTypeTransform.bytesToShort(payload, 0);
		int sceneId = NetDataTypeTransform.bytesToShort(payload, 2);
		SQLiteDatabase db = openHome();
		try {
			boolean stored = queryInt(db, "select count(*) from all_scenes where scenesID = ?",
					sceneId) > 0;
			List<int[]> edit = sceneEdits.get(sceneId);
			int code = ScenesManager.RESP_CODE_SCENES_ERR;
			switch (op) {
			case ScenesManager.SCENES_OPERAT_ADD:
				sceneId = queryInt(db, "select max(scenesID) from all_scenes");
				for (int id : sceneEdits.keySet()) {
					sceneId = Math.max(sceneId, id);
				}
				sceneEdits.put(++sceneId, new ArrayList<int[]>());
				code = ScenesManager.RESP_CODE_ALLOW_ADD_SCENES;
				break;
			case ScenesManager.SCENES_OPERAT_MODIFY:
				if (stored) {
					sceneEdits.put(sceneId, actions(db, "select devID, cmd_type, cmd_parm0 from"
							+ " single_scenes_actions where scenesID = ?", sceneId));
					code = ScenesManager.RESP_CODE_ALLOW_MODIFY_SCENES;
				}
				break;
			case ScenesManager.SCENES_OPERAT_REMOVE:
				if (stored) {
					db.execSQL("delete from all_scenes where scenesID = ?", new Object[] { sceneId });
					db.execSQL("delete from single_scenes_actions where scenesID = ?",
							new Object[] { sceneId });
					code = ScenesManager.RESP_CODE_ALLOW_DELETE_SCENES;
				}
				break;
			case ScenesManager.SCENES_OPERAT_SAVE:
				String name = NetDataTypeTransform.bytesToString(Arrays.copyOfRange(payload, 4, 80));
				if (edit != null && !name.isEmpty()) {
					byte[] icon = Arrays.copyOfRange(payload, 84,
							84 + NetDataTypeTransform.bytesToInt(payload, 80));
					if (stored) {
						db.execSQL("update all_scenes set scenesName = ?, pictureData = ? where"
								+ " scenesID = ?", new Object[] { name, icon, sceneId });
					} else {
						db.execSQL("insert into all_scenes (scenesID, scenesName, pictureData,"
								+ " boundDevID, boundButtonID) values (?, ?, ?, 0, -1)",
								new Object[] { sceneId, name, icon });
					}
					db.execSQL("delete from single_scenes_actions where scenesID = ?",
							new Object[] { sceneId });
					for (int[] action : edit) {
						for (int i = 2; i < action.length; i++) {
							db.execSQL("insert into single_scenes_actions (scenesID, devID, cmd_type,"
									+ " cmd_parm0) values (?, ?, ?, ?)", new Object[] { sceneId,
									action[0], action[1], action[i] });
						}
					}
					sceneEdits.remove(sceneId);
					code = ScenesManager.RESP_CODE_SCENES_OK;
				}
				break;
			case ScenesManager.SCENES_OPERAT_CALCEL:
				sceneEdits.remove(sceneId);
				return;
			case SingleScenes.SCENES_OP_MODIFY_ACTION:
			case SingleScenes.SCENES_OP_REMOVE_ACTION:
				editAction(edit, payload, 4, op == SingleScenes.SCENES_OP_MODIFY_ACTION);
				return;
			default:
				mLogger.info("HCS ignores scene operation {}", Integer.toHexString(op));
				return;
			}
			mLogger.info("scene operation {} on {}: {}", Integer.toHexString(op), sceneId, code);
			byte[] reply = new byte[4];
			System.arraycopy(NetDataTypeTransform.shortToBytes((short) sceneId), 0, reply, 0, 2);
			System.arraycopy(NetDataTypeTransform.shortToBytes((short) code), 0, reply, 2, 2);
			connection.send(Constants.BinTranInfo.LONET_RESP_SCENES, reply);
		} finally {
			db.close();
		}
	}

	/**
	 * 0x9122: 81 add, 82 modify, 83 remove, 84 save, 85 cancel (op[2], event id[2], device
	 * id[4]); 86/87 set/remove one device's action (op[2], device id[2], event id[2], then the
	 * action as for scenes). Add is answered 4 for a free event of a device the home has, modify
	 * 7 and remove 6 for a stored event, anything else 2. Save and cancel end the edit; a removed
	 * action outside an edit leaves the stored event.
	 */
	private synchronized void events(Connection connection, byte[] payload) {
		int op = NetDataTypeTransform.bytesToShort(payload, 0);
		boolean action = op == SingleEvent.EVENTS_OP_MODIFY_ACTION
				|| op == SingleEvent.EVENTS_OP_REMOVE_ACTION;
		int eventId = NetDataTypeTransform.bytesToShort(payload, action ? 4 : 2);
		int deviceId = action ? NetDataTypeTransform.bytesToShort(payload, 2)
				: NetDataTypeTransform.bytesToInt(payload, 4);
		int key = deviceId << 16 | eventId & 0xFFFF;
		SQLiteDatabase db = openHome();
		try {
			boolean stored = queryInt(db, "select count(*) from all_events where deviceID = ? and"
					+ " eventsID = ?", deviceId, eventId) > 0;
			List<int[]> edit = eventEdits.get(key);
			int code = EventManager.RESP_CODE_EVENTS_ERR;
			switch (op) {
			case EventManager.EVENTS_OPERAT_ADD:
				if (!stored && edit == null && level(db, deviceId) == DEVICE_LEVEL) {
					eventEdits.put(key, new ArrayList<int[]>());
					code = EventManager.RESP_CODE_ALLOW_ADD_EVENTS;
				}
				break;
			case EventManager.EVENTS_OPERAT_MODIFY:
				if (stored) {
					eventEdits.put(key, actions(db, "select devID, cmd_type, cmd_parm0 from"
							+ " single_event_actions where deviceID = ? and eventsID = ?",
							deviceId, eventId));
					code = EventManager.RESP_CODE_ALLOW_MODIFY_EVENTS;
				}
				break;
			case EventManager.EVENTS_OPERAT_REMOVE:
				if (stored) {
					for (String table : new String[] { "all_events", "single_event_actions" }) {
						db.execSQL("delete from " + table + " where deviceID = ? and eventsID = ?",
								new Object[] { deviceId, eventId });
					}
					code = EventManager.RESP_CODE_ALLOW_DELETE_EVENTS;
				}
				break;
			case EventManager.EVENTS_OPERAT_SAVE:
				if (edit == null) {
					mLogger.warn("HCS saves no event {} of {}: none is edited", eventId, deviceId);
					return;
				}
				if (!stored) {
					db.execSQL("insert into all_events (deviceID, eventsID) values (?, ?)",
							new Object[] { deviceId, eventId });
				}
				db.execSQL("delete from single_event_actions where deviceID = ? and eventsID = ?",
						new Object[] { deviceId, eventId });
				for (int[] cmd : edit) {
					for (int i = 2; i < cmd.length; i++) {
						db.execSQL("insert into single_event_actions (deviceID, eventsID, devID,"
								+ " cmd_type, cmd_parm0) values (?, ?, ?, ?, ?)", new Object[] {
								deviceId, eventId, cmd[0], cmd[1], cmd[i] });
					}
				}
				eventEdits.remove(key);
				mLogger.info("event {} of {} saved with {} actions", eventId, deviceId, edit.size());
				return;
			case EventManager.EVENTS_OPERAT_CALCEL:
				eventEdits.remove(key);
				return;
			case SingleEvent.EVENTS_OP_MODIFY_ACTION:
				editAction(edit, payload, 6, true);
				return;
			case SingleEvent.EVENTS_OP_REMOVE_ACTION:
				if (edit != null) {
					editAction(edit, payload, 6, false);
				} else {
					db.execSQL("delete from single_event_actions where deviceID = ? and eventsID = ?"
							+ " and devID = ?", new Object[] { deviceId, eventId,
							NetDataTypeTransform.bytesToShort(payload, 6) });
				}
				return;
			default:
				mLogger.info("HCS ignores event operation {}", op);
				return;
			}
			mLogger.info("event operation {} on {} of {}: {}", op, eventId, deviceId, code);
			byte[] reply = new byte[6];
			System.arraycopy(NetDataTypeTransform.shortToBytes((short) eventId), 0, reply, 0, 2);
			System.arraycopy(NetDataTypeTransform.shortToBytes((short) deviceId), 0, reply, 2, 2);
			System.arraycopy(NetDataTypeTransform.shortToBytes((short) code), 0, reply, 4, 2);
			connection.send(Constants.BinTranInfo.LONET_RESP_EVEMTS, reply);
		} finally {
			db.close();
		}
	}

	/**
	 * 0x9124 (op[2], schedule id[2], then the schedule: name[64], enable[2], start type[2],
	 * randomize[2], minutes[2], weekday mask[2], stop time[4], action count[2], then each action:
	 * device id[2], command type[2], count[2], parameters[value type 1, value 1 each]): 0x51 add
	 * of a free id, 0x52 modify and 0x53 remove of a stored one are done and answered 1; anything
	 * else, or a home without the schedule tables, is answered 2. An action is stored as a row per
	 * parameter, one row with parameter 0 when it has none.
	 */
	private synchronized void schedules(Connection connection, byte[] payload) {
		int op = NetDataTypeTransform.bytesToShort(payload, 0);
		int scheduleId = NetDataTypeTransform.bytesToShort(payload, 2);
		SQLiteDatabase db = openHome();
		try {
			boolean tables = queryInt(db, "select count(*) from sqlite_master where name in"
					+ " ('all_schedule', 'single_schedule_actions')") == 2;
			boolean stored = tables && queryInt(db, "select count(*) from all_schedule where"
					+ " scheduleId = ?", scheduleId) > 0;
			int code = ScheduleManager.RESP_CODE_SCHEDULE_ERR;
			switch (op) {
			case ScheduleManager.SCHEDULE_OPERAT_ADD:
			case ScheduleManager.SCHEDULE_OPERAT_MODIFY:
			case ScheduleManager.SCHEDULE_OPERAT_REMOVE:
				if (tables && stored == (op != ScheduleManager.SCHEDULE_OPERAT_ADD)) {
					Object[] id = new Object[] { scheduleId };
					db.execSQL("delete from all_schedule where scheduleId = ?", id);
					db.execSQL("delete from single_schedule_actions where scheduleId = ?", id);
					if (op != ScheduleManager.SCHEDULE_OPERAT_REMOVE) {
						storeSchedule(db, scheduleId, payload);
					}
					code = ScheduleManager.RESP_CODE_SCHEDULE_OK;
				}
				break;
			default:
				mLogger.info("HCS ignores schedule operation {}", Integer.toHexString(op));
				return;
			}
			mLogger.info("schedule operation {} on {}: {}", Integer.toHexString(op), scheduleId, code);
			byte[] reply = new byte[4];
			System.arraycopy(NetDataTypeTransform.shortToBytes((short) scheduleId), 0, reply, 0, 2);
			System.arraycopy(NetDataTypeTransform.shortToBytes((short) code), 0, reply, 2, 2);
			connection.send(Constants.BinTranInfo.LONET_RESP_SCHEDULE, reply);
		} finally {
			db.close();
		}
	}

	/** Inserts the schedule of a 0x9124 add or modify, laid out as schedules() tells. */
	private static void storeSchedule(SQLiteDatabase db, int scheduleId, byte[] payload) {
		db.execSQL("insert into all_schedule (scheduleId, scheduleName, isEnable, startType,"
				+ " randomize, offsetMinutes, weekdayMask, stopTime) values (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { scheduleId,
						NetDataTypeTransform.bytesToString(Arrays.copyOfRange(payload, 4, 68)),
						NetDataTypeTransform.bytesToShort(payload, 68),
						NetDataTypeTransform.bytesToShort(payload, 70),
						NetDataTypeTransform.bytesToShort(payload, 72),
						NetDataTypeTransform.bytesToShort(payload, 74),
						NetDataTypeTransform.bytesToShort(payload, 76),
						NetDataTypeTransform.bytesToInt(payload, 78) });
		int pos = 84;
		for (int i = NetDataTypeTransform.bytesToShort(payload, 82); i > 0; i--) {
			int params = NetDataTypeTransform.bytesToShort(payload, pos + 4);
			int j = 0;
			do {
				db.execSQL("insert into single_schedule_actions (scheduleId, devID, cmd_type,"
						+ " cmd_parm0) values (?, ?, ?, ?)", new Object[] { scheduleId,
						NetDataTypeTransform.bytesToShort(payload, pos),
						NetDataTypeTransform.bytesToShort(payload, pos + 2),
						j < params ? payload[pos + 7 + 2 * j] : 0 });
			} while (++j < params);
			pos += 6 + 2 * params;
		}
	}

	/** The stored action rows (device id, command type, parameter) the query selects. */
	private static List<int[]> actions(SQLiteDatabase db, String sql, Object... args) {
		String[] strings = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			strings[i] = String.valueOf(args[i]);
		}
		List<int[]> actions = new ArrayList<int[]>();
		Cursor cursor = db.rawQuery(sql, strings);
		try {
			while (cursor.moveToNext()) {
				actions.add(new int[] { cursor.getInt(0), cursor.getInt(1), cursor.getInt(2) });
			}
		} finally {
			cursor.close();
		}
		return actions;
	}

	/**
	 * Sets (or removes) the action of one device in an edit: device id[2], command type[2],
	 * parameter count[2], parameters[1 each] from pos.
	 */
	private static void editAction(List<int[]> edit, byte[] payload, int pos, boolean set) {
		int devId = NetDataTypeTransform.bytesToShort(payload, pos);
		if (edit == null) {
			mLogger.warn("HCS takes no action for device {}: nothing is edited", devId);
			return;
		}
		for (int i = edit.size() - 1; i >= 0; i--) {
			if (edit.get(i)[0] == devId) {
				edit.remove(i);
			}
		}
		if (set) {
			int count = NetDataTypeTransform.bytesToShort(payload, pos + 4);
			int[] action = new int[2 + count];
			action[0] = devId;
			action[1] = NetDataTypeTransform.bytesToShort(payload, pos + 2);
			for (int i = 0; i < count; i++) {
				action[2 + i] = payload[pos + 6 + i];
			}
			edit.add(action);
		}
	}

	static byte[] frame(int type, byte[] payload) {
		byte[] frame = new byte[16 + payload.length];
		NetPackage header = new NetPackage(Constants.BinTranInfo.NET_PACK_HEADER, type, 0,
				payload.length);
		System.arraycopy(header.getData(), 0, frame, 0, 16);
		System.arraycopy(payload, 0, frame, 16, payload.length);
		return frame;
	}

	// Plugs: 0x9301 EdbGet → 0x8301 the electricity of one day, hour by hour

	/**
	 * 0x9301 EdbGet (type, year, month from 0 as in android.text.format.Time, day, device count,
	 * device ids) → 0x8301 in EdbGetResp's layout: the type, 24, then the Wh the devices' records
	 * hold for each hour of that day (0 where they hold none).
	 */
	private void sendElectricity(Connection connection, byte[] payload) {
		String day = String.format("%tF", new GregorianCalendar(
				NetDataTypeTransform.bytesToShort(payload, 2),
				NetDataTypeTransform.bytesToShort(payload, 4),
				NetDataTypeTransform.bytesToShort(payload, 6)));
		int count = NetDataTypeTransform.bytesToInt(payload, 8);
		double[] wattHours = new double[24];
		for (int j = 0; j < count; j++) {
			HcsDevice device = devices.get(NetDataTypeTransform.bytesToInt(payload, 12 + j * 4));
			if (device != null) {
				double[] hours = device.hours(day);
				for (int i = 0; i < 24; i++) {
					wattHours[i] += hours[i];
				}
			}
		}
		byte[] reply = new byte[8 + 24 * 4];
		putInt(reply, 0, NetDataTypeTransform.bytesToShort(payload, 0));
		putInt(reply, 4, 24);
		for (int i = 0; i < 24; i++) {
			putInt(reply, 8 + i * 4, (int) wattHours[i]);
		}
		connection.send(Constants.BinTranInfo.LONET_RESP_EDB_GET, reply);
	}

	// Camera: 0x9111 GetVideo → the camera's stream in 0x8113 frames (0x8112 code 0 for no such
	// camera); 0x9112 pan/tilt; 0x9118 presets; 0x9120 talk back (a request → 0x8112 code 2)

	/** Video frames a stream sends at most, one each FRAME_MILLIS: ten seconds of video. */
	private static final int STREAM_FRAMES = 250;
	private static final int FRAME_MILLIS = 40;
	/** Bytes of picture in each of the two RTP packets of a video frame. */
	private static final int VIDEO_PAYLOAD = 700;
	/** Sound of one FRAME_MILLIS: G.726 at 16 kbit/s, or A-law in two packets of 20 ms. */
	private static final int G726_BYTES = 80;
	private static final int ALAW_BYTES = 160;
	/** RTP payload types: video, a frame's last video packet (marker bit), audio. */
	private static final int RTP_VIDEO = 0x60;
	private static final int RTP_VIDEO_LAST = 0xE0;
	private static final int RTP_AUDIO = 0x61;

	private final Map<Integer, Camera> cameras = new ConcurrentHashMap<Integer, Camera>();

	/**
	 * What the server keeps for one camera: where it points (pan and tilt, in steps from where it
	 * started), its presets, whether it talks back and the audio sent to it for that, and the
	 * thread sending its stream. Its sound is A-law when devices.db gives it the property audio
	 * G711a, else G.726.
	 */
	private static class Camera {
		final int id;
		final boolean alaw;
		int pan;
		int tilt;
		final Map<Integer, int[]> presets = new HashMap<Integer, int[]>();
		boolean talking;
		final ByteArrayOutputStream talkAudio = new ByteArrayOutputStream();
		Thread stream;

		Camera(int id, boolean alaw) {
			this.id = id;
			this.alaw = alaw;
		}
	}

	/**
	 * Where the camera points: {pan, tilt}, in steps right and up from where it started.
	 */
	public int[] getCameraPosition(int deviceId) {
		Camera camera = camera(deviceId);
		synchronized (camera) {
			return new int[] { camera.pan, camera.tilt };
		}
	}

	/**
	 * The audio the camera was sent while talking back, in the order it came.
	 */
	public byte[] getTalkAudio(int deviceId) {
		Camera camera = camera(deviceId);
		synchronized (camera) {
			return camera.talkAudio.toByteArray();
		}
	}

	/**
	 * Whether the camera is sending its stream.
	 */
	public boolean isStreaming(int deviceId) {
		Camera camera = camera(deviceId);
		synchronized (camera) {
			return camera.stream != null;
		}
	}

	/**
	 * The camera of that device id, or null when the id is no camera.
	 */
	private Camera camera(int deviceId) {
		HcsDevice device = devices.get(deviceId);
		if (device == null || device.type != 76) {
			return null;
		}
		Camera camera = cameras.get(deviceId);
		if (camera == null) {
			SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
					SQLiteDatabase.OPEN_READONLY);
			Cursor cursor = db.rawQuery("select prope_value from device_properties"
					+ " where deviceid = ? and prope_key = ?",
					new String[] { String.valueOf(deviceId), "audio" });
			try {
				camera = new Camera(deviceId, cursor.moveToNext()
						&& "G711a".equals(cursor.getString(0)));
			} finally {
				cursor.close();
				db.close();
			}
			Camera known = cameras.putIfAbsent(deviceId, camera);
			if (known != null) {
				camera = known;
			}
		}
		return camera;
	}

	private static byte[] videoResp(int code) {
		return NetDataTypeTransform.intToBytes(code);
	}

	/**
	 * 0x9111 GetVideo (action, 1 open / 0 close, stream 2 large / 3 small, device id). Opening
	 * starts the stream on a thread of its own, in place of one already sent; closing ends it.
	 */
	private void getVideo(final Connection connection, byte[] payload) {
		int deviceId = NetDataTypeTransform.bytesToInt(payload, 4);
		final Camera camera = camera(deviceId);
		boolean open = payload[1] == 1;
		if (camera == null) {
			mLogger.warn("HCS has no camera {}", deviceId);
			if (open) {
				connection.send(Constants.BinTranInfo.LONET_RESP_GETVIDEO, videoResp(0));
			}
			return;
		}
		final boolean large = NetDataTypeTransform.bytesToShort(payload, 2) == 2;
		synchronized (camera) {
			camera.stream = null;
			if (open) {
				camera.stream = new Thread(new Runnable() {
					@Override
					public void run() {
						sendStream(connection, camera, large);
					}
				}, "HcsCamera" + deviceId);
				camera.stream.setDaemon(true);
				camera.stream.start();
			}
		}
		mLogger.info("camera {} video {}", deviceId, open ? "opened" : "closed");
	}

	/**
	 * The stream as the camera sends it: its reply, whose SDP line m= names the picture size
	 * (1280×720 for the large stream, 640×360 for the small one) and the sound, then RTP packets
	 * until it is closed, the client goes or STREAM_FRAMES frames are sent. Each of those goes in
	 * a 0x8113 frame of its own.
	 */
	private void sendStream(Connection connection, Camera camera, boolean large) {
		String reply = "HTTP/1.1 200 OK\r\nHost: camera" + camera.id + ":554\r\n"
				+ "Content-Type: application/sdp\r\n\r\nm=video/H264/"
				+ (large ? "1280/720" : "640/360") + "/" + (camera.alaw ? "G711a" : "G726")
				+ "\r\n\r\n";
		connection.send(Constants.BinTranInfo.LONET_RESP_AVPACK,
				reply.getBytes(StandardCharsets.US_ASCII));
		int seq = 0;
		try {
			for (int frame = 0; frame < STREAM_FRAMES && connections.contains(connection);
					frame++) {
				synchronized (camera) {
					if (camera.stream != Thread.currentThread()) {
						return;
					}
				}
				byte[] picture = streamBytes(frame, 2 * VIDEO_PAYLOAD);
				connection.send(Constants.BinTranInfo.LONET_RESP_AVPACK, rtp(RTP_VIDEO, seq++,
						frame * 3600, camera.id, Arrays.copyOfRange(picture, 0, VIDEO_PAYLOAD)));
				connection.send(Constants.BinTranInfo.LONET_RESP_AVPACK, rtp(RTP_VIDEO_LAST, seq++,
						frame * 3600, camera.id, Arrays.copyOfRange(picture, VIDEO_PAYLOAD,
								2 * VIDEO_PAYLOAD)));
				for (int part = 0; part < (camera.alaw ? 2 : 1); part++) {
					byte[] audio = streamBytes(seq, camera.alaw ? ALAW_BYTES : G726_BYTES);
					connection.send(Constants.BinTranInfo.LONET_RESP_AVPACK, audioPacket(seq++,
							frame * 320 + part * 160, camera.id, audio));
				}
				Thread.sleep(FRAME_MILLIS);
			}
		} catch (InterruptedException e) {
			mLogger.info("camera {} stream interrupted", camera.id);
		}
		synchronized (camera) {
			if (camera.stream == Thread.currentThread()) {
				camera.stream = null;
			}
		}
	}

	/**
	 * Bytes that change from one packet to the next (the stand-in has no camera behind it).
	 */
	private static byte[] streamBytes(int seed, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			bytes[i] = (byte) (seed * 13 + i * 5 + (i >> 3));
		}
		return bytes;
	}

	/**
	 * One packet of the stream: '$', channel 0, the length of this header (8) and of the rest,
	 * high byte first, then the RTP header (version 2, payload type, sequence number, timestamp,
	 * the camera as SSRC) and the data.
	 */
	private static byte[] rtp(int payloadType, int seq, int timestamp, int ssrc, byte[] data) {
		ByteBuffer packet = ByteBuffer.allocate(20 + data.length);
		packet.put((byte) '$').put((byte) 0).putShort((short) 8).putInt(12 + data.length);
		packet.put((byte) 0x80).put((byte) payloadType).putShort((short) seq).putInt(timestamp)
				.putInt(ssrc);
		packet.put(data);
		return packet.array();
	}

	/**
	 * An audio packet: its data starts with the camera's 4-byte audio frame header (0, 1, the
	 * sound's length in 16-bit words, 0), so the sound starts at byte 24 of the packet.
	 */
	private static byte[] audioPacket(int seq, int timestamp, int ssrc, byte[] audio) {
		byte[] data = new byte[4 + audio.length];
		data[1] = 1;
		data[2] = (byte) (audio.length / 2);
		System.arraycopy(audio, 0, data, 4, audio.length);
		return rtp(RTP_AUDIO, seq, timestamp, ssrc, data);
	}

	/**
	 * 0x9112 VideoDirection (action 2, direction 1 left / 2 right / 3 up / 4 down, speed, steps,
	 * device id): the camera turns that many steps.
	 */
	private void panTilt(byte[] payload) {
		Camera camera = camera(NetDataTypeTransform.bytesToInt(payload, 8));
		if (camera == null) {
			mLogger.warn("HCS has no camera {} to turn", NetDataTypeTransform.bytesToInt(payload, 8));
			return;
		}
		int steps = NetDataTypeTransform.bytesToInt(payload, 4);
		synchronized (camera) {
			switch (payload[1]) {
			case 1:
				camera.pan -= steps;
				break;
			case 2:
				camera.pan += steps;
				break;
			case 3:
				camera.tilt += steps;
				break;
			case 4:
				camera.tilt -= steps;
				break;
			}
			mLogger.info("camera {} points at {},{}", camera.id, camera.pan, camera.tilt);
		}
	}

	/**
	 * 0x9118 PresetAction (action 3, 5 set / 6 go, -, preset number, device id): set keeps where
	 * the camera points under the number, go turns it there if the number is set.
	 */
	private void preset(byte[] payload) {
		Camera camera = camera(NetDataTypeTransform.bytesToInt(payload, 8));
		if (camera == null) {
			mLogger.warn("HCS has no camera {} for presets", NetDataTypeTransform.bytesToInt(payload, 8));
			return;
		}
		int number = NetDataTypeTransform.bytesToInt(payload, 4);
		synchronized (camera) {
			if (payload[1] == PresetAction.PRESET_SET_POINT) {
				camera.presets.put(number, new int[] { camera.pan, camera.tilt });
			} else if (payload[1] == PresetAction.PRESET_GO_POINT && camera.presets.containsKey(number)) {
				camera.pan = camera.presets.get(number)[0];
				camera.tilt = camera.presets.get(number)[1];
			}
			mLogger.info("camera {} preset {}: points at {},{}", camera.id, number, camera.pan,
					camera.tilt);
		}
	}

	/**
	 * 0x9120 VideoTalkBack (command, value, -, device id, audio): 5 asks to talk back and is
	 * granted by 0x8112 code 2; 6 starts (value 1) or stops (0) it; 7 brings audio, which the
	 * camera takes while talking back.
	 */
	private void talkBack(Connection connection, byte[] payload) {
		Camera camera = camera(NetDataTypeTransform.bytesToInt(payload, 4));
		if (camera == null) {
			mLogger.warn("HCS has no camera {} to talk to", NetDataTypeTransform.bytesToInt(payload, 4));
			return;
		}
		synchronized (camera) {
			switch (payload[0]) {
			case VideoTalkBack.IPCAM_INIT_TALK_ACTION:
				connection.send(Constants.BinTranInfo.LONET_RESP_GETVIDEO, videoResp(2));
				break;
			case VideoTalkBack.IPCAM_START_TALK_ACTION:
				camera.talking = payload[1] == VideoTalkBack.IPCAM_START_TALK_VAL;
				break;
			case VideoTalkBack.IPCAM_TALK_DATA:
				if (camera.talking) {
					camera.talkAudio.write(payload, 8, payload.length - 8);
				}
				break;
			}
		}
	}

	// Scanning: SSDP discovery on 127.0.0.1 UDP (an M-SEARCH is answered with ssdp:alive), the
	// controller's own account that its scanned UUID gives (0x9101), and the device manager's
	// 0x9113 DEVMAN_OP_ADD of a scanned device code and DEVMAN_OP_SAVE

	private DatagramSocket ssdpSocket;

	/** The devices added by their device code and not saved yet: device id → room. */
	private final Map<Integer, Integer> addedDevices = new LinkedHashMap<Integer, Integer>();

	/**
	 * The UDP port on 127.0.0.1 where the server answers SSDP discovery.
	 */
	public int getSsdpPort() {
		return ssdpSocket.getLocalPort();
	}

	/**
	 * Answers each M-SEARCH, to the address and port it came from, with the ssdp:alive datagram
	 * LeadonSSDPClient reads: LOCATION the controller's address, USERPORT its login port, USN
	 * six characters and then its UUID.
	 */
	private void startSsdp() throws IOException {
		ssdpSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		Thread ssdpThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[1024];
				try {
					while (true) {
						DatagramPacket search = new DatagramPacket(buf, buf.length);
						ssdpSocket.receive(search);
						if (!new String(buf, 0, search.getLength(), StandardCharsets.US_ASCII)
								.startsWith("M-SEARCH")) {
							continue;
						}
						byte[] alive = ("NOTIFY * HTTP/1.1\r\nNTS: ssdp:alive\r\nLOCATION: 127.0.0.1\r\n"
								+ "USERPORT: " + getPort() + "\r\nUSN: leadon" + CONTROLLER_UUID + "\r\n\r\n")
								.getBytes(StandardCharsets.US_ASCII);
						ssdpSocket.send(new DatagramPacket(alive, alive.length, search.getSocketAddress()));
					}
				} catch (IOException e) {
					if (!ssdpSocket.isClosed()) {
						mLogger.error("HCS stopped answering SSDP", e);
					}
				}
			}
		}, "HcsSsdp");
		ssdpThread.setDaemon(true);
		ssdpThread.start();
		mLogger.info("HCS answers SSDP on 127.0.0.1:{}", getSsdpPort());
	}

	/**
	 * The account a scan of the controller's UUID gives: "leadon" and its last eight characters,
	 * with those eight as the password.
	 */
	private static boolean isScanAccount(Struct_Login login) {
		String key = CONTROLLER_UUID.substring(8);
		return ("leadon" + key).equals(login.getUsername()) && key.equals(login.getPassword());
	}

	/**
	 * DEVMAN_OP_ADD: the devices devices.sql's device_codes has behind the code, answered each
	 * in a 0x8117 (state 1, flag 0 on the last) and taking commands from then on; nothing for an
	 * unknown code or a parent that is no room.
	 */
	private void addDevices(Connection connection, SQLiteDatabase db, int room, String code) {
		List<HcsDevice> found = new ArrayList<HcsDevice>();
		Cursor cursor = db.rawQuery("select device_id, type, name from device_codes where code = ?",
				new String[] { code });
		try {
			while (cursor.moveToNext()) {
				HcsDevice device = new HcsDevice(cursor.getInt(0), cursor.getInt(1),
						cursor.getString(2));
				device.load(db);
				found.add(device);
			}
		} finally {
			cursor.close();
		}
		if (found.isEmpty() || level(db, room) != DEVICE_LEVEL - 1) {
			mLogger.warn("HCS finds no devices behind code {} for room {}", code, room);
			return;
		}
		for (int i = 0; i < found.size(); i++) {
			HcsDevice device = found.get(i);
			devices.put(device.id, device);
			addedDevices.put(device.id, room);
			byte[] reply = devInfo(device.id, room, device.type, device.name, 1);
			reply[48] = (byte) (i < found.size() - 1 ? 1 : 0);
			connection.send(Constants.BinTranInfo.LONET_RESP_LIVEDEV, reply);
		}
		mLogger.info("code {} adds {} devices to room {}", code, found.size(), room);
	}

	/**
	 * DEVMAN_OP_SAVE: the devices added since the last save go into devices.db, in the rooms
	 * they were added to.
	 */
	private boolean saveDevices(SQLiteDatabase db) {
		for (Map.Entry<Integer, Integer> added : addedDevices.entrySet()) {
			HcsDevice device = devices.get(added.getKey());
			db.execSQL("insert or replace into devices (device_id, parent_id, name, type) values"
					+ " (?, ?, ?, ?)", new Object[] { device.id, added.getValue(), device.name,
					device.type });
		}
		addedDevices.clear();
		return true;
	}

	/**
	 * One client: reads its frames and answers them in turn.
	 */
	private class Connection extends Thread {
		private final Socket socket;
		private final OutputStream out;

		Connection(Socket socket) throws IOException {
			super("HcsConnection");
			setDaemon(true);
			this.socket = socket;
			out = socket.getOutputStream();
			mLogger.info("HCS client connected from port {}", socket.getPort());
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[16];
				while (true) {
					in.readFully(head);
					NetPackage netPackage = new NetPackage(head);
					if (netPackage.getHeader() != Constants.BinTranInfo.NET_PACK_HEADER) {
						mLogger.warn("HCS got a frame without the magic, closing");
						break;
					}
					byte[] payload = new byte[netPackage.getData_len()];
					in.readFully(payload);
					handle(this, netPackage.getType(), payload);
				}
			} catch (IOException e) {
				mLogger.info("HCS client connection ended: {}", e.toString());
			} finally {
				close();
			}
		}

		synchronized void send(int type, byte[] payload) {
			try {
				out.write(frame(type, payload));
				out.flush();
			} catch (IOException e) {
				mLogger.warn("HCS send of {} failed: {}", Integer.toHexString(type), e.toString());
				close();
			}
		}

		void close() {
			connections.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				mLogger.warn("HCS client close error", e);
			}
		}
	}
}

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

import com.lo.struct.DevCmd;
import com.lo.struct.DevGetState;
import com.lo.struct.NetPackage;
import com.lo.struct.Struct_Login;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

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
		loadDevices();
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
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			mLogger.warn("HCS close error", e);
		}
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

	private void loadDevices() {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery("select device_id, type, name from devices", null);
		try {
			while (cursor.moveToNext()) {
				HcsDevice device = new HcsDevice(cursor.getInt(0), cursor.getInt(1),
						cursor.getString(2));
				devices.put(device.id, device);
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
		case Constants.BinTranInfo.LONET_CMD_DEVCMD:
			command(new DevCmd(payload));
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
		int resp = checkUser(login);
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
			for (HcsDevice alarm : new ArrayList<HcsDevice>(devices.values())) {
				if (alarm.detectorWentOff()) {
					push(Constants.BinTranInfo.LONET_RESP_EDVSTATE, stateReply(alarm));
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

	private static byte[] frame(int type, byte[] payload) {
		byte[] frame = new byte[16 + payload.length];
		NetPackage header = new NetPackage(Constants.BinTranInfo.NET_PACK_HEADER, type, 0,
				payload.length);
		System.arraycopy(header.getData(), 0, frame, 0, 16);
		System.arraycopy(payload, 0, frame, 16, payload.length);
		return frame;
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

/*
 * Stand-in for the account server: the server UserRegisterClient talks to over TCP for
 * registering a new user and changing a password, here on 127.0.0.1. It speaks the HCS framing
 * (16-byte header, magic 0xE39FF93E): the app sends 0x9123 with a 640-byte UserInfo record, the
 * server answers 0x8127. Users are kept in memory; it starts with the one user it is given.
 */
package hcs;

import com.lo.activity.RegisterNewUser;
import com.lo.struct.NetPackage;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Accepts each client on its own daemon thread, which reads a 16-byte header and its payload and
 * answers only 0x9123 frames, built by HcsServer.frame. handle picks the step from the record's
 * operate field: verify stores a random six-digit check code for a free name and a phone of 1 and
 * ten digits, add succeeds only with that code and then drops it, and a password change compares
 * the old password as plain text. A reply goes out only for the three known operates.
 */
public class AccountServer {
	private static LOlogger mLogger = new LOlogger(AccountServer.class);

	private final int port;
	/** user name → password */
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	/** user name → the check code handed out for it by the last verify */
	private final Map<String, Integer> checkCodes = new ConcurrentHashMap<String, Integer>();
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
	private final Random random = new Random();
	private ServerSocket serverSocket;

	/**
	 * @param port the port to listen on, 0 for any free one (see getPort)
	 */
	public AccountServer(int port, String user, String password) {
		this.port = port;
		users.put(user, password);
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						sockets.add(socket);
						Thread connection = new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}, "AccountConnection");
						connection.setDaemon(true);
						connection.start();
					}
				} catch (IOException e) {
					if (!serverSocket.isClosed()) {
						mLogger.error("account server stopped accepting", e);
					}
				}
			}
		}, "AccountServer");
		acceptThread.setDaemon(true);
		acceptThread.start();
		mLogger.info("account server listening on 127.0.0.1:{}", getPort());
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			mLogger.warn("account server close error", e);
		}
		for (Socket socket : sockets) {
			close(socket);
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * How many clients are connected.
	 */
	public int getClientCount() {
		return sockets.size();
	}

	/**
	 * The check code last handed out for the user, as the text message to the user's phone
	 * would carry it; null when none is pending.
	 */
	public Integer getCheckCode(String user) {
		return checkCodes.get(user);
	}

	/**
	 * The user's password, null for an unknown user.
	 */
	public String getPassword(String user) {
		return users.get(user);
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] head = new byte[16];
			while (true) {
				in.readFully(head);
				NetPackage netPackage = new NetPackage(head);
				if (netPackage.getHeader() != Constants.BinTranInfo.NET_PACK_HEADER) {
					mLogger.warn("account server got a frame without the magic, closing");
					break;
				}
				byte[] payload = new byte[netPackage.getData_len()];
				in.readFully(payload);
				if (netPackage.getType() != Constants.BinTranInfo.LONET_CMD_USERREG) {
					mLogger.info("account server ignores package type {}",
							Integer.toHexString(netPackage.getType()));
					continue;
				}
				byte[] reply = handle(payload);
				if (reply != null) {
					out.write(HcsServer.frame(Constants.BinTranInfo.LONET_RESP_USERREG, reply));
					out.flush();
				}
			}
		} catch (IOException e) {
			mLogger.info("account client connection ended: {}", e.toString());
		} finally {
			close(socket);
		}
	}

	/**
	 * One UserInfo record (operate at 0, host UUID at 4, user at 36, password at 68, new password
	 * at 100, phone at 228, check code at 300) → the reply's payload.
	 */
	private byte[] handle(byte[] record) {
		int operate = NetDataTypeTransform.bytesToInt(record, 0);
		String uuid = string(record, 4);
		String user = string(record, 36);
		String password = string(record, 68);
		switch (operate) {
		case Constants.RegisterSubCMD.REG_CMD_VERIFY:
			return registerResp(operate, verify(user, string(record, 228)), uuid, user);
		case Constants.RegisterSubCMD.REG_CMD_ADD:
			return registerResp(operate, add(user, password,
					NetDataTypeTransform.bytesToInt(record, 300)), uuid, user);
		case Constants.RegisterSubCMD.REG_CMD_CHPASSWD:
			return NetDataTypeTransform.intToBytes(changePassword(user, password,
					string(record, 100)));
		default:
			mLogger.info("account server ignores operate {}", Integer.toHexString(operate));
			return null;
		}
	}

	/**
	 * A free user name and an 11-digit mobile number get a new check code.
	 */
	private int verify(String user, String phone) {
		if (user.isEmpty() || users.containsKey(user)) {
			mLogger.info("register: user {} taken", user);
			return RegisterNewUser.REG_VALIDATE_USER_ERROR;
		}
		if (!phone.matches("1\\d{10}")) {
			mLogger.info("register: phone {} refused", phone);
			return RegisterNewUser.REG_VALIDATE_PHONE_ERROR;
		}
		int code = 100000 + random.nextInt(900000);
		checkCodes.put(user, code);
		mLogger.info("register: check code {} for {} sent to {}", code, user, phone);
		return RegisterNewUser.REG_VALIDATE_SUCCESS;
	}

	/**
	 * The user is added with the check code its verify handed out.
	 */
	private int add(String user, String password, int code) {
		Integer expected = checkCodes.get(user);
		if (expected == null || users.containsKey(user)) {
			return RegisterNewUser.REG_ADD_FAIL;
		}
		if (expected != code) {
			mLogger.info("register: wrong check code {} for {}", code, user);
			return RegisterNewUser.REG_VALIDATE_VCODE_ERROR;
		}
		checkCodes.remove(user);
		users.put(user, password);
		mLogger.info("register: user {} added", user);
		return RegisterNewUser.REG_ADD_SUCCESS;
	}

	private int changePassword(String user, String password, String newPassword) {
		String current = users.get(user);
		if (current == null) {
			return Constants.RegisterSubRespCode.REG_CODE_ERR_NO_SUCH_USER;
		}
		if (!current.equals(password)) {
			return Constants.RegisterSubRespCode.REG_CODE_ERR_PASSWD_CHECK;
		}
		users.put(user, newPassword);
		mLogger.info("password of {} changed", user);
		return Constants.RegisterSubRespCode.REG_CODE_OK;
	}

	/**
	 * StructRegisterResp's layout: operate, verifyState, verifyCode, hostUuid[32], userName[32].
	 * verifyCode stays 0: the code goes to the user's phone, not into the reply.
	 */
	private static byte[] registerResp(int operate, int state, String uuid, String user) {
		byte[] bytes = new byte[76];
		System.arraycopy(NetDataTypeTransform.intToBytes(operate), 0, bytes, 0, 4);
		System.arraycopy(NetDataTypeTransform.intToBytes(state), 0, bytes, 4, 4);
		byte[] text = NetDataTypeTransform.stringToBytes(uuid);
		System.arraycopy(text, 0, bytes, 12, Math.min(32, text.length));
		text = NetDataTypeTransform.stringToBytes(user);
		System.arraycopy(text, 0, bytes, 44, Math.min(32, text.length));
		return bytes;
	}

	private static String string(byte[] record, int pos) {
		return NetDataTypeTransform.bytesToString(Arrays.copyOfRange(record, pos, pos + 32));
	}

	private void close(Socket socket) {
		sockets.remove(socket);
		try {
			socket.close();
		} catch (IOException e) {
			mLogger.warn("account client close error", e);
		}
	}
}

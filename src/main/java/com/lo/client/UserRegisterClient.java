/*
 * Runs a background thread that connects to the registration server, sends framed
 * user-registration commands and rebuilds the server's byte stream into header-plus-data packets.
 * The constructor starts the thread. run connects and captures the output stream that sendUserCmd
 * writes through. It then appends each chunk it reads to one shared buffer and calls splitByte,
 * which passes each complete registration response to the UserRegInterface callback. stopClient
 * closes the socket, and the failed read that follows ends the loop.
 */
package com.lo.client;

import com.lo.app.AppConfig;
import com.lo.entity.TranObject;
import com.lo.entity.UserInfo;
import com.lo.struct.NetPackage;
import com.lo.util.Constants;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

public class UserRegisterClient extends Thread {

	public static final int HOST_PORT = 8012;
	public static final int NO_DATA_BACK_TIME = 15 * 1000;

	public static final int ERROR_CONNECT_FAIL = 1;
	public static final int ERROR_NO_DATA_BACK = 2;
	public static final int CONNECT_SUCCESS = 3;

	private static final LOlogger mLogger = new LOlogger(
			UserRegisterClient.class);

	private Socket mSocket = new Socket();
	private ByteBuffer mBuffer = ByteBuffer.allocate(10 * 1024);
	private UserRegInterface mUserRegInterface;
	private OutputStream os;

	public UserRegisterClient(UserRegInterface userRegInterface) {
		super();
		setName("UserRegister-Thread");
		mUserRegInterface = userRegInterface;
		// Starting the thread here means run begins as soon as the object exists. sendUserCmd does
		// nothing until the connect in run has succeeded.
		start();
	}

	public void stopClient() {
		// Closing the socket makes the blocked read in run throw. That breaks the read loop, and
		// its finally block clears the buffer and closes the input stream.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void sendUserCmd(UserInfo userInfo) {
		if (mSocket.isConnected()) {
			try {
				os.write(build_data(Constants.BinTranInfo.LONET_CMD_USERREG, userInfo.getBytes()));
				os.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		try {
			InetSocketAddress socketAddress = new InetSocketAddress(
					AppConfig.getAppConfig().getRegisterHost(),
					AppConfig.getAppConfig().getRegisterPort());
			mSocket.connect(socketAddress, 5000);
			InputStream is = mSocket.getInputStream();
			if (mSocket.isConnected()) {
				os = mSocket.getOutputStream();
			}

			try {
				// isConnected stays true after the socket is closed, so in practice this loop ends
				// through the break on a failed read.
				while (mSocket.isConnected()) {
					if (mUserRegInterface == null) {
					} else {
						ByteBuffer lenbb = getByteBuffer();
						byte[] bt;
						try {
							bt = NetDataTypeTransform.inputStreamToByte(is);
						} catch (Exception e) {
							// the socket was closed or the server ended the stream
							break;
						}
						// The test is strict, so a chunk that exactly fills the remaining space is
						// dropped along with the buffered bytes.
						if (lenbb.remaining() > bt.length) {
							lenbb.put(bt);
							splitByte();
						} else {
							// not enough room left: drop everything buffered so far
							lenbb.clear();
							continue;
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mBuffer.clear();
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Takes complete packets (16-byte header plus data) off the front of the
	 * buffer and dispatches them; incomplete data stays buffered.
	 */
	private void splitByte() {
		try {
			ByteBuffer len2bb = getByteBuffer();
			int pos = len2bb.position();
			int limit = len2bb.limit();
			// flip exposes the buffered bytes for reading. If no full packet is there, position
			// and limit are restored below so the next chunk is appended after the kept bytes.
			len2bb.flip();
			byte[] allByte = new byte[len2bb.limit()];
			len2bb.get(allByte, len2bb.position(), len2bb.limit());

			boolean bl = checkByte(allByte);
			if (bl) {
				byte[] head_bytes = new byte[Constants.BinTranInfo.NET_HEADER_LEN];
				System.arraycopy(allByte, 0, head_bytes, 0, head_bytes.length);
				NetPackage netPackage = new NetPackage(head_bytes);
				int msglen = netPackage.getData_len();

				if (head_bytes.length + msglen <= len2bb.limit()) {
					byte[] msg = new byte[msglen];
					System.arraycopy(allByte, head_bytes.length, msg, 0, msglen);

					int type = netPackage.getType();

					TranObject tranObject = new TranObject(type, msg);
					mLogger.debug("msg type is {}", type);
					switch (type) {
					case Constants.BinTranInfo.LONET_RESP_USERREG:
						mUserRegInterface.getHCSResp(tranObject);
						break;
					}
					// With a 16-byte header, 40 buffered bytes and data_len 10, 26 bytes are
					// consumed and the other 14 move to the front of the buffer. The recursive
					// call then finds fewer than 16 bytes and leaves them buffered.
					if (allByte.length > (msglen + head_bytes.length)) {
						byte[] temp = new byte[len2bb.limit()
								- (msglen + head_bytes.length)];
						System.arraycopy(allByte, head_bytes.length + msglen, temp, 0,
								allByte.length - (msglen + head_bytes.length));
						len2bb.clear();
						len2bb.put(temp);
						splitByte();
					} else if (allByte.length == (msglen + head_bytes.length)) {

						len2bb.clear();
					}
				}
			} else {
				len2bb.position(pos);
				len2bb.limit(limit);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean checkByte(byte[] checkByte) {
		boolean result = false;
		if (checkByte.length >= Constants.BinTranInfo.NET_HEADER_LEN) {
			NetPackage netPackage = new NetPackage(checkByte);
			int header = netPackage.getHeader();
			int len = netPackage.getData_len();

			if (header == Constants.BinTranInfo.NET_PACK_HEADER) {
				// Passes when the header plus the declared data length fits within the bytes held.
				// A header marker that does not match also leaves the bytes buffered.
				if (len + Constants.BinTranInfo.NET_HEADER_LEN < checkByte.length || len + Constants.BinTranInfo.NET_HEADER_LEN == checkByte.length)
					result = true;
			}

		}
		return result;
	}

	private synchronized ByteBuffer getByteBuffer() {
		return mBuffer;
	}

	private byte[] build_data(int type, byte[] data) {
		int data_len = data.length;
		int head_len = Constants.BinTranInfo.NET_HEADER_LEN;
		int send_len = data_len + head_len;
		byte[] send_data = new byte[send_len];
		NetPackage netPackage = new NetPackage(Constants.BinTranInfo.NET_PACK_HEADER, type, 0,
				data_len);
		byte[] head = netPackage.getData();
		// The data goes after the header in the array returned by getData, and send_len bytes are
		// then copied out of that array. So it must hold both header and data, or arraycopy
		// throws.
		System.arraycopy(data, 0, head, head_len, data_len);
		System.arraycopy(head, 0, send_data, 0, send_data.length);

		return send_data;
	}

	public interface UserRegInterface {
		void getHCSResp(TranObject tranObject);
	}

}

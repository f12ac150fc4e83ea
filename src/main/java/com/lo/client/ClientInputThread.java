/*
 * Reads a client socket on its own thread and turns the byte stream into framed packets for a
 * ReceiverDataInterface. Each read is appended to a shared static receive buffer. splitByte checks
 * for a complete header-plus-payload frame, routes it by type, and recurses on any leftover bytes.
 * Download packets are written into devices.db through outputStream. Video payloads go into a
 * second static buffer, which parseStream cuts into 184-byte, HTTP-style or H264-style pieces.
 * Both buffers are shared by all instances, so only the most recently started reader clears them
 * when it exits.
 */
package com.lo.client;

import com.lo.app.LeadonApplication;
import com.lo.entity.TranObject;
import com.lo.messages.MessageStruct;
import com.lo.struct.FileContent;
import com.lo.struct.FileResp;
import com.lo.struct.NetPackage;
import com.lo.struct.VideoFrame;
import com.lo.util.Constants;
import com.lo.util.FileUtil;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;
import com.lo.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ClientInputThread extends Thread {

	private InputStream in;
	private FileOutputStream outputStream;
	private Client client;

	private static final LOlogger mLogger = new LOlogger(
			ClientInputThread.class);

	private ReceiverDataInterface mReceiverDataInterface;

	private static final String DATABASE_PATH = LeadonApplication
			.getLeadonContext().getDatabasePath("devices.db").getParent();

	/**
	 * Kept in write mode between calls: position marks the end of pending bytes, and splitByte
	 * flips it only while parsing.
	 */
	private static ByteBuffer mBuffer = ByteBuffer.allocate(20 * 1024);// 接收消息buffer

	/**
	 * Accumulates AVPACK payloads until parseStream can cut a whole piece, with the same
	 * write-mode convention as mBuffer.
	 */
	private static ByteBuffer mVideoBuffer = ByteBuffer.allocate(70 * 1024);

	private static ClientInputThread mReader;// the newest connection's reader: only it clears the buffers when it ends

	// Multi-thread safe
	private static synchronized ByteBuffer getByteBuffer() {
		return mBuffer;
	}

	public static synchronized ByteBuffer getVideoBuffer() {
		return mVideoBuffer;
	}

	/**
	 * Empties both static buffers, which drops the pending data of every instance, not just this
	 * one.
	 */
	public void clearBuffer() {
		((Buffer) mBuffer).clear();
		((Buffer) mVideoBuffer).clear();
	}

	// 构造函数
	public ClientInputThread(Client client, Socket socket) {
		super("ClientInputThread");
		// If getInputStream fails, the exception is only printed and in stays null.
		try {
			this.client = client;
			in = socket.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers the listener, marks this instance as the newest reader and starts the thread, so
	 * reading begins only here. Call it exactly once: Thread.start throws
	 * IllegalThreadStateException on a second call.
	 */
	public void setReceiverDataListener(ReceiverDataInterface listener) {
		mReceiverDataInterface = listener;
		synchronized (ClientInputThread.class) {
			mReader = this;
		}
		start();
	}

	@Override
	public void run() {// 线程从这里开始执行
		try {
			// Each pass blocks in inputStreamToByte for the next chunk until the client reports it
			// is disconnected.
			while (client.isConnect()) {
				if (mReceiverDataInterface != null) {
					ByteBuffer buffer = getByteBuffer();
					byte[] bt;
					try {
						 bt = NetDataTypeTransform.inputStreamToByte(in);
					} catch(Exception e) {
						// The socket has ended: retrying would spin on it for as long as a newer
						// connection keeps the client connected.
						break;
					}
					// The test is strictly greater, so a chunk that would exactly fill the free
					// space clears the buffer. For example, with 100 bytes free, a 100-byte chunk
					// discards both that chunk and everything already buffered.
					if (buffer.remaining() > bt.length) {
						buffer.put(bt);
						splitByte();
					} else {
						((Buffer) buffer).clear();
					}
				}
			}
		} catch (Exception e) {
			mLogger.error("InputThread receive Exception. {}", e);
			e.printStackTrace();
		} finally {
			// a newer connection's reader may already hold part of a frame in the buffers
			synchronized (ClientInputThread.class) {
				if (mReader == this) {
					((Buffer) mBuffer).clear();
					((Buffer) getVideoBuffer()).clear();
				}
			}
			// Closing here also ends any download still open, and a partly written devices.db
			// stays on disk.
			try {
				in.close();
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses one frame from the front of mBuffer. On success it consumes the frame and recurses on
	 * what follows. Otherwise it restores position and limit, so the next read appends after the
	 * pending bytes.
	 */
	private void splitByte() {
		try {
			ByteBuffer buffer = getByteBuffer();

			// backup position & limit(prepare to restore)
			int p = buffer.position();
			int l = buffer.limit();

			// set buffer
			((Buffer) buffer).flip();
			byte[] byten = new byte[buffer.limit()];
			// After flip the position is 0, so this copies every buffered byte. The buffer is then
			// reset by clear or by the restore at the end.
			buffer.get(byten, buffer.position(), buffer.limit());

			// checkByte already rejects a frame whose payload is not fully buffered, so a partial
			// frame goes to the restore branch.
			if (checkByte(byten)) {
				byte[] head_bytes = new byte[Constants.BinTranInfo.NET_HEADER_LEN];
				System.arraycopy(byten, 0, head_bytes, 0, head_bytes.length);
				NetPackage netPackage = new NetPackage(head_bytes);
				int data_len = netPackage.getData_len();// 获得数据长度，不包括包头长度

				int packetLen = head_bytes.length + data_len;
				if (packetLen > buffer.limit()) {
					// 分包了
					mLogger.debug("packetLen > buffer.limit(),  return");
					return;
				}

				byte[] data_bytes = new byte[data_len];
				System.arraycopy(byten, head_bytes.length, data_bytes, 0,
						data_len);

				int type = netPackage.getType();
				TranObject msg = new TranObject(type, data_bytes);
				switch (type) {
				case Constants.BinTranInfo.LONET_RESP_LOGIN:
				case Constants.BinTranInfo.LONET_RESP_EDVSTATE:
				case Constants.BinTranInfo.LONET_RESP_GETVIDEO:
				case Constants.BinTranInfo.LONET_RESP_ALARM:
				case Constants.BinTranInfo.LONET_RESP_LIVEDEV:
				case Constants.BinTranInfo.LONET_RESP_LIVESCENE:
				case Constants.BinTranInfo.LONET_RESP_SCENES:
				case Constants.BinTranInfo.LONET_RESP_LOGIN_HCS:
				case Constants.BinTranInfo.LONET_RESP_EVEMTS:
				case Constants.BinTranInfo.LONET_RESP_SCHEDULE:
				case Constants.BinTranInfo.LONET_RESP_EDB_GET: {
					// These types are forwarded as a TranObject that carries only the payload,
					// without the header.
					mReceiverDataInterface.receiveData(msg);
					break;
				}
				case Constants.BinTranInfo.LONET_RESP_FILE_GET: {
					/* get db start */
					FileResp downloadResp = new FileResp(data_bytes);
					int resp = downloadResp.getResp();
					// Only the ready code starts a download; any other response code for this type
					// is dropped without notice.
					if (resp == Constants.BinTranInfo.RESP_CODE_SERV_SEND_FILE_READY) {
						/* download file */
						if (null != outputStream) {
							// Closes a download still open before the file is replaced.
							outputStream.close();
						}
						File file = LeadonApplication.getLeadonContext()
								.getDatabasePath("devices.db");
						// The old database is deleted through the context and recreated empty. It
						// is then opened for appending, so each FILE_CONTENT chunk lands after the
						// previous one.
						if (file.exists()) {
							LeadonApplication.getLeadonContext().deleteDatabase(
									"devices.db");
						}
						FileUtil.createNewFile(DATABASE_PATH, "devices.db");
						outputStream = new FileOutputStream(file, true);
						mReceiverDataInterface.receiveData(msg);
						mLogger.debug("开始下载文件");
					}
					break;
				}
				// Content chunks that arrive while no download is open are discarded.
				case Constants.BinTranInfo.LONET_RESP_FILE_CONTENT: {
					/* doing db. */
					if (null != outputStream) {
						FileContent fileContent = new FileContent(data_bytes);
						byte[] bytes = fileContent.getBuffer();
						outputStream.write(bytes);
					}
					break;
				}
				case Constants.BinTranInfo.LONET_RESP_FILE_FINISHED: {
					/* get db end. */
					if (null != outputStream) {
						outputStream.flush();
						outputStream.close();
						outputStream = null;
					}
					// The listener hears of completion only after the stream is flushed and
					// closed, and after a 50 ms pause.
					Thread.sleep(50);
					/* 通知界面完成下载 */
					mReceiverDataInterface.receiveData(msg);
					break;
				}
				// 发来的视频
				case Constants.BinTranInfo.LONET_RESP_AVPACK: {
					byte[] packet = msg.getBytes();

					ByteBuffer videoBuffer = getVideoBuffer();

					// The test uses >= here, so a payload that exactly fills the free space is
					// kept. A larger one is dropped, but parseStream still runs on what is already
					// buffered.
					if (videoBuffer.remaining() >= packet.length) {
						videoBuffer.put(packet);
					} else {
						mLogger.error("videoBuffer.remaining < packet.length!");
					}
					parseStream();
					break;
				}
				// Host model responses are consumed and ignored.
				case Constants.BinTranInfo.LONET_RESP_HOST_MODEL:
					break;
				case Constants.BinTranInfo.LONET_RESP_MSG: {// 推送消息
					mLogger.debug("Here comes a msg resp");
					MessageStruct msgInfo = new MessageStruct(data_bytes,
							MessageStruct.MSG_TYPE_STRING);
					mReceiverDataInterface.receiveMsg$Info(msgInfo);
					break;
				}
				case Constants.BinTranInfo.LONET_RESP_SYNC_HB:
					// heart beat received
					mReceiverDataInterface.heartBeatComing();
					break;
				case Constants.BinTranInfo.UPDATE_RESP_GET_CODE:
				case Constants.BinTranInfo.UPDATE_RESP_VALIDATE_CODE:
				case Constants.BinTranInfo.UPDATE_RESP_PASSWD_CODE:
					mReceiverDataInterface.receiveData(msg);
					break;
				// Unknown types are logged in hex and dropped, but the frame is still consumed
				// below.
				default: {
					mLogger.error("Receive other package, package type is {}",
							Integer.toHexString(type));
					break;
				}
				}
				if (byten.length > packetLen) {// 粘包了
					// Leftover bytes move to the front of the cleared buffer and are parsed again.
					// For example, 150 buffered bytes holding a 100-byte frame leave 50 bytes,
					// which either form the next frame or wait for more input. Recursion depth
					// grows with the number of frames per buffer.
					byte[] temp = new byte[buffer.limit() - packetLen];
					System.arraycopy(byten, packetLen, temp, 0, byten.length
							- packetLen);
					((Buffer) buffer).clear();
					buffer.put(temp);
					// 自己重复调用自己
					splitByte();

				} else if (byten.length == packetLen) {
					((Buffer) buffer).clear();
				}
			} else {
				((Buffer) buffer).position(p);
				((Buffer) buffer).limit(l);
			}
		} catch (Exception e) {
			// A parsing failure is only printed, and the buffer stays as it was when the exception
			// was thrown.
			e.printStackTrace();
		}
	}

	/**
	 * Accepts only when the array holds at least a full header, the header field equals
	 * NET_PACK_HEADER, and the declared payload length is non-negative and fully present.
	 */
	private boolean checkByte(byte[] bytes) {
		boolean check = false;
		if (bytes.length >= Constants.BinTranInfo.NET_HEADER_LEN) {
			NetPackage netPackage = new NetPackage(bytes);
			int header = netPackage.getHeader();
			int data_len = netPackage.getData_len();

			if (header == Constants.BinTranInfo.NET_PACK_HEADER) {
				if (data_len >= 0 && data_len <= bytes.length - Constants.BinTranInfo.NET_HEADER_LEN)
					check = true;
			}
		}
		return check;
	}

	/**
	 * Cuts the video buffer into pieces for the listener by working on a hex string of its
	 * contents. Complete pieces are delivered and removed. Incomplete ones restore position and
	 * limit so the next AVPACK appends, and unrecognised data is cleared.
	 */
	private void parseStream() {
		ByteBuffer videoBuffer = getVideoBuffer();

		// backup position & limit(prepare to restore)
		int videoOldPos = videoBuffer.position();
		int videoOldLimit = videoBuffer.limit();

		((Buffer) videoBuffer).flip();
		byte[] packet = new byte[videoBuffer.limit()];

		videoBuffer.get(packet, videoBuffer.position(), videoBuffer.limit());

		int packet_len = packet.length;

		// Every byte becomes two hex characters, so hex offsets below are twice the byte offsets.
		String packetStr = Utils.bytesToHexString(packet);

		// 播放视频:先看看接收的buffer是什么类型的包。
		if (packetStr == null) {
			return;
		}
		// A buffer of exactly 184 bytes is delivered whole, with a fixed NAL head, before any
		// prefix is checked.
		if (packet_len == 184) {
			// 视频数据
			TranObject msg = new TranObject(Constants.BinTranInfo.LONET_RESP_AVPACK, packet);
			msg.setNalHead((short) 0x8061);
			mReceiverDataInterface.receiveData(msg);
			((Buffer) videoBuffer).clear();
		} else if ((packetStr.length() > 8)
				&& packetStr.substring(0, 8).equals("48545450")) {
			// 看看HTTP包是否完整，以两个0x0d0a0d0a进行判断。
			String waf = "0d0a0d0a";
			// This branch needs more than 4 bytes and the prefix the code treats as HTTP. A piece
			// counts as complete once two 0d0a0d0a markers are present.
			int videoPktString_Len = packetStr.length();
			int waf_pos = packetStr.indexOf(waf);

			if (waf_pos == -1) {
				((Buffer) videoBuffer).position(videoOldPos);
				((Buffer) videoBuffer).limit(videoOldLimit);
				return;
			}

			// 看看剩下的buffer还有没有可判断WAF的包，没有就退出继续收buffer。
			String recomputeString = packetStr.substring(waf_pos + 8,
					videoPktString_Len);

			int recomputeWAF_pos = recomputeString.indexOf(waf);

			if (recomputeWAF_pos == -1) {
				((Buffer) videoBuffer).position(videoOldPos);
				((Buffer) videoBuffer).limit(videoOldLimit);
				return;
			}

			// 换算成在整个字符串中的位置，跳过第一个WAF的8个字符，再+1
			recomputeWAF_pos += 9;
			recomputeWAF_pos += waf_pos;

			// 理论上还需判断多一步，后面的字符串的减去一包以后可能为18，这样就还是有一个HTTP包
			// 情况共有3种,分为1) 正好一包2）多包3）粘包半包

			if ((videoPktString_Len - recomputeWAF_pos) == 7) {// 正好一包

				// A difference of 7 means the second marker's 8 characters end exactly at the end
				// of the string. In the example, 80-61 = 19, so the else branch runs.
				byte[] httpPacket = packet;
				parseHttp(httpPacket);
				((Buffer) videoBuffer).clear();

			} else {
				// In the example, (61+7)/2 = 34 bytes, the byte offset just past the second
				// marker; the remaining 6 bytes are kept and parsed again.
				int cut_length = (recomputeWAF_pos + 7) / 2;
				byte[] httpPacket = new byte[cut_length];
				System.arraycopy(packet, 0, httpPacket, 0, cut_length);
				byte[] temp = new byte[packet_len - cut_length];
				System.arraycopy(packet, cut_length, temp, 0, packet_len
						- cut_length);
				parseHttp(httpPacket);
				((Buffer) videoBuffer).clear();
				videoBuffer.put(temp);

				parseStream();
			}
			// 判断H264 包 2400
		} else if ((packetStr.length() > 20)
				&& packetStr.substring(0, 4).equals("2400")) {
			VideoFrame vf = new VideoFrame(packet);
			// The whole frame is the length field plus 8. A result below 8 means a negative
			// length, and the buffer is discarded.
			int data_len = vf.getLength() + 8;
			if (data_len < 8) {
				((Buffer) videoBuffer).clear();
				return;
			}
			short NalHeader = vf.getNalHeader();
			// if H264 packet comes fully, comes a H264 Packet.
			if (packet_len == data_len) {
				// Only these three NAL header values are delivered; a complete frame with any
				// other value is silently dropped.
				if ((NalHeader == (short) 0x80E0) || (NalHeader == (short) 0x8060)
						|| (NalHeader == (short) 0x8061)) {
					// 视频数据
					TranObject msg = new TranObject(Constants.BinTranInfo.LONET_RESP_AVPACK, packet);
					msg.setNalHead(NalHeader);
					mReceiverDataInterface.receiveData(msg);
				}
				((Buffer) videoBuffer).clear();
			} else if (packet_len >= data_len) {
				// The buffer holds more than one frame, so the first data_len bytes are handed on
				// and the rest is reparsed. For example, 120 bytes with data_len 100 leave 20.
				byte[] temp = new byte[data_len];
				System.arraycopy(packet, 0, temp, 0, data_len);

				if ((NalHeader == (short) 0x80E0) || (NalHeader == (short) 0x8060)
						|| (NalHeader == (short) 0x8061)) {
					// 视频数据
					TranObject msg = new TranObject(Constants.BinTranInfo.LONET_RESP_AVPACK, temp);
					msg.setNalHead(NalHeader);
					mReceiverDataInterface.receiveData(msg);
				}

				temp = new byte[packet_len - data_len];
				System.arraycopy(packet, data_len, temp, 0, packet_len
						- data_len);
				((Buffer) videoBuffer).clear();
				videoBuffer.put(temp);

				parseStream();
			} else if (packet_len < data_len) {
				((Buffer) videoBuffer).position(videoOldPos);
				((Buffer) videoBuffer).limit(videoOldLimit);
				return;
			}
		} else if (packet_len < 20) {
			((Buffer) videoBuffer).position(videoOldPos);
			((Buffer) videoBuffer).limit(videoOldLimit);
			// Under 20 bytes with no matching prefix, including a 2400 start of 10 bytes or fewer,
			// the data waits for more. With 20 bytes or more it falls to the else and is cleared.
			return;
		} else {
			((Buffer) videoBuffer).clear();
		}
	}

	/**
	 * Delivers a complete HTTP-style piece as an AVPACK TranObject tagged with its own NAL head
	 * value.
	 */
	private void parseHttp(byte[] http) {
		TranObject msg = new TranObject(Constants.BinTranInfo.LONET_RESP_AVPACK, http);
		msg.setNalHead((short) 0x8080);
		mReceiverDataInterface.receiveData(msg);
	}
}

/*
 * Keeps one shared TCP connection to a host and frames every outgoing command behind a package
 * header before writing it to that connection's stream. A login runs on its own thread: it waits
 * for the bridge to be set, resolves the user's host, connects, starts a ClientInputThread on the
 * socket and sends the login bytes while a one-minute timer watches for the answer. Incoming data
 * comes back through the ReceiverDataInterface callbacks and is passed on to the ClientBridge.
 * Most commands go out only while isLogined is set through setLogined. A small pool of pre-made
 * sockets with status flags offers a second way to reconnect.
 */
package com.lo.client;

import com.lo.entity.TranObject;
import com.lo.messages.MessageStruct;
import com.lo.messages.MsgRequestData;
import com.lo.service.ClientBridge;
import com.lo.service.GetMsgService;
import com.lo.struct.DevCmd;
import com.lo.struct.DevOperation;
import com.lo.struct.DevParm;
import com.lo.struct.GetFile;
import com.lo.struct.NetPackage;
import com.lo.struct.Struct_Login;
import com.lo.struct.User;
import com.lo.util.Constants;
import com.lo.util.LOlogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Client implements ISocketSend, ReceiverDataInterface {
	private static final LOlogger mLogger = new LOlogger(Client.class);
	/**
	 * Created when the class loads; the constructor is private, so every getInstance call returns
	 * this one object and all callers share its socket, stream and login state.
	 */
	private static Client instance = new Client();
	private String hostIpAddr;
	private int hostPort;
	/**
	 * True from a successful connect until closeClient, closeAllSockets or sendFailure clears it;
	 * only sendBeforeLoginCMD checks it, while build_send_msg checks isLogined instead.
	 */
	private boolean isConnect;
	private ClientBridge mClientBridge;
	/**
	 * Monitor for mClientBridge: setClientBridgeListener notifies on it and waitForBridge waits on
	 * it.
	 */
	private final Object bridgeLock = new Object();
	private ClientInputThread mClientInputThread;
	private Socket currentSocket;
	private OutputStream out;
	public static Client getInstance() {
		return instance;
	}
	/**
	 * Set while closeClient closes the socket, so a login timeout that fires at that moment
	 * reports nothing.
	 */
	private boolean isClosingClient = false;
	User currentUser;
	private Struct_Login mLoginBean;
	private boolean isLogined = false;
	/** Reports a login timeout; the login's answer, closeClient and a new attempt cancel it. */
	private Timer loginTimer;
	/** Logins on several threads at once each replace loginTimer; under this lock none is left running. */
	private final Object loginTimerLock = new Object();
	/**
	 * Filled by the constructor with five entries, each holding an unconnected Socket and one of
	 * the status values below.
	 */
	List<SocketInStatus> socketList = new LinkedList<SocketInStatus>();
	private static final int SOCKET_FREE = 0;
	private static final int SOCKET_IN_USE = 1;
	private static final int SOCKET_TOBE_CLOSED = 2;
	private static final int SOCKET_CLOSING = 3;
	private Client(){
		for (int i = 0; i < 5; i++) {
			SocketInStatus socketInStatus = new SocketInStatus();
			socketList.add(socketInStatus);
		}
	}
	
	/**
	 * Returns the socket of the first entry marked free, in list order, or null when no entry is
	 * free.
	 */
	private Socket getFreeSocket(){
		Socket socket;
		for (SocketInStatus s : socketList) {
			if(s.staus == SOCKET_FREE){
				socket = s.socket;
				return socket;
			}
		}
		socket = null;
		return socket;
	}
	
	private void setSocketInUse(Socket socket){
		for(SocketInStatus s : socketList){
			if(s.socket == socket){
				s.staus = SOCKET_IN_USE;
			}
		}
	}
	
	/**
	 * Matches by reference, like setSocketInUse, so a null socket or one made by connect() marks
	 * no entry.
	 */
	private void setSocketToBeClosed(Socket socket){
		for(SocketInStatus s : socketList){
			if(s.socket == socket){
				s.staus = SOCKET_TOBE_CLOSED;
			}
		}
	}
	
	public class SocketInStatus{
		Socket socket = new Socket();
		int staus = SOCKET_FREE;
	}
	
	/**
	 * Runs on a new thread, so the caller returns before anything is closed. Pooled sockets that
	 * were never connected throw on getOutputStream; the catch prints it and the loop goes on to
	 * the next entry. The socket that connect() makes is not in the pool and is not closed here.
	 */
	public void closeAllSockets(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				setConnect(false);
				if (mClientInputThread != null) {
					mClientInputThread.interrupt();
					mLogger.info("interrupt  mClientInputThread");
					mClientInputThread = null;
				}
				for (SocketInStatus s : socketList) {
					OutputStream os;
					try {
						os = s.socket.getOutputStream();
						os.close();
						s.socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * Handles only entries marked to be closed; the finally resets each one to free even when
	 * closing throws, and such errors are dropped without logging.
	 */
	public void closeUnusedSocket(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (SocketInStatus s : socketList) {
					if(s.staus == SOCKET_TOBE_CLOSED){
						OutputStream os;
						try {
							os = s.socket.getOutputStream();
							os.close();
							s.socket.close();
						} catch (Exception e) {
						}finally{
							s.staus = SOCKET_FREE;
							mLogger.debug("set Socket free!");
						}
					}
				}
			}
		}).start();
	}
	
	// Prepends the 16-byte package header to the payload
	private byte[] build_data(int type, byte[] bytes){
		// Example: a 10-byte payload gives send_bytes of NET_HEADER_LEN plus 10. The payload is
		// copied into the array from NetPackage.getData at offset NET_HEADER_LEN, so that array
		// must already hold header plus len bytes or arraycopy throws; the result is then copied
		// into a new array of exactly that length.
		int len = bytes.length;
		int rev = 0;
		int send_bytes_len = len+Constants.BinTranInfo.NET_HEADER_LEN;
		byte[] send_bytes = new byte[send_bytes_len];
		NetPackage netPackage = new NetPackage(Constants.BinTranInfo.NET_PACK_HEADER, type, rev, len);
		byte[] netPackage_bytes = netPackage.getData();
		System.arraycopy(bytes, 0, netPackage_bytes, Constants.BinTranInfo.NET_HEADER_LEN, len);
		System.arraycopy(netPackage_bytes, 0, send_bytes, 0, send_bytes_len);
		return send_bytes;
	}
	
	/**
	 * Returns true only after write and flush succeed. When not logged in, when out is null or
	 * when the write throws, it returns false and, if a bridge is set, tells it the socket is
	 * disconnected.
	 */
	public boolean build_send_msg(TranObject msg) {
		boolean ret = false;
		if(!isLogined()){
			mLogger.warn("Client is not Connected, will return");
			if (mClientBridge != null)
				mClientBridge.SocketDisconnected();
		}else{
			if (out != null) {
				try {
					out.write(build_data(msg.getType(), msg.getBytes()));
					out.flush();
					ret = true;
				} catch (Exception e) {
					mLogger.warn("CMD send failed, reason is ", e);
					if (mClientBridge != null)
						mClientBridge.SocketDisconnected();
					ret = false;
				}
			} else if (mClientBridge != null) {
				mClientBridge.SocketDisconnected();
			}
		}
		return ret;
	}
	
	public boolean sendCMD(int cmdType, byte[] cmdBytes){
		return build_send_msg(new TranObject(cmdType, cmdBytes));
	}
	/**
	 * Checks isConnect rather than isLogined, so it can carry the login itself and the project
	 * file request. If out is null, the write throws inside the try and the result is false;
	 * unlike build_send_msg it never notifies the bridge.
	 */
	public boolean sendBeforeLoginCMD(int cmdType,byte[] cmdBytes ){
		TranObject msg = new TranObject(cmdType, cmdBytes);
		boolean ret;
		if(!isConnect()){
			mLogger.warn("Client is not Connected, will return");
			ret = false;
		}else{
			try {
				out.write(build_data(msg.getType(), msg.getBytes()));
				out.flush();
				ret = true;
			} catch (Exception e) {
				mLogger.warn("CMD send failed, reason is ", e);
				ret = false;
			}
		}
		return ret;
	}
	public boolean isConnect() {
		return isConnect;
	}

	@Override
	public void receiveData(TranObject netMsg) {
		// Both login answers cancel the timeout before the message is passed on, so the timer
		// cannot report a timeout for a login that was answered.
		if (netMsg.getType() == Constants.BinTranInfo.LONET_RESP_LOGIN
				|| netMsg.getType() == Constants.BinTranInfo.LONET_RESP_LOGIN_HCS) {
			cancelLoginTimer();
		}
		mClientBridge.Message(netMsg);
		
	}
	

	@Override
	public void receiveMsg$Info(MessageStruct msg) {
		mLogger.debug("Client get Msg resp, Devid is {}", msg.getDeviceId());
		mClientBridge.clientHCMessageComes(msg);
	}
	

	@Override
	public void sendFailure() {
		// Clearing isConnect makes sendBeforeLoginCMD refuse sends until a new connect succeeds.
		setConnect(false);
		GetMsgService.service.checkConnect(1);
		mLogger.warn("Cmd send Failure, will check connecting");
	}
	
	public void sendGetLatestMessage(long lastMgsTs){
		mLogger.debug("Send CMD Get Latest Message");
			// Asks for all message types newer than lastMgsTs; the result of sendCMD is not
			// checked, so while not logged in nothing is sent and the caller is not told.
			MsgRequestData requestData = new MsgRequestData(MsgRequestData.HOST_MSG_TYPE_ALL, lastMgsTs, 0);
			sendCMD(Constants.BinTranInfo.LONET_MSG_QUERY, requestData.getByte());
	}

	public void sendSceneControlCMD(int sceneId){
		// The three-byte parm receives the DevParm bytes; if getDevParmBytes returned more than
		// nparms bytes, arraycopy would throw.
		int nparms = 3;
		int type = 1;
		byte[] parm = new byte[nparms];
		DevParm devParm = new DevParm(sceneId, 0, 1);
		System.arraycopy(devParm.getDevParmBytes(), 0, parm, 0, devParm.getDevParmBytes().length);
		// scenes are triggered through device id 19000
		DevCmd devCmd = new DevCmd(Constants.SCENES_ID, type, nparms, parm);
		getInstance().sendCMD(Constants.BinTranInfo.LONET_CMD_DEVCMD, devCmd.getDevCmd_bytes());
		mLogger.debug("Send Scene Control, sceneId is {}", sceneId);
	}

	public void sendComUpdateDevice(int pdevid, int devid, String name, String uuid, String ip,  String port, String username, String password) {
		mLogger.debug("Send CMD Update Device");
		DevOperation devOperation = new DevOperation(Constants.BinTranInfo.DEVMAN_OP_UPDATE, pdevid, devid, name, uuid, ip, port, username, password);
		// Goes straight to build_send_msg, which is all sendCMD does as well.
		build_send_msg(new TranObject(Constants.BinTranInfo.LONET_CMD_DEVMAN, devOperation.getBytes()));
	}
	
	public void sendComOperateDevice(int devid, int mode){
		int nparms = 3;
		int type = 1;
		byte[] parm = new byte[nparms];
		// Same three-byte layout as the scene command, with mode as the second DevParm argument
		// and the command addressed to devid itself.
		DevParm devParm = new DevParm(1, mode, 1);
		System.arraycopy(devParm.getDevParmBytes(), 0, parm, 0, devParm.getDevParmBytes().length);
		sendCMD(Constants.BinTranInfo.LONET_CMD_DEVCMD, new DevCmd(devid, type, nparms, parm).getDevCmd_bytes());
	}
	public void sendComAddDevice(int pdevid, String name, String uuid, String ip,  String port, String username, String password){
		mLogger.debug("Send CMD Add Device");
		sendCMD(Constants.BinTranInfo.LONET_CMD_DEVMAN, new DevOperation(Constants.BinTranInfo.DEVMAN_OP_ADD, pdevid, 0, name, uuid, ip, port, username, password).getBytes());
	}
	public void sendComSaveDevice(){
		mLogger.debug("Send CMD Save Device");
		// Only the operation code is meaningful here; ids are zero and every string is null, so
		// DevOperation.getBytes has to cope with null strings.
		sendCMD(Constants.BinTranInfo.LONET_CMD_DEVMAN, new DevOperation(Constants.BinTranInfo.DEVMAN_OP_SAVE, 0, 0, null, null, null, null, null, null).getBytes());
	}
	public void sendComAddRoom(int pdevid,String name){
		mLogger.debug("Send CMD Add Room");
		sendCMD(Constants.BinTranInfo.LONET_CMD_DEVMAN, new DevOperation(Constants.BinTranInfo.DEVMAN_OP_ROOM, pdevid, 0, name, null, null, null, null, null).getBytes());
	}
	public void sendComGetdbFile(){
		int file_type = 28933;
		String fileName = "/tmp/project_s.xml";
		GetFile getFile = new GetFile(file_type, fileName);
		mLogger.debug("Get project file {}", fileName);
		// Sent with sendBeforeLoginCMD, so it works as soon as the socket is connected, before any
		// login answer; its boolean result is discarded.
		sendBeforeLoginCMD(Constants.BinTranInfo.LONET_CMD_FILE_GET, getFile.getFile_bytes());
	}
	@Override
	public void sendSuccess() {
		
	}
	
	/**
	 * An empty payload makes the packet header only; like every sendCMD it returns false while not
	 * logged in.
	 */
	public boolean sendHeartBeat() {
		return sendCMD(Constants.BinTranInfo.LONET_SYNC_HB, new byte[0]);
	}

	public void setClientBridgeListener(ClientBridge mBridge) {
		// mBridge must not be null, since getClass is called on it before the lock is taken.
		mLogger.info("set Client BridgeListener {}", mBridge.getClass());
		synchronized (bridgeLock) {
			this.mClientBridge = mBridge;
			// Wakes every login thread blocked in waitForBridge.
			bridgeLock.notifyAll();
		}
	}

	/**
	 * An auto login starts in LoginActivity.onCreate, before GetMsgService.onCreate hands Client
	 * its bridge: the login waits for it, so that the replies have somewhere to go.
	 */
	private void waitForBridge() {
		synchronized (bridgeLock) {
			// The loop rechecks after each wake, so a spurious wakeup keeps waiting. An interrupt
			// ends the wait early with mClientBridge possibly still null.
			while (mClientBridge == null) {
				try {
					bridgeLock.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	public void setConnect(boolean isConnect) {	
		this.isConnect = isConnect;
	}

	/**
	 * No checks; connect reads both fields, so they must be set before it runs.
	 */
	public void setIp$Port(String ip, int port) {
		hostIpAddr = ip;
		hostPort = port;
	}

	/**
	 * Synchronized on the Client, the same monitor as connect, so a connect in progress finishes
	 * before the socket is closed.
	 */
	public synchronized void closeClient() {
		setConnect(false);
		cancelLoginTimer();
		if (currentSocket != null) {
			isClosingClient = true;
			try {
				mLogger.info("Now Trying to close Client");
					if (out != null) {
						out = null;
						mLogger.info("close OutputStream:out ");
					}
					if (mClientInputThread != null) {
						mLogger.info("interrupt  mClientInputThread");
						mClientInputThread = null;
					}
					mLogger.info("try Client closed");
					currentSocket.close();
					
				currentSocket = null;
				isClosingClient = false;
				mLogger.info("Client closed");
			} catch (IOException e) {
				e.printStackTrace();
				mLogger.error("Client close error, reason is ", e);
			}
		}
	}
	
	/**
	 * Takes the first free pooled socket, marks the previous currentSocket for closing and, after
	 * connecting, closes marked entries on a background thread. currentSocket becomes the pooled
	 * socket even when connecting then throws; the result stays false in that case and when no
	 * entry is free.
	 */
	private synchronized boolean connectPooledSocket(int serverType){
		boolean result = false;
		setConnect(false);
		setSocketToBeClosed(currentSocket);
		currentSocket = getFreeSocket();
		if(currentSocket != null){
			setSocketInUse(currentSocket);
			try {
//				 设置过期时间 请求连接服务器
				InetAddress address = InetAddress.getByName(hostIpAddr);
				InetSocketAddress socketAddress =  new InetSocketAddress(
						address.getHostAddress(), hostPort);
				currentSocket.connect(socketAddress, 5 * 1000);
				if (currentSocket.isConnected()) {
					mLogger.info("Connect to host {}, port {}", hostIpAddr, hostPort);
					setConnect(true);
						out = currentSocket.getOutputStream();
						
						mClientInputThread = new ClientInputThread(this, currentSocket);
						mClientInputThread.setReceiverDataListener(this);
						mClientInputThread.clearBuffer();
						if (mClientBridge != null) {
							mClientBridge.LinkSuccessfully(hostIpAddr);
						}
				}
				closeUnusedSocket();
				result = true;
			} catch (ConnectException e) {
				mLogger.error("Connect Exception", e);
			} catch (SocketException e) {
				mLogger.error("Soecket Exception", e);
			} catch (IOException e) {
				mLogger.error("Connect failure", e);
			}
		}
		
	
	return result;
	
	}
	
	public synchronized boolean connect(int serverType) {
		boolean result = true;
		// A login connects a new socket before touching currentSocket, so if connecting throws,
		// the earlier socket stays current and the result is false.
		if(serverType == Constants.BinTranInfo.LONET_CMD_LOGIN){
			try {
				final Socket innerNetSocket = new Socket();
//				 设置过期时间 请求连接服务器
				InetAddress address = InetAddress.getByName(hostIpAddr);
				InetSocketAddress socketAddress =  new InetSocketAddress(
						address.getHostAddress(), hostPort);
				// Waits at most five seconds; a timeout throws SocketTimeoutException, which is
				// not a SocketException and so reaches the last catch.
				innerNetSocket.connect(socketAddress, 5 * 1000);
				
				// connect returns normally only once connected, so this branch runs whenever no
				// exception was thrown.
				if (innerNetSocket.isConnected()) {
					mLogger.info("Connect to host {}, port {}", hostIpAddr, hostPort);
					setConnect(true);
					out = innerNetSocket.getOutputStream();
					
					mClientInputThread = new ClientInputThread(this, innerNetSocket);
					mClientInputThread.setReceiverDataListener(this);
					mClientInputThread.clearBuffer();
					
					if (mClientBridge != null) {
						mClientBridge.LinkSuccessfully(hostIpAddr);
					}
				}
				
				// swap in the new socket here, under the lock closeClient takes, and close the
				// previous one off the calling thread
				final Socket oldSocket = currentSocket;
				currentSocket = innerNetSocket;
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							if(oldSocket != null){
								oldSocket.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
			} catch (ConnectException e) {
				mLogger.error("Connect Exception", e);
				result = false;
			} catch (SocketException e) {
				mLogger.error("Soecket Exception", e);
				result = false;
			} catch (IOException e) {
				mLogger.error("Connect failure", e);
				result = false;
			}
		}else{
		// Other server types close the current connection first; closeClient is synchronized on
		// the same object, and Java monitors are reentrant, so this call does not block.
		try {
			if (currentSocket != null) {
				mLogger.debug("Socket isn't null, will close client first");
				closeClient();
			}
			currentSocket = new Socket();
//			 设置过期时间 请求连接服务器
			InetAddress address = InetAddress.getByName(hostIpAddr);
			InetSocketAddress socketAddress =  new InetSocketAddress(
					address.getHostAddress(), hostPort);
			currentSocket.connect(socketAddress, 5 * 1000);
			if (currentSocket.isConnected()) {
				mLogger.info("Connect to host {}, port {}", hostIpAddr, hostPort);
				setConnect(true);
					out = currentSocket.getOutputStream();
					
					mClientInputThread = new ClientInputThread(this, currentSocket);
					mClientInputThread.setReceiverDataListener(this);
					mClientInputThread.clearBuffer();
					if (mClientBridge != null) {
						mClientBridge.LinkSuccessfully(hostIpAddr);
					}
			}
		} catch (ConnectException e) {
			mLogger.error("Connect Exception", e);
			result = false;
		} catch (SocketException e) {
			mLogger.error("Soecket Exception", e);
			result = false;
		} catch (IOException e) {
			mLogger.error("Connect failure", e);
			// Example: a five-second timeout while connecting lands here, and closeClient then
			// closes and drops the new socket; the other two catches leave currentSocket set.
			closeClient();
			result = false;
		}
		}
		
		return result;
	}
	
	public void connectAndLoginToServer(User user, final int serverType){
		// Both fields are set on the calling thread before start, and Thread.start makes them
		// visible to the login thread.
		mLoginBean = new Struct_Login(user.getUserName(), user.getPassWord());	
		this.currentUser = user;
		Thread LoginThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocks until setClientBridgeListener has run, because every outcome below
				// reports through mClientBridge.
				waitForBridge();
				String ipAddress = null;
				try {
					mLogger.debug("Trying to NSlookup host {}", currentUser.getLoginHost());
					InetAddress address = InetAddress.getByName(currentUser.getLoginHost());
					// The host is resolved once here; connect's getByName then only parses the
					// literal address stored by setIp$Port.
					ipAddress = address.getHostAddress();
				} catch (UnknownHostException e) {
					e.printStackTrace();
					mLogger.error("Unknown Host for {}, will send LOGIN_DOMAINNAME_ERROR and return", currentUser.getLoginHost());
					mClientBridge.loginErrorOccured(Constants.ClientLoginErrorCode.LOGIN_DOMAINNAME_ERROR);
					return;
				} 
				setIp$Port(ipAddress, currentUser.getPort());
				boolean isConnected = connect(serverType);   
				// Only a connected socket gets the login bytes; otherwise the bridge hears of a
				// connection failure and no timer is started.
				if(isConnected){
					loginToServer(serverType);
				}else{
					mClientBridge.loginErrorOccured(Constants.ClientLoginErrorCode.LOGIN_CONNECT_FAIL_ERROR);
				}
			}
		}, "LoginThread");
		LoginThread.start();
	}
	
	public boolean isLogined() {
		return isLogined;
	}
	
	public void setLogined(boolean isLogined) {
		this.isLogined = isLogined;
		mLogger.debug("setLogind = {}", isLogined);
	}

	public void loginToServer(int serverType){
		// report a login timeout if no login arrived within a minute; the timer is set before the
		// login goes out, so that its answer finds it
		synchronized (loginTimerLock) {
			// cancelLoginTimer takes loginTimerLock again, which is allowed because the lock is
			// reentrant.
			cancelLoginTimer();
			loginTimer = new Timer();
			loginTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Checked only when the minute runs out; isLogined changes only through
					// setLogined.
					if(!isClosingClient){
						if(!isLogined){
							mClientBridge.loginErrorOccured(Constants.ClientLoginErrorCode.LOGIN_TIME_OUT_ERROR);
						}
					}
				}
			}, 60*1000);
		}
		// The send result is ignored; if it fails, the timer still reports a timeout after 60
		// seconds unless closeClient, a login answer or a new login cancels it first.
		sendBeforeLoginCMD(serverType, mLoginBean.getStruct_Login_bytes());
	}

	private void cancelLoginTimer() {
		synchronized (loginTimerLock) {
			if (loginTimer != null) {
				loginTimer.cancel();
				loginTimer = null;
			}
		}
	}

	@Override
	public void heartBeatComing() {
		// Passes heartbeats from the reader thread straight to the bridge without changing any
		// state here.
		mClientBridge.heartBeatComming();
	}
}

/*
 * Discovers devices on the local network by sending an M-SEARCH datagram and collecting ssdp:alive
 * replies. start opens a MulticastSocket on a background thread and sends one discover. A Handler
 * then reposts sendSSDPagain every 2.5 s until searchCount passes MAX_SEARCH_COUNT. Replies are
 * parsed for LOCATION, USERPORT and USN lines, reported through SsdpInterface, and kept once per
 * UUID in validHCList. Ten seconds without any datagram trips the socket timeout, which reports
 * the timeout and calls stop.
 */
package com.lo.client;

import android.os.Handler;

import com.lo.app.AppConfig;
import com.lo.util.LOlogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;

public class LeadonSSDPClient {

	// SSDP Discover String
	public static final String SSDP_DISCOVER = "M-SEARCH * HTTP/1.1 \r\n"
			+ "HOST: " + LeadonSSDPClient.DEFAULT_MSEARCH_IP + ":"
			+ LeadonSSDPClient.DEFAULT_MSEARCH_PORT
			+ "\r\n" + "MAN: \"ssdp:discover\"\r\n" + "MX: 5 \r\n"
			+ "ST: c4:director\r\n";
	public static final String NEWLINE = "\r\n";
	/**
	 * Both the group address and this port are compile-time constants, so SSDP_DISCOVER can use
	 * them above their declarations. Its HOST line always names these defaults, even when
	 * AppConfig sends the datagram elsewhere.
	 */
	public static final int DEFAULT_MSEARCH_PORT = 1800;
	public static final String DEFAULT_MSEARCH_IP = "239.255.255.251";
	/**
	 * DatagramPacket cuts longer replies to this size, so later header lines can be lost.
	 */
	public static final int DEFAULT_DATAGRAM_SIZE = 256;
	public static final String SSDP_NTS_ALIVE = "ssdp:alive";

	private static final LOlogger mLogger = new LOlogger(
			LeadonSSDPClient.class);

	private InetAddress SSDP_ADDR;
	private MulticastSocket ssdpListenerSocket;
	private Thread ssdpClientThread;

	/**
	 * Receive timeout: a 10 s gap between datagrams ends the search.
	 */
	private static int SOCKET_TIME_OUT = 10000;
	/**
	 * Counts discover datagrams sent since the last start, which resets it.
	 */
	private int searchCount = 0; // Search Count

	/*MAX_SEARCH_COUNT can also be considered as a timeout period, since MX Time is Fixed*/
	private int MAX_SEARCH_COUNT = 3; 
	/**
	 * Holds one entry per UUID, compared ignoring case; the first address and port seen are kept.
	 */
	private List<ValidHomeCtrl> validHCList = new LinkedList<ValidHomeCtrl>();

	/**
	 * Created on the constructing thread, whose Looper runs sendSSDPagain; Handler() with no
	 * arguments requires that thread to have a Looper.
	 */
	private Handler handler = new Handler();

	/**
	 * Each run sends on a new thread, so the socket send never runs on the Handler's thread, then
	 * reschedules itself 2.5 s later. sendDiscover cancels the chain once searchCount exceeds
	 * MAX_SEARCH_COUNT or when discovery is not running.
	 */
	Runnable sendSSDPagain = new Runnable() {

		@Override
		public void run() {
			Thread mDiscoverThread = new Thread(new Runnable() {

				@Override
				public void run() {
					sendDiscover();
				}
			});
			mDiscoverThread.start();
			handler.postDelayed(sendSSDPagain, 2500);

		}
	};

	/**
	 * Both callbacks run on SsdpClientThread, not on the thread that called start.
	 */
	public interface SsdpInterface {
		/* Do something when a HC is found */
		void findHomeControl(String uuid, String host, String port);

		/* Search Time Out. Prompt user check router settings or reboot router */
		void searchTimeOut();
	}

	/* valid home control class */
	public class ValidHomeCtrl {
		private String UUID;
		private String ipAddrString;
		private String port;

		public ValidHomeCtrl(String uuid, String ipAddrString, String port) {
			this.setUUID(uuid);
			this.setIpAddrString(ipAddrString);
			this.setPort(port);
		}

		public String getUUID() {
			return UUID;
		}

		public void setUUID(String uuid) {
			this.UUID = uuid;
		}

		public String getIpAddrString() {
			return ipAddrString;
		}

		public void setIpAddrString(String ipAddrString) {
			this.ipAddrString = ipAddrString;
		}

		public String getPort() {
			return port;
		}

		public void setPort(String port) {
			this.port = port;
		}
	}

	// Find out a valid HC by UUID
	public ValidHomeCtrl getHCbyUUID(String uuid) {
		// Linear scan that returns null when no entry matches.
		ValidHomeCtrl hc = null;
		for (ValidHomeCtrl t : this.validHCList) {
			if (t.getUUID().equalsIgnoreCase(uuid)) {
				hc = t;
				break;
			}
		}
		return hc;
	}

	// Add HC that is NOT in the System
	public void addHC2List(String uuid, String ipaddr, String port) {
		// Duplicate UUIDs are ignored, so a device seen again at a new address keeps its first
		// entry.
		ValidHomeCtrl hc = getHCbyUUID(uuid);
		if (hc == null) {
			hc = new ValidHomeCtrl(uuid, ipaddr, port);
			validHCList.add(hc);
			mLogger.debug("add {} to host", hc.getUUID());
		}
	}
	
	public void clearValidHCList() {		
		// Clears only while discovery is stopped; a call during a search does nothing.
		if (!isRunning()) {			
			validHCList.clear();
		}
	}
	
	private SsdpInterface mSsdpInterface;

	public LeadonSSDPClient(SsdpInterface inf) {
		this.mSsdpInterface = inf;
	}

	/**
	 * Set true by the client thread once the socket is ready, and false by stop or a failure; it
	 * gates sendDiscover and clearValidHCList.
	 */
	private boolean running = false;

	/*
	 * Initial should time out message be shown.
	 */
	public final void start(final boolean needShowTimeOut) {
		// A new thread object is built on every call, but it is started only when no search is
		// running.
		ssdpClientThread = new Thread(new Runnable() {
			public void run() {
				mLogger.info("Starting Leadon SSDP Client");
				try {					
					// The setting may point discovery at one host instead of the group: its
					// answer comes back to the port asked from, and no group is joined.
					SSDP_ADDR = InetAddress.getByName(AppConfig.getAppConfig().getSsdpHost());
					// Port 0 lets the system pick any free local port for the single-host case.
					ssdpListenerSocket = new MulticastSocket(SSDP_ADDR.isMulticastAddress() ? DEFAULT_MSEARCH_PORT : 0);
					if (SSDP_ADDR.isMulticastAddress()) {
						ssdpListenerSocket.joinGroup(SSDP_ADDR);
					}
					ssdpListenerSocket.setSoTimeout(SOCKET_TIME_OUT);
					mLogger.info("SSDP Client is running...");
					running = true;
					// Resetting here lets each start send its full round of discovers.
					searchCount = 0;
					// Keep sending SSDP Discover Message
					sendDiscover();
					// The send above makes searchCount 1, and the Handler chain stops once a later
					// send raises it to 4.
					handler.postDelayed(sendSSDPagain, 2500);
					while (running) {
						byte[] buf = new byte[DEFAULT_DATAGRAM_SIZE];
						DatagramPacket datagramReceived = new DatagramPacket(
								buf, buf.length);
						// Blocks up to SOCKET_TIME_OUT. running is checked only after each receive
						// returns.
						ssdpListenerSocket.receive(datagramReceived);
						parseMessage(datagramReceived);
					}
				} catch (UnknownHostException e) {
					running = false;
					e.printStackTrace();
					mLogger.warn("Unknown Host Exception");
				} catch (IOException e) {
					//search time out, stop ssdp client
					running = false;					
					// Any IOException is handled as a search timeout, including the receive
					// timeout or a failure while opening the socket.
					mLogger.info("SSDP Search time out!");
					// The timeout callback fires only when start asked for it; stop runs either
					// way.
					if (needShowTimeOut) {
						if (mSsdpInterface != null) {							
							mSsdpInterface.searchTimeOut();
						}
					} 
					stop();
				}
			}
		}, "SsdpClientThread");
		if (!this.isRunning()) {
			ssdpClientThread.start();
		} else {
			mLogger.warn("Leadon SSDP Client: Already running!");
		}
	}

	/* Should send M-SEARCH regularly to communicate Home Control */
	private void sendDiscover() {
		
		if (!isRunning()) {
			handler.removeCallbacks(sendSSDPagain);			
			mLogger.warn("SSDP CLient not running, return");
		} else {
			byte[] data = SSDP_DISCOVER.getBytes();
			DatagramPacket discover = new DatagramPacket(data, data.length,
					SSDP_ADDR, AppConfig.getAppConfig().getSsdpPort());
			try {
				ssdpListenerSocket.send(discover);
				mLogger.info("send discover " + discover);
			} catch (IOException e) {
				mLogger.warn("Sending Discover Error");
				e.printStackTrace();
			}
			searchCount++;
			if (searchCount > MAX_SEARCH_COUNT) {	
				handler.removeCallbacks(sendSSDPagain);
			}
		}
	}

	public final void stop() {
		if (isRunning()) {
			// The receive loop sees running as false only after its current receive returns or
			// times out.
			ssdpClientThread.interrupt();
			handler.removeCallbacks(sendSSDPagain);
			running = false;
		} else {
			mLogger.warn("Leadon SSDP Client: Already stopped!");
		}
	}

	public final boolean isRunning() {
		return running;
	}

	/* parse SSDP Message */
	private void parseMessage(DatagramPacket msg) {
		// Decodes the whole 256-byte array, including unused trailing bytes, with the platform
		// default charset.
		String messsageSSDPRecieved = new String(msg.getData());
		// only ssdp alive messages are handled

		if (messsageSSDPRecieved.contains(SSDP_NTS_ALIVE)) {
			parseAliveMessage(messsageSSDPRecieved);
		}
	}

	/* Parse SSDP message */
	private void parseAliveMessage(String aliveMessage) {
		String host = null;
		String port = null;
		String uuid = null;
		
		try {
			// Lines are matched by substring, and the else-if order means a line containing
			// LOCATION is never read as USERPORT or USN.
			String msgsStrings[] = aliveMessage.split(NEWLINE);
			for (String string : msgsStrings) {
				if (string.contains("LOCATION")) {
					// The value is the text between the first and second colon with spaces
					// removed; for example, "USERPORT: 8750" gives "8750".
					host = string.split(":")[1].replace(" ", "");
				} else if (string.contains("USERPORT")) {
					port = string.split(":")[1].replace(" ", "");
				} else if (string.contains("USN")) {
					uuid = string.split(":")[1].replace(" ", "");
				}
			}
			// A missing header leaves its variable null, so isEmpty throws and the message is
			// dropped in the catch below.
			if (!(host.isEmpty()) && (!(port.isEmpty())) && (!uuid.isEmpty())) {
				// drop the first 6 characters of the USN value
				String realUUID = uuid.substring(6);
				// findHomeControl fires for every alive message, repeats included, while the list
				// keeps only the first entry.
				if (mSsdpInterface != null) {
					mSsdpInterface.findHomeControl(realUUID, host, port);
					mLogger.info(
							"SSDP alive message recieved. LOCATION is {}, port is {}, usn is {}",
							host, port, realUUID);
				}
				// If this is a valid HC in the system, just ignore it.
				addHC2List(realUUID, host, port);
			}
		} catch (Exception e) {
			e.printStackTrace();			
			mLogger.error("Catch String NullPointerException");
		}
	}
}

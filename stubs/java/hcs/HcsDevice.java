/*
 * Stand-in for the home control server: one device of the home it serves, with the state the
 * server keeps for it. command() applies a 0x9103 command the way that kind of device reacts;
 * getParms() gives the state parameters of its 0x8109 reply in the layout the app's pages read.
 */
package hcs;

import com.lo.util.NetDataTypeTransform;

class HcsDevice {

	static final int ONLINE = 1;

	/**
	 * The play and volume fields of the music player's "name;artist;play;volume" state, as
	 * BgMusicActivity reads them: 110 while it does not play (the page offers play), the volume
	 * -1 while muted (the page offers unmute).
	 */
	static final String MUSIC_PLAYING = "1";
	static final String MUSIC_PAUSED = "110";
	static final String MUSIC_MUTED = "-1";

	static final String[][] SONGS = { { "月亮代表我的心", "邓丽君" }, { "童年", "罗大佑" },
			{ "后来", "刘若英" } };

	/** Valve states: 1 and 2 read as open, 3 and 4 as closed. */
	static final int VALVE_OPEN = 1;
	static final int VALVE_CLOSED = 3;

	/** Parameter 3 of the central alarm while it is going off. */
	static final int ALARMING = 0x55;

	/** Watts a plug's load draws while the plug is on. */
	static final int PLUG_LOAD = 60;

	final int id;
	final int type;
	final String name;

	/**
	 * On/off for lights, plugs, the TV and the air conditioner, the level for a dimmer or light
	 * sensor, 1 open / 0 closed for curtains, the valve state, armed for the central alarm,
	 * 1 closed for the door of a door lock, and whether a detector has gone off.
	 */
	private int power;
	private int lock = 1;
	private boolean alarming;
	// plug: watts now, energy today and in total (Wh)
	private int watts;
	private int energy = 1250;
	private int totalEnergy = 35800;
	// humiture sensor, in tenths
	private int temperature = 235;
	private int humidity = 653;
	// music player
	private int song;
	private boolean playing;
	private boolean muted;
	private int volume = 8;
	// TV: last remote key
	private int key;
	// air conditioner: mode, wind speed and temperature of its last IR command
	private int mode = 100;
	private int wind = 9000;
	private int setTemperature = 25;

	HcsDevice(int id, int type, String name) {
		this.id = id;
		this.type = type;
		this.name = name;
		switch (type) {
		case 57:
			power = 4;
			break;
		case 72:
			power = 1;
			break;
		case 74:
		case 75:
			power = VALVE_OPEN;
			break;
		case 76:
		case 83:
			power = 1;
			break;
		}
	}

	/**
	 * Applies a command: nparms bytes of parm, which for the on/off style commands are
	 * DevParm's cmdtype, value, channel, and for the remote (IR) commands of the TV and the air
	 * conditioner IRCommand's type, value and code bytes.
	 *
	 * @return whether the device took the command
	 */
	synchronized boolean command(int nparms, byte[] parm) {
		if (nparms < 2) {
			return false;
		}
		int value = parm[1] & 0xFF;
		switch (type) {
		case 61:
		case 62:
		case 77:
		case 78:
		case 79:
		case 101:
		case 102:
		case 103:
			power = value;
			return true;
		case 93:
			power = value != 0 ? 1 : 0;
			watts = power == 1 ? PLUG_LOAD : 0;
			return true;
		case 32:
		case 36:
			// 1 opens, 2 closes, 0 stops where it is
			if (value == 1) {
				power = 1;
			} else if (value == 2) {
				power = 0;
			}
			return true;
		case 72:
			// 0 locks, 1 unlocks
			lock = value == 0 ? 1 : 0;
			return true;
		case 73:
			// 1 (or 14 from a scene) arms, 0 disarms and ends an alarm
			power = value != 0 ? 1 : 0;
			if (power == 0) {
				alarming = false;
			}
			return true;
		case 74:
		case 75:
			if (value == 1) {
				power = VALVE_OPEN;
			} else if (value == 2) {
				power = VALVE_CLOSED;
			}
			return true;
		case 9:
			musicCommand(value);
			return true;
		case 13:
			if (nparms >= 4) {
				key = NetDataTypeTransform.bytesToChar(parm, 2);
				if (key == 0x14) {
					power = power == 0 ? 1 : 0;
				}
			} else {
				power = value != 0 ? 1 : 0;
			}
			return true;
		case 53:
			if (nparms >= 8) {
				mode = NetDataTypeTransform.bytesToChar(parm, 2);
				wind = NetDataTypeTransform.bytesToChar(parm, 4);
				setTemperature = NetDataTypeTransform.bytesToChar(parm, 6);
				// mode 0 is the off command
				power = mode != 0 ? 1 : 0;
			} else {
				power = value != 0 ? 1 : 0;
			}
			return true;
		default:
			return false;
		}
	}

	private void musicCommand(int cmd) {
		switch (cmd) {
		case 1:
			playing = true;
			break;
		case 2:
			playing = false;
			break;
		case 3:
			song = (song + SONGS.length - 1) % SONGS.length;
			break;
		case 4:
			song = (song + 1) % SONGS.length;
			break;
		case 5:
			volume = Math.max(0, volume - 1);
			break;
		case 6:
			volume = Math.min(15, volume + 1);
			break;
		case 7:
			muted = true;
			break;
		case 8:
			muted = false;
			break;
		}
	}

	/**
	 * A detector going off while this central alarm is armed sets it alarming.
	 *
	 * @return whether it started alarming
	 */
	synchronized boolean detectorWentOff() {
		if (type == 73 && power == 1 && !alarming) {
			alarming = true;
			return true;
		}
		return false;
	}

	/**
	 * Wh a plug drew from one time to another (ms), had its present load been drawn all along:
	 * none after now, none for other devices.
	 */
	synchronized int energy(long from, long to, long now) {
		if (type != 93 || from >= now) {
			return 0;
		}
		return (int) (watts * (Math.min(to, now) - from) / 3600000L);
	}

	/**
	 * Whether this is a detector that has gone off.
	 */
	synchronized boolean hasGoneOff() {
		switch (type) {
		case 77:
		case 78:
		case 79:
		case 101:
		case 102:
		case 103:
			return power != 0;
		default:
			return false;
		}
	}

	/**
	 * The state parameters of the 0x8109 reply.
	 */
	synchronized byte[] getParms() {
		switch (type) {
		case 93: {
			// four ints: state, power, energy, total energy
			byte[] parms = new byte[16];
			System.arraycopy(NetDataTypeTransform.intToBytes(power), 0, parms, 0, 4);
			System.arraycopy(NetDataTypeTransform.intToBytes(watts), 0, parms, 4, 4);
			System.arraycopy(NetDataTypeTransform.intToBytes(energy), 0, parms, 8, 4);
			System.arraycopy(NetDataTypeTransform.intToBytes(totalEnergy), 0, parms, 12, 4);
			return parms;
		}
		case 55:
			// online, temperature integer and tenths, humidity integer and tenths
			return new byte[] { ONLINE, (byte) (temperature / 10), (byte) (temperature % 10),
					(byte) (humidity / 10), (byte) (humidity % 10) };
		case 72:
			// door (non-zero closed), lock (non-zero locked)
			return new byte[] { (byte) power, (byte) lock };
		case 73:
			// armed, online, armed, 0x55 while alarming
			return new byte[] { (byte) power, ONLINE, (byte) power,
					(byte) (alarming ? ALARMING : 0) };
		case 9:
			return NetDataTypeTransform.stringToBytes(SONGS[song][0] + ";" + SONGS[song][1] + ";"
					+ (playing ? MUSIC_PLAYING : MUSIC_PAUSED) + ";"
					+ (muted ? MUSIC_MUTED : String.valueOf(volume)));
		case 13:
			return new byte[] { (byte) power, ONLINE, (byte) (key >> 8), (byte) key };
		case 53:
			return new byte[] { (byte) power, ONLINE, (byte) (mode >> 8), (byte) mode,
					(byte) (wind >> 8), (byte) wind, (byte) (setTemperature >> 8),
					(byte) setTemperature };
		default:
			// lights, curtains, valves, sensors, detectors, IR converters, cameras: state, online
			return new byte[] { (byte) power, ONLINE };
		}
	}
}

/*
 * Stand-in for the home control server: one device of the home it serves, with the state the
 * server keeps for it. load() takes what the home file holds for it (a sensor's reading, a
 * plug's load, counters and hourly record, a player's songs); command() applies a 0x9103 command
 * the way that kind of device reacts; getParms() gives the state parameters of its 0x8109 reply
 * in the layout the app's pages read.
 */
package hcs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lo.util.NetDataTypeTransform;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one device's state in fields chosen by its type code. The constructor seeds defaults for a
 * few types, load overlays what devices.db holds, command changes the fields and getParms reads
 * them back. A plug's energy is counted lazily: count adds the present watts over the time since
 * the last count, split at hour boundaries, and command, hours and getParms all call it first, so
 * a new wattage counts only from the command that set it. command, hours, getParms and the alarm
 * methods are synchronized, as they run on connection threads.
 */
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

	/** Valve states: 1 and 2 read as open, 3 and 4 as closed. */
	static final int VALVE_OPEN = 1;
	static final int VALVE_CLOSED = 3;

	/** Parameter 3 of the central alarm while it is going off. */
	static final int ALARMING = 0x55;

	/** The command value of the device manager's test of a light: the light goes on. */
	static final int LIGHT_TEST = 7;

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
	// plug: the watts its load draws while on, watts now, energy today and in total (Wh), its
	// record of Wh drawn in each hour by day (yyyy-MM-dd), and since when and on which day it
	// has been counted
	private int load;
	private int watts;
	private double energy;
	private double totalEnergy;
	private final Map<String, double[]> hours = new HashMap<String, double[]>();
	private long since = System.currentTimeMillis();
	private String today = String.format("%tF", since);
	// humiture sensor, in tenths
	private int temperature;
	private int humidity;
	// music player: its songs (name, artist)
	private final List<String[]> songs = new ArrayList<String[]>();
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
	 * Takes what the home file holds for the device: from device_properties a humiture sensor's
	 * temperature and humidity, a light sensor's level, a plug's load (W) and energy today and in
	 * total (Wh); a plug's earlier record from plug_hours (day, hour, Wh), a player's songs from
	 * songs, in their order.
	 */
	void load(SQLiteDatabase db) {
		String[] args = { String.valueOf(id) };
		Cursor cursor = db.rawQuery("select prope_key, prope_value from device_properties"
				+ " where deviceid = ?", args);
		try {
			while (cursor.moveToNext()) {
				String value = cursor.getString(1);
				switch (cursor.getString(0)) {
				case "temperature":
					temperature = (int) Math.round(Double.parseDouble(value) * 10);
					break;
				case "humidity":
					humidity = (int) Math.round(Double.parseDouble(value) * 10);
					break;
				case "level":
					power = Integer.parseInt(value);
					break;
				case "load":
					load = Integer.parseInt(value);
					break;
				case "energy_today":
					energy = Double.parseDouble(value);
					break;
				case "energy_total":
					totalEnergy = Double.parseDouble(value);
					break;
				}
			}
		} finally {
			cursor.close();
		}
		cursor = rows(db, "plug_hours", "select day, hour, wh from plug_hours where device_id = ?",
				args);
		try {
			while (cursor.moveToNext()) {
				record(cursor.getString(0))[cursor.getInt(1)] += cursor.getDouble(2);
			}
		} finally {
			cursor.close();
		}
		cursor = rows(db, "songs", "select name, artist from songs where device_id = ? order by rowid",
				args);
		try {
			while (cursor.moveToNext()) {
				songs.add(new String[] { cursor.getString(0), cursor.getString(1) });
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * The rows of a query on one of the stand-in's own tables; none where the home file leaves
	 * the table out.
	 */
	static Cursor rows(SQLiteDatabase db, String table, String sql, String[] args) {
		Cursor found = db.rawQuery("select 1 from sqlite_master where type = 'table' and name = ?",
				new String[] { table });
		try {
			if (!found.moveToFirst()) {
				return db.rawQuery("select 0 where 0", null);
			}
		} finally {
			found.close();
		}
		return db.rawQuery(sql, args);
	}

	private double[] record(String day) {
		double[] record = hours.get(day);
		if (record == null) {
			record = new double[24];
			hours.put(day, record);
		}
		return record;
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
			power = value == LIGHT_TEST ? 1 : value;
			return true;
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
			count(System.currentTimeMillis());
			power = value != 0 ? 1 : 0;
			watts = power == 1 ? load : 0;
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
		case 83:
			// the IR converter sends on what it is given; its state stays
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
			song = Math.floorMod(song - 1, Math.max(1, songs.size()));
			break;
		case 4:
			song = Math.floorMod(song + 1, Math.max(1, songs.size()));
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
	 * Counts what the device drew at its present watts from when it was last counted to now (ms):
	 * into its record, hour by hour, and its counters; energy today starts from 0 on a new day.
	 */
	private void count(long now) {
		Calendar hour = Calendar.getInstance();
		while (since < now) {
			hour.setTimeInMillis(since);
			String day = String.format("%tF", hour);
			int index = hour.get(Calendar.HOUR_OF_DAY);
			hour.set(Calendar.MINUTE, 0);
			hour.set(Calendar.SECOND, 0);
			hour.set(Calendar.MILLISECOND, 0);
			hour.add(Calendar.HOUR_OF_DAY, 1);
			long to = Math.min(now, hour.getTimeInMillis());
			double wattHours = watts * (to - since) / 3600000.0;
			if (!day.equals(today)) {
				today = day;
				energy = 0;
			}
			if (wattHours > 0) {
				record(day)[index] += wattHours;
			}
			energy += wattHours;
			totalEnergy += wattHours;
			since = to;
		}
	}

	/**
	 * The Wh the device's record holds for each hour of a day (yyyy-MM-dd), counted up to now:
	 * 0 for hours it has no record of.
	 */
	synchronized double[] hours(String day) {
		count(System.currentTimeMillis());
		double[] record = hours.get(day);
		return record == null ? new double[24] : record.clone();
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
			count(System.currentTimeMillis());
			byte[] parms = new byte[16];
			System.arraycopy(NetDataTypeTransform.intToBytes(power), 0, parms, 0, 4);
			System.arraycopy(NetDataTypeTransform.intToBytes(watts), 0, parms, 4, 4);
			System.arraycopy(NetDataTypeTransform.intToBytes((int) energy), 0, parms, 8, 4);
			System.arraycopy(NetDataTypeTransform.intToBytes((int) totalEnergy), 0, parms, 12, 4);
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
		case 9: {
			String[] current = songs.isEmpty() ? new String[] { "", "" } : songs.get(song);
			return NetDataTypeTransform.stringToBytes(current[0] + ";" + current[1] + ";"
					+ (playing ? MUSIC_PLAYING : MUSIC_PAUSED) + ";"
					+ (muted ? MUSIC_MUTED : String.valueOf(volume)));
		}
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

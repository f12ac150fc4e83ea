/*
 * Adds no fields or behaviour; uses AbstractDevice's state and power commands unchanged.
 */
package com.lo.devices;

public class DevBGMusicPlayer extends AbstractDevice {
	private static final long serialVersionUID = 4214402866937076823L;
}

/*
 * Adds nothing to AbstractDevice itself; DevSwitchLight extends it to add power toggling.
 */
package com.lo.devices;

public class DeviceLight extends AbstractDevice {
	
	private static final long serialVersionUID = 1L;
}

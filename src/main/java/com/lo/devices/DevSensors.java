/*
 * Abstract subclass whose only addition is an empty SendCommand override, matching the base.
 */
package com.lo.devices;

public abstract class DevSensors extends AbstractDevice {
	private static final long serialVersionUID = 1L;

	@Override
	public void SendCommand() {
		
	}
}

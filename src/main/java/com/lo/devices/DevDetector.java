/*
 * Overrides SendCommand with an empty body, so it behaves just like AbstractDevice.
 */
package com.lo.devices;

public class DevDetector extends AbstractDevice {
	private static final long serialVersionUID = 1L;

	@Override
	public void SendCommand() {
		
	}
}

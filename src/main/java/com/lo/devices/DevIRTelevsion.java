/*
 * Adds no fields or behaviour beyond what AbstractDevice already provides to every device.
 */
package com.lo.devices;

public class DevIRTelevsion extends AbstractDevice {
	private static final long serialVersionUID = -4012403677080791900L;
}

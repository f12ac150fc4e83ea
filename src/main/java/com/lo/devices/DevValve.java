/*
 * Adds no fields or behaviour; all state and commands come from AbstractDevice.
 */
package com.lo.devices;

public class DevValve extends AbstractDevice {
	private static final long serialVersionUID = 3195742411819455717L;
}

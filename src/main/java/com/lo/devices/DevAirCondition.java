/*
 * Adds no fields or behaviour; relies entirely on AbstractDevice's state and commands.
 */
package com.lo.devices;

public class DevAirCondition extends AbstractDevice {
	private static final long serialVersionUID = -127506855989106764L;
}

/*
 * A marker subclass of AbstractDevice whose only member is its serial version UID.
 */
package com.lo.devices;

/**
 * Door lock (type 72). Adds no behaviour: state and open/close commands come from AbstractDevice.
 */
public class DevDoorLock extends AbstractDevice {
	private static final long serialVersionUID = -2954081765130279416L;
}

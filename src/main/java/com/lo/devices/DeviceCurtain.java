/*
 * Adds no state or behaviour; the Serializable clause repeats what AbstractDevice already
 * implements.
 */
package com.lo.devices;

import java.io.Serializable;

public class DeviceCurtain extends AbstractDevice implements Serializable{

	private static final long serialVersionUID = 3989768255330766023L;
}

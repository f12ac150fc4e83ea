/*
 * Callback contract with a single method that takes one TranObject.
 */
package com.lo.client;

import com.lo.entity.TranObject;

public interface MessageListener {

	public void Message(TranObject fromServerModel);
}

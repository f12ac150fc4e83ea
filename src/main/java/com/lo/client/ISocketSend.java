/*
 * Callback pair reporting whether a sent command succeeded or failed.
 */
package com.lo.client;

public interface ISocketSend {

	public void sendSuccess();

	public void sendFailure();

}

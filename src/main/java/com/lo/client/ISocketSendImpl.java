/*
 * Success is only logged at debug level, while failure passes a fixed notice to Utils.showInfo
 * with the application context.
 */
package com.lo.client;

import com.lo.app.LeadonApplication;
import com.lo.util.LOlogger;
import com.lo.util.Utils;

public class ISocketSendImpl implements ISocketSend {
	private static final LOlogger mLogger = new LOlogger(
			ISocketSendImpl.class);

	@Override
	public void sendSuccess() {
		mLogger.debug("Send CMD Successfully");
	}

	@Override
	public void sendFailure() {
		Utils.showInfo(LeadonApplication.getLeadonContext(), "操作失败");
	}
}

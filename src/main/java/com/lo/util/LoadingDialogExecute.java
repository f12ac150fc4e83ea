/*
 * Pairs a task to run with a handler for Android Message objects.
 */
package com.lo.util;

import android.os.Message;

public interface LoadingDialogExecute {
	
	public void execute();
	public void handleMessage(Message msg);
	
}

/*
 * Receives what ClientInputThread decodes: TranObject packets and video pieces, pushed
 * MessageStruct messages and heartbeat notices, all on the reader thread.
 */
package com.lo.client;

import com.lo.entity.TranObject;
import com.lo.messages.MessageStruct;

/*
 *  you have to implements the interface
 *  means socket receiver data 
 */
public abstract interface ReceiverDataInterface {
	public abstract void receiveData(TranObject fromServerModel);
	
	public abstract void receiveMsg$Info(MessageStruct msg$info);
	
	public abstract void heartBeatComing();
}

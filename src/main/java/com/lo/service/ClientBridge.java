/*
 * Callback contract through which the socket client reports received objects, heartbeat replies,
 * login errors, controller messages, link success and socket loss.
 */
package com.lo.service;

import com.lo.entity.TranObject;
import com.lo.messages.MessageStruct;

public interface ClientBridge {
    public void Message(TranObject msg);

    public void heartBeatComming();

    public void loginErrorOccured(int code);

    public void clientHCMessageComes(MessageStruct msg);

    public void LinkSuccessfully(String ip);

    public void SocketDisconnected();
}

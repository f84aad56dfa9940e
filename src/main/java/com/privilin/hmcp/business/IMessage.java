package com.privilin.hmcp.business;

import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.enums.MessageType;
import com.privilin.hmcp.listeners.OnSendMessageListener;

/**
 * Messages from the app to the cloud instance, resent until the server acknowledges them.
 */
public interface IMessage {
    void sendMessage(String message, String cid, String uid, MessageType type, OnSendMessageListener listener);

    void removeSendMessage(boolean success, Message message);

    void stopRetrySendMessage();
}

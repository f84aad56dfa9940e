/*
 * Keeps every unacknowledged message in a map keyed by its mid. sendMessage builds and registers a
 * message, send posts it and schedules a check on the main looper, and that check either resends
 * or, after the last try, drops the entry and reports failure. removeSendMessage and
 * stopRetrySendMessage end the retries by removing entries, and a check that finds its entry gone
 * does nothing.
 */
package com.privilin.hmcp.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.privilin.hmcp.beans.Message;
import com.privilin.hmcp.enums.MessageType;
import com.privilin.hmcp.listeners.OnSendMessageListener;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sends app messages (type 1, ack 0) over the access socket and resends each every 3 s, at most
 * 5 times, until a message with the same mid and a non-zero ack comes back.
 */
public class MessageManager implements IMessage {
    private static final long RETRY_DELAY = 3000;
    /**
     * Five sends 3 s apart: sends at 0, 3, 6, 9 and 12 s, with the failure reported at 15 s.
     */
    private static final int MAX_TRIES = 5;

    private final IWebSocket webSocket;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Pending> pending = new LinkedHashMap<>();

    private static class Pending {
        Message message;
        OnSendMessageListener listener;
        int tries;
    }

    public MessageManager(Context context, IWebSocket webSocket) {
        this.webSocket = webSocket;
    }

    @Override
    public void sendMessage(String text, String cid, String uid, MessageType type, OnSendMessageListener listener) {
        Message message = new Message();
        message.type = 1;
        message.ack = 0;
        // A fresh random mid keys the pending map and is what removeSendMessage matches against.
        message.mid = UUID.randomUUID().toString();
        message.cid = cid;
        message.uid = uid;
        message.from = type == null ? "" : type.name();
        message.payload = text;
        Pending p = new Pending();
        p.message = message;
        p.listener = listener;
        pending.put(message.mid, p);
        send(p);
    }

    private void send(final Pending p) {
        // The count rises even when the socket drops the text, so tries counts attempts, not
        // deliveries.
        p.tries++;
        webSocket.sendTextMessage(WebSocketManager.WebSocketType.TYPE_ACCESS, JSON.toJSONString(p.message));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An entry already removed by removeSendMessage or stopRetrySendMessage ends its
                // chain of checks here.
                if (pending.get(p.message.mid) != p) return;
                if (p.tries >= MAX_TRIES) {
                    pending.remove(p.message.mid);
                    if (p.listener != null) p.listener.result(false, p.message.mid);
                } else {
                    send(p);
                }
            }
        }, RETRY_DELAY);
    }

    @Override
    public void removeSendMessage(boolean success, Message message) {
        // A null message, or a mid no longer pending (for example one that already failed),
        // reports nothing.
        Pending p = message == null ? null : pending.remove(message.mid);
        if (p != null && p.listener != null) p.listener.result(success, message.mid);
    }

    @Override
    public void stopRetrySendMessage() {
        handler.removeCallbacksAndMessages(null);
        for (Iterator<Pending> it = pending.values().iterator(); it.hasNext(); ) {
            Pending p = it.next();
            // The entry is removed through the iterator before its listener is told, so the
            // listener gets a single failure.
            it.remove();
            if (p.listener != null) p.listener.result(false, p.message.mid);
        }
    }
}

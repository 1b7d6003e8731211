// Stands in for LeanCloud IM's AVIMConversation: a client's view of a conversation whose messages and attributes the in-process service keeps.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AVIMConversation {
    private static final Map<String, List<AVIMMessage>> messages = new HashMap<String, List<AVIMMessage>>();
    private static final Map<String, Map<String, Object>> attributes = new HashMap<String, Map<String, Object>>();
    private static final Map<String, Date> updatedAt = new HashMap<String, Date>();
    private static long lastTimestamp;
    private final AVIMClient client;
    private final String conversationId;
    private final Map<String, Object> pendingAttributes = new HashMap<String, Object>();

    AVIMConversation(AVIMClient client, String conversationId) {
        this.client = client;
        this.conversationId = conversationId;
    }

    public String getConversationId() { return conversationId; }

    public void setAttribute(String key, Object value) {
        synchronized (AVIMClient.class) {
            pendingAttributes.put(key, value);
        }
    }

    public Object getAttribute(String key) {
        synchronized (AVIMClient.class) {
            return pendingAttributes.containsKey(key) ? pendingAttributes.get(key) : shared(attributes, conversationId, new HashMap<String, Object>()).get(key);
        }
    }

    public Date getUpdatedAt() {
        synchronized (AVIMClient.class) {
            return updatedAt.get(conversationId);
        }
    }

    public void updateInfoInBackground(AVIMConversationCallback callback) {
        synchronized (AVIMClient.class) {
            shared(attributes, conversationId, new HashMap<String, Object>()).putAll(pendingAttributes);
            pendingAttributes.clear();
            updatedAt.put(conversationId, new Date());
        }
        done(callback, null);
    }

    public void sendMessage(final AVIMMessage message, AVIMConversationCallback callback) {
        if (!client.isOpened()) {
            done(callback, new AVIMException("client " + client.getClientId() + " is not open", null));
            return;
        }
        synchronized (AVIMClient.class) {
            message.from = client.getClientId();
            message.messageId = UUID.randomUUID().toString().replace("-", "");
            message.timestamp = lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
            shared(messages, conversationId, new ArrayList<AVIMMessage>()).add(message);
        }
        done(callback, null);
        // Delivery goes directly to the other open clients in this process rather than through a
        // server, as in LeanCloud.
        for (final AVIMClient receiver : AVIMClient.openClients()) {
            if (receiver == client) continue;
            final AVIMConversation conversation = receiver.getConversation(conversationId);
            AVIMClient.post(new Runnable() {
                public void run() { AVIMMessageManager.dispatch(message, conversation, receiver); }
            });
        }
    }

    public void queryMessages(int limit, AVIMMessagesQueryCallback callback) {
        queryMessages(null, Long.MAX_VALUE, limit, callback);
    }

    /**
     * msgId is ignored in this stub, which pages by timestamp alone; LeanCloud also uses the
     * message id to find the page.
     */
    public void queryMessages(String msgId, long timestamp, int limit, final AVIMMessagesQueryCallback callback) {
        final List<AVIMMessage> result = new ArrayList<AVIMMessage>();
        synchronized (AVIMClient.class) {
            for (AVIMMessage m : shared(messages, conversationId, new ArrayList<AVIMMessage>())) {
                if (m.timestamp < timestamp) result.add(m);
            }
        }
        result.subList(0, Math.max(0, result.size() - limit)).clear();
        AVIMClient.post(new Runnable() {
            public void run() { callback.done(result, null); }
        });
    }

    private static <T> T shared(Map<String, T> map, String id, T empty) {
        if (!map.containsKey(id)) map.put(id, empty);
        return map.get(id);
    }

    private static void done(final AVIMConversationCallback callback, final AVIMException e) {
        if (callback != null) AVIMClient.post(new Runnable() {
            public void run() { callback.done(e); }
        });
    }
}

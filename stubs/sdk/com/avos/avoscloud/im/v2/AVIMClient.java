// Stands in for LeanCloud IM's AVIMClient: one client per id in an in-process messaging service (no network).
package com.avos.avoscloud.im.v2;

import android.os.Handler;
import android.os.Looper;

import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AVIMClient {
    private static final Map<String, AVIMClient> clients = new LinkedHashMap<String, AVIMClient>();
    private final String clientId;
    private final Map<String, AVIMConversation> conversations = new HashMap<String, AVIMConversation>();
    private boolean opened;

    private AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static AVIMClient getInstance(String clientId) {
        synchronized (AVIMClient.class) {
            AVIMClient client = clients.get(clientId);
            if (client == null) clients.put(clientId, client = new AVIMClient(clientId));
            return client;
        }
    }

    public String getClientId() { return clientId; }

    /**
     * Here open only sets a flag and always posts success to the main thread, unlike LeanCloud,
     * whose open logs in to its server and can fail.
     */
    public void open(AVIMClientCallback callback) {
        setOpened(true, callback);
    }

    public void close(AVIMClientCallback callback) {
        setOpened(false, callback);
    }

    private void setOpened(boolean value, final AVIMClientCallback callback) {
        synchronized (AVIMClient.class) {
            opened = value;
        }
        if (callback != null) post(new Runnable() {
            public void run() { callback.done(AVIMClient.this, null); }
        });
    }

    public AVIMConversation getConversation(String conversationId) {
        synchronized (AVIMClient.class) {
            AVIMConversation conversation = conversations.get(conversationId);
            if (conversation == null) conversations.put(conversationId, conversation = new AVIMConversation(this, conversationId));
            return conversation;
        }
    }

    boolean isOpened() {
        synchronized (AVIMClient.class) {
            return opened;
        }
    }

    static List<AVIMClient> openClients() {
        synchronized (AVIMClient.class) {
            List<AVIMClient> list = new ArrayList<AVIMClient>();
            for (AVIMClient c : clients.values()) if (c.opened) list.add(c);
            return list;
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

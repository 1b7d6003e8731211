// Stands in for LeanCloud IM's AVIMMessageManager: the handlers that receive messages sent by other clients.
package com.avos.avoscloud.im.v2;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AVIMMessageManager {
    private static final Map<Class<?>, Set<MessageHandler<?>>> handlers = new HashMap<Class<?>, Set<MessageHandler<?>>>();

    public static synchronized void registerMessageHandler(Class<? extends AVIMMessage> clazz, MessageHandler<?> handler) {
        Set<MessageHandler<?>> set = handlers.get(clazz);
        if (set == null) handlers.put(clazz, set = new LinkedHashSet<MessageHandler<?>>());
        set.add(handler);
    }

    public static synchronized void unregisterMessageHandler(Class<? extends AVIMMessage> clazz, MessageHandler<?> handler) {
        Set<MessageHandler<?>> set = handlers.get(clazz);
        if (set != null) set.remove(handler);
    }

    @SuppressWarnings("unchecked")
    static void dispatch(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
        Set<MessageHandler<?>> targets = new LinkedHashSet<MessageHandler<?>>();
        synchronized (AVIMMessageManager.class) {
            for (Class<?> c = message.getClass(); c != Object.class; c = c.getSuperclass()) {
                if (handlers.containsKey(c)) targets.addAll(handlers.get(c));
            }
        }
        for (MessageHandler<?> h : targets) ((MessageHandler<AVIMMessage>) h).onMessage(message, conversation, client);
    }
}

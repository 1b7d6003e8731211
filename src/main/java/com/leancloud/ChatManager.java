/*
 * Receives typed instant messages once init registers its handler. While a page has set an
 * activity handler, messages go straight to that page. Otherwise the conversation's unread count
 * is raised, one notification showing the total unread count is posted or replaced, and the unread
 * listener is told. Counts live in readCountList keyed by conversation ID, and removeUnRead drops
 * one conversation's count.
 */
package com.leancloud;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessageHandler;
import com.dalveria.biz.Activity_ConversationList_;

import java.util.HashMap;
import java.util.Map;

/** 聊天消息分发: 聊天页面打开时交给页面, 否则记为未读并通知 */
public class ChatManager {
    /**
     * Every notification uses this ID, so a new one replaces the previous one and
     * cancelNotification removes it.
     */
    private static final int NOTIFICATION_ID = 1;
    private static ChatManager chatManager;
    /**
     * Static, so only one page at a time can take over delivery; setting it to null brings back
     * unread counting.
     */
    private static AVIMTypedMessageHandler<AVIMTypedMessage> activityMessageHandler;
    private static UnReadMessageListener unReadMessageListener;
    /**
     * Counts are stored as decimal strings and parsed each time they are read.
     */
    private final Map<String, String> readCountList = new HashMap<String, String>();
    private final MessageHandler messageHandler = new MessageHandler();
    private Context context;

    public interface UnReadMessageListener {
        void unReadChanged();
    }

    public static synchronized ChatManager getInstance() {
        if (chatManager == null) {
            chatManager = new ChatManager();
        }
        return chatManager;
    }

    /**
     * Must run before cancelNotification or the first message, since both use context.
     */
    public void init(Application application) {
        context = application;
        AVIMMessageManager.registerMessageHandler(AVIMTypedMessage.class, messageHandler);
    }

    public static void setActivityMessageHandler(AVIMTypedMessageHandler<AVIMTypedMessage> handler) {
        activityMessageHandler = handler;
    }

    public static void setUnReadMessagelistener(UnReadMessageListener listener) {
        unReadMessageListener = listener;
    }

    /** 会话ID -> 未读数量 */
    public Map<String, String> getReadCountList() {
        return readCountList;
    }

    public void removeUnRead(String conversationId, boolean notify) {
        readCountList.remove(conversationId);
        if (notify && unReadMessageListener != null) {
            unReadMessageListener.unReadChanged();
        }
    }

    public void cancelNotification() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    private class MessageHandler extends AVIMTypedMessageHandler<AVIMTypedMessage> {
        @Override
        public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
            if (activityMessageHandler != null) {
                activityMessageHandler.onMessage(message, conversation, client);
                return;
            }
            String conversationId = conversation.getConversationId();
            String count = readCountList.get(conversationId);
            // Example: a stored "2" becomes "3"; a conversation not yet in the map starts at "1".
            readCountList.put(conversationId, String.valueOf((count == null ? 0 : Integer.parseInt(count)) + 1));
            // The total sums the counts of all conversations, e.g. counts of 3 and 1 give a
            // notification reading 4 unread.
            int total = 0;
            for (String n : readCountList.values()) {
                total += Integer.parseInt(n);
            }
            Intent intent = new Intent(context, Activity_ConversationList_.class);
            // Required because an activity is started from the application context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(context.getApplicationInfo().icon)
                            .setContentTitle("新消息")
                            .setContentText("您有" + total + "条未读消息")
                            .setAutoCancel(true)
                            .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                            .build());
            if (unReadMessageListener != null) {
                unReadMessageListener.unReadChanged();
            }
        }
    }
}

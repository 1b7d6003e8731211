// Stands in for LeanCloud IM's MessageHandler: receives messages for the clients of this process.
package com.avos.avoscloud.im.v2;

public abstract class MessageHandler<T extends AVIMMessage> {
    public void onMessage(T message, AVIMConversation conversation, AVIMClient client) { }
}

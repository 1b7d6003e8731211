// Stands in for LeanCloud IM's AVIMMessage: id, sender, conversation and time are set when it is sent.
package com.avos.avoscloud.im.v2;

public class AVIMMessage {
    String from;
    String messageId;
    long timestamp;

    public String getFrom() { return from; }

    public String getMessageId() { return messageId; }

    public long getTimestamp() { return timestamp; }
}

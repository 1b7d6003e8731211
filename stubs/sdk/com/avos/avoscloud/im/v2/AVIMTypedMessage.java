// Stands in for LeanCloud IM's AVIMTypedMessage: a message of one of the AVIMReservedMessageType types.
package com.avos.avoscloud.im.v2;

public abstract class AVIMTypedMessage extends AVIMMessage {
    private final int messageType;

    protected AVIMTypedMessage(AVIMReservedMessageType type) {
        messageType = type.getType();
    }

    public int getMessageType() { return messageType; }
}

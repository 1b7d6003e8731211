// Stands in for LeanCloud IM's AVIMImageMessage.
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMReservedMessageType;

import java.io.IOException;

public class AVIMImageMessage extends AVIMFileMessage {
    public AVIMImageMessage(String localPath) throws IOException {
        super(AVIMReservedMessageType.ImageMessageType, localPath);
    }
}

// Stands in for LeanCloud IM's AVIMMessageHandler (the default handler type).
package com.avos.avoscloud.im.v2;

public class AVIMMessageHandler extends MessageHandler<AVIMMessage> {
}

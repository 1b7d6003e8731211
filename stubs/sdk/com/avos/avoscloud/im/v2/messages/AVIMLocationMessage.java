// Stands in for LeanCloud IM's AVIMLocationMessage: a point and its address text.
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.im.v2.AVIMReservedMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

public class AVIMLocationMessage extends AVIMTypedMessage {
    private AVGeoPoint location;
    private String text;

    public AVIMLocationMessage() {
        super(AVIMReservedMessageType.LocationMessageType);
    }

    public AVGeoPoint getLocation() { return location; }

    public void setLocation(AVGeoPoint location) { this.location = location; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}

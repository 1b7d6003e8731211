// Stands in for Umeng push's PushAgent: keeps the message and notification click handlers the app sets.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static final PushAgent instance = new PushAgent();
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();

    public static PushAgent getInstance(Context context) { return instance; }

    public void onAppStart() { }

    /**
     * Always reports success without registering anything, unlike Umeng, whose addAlias contacts
     * its server and can fail.
     */
    public boolean addAlias(String alias, String type) throws Exception { return true; }

    public UmengMessageHandler getMessageHandler() { return messageHandler; }

    public void setMessageHandler(UmengMessageHandler handler) { messageHandler = handler; }

    public UmengNotificationClickHandler getNotificationClickHandler() { return notificationClickHandler; }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) { notificationClickHandler = handler; }

    public void setRegisterCallback(IUmengRegisterCallback callback) { }

    public void setUnregisterCallback(IUmengUnregisterCallback callback) { }
}

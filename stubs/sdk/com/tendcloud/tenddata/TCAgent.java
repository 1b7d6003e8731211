// Stands in for TalkingData's TCAgent: no analytics are collected.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

public class TCAgent {
    public static boolean LOG_ON = true;

    /**
     * Does nothing here, while TalkingData's init starts its SDK.
     */
    public static void init(Context context) { }

    public static void onResume(Activity activity) { }

    public static void onPause(Activity activity) { }

    public static void onPageStart(Context context, String pageName) { }

    public static void onPageEnd(Context context, String pageName) { }
}

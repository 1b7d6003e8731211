// Stands in for LeanCloud's AVOSCloud (SDK setup): nothing to set up in-process.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    public static void initialize(Context context, String applicationId, String clientKey) { }

    public static void setLastModifyEnabled(boolean enabled) { }

    public static void setDebugLogEnabled(boolean enabled) { }
}

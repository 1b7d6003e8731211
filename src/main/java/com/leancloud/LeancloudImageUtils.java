/*
 * Makes random 32-character hex identifiers from UUIDs with the dashes removed.
 */
package com.leancloud;

import java.util.UUID;

public class LeancloudImageUtils {

    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

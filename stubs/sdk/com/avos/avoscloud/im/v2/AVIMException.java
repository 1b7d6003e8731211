// Stands in for LeanCloud IM's AVIMException.
package com.avos.avoscloud.im.v2;

public class AVIMException extends Exception {
    public AVIMException(String message, Throwable cause) {
        super(message, cause);
    }
}

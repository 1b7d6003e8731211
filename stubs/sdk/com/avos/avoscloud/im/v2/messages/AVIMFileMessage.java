// Stands in for LeanCloud IM's AVIMFileMessage: the file is copied into the in-process service's store and served back by a file:// URL.
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.im.v2.AVIMReservedMessageType;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public abstract class AVIMFileMessage extends AVIMTypedMessage {
    private final String fileUrl;

    protected AVIMFileMessage(AVIMReservedMessageType type, String localPath) throws IOException {
        super(type);
        File dir = new File(System.getProperty("java.io.tmpdir"), "avim-files");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File kept = new File(dir, UUID.randomUUID().toString());
        // Copied at once here; LeanCloud uploads the file when sending.
        Files.copy(new File(localPath).toPath(), kept.toPath());
        fileUrl = "file://" + kept.getAbsolutePath();
    }

    public String getFileUrl() { return fileUrl; }
}

// Stands in for LeanCloud IM's AVIMAudioMessage: duration in seconds read from the file (0 if unknown).
package com.avos.avoscloud.im.v2.messages;

import android.media.MediaMetadataRetriever;

import com.avos.avoscloud.im.v2.AVIMReservedMessageType;

import java.io.IOException;

public class AVIMAudioMessage extends AVIMFileMessage {
    private final double duration;

    public AVIMAudioMessage(String localPath) throws IOException {
        super(AVIMReservedMessageType.AudioMessageType, localPath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String ms = null;
        try {
            retriever.setDataSource(localPath);
            ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            ms = null;
        } finally {
            retriever.release();
        }
        duration = ms == null ? 0 : Long.parseLong(ms) / 1000.0;
    }

    public double getDuration() { return duration; }
}

/*
 * Push-to-talk button. Pressing starts an AMR-NB recording into savePath. Lifting the finger
 * within the button's height stops it and hands the file and its length in whole seconds to the
 * listener. Lifting outside, or a cancel event, deletes the file. setSavePath must be called
 * before the first touch. recorder is non-null only while a recording is running, which lets
 * finishRecord ignore a release that had no successful start.
 */
package com.leancloud;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.shenglian.utils.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** 按住录音, 松开发送, 手指移出按钮后松开则取消 */
public class RecordButton extends Button {
    private static final int MIN_INTERVAL_TIME = 1000;
    private String savePath;
    private RecordEventListener recordEventListener;
    private MediaRecorder recorder;
    private FileOutputStream output;
    private long startTime;

    public interface RecordEventListener {
        void onFinishedRecord(String audioPath, int secs);

        void onStartRecord();
    }

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSavePath(String path) {
        savePath = path;
    }

    public void setRecordEventListener(RecordEventListener listener) {
        recordEventListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_UP:
                // Only the vertical position is checked, so sliding up or down off the button
                // cancels, while sliding sideways still sends.
                finishRecord(event.getY() >= 0 && event.getY() <= getHeight());
                break;
            case MotionEvent.ACTION_CANCEL:
                finishRecord(false);
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture, including the up
        // event.
        return true;
    }

    private void startRecording() {
        try {
            output = new FileOutputStream(savePath);
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(output.getFD());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            release();
            CommonUtils.showToask(getContext(), "录音失败");
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        setText("松开 结束");
        if (recordEventListener != null) {
            recordEventListener.onStartRecord();
        }
    }

    private void finishRecord(boolean send) {
        if (recorder == null) {
            return;
        }
        try {
            // stop throws when no usable audio was captured; such a recording is treated as
            // cancelled.
            recorder.stop();
        } catch (RuntimeException e) {
            send = false;
        }
        release();
        setText("按住 说话");
        // Whole seconds, truncated: 1.8 s gives 1 and 0.9 s gives 0, so with MIN_INTERVAL_TIME at
        // 1000 only recordings under one second are rejected.
        int secs = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        if (send && secs * 1000 < MIN_INTERVAL_TIME) {
            CommonUtils.showToask(getContext(), "录音时间太短");
            send = false;
        }
        if (send && recordEventListener != null) {
            recordEventListener.onFinishedRecord(savePath, secs);
        } else {
            // Cancelled and too-short recordings, and any recording with no listener set, are
            // deleted.
            new File(savePath).delete();
        }
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        output = null;
    }
}

/*
 * Voice-message play button. A static MediaPlayer and a static playingButton are shared by every
 * instance, so starting one button stops whichever was playing and only one message sounds at a
 * time. A click toggles playback, while completion or detaching stops it. stop restores the play
 * icon on the button that was playing.
 */
package com.leancloud;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.shenglian.utils.utils.CommonUtils;

/** 语音消息播放按钮: 点击播放, 再次点击或播完停止; 同一时间只播放一条 */
public class PlayButton extends ImageView implements View.OnClickListener {
    private static MediaPlayer player;
    private static PlayButton playingButton;
    private String path;

    public PlayButton(Context context) {
        this(context, null);
    }

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(android.R.drawable.ic_media_play);
        setOnClickListener(this);
    }

    public void setLeftSide(boolean leftSide) {
        // Mirrors the icon horizontally for bubbles on the other side.
        setScaleX(leftSide ? 1 : -1);
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void onClick(View v) {
        // Read before stop(), which clears playingButton. If this button was playing, the click
        // only stops it. Otherwise it stops any other button and starts this one.
        boolean playing = playingButton == this;
        stop();
        if (!playing) {
            play();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (playingButton == this) {
            stop();
        }
    }

    private void play() {
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            // Releases the half-prepared player. playingButton is already null because onClick
            // stopped first, so no icon changes.
            stop();
            CommonUtils.showToask(getContext(), "语音文件无法播放");
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        player.start();
        // Set only after start succeeds, so a failed prepare leaves no button marked as playing.
        playingButton = this;
        setImageResource(android.R.drawable.ic_media_pause);
    }

    private static void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (playingButton != null) {
            playingButton.setImageResource(android.R.drawable.ic_media_play);
            playingButton = null;
        }
    }
}

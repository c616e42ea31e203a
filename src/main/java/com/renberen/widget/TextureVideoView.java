/*
 * Plays one video file on a TextureView and sizes the view to the video's aspect ratio.
 * setVideoPath or start calls openVideo, which builds a MediaPlayer and prepares it
 * asynchronously. The player's callbacks go through onMediaPrepared, onMediaCompleted and
 * onMediaError, so the view's own state changes before the caller's listeners run. The prepared
 * flag guards every call that needs a ready player, and startWhenPrepared and seekWhenPrepared
 * hold requests made before that. The Surface lives apart from the player: whichever of the two
 * exists second attaches it.
 */
package com.renberen.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * A TextureView that plays a video file through a MediaPlayer. Being a plain view, it can be
 * rotated and scaled with the View's own setRotation, setScaleX and setScaleY.
 * <p>
 * The player is prepared as soon as the path is set; its surface is attached whenever the texture
 * becomes available. Calls made before the player is prepared are kept: a seek is applied and a
 * start is carried out once it is. After stopPlayback, start prepares the same file again.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Null after release or detach. A non-null player may still be preparing, so test prepared,
     * not this field, before using it.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Outlives players: openVideo attaches it to each new player if the texture is already
     * available.
     */
    public Surface surface;
    public String videoPath;
    /**
     * True only from onMediaPrepared until releasePlayer or onMediaError. Every method that calls
     * into the player tests it first.
     */
    public boolean prepared;
    public boolean startWhenPrepared;
    /**
     * 0 means nothing is queued, so a seek to 0 made before preparation is dropped.
     */
    public int seekWhenPrepared;
    /**
     * Both start at 0 and feed onMeasure. A 0 in either keeps the default measured size.
     */
    public int videoWidth;
    public int videoHeight;
    public MediaPlayer.OnPreparedListener onPreparedListener;
    public MediaPlayer.OnCompletionListener onCompletionListener;
    public MediaPlayer.OnErrorListener onErrorListener;

    public TextureVideoView(@NonNull Context context) {
        this(context, null, 0);
    }

    public TextureVideoView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureVideoView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setVideoPath(String path) {
        videoPath = path;
        // Clears the requests queued for the previous file so they are not applied to the new one.
        startWhenPrepared = false;
        seekWhenPrepared = 0;
        openVideo();
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
        } else {
            startWhenPrepared = true;
            // A new player is opened only when none exists, for example after stopPlayback or
            // detach. A player that is still preparing already carries the queued start.
            if (mediaPlayer == null) {
                openVideo();
            }
        }
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
        // Also cancels a start queued during preparation, so a pause made before the player is
        // ready wins.
        startWhenPrepared = false;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * @param msec position in milliseconds
     */
    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        } else {
            seekWhenPrepared = msec;
        }
    }

    /**
     * Position in milliseconds, 0 while not prepared.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Stops and releases the player. The path is kept, so a later start plays the file again.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            // stop is called only on a prepared player. Otherwise the player is just released.
            if (prepared) {
                mediaPlayer.stop();
            }
            releasePlayer();
        }
        startWhenPrepared = false;
    }

    public final void openVideo() {
        // Releases any earlier player first, so at most one exists and prepared starts again as
        // false. With no path, the view is left without a player.
        releasePlayer();
        if (videoPath == null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        // The player's callbacks go through this view's methods, which update its state before
        // they notify the caller's listeners.
        mediaPlayer.setOnPreparedListener(this::onMediaPrepared);
        mediaPlayer.setOnCompletionListener(this::onMediaCompleted);
        mediaPlayer.setOnErrorListener(this::onMediaError);
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> setVideoSize(width, height));
        try {
            mediaPlayer.setDataSource(videoPath);
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            // Preparation ends later with a callback into onMediaPrepared. Until then prepared
            // stays false.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A path that can't be set is reported the same way as a playback error, through the
            // caller's error listener when one is set.
            onMediaError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public final void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    public final void onMediaPrepared(MediaPlayer mp) {
        // Set before the listener runs, so seekTo, start and getCurrentPosition called from the
        // listener reach the player directly.
        prepared = true;
        setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
        if (onPreparedListener != null) {
            onPreparedListener.onPrepared(mp);
        }
        // The queued seek and start run after the caller's listener, and each one is cleared
        // before it is acted on.
        if (seekWhenPrepared != 0) {
            mp.seekTo(seekWhenPrepared);
            seekWhenPrepared = 0;
        }
        if (startWhenPrepared) {
            startWhenPrepared = false;
            mp.start();
        }
    }

    public final void onMediaCompleted(MediaPlayer mp) {
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(mp);
        }
    }

    /**
     * A player in error can no longer be used, so it counts as unprepared. Returning false lets
     * the player report completion too, as MediaPlayer does.
     */
    public final boolean onMediaError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        startWhenPrepared = false;
        return onErrorListener != null && onErrorListener.onError(mp, what, extra);
    }

    public final void setVideoSize(int width, int height) {
        // Asks for a layout only on a real change. onMediaPrepared and the size-changed listener
        // both report sizes here.
        if (width != videoWidth || height != videoHeight) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    }

    /**
     * Fits the view to the video's aspect ratio within the space given, e.g. a 1920x1080 video in
     * 1080x1920 gives 1080x607.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares the two ratios by cross-multiplying, with no division. A 1920x1080 video in
            // 1080x1920 gives 3686400 > 1166400, so the height shrinks. A 1080x1920 video in
            // 1080x1080 gives 1166400 < 2073600, so the width becomes 1080*1080/1920 = 607, since
            // integer division rounds down.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onDetachedFromWindow() {
        // The path is kept, so a start after the view is attached again reopens the file.
        releasePlayer();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
        // A player created later picks this up in openVideo.
        surface = new Surface(surfaceTexture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surfaceTexture) {
        if (mediaPlayer != null) {
            // Detached from the player before the Surface is released.
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surfaceTexture) {
    }
}

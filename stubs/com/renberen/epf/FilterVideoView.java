// Stand-in for the GL filter preview view: plays the video with ExoPlayer on a SurfaceView and keeps the chosen filter without drawing it.
package com.renberen.epf;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import glfilter.GlFilter;

public class FilterVideoView extends FrameLayout {

    public final ExoPlayer player;
    public GlFilter glFilter;
    public OnCompletionListener completionListener;
    public OnErrorListener errorListener;

    public FilterVideoView(Context context) {
        this(context, null);
    }

    public FilterVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        player = new ExoPlayer.Builder(context).build();
        player.setVideoSurfaceView(surfaceView);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED) {
                    // Like a media player's completion, playback stays stopped, so a later seekTo
                    // does not restart it.
                    player.pause();
                    if (completionListener != null) {
                        completionListener.onCompletion(player);
                    }
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (errorListener != null) {
                    errorListener.onError(player, (ExoPlaybackException) error);
                }
            }
        });
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setVideoURI(Uri uri) {
        player.setMediaItem(MediaItem.fromUri(uri));
        player.prepare();
    }

    public void setGlFilter(GlFilter filter) {
        glFilter = filter;
    }

    public void play() {
        // After stop() or an error the player is idle and has to be prepared again.
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        }
        player.play();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.pause();
        player.stop();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * True from play() until pause, stop, completion or an error, including while buffering, like a
     * media player's isPlaying.
     */
    public boolean isPlaying() {
        return player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_IDLE;
    }

    // Rendering follows the SurfaceView's own surface, so pausing and resuming the view leaves
    // playback as it is.
    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        player.release();
    }

    public interface OnCompletionListener {
        void onCompletion(ExoPlayer player);
    }

    public interface OnErrorListener {
        void onError(ExoPlayer player, ExoPlaybackException e);
    }
}

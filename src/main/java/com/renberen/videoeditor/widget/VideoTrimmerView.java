/*
 * Coordinates a VideoView, a play icon, a time line, a range bar and a progress bar around three
 * millisecond fields: duration, startPosition and endPosition. Thumb moves arrive in percent and
 * become startPosition or endPosition in onSeekThumb. onVideoPrepared sets duration and resets the
 * selection to the whole video. Playback progress runs through progressUpdater on the main-thread
 * handler, which reposts every PROGRESS_INTERVAL until the position reaches endPosition.
 * setVideoURI must come first, and togglePlayback does nothing until preparation has set a
 * positive duration.
 */
package com.renberen.videoeditor.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.renberen.videoeditor.R;

/**
 * Shows a video above its time line thumbnails, with a start and an end handle to pick the part
 * to keep and a bar showing the selection and the playback progress. Tapping the video plays or
 * pauses the selected part.
 */
public class VideoTrimmerView extends FrameLayout {

    /**
     * Milliseconds between two progress updates while playing.
     */
    public static final long PROGRESS_INTERVAL = 100;

    public final VideoView videoView;
    public final ImageView playView;
    public final TimeLineView timeLineView;
    public final RangeSeekBarView rangeSeekBarView;
    public final ProgressBarView progressBarView;
    /**
     * The progress bar, also registered as a range listener, so it hears both thumb moves and
     * playback positions.
     */
    public final ProgressListener progressListener;
    /**
     * Main-looper handler, so updateProgress always runs on the UI thread where the VideoView is
     * used.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public OnVideoListener onVideoListener;
    public Uri videoUri;
    /**
     * Duration, start and end of the selection in milliseconds.
     */
    public int duration;
    public int startPosition;
    public int endPosition;

    /**
     * Posted by playVideo and reposted only by updateProgress; playVideo, pauseVideo and detaching
     * all remove it first, so at most one chain runs.
     */
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public VideoTrimmerView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTrimmerView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this, true);
        videoView = findViewById(R.id.trimmer_video);
        playView = findViewById(R.id.trimmer_play);
        timeLineView = findViewById(R.id.trimmer_time_line);
        rangeSeekBarView = findViewById(R.id.trimmer_range);
        progressBarView = findViewById(R.id.trimmer_progress);
        progressListener = progressBarView;

        // The time line and the progress bar span the range between the handles' inner edges.
        int thumbWidth = rangeSeekBarView.getThumbWidth();
        setHorizontalMargins(timeLineView, thumbWidth);
        setHorizontalMargins(progressBarView, thumbWidth);

        // Added first, so the progress bar hears each thumb move before onSeekThumb changes the
        // positions and seeks.
        rangeSeekBarView.addOnRangeSeekBarListener(progressBarView);
        rangeSeekBarView.addOnRangeSeekBarListener(new RangeSeekBarView.Listener() {
            @Override
            public void onLeftThumbMoved(RangeSeekBarView view, int index, float fraction) {
            }

            @Override
            public void onRightThumbMoved(RangeSeekBarView view, int index, float fraction) {
            }

            @Override
            public void onThumbMoved(RangeSeekBarView view, int index, float fraction) {
                // Only moves matter here; the side-specific and release callbacks are left empty.
                onSeekThumb(index, fraction);
            }

            @Override
            public void onThumbReleased(RangeSeekBarView view, int index, float fraction) {
            }
        });

        videoView.setOnPreparedListener(this::onVideoPrepared);
        videoView.setOnCompletionListener(mp -> onVideoCompleted());
        videoView.setOnErrorListener(this::onVideoFailed);
        // Taps go to the frame around the video rather than to the VideoView itself.
        findViewById(R.id.trimmer_video_frame).setOnClickListener(v -> togglePlayback());
    }

    public void setOnVideoListener(OnVideoListener onVideoListener) {
        this.onVideoListener = onVideoListener;
    }

    /**
     * Loads the video into the player and the time line. The listener's onVideoReady follows once
     * the player is prepared.
     */
    public void setVideoURI(@NonNull Uri videoUri) {
        this.videoUri = videoUri;
        videoView.setVideoURI(videoUri);
        videoView.requestFocus();
        // The time line loads its thumbnails from the same URI, apart from the player.
        timeLineView.setVideo(videoUri);
    }

    /**
     * Start of the selection in milliseconds.
     */
    public int getStartPosition() {
        return startPosition;
    }

    /**
     * End of the selection in milliseconds.
     */
    public int getEndPosition() {
        return endPosition;
    }

    public void pauseVideo() {
        // Removing the callback first ends the progress chain even when the player has already
        // stopped.
        handler.removeCallbacks(progressUpdater);
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        playView.setVisibility(View.VISIBLE);
    }

    /**
     * Plays from the selection's start when the position is outside it, else from where it is.
     */
    public final void playVideo() {
        int position = videoView.getCurrentPosition();
        // E.g. with a selection of 2000 to 8000, a position of 500 or 8000 seeks to 2000, while
        // 5000 resumes in place.
        if (position < startPosition || position >= endPosition) {
            videoView.seekTo(startPosition);
        }
        videoView.start();
        playView.setVisibility(View.GONE);
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    public final void togglePlayback() {
        // Nothing plays before the player is prepared.
        if (duration <= 0) {
            return;
        }
        if (videoView.isPlaying()) {
            pauseVideo();
        } else {
            playVideo();
        }
    }

    /**
     * Tells the progress listener where playback is and stops at the selection's end.
     */
    public final void updateProgress() {
        int position = videoView.getCurrentPosition();
        // Reaching the end rewinds to the start, reports 0 and posts no further update, which ends
        // the chain.
        if (position >= endPosition) {
            pauseVideo();
            videoView.seekTo(startPosition);
            progressListener.onVideoProgress(0, duration, 0);
            return;
        }
        // percent is of the whole video, e.g. 3000 of 12000 ms gives 25.
        progressListener.onVideoProgress(position, duration, position * 100f / duration);
        // Reposting here keeps one update every PROGRESS_INTERVAL ms for as long as playback stays
        // inside the selection.
        handler.postDelayed(progressUpdater, PROGRESS_INTERVAL);
    }

    /**
     * A moved handle pauses playback and shows the frame at its new position.
     */
    public final void onSeekThumb(int index, float fraction) {
        // E.g. 37.5 percent of a 12000 ms video gives 4500, rounded to the nearest millisecond;
        // before preparation duration is 0, so every position is 0.
        int position = (int) Math.round(duration * (double) fraction / 100);
        if (index == 0) {
            startPosition = position;
        } else {
            endPosition = position;
        }
        // Pausing before seeking leaves the player still on the frame at the handle.
        pauseVideo();
        videoView.seekTo(position);
    }

    /**
     * The whole video is selected at first.
     */
    public final void onVideoPrepared(MediaPlayer mp) {
        duration = videoView.getDuration();
        startPosition = 0;
        endPosition = duration;
        // Each call passes through onSeekThumb, which recomputes the position from duration,
        // pauses and seeks; the start call runs last, so the player ends at position 0.
        rangeSeekBarView.setThumbValue(1, 100);
        rangeSeekBarView.setThumbValue(0, 0);
        // Called only after duration and both positions are set, so the listener can read them.
        if (onVideoListener != null) {
            onVideoListener.onVideoReady();
        }
    }

    public final void onVideoCompleted() {
        pauseVideo();
        // Completion is handled like reaching endPosition: rewind to the selection start and reset
        // the bar to 0.
        videoView.seekTo(startPosition);
        progressListener.onVideoProgress(0, duration, 0);
    }

    /**
     * Passes the player's what and extra codes on unchanged; with no listener set the error is
     * still consumed.
     */
    public final boolean onVideoFailed(MediaPlayer mp, int what, int extra) {
        if (onVideoListener != null) {
            onVideoListener.onVideoError(what, extra);
        }
        // Handled here, so the player does not also report completion.
        return true;
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops the progress chain so the handler no longer calls into a detached view.
        handler.removeCallbacks(progressUpdater);
        super.onDetachedFromWindow();
    }

    /**
     * Assumes the child's layout params are MarginLayoutParams; other types make the cast throw
     * ClassCastException.
     */
    private static void setHorizontalMargins(View view, int margin) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.leftMargin = margin;
        params.rightMargin = margin;
        view.setLayoutParams(params);
    }

    public interface OnVideoListener {
        void onVideoReady();

        void onVideoError(int what, int extra);
    }

    public interface ProgressListener {
        /**
         * index receives the playback position in milliseconds, and 0 after a rewind; percent is
         * of the whole video, from 0 to 100.
         */
        void onVideoProgress(int index, int duration, float percent);
    }
}

/*
 * Shows a strip of video thumbnails as the background of a seek bar. setVideo stores a URI or a
 * path, clears the other, and starts extractFrames. On a background task, extractFrames reads the
 * video's duration and size, works out how many frameHeight-tall frames fit across the width, and
 * grabs them at even intervals. The finished map goes back through KeyedHandler to setThumbnails,
 * and a width change reruns the extraction.
 */
package com.renberen.videoeditor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.renberen.videoeditor.R;

import java.util.Objects;

import app.media.BackgroundTasks;
import app.media.KeyedHandler;

public class TimeLineView extends AppCompatSeekBar {

    public final int frameHeight = getContext().getResources().getDimensionPixelSize(R.dimen.frames_video_height);
    public Uri videoUri;
    public String videoPath;
    public LongSparseArray<Bitmap> thumbnails = null;

    public TimeLineView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVideo(@NonNull Uri videoUri) {
        // URIs are compared by reference, so an equal but distinct Uri object still restarts
        // extraction; paths below are compared by value.
        if (this.videoUri != videoUri) {
            this.videoUri = videoUri;
            this.videoPath = null;

            // Before layout getWidth() is 0; onSizeChanged then runs extraction again once a real
            // width arrives.
            extractFrames(getWidth());
        }
    }

    public void setVideo(@NonNull String videoPath) {
        if (!Objects.equals(this.videoPath, videoPath)) {
            this.videoPath = videoPath;
            this.videoUri = null;

            extractFrames(getWidth());
        }
    }

    public final void extractFrames(int viewWidth) {
        BackgroundTasks.enqueue(new BackgroundTasks.DelayedTask("", 0, "") {
            @Override
            public void doWork() {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    LongSparseArray<Bitmap> thumbnailList = new LongSparseArray<>();
                    // The fields are read when the task runs, so a source set after enqueueing is
                    // the one that gets used.
                    if (videoUri != null) mediaMetadataRetriever.setDataSource(TimeLineView.this.getContext(), videoUri);
                    else if (videoPath != null)
                        mediaMetadataRetriever.setDataSource(videoPath);

                    // Duration metadata is in milliseconds; times 1000 gives the microseconds
                    // getFrameAtTime expects, in a long, as an int overflows past 35 minutes.
                    long videoDuration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;

                    int width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    int height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    // Keeps the video's aspect ratio at frameHeight: a 1920 by 1080 video with
                    // frameHeight 90 gives thumbWidth 160.
                    int thumbWidth = width * frameHeight / height;
                    // Rounded up so the strip covers the full width: viewWidth 1000 and thumbWidth
                    // 160 give ceil(6.25) = 7 thumbnails, with the last running past the edge.
                    int numThumbs = (int) Math.ceil(((float) viewWidth) / thumbWidth);

                    long interval = videoDuration / numThumbs;
                    for (int i = 0; i < numThumbs; ++i) {
                        // Frames sit at multiples of interval, except the first, which is taken
                        // half an interval in rather than at time 0; with an interval of 10 000
                        // 000 microseconds the times are 5 000 000, 10 000 000, 20 000 000 and so
                        // on.
                        long frameTime = (long) ((i == 0 ? 0.5 : i) * interval);
                        try {
                            // OPTION_CLOSEST_SYNC returns the sync frame nearest that time, which
                            // may differ from frameTime; a failure skips only this index.
                            Bitmap unscaledBitmap = mediaMetadataRetriever.getFrameAtTime(frameTime, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            thumbnailList.put(i, ThumbnailUtils.extractThumbnail(unscaledBitmap, thumbWidth, frameHeight));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    postThumbnails(thumbnailList);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Released on failure too, such as a zero width before layout.
                    try {
                        mediaMetadataRetriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void setThumbnails(final LongSparseArray<Bitmap> thumbnailList) {
        thumbnails = thumbnailList;
        invalidate();
    }

    public final void postThumbnails(final LongSparseArray<Bitmap> thumbnailList) {
        // Hands the map to KeyedHandler with zero delay, so the field swap and invalidate happen
        // there rather than inside doWork.
        KeyedHandler.postDelayed("", () -> setThumbnails(thumbnailList), 0L);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        if (thumbnails != null) {
            canvas.save();
            int x = 0;
            // LongSparseArray iterates its keys in ascending order, so the thumbnails are drawn in
            // time order.
            for (int i = 0; i < thumbnails.size(); i++) {
                Bitmap bitmap = thumbnails.valueAt(i);
                // A frame that failed has no entry, so later thumbnails shift left.
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, x, 0, null);
                    x += bitmap.getWidth();
                }
            }
        } else super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1);
        int height = resolveSizeAndState(getPaddingBottom() + getPaddingTop() + frameHeight, heightMeasureSpec, 1);

        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged(int viewWidth, int height, int prevWidth, int oldHeight) {
        super.onSizeChanged(viewWidth, height, prevWidth, oldHeight);

        // Only a width change matters, since the thumbnail count depends on width alone.
        if (viewWidth != prevWidth) extractFrames(viewWidth);
    }
}

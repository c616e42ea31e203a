/*
 * Draws a trim range bar with a playback progress bar on top of it. Every range seek bar callback
 * goes to updateRange, which moves the left or right edge of rangeRect and then resets progress.
 * Video progress callbacks rebuild progressRect inside the range's vertical bounds. onDraw paints
 * the range first and the progress over it, and onMeasure stores viewWidth, which every conversion
 * from percent to pixels uses.
 */
package com.renberen.videoeditor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.renberen.videoeditor.R;

public class ProgressBarView extends View implements RangeSeekBarView.Listener, VideoTrimmerView.ProgressListener {

    public final Paint backgroundPaint = new Paint();
    public final Paint progressPaint = new Paint();
    public int viewWidth;
    public int lineHeight;
    public Rect progressRect;
    public Rect rangeRect;

    public ProgressBarView(Context context) {
        this(context, null, 0);
    }

    public ProgressBarView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBarView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    @Override
    public void onLeftThumbMoved(RangeSeekBarView view, int index, float fraction) {
        updateRange(index, fraction);
    }

    @Override
    public void onRightThumbMoved(RangeSeekBarView view, int index, float fraction) {
        updateRange(index, fraction);
    }

    @Override
    public void onThumbReleased(RangeSeekBarView view, int index, float fraction) {
        updateRange(index, fraction);
    }

    @Override
    public void onThumbMoved(RangeSeekBarView view, int index, float fraction) {
        updateRange(index, fraction);
    }

    @Override
    public void onVideoProgress(int index, int duration, float percent) {
        // rangeRect is read on both branches, so a range update must come before the first
        // progress call.
        if (percent == 0) {
            progressRect = new Rect(0, rangeRect.top, 0, rangeRect.bottom);
        } else {
            // percent runs from 0 to 100 of viewWidth and gives an absolute right edge: viewWidth
            // 400 and percent 25 give x 100, while the left edge stays at the range start.
            int progress = (int) (viewWidth * percent / 100);
            progressRect = new Rect(rangeRect.left, rangeRect.top, progress, rangeRect.bottom);
        }
        invalidate();
    }

    public final void drawRange(@NonNull Canvas canvas) {
        if (rangeRect != null) canvas.drawRect(rangeRect, backgroundPaint);
    }

    public final void drawProgress(@NonNull Canvas canvas) {
        if (progressRect != null) canvas.drawRect(progressRect, progressPaint);
    }

    public final void initPaints(Context context) {
        int progressColor = ContextCompat.getColor(context, R.color.progress_color);
        int rangeColor = ContextCompat.getColor(context, R.color.background_progress_color);
        lineHeight = getResources().getDimensionPixelSize(R.dimen.progress_video_line_height);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(rangeColor);

        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
    }

    public final void updateRange(int index, float fraction) {
        // The first update starts from a full-width range that is lineHeight tall.
        if (rangeRect == null) {
            rangeRect = new Rect(0, 0, viewWidth, lineHeight);
        }

        // fraction is treated as a percentage: viewWidth 500 and fraction 20 give 100 pixels.
        // Index 0 moves the left edge, and any other index moves the right edge.
        int progress = (int) (viewWidth * fraction / 100);
        if (index == 0) {
            rangeRect = new Rect(progress, rangeRect.top, rangeRect.right, rangeRect.bottom);
        } else {
            rangeRect = new Rect(rangeRect.left, rangeRect.top, progress, rangeRect.bottom);
        }
        // Any range change collapses the progress bar to zero width and triggers the redraw.
        onVideoProgress(0, 0, 0);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        drawRange(canvas);
        drawProgress(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = View.resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1);
        // The wanted height is lineHeight plus vertical padding; resolveSizeAndState gives way to
        // an exact spec or a smaller at-most spec.
        int viewHeight = View.resolveSizeAndState(getPaddingBottom() + getPaddingTop() + lineHeight, heightMeasureSpec, 1);
        setMeasuredDimension(viewWidth, viewHeight);
    }

}

/*
 * Draws a horizontal progress line over a background line, each a stroke through the view's
 * vertical middle. init reads colors, max and progress from XML attributes and builds the two
 * paints. onMeasure sets both strokes to the measured height so each line fills the view, and
 * onDraw scales progress against max to find where the filled line ends. setMax and setProgress
 * store new values and invalidate to redraw.
 */
package com.renberen.videoeditor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.renberen.videoeditor.R;

import util.MediaUtils;

/**
 * A progress bar drawn as a horizontal line that fills from left to right.
 * <p>
 * The progress line uses either a single color or, when both a start and an end
 * color are given, a vertical color gradient.
 */

public class CustomProgressBar extends View {

    public Paint progressPaint, backgroundPaint;
    public int max = 100, progress;

    public CustomProgressBar(Context context) {
        super(context);
        init(context, null);
    }

    public CustomProgressBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Defaults apply when attrs is null, as with the one-argument constructor, or when an
     * attribute is absent.
     */
    public final void init(Context context, AttributeSet attrs) {
        int progressColor = ContextCompat.getColor(context, R.color.colorAccent);
        int backgroundColor = 0x1A000000;
        int gradientStart = 0, gradientEnd = 0;
        boolean hasGradient = false;
        int progressHeight = MediaUtils.dpToPx(context, 4F);

        if (attrs != null) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CustomProgressBar);

            progressColor = styledAttributes.getColor(R.styleable.CustomProgressBar_cpb_color, progressColor);

            backgroundColor = styledAttributes.getColor(R.styleable.CustomProgressBar_cpb_background_color, backgroundColor);

            // A gradient is used only when both start and end colors are set; with only one of
            // them the solid cpb_color stays in use.
            if (styledAttributes.hasValue(R.styleable.CustomProgressBar_cpb_start_color)
                    && styledAttributes.hasValue(R.styleable.CustomProgressBar_cpb_end_color)) {
                hasGradient = true;
                gradientStart = styledAttributes.getColor(R.styleable.CustomProgressBar_cpb_start_color, progressColor);
                gradientEnd = styledAttributes.getColor(R.styleable.CustomProgressBar_cpb_end_color, backgroundColor);
            }

            max = styledAttributes.getInteger(R.styleable.CustomProgressBar_cpb_max, max);

            progress = styledAttributes.getInteger(R.styleable.CustomProgressBar_cpb_progress, progress);
            styledAttributes.recycle();

            if (hasGradient) {
                // The gradient is sized to layout_height in pixels; without that attribute the 4dp
                // default sets its length.
                styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_height});
                progressHeight = styledAttributes.getDimensionPixelSize(0, progressHeight);
                styledAttributes.recycle();
            }

        }

        progressPaint = new Paint();
        if (!hasGradient) progressPaint.setColor(progressColor);
        else progressPaint.setShader
                (new LinearGradient(0, 0, 0, progressHeight,
                        gradientStart, gradientEnd, Shader.TileMode.MIRROR));

        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // Zero or negative values are ignored, but the view still redraws.
        if (max > 0) this.max = max;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, backgroundPaint);
        // The line ends at the full width once progress reaches max; otherwise it scales in
        // integers, e.g. progress 30, max 100 and width 200 give 30 * 200 / 100 = 60 pixels.
        canvas.drawLine(0, getHeight() / 2, progress >= max ? getWidth() : progress * getWidth() / max, getHeight() / 2, progressPaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The stroke straddles the centre line, so a width equal to the height spec size makes the
        // line cover the whole view height.
        progressPaint.setStrokeWidth(MeasureSpec.getSize(heightMeasureSpec));
        backgroundPaint.setStrokeWidth(MeasureSpec.getSize(heightMeasureSpec));
    }
}

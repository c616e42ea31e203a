/*
 * Holds two RangeHandle objects, index 0 for the start and 1 for the end, whose positions are
 * percentages. A touch picks a handle with findThumb and turns the finger's x back into a
 * percentage for setThumbValue, which clamps it, stores it, redraws and notifies the listeners;
 * releaseThumb notifies when the finger lifts. onDraw maps the stored percentages to x with
 * getThumbLeft, dims the track outside the selection and draws each handle bitmap. getPixelRange
 * links both directions to the current width less two handle widths.
 */
package com.renberen.videoeditor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.renberen.videoeditor.R;

import java.util.ArrayList;
import java.util.List;

import app.adapter.RangeHandle;

/**
 * Draws the start and end handles over the time line and lets the user drag them.
 * <p>
 * A thumb's value is a percentage, 0 to 100, of the range between the handles' inner edges:
 * the left handle sits just left of its value and the right handle just right of it, so at 0 and
 * 100 both handles fill the view's edges. The time line and progress bar below are inset by one
 * handle width on each side, so a value maps to the same x on them.
 */
public class RangeSeekBarView extends View {

    /**
     * Built by RangeHandle.createHandles; the code reads exactly indexes 0 and 1 as start and end.
     */
    public final List<RangeHandle> handles;
    /**
     * All handles are hit-tested and drawn at this one width, the first handle's.
     */
    public final int thumbWidth;
    /**
     * Called in the order added; VideoTrimmerView adds its progress bar first. Nothing removes
     * listeners, and one added twice is notified twice.
     */
    public final List<Listener> listeners = new ArrayList<>();
    public final Paint shadowPaint = new Paint();
    public final Rect thumbRect = new Rect();
    /**
     * Index of the thumb being dragged, or -1.
     */
    public int currentThumb = -1;

    public RangeSeekBarView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handles = RangeHandle.createHandles(context);
        thumbWidth = RangeHandle.getFirstWidth(handles);
        // The end handle starts at the end of the range.
        handles.get(1).setPosition(100);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(ContextCompat.getColor(context, R.color.trimmer_shadow_color));
    }

    public void addOnRangeSeekBarListener(Listener listener) {
        listeners.add(listener);
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    public float getThumbValue(int index) {
        return handles.get(index).getPosition();
    }

    /**
     * Moves a thumb to a value in percent and tells the listeners, as a drag does. The value is
     * kept within 0 to 100 and the start thumb never passes the end thumb.
     */
    public void setThumbValue(int index, float value) {
        value = Math.max(0, Math.min(100, value));
        // Clamped first to 0 to 100, then against the other thumb, so a start of 80 with the end
        // at 60 is stored as 60; the thumbs may meet but never cross.
        if (index == 0) {
            value = Math.min(value, getThumbValue(1));
        } else {
            value = Math.max(value, getThumbValue(0));
        }
        handles.get(index).setPosition(value);
        invalidate();
        // Each listener gets onThumbMoved before its side-specific call.
        for (Listener listener : listeners) {
            listener.onThumbMoved(this, index, value);
            if (index == 0) {
                listener.onLeftThumbMoved(this, index, value);
            } else {
                listener.onRightThumbMoved(this, index, value);
            }
        }
    }

    /**
     * Tells the listeners that a thumb was let go at its current value, as the end of a drag does.
     */
    public void releaseThumb(int index) {
        float value = getThumbValue(index);
        for (Listener listener : listeners) {
            listener.onThumbReleased(this, index, value);
        }
    }

    /**
     * Width in pixels that the values 0 to 100 span.
     */
    public final int getPixelRange() {
        // Zero before layout, or when the view is narrower than two handles; every value then maps
        // to x 0 and drags change nothing.
        return Math.max(0, getWidth() - 2 * thumbWidth);
    }

    /**
     * Left edge of a thumb's handle, e.g. value 50 on a 440 px view with 20 px handles gives 200
     * for the start handle and 220 for the end one.
     */
    public final float getThumbLeft(int index) {
        float x = getThumbValue(index) * getPixelRange() / 100;
        return index == 0 ? x : x + thumbWidth;
    }

    /**
     * Index of the thumb whose handle contains x, or -1.
     */
    public final int findThumb(float x) {
        // When the handles touch, their shared edge belongs to the start handle, because it is
        // tested first.
        for (int i = 0; i < handles.size(); i++) {
            float left = getThumbLeft(i);
            if (x >= left && x <= left + thumbWidth) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentThumb = findThumb(x);
                if (currentThumb == -1) {
                    return false;
                }
                // Kept so the handle does not jump to put its left edge under the finger.
                handles.get(currentThumb).setOffsetX(x - getThumbLeft(currentThumb));
                return true;

            case MotionEvent.ACTION_MOVE:
                if (currentThumb == -1) {
                    return false;
                }
                int pixelRange = getPixelRange();
                if (pixelRange > 0) {
                    // Removes the grab offset and, for the end handle, its one-width shift before
                    // converting to percent; e.g. on a 440 px view with 20 px handles, an
                    // end-handle left of 220 gives (220 - 20) * 100 / 400 = 50.
                    float left = x - handles.get(currentThumb).getOffsetX();
                    float pixel = currentThumb == 0 ? left : left - thumbWidth;
                    // Values past the other thumb or outside the range are clamped in
                    // setThumbValue, so a drag past either stops there.
                    setThumbValue(currentThumb, pixel * 100 / pixelRange);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentThumb == -1) {
                    return false;
                }
                // Reached only after a down event on a handle; a down elsewhere returned false,
                // and this view then gets none of the gesture's later events.
                releaseThumb(currentThumb);
                currentThumb = -1;
                return true;
        }
        return false;
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        // The parts of the time line outside the selection are dimmed.
        float start = getThumbLeft(0) + thumbWidth;
        float end = getThumbLeft(1);
        // The dimmed bands run from the left inset to the start handle's right edge and from the
        // end handle's left edge to the right inset; at start 0 the first band has zero width.
        canvas.drawRect(thumbWidth, 0, start, height, shadowPaint);
        canvas.drawRect(end, 0, getWidth() - thumbWidth, height, shadowPaint);
        // Each handle bitmap is scaled to the view height.
        for (RangeHandle handle : handles) {
            // Each handle is placed by its own getIndex value; the null source rect draws the
            // whole bitmap scaled into thumbRect.
            int left = (int) getThumbLeft(handle.getIndex());
            thumbRect.set(left, 0, left + thumbWidth, height);
            canvas.drawBitmap(handle.getBitmap(), null, thumbRect, null);
        }
    }

    public interface Listener {
        /**
         * fraction carries the stored percentage, 0 to 100, not a value from 0 to 1.
         */
        void onLeftThumbMoved(RangeSeekBarView view, int index, float fraction);

        void onRightThumbMoved(RangeSeekBarView view, int index, float fraction);

        void onThumbMoved(RangeSeekBarView view, int index, float fraction);

        /**
         * Sent once per drag, at ACTION_UP or ACTION_CANCEL, and whenever releaseThumb is called.
         */
        void onThumbReleased(RangeSeekBarView view, int index, float fraction);
    }
}

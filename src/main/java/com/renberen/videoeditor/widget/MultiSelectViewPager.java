package com.renberen.videoeditor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * A viewpager that reports taps: when a touch is released, the position of the
 * preceding touch-down is passed to the tap callback.
 */

public class MultiSelectViewPager extends ViewPager {

    public TapCallback clickCallback;
    public float downX = -1, downY = -1;

    public MultiSelectViewPager(@NonNull Context context) {
        super(context);
    }

    public MultiSelectViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // The position is only recorded and the event still reaches super, so paging sees
                // the down event.
                downX = ev.getX();
                downY = ev.getY();
                break;
            // On release the callback gets the touch-down position, not the release position, and
            // a true result intercepts the gesture from the children.
            case MotionEvent.ACTION_UP:
                // With no callback, release falls through to normal pager interception.
                if (clickCallback == null) break;

                return clickCallback.onTap(downX, downY);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Sets the callback that is told of taps on the viewpager.
     *
     * @param clickCallback the callback, or null for none
     */

    public void setOnClickCallback(TapCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    public interface TapCallback {
        /**
         * User has tapped the viewpager.
         *
         * @param X click event on the x axis
         * @param Y click event on the y axis.
         * @return boolean return value that gives control on touch event propagation.
         */
        boolean onTap(float X, float Y);
    }
}

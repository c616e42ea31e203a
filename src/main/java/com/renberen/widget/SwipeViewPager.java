/*
 * Wraps ViewPager so that paging by touch can be switched off while the app runs. While
 * swipeEnabled is false, both touch hooks return false without reaching ViewPager, so a drag
 * neither starts nor moves a page.
 */
package com.renberen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be turned off. Pages can still be changed with
 * setCurrentItem while swiping is off.
 */
public class SwipeViewPager extends ViewPager {

    public boolean swipeEnabled = true;

    public SwipeViewPager(@NonNull Context context) {
        super(context);
    }

    public SwipeViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnable(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The short-circuit skips super entirely while swiping is off, so ViewPager never sees the
        // gesture and the events pass on to the children.
        return swipeEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled && super.onTouchEvent(ev);
    }
}

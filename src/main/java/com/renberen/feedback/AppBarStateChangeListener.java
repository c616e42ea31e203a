/*
 * Turns the app bar's continuous vertical offset into three states and passes only changes of
 * state to the subclass, so a run of offsets within one state makes a single call.
 */
package com.renberen.feedback;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Tells {@link #onStateChanged} when the app bar becomes expanded, collapsed or something between.
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

    public static final int EXPANDED = 0, COLLAPSED = 1, IDLE = 2;

    /**
     * Starts at -1, which matches no state, so the first offset always reaches onStateChanged.
     */
    public int state = -1;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int newState = verticalOffset == 0 ? EXPANDED
                : Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange() ? COLLAPSED : IDLE;
        if (newState != state) {
            state = newState;
            onStateChanged(appBarLayout, newState);
        }
    }

    public abstract void onStateChanged(AppBarLayout appBarLayout, int state);
}

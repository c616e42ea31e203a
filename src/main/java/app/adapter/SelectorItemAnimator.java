/*
 * Sets the add and remove durations of RecyclerView's default animator to FADE_DURATION once, in
 * the constructor; moves and changes keep the base class's durations.
 */
package app.adapter;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the two lists in the multi-video picker: the default fades and moves, with
 * adds and removes shortened so that lists settle while a moved item is still flying.
 */
public class SelectorItemAnimator extends DefaultItemAnimator {

    /**
     * Milliseconds an item takes to fade in or out.
     */
    public static final long FADE_DURATION = 150;

    public SelectorItemAnimator() {
        setAddDuration(FADE_DURATION);
        setRemoveDuration(FADE_DURATION);
    }
}

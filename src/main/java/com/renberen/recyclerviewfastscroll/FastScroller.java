/*
 * Keeps a RecyclerView and a right-edge handle in step in both directions. List scrolls reach
 * updateHandle through scrollListener. A touch within touchWidth of the right edge sets dragging
 * and sends each y through setScrollerPosition, which moves the handle and scrolls the list. The
 * dragging flag is the state both paths share: it stops the scrolls the drag itself causes from
 * moving the handle back. setRecyclerView must be called before the strip reacts to anything.
 */
package com.renberen.recyclerviewfastscroll;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renberen.videoeditor.R;

import scroll.SectionNameProvider;
import util.MediaUtils;

/**
 * A fast scroll strip laid over a RecyclerView. Its handle, on the right edge, follows the list's
 * scrolling; dragging it scrolls the list to the matching position, and while dragging a bubble
 * beside the handle shows that position's section name when the adapter is a
 * {@link SectionNameProvider}. Touches away from the right edge go through to the list.
 */
public class FastScroller extends FrameLayout {

    /**
     * A 6 by 48 dp accent bar anchored top-end; its y is set directly, so the gravity only fixes
     * its x.
     */
    public final View handle;
    public final TextView bubble;
    /**
     * Width in pixels, from the right edge, where a touch starts a drag.
     */
    public final int touchWidth;
    /**
     * Null until setRecyclerView; onTouchEvent refuses drags while it is null, and updateHandle
     * and setScrollerPosition assume it is set.
     */
    public RecyclerView recyclerView;
    /**
     * True from an accepted ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    public boolean dragging;

    public final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // While dragging, the handle follows the finger rather than the list.
            if (!dragging) {
                updateHandle();
            }
        }
    };

    public FastScroller(@NonNull Context context) {
        this(context, null, 0);
    }

    public FastScroller(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScroller(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int color = ContextCompat.getColor(context, R.color.colorAccent);
        // The 32 dp touch strip is much wider than the 6 dp handle, so a drag can start near the
        // handle without hitting it exactly.
        touchWidth = MediaUtils.dpToPx(context, 32);

        handle = new View(context);
        handle.setBackgroundColor(color);
        handle.setVisibility(INVISIBLE);
        addView(handle, new LayoutParams(MediaUtils.dpToPx(context, 6),
                MediaUtils.dpToPx(context, 48), Gravity.END | Gravity.TOP));

        bubble = new TextView(context);
        bubble.setBackgroundColor(color);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        bubble.setGravity(Gravity.CENTER);
        bubble.setMinWidth(MediaUtils.dpToPx(context, 56));
        bubble.setMinHeight(MediaUtils.dpToPx(context, 56));
        bubble.setVisibility(INVISIBLE);
        LayoutParams bubbleParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        bubbleParams.rightMargin = MediaUtils.dpToPx(context, 16);
        addView(bubble, bubbleParams);
    }

    /**
     * Registers the scroll listener, so the handle is only placed when the list reports a scroll.
     * Calling this again adds the listener to the new list and leaves it on the old one.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Places the handle at the list's scroll fraction, and shows it only when the list can scroll.
     */
    public final void updateHandle() {
        // Scrollable distance is the content height minus the visible part, in the list's own
        // units; zero or less means everything fits.
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        if (range <= 0) {
            handle.setVisibility(INVISIBLE);
            return;
        }
        handle.setVisibility(VISIBLE);
        // E.g. range 1000 and offset 250 give 0.25, which puts the handle at 0.25 * (600 - 48) =
        // 138 px on a 600 px view with a 48 px handle.
        float fraction = (float) recyclerView.computeVerticalScrollOffset() / range;
        handle.setY(fraction * (getHeight() - handle.getHeight()));
    }

    /**
     * Moves the handle to a touch's y, scrolls the list to the same fraction of its items and
     * shows that item's section name, e.g. y 300 on a 600 px view with 40 items goes to item 20.
     */
    public final void setScrollerPosition(float y) {
        // Clamped, so a finger dragged above or below the view maps to the first or last position.
        float fraction = Math.max(0, Math.min(1, y / getHeight()));
        // The handle travels over the view height less its own height, so at fraction 1 its bottom
        // meets the view's bottom.
        handle.setY(fraction * (getHeight() - handle.getHeight()));
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int itemCount = adapter.getItemCount();
        // With no items only the handle moves, and no section name is shown.
        if (itemCount == 0) {
            return;
        }
        // The min keeps fraction 1 from giving itemCount, one past the end; e.g. 40 items at
        // fraction 1 give 39.
        int position = Math.min(itemCount - 1, (int) (fraction * itemCount));
        recyclerView.scrollToPosition(position);
        if (adapter instanceof SectionNameProvider) {
            bubble.setText(((SectionNameProvider) adapter).getSectionName(position));
            bubble.setVisibility(VISIBLE);
            // Centred on the handle and kept inside the view.
            float bubbleY = handle.getY() + (handle.getHeight() - bubble.getHeight()) / 2f;
            bubble.setY(Math.max(0, Math.min(getHeight() - bubble.getHeight(), bubbleY)));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only with a list attached, a visible handle (so the list can
                // scroll) and x inside the right-edge strip; otherwise returning false leaves the
                // gesture alone.
                if (recyclerView == null || handle.getVisibility() != VISIBLE
                        || ev.getX() < getWidth() - touchWidth) {
                    return false;
                }
                dragging = true;
                // The down event already scrolls the list, so a tap on the strip jumps as well as
                // a drag.
                setScrollerPosition(ev.getY());
                return true;

            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                setScrollerPosition(ev.getY());
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                // Clearing the flag lets later list scrolls move the handle again; the handle
                // stays where the finger left it.
                dragging = false;
                bubble.setVisibility(INVISIBLE);
                return true;
        }
        // Other actions, such as a second pointer, are not consumed.
        return false;
    }
}

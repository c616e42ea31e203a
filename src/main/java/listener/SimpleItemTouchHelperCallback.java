/*
 * Links ItemTouchHelper to an ItemTouchHelperAdapter. Vertical drags become onItemMove calls and
 * horizontal swipes become onItemDismiss calls, both with adapter positions. Holders that
 * implement DragStateListener get onSelected when picked up, onReleased when let go, and onCleared
 * once the helper is done with the view. The two enabled flags only control long-press dragging
 * and swiping by touch; the movement flags stay fixed.
 */
package listener;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Moves items through an {@link ItemTouchHelperAdapter} and tells {@link DragStateListener}
 * holders when they are selected, released and cleared.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public final ItemTouchHelperAdapter adapter;
    public boolean dragEnabled = true, swipeEnabled = true;
    /**
     * The holder last passed to onSelectedChanged. It is null after an idle change.
     */
    public RecyclerView.ViewHolder selectedHolder;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeEnabled;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Fixed whatever the flags say, so ItemTouchHelper.startDrag can still drag an item while
        // long-press dragging is off.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // The adapter's result decides whether the helper treats the holder as moved.
        return adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The helper passes no holder when the dragged one is let go.
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            // The idle change comes with a null holder, so the release goes to the holder
            // remembered when it was selected.
            if (selectedHolder instanceof DragStateListener) ((DragStateListener) selectedHolder).onReleased();
        } else if (viewHolder instanceof DragStateListener) {
            ((DragStateListener) viewHolder).onSelected();
        }
        selectedHolder = viewHolder;
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Runs after super has reset the view, so onCleared comes last for the holder.
        if (viewHolder instanceof DragStateListener) ((DragStateListener) viewHolder).onCleared();
    }
}

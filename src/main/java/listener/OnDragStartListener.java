/*
 * Lets a view holder ask for its drag to be started.
 */
package listener;

import androidx.recyclerview.widget.RecyclerView;

public interface OnDragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}

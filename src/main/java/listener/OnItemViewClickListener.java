/*
 * Generic over the item type, so the same listener type fits any adapter.
 */
package listener;

import android.view.View;

/**
 * Told when a view inside an item, such as its more button, is clicked.
 */
public interface OnItemViewClickListener<T> {
    void onItemViewClick(View view, T item);
}

/*
 * Reports a long click on a view together with its list item, and returns a boolean.
 */
package listener;

import android.view.View;

public interface OnItemLongClickListener<T> {
    boolean onItemLongClick(View view, T item);
}

/*
 * Reports a checkable view's new state together with its list item.
 */
package listener;

import android.widget.CompoundButton;

public interface OnItemCheckListener<T> {
    void onItemCheckedChanged(CompoundButton view, boolean isChecked, T item);
}

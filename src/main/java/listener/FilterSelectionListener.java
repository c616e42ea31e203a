/*
 * Gets the position in its list of the filter that was selected.
 */
package listener;

public interface FilterSelectionListener {
    void onFilterSelected(int position);
}

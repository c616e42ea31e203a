/*
 * Holder callbacks for picking up, letting go and clearing a dragged item.
 */
package listener;

/**
 * Implemented by view holders that show their drag state.
 */
public interface DragStateListener {
    void onSelected();

    void onReleased();

    void onCleared();
}

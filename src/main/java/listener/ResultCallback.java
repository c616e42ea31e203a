/*
 * Hands a single result of type T back to the caller.
 */
package listener;

public interface ResultCallback<T> {
    void onResult(T result);
}

/*
 * Gets the start, each output line and the end of an ffmpeg command: success, failure or cancel.
 */
package listener;

/**
 * Told how an ffmpeg command runs: every callback comes on the main thread.
 */
public interface FfmpegCallback {
    void onStart();

    /**
     * @param message one line of ffmpeg's output
     */
    void onProgress(String message);

    void onSuccess();

    void onFailure();

    void onCancel();
}

/*
 * Base of the screens. setContentView also sets a Toolbar with id toolbar as the action bar when
 * the layout has one. runFfmpegCommand starts an asynchronous FFmpegKit session and posts both its
 * completion and its log lines to the main thread. sessionId keeps the latest session so
 * onProgressCancelled can cancel it. The keep-screen-on flag is set by onProgressShown and cleared
 * by onProgressDismissed. parseProgress turns a log line's time= field into milliseconds.
 */
package com.renberen.videoeditor.activity;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;
import com.renberen.videoeditor.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import listener.FfmpegCallback;

/**
 * The screens' base: the layout's Toolbar as action bar, and ffmpeg commands run in the
 * background with their results on the main thread.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Groups are hours, minutes, seconds and an optional fraction of a second.
     */
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d{2}):(\\d{2})(?:\\.(\\d+))?");

    /**
     * Holds only the latest session; starting a second command replaces it, so a cancel then
     * reaches only the newer one.
     */
    public long sessionId;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) setSupportActionBar(toolbar);
    }

    /**
     * Tells onStart, runs ffmpeg off the main thread, hands each output line to onProgress and
     * ends in onSuccess, onFailure or onCancel.
     */
    public void runFfmpegCommand(String[] args, FfmpegCallback callback) {
        callback.onStart();
        // The return code picks the single final callback: success, cancel, and anything else
        // counts as failure.
        sessionId = FFmpegKit.executeWithArgumentsAsync(args, session -> runOnUiThread(() -> {
            ReturnCode returnCode = session.getReturnCode();
            if (ReturnCode.isSuccess(returnCode)) callback.onSuccess();
            else if (ReturnCode.isCancel(returnCode)) callback.onCancel();
            else callback.onFailure();
        }), log -> runOnUiThread(() -> callback.onProgress(log.getMessage()))).getSessionId();
    }

    /**
     * Cancels the running command.
     */
    public void onProgressCancelled() {
        FFmpegKit.cancel(sessionId);
    }

    /**
     * Keeps the screen on while a save runs.
     */
    public void onProgressShown() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onProgressDismissed() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * @return the time= of an ffmpeg statistics line in ms, 0 for a line without one
     */
    public static int parseProgress(String line) {
        Matcher matcher = TIME.matcher(line);
        if (!matcher.find()) return 0;
        // The fraction is padded with zeros and cut to three digits, so .5 gives 500 and .1234
        // gives 123; e.g. time=00:01:02.50 gives (0 * 3600 + 1 * 60 + 2) * 1000 + 500 = 62500.
        String fraction = matcher.group(4) == null ? "0" : (matcher.group(4) + "00").substring(0, 3);
        return (Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
                + Integer.parseInt(matcher.group(3))) * 1000 + Integer.parseInt(fraction);
    }
}

/*
 * Static helpers with no shared state: SDK checks, time text in two forms, date formatting,
 * conversion from dp to pixels, and reading a media duration from a Uri or a path. The two
 * duration readers share readDuration and release, and any runtime failure while reading gives 0
 * instead of an exception.
 */
package util;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers the screens share: Android version checks, time and date text, sizes and durations.
 */
public class MediaUtils {

    /**
     * From Android Q on, media is written and found through MediaStore rather than by path.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAtLeastR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * On-screen time: 75000 gives "01:15", 3675000 gives "1:01:15".
     */
    public static String formatDuration(long ms) {
        // Milliseconds are cut off, so 59999 shows as "00:59". Below an hour the minutes are not
        // wrapped, so the most this branch shows is 59:59.
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * ffmpeg's position form HH:MM:SS with the given number of decimals: 2345 ms with 2 gives
     * "00:00:02.34".
     */
    public static String formatTime(Locale locale, long ms, int decimals) {
        long seconds = ms / 1000;
        // Hours are not wrapped at 24, and %02d only sets a minimum width.
        String text = String.format(locale, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        if (decimals <= 0) return text;
        // Digits are cut, not rounded: 2999 ms with 1 decimal gives "00:00:02.9". Asking for more
        // than 3 decimals still gives 3.
        String fraction = String.format(locale, "%03d", ms % 1000);
        return text + "." + (decimals < 3 ? fraction.substring(0, decimals) : fraction);
    }

    public static String formatDate(String pattern, long time) {
        // A fresh SimpleDateFormat on each call means no instance is shared between threads. The
        // default locale sets the month and day names.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.625 gives 26.25, which becomes 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * @return the duration in milliseconds, 0 when it can't be read
     */
    public static int getDurationFromUri(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return readDuration(retriever);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            release(retriever);
        }
    }

    /**
     * @return the duration in milliseconds, 0 when it can't be read
     */
    public static int getDurationFromPath(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return readDuration(retriever);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            release(retriever);
        }
    }

    private static int readDuration(MediaMetadataRetriever retriever) {
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // A missing duration key gives 0, the same value the callers return on failure.
        return duration == null ? 0 : Integer.parseInt(duration);
    }

    private static void release(MediaMetadataRetriever retriever) {
        // Failures from release are swallowed, so cleanup in finally can't replace the value being
        // returned.
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}

/*
 * Builds the app's folders, named by the package name, under the shared Music and Movies
 * directories, creating them on first access, and gives matching relative path strings ending in a
 * slash for media store queries.
 */
package app.media;

import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.renberen.videoeditor.MainApplication;

import java.io.File;

public class StorageDirs {
    /**
     * Reads from the application's default shared preferences on each call.
     */
    public static boolean getBooleanPref(String key, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(
                MainApplication.getInstance()).getBoolean(key, defaultValue);
    }

    public static File getMusicDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC),
                MainApplication.getInstance().getPackageName());
        if (!file.exists()) {
            // The mkdirs result is ignored, so the returned File may not exist if creation failed.
            file.mkdirs();
        }
        return file;
    }

    public static String getMusicDirPath() {
        return Environment.DIRECTORY_MUSIC
                + "/" + MainApplication.getInstance().getPackageName() + "/";
    }

    public static File getMoviesDir() {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES),
                MainApplication.getInstance().getPackageName());
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static String getMoviesDirPath() {
        return Environment.DIRECTORY_MOVIES
                + "/" + MainApplication.getInstance().getPackageName() + "/";
    }
}

/*
 * Builds, off the main thread, a list of MP4 videos that the media store indexes under one movies
 * folder, and passes it to a callback on the main thread. doInBackground chooses its query shape
 * from MediaUtils.isScopedStorage() and filters rows by the StorageDirs path. It fills in missing
 * sizes and durations, drops short or empty clips and makes one VideoDetail per remaining row.
 * onPostExecute then forwards the list.
 */
package app.media;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.renberen.videoeditor.MainApplication;
import com.renberen.videoeditor.R;
import com.renberen.videoeditor.model.VideoDetail;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import listener.ResultCallback;
import util.MediaUtils;

public class AppVideoLoader extends AsyncTask<Void, Void, List<VideoDetail>> {
    public final ResultCallback<List<VideoDetail>> callback;
    public AppVideoLoader(ResultCallback<List<VideoDetail>> callback) {
        this.callback = callback;
    }

    /**
     * Runs on the AsyncTask worker thread. A null or empty cursor gives an empty list. Any
     * exception, even one from a single bad row, is printed and ends the scan, and the items
     * gathered so far are returned.
     */
    @Override
    public List<VideoDetail> doInBackground(Void... voids) {
        List<VideoDetail> items = new ArrayList<>();

        String[] selectionArgs;
        String selection;
        Uri contentUri;
        String[] projection;
        if (MediaUtils.isScopedStorage()) {
            // The first argument is matched against the absolute DATA path and the second against
            // RELATIVE_PATH.
            selectionArgs = new String[]{StorageDirs.getMoviesDir().getPath(), StorageDirs.getMoviesDirPath()};
            contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.MediaColumns.RELATIVE_PATH
            };
            // Each ? is bound as a parameter and wrapped in % by SQL concatenation, so a row is
            // kept when either column contains its argument.
            selection = MediaStore.Video.Media.DATA + " LIKE " + "'%'||?||'%'"
                    + " OR "
                    + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE " + "'%'||?||'%'";
        } else {
            // Only DATA is filtered here, so one argument fills the single placeholder.
            selectionArgs = new String[]{StorageDirs.getMoviesDir().getPath()};
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED
            };
            selection = MediaStore.Video.Media.DATA + " LIKE " + "'%'||?||'%'";
        }

        try (Cursor cursor = MainApplication.getInstance().getContentResolver().query(
                contentUri,
                projection,
                selection,
                selectionArgs,
                null)) {

            if (cursor != null && cursor.getCount() > 0) {
                int columnIdIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                int columnTitleIndex = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
                int columnDisplayNameIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                int columnDataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int columnWidthIndex = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH);
                int columnHeightIndex = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT);
                int columnDurationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                int columnSizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                int columnDateModifiedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);

                while (cursor.moveToNext()) {
                    // Checked per row so that cancel() stops a long scan early. AsyncTask then
                    // calls onCancelled instead of onPostExecute, so this partial list never
                    // reaches the callback.
                    if (isCancelled()) {
                        return items;
                    }
                    String filepath = cursor.getString(columnDataIndex);
                    String filename = cursor.getString(columnDisplayNameIndex);
                    // The test ignores case and passes on either the path or the display name. A
                    // null value throws and ends the scan through the outer catch.
                    if (filepath.toLowerCase().endsWith(".mp4") || filename.toLowerCase().endsWith(".mp4")) {
                        long id = cursor.getLong(columnIdIndex);
                        long duration = cursor.getLong(columnDurationIndex);
                        long size = cursor.getLong(columnSizeIndex);
                        File file = new File(filepath);
                        // A store size of 0 or less is replaced by the file length only when the
                        // file still exists. Otherwise the row is dropped below.
                        if (size <= 0 && file.exists()) {
                            size = file.length();
                        }
                        // The duration falls back first to the content URI built from the row id
                        // and then to the file path.
                        if (duration <= 0) {
                            Uri uri = ContentUris.withAppendedId(contentUri, id);
                            duration = MediaUtils.getDurationFromUri(MainApplication.getInstance(), uri);
                            if (duration <= 0) {
                                duration = MediaUtils.getDurationFromPath(MainApplication.getInstance(), filepath);
                            }
                        }
                        // Skip clips shorter than five seconds and empty files.
                        if (duration < 5000 || size <= 0) {
                            // For example, a clip of 4,999 ms stops here, while one of 5,000 ms
                            // with a positive size goes on.
                            continue;
                        }
                        long dateModified;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // DATE_MODIFIED holds seconds, so 1,000 becomes 1,000,000 ms. The
                            // atZone and toInstant round trip returns the same instant.
                            dateModified = (Instant.ofEpochMilli(cursor.getLong(columnDateModifiedIndex) * 1000L)).atZone(ZoneId.systemDefault())
                                    .toInstant()
                                    .toEpochMilli();
                            if (dateModified <= 0) {
                                dateModified = file.lastModified();
                            }
                        } else {
                            // java.time needs API 26, so older devices use the file timestamp.
                            dateModified = file.lastModified();
                        }
                        String title = cursor.getString(columnTitleIndex);
                        if (TextUtils.isEmpty(title)) {
                            // The name after the last slash loses its last extension, so
                            // /x/clip.final.mp4 gives clip.final.
                            title = filepath.substring(filepath.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                        }
                        int width = cursor.getInt(columnWidthIndex);
                        int height = cursor.getInt(columnHeightIndex);
                        // Every item gets the app's own artist string. ARTIST is not even
                        // projected here.
                        items.add(new VideoDetail(
                                id,
                                title,
                                filename,
                                MainApplication.getInstance().getString(R.string.artist_name),
                                filepath,
                                width,
                                height,
                                duration,
                                size,
                                dateModified
                        ));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    @Override
    public void onPostExecute(List<VideoDetail> items) {
        if (this.callback != null) {
            this.callback.onResult(items);
        }
    }
}

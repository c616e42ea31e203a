/*
 * Lists every MP4 video that the media store indexes on external storage, newest first, for a
 * callback on the main thread. doInBackground runs one unfiltered query sorted by DATE_MODIFIED
 * descending. It repairs missing sizes and durations, drops short or empty clips and chooses an
 * artist for each row. onPostExecute forwards the list if a callback was given. Both the
 * projection and the column used to spot the app's own videos depend on
 * MediaUtils.isScopedStorage().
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

public class MediaVideoLoader extends AsyncTask<Void, Void, List<VideoDetail>> {

    public final ResultCallback<List<VideoDetail>> callback;
    public MediaVideoLoader(ResultCallback<List<VideoDetail>> callback) {
        this.callback = callback;
    }

    /**
     * Runs on the AsyncTask worker thread. A null or empty cursor gives an empty list, and a
     * cancelled run gives null.
     */
    @Override
    public List<VideoDetail> doInBackground(Void... voids) {
        List<VideoDetail> items = new ArrayList<>();

        Uri contentUri;
        String[] projection;
        if (MediaUtils.isScopedStorage()) {
            contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.ARTIST,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED,
                    MediaStore.MediaColumns.RELATIVE_PATH
            };
        } else {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection = new String[]{
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.ARTIST,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Images.Media.DATE_MODIFIED
            };
        }

        // No selection is passed, so every video row on the volume is read. Rows skipped later do
        // not change the newest-first order of the rest.
        try (Cursor cursor = MainApplication.getInstance().getContentResolver().query(
                contentUri,
                projection,
                null,
                null,
                MediaStore.Video.Media.DATE_MODIFIED + " DESC")) {

            if (cursor != null && cursor.getCount() > 0) {
                int columnIdIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                int columnTitleIndex = cursor.getColumnIndex(MediaStore.Video.Media.TITLE);
                int columnDisplayNameIndex = cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                int columnArtistIndex = cursor.getColumnIndex(MediaStore.Video.Media.ARTIST);
                int columnDataIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int columnWidthIndex = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH);
                int columnHeightIndex = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT);
                int columnDurationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                int columnSizeIndex = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                int columnDateModifiedIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                // Under scoped storage RELATIVE_PATH is used, and otherwise the full DATA path
                // stands in, so the package-name test below works in both branches.
                int columnRelativePathIndex = cursor.getColumnIndex(MediaUtils.isScopedStorage() ?
                        MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.Video.Media.DATA
                );

                while (cursor.moveToNext()) {
                    if (isCancelled()) {
                        // After cancel(), AsyncTask calls onCancelled rather than onPostExecute,
                        // so the null returned here does not reach the callback.
                        return null;
                    }
                    String filepath = cursor.getString(columnDataIndex);
                    String filename = cursor.getString(columnDisplayNameIndex);
                    // The MP4 test ignores case and passes on the path or the display name. A null
                    // path or name throws and ends the whole scan through the outer catch.
                    if (filepath.toLowerCase().endsWith(".mp4") || filename.toLowerCase().endsWith(".mp4")) {
                        long id = cursor.getLong(columnIdIndex);
                        long duration = cursor.getLong(columnDurationIndex);
                        long size = cursor.getLong(columnSizeIndex);
                        File file = new File(filepath);
                        // The file length replaces a non-positive store size only while the file
                        // exists. Otherwise the row is dropped below.
                        if (size <= 0 && file.exists()) {
                            size = file.length();
                        }
                        // Missing durations are read from the row's content URI first and then
                        // from the file path. If both give 0 or less, the row is dropped.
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
                            // DATE_MODIFIED holds seconds, so 1,000 becomes 1,000,000 ms. A zero
                            // value falls back to the file timestamp.
                            dateModified = (Instant.ofEpochMilli(cursor.getLong(columnDateModifiedIndex) * 1000L)).atZone(ZoneId.systemDefault())
                                    .toInstant()
                                    .toEpochMilli();
                            if (dateModified <= 0) {
                                dateModified = file.lastModified();
                            }
                        } else {
                            // java.time needs API 26, so older devices read the file timestamp.
                            dateModified = file.lastModified();
                        }
                        String title = cursor.getString(columnTitleIndex);
                        if (TextUtils.isEmpty(title)) {
                            // Taking the last path segment and removing its final extension turns
                            // /x/clip.final.mp4 into clip.final.
                            title = filepath.substring(filepath.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                        }
                        int width = cursor.getInt(columnWidthIndex);
                        int height = cursor.getInt(columnHeightIndex);
                        String relativePath = cursor.getString(columnRelativePathIndex);
                        // Rows whose relative or full path contains the app's package name get the
                        // app's artist string. Every other row uses ARTIST, or
                        // MediaStore.UNKNOWN_STRING when that value is null or empty.
                        String artist;
                        // Videos saved by this app are credited to the app itself.
                        if (relativePath != null && relativePath.contains(MainApplication.getInstance().getPackageName())) {
                            artist = MainApplication.getInstance().getString(R.string.artist_name);
                        } else {
                            artist = cursor.getString(columnArtistIndex);
                            if (TextUtils.isEmpty(artist)) {
                                artist = MediaStore.UNKNOWN_STRING;
                            }
                        }
                        items.add(new VideoDetail(
                                id,
                                title,
                                filename,
                                artist,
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
            // The error is printed, and the items gathered before the failure are still returned.
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Runs on the main thread only when doInBackground finished without cancellation.
     */
    @Override
    public void onPostExecute(List<VideoDetail> items) {
        if (this.callback != null) {
            this.callback.onResult(items);
        }
    }
}

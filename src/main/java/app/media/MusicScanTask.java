/*
 * Queries the external audio library off the main thread for rows flagged as music and builds a
 * SoundDetail list of MP3 files, which onPostExecute hands to the callback on the main thread.
 * Each row gets a missing size from the file and a missing duration from MediaUtils, first by
 * content URI and then by path, and rows under 5 seconds or with no size are dropped. Cancelling
 * returns null, and AsyncTask then calls onCancelled rather than onPostExecute.
 */
package app.media;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import listener.ResultCallback;
import util.MediaUtils;

import com.renberen.videoeditor.MainApplication;
import com.renberen.videoeditor.model.SoundDetail;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

public class MusicScanTask extends AsyncTask<Void, Void, List<SoundDetail>> {
    public final ResultCallback<List<SoundDetail>> callback;

    public MusicScanTask(ResultCallback<List<SoundDetail>> callback) {
        this.callback = callback;
    }

    @Override
    public List<SoundDetail> doInBackground(Void... voids) {
        List<SoundDetail> sounds = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATE_MODIFIED
        };
        Uri uri;
        if (MediaUtils.isScopedStorage()) {
            uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        // Only rows whose IS_MUSIC column equals 1 are returned, with the value bound as an
        // argument.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " = ?";
        String[] selectionArgs = {"1"};
        try {
            try (Cursor cursor = MainApplication.getInstance().getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        int i_id = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                        int i_album_id = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                        int i_title = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                        int i_display_name = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
                        int i_data = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                        int i_duration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                        int i_size = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
                        int i_date_modified = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
                        while (cursor.moveToNext()) {
                            if (isCancelled()) {
                                return null;
                            }
                            String data = cursor.getString(i_data);
                            String display_name = cursor.getString(i_display_name);
                            // The check is case-insensitive, so TRACK.MP3 passes, and a match on
                            // either the path or the display name is enough; a null path or name
                            // throws and ends the scan through the outer catch.
                            if (data.toLowerCase().endsWith(".mp3") || display_name.toLowerCase().endsWith(".mp3")) {
                                long _id = cursor.getLong(i_id);
                                long duration = cursor.getLong(i_duration);
                                long size = cursor.getLong(i_size);
                                File file = new File(data);
                                // A reported size of 0 or less falls back to the file length, read
                                // only when the file exists.
                                if (size <= 0 && file.exists()) {
                                    size = file.length();
                                }
                                // Duration falls back first to the content URI with the row id
                                // appended, then to the file path if that still gives 0 or less.
                                if (duration <= 0) {
                                    duration = MediaUtils.getDurationFromUri(
                                            MainApplication.getInstance(), ContentUris.withAppendedId(uri, _id));
                                    if (duration <= 0) {
                                        duration = MediaUtils.getDurationFromPath(
                                                MainApplication.getInstance(), data);
                                    }
                                }
                                // A 4999 ms clip is dropped and a 5000 ms one kept; a size still
                                // at 0 also drops the row.
                                if (duration < 5000 || size <= 0) {
                                    continue;
                                }
                                long date_modified;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // The column holds seconds; multiplying by 1000 gives
                                    // milliseconds. The zone round trip leaves the value unchanged.
                                    long millis = cursor.getLong(i_date_modified) * 1000;
                                    date_modified = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                                    // A zero timestamp falls back to the file's own time, which is
                                    // also 0 when the file is missing.
                                    if (date_modified <= 0) {
                                        date_modified = file.lastModified();
                                    }
                                } else {
                                    date_modified = file.lastModified();
                                }
                                long album_id = cursor.getLong(i_album_id);
                                String title = cursor.getString(i_title);
                                if (TextUtils.isEmpty(title)) {
                                    // With no title, the file name minus its last extension is
                                    // used: a/b/song.live.mp3 becomes song.live.
                                    title = data.substring(data.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                                }
                                sounds.add(new SoundDetail(_id, album_id, title, display_name, data, duration, size, date_modified));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the scan, and the rows gathered before it are still returned, so
            // an empty list can mean no matches or an early failure.
            e.printStackTrace();
        }
        return sounds;
    }

    @Override
    public void onPostExecute(List<SoundDetail> sounds) {
        // A null callback drops the result.
        if (callback != null) {
            callback.onResult(sounds);
        }
    }
}

/*
 * Lists audio stored under the app's own music folder, found through the media store off the main
 * thread, and passes it as SoundDetail items to the callback on the main thread. Rows are matched
 * by path text built from StorageDirs, kept when the path or display name ends in one of five
 * audio extensions, given fallback size and duration, and dropped below 5 seconds or with no size.
 * Cancelling returns the list built so far, though AsyncTask routes it to onCancelled, not
 * onPostExecute.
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

public class ProjectSoundScanTask extends AsyncTask<Void, Void, List<SoundDetail>> {
    public final ResultCallback<List<SoundDetail>> callback;

    public ProjectSoundScanTask(ResultCallback<List<SoundDetail>> callback) {
        this.callback = callback;
    }

    /**
     * Case-sensitive suffix test: song.mp3 matches but SONG.MP3 does not; only .mp3, .flac, .aac,
     * .m4a and .wav are accepted, and a null path throws.
     */
    public final boolean isAudioFile(String path) {
        String[] sufs = {".mp3", ".flac", ".aac", ".m4a", ".wav"};
        for (String suffix : sufs) {
            if (path.endsWith(suffix)) {
                return true;
            }
        }
        return false;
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
        Uri uri; String selection; String[] selectionArgs;
        if (MediaUtils.isScopedStorage()) {
            uri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            // The '%'||?||'%' pattern matches the bound argument anywhere in the column, so a row
            // passes if either its absolute DATA path or its relative path contains the app
            // folder.
            selection = MediaStore.Audio.Media.DATA + " LIKE '%'||?||'%' OR " + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE '%'||?||'%'";
            // getMusicDir also creates the folder when it is missing, as a side effect of building
            // this query.
            selectionArgs = new String[]{StorageDirs.getMusicDir().getPath(), StorageDirs.getMusicDirPath()};
        } else {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            selection = MediaStore.Audio.Media.DATA + " LIKE '%'||?||'%'";
            // Older systems match on the absolute DATA path alone.
            selectionArgs = new String[]{StorageDirs.getMusicDir().getPath()};
        }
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
                                return sounds;
                            }
                            String data = cursor.getString(i_data);
                            String display_name = cursor.getString(i_display_name);
                            // An accepted suffix on either the stored path or the display name
                            // lets the row in.
                            if (isAudioFile(data) || isAudioFile(display_name)) {
                                long _id = cursor.getLong(i_id);
                                long duration = cursor.getLong(i_duration);
                                long size = cursor.getLong(i_size);
                                File file = new File(data);
                                // Size falls back to the file length only when the store reports 0
                                // or less and the file exists.
                                if (size <= 0 && file.exists()) {
                                    size = file.length();
                                }
                                // Missing duration is read from the content URI for this row id,
                                // then from the file path if that still gives 0 or less.
                                if (duration <= 0) {
                                    duration = MediaUtils.getDurationFromUri(
                                            MainApplication.getInstance(), ContentUris.withAppendedId(uri, _id));
                                    if (duration <= 0) {
                                        duration = MediaUtils.getDurationFromPath(
                                                MainApplication.getInstance(), data);
                                    }
                                }
                                // A 4999 ms clip or a size of 0 is skipped; 5000 ms with a
                                // positive size is kept.
                                if (duration < 5000 || size <= 0) {
                                    continue;
                                }
                                long date_modified;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // DATE_MODIFIED is in seconds, so this value is in
                                    // milliseconds: 1000 s gives 1000000. Going through the
                                    // zone round trip gives back the same epoch value.
                                    long millis = cursor.getLong(i_date_modified) * 1000;
                                    date_modified = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                                    // A zero result falls back to the file time, which is 0 if the
                                    // file is gone.
                                    if (date_modified <= 0) {
                                        date_modified = file.lastModified();
                                    }
                                } else {
                                    // Below API 26 the java.time classes are unavailable, so the
                                    // file's own time is used.
                                    date_modified = file.lastModified();
                                }
                                long album_id = cursor.getLong(i_album_id);
                                String title = cursor.getString(i_title);
                                if (TextUtils.isEmpty(title)) {
                                    // Example: a/b/take.01.wav gives the title take.01, since only
                                    // the last extension is removed.
                                    title = data.substring(data.lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                                }
                                sounds.add(new SoundDetail(_id, album_id, title, display_name, data, duration, size, date_modified));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null path reaching isAudioFile, ends the scan; the rows
            // collected so far are still returned.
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

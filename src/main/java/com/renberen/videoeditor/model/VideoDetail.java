/*
 * Holds one video item from the device's MediaStore: row id, title, display name, artist, file
 * path, frame width and height, duration, size and modification time. Instances move between
 * components as Parcelables and sort case-insensitively by title. loadMetadata refreshes the
 * fields from the matching MediaStore row, found by id under scoped storage and by exact path
 * otherwise, with fallbacks to the file and MediaUtils when values are missing. delete,
 * prepareDelete and rename work on the row from getContentUri, so id must name the right row;
 * under scoped storage the last two can return an IntentSender for user consent.
 */
package com.renberen.videoeditor.model;

import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.renberen.videoeditor.MainApplication;
import com.renberen.videoeditor.R;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;

import util.MediaUtils;

/**
 * compareTo uses only the title while equals matches by path, by id or by all other fields, so
 * equal titles sort together even when the objects are unequal.
 */
public class VideoDetail implements Parcelable, Comparable<VideoDetail> {

    /**
     * MediaStore row id; getContentUri appends it to the video collection URI, and equals only
     * matches on it when both sides are zero or more.
     */
    public long id;
    public String title;
    public String displayName;
    /**
     * Artist name; the scoped branch of loadMetadata replaces it with the app's own artist string
     * for files whose relative path contains the package name.
     */
    public String artist;
    /**
     * Absolute file path; getFile, getExtension and the title fallback in loadMetadata read it,
     * and the pre-Q lookup matches the row on it exactly.
     */
    public String path;
    /**
     * Frame size in pixels as read from the WIDTH and HEIGHT columns; equals compares both when
     * neither path nor id match.
     */
    public int width, height;
    /**
     * Duration as read from the MediaStore DURATION column or from MediaUtils; loadMetadata only
     * stores a value above zero.
     */
    public long duration;
    /**
     * Size in bytes; when the row reports zero or less, loadMetadata takes the file length
     * instead.
     */
    public long size;
    /**
     * Modification time in epoch milliseconds: loadMetadata multiplies the row's seconds by 1000,
     * so a row value of 5 is stored as 5000.
     */
    public long lastModified;

    public VideoDetail(long id, String title, String displayName, String artist,
                       String path, int width, int height, long duration,
                       long size, long lastModified) {
        this.id = id;
        this.title = title;
        this.displayName = displayName;
        this.artist = artist;
        this.path = path;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.size = size;
        this.lastModified = lastModified;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, ints for width and height
     * and longs for the rest; changing either side alone misreads every later field.
     */
    public VideoDetail(Parcel in) {
        id = in.readLong();
        title = in.readString();
        displayName = in.readString();
        artist = in.readString();
        path = in.readString();
        width = in.readInt();
        height = in.readInt();
        duration = in.readLong();
        size = in.readLong();
        lastModified = in.readLong();
    }

    /**
     * Lets Android rebuild VideoDetail objects and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<VideoDetail> CREATOR = new Creator<VideoDetail>() {
        @Override
        public VideoDetail createFromParcel(Parcel in) {
            return new VideoDetail(in);
        }

        @Override
        public VideoDetail[] newArray(int size) {
            return new VideoDetail[size];
        }
    };

    @Override
    public int compareTo(@NonNull VideoDetail videoDetail) {
        // Case-insensitive title order, so "beta" sorts after "Alpha".
        return title.compareToIgnoreCase(videoDetail.title);
    }

    /**
     * Removes the file first, then the MediaStore row. A file that is already gone still counts as
     * success, so its row is cleaned up; a file that exists but cannot be deleted leaves the row
     * and returns false. The result is true once the resolver call returns, whatever row count it
     * reports, and any exception turns into false.
     */
    public boolean delete() {
        try {
            if (!getFile().exists() || getFile().delete()) {
                Uri uri = getContentUri();
                MainApplication.getInstance().getContentResolver().delete(uri, null, null);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Tries to delete only the MediaStore row. Under scoped storage a RecoverableSecurityException
     * yields the IntentSender of the system consent prompt; null means the delete ran without a
     * security exception or the exception was not recoverable.
     */
    public IntentSender prepareDelete(){
        IntentSender sender = null;
        try {
            Uri uri = getContentUri();
            MainApplication.getInstance().getContentResolver().delete(uri, null, null);
        } catch (SecurityException e) {
        if (MediaUtils.isScopedStorage() && e instanceof RecoverableSecurityException) {
                sender = ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender();
            }
        }
        return sender;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;

        if (object == null || getClass() != object.getClass())
            return false;
        VideoDetail that = (VideoDetail) object;

        // The same file path or the same media id identifies the same video
        if (path != null && that.path != null) {
            if (path.equals(that.path)) {
                return true;
            }
        }

        // A negative id counts as unknown, so two objects with id -1 never match here and fall
        // through to the field-by-field check.
        if (id >= 0 && that.id >= 0) {
            if (id == that.id) {
                return true;
            }
        }

        // With no path or id match, every remaining field must agree; TextUtils.equals treats two
        // null strings as equal.
        return width == that.width
                && height == that.height
                && duration == that.duration
                && size == that.size
                && lastModified == that.lastModified
                && TextUtils.equals(title, that.title)
                && TextUtils.equals(displayName, that.displayName)
                && TextUtils.equals(artist, that.artist);
    }

    /**
     * equals matches by path, by id or by every other field, so no field is shared by all videos
     * that are equal: they all hash alike.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    public String getArtist() {
        return artist;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Prefers displayName when it has a dot, else path: display name "clip.webm" gives "webm";
     * display name "clip" with path "/v/clip.mkv" gives "mkv"; with no dot in either, "mp4" is
     * returned. Both displayName and path must be non-null.
     */
    public String getExtension() {
        String fileName = path;
        if (displayName.contains(".")){
            fileName = displayName;
        } else if (!path.contains(".")){
            return "mp4";
        }
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    public File getFile() {
        return new File(path);
    }

    public int getHeight() {
        return height;
    }

    public long getId() {
        return id;
    }

    public String getMimeType(){
        // Maps the extension through Android's MimeTypeMap, so "mp4" gives "video/mp4"; an
        // extension the map does not know yields null.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension());
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Builds the row URI from id, through the external-volume video collection under scoped
     * storage and through EXTERNAL_CONTENT_URI otherwise; id 42 gives the collection URI followed
     * by /42. delete, prepareDelete, rename and the scoped loadMetadata query all go through it,
     * so id must be set first.
     */
    public Uri getContentUri(){
        Uri contentUri;

        if (MediaUtils.isScopedStorage()) {
            contentUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        return ContentUris.withAppendedId(contentUri, id);
    }

    public int getWidth() {
        return width;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public void setWidth(int width) {
        this.width = width;
    }

    @NonNull
    @Override
    public String toString() {
        return "VideoDetail{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", displayName='" + displayName + '\'' +
                ", artist='" + artist + '\'' +
                ", path='" + path + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", duration=" + duration +
                ", size=" + size +
                ", lastModified=" + lastModified +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order of the Parcel constructor.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(displayName);
        dest.writeString(artist);
        dest.writeString(path);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(duration);
        dest.writeLong(size);
        dest.writeLong(lastModified);
    }

    /**
     * Refreshes fields from the single MediaStore row for this item. Row values are applied only
     * when both duration and size end up above zero; otherwise the object keeps its current
     * fields. If the query or the reads throw, the catch block fills only fields still at zero or
     * less from the file on disk, and only when that file exists.
     */
    public void loadMetadata() {
        if (MediaUtils.isScopedStorage()) {
            // Scoped storage: the row is addressed by id, so path is refreshed from the DATA
            // column, and RELATIVE_PATH is also read to pick the artist.
            try (Cursor cursor = MainApplication.getInstance().getContentResolver()
                    .query(getContentUri(), new String[]{MediaStore.Video.VideoColumns.TITLE,
                                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                                    MediaStore.Video.VideoColumns.ARTIST,
                                    MediaStore.Video.VideoColumns.DATA,
                                    MediaStore.Video.VideoColumns.WIDTH,
                                    MediaStore.Video.VideoColumns.HEIGHT,
                                    MediaStore.Video.VideoColumns.DURATION,
                                    MediaStore.Video.VideoColumns.SIZE,
                                    MediaStore.Video.VideoColumns.DATE_MODIFIED,
                                    MediaStore.Video.VideoColumns.RELATIVE_PATH},
                            null, null, null)) {
                if (cursor != null) {
                    // Only the first row is read; with no row at all the fields stay as they were.
                    if (cursor.moveToNext()) {
                        int titleIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE);
                        int displayNameIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME);
                        int artistIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.ARTIST);
                        int pathIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                        int widthIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.WIDTH);
                        int heightIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.HEIGHT);
                        int durationIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
                        int sizeIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
                        int lastModifiedIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED);
                        // Picks RELATIVE_PATH when isScopedStorage() is true; getColumnIndex gives
                        // -1 for a column not in the cursor, and the read further down is skipped
                        // in that case.
                        int relativePathIndex = cursor.getColumnIndex(MediaUtils.isScopedStorage() ?
                                MediaStore.Video.VideoColumns.RELATIVE_PATH :
                                MediaStore.Video.VideoColumns.DATA);

                        String filePath = cursor.getString(pathIndex);
                        int duration = cursor.getInt(durationIndex);
                        long size = cursor.getLong(sizeIndex);
                        File file = new File(filePath);
                        // A row size of zero or less is replaced by the file length, but only when
                        // the file exists.
                        if (size <= 0 && file.exists()) {
                            size = file.length();
                        }
                        // Duration fallback order: MediaUtils reading the content URI first, then
                        // MediaUtils reading the file path.
                        if (duration <= 0) {
                            duration = MediaUtils.getDurationFromUri(MainApplication.getInstance(), getContentUri());
                            if (duration <= 0) {
                                duration = MediaUtils.getDurationFromPath(MainApplication.getInstance(), filePath);
                            }
                        }
                        // Both values must be positive before anything is applied, so a row with
                        // no usable duration or size changes nothing.
                        if (duration > 0 && size > 0) {
                            // DATE_MODIFIED holds seconds; times 1000 gives milliseconds, so 12
                            // becomes 12000. A result of zero or less falls back to the file's own
                            // modification time.
                            Instant instant = Instant.ofEpochMilli(cursor.getLong(lastModifiedIndex) * 1000L);
                            long lastModified = instant.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                            if (lastModified <= 0) {
                                lastModified = file.lastModified();
                            }
                            // Stays null when the column index was -1, and the artist then comes
                            // from the row's ARTIST column.
                            String relativePath = null;
                            if (relativePathIndex >= 0) {
                                relativePath = cursor.getString(relativePathIndex);
                            }
                            String title = cursor.getString(titleIndex);
                            // An empty title is rebuilt from the current path, between the last
                            // '/' and the last '.', so "/movies/clip.mp4" gives "clip"; path is
                            // only replaced by filePath a few lines below.
                            if (TextUtils.isEmpty(title)) {
                                title = getPath().substring(getPath().lastIndexOf("/") + 1,
                                        getPath().lastIndexOf("."));
                            }
                            setTitle(title);
                            setDisplayName(cursor.getString(displayNameIndex));
                            // Videos stored under this app's folder show the app's own artist name
                            setArtist((relativePath != null) && relativePath.contains(MainApplication.getInstance().getPackageName()) ?
                                    MainApplication.getInstance().getString(R.string.artist_name) :
                                    cursor.getString(artistIndex));
                            setPath(filePath);
                            setWidth(cursor.getInt(widthIndex));
                            setHeight(cursor.getInt(heightIndex));
                            setDuration(duration);
                            setSize(size);
                            setLastModified(lastModified);
                        }
                    }
                }
            } catch (Exception e) {
                // Falls back to the file on disk, touching only fields still at zero or less so
                // that values already known are kept.
                File file = getFile();
                if (this.size <= 0 && file.exists()) {
                    setSize(file.length());
                }
                if (duration <= 0 && file.exists()) {
                    setDuration(MediaUtils.getDurationFromPath(MainApplication.getInstance(),path));
                }
                if (lastModified <= 0 && file.exists()) {
                    setLastModified(file.lastModified());
                }
            }
        } else {
            // Before Q the row is matched by its exact path, and the id comes from the row found.
            // Relative path is not queried here, so the artist always comes from the row.
            try (Cursor cursor = MainApplication.getInstance().getContentResolver()
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.VideoColumns._ID,
                                    MediaStore.Video.VideoColumns.TITLE,
                                    MediaStore.Video.VideoColumns.DISPLAY_NAME,
                                    MediaStore.Video.VideoColumns.ARTIST,
                                    MediaStore.Video.VideoColumns.WIDTH,
                                    MediaStore.Video.VideoColumns.HEIGHT,
                                    MediaStore.Video.VideoColumns.DURATION,
                                    MediaStore.Video.VideoColumns.SIZE,
                                    MediaStore.Video.VideoColumns.DATE_MODIFIED},
                            "_data = ?", new String[]{path}, null)) {
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        int idIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
                        int titleIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.TITLE);
                        int displayNameIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME);
                        int artistIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.ARTIST);
                        int widthIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.WIDTH);
                        int heightIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.HEIGHT);
                        int durationIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
                        int sizeIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.SIZE);
                        int lastModifiedIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATE_MODIFIED);

                        // Size and duration use the same fallbacks as the scoped branch, but the
                        // file comes from the stored path, which this branch never changes.
                        int duration = cursor.getInt(durationIndex);
                        long size = cursor.getLong(sizeIndex);
                        File file = getFile();
                        if (size <= 0 && file.exists()) {
                            size = file.length();
                        }
                        if (duration <= 0) {
                            duration = MediaUtils.getDurationFromUri(MainApplication.getInstance(), getContentUri());
                            if (duration <= 0) {
                                duration = MediaUtils.getDurationFromPath(MainApplication.getInstance(), this.path);
                            }
                        }
                        if (duration > 0 && size > 0) {
                            long lastModified;
                            // java.time needs API 26 (Android O); older devices take the file's
                            // modification time directly.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Instant instant = Instant.ofEpochMilli(cursor.getLong(lastModifiedIndex) * 1000L);
                                lastModified = instant.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                                if (lastModified <= 0) {
                                    lastModified = file.lastModified();
                                }
                            } else {
                                lastModified = file.lastModified();
                            }

                            String title = cursor.getString(titleIndex);
                            if (TextUtils.isEmpty(title)) {
                                title = getPath().substring(getPath().lastIndexOf("/") + 1,
                                        getPath().lastIndexOf("."));
                            }
                            setTitle(title);
                            setDisplayName(cursor.getString(displayNameIndex));
                            setArtist(cursor.getString(artistIndex));
                            // Storing the matched row's id lets getContentUri address this item in
                            // later calls.
                            setId(cursor.getLong(idIndex));
                            setWidth(cursor.getInt(widthIndex));
                            setHeight(cursor.getInt(heightIndex));
                            setDuration(duration);
                            setSize(size);
                            setLastModified(lastModified);
                        }
                    }
                }
            } catch (Exception e) {
                // Same fallback as the scoped branch: only fields still at zero or less are
                // filled, and only from a file that exists.
                File file = getFile();
                if (this.size <= 0 && file.exists()) {
                    setSize(file.length());
                }
                if (duration <= 0 && file.exists()) {
                    setDuration(MediaUtils.getDurationFromPath(MainApplication.getInstance(),path));
                }
                if (lastModified <= 0 && file.exists()) {
                    setLastModified(file.lastModified());
                }
            }
        }
    }

    /**
     * Writes the current title and displayName into the row, so callers set those fields first;
     * artist, width and height are not written. Under scoped storage a
     * RecoverableSecurityException returns the consent prompt's IntentSender; null means the
     * update ran without a security exception or the exception was not recoverable.
     */
    public IntentSender rename(){
        IntentSender intentSender = null;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Video.VideoColumns.TITLE, title);
            contentValues.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, displayName);
            MainApplication.getInstance().getContentResolver().update(getContentUri(), contentValues, null, null);
        } catch (SecurityException e) {
            if (MediaUtils.isScopedStorage() && e instanceof RecoverableSecurityException) {
                intentSender = ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender();
            }
        }
        return intentSender;
    }
}

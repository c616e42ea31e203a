/*
 * Holds one audio item from the device's MediaStore: its row id, album id, title, display name,
 * file path, duration, size and modification time. Instances travel between components as
 * Parcelables and sort case-insensitively by title. loadMetadata refreshes the fields from the
 * matching MediaStore row, found by row id under scoped storage and by exact file path otherwise,
 * and falls back to the file on disk and MediaUtils when values are missing. delete, prepareDelete
 * and rename act on the row addressed by getContentUri, so id must already name the right row.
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

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;

import util.MediaUtils;

/**
 * compareTo looks only at title while equals matches by path, by id or by all other fields, so two
 * items with equal titles sort as equal yet may still be unequal objects.
 */
public class SoundDetail implements Parcelable, Comparable<SoundDetail> {

    /**
     * MediaStore row id; getContentUri appends it to the audio collection URI, and equals only
     * matches on it when both sides are zero or more.
     */
    public long id;
    /**
     * Album row id, appended to the album-art collection URI by getAlbumArtUri.
     */
    public long albumId;
    public String title;
    public String displayName;
    /**
     * Absolute file path; getFile, getExtension and the title fallback in loadMetadata read it,
     * and the pre-Q lookup matches the row on it exactly.
     */
    public String path;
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

    public SoundDetail(long id, long albumId, String title, String displayName,
                       String path, long duration, long size, long lastModified) {
        this.id = id;
        this.albumId = albumId;
        this.title = title;
        this.displayName = displayName;
        this.path = path;
        this.duration = duration;
        this.size = size;
        this.lastModified = lastModified;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing either side alone
     * shifts every later field to the wrong member.
     */
    public SoundDetail(Parcel in) {
        id = in.readLong();
        albumId = in.readLong();
        title = in.readString();
        displayName = in.readString();
        path = in.readString();
        duration = in.readLong();
        size = in.readLong();
        lastModified = in.readLong();
    }

    /**
     * Lets Android rebuild SoundDetail objects and arrays from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<SoundDetail> CREATOR = new Creator<SoundDetail>() {
        @Override
        public SoundDetail createFromParcel(Parcel in) {
            return new SoundDetail(in);
        }

        @Override
        public SoundDetail[] newArray(int size) {
            return new SoundDetail[size];
        }
    };

    @Override
    public int compareTo(@NonNull SoundDetail soundDetail) {
        // Case-insensitive title order, so "beta" sorts after "Alpha".
        return title.compareToIgnoreCase(soundDetail.title);
    }

    /**
     * Removes the file first, then the MediaStore row. A file that is already gone still counts as
     * success, so its row is cleaned up; a file that exists but cannot be deleted leaves the row
     * in place and returns false. The result is true once the resolver call returns, whatever row
     * count it reports, and any exception turns into false.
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
     * yields the IntentSender of the system consent prompt; a null result means either the delete
     * ran without a security exception or the exception was not recoverable.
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
        SoundDetail that = (SoundDetail) object;

        // The same file path or the same media id identifies the same sound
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
        return albumId == that.albumId
                && duration == that.duration
                && size == that.size
                && lastModified == that.lastModified
                && TextUtils.equals(title, that.title)
                && TextUtils.equals(displayName, that.displayName);
    }

    /**
     * equals matches by path, by id or by every other field, so no field is shared by all sounds
     * that are equal: they all hash alike.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    public Uri getAlbumArtUri() {
        // Appends albumId to the album-art collection URI, so albumId 7 gives that URI followed by
        // /7.
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(sArtworkUri, albumId);
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Prefers displayName when it has a dot, else path: display name "song.wav" gives "wav";
     * display name "song" with path "/m/song.m4a" gives "m4a"; with no dot in either, "mp3" is
     * returned. Both displayName and path must be non-null.
     */
    public String getExtension() {
        String fileName = path;
        if (displayName.contains(".")){
            fileName = displayName;
        } else if (!path.contains(".")){
            return "mp3";
        }
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    public File getFile() {
        return new File(path);
    }

    public long getId() {
        return id;
    }

    /**
     * Maps the extension through Android's MimeTypeMap, so "mp3" gives "audio/mpeg"; an extension
     * the map does not know yields null.
     */
    public String getMimeType(){
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension());
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Builds the row URI from id, through the external-volume audio collection under scoped
     * storage and through EXTERNAL_CONTENT_URI otherwise; id 42 gives the collection URI followed
     * by /42. delete, prepareDelete, rename and the scoped loadMetadata query all go through it,
     * so id must be set before they run.
     */
    public Uri getContentUri(){
        Uri contentUri;

        if (MediaUtils.isScopedStorage()) {
            contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        } else {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        return ContentUris.withAppendedId(contentUri, id);
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDuration(long duration) {
        this.duration = duration;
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

    @NonNull
    @Override
    public String toString() {
        return "SoundDetail{" +
                "id=" + id +
                ", albumId='" + albumId + '\'' +
                ", title='" + title + '\'' +
                ", displayName='" + displayName + '\'' +
                ", path='" + path + '\'' +
                ", duration='" + duration + '\'' +
                ", size='" + size + '\'' +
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
        dest.writeLong(albumId);
        dest.writeString(title);
        dest.writeString(displayName);
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeLong(size);
        dest.writeLong(lastModified);
    }

    /**
     * Refreshes fields from the single MediaStore row for this item. Values from the row are
     * applied only when both duration and size end up above zero; otherwise the object keeps its
     * current fields. If the query or the reads throw, the catch block fills only fields still at
     * zero or less from the file on disk, and only when that file exists.
     */
    public void loadMetadata() {
        if (MediaUtils.isScopedStorage()) {
            // Scoped storage: the row is addressed by id, so path is the field refreshed here,
            // from the DATA column.
            try (Cursor cursor = MainApplication.getInstance().getContentResolver()
                    .query(getContentUri(), new String[]{MediaStore.Audio.AudioColumns.ALBUM_ID,
                                    MediaStore.Audio.AudioColumns.TITLE,
                                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                                    MediaStore.Audio.AudioColumns.ARTIST,
                                    MediaStore.Audio.AudioColumns.ALBUM,
                                    MediaStore.Audio.AudioColumns.COMPOSER,
                                    MediaStore.Audio.AudioColumns.DATA,
                                    MediaStore.Audio.AudioColumns.YEAR,
                                    MediaStore.Audio.AudioColumns.DURATION,
                                    MediaStore.Audio.AudioColumns.SIZE,
                                    MediaStore.Audio.AudioColumns.DATE_MODIFIED},
                            null, null, null)) {
                if (cursor != null) {
                    // Only the first row is read; with no row at all the fields stay as they were.
                    if (cursor.moveToNext()) {
                        int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                        int titleIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                        int displayNameIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
                        int pathIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
                        int durationIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
                        int sizeIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
                        int lastModifiedIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_MODIFIED);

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
                            String title = cursor.getString(titleIndex);
                            // An empty title is rebuilt from the current path, between the last
                            // '/' and the last '.', so "/music/song.mp3" gives "song"; path is
                            // only replaced by filePath a few lines below.
                            if (TextUtils.isEmpty(title)) {
                                title = getPath().substring(getPath().lastIndexOf("/") + 1,
                                        getPath().lastIndexOf("."));
                            }
                            setTitle(title);
                            setDisplayName(cursor.getString(displayNameIndex));
                            setAlbumId(cursor.getLong(albumIdIndex));
                            setPath(filePath);
                            setDuration(duration);
                            setSize(size);
                            setLastModified(lastModified);
                        }
                    }
                }
            } catch (Exception e) {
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
            try (Cursor cursor = MainApplication.getInstance().getContentResolver()
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.AudioColumns._ID,
                                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                                    MediaStore.Audio.AudioColumns.TITLE,
                                    MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                                    MediaStore.Audio.AudioColumns.ARTIST,
                                    MediaStore.Audio.AudioColumns.ALBUM,
                                    MediaStore.Audio.AudioColumns.COMPOSER,
                                    MediaStore.Audio.AudioColumns.YEAR,
                                    MediaStore.Audio.AudioColumns.DURATION,
                                    MediaStore.Audio.AudioColumns.SIZE,
                                    MediaStore.Audio.AudioColumns.DATE_MODIFIED},
                            "_data = ?", new String[]{path}, null)) {
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID);
                        int titleIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
                        int displayNameIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
                        int idIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
                        int durationIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
                        int sizeIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE);
                        int lastModifiedIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATE_MODIFIED);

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
                            setAlbumId(cursor.getLong(albumIdIndex));
                            // Storing the matched row's id lets getContentUri address this item in
                            // later calls.
                            setId(cursor.getLong(idIndex));
                            setDuration(duration);
                            setSize(size);
                            setLastModified(lastModified);
                        }
                    }
                }
            } catch (Exception e) {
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
     * Writes the current title and displayName into the row, so callers set those fields first.
     * Under scoped storage a RecoverableSecurityException returns the consent prompt's
     * IntentSender; null means the update ran without a security exception or the exception was
     * not recoverable.
     */
    public IntentSender rename(){
        IntentSender intentSender = null;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Audio.AudioColumns.TITLE, title);
            contentValues.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, displayName);
            MainApplication.getInstance().getContentResolver().update(getContentUri(), contentValues, null, null);
        } catch (SecurityException e) {
            if (MediaUtils.isScopedStorage() && e instanceof RecoverableSecurityException) {
                intentSender = ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender();
            }
        }
        return intentSender;
    }
}

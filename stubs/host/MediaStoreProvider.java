// Stand-in for the device's MediaStore provider: the video and audio collections over SQLite, with ffprobe as its media scanner.
package host;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.function.BiConsumer;

/**
 * Answers content://media/<volume>/video/media[/id] and content://media/<volume>/audio/media[/id];
 * the external and external_primary volumes share one table per kind. Rows point at real files
 * under Environment.getExternalStorageDirectory().
 */
public class MediaStoreProvider extends ContentProvider {

    /** Action of the PendingIntent that createDeleteRequest gets; its ClipData holds the Uris. */
    public static final String ACTION_DELETE_REQUEST = "host.action.DELETE_REQUEST";

    /** Told of each file the scanner has just read, with what ffprobe said of it, if set. */
    public static BiConsumer<File, ContentValues> scanned;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int VIDEO = 1, VIDEO_ID = 2, AUDIO = 3, AUDIO_ID = 4;

    static {
        // Any volume segment matches, so internal and unknown volume names reach the same tables;
        // the system provider keeps the internal volume apart and rejects unknown ones.
        MATCHER.addURI("media", "*/video/media", VIDEO);
        MATCHER.addURI("media", "*/video/media/#", VIDEO_ID);
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null name gives an in-memory database, so rows last only while this process runs,
        // unlike the system's media database.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : new String[]{"video", "audio"}) {
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                            + " _display_name TEXT, artist TEXT, album TEXT, composer TEXT, year INTEGER, _data TEXT,"
                            + " relative_path TEXT, mime_type TEXT, width INTEGER, height INTEGER, duration INTEGER,"
                            + " _size INTEGER, date_added INTEGER, date_modified INTEGER, is_pending INTEGER DEFAULT 0,"
                            + " album_id INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case VIDEO:
            case VIDEO_ID:
                return "video";
            case AUDIO:
            case AUDIO_ID:
                return "audio";
            default:
                throw new IllegalArgumentException("Unknown Uri " + uri);
        }
    }

    /** The selection, narrowed to the row's id when the Uri names one. */
    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match != VIDEO_ID && match != AUDIO_ID) return selection;
        String id = "_id=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? id : id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Pending rows and other apps' rows are all returned; by default the system provider
        // leaves out IS_PENDING rows and, without read permission, others' items.
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here; the system provider answers a collection Uri with a
        // vnd.android.cursor.dir type and an item Uri with its MIME type.
        return null;
    }

    /**
     * A row given RELATIVE_PATH and DISPLAY_NAME gets its _data under external storage; a row given
     * _data gets its RELATIVE_PATH and DISPLAY_NAME from it.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues(values);
        File root = Environment.getExternalStorageDirectory();
        // Any relative path and name are accepted; the system provider allows only a collection's
        // standard top-level folders, such as Movies or DCIM for video.
        if (row.getAsString("_data") == null && row.getAsString("relative_path") != null && row.getAsString("_display_name") != null) {
            File file = new File(new File(root, row.getAsString("relative_path")), row.getAsString("_display_name"));
            file.getParentFile().mkdirs();
            row.put("_data", file.getPath());
        }
        String data = row.getAsString("_data");
        if (data != null) {
            File file = new File(data);
            if (row.getAsString("_display_name") == null) row.put("_display_name", file.getName());
            if (row.getAsString("relative_path") == null && data.startsWith(root.getPath() + "/")) {
                row.put("relative_path", file.getParent().substring(root.getPath().length() + 1) + "/");
            }
        }
        String name = row.getAsString("_display_name");
        if (row.getAsString("title") == null && name != null) {
            row.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        long now = System.currentTimeMillis() / 1000;
        if (!row.containsKey("date_added")) row.put("date_added", now);
        if (!row.containsKey("date_modified")) row.put("date_modified", now);
        long id = helper.getWritableDatabase().insert(table, null, row);
        scan(table, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * A new DISPLAY_NAME or RELATIVE_PATH moves the row's file, as the system does.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No ownership check here or in delete; the system provider refuses with a
        // RecoverableSecurityException when an app changes or deletes another app's item without
        // the user's consent.
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        try (Cursor cursor = db.query(table, new String[]{"_id", "_data"}, where(uri, selection), selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues(values);
                if (cursor.getString(1) != null && !values.containsKey("_data")
                        && (values.containsKey("_display_name") || values.containsKey("relative_path"))) {
                    File old = new File(cursor.getString(1));
                    File dir = values.containsKey("relative_path")
                            ? new File(Environment.getExternalStorageDirectory(), values.getAsString("relative_path"))
                            : old.getParentFile();
                    File moved = new File(dir, values.containsKey("_display_name") ? values.getAsString("_display_name") : old.getName());
                    dir.mkdirs();
                    old.renameTo(moved);
                    row.put("_data", moved.getPath());
                }
                count += db.update(table, row, "_id=" + cursor.getLong(0), null);
                scan(table, cursor.getLong(0));
            }
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The rows' files go too.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = where(uri, selection);
        try (Cursor cursor = db.query(table, new String[]{"_data"}, where, selectionArgs, null, null, null)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(0) != null) new File(cursor.getString(0)).delete();
            }
        }
        int count = db.delete(table, where, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = helper.getReadableDatabase().query(table(uri), new String[]{"_data"}, where(uri, null), null, null, null, null)) {
            if (!cursor.moveToFirst() || cursor.getString(0) == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * MediaStore.createDeleteRequest calls "create_delete_request" with the Uris as "clip_data" and
     * takes the PendingIntent from "result". Nothing is deleted here: whoever answers the request
     * (the host's Device, standing in for the user) deletes the Uris in the intent's ClipData.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) return super.call(method, arg, extras);
        Intent intent = new Intent(ACTION_DELETE_REQUEST);
        intent.setClipData(extras.getParcelable("clip_data", ClipData.class));
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /**
     * The media scanner: a row whose file exists but whose duration (or, for a video, width or
     * height) is unknown gets them from ffprobe, with its size and modification time.
     */
    private void scan(String table, long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        File file;
        try (Cursor cursor = db.query(table, new String[]{"_data", "duration", "width", "height"}, "_id=" + id, null, null, null, null)) {
            if (!cursor.moveToFirst() || cursor.getString(0) == null) return;
            file = new File(cursor.getString(0));
            boolean known = cursor.getLong(1) > 0 && (table.equals("audio") || (cursor.getInt(2) > 0 && cursor.getInt(3) > 0));
            if (known || !file.isFile() || file.length() == 0) return;
        }
        // Only duration, size and, for video, dimensions are read; the system scanner also fills
        // in the MIME type and tags such as artist and album.
        ContentValues values = probe(file);
        if (scanned != null) scanned.accept(file, values);
        values.put("_size", file.length());
        values.put("date_modified", file.lastModified() / 1000);
        db.update(table, values, "_id=" + id, null);
    }

    /**
     * The file's duration in ms and, for a video, its width and height, as read by ffprobe.
     */
    public static ContentValues probe(File file) {
        ContentValues values = new ContentValues();
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=width,height",
                    "-of", "default=nw=1", file.getPath()).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] pair = line.split("=", 2);
                    if (pair.length < 2 || values.containsKey(pair[0]) || !pair[1].matches("[0-9.]+")) continue;
                    if (pair[0].equals("duration")) values.put("duration", Math.round(Double.parseDouble(pair[1]) * 1000));
                    else if (pair[0].equals("width") || pair[0].equals("height")) values.put(pair[0], Integer.parseInt(pair[1]));
                }
            }
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }
}

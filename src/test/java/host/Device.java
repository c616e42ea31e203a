// Stand-in for the device's media: registers the MediaStore stand-in, makes sample media with ffmpeg and tells Robolectric's player and metadata reader about real files.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The host's side of the device, shared by the tests and the start command: call setUp() once the
 * Robolectric application exists (in a test's @Before).
 */
public class Device {

    /** Sample media and their frames, made once and kept between runs. */
    public static final File CACHE = new File("target/sample-media");

    /** The samples, in the public Movies and Music folders of external storage. */
    public static final String VIDEO_12S = "sample_12s_640x360.mp4";
    public static final String VIDEO_8S = "sample_8s_320x240.mp4";
    public static final String VIDEO_3S = "sample_3s_320x240.mp4";
    public static final String MUSIC_10S = "sample_10s.mp3";

    /**
     * Registers the MediaStore stand-in, hooks the player and metadata reader to real files and
     * puts the sample media on the device, each with its MediaStore row.
     */
    public static void setUp() {
        // Robolectric keeps the public folders (Movies, Music...) apart from external storage; on
        // the device they are inside it, and the stand-in MediaStore derives RELATIVE_PATH from that.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Set before the samples are added: each insert makes the provider scan the file, and this
        // hook then calls register, so the metadata reader learns each sample's path and Uris.
        MediaStoreProvider.scanned = Device::register;
        // ShadowMediaPlayer asks this for each data source. The DataSource's dataSource string,
        // read by reflection, is turned back into a file, and that file's probed duration in ms is
        // returned. The 0 passed with it is the preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = fileOf(ReflectionHelpers.getField(source, "dataSource"));
            // A source that names no file, names a directory, or has no probed duration gives
            // null.
            Integer duration = file == null || !file.isFile() ? null : MediaStoreProvider.probe(file).getAsInteger("duration");
            return duration == null ? null : new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
        // In this sample only, -g 15 at 15 fps puts a keyframe every second; the other samples
        // keep the encoder's default spacing. CRF 40 with the ultrafast preset makes small,
        // low-quality files.
        addSample(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES, VIDEO_12S, "video/mp4",
                "-f", "lavfi", "-i", "testsrc2=size=640x360:rate=15", "-f", "lavfi", "-i", "sine=frequency=440", "-t", "12",
                "-g", "15", "-c:v", "libx264", "-preset", "ultrafast", "-crf", "40", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "32k");
        addSample(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES, VIDEO_8S, "video/mp4",
                "-f", "lavfi", "-i", "testsrc2=size=320x240:rate=15", "-f", "lavfi", "-i", "sine=frequency=660", "-t", "8",
                "-c:v", "libx264", "-preset", "ultrafast", "-crf", "40", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "32k");
        addSample(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES, VIDEO_3S, "video/mp4",
                "-f", "lavfi", "-i", "testsrc2=size=320x240:rate=15", "-f", "lavfi", "-i", "sine=frequency=880", "-t", "3",
                "-c:v", "libx264", "-preset", "ultrafast", "-crf", "40", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "32k");
        // Audio only, so probe yields no width and register gives this file duration metadata but
        // no frames.
        addSample(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MUSIC, MUSIC_10S, "audio/mpeg",
                "-f", "lavfi", "-i", "sine=frequency=330", "-t", "10", "-c:a", "libmp3lame", "-b:a", "64k");
    }

    /**
     * Copies the sample, made with ffmpeg if not cached yet, into the public folder and inserts it
     * by path, as the device's own file; the stand-in's scanner fills in its duration and size.
     */
    private static void addSample(Uri collection, String folder, String name, String mimeType, String... ffmpegArgs) {
        // The cache name starts with the hex hash of the ffmpeg arguments, so changing any
        // argument, such as a different -t, makes a new file instead of reusing the old one.
        File made = new File(CACHE, Integer.toHexString(Arrays.hashCode(ffmpegArgs)) + "-" + name);
        if (!made.exists()) {
            CACHE.mkdirs();
            // ffmpeg writes to part-<name>, and only a finished run is renamed to the final name.
            // A run cut short therefore never leaves a file that the exists() check would take as
            // done, and -y lets the next run overwrite the leftover.
            File part = new File(CACHE, "part-" + name);
            List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
            command.addAll(Arrays.asList(ffmpegArgs));
            command.add(part.getPath());
            run(command);
            part.renameTo(made);
        }
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            // REPLACE_EXISTING lets setUp run again over files already in the public folder.
            Files.copy(made.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Only the path and MIME type are given; duration and size come from the provider's scan
        // of the file.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // IS_MUSIC = 1 is set only for rows in the audio collection, which here means the MP3.
        if (collection.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        resolver().insert(collection, values);
    }

    /**
     * Tells MediaMetadataRetriever's shadow a file's duration, width, height and frames, under its path and
     * under the content Uris (external and external_primary) of its MediaStore rows. The stand-in
     * MediaStore calls this for each file it scans; call it for a file the app writes or renames
     * outside MediaStore before the app reads it. MediaPlayer needs no call: it asks ffprobe itself.
     */
    public static void register(File file) {
        register(file, MediaStoreProvider.probe(file));
    }

    private static void register(File file, ContentValues info) {
        // A file that probe gives no duration for is not treated as media and gets no metadata at
        // all.
        if (info.getAsInteger("duration") == null) return;
        List<DataSource> sources = new ArrayList<>();
        sources.add(DataSource.toDataSource(file.getPath()));
        for (String kind : new String[]{"video", "audio"}) {
            try (Cursor cursor = resolver().query(Uri.parse("content://media/external/" + kind + "/media"), new String[]{"_id"},
                    "_data=?", new String[]{file.getPath()}, null)) {
                while (cursor.moveToNext()) {
                    for (String volume : new String[]{MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_EXTERNAL_PRIMARY}) {
                        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/" + volume + "/" + kind + "/media"), cursor.getLong(0));
                        sources.add(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri));
                    }
                }
            }
        }
        Map<DataSource, Map<Long, Bitmap>> framesBySource = ReflectionHelpers.getStaticField(ShadowMediaMetadataRetriever.class, "frames");
        // Only a probe with a width counts as video; its frames are extracted once, and that one
        // map is shared by every source of the file.
        Map<Long, Bitmap> frames = info.containsKey("width") ? frames(file) : null;
        for (DataSource source : sources) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, info.getAsString("duration"));
            if (frames != null) {
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, info.getAsString("width"));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, info.getAsString("height"));
                // Rotation is always reported as 0.
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
                framesBySource.put(source, frames);
            }
        }
    }

    /**
     * One frame a second, 160 px wide, extracted by ffmpeg into the cache, in a framesByTime map.
     */
    private static Map<Long, Bitmap> frames(File file) {
        // The cache folder is keyed by file name and length, so a file with the same name but a
        // different size has its frames extracted again.
        File dir = new File(CACHE, "frames/" + file.getName() + "-" + file.length());
        if (!dir.exists()) {
            // Frames are extracted into a .part folder that is renamed only after ffmpeg succeeds,
            // so an interrupted run is never read as a finished cache.
            File part = new File(dir.getPath() + ".part");
            part.mkdirs();
            // fps=1 keeps one frame a second, and scale=160:-2 makes each frame 160 px wide with
            // the height following the aspect ratio, rounded to an even number. Output files are
            // numbered from 001.png.
            run(Arrays.asList("ffmpeg", "-y", "-v", "error", "-i", file.getPath(), "-vf", "fps=1,scale=160:-2",
                    new File(part, "%03d.png").getPath()));
            part.renameTo(dir);
        }
        TreeMap<Long, Bitmap> frames = framesByTime();
        for (File png : dir.listFiles()) {
            // 001.png is second 0, keyed 0 µs; 012.png is second 11, keyed 11,000,000 µs. The
            // order listFiles returns does not matter, since the TreeMap sorts by time.
            long second = Integer.parseInt(png.getName().substring(0, 3)) - 1;
            frames.put(second * 1_000_000L, BitmapFactory.decodeFile(png.getPath()));
        }
        return frames;
    }

    /**
     * An empty map of a video's frames by time in µs. The metadata reader's shadow looks frames up
     * by exact time; this map answers any time with the frame at or before it (or the first).
     */
    public static TreeMap<Long, Bitmap> framesByTime() {
        return new TreeMap<Long, Bitmap>() {
            @Override
            public Bitmap get(Object time) {
                // A time of 2,500,000 µs gets the frame keyed 2,000,000, and a time before the
                // first key gets the first frame. An empty map gives null, and a key that is not a
                // Long fails the cast.
                Map.Entry<Long, Bitmap> entry = floorEntry((Long) time);
                if (entry == null) entry = firstEntry();
                return entry == null ? null : entry.getValue();
            }
        };
    }

    /**
     * Answers, as the user would, the request that the app made with
     * MediaStore.createDeleteRequest and started with startIntentSenderForResult: if allowed, the
     * Uris' rows and files are deleted and the activity gets RESULT_OK, else RESULT_CANCELED.
     */
    public static void answerDeleteRequest(Activity activity, boolean allow) {
        // Only the last request is answered, so call this after the app has started its request
        // and before it starts another.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        PendingIntent pendingIntent = ((RoboIntentSender) request.intentSender).getPendingIntent();
        // The Uris to delete are read from the ClipData of the intent that the PendingIntent
        // holds.
        ClipData uris = shadowOf(pendingIntent).getSavedIntent().getClipData();
        if (allow) {
            for (int i = 0; i < uris.getItemCount(); i++) {
                // Each delete goes through the resolver to whichever provider holds the media
                // authority at that moment.
                resolver().delete(uris.getItemAt(i).getUri(), null, null);
            }
        }
        // The result reaches the activity under the request code the activity gave, with no data
        // Intent.
        shadowOf(activity).callOnActivityResult(request.requestCode, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /**
     * From now on MediaStore answers every insert with null, as a volume that takes no new row
     * does; the rest is still answered by the stand-in.
     */
    public static void refuseInserts() {
        // The provider registered now is captured first, so the replacement can hand queries,
        // deletes and updates on to it; call this after setUp.
        ContentProvider store = ShadowContentResolver.getProvider(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // Replaces the provider for the media authority from here on.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return store.query(uri, projection, selection, args, order);
            }

            @Override
            public String getType(Uri uri) {
                // No Uri has a MIME type while inserts are refused.
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return store.delete(uri, selection, args);
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return store.update(uri, values, selection, args);
            }
        });
    }

    /** The file a player's source names: a path, a file:// Uri or a MediaStore content Uri. */
    private static File fileOf(String source) {
        // A content Uri is resolved through its row's _data column; no row, a null cursor or a
        // provider error all give null.
        if (source.startsWith("content://")) {
            try (Cursor cursor = resolver().query(Uri.parse(source), new String[]{"_data"}, null, null, null)) {
                return cursor != null && cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
            } catch (RuntimeException e) {
                return null;
            }
        }
        return new File(source.startsWith("file://") ? Uri.parse(source).getPath() : source);
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static void run(List<String> command) {
        try {
            // inheritIO sends ffmpeg's output to the host's console; a non-zero exit or a failure
            // to start ends in IllegalStateException.
            Process process = new ProcessBuilder(command).inheritIO().start();
            if (process.waitFor() != 0) throw new IllegalStateException("failed: " + command);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper until the condition holds, for work the app does off the main thread
     * (ffmpeg, loaders, copies); fails after the timeout.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before any idling, so a condition that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            // The deadline is checked only between polls, so a timeout can be reported up to one
            // idle and 20 ms late.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            // Runs what background work has posted to the main thread; the 20 ms sleep then gives
            // those threads time to go on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** ffprobe's values of the given entries for a file, one line a stream, lines joined by ";". */
    public static String ffprobe(String path, String entries) throws Exception {
        // csv=p=0 prints only the values, comma-separated, with no section names. For example,
        // entries stream=width,height on a file whose only stream is 640×360 video give 640,360.
        // Only standard output is read, up to its end.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path).start();
        return new BufferedReader(new InputStreamReader(process.getInputStream())).lines().collect(Collectors.joining(";"));
    }
}

/*
 * Runs SoundExtractor end to end under Robolectric with real ffmpeg and ffprobe on the host. The
 * first test saves the sound of one sample three times, choosing a different format each time,
 * then checks the MediaStore rows and the codecs of the files. It also checks that each save hands
 * off to MyStudio on its sounds page. The second test makes a video with no audio track and checks
 * that saving fails without writing anything. It then checks that leaving the screen while playing
 * stops the progress callbacks.
 */
package com.renberen.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.appcompat.widget.Toolbar;

import com.renberen.videoeditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.Device;

@RunWith(RobolectricTestRunner.class)
public class SoundExtractorTest {

    /**
     * The relative path under which the extractor's saves appear in MediaStore; queries match it
     * exactly, including the trailing slash.
     */
    static final String MUSIC_DIR = Environment.DIRECTORY_MUSIC + "/com.renberen.videoeditor/";

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void soundIsSavedAsMp3ThenWavThenM4aAndMyStudioOpensOnAudio() throws Exception {
        // Each format uses a fresh activity, because a successful save ends the screen and starts
        // MyStudio.
        for (int format : new int[]{R.id.rb_mp3, R.id.rb_wav, R.id.rb_m4a}) {
            SoundExtractor activity = Robolectric.buildActivity(SoundExtractor.class).setup().get();
            VideoRotationTest.pick(activity, Device.VIDEO_12S);
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(format).performClick();
            VideoRotationTest.save(activity);
            Intent studio = shadowOf(activity).getNextStartedActivity();
            assertEquals(MyStudio.class.getName(), studio.getComponent().getClassName());
            // The Intent that a save starts must open MyStudio on page 1, the sounds page.
            assertEquals(1, Robolectric.buildActivity(MyStudio.class, studio).setup().get().viewPager.getCurrentItem());
        }
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_display_name", "_data", "duration"}, "relative_path=?", new String[]{MUSIC_DIR}, "_id")) {
            for (String expected : new String[]{"sample_12s_640x360.mp3 mp3", "sample_12s_640x360.wav pcm_s16le",
                    "sample_12s_640x360.m4a aac"}) {
                assertTrue(cursor.moveToNext());
                // ffprobe reports the codec actually written: mp3, 16-bit PCM for wav, and AAC for
                // m4a.
                assertEquals(expected, cursor.getString(0) + " " + Device.ffprobe(cursor.getString(1), "stream=codec_name"));
                // Each extract keeps the full 12 s of the sample, within 100 ms.
                assertEquals(12000, cursor.getLong(2), 100);
            }
            // Exactly three rows exist, so no save left a duplicate or extra entry.
            assertFalse(cursor.moveToNext());
        }
    }

    @Test
    public void videoWithoutSoundFailsAndStays() throws Exception {
        File silent = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "silent_6s.mp4");
        // The host ffmpeg draws 6 s of test pattern with only a video stream, giving an input that
        // has no sound to extract.
        Process process = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc2=size=320x240:rate=15", "-t", "6",
                "-c:v", "libx264", "-preset", "ultrafast", silent.getPath()).inheritIO().start();
        assertEquals(0, process.waitFor());
        ContentValues values = new ContentValues();
        // Registering the file path in MediaStore makes the file appear in the video picker.
        values.put(MediaStore.MediaColumns.DATA, silent.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        ActivityController<SoundExtractor> controller = Robolectric.buildActivity(SoundExtractor.class).setup();
        SoundExtractor activity = controller.get();
        VideoRotationTest.pick(activity, silent.getName());
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        String failed = activity.getString(R.string.save_failed);
        // The failure is reported only as a toast, and may take up to 30 s to arrive.
        Device.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertFalse(activity.isFinishing());
        // After the failure the screen is still open, its progress dialog is closed, and no sound
        // row was written.
        assertFalse(activity.progressDialog.isShowing());
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, "relative_path=?", new String[]{MUSIC_DIR}, null)) {
            assertEquals(0, cursor.getCount());
        }

        // Leaving while the preview plays stops its progress updates.
        activity.findViewById(R.id.fl_play_pause).performClick();
        controller.pause().stop().destroy();
        // progressUpdater is posted on handler while the preview plays; destroy must remove it.
        assertFalse(activity.handler.hasCallbacks(activity.progressUpdater));
    }

}

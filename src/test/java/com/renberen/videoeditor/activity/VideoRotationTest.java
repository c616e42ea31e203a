/*
 * Checks the rotation screen: the duration and the playing position follow the player through
 * play, pause and seek. The save item appears only while the transform differs from the starting
 * one. The saved file has the rotated size and puts each source pixel where the preview's view
 * matrix showed it. The second test covers play pressed before the player is ready, progress
 * updates stopping on leave, and a missing file shown as a failure with the seek bar disabled.
 * pick and save are static so other tests can use them.
 */
package com.renberen.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renberen.videoeditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import host.Device;
import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class VideoRotationTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    /** Picks the sample in the VideoSelector the screen started, and hands its result back. */
    static void pick(Activity activity, String sample) {
        // The same launch is also queued as a plain started activity; it is consumed here so a
        // later getNextStartedActivity returns what starts afterwards, such as MyStudio.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        VideoSelector selector = Robolectric.buildActivity(VideoSelector.class, request.intent).setup().get();
        // loadTask becomes null once the list has loaded.
        Device.waitFor(() -> selector.loadTask == null, 10000);
        for (int i = 0; i < selector.videoAdapter.getItemCount(); i++) {
            // Titles are shown without their extension, so the sample file name matches title plus
            // "."; each match is clicked, and its holder must already be laid out.
            if (sample.startsWith(selector.videoAdapter.sortedItems.get(i).getTitle() + ".")) {
                selector.videoList.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        shadowOf(activity).receiveResult(request.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    /** Presses save in the toolbar and OK in the name dialog, then waits for the screen to finish. */
    static void save(Activity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Waits up to 60 s for the encode and the finish.
        Device.waitFor(activity::isFinishing, 60000);
    }

    @Test
    public void rotatedAndMirroredVideoIsSavedAsShown() throws Exception {
        VideoRotation activity = Robolectric.buildActivity(VideoRotation.class).setup().get();
        pick(activity, Device.VIDEO_12S);
        shadowOf(Looper.getMainLooper()).idle();
        TextView position = activity.findViewById(R.id.tv_video_position);
        assertEquals("00:12", ((TextView) activity.findViewById(R.id.tv_video_duration)).getText().toString());

        // Play 3.5 s, then pause: the position follows the player and stops with it.
        activity.findViewById(R.id.fl_play_pause).performClick();
        // Advancing the looper clock 3.5 s shows 00:03 because the text counts whole seconds;
        // after the pause, 2 s more leaves it unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00:03", position.getText().toString());
        activity.findViewById(R.id.fl_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("00:03", position.getText().toString());
        // Drag the seek bar to three quarters: the text and the player go there.
        SeekBar seekBar = activity.findViewById(R.id.sb_video);
        long now = SystemClock.uptimeMillis();
        // A tap at 75% of the width on a 12 s video lands at 9 s, shown as 00:09.
        float x = seekBar.getWidth() * 0.75f, y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:09", position.getText().toString());
        assertEquals(seekBar.getProgress(), activity.videoView.getCurrentPosition());

        MenuItem saveItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_save);
        // Save stays hidden until the transform changes, and reset hides it again.
        assertFalse(saveItem.isVisible());
        activity.findViewById(R.id.btn_rotate_90).performClick();
        activity.findViewById(R.id.btn_flip_vertical).performClick();
        assertTrue(saveItem.isVisible());
        activity.findViewById(R.id.btn_reset).performClick();
        assertFalse(saveItem.isVisible());
        activity.findViewById(R.id.btn_rotate_90).performClick();
        activity.findViewById(R.id.btn_flip_vertical).performClick();
        // Where the preview puts each point of the video: the view's own transform.
        Matrix shown = activity.videoView.getMatrix();
        float w = activity.videoView.getWidth(), h = activity.videoView.getHeight();
        float[] corners = {0, 0, w, h};
        shown.mapPoints(corners);
        save(activity);

        assertEquals(MyStudio.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        File saved;
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"},
                "relative_path=?", new String[]{Environment.DIRECTORY_MOVIES + "/" + activity.getPackageName() + "/"}, null)) {
            assertTrue(cursor.moveToFirst());
            saved = new File(cursor.getString(0));
        }
        ContentValues info = MediaStoreProvider.probe(saved);
        // A 90° turn of 640x360 gives 360x640, and the length stays 12000 ms.
        assertEquals(360, (int) info.getAsInteger("width"));
        assertEquals(640, (int) info.getAsInteger("height"));
        assertEquals(12000, (int) info.getAsInteger("duration"));
        // Each source pixel lands where the preview showed it.
        BufferedImage source = frame(new File(activity.videoDetail.getPath())), output = frame(saved);
        float minX = Math.min(corners[0], corners[2]), minY = Math.min(corners[1], corners[3]);
        float spanX = Math.abs(corners[0] - corners[2]), spanY = Math.abs(corners[1] - corners[3]);
        long diff = 0;
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 20; j++) {
                // Samples a 20x20 grid at cell centres. Each point is mapped through the preview
                // matrix, normalised to the corners' box and scaled to output pixels, while the
                // expected colour is taken at the same fractions of the source.
                float[] point = {(i + 0.5f) / 20 * w, (j + 0.5f) / 20 * h};
                shown.mapPoints(point);
                int expected = source.getRGB((int) ((i + 0.5f) / 20 * source.getWidth()), (int) ((j + 0.5f) / 20 * source.getHeight()));
                int actual = output.getRGB((int) ((point[0] - minX) / spanX * output.getWidth()), (int) ((point[1] - minY) / spanY * output.getHeight()));
                // Shifts 0, 8 and 16 take blue, green and red from the packed ARGB int; 400 points
                // times 3 channels give the 1200 in the mean.
                for (int shift = 0; shift < 24; shift += 8) diff += Math.abs((expected >> shift & 255) - (actual >> shift & 255));
            }
        }
        assertTrue("mean difference " + diff / 1200, diff / 1200 < 30);
    }

    @Test
    public void playTappedBeforeReadyStartsOnceReadyAndAnUnplayableFileIsReported() {
        ActivityController<VideoRotation> controller = Robolectric.buildActivity(VideoRotation.class).setup();
        VideoRotation activity = controller.get();
        pick(activity, Device.VIDEO_12S);
        activity.findViewById(R.id.fl_play_pause).performClick();
        // The player is not ready yet, so nothing plays; idling lets it become ready, and the
        // pending play then starts.
        assertFalse(activity.videoView.isPlaying());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.videoView.isPlaying());
        // Leaving while it plays stops the progress updates.
        controller.pause().stop().destroy();
        assertFalse(activity.handler.hasCallbacks(activity.progressUpdater));

        // The picked file is gone by the time the player opens it.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), Device.VIDEO_8S).delete();
        VideoRotation other = Robolectric.buildActivity(VideoRotation.class).setup().get();
        pick(other, Device.VIDEO_8S);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other.getString(R.string.alert_title_failure), ShadowToast.getTextOfLatestToast());
        // A failed open shows the failure title as a toast and leaves the seek bar disabled.
        assertFalse(other.findViewById(R.id.sb_video).isEnabled());
    }

    static BufferedImage frame(File video) throws Exception {
        File png = File.createTempFile("frame", ".png");
        // -y overwrites the empty temp file, -ss 1 takes the frame at one second, and inheritIO
        // sends ffmpeg's messages to the test console; a nonzero exit fails the test.
        Process process = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-ss", "1", "-i", video.getPath(), "-frames:v", "1", png.getPath())
                .inheritIO().start();
        assertEquals(0, process.waitFor());
        BufferedImage image = ImageIO.read(png);
        png.delete();
        return image;
    }
}

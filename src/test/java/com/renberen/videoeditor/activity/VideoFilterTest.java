/*
 * Drives the VideoFilter screen under Robolectric against real sample videos. It checks that
 * saving is offered only once a filter is chosen, and that a failed encode or a refused MediaStore
 * insert shows a toast while the screen stays open. It also checks that a successful save opens
 * MyStudio and writes an inverted copy. Frame pixels are read by running the external ffmpeg
 * program, so it must be on the path, and video picking goes through SoundReplacementTest's
 * helpers.
 */
package com.renberen.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.renberen.videoeditor.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import glfilter.InvertFilter;
import host.Device;

@RunWith(RobolectricTestRunner.class)
public class VideoFilterTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the state Device.setUp prepares.
        Device.setUp();
    }

    /** The first frame as RGB bytes. */
    static byte[] firstFrame(String path) throws Exception {
        // Writes one decoded frame to stdout as packed RGB, three bytes per pixel, so two videos
        // of the same size give arrays of the same length; readAllBytes returns once ffmpeg closes
        // its output.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        return p.getInputStream().readAllBytes();
    }

    /**
     * Only clicks save and then OK in the name dialog; it does not wait for the encode, so callers
     * poll for the outcome themselves.
     */
    static void save(VideoFilter activity) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void savesTheInvertedVideoAndNothingWithoutAFilter() throws Exception {
        VideoFilter activity = Robolectric.buildActivity(VideoFilter.class).setup().get();
        SoundReplacementTest.pick(activity, VideoSelector.class, "sample_8s_320x240");

        // The plain entry offers no save, and saving anyway only asks for a filter.
        assertFalse(activity.saveMenuItem.isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(activity.getString(R.string.msg_select_filter), ShadowToast.getTextOfLatestToast());
        // A null dialog shows the name prompt never opened.
        assertEquals(null, ShadowDialog.getLatestDialog());

        RecyclerView strip = activity.findViewById(R.id.rv_filter);
        // Position 8 may lie off screen, so the strip is scrolled and the test waits until that
        // holder is laid out before clicking it; that entry is the one whose click must set an
        // InvertFilter.
        strip.scrollToPosition(8);
        Device.waitFor(() -> strip.findViewHolderForAdapterPosition(8) != null, 5000);
        strip.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.iv_filter).performClick();
        assertTrue(activity.videoView.glFilter instanceof InvertFilter);
        assertTrue(activity.saveMenuItem.isVisible());

        // A failed encode (the source is gone) closes the dialog and says so.
        File source = new File(activity.videoDetail.getPath()), away = new File(source.getPath() + ".away");
        // Moving the source away makes the encode fail; it is moved back before the second save so
        // the same path then encodes successfully.
        source.renameTo(away);
        save(activity);
        // progressDialog returning to null marks the end of the failed save; the toast is polled
        // separately with its own timeout.
        Device.waitFor(() -> activity.progressDialog == null, 20000);
        Device.waitFor(() -> activity.getString(R.string.save_failed).equals(ShadowToast.getTextOfLatestToast()), 5000);
        away.renameTo(source);

        save(activity);
        Device.waitFor(activity::isFinishing, 60000);
        assertEquals(MyStudio.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.progressDialog.isShowing());

        String saved = SoundReplacementTest.savedVideo(activity);
        assertTrue(saved, saved.endsWith("/sample_8s_320x240 - Invert.mp4"));
        byte[] in = firstFrame(activity.videoDetail.getPath()), out = firstFrame(saved);
        assertEquals(in.length, out.length);
        long error = 0;
        // An inverted byte satisfies out = 255 - in, so each term is zero when exact; for in 200
        // and out 60 the term is 5. The mean over all bytes must stay under 8 to allow for
        // encoding loss.
        for (int i = 0; i < in.length; i++) error += Math.abs((in[i] & 0xff) + (out[i] & 0xff) - 255);
        assertTrue("mean error " + error / in.length, error / in.length < 8);
    }

    @Test
    public void aSaveMediaStoreRefusesIsReportedAndLeavingStopsThePreview() {
        ActivityController<VideoFilter> controller = Robolectric.buildActivity(VideoFilter.class).setup();
        VideoFilter activity = controller.get();
        SoundReplacementTest.pick(activity, VideoSelector.class, "sample_8s_320x240");
        RecyclerView strip = activity.findViewById(R.id.rv_filter);
        // Position 1 is laid out without scrolling, unlike position 8, so its holder can be
        // clicked directly.
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_filter).performClick();

        // From here MediaStore inserts are refused, so the save fails when it records its output,
        // and the screen must report it and stay open.
        Device.refuseInserts();
        save(activity);
        String failed = activity.getString(R.string.save_failed);
        Device.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertFalse(activity.isFinishing());

        // Leaving while the preview plays stops its progress updates.
        activity.findViewById(R.id.fl_play_pause).performClick();
        controller.pause().stop().destroy();
        assertFalse(activity.handler.hasCallbacks(activity.progressUpdater));
    }
}

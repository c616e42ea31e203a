/*
 * Checks two things the timeline depends on, running under Robolectric with native graphics. The
 * first test gives ShadowMediaMetadataRetriever a 40-minute duration, a 160×90 size and one grey
 * frame a minute for a path. It then lays a TimeLineView out 1000 px wide, polls until its
 * thumbnails exist, and reads the last thumbnail's grey to tell which minute it was taken from.
 * The second test checks that KeyedHandler holds an entry under a key only while that key's
 * callback is waiting to run.
 */
package com.renberen.videoeditor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeMap;

import app.media.KeyedHandler;
import host.Device;

/**
 * Native graphics mode backs the Bitmaps with Android's real graphics code, so eraseColor and
 * getPixel below work on actual pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeLineViewTest {

    @Test
    public void aFortyMinuteVideoGetsThumbnailsFromAcrossItsLength() {
        // Known to the metadata reader only: a frame a minute, each a grey as light as its minute.
        DataSource source = DataSource.toDataSource("/long.mp4");
        // The duration is given in milliseconds, as a string: 2,400,000 ms is 40 minutes, the span
        // the frames below cover.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2400000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
        TreeMap<Long, Bitmap> frames = Device.framesByTime();
        for (int minute = 0; minute < 40; minute++) {
            Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
            // A grey level of minute × 6 stays within 0..255: minute 0 is black, minute 36 is 216
            // and minute 39, the last, is 234.
            frame.eraseColor(Color.rgb(minute * 6, minute * 6, minute * 6));
            // Keys are in microseconds, so minute 36 sits at 2,160,000,000 µs.
            frames.put(minute * 60_000_000L, frame);
        }
        // The shadow's static per-source frames map is reached by reflection, so this source's
        // entry can be the framesByTime map. That map answers times that fall between whole
        // minutes with the frame at or before them.
        Map<DataSource, Map<Long, Bitmap>> framesBySource = ReflectionHelpers.getStaticField(ShadowMediaMetadataRetriever.class, "frames");
        framesBySource.put(source, frames);

        TimeLineView timeLine = new TimeLineView(RuntimeEnvironment.getApplication(), null);
        timeLine.setVideo("/long.mp4");
        // The width decides how many thumbnails fit. A 160×90 frame scaled to 48 px high is 160 ×
        // 48 / 90 ≈ 85 px wide, and 1000 / 85 rounded up gives 12.
        timeLine.layout(0, 0, 1000, timeLine.frameHeight);
        // thumbnails stays null until loading finishes; waitFor idles the main looper between
        // checks and fails after 10 s.
        Device.waitFor(() -> timeLine.thumbnails != null, 10000);
        int last = timeLine.thumbnails.size() - 1;
        // 85 px thumbnails at 48 px high: 12 of them, 200 s apart, the last at 2200 s (minute 36).
        assertEquals(11, last);
        // 2200 s lies between minute 36 (2160 s) and minute 37 (2220 s). framesByTime gives the
        // earlier frame, so the red channel reads 36 × 6 = 216.
        assertEquals(36 * 6, Color.red(timeLine.thumbnails.valueAt(last).getPixel(0, 0)));
    }

    @Test
    public void aCallbackPostedUnderAKeyGivesItsTokenBackOnceRun() {
        // An array, so the lambda can set the flag.
        boolean[] ran = {false};
        KeyedHandler.postDelayed("thumbnails", () -> ran[0] = true, 0);
        // The delay is 0, but the main looper has not been idled yet, so the callback is still
        // waiting and its key is still held.
        assertTrue(KeyedHandler.keyedRefs.containsKey("thumbnails"));
        // Runs the callbacks now due on the main looper, after which the entry under the key must
        // be gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[0]);
        assertFalse(KeyedHandler.keyedRefs.containsKey("thumbnails"));
    }
}

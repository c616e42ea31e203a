/*
 * Checks two parts of BaseActivity under Robolectric: the static parsing of ffmpeg statistics
 * lines into elapsed milliseconds, and the callback sequence that runFfmpegCommand delivers for a
 * finished, a failed and a cancelled command. The run helper records every callback as a string
 * event in order. It can cancel once the command is under way, then polls until a terminal event
 * arrives, so each check only needs to read the first or last event.
 */
package com.renberen.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import host.Device;
import listener.FfmpegCallback;
import util.MediaUtils;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void progressIsTheStatisticsTimeAndPositionsAreInFfmpegForm() {
        // The time field 00:01:23.45 becomes 1 × 60 + 23.45 = 83.45 s, which is 83450 ms; the
        // other fields on the line are ignored.
        assertEquals(83450, BaseActivity.parseProgress("frame=  250 fps=0.0 q=-1.0 size=  1024kB time=00:01:23.45 bitrate= 100.5kbits/s speed=10x"));
        // A line with no time field, such as the input banner, parses to 0 rather than failing.
        assertEquals(0, BaseActivity.parseProgress("Input #0, mov,mp4,m4a,3gp,3g2,mj2, from 'clip.mp4':"));
        // 3683456 ms is 3600000 + 60000 + 23456, so 1 h 1 min 23.456 s; the expected "23.45" shows
        // that the fraction is cut to two digits, not rounded.
        assertEquals("01:01:23.45", MediaUtils.formatTime(Locale.ENGLISH, 3683456, 2));
    }

    @Test
    public void ffmpegEndsInSuccessFailureOrCancel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-second generated sine written to the null muxer always completes, so this run must
        // end in success after at least one progress event.
        List<String> events = run(activity, false, "-f", "lavfi", "-i", "sine=duration=1", "-f", "null", "-");
        assertEquals("start", events.get(0));
        assertTrue(events.stream().anyMatch(event -> event.startsWith("progress")));
        assertEquals("success", events.get(events.size() - 1));
        // A missing input file makes ffmpeg exit with an error, which must surface as onFailure.
        assertEquals("failure", last(run(activity, false, "-i", "missing.mp4", "-f", "null", "-")));
        // The sine source without a duration never ends, and -re reads it at real-time speed, so
        // only the cancel can finish this run.
        assertEquals("cancel", last(run(activity, true, "-re", "-f", "lavfi", "-i", "sine", "-f", "null", "-")));
    }

    private static String last(List<String> events) {
        return events.get(events.size() - 1);
    }

    private static List<String> run(BaseActivity activity, boolean cancel, String... args) {
        List<String> events = new ArrayList<>();
        activity.runFfmpegCommand(args, new FfmpegCallback() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onProgress(String message) {
                events.add("progress " + message);
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onFailure() {
                events.add("failure");
            }

            @Override
            public void onCancel() {
                events.add("cancel");
            }
        });
        if (cancel) {
            // Cancelling only after some event beyond start has arrived means the command is
            // already running, which is the case that onProgressCancelled has to stop.
            Device.waitFor(() -> events.size() > 1, 10000);
            activity.onProgressCancelled();
        }
        // Waits for the terminal event rather than a fixed delay; the real process can take a
        // variable time.
        Device.waitFor(() -> last(events).matches("success|failure|cancel"), 20000);
        return events;
    }
}

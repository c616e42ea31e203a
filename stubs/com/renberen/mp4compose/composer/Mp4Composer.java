// Stand-in for the MP4 filter encoder: hands the work to ffmpeg, reporting progress and the outcome to a Listener.
package com.renberen.mp4compose.composer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import composefilter.VideoFilterEffect;

public class Mp4Composer {

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final String srcPath;
    private final String destPath;
    private VideoFilterEffect filter;
    private Listener listener;
    private volatile Process process;
    private volatile boolean canceled;

    public Mp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public Mp4Composer filter(VideoFilterEffect filter) {
        this.filter = filter;
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Runs ffmpeg on a background thread; the listener is called on that thread.
     */
    public Mp4Composer start() {
        new Thread(this::compose, "Mp4Composer").start();
        return this;
    }

    public void cancel() {
        canceled = true;
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }

    private void compose() {
        try {
            // The audio is copied as it is; yuv420p keeps the output playable after RGB filters.
            process = new ProcessBuilder("ffmpeg", "-nostdin", "-y", "-i", srcPath,
                    "-vf", filter.getFfmpegFilter(), "-pix_fmt", "yuv420p", "-c:a", "copy", destPath)
                    .redirectErrorStream(true)
                    .start();
            // A cancel that came before the process was set has not destroyed it.
            if (canceled) {
                process.destroy();
            }
            double duration = 0;
            // ffmpeg ends its progress lines with \r, which readLine also splits on.
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = output.readLine()) != null) {
                Matcher matcher = DURATION.matcher(line);
                if (duration == 0 && matcher.find()) {
                    duration = seconds(matcher);
                }
                matcher = TIME.matcher(line);
                if (duration > 0 && matcher.find()) {
                    listener.onProgress(Math.min(1, seconds(matcher) / duration));
                }
            }
            int exitCode = process.waitFor();
            if (canceled) {
                listener.onCanceled();
            } else if (exitCode == 0) {
                listener.onCompleted();
            } else {
                listener.onFailed(new RuntimeException("ffmpeg exited with code " + exitCode));
            }
        } catch (Exception e) {
            // Destroying the process can also end the read above with "Stream closed".
            if (canceled) {
                listener.onCanceled();
            } else {
                listener.onFailed(e);
            }
        }
    }

    private static double seconds(Matcher matcher) {
        return Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
                + Double.parseDouble(matcher.group(3));
    }

    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception e);
    }
}

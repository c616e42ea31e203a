// Stand-in for FFmpegKit (not served by the registry): runs Debian's ffmpeg with the same arguments.
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FFmpegKit {

    static final Map<Long, FFmpegSession> sessions = new ConcurrentHashMap<>();

    /**
     * Runs ffmpeg on a background thread, handing each output line to the log callback and the
     * finished session to the complete callback.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
                                                          LogCallback logCallback) {
        FFmpegSession session = new FFmpegSession();
        sessions.put(session.getSessionId(), session);
        // Each call starts its own thread, so any number of runs can go at once; FFmpegKit runs
        // async sessions on a shared executor with a concurrency limit.
        new Thread(() -> {
            List<String> command = new ArrayList<>();
            command.add("ffmpeg");
            for (String argument : arguments) command.add(argument);
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectInput(new File("/dev/null")).start();
                session.process = process;
                if (session.cancelled) process.destroy();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                StringBuilder line = new StringBuilder();
                int c;
                // ffmpeg ends its statistics lines with a carriage return.
                while ((c = reader.read()) != -1) {
                    if (c == '\n' || c == '\r') {
                        if (line.length() > 0 && logCallback != null) logCallback.apply(new Log(line.toString()));
                        line.setLength(0);
                    } else line.append((char) c);
                }
                int exit = process.waitFor();
                session.returnCode = new ReturnCode(session.cancelled ? ReturnCode.CANCEL : exit);
            } catch (IOException | InterruptedException e) {
                session.returnCode = new ReturnCode(session.cancelled ? ReturnCode.CANCEL : 1);
            }
            sessions.remove(session.getSessionId());
            if (completeCallback != null) completeCallback.apply(session);
        }).start();
        return session;
    }

    public static void cancel(long sessionId) {
        FFmpegSession session = sessions.get(sessionId);
        if (session == null) return;
        session.cancelled = true;
        if (session.process != null) session.process.destroy();
    }
}

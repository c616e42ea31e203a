// Stand-in for FFmpegKit's session (not served by the registry): one ffmpeg run and how it ended.
package com.arthenica.ffmpegkit;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps no logs, output or state; FFmpegKit's session records these too.
 */
public class FFmpegSession {

    private static final AtomicLong nextId = new AtomicLong(1);

    private final long sessionId = nextId.getAndIncrement();
    volatile Process process;
    volatile boolean cancelled;
    volatile ReturnCode returnCode;

    public long getSessionId() {
        return sessionId;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }
}

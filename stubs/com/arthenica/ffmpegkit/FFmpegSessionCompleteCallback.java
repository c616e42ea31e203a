// Stand-in for FFmpegKit's FFmpegSessionCompleteCallback (not served by the registry).
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}

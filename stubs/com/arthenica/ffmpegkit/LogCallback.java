// Stand-in for FFmpegKit's LogCallback (not served by the registry).
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}

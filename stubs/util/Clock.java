// Stand-in for the ad verification SDK's clock (no verification service here)
package util;

import android.os.SystemClock;

public class Clock {

    /** Monotonic time in nanoseconds. */
    public static long nanoTime() {
        return SystemClock.elapsedRealtimeNanos();
    }
}

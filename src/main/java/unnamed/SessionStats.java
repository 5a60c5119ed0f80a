package unnamed;

import android.os.Bundle;
import android.os.SystemClock;

/** Times a connection attempt from the tap to the peer's answer, and reports it. */
public final class SessionStats {
    /**
     * 0 means no attempt is being timed.
     */
    private static long startTime;

    private SessionStats() {
    }

    public static void start() {
        // elapsedRealtime is not moved by changes to the wall clock.
        startTime = SystemClock.elapsedRealtime();
    }

    public static void stop() {
        // A stop without a start, or a second stop, reports nothing.
        if (startTime == 0) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putLong("connect_ms_l", SystemClock.elapsedRealtime() - startTime);
        Analytics.log(67274870, bundle);
        // Reset so the same attempt is never reported twice.
        startTime = 0;
    }
}

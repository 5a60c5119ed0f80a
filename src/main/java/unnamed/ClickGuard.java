package unnamed;

import android.os.SystemClock;

/** Drops a click that follows the last accepted one within half a second (double taps). */
public final class ClickGuard {
    /**
     * Set 500ms back so the first click passes even at elapsed time 0.
     */
    private static long lastClick = -500L;

    private ClickGuard() {
    }

    public static synchronized boolean isClickAllowed() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClick < 500L && now >= lastClick) {
            return false;
        }
        lastClick = now;
        return true;
    }
}

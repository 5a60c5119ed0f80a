// Stand-in for the event tracking service: the app's calls reach no server; each event is written
// to the device log (tag "EventTracker") so a run shows what would have been tracked.
package unnamed;

import android.util.Log;

public final class EventTracker {
    private EventTracker() {
    }

    public static void track(String event) {
        Log.i("EventTracker", event);
    }
}

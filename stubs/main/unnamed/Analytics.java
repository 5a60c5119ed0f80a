// Stand-in for the analytics service: the app's calls reach no server; each event is written to the
// device log (tag "Analytics") so a run shows what would have been reported.
package unnamed;

import android.os.Bundle;
import android.util.Log;

public final class Analytics {
    private Analytics() {
    }

    public static void log(int eventId, Bundle params) {
        Log.i("Analytics", eventId + " " + params);
    }

    public static void logEvent(String name, String label, String value) {
        Log.i("Analytics", name + " " + label + " " + value);
    }

    public static void logAction(String name, String label, String value, String extra) {
        Log.i("Analytics", name + " " + label + " " + value + " " + extra);
    }
}

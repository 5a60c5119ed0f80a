package unnamed;

/**
 * The session's mode: 1 looking for a peer, 3 in a session with one, 16 the receiver's hotspot
 * stopped in the background. The hotspot state is the last HotspotEvent type (0 none).
 */
public final class TransferState {
    /**
     * Starts out looking for a peer; reset returns it here.
     */
    private static int mode = 1;
    private static int hotspotState;

    private TransferState() {
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int value) {
        mode = value;
    }

    /**
     * Clears the hotspot state too, so usesHotspot turns false.
     */
    public static void reset() {
        mode = 1;
        hotspotState = 0;
    }

    public static void markConnected() {
        // Leaves hotspotState as it is; only reset clears it.
        mode = 3;
    }

    public static int getHotspotState() {
        return hotspotState;
    }

    public static void setHotspotState(int state) {
        hotspotState = state;
    }

    /** True while this device hosts a hotspot for the session. */
    public static boolean usesHotspot() {
        return hotspotState != 0;
    }
}

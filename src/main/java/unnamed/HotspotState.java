package unnamed;

/** What a hotspot start through the tethering API of platforms before O gave. */
public final class HotspotState {
    private HotspotState() {
    }

    public enum Result {
        SUCCESS,
        /** The app may not change system settings yet: the user is guided to allow it. */
        GUIDE,
        FAILED
    }
}

package unnamed;

/**
 * The outcome of starting the hotspot: 1 it stopped or the user asked to see the error again, 2 a
 * HotspotState.Result (platforms before O), 3 it failed, 4 the local-only hotspot started (data:
 * its reservation), 5 another hotspot of this phone is on and blocks it.
 */
public class HotspotStateEvent {
    public final int type;
    /**
     * Set only for type 4, where it holds the reservation.
     */
    public final Object data;

    public HotspotStateEvent(int type) {
        this(type, null);
    }

    public HotspotStateEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}

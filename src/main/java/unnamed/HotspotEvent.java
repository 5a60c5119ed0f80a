package unnamed;

/** The hotspot's state: the WifiManager AP states (11 off, 12 enabling, 13 on, 14 failed) and 15 ready to join. */
public class HotspotEvent {
    /**
     * 11 to 14 follow the WifiManager AP states; 15 means ready to join.
     */
    public final int type;

    public HotspotEvent(int type) {
        this.type = type;
    }
}

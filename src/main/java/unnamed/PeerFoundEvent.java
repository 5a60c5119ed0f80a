package unnamed;

/** A receiver's hotspot came into a scan. */
public class PeerFoundEvent {
    /**
     * ReceiverState keeps one Peer object per hotspot name across scans.
     */
    public final Peer peer;

    public PeerFoundEvent(Peer peer) {
        this.peer = peer;
    }
}

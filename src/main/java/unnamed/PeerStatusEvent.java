package unnamed;

/** A peer's link changed: status 1 up, 2 down. */
public class PeerStatusEvent {
    public final Peer peer;
    /**
     * 1 up, 2 down. ReceiverState posts 2 for a hotspot gone from the scan.
     */
    public final int status;

    public PeerStatusEvent(Peer peer, int status) {
        this.peer = peer;
        this.status = status;
    }
}

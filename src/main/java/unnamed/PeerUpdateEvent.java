package unnamed;

/** A peer's entry on the radar is stale: it is now known by another id. */
public class PeerUpdateEvent {
    public final Peer peer;

    public PeerUpdateEvent(Peer peer) {
        this.peer = peer;
    }
}

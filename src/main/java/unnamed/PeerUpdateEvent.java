package unnamed;

/** A peer seen before the session is gone from view. */
public class PeerUpdateEvent {
    public final Peer peer;

    public PeerUpdateEvent(Peer peer) {
        this.peer = peer;
    }
}

package unnamed;

/** A session peer's link ended. */
public class PeerLeftEvent {
    public final Peer peer;

    public PeerLeftEvent(Peer peer) {
        this.peer = peer;
    }
}

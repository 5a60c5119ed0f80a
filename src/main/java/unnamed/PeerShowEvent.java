package unnamed;

/** A peer linked to this host: show it on the radar. */
public class PeerShowEvent {
    public final Peer peer;

    public PeerShowEvent(Peer peer) {
        this.peer = peer;
    }
}

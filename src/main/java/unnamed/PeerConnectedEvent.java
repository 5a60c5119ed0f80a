package unnamed;

/** A peer accepted the session (or was accepted). */
public class PeerConnectedEvent {
    public final Peer peer;

    public PeerConnectedEvent(Peer peer) {
        this.peer = peer;
    }
}

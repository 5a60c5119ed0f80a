package unnamed;

/** A member joined (type 1) or left (type 2) the host's group; the host tells the others. */
public class PeerJoinEvent {
    public final Peer peer;
    /**
     * 1 joined, 2 left.
     */
    public final int type;

    public PeerJoinEvent(Peer peer, int type) {
        this.peer = peer;
        this.type = type;
    }
}

package unnamed;

import java.util.ArrayList;

/** The host's list of the group's other members. */
public class PeerListEvent {
    /**
     * The list is held, not copied.
     */
    public final ArrayList<Peer> peers;

    public PeerListEvent(ArrayList<Peer> peers) {
        this.peers = peers;
    }
}

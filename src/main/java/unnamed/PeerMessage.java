package unnamed;

/**
 * A file on its way: sender is the other side of it, item its row. A path tells a file sent on the
 * peer's request (action 3), which gets no row here.
 */
public class PeerMessage extends BaseMessage {
    public final Peer sender;
    public final TransferItem item;
    public final String path;

    public PeerMessage(Peer sender, Peer target, TransferItem item, String path) {
        this.sender = sender;
        // target is a BaseMessage field.
        this.target = target;
        this.item = item;
        // path is set only for a file sent on the peer's request (action 3).
        this.path = path;
    }
}

package unnamed;

/** What a peer's app version can do. */
public final class PeerCheck {
    private PeerCheck() {
    }

    public static boolean supportsAppShare(Peer peer) {
        // A null peer, or one below TransferManager.VERSION, cannot share apps.
        return peer != null && peer.version >= TransferManager.VERSION;
    }
}

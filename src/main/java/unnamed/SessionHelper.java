package unnamed;

/** Reports a session that started with a peer. */
public final class SessionHelper {
    private SessionHelper() {
    }

    public static void record(Peer peer) {
        // Logs the peer's role and version.
        Analytics.logEvent("transfer_session", peer.groupOwner ? "receiver" : "sender", String.valueOf(peer.version));
    }
}

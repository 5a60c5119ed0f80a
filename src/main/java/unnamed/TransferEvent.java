package unnamed;

/** Payloads of the engine's events. */
public class TransferEvent {
    /** A peer, and why it refused when it did. */
    public static class Info {
        public final Peer peer;
        /**
         * null when the peer was not refusing, as when a link comes up.
         */
        public final RejectReason reason;

        public Info(Peer peer, RejectReason reason) {
            this.peer = peer;
            this.reason = reason;
        }
    }
}

package unnamed;

/** A chat line from a peer. */
public class FriendAppResult {
    public final String text;
    /**
     * The peer the chat line came from.
     */
    public final Peer sender;

    public FriendAppResult(String text, Peer sender) {
        this.text = text;
        this.sender = sender;
    }
}

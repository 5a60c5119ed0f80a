package unnamed;

/** A device on the radar or in the session. */
public class Peer {
    public String id;
    public String name;
    public int avatarIndex;
    /** The hotspot's network name, for a peer found by a scan. */
    public String ssid;
    /** The protocol version from its hello. */
    public int version;
    /** 0 idle, 1 joining its network, 2 linked, 3 in the session. */
    public int connectState;
    /** 0 none, 2 answered, 3 this side asked it to connect. */
    public int inviteState;
    /** 1 accepted, 2 rejected this side's app-list request. */
    public int shareState;
    public boolean accepted;
    public boolean inviting;
    public boolean joined;
    /** The link is wanted: its loss is reported. */
    public boolean keepConnection;
    public boolean active;
    public boolean visible;
    public boolean showLeaveTip;
    /** It hosts the session (the receiver). */
    public boolean groupOwner;
    /** The socket to it; null while only seen, or reached through the host. */
    public TransferManager.Channel channel;
    ConnectionCallback linkCallback;

    public static boolean isSame(Peer a, Peer b) {
        // Two different objects with null ids are never the same.
        return a == b || a != null && b != null && a.id != null && a.id.equals(b.id);
    }

    /** Sends an app-list request (or its answer) over this peer's link. */
    public void sendRequest(ChatMessage message) {
        // Only for a peer whose channel is set. A peer that is only seen has none.
        channel.send(TransferManager.header(message), null);
    }
}

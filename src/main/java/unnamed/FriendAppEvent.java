package unnamed;

/** A peer's app list: appCount -1 not asked yet, else how many apps it shares. */
public class FriendAppEvent {
    public final Peer peer;
    /**
     * -1 means not asked yet; 0 and up is the shared app count.
     */
    public final int appCount;

    public FriendAppEvent(Peer peer, int appCount) {
        this.peer = peer;
        this.appCount = appCount;
    }
}

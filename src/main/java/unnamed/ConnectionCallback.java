package unnamed;

/** Told when the link to a peer comes up or goes down. */
public abstract class ConnectionCallback {
    /**
     * Both methods must be implemented; there are no empty defaults.
     */
    public abstract void onLinkUp();

    public abstract void onLinkDown();
}

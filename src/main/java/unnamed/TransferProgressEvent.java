package unnamed;

/** What the engine reports, by type (see TransferManager). */
public class TransferProgressEvent {
    public final int type;
    /**
     * The payload; what it holds depends on type.
     */
    public final Object data;

    public TransferProgressEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}

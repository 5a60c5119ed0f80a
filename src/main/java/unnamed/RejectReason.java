package unnamed;

/** Why a peer refused to connect: 1 refused, 2 inviting friends, 3 needs the latest app, 4 busy, 5 with others. */
public class RejectReason {
    /**
     * Matches the codes that TransferManager.rejectCode sends in a "reject" frame.
     */
    public final int code;

    public RejectReason(int code) {
        this.code = code;
    }
}

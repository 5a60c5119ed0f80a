package unnamed;

import android.content.Context;

/** Tells whether files are on their way, when other work should hold back. */
public final class TransferGuard {
    private TransferGuard() {
    }

    public static boolean isActive(Context context) {
        // The context is not used; the answer comes from the engine's count of running transfers.
        return TransferManager.getInstance().isTransferring();
    }
}

package unnamed;

import android.content.Context;

/** Short toasts from any context. */
public final class ToastUtil {
    private ToastUtil() {
    }

    /**
     * Delegates to IconTinter.toast.
     */
    public static void show(Context context, int textRes) {
        IconTinter.toast(context, textRes);
    }
}

package unnamed;

import android.content.Context;
import android.widget.Toast;

/** Short toasts from any context. */
public final class ToastUtil {
    private ToastUtil() {
    }

    public static void show(Context context, int textRes) {
        Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
    }
}

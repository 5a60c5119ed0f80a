package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** Feature switches (a feature set to a variant) and use counts, kept in the "features" preferences. */
public final class FeatureFlags {
    private FeatureFlags() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("features", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context, String feature, String variant) {
        // False for a feature never set, as the stored value is then null.
        return variant.equals(prefs(context).getString(feature, null));
    }

    public static void markUsed(Context context, String feature) {
        SharedPreferences prefs = prefs(context);
        // Counted under the feature name plus "_used"; the first use stores 1.
        prefs.edit().putInt(feature + "_used", prefs.getInt(feature + "_used", 0) + 1).apply();
    }
}

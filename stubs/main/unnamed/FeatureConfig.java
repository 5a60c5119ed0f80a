// Stand-in for the remote feature config service: no server is asked; the features named in the
// system property "features" (comma separated, e.g. -Dfeatures=4) are on, all others off.
package unnamed;

import android.content.Context;

import java.util.Arrays;

public final class FeatureConfig {
    private static final FeatureConfig INSTANCE = new FeatureConfig();

    private FeatureConfig() {
    }

    public static FeatureConfig getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isEnabled(String feature) {
        return Arrays.asList(System.getProperty("features", "").split(",")).contains(feature);
    }
}

package unnamed;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/** Facts about networks the user was already guided to: a network saved on this device joins by itself. */
public final class TipUtil {
    private TipUtil() {
    }

    public static boolean isKnownNetwork(String ssid) {
        WifiManager wifi = (WifiManager) AppContext.get().getSystemService(Context.WIFI_SERVICE);
        // A null ssid returns false without asking the system; getConfiguredNetworks may give
        // null, which is also treated as unknown.
        List<WifiConfiguration> saved = ssid == null ? null : wifi.getConfiguredNetworks();
        if (saved != null) {
            for (WifiConfiguration config : saved) {
                // Saved configurations keep the SSID inside double quotes, so "Home" is stored as
                // "\"Home\"".
                if (("\"" + ssid + "\"").equals(config.SSID)) {
                    return true;
                }
            }
        }
        return false;
    }
}

package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;

/**
 * The receiver's hotspot and how a sender reads it. A hotspot's name carries what the radar
 * shows of its owner: "TS-" avatar "-" the first 4 characters of the device id "-" the user's name,
 * 32 bytes at most; its passphrase follows from the name, so a sender can join from a scan alone.
 */
public final class WifiUtil {
    private static final String PREFIX = "TS-";

    private WifiUtil() {
    }

    /** The hotspot state broadcast, a hidden action read by reflection; null where it cannot be read. */
    public static IntentFilter buildStateFilter() {
        try {
            // Any failure to read the hidden field yields null, so callers must check for null.
            return new IntentFilter((String) WifiManager.class.getField("WIFI_AP_STATE_CHANGED_ACTION").get(null));
        } catch (Exception e) {
            return null;
        }
    }

    public static WifiConfiguration createConfig(Context context) {
        String head = PREFIX + UserPrefs.getAvatarIndex(context) + "-" + AccountHelper.getDeviceId(context).substring(0, 4) + "-";
        String name = UserPrefs.getUserName(context);
        // Drops one code point at a time until the UTF-8 form fits 32 bytes, so a surrogate pair
        // is never split. With a one-digit avatar, the head is 10 bytes, which leaves 22 for the
        // name.
        while ((head + name).getBytes(StandardCharsets.UTF_8).length > 32) {
            name = name.substring(0, name.offsetByCodePoints(name.length(), -1));
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = head + name;
        // Derived from the name, so a sender can recompute it from a scan.
        config.preSharedKey = passphrase(config.SSID);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        return config;
    }

    static String passphrase(String ssid) {
        // Eight hex digits of the name's hashCode, which meets the 8-character WPA minimum. A
        // negative hash prints in two's complement, so -1 gives ffffffff.
        return String.format("%08x", ssid.hashCode());
    }

    /** The peer a hotspot name stands for, or null when it is no receiver of this app. */
    static Peer parsePeer(String ssid) {
        // The split limit of 3 keeps any '-' inside the user's name: "TS-5-ab12-My-Name" gives 5,
        // ab12 and My-Name.
        String[] parts = ssid == null || !ssid.startsWith(PREFIX) ? new String[0] : ssid.substring(PREFIX.length()).split("-", 3);
        // The avatar field must be 1 to 3 digits, which also keeps parseInt from overflowing.
        if (parts.length < 3 || !parts[0].matches("\\d{1,3}")) {
            return null;
        }
        Peer peer = new Peer();
        peer.avatarIndex = Integer.parseInt(parts[0]);
        peer.id = parts[1];
        peer.name = parts[2];
        peer.ssid = ssid;
        return peer;
    }

    public static boolean isApEnabled(WifiManager wifiManager) {
        try {
            return Boolean.TRUE.equals(ReflectUtil.invoke(WifiManager.class.getMethod("isWifiApEnabled"), wifiManager));
        } catch (NoSuchMethodException e) {
            // A missing hidden method reads as the hotspot being off.
            return false;
        }
    }

    /** Opens the system's hotspot settings, so the user can turn the hotspot on or off there. */
    public static void openApSettings(Activity activity) {
        Intent intent = new Intent().setClassName("com.android.settings", "com.android.settings.TetherSettings");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Falls back to the wireless settings where TetherSettings does not exist.
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }
}

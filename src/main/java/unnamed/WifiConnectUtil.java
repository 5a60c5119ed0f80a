package unnamed;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

/** Joins a receiver's hotspot and tells whether this phone is on it. */
public final class WifiConnectUtil {
    private WifiConnectUtil() {
    }

    /** Wi-Fi is on and, from Marshmallow on, location too: what a scan needs to see hotspots. */
    public static boolean isReady(Context context) {
        Context app = context.getApplicationContext();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // From Marshmallow on, scans need a location provider; either network or GPS is enough.
        return ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled()
                && (!OsVersion.isMarshmallowOrLater() || location.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || location.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public static boolean isWifiConnected(WifiManager wifiManager, ConnectivityManager connectivityManager) {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is no connection at all.
        return wifiManager.isWifiEnabled() && info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    public static boolean isConnectedTo(WifiManager wifiManager, ConnectivityManager connectivityManager, String ssid) {
        // getSSID returns the name in quotes when it decodes as UTF-8, so it is unquoted before
        // comparing.
        return ssid != null && isWifiConnected(wifiManager, connectivityManager)
                && ssid.equals(unquote(wifiManager.getConnectionInfo().getSSID()));
    }

    private static String unquote(String ssid) {
        // Strips one surrounding pair of quotes; a single quote character, length 1, is left as it
        // is.
        return ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    /**
     * Joins the hotspot of the peer being connected (targetSsid), or the network the user picked on
     * the Wi-Fi screen (ssid) when there is one. The network broadcast tells when it is joined.
     */
    public static void connect(String targetSsid, String ssid) {
        // A network picked by the user takes precedence over targetSsid.
        String network = TextUtils.isEmpty(ssid) ? targetSsid : ssid;
        if (TextUtils.isEmpty(network)) {
            return;
        }
        WifiManager wifiManager = (WifiManager) AppContext.get().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration takes the SSID and the key in double quotes.
        config.SSID = "\"" + network + "\"";
        // The same derivation as the receiver's createConfig, so no key has to be exchanged.
        config.preSharedKey = "\"" + WifiUtil.passphrase(network) + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // true disables the other saved networks, so the phone moves to this one.
        wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
        wifiManager.reconnect();
    }
}

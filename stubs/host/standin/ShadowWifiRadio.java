// Stand-in for the Wi-Fi radio (the device): Robolectric's WifiManager starts no hotspot and finds
// nothing. This shadow is one machine's air. A hotspot a run starts is a file in the folder of the
// system property "wifi.air" (default <java.io.tmpdir>/wifi-air): named for its SSID (URL-encoded),
// holding its passphrase. A scan lists the other runs' hotspots; joining one with its passphrase
// sets the connection info and the DHCP gateway to this machine's loopback address. Each step sends
// the broadcast Android would.
package standin;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Executor;

@Implements(WifiManager.class)
public class ShadowWifiRadio extends ShadowWifiManager {
    private static File hotspot;
    private static Application hotspotOwner;
    @RealObject
    private WifiManager realManager;

    public static File air() {
        return new File(System.getProperty("wifi.air", new File(System.getProperty("java.io.tmpdir"), "wifi-air").getPath()));
    }

    private static File fileOf(String ssid) {
        try {
            return new File(air(), URLEncoder.encode(ssid, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static void apState(int state) {
        send(new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_AP_STATE, state));
    }

    /** A hotspot left by an earlier test of this JVM is gone with it. */
    private static boolean ownHotspot() {
        if (hotspot != null && hotspotOwner != RuntimeEnvironment.getApplication()) {
            hotspot.delete();
            hotspot = null;
        }
        return hotspot != null;
    }

    @Implementation
    protected void startLocalOnlyHotspot(SoftApConfiguration config, Executor executor,
            WifiManager.LocalOnlyHotspotCallback callback) {
        ownHotspot();
        File file = fileOf(config.getSsid());
        try {
            air().mkdirs();
            Files.write(file.toPath(), config.getPassphrase().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            executor.execute(() -> callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_GENERIC));
            return;
        }
        file.deleteOnExit();
        hotspot = file;
        hotspotOwner = RuntimeEnvironment.getApplication();
        apState(WifiManager.WIFI_AP_STATE_ENABLING);
        apState(WifiManager.WIFI_AP_STATE_ENABLED);
        WifiManager.LocalOnlyHotspotReservation reservation = realManager.new LocalOnlyHotspotReservation(config);
        executor.execute(() -> callback.onStarted(reservation));
    }

    @Implementation
    protected void stopLocalOnlyHotspot() {
        if (ownHotspot()) {
            hotspot.delete();
            hotspot = null;
            apState(WifiManager.WIFI_AP_STATE_DISABLED);
        }
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        return ownHotspot();
    }

    @Implementation
    @Override
    protected boolean setWifiEnabled(boolean enabled) {
        int previous = getWifiState();
        boolean done = super.setWifiEnabled(enabled);
        if (getWifiState() != previous) {
            send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, getWifiState())
                    .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, previous));
        }
        return done;
    }

    @Implementation
    @Override
    protected boolean startScan() {
        ownHotspot();
        ArrayList<ScanResult> results = new ArrayList<>();
        File[] files = air().listFiles();
        for (int i = 0; isWifiEnabled() && files != null && i < files.length; i++) {
            if (!files[i].equals(hotspot)) {
                // Each result carries only the SSID and capabilities; a device's scan results also
                // give a BSSID, signal level and frequency, which stay unset here.
                ScanResult result = new ScanResult();
                try {
                    result.SSID = URLDecoder.decode(files[i].getName(), "UTF-8");
                } catch (IOException e) {
                    continue;
                }
                result.capabilities = "[WPA2-PSK-CCMP][ESS]";
                results.add(result);
            }
        }
        setScanResults(results);
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        return isWifiEnabled();
    }

    /** Joins only an announced hotspot, with its passphrase; the gateway is this machine's loopback. */
    @Implementation
    @Override
    protected void connect(WifiConfiguration config, WifiManager.ActionListener listener) {
        String ssid = unquote(config.SSID);
        File file = ssid == null ? null : fileOf(ssid);
        try {
            // A missing network or wrong passphrase fails at once through the listener; on a
            // device connect only hands the request over, and a failed join shows up later in the
            // network state broadcasts.
            if (!isWifiEnabled() || file == null || !file.exists() || config.preSharedKey == null
                    || !unquote(config.preSharedKey).equals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))) {
                throw new IOException("no such network");
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onFailure(WifiManager.ActionListener.FAILURE_INTERNAL_ERROR);
            }
            return;
        }
        super.connect(config, listener);
        byte[] loopback = InetAddress.getLoopbackAddress().getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = (loopback[0] & 0xff) | (loopback[1] & 0xff) << 8 | (loopback[2] & 0xff) << 16 | (loopback[3] & 0xff) << 24;
        // The device's own address is set to the gateway too, whereas a client on a real network
        // gets an address different from its gateway.
        dhcp.ipAddress = dhcp.gateway;
        setDhcpInfo(dhcp);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connectivity.getActiveNetworkInfo())
                .putExtra(WifiManager.EXTRA_WIFI_INFO, realManager.getConnectionInfo()));
    }

    private static String unquote(String text) {
        return text != null && text.length() > 1 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }
}

package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Keeps this app's sockets on the Wi-Fi network while it is a peer's hotspot: such a network has
 * no internet, so Android would send them over mobile data. pending: asked for while no Wi-Fi
 * network was there.
 */
public final class HotspotManager {
    public static boolean pending;

    private HotspotManager() {
    }

    public static void enable(Context context) {
        // The application context, so no activity is held.
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                // The first Wi-Fi network found is used; pending stays true when binding fails.
                pending = !manager.bindProcessToNetwork(network);
                return;
            }
        }
        // No Wi-Fi network yet: the binding is still wanted.
        pending = true;
    }

    public static void disable(Context context) {
        pending = false;
        ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).bindProcessToNetwork(null);
    }
}

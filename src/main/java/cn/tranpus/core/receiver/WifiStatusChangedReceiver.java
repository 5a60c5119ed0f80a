/*
 * Sorts incoming Wi-Fi broadcasts by action and forwards each kind to its ReceiverState callback,
 * passing along the new Wi-Fi or hotspot state read from the intent's extras.
 */
package cn.tranpus.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import unnamed.ReceiverState;

/** Hands Wi-Fi, network and hotspot state changes to the session's state. */
public class WifiStatusChangedReceiver extends BroadcastReceiver {
    private final ReceiverState state;

    public WifiStatusChangedReceiver(ReceiverState state) {
        this.state = state;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Checked in order: a broadcast that matches neither action and carries no hotspot extra
        // is dropped without a call.
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            state.onNetworkChanged();
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // When the extra is absent, WIFI_STATE_UNKNOWN is forwarded instead.
            state.onWifiStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
        } else if (intent.hasExtra(WifiManager.EXTRA_WIFI_AP_STATE)) {
            // the hotspot state broadcast (its action is hidden, see WifiUtil.buildStateFilter)
            state.onApStateChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, 0));
        }
    }
}

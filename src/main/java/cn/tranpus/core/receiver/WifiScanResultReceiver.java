/*
 * Turns each received broadcast into a scan-results call on ReceiverState.
 */
package cn.tranpus.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ReceiverState;

/** Hands each finished Wi-Fi scan to the session's state. */
public class WifiScanResultReceiver extends BroadcastReceiver {
    private final ReceiverState state;

    public WifiScanResultReceiver(ReceiverState state) {
        this.state = state;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action and extras are ignored, so the registration's filter alone decides what
        // counts as a scan result.
        state.onScanResults();
    }
}

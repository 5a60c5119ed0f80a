package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import cn.tranpus.core.receiver.WifiScanResultReceiver;
import cn.tranpus.core.receiver.WifiStatusChangedReceiver;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;

/**
 * The Wi-Fi side of a session. The sending side scans every few seconds for receivers' hotspots
 * (PeerFoundEvent, PeerStatusEvent 2 when one is gone), joins the chosen one and, once on it,
 * connects to its owner; joining that takes too long gives ConnectTimeoutEvent. The receiving side
 * starts the hotspot. Handler messages: 1 scan tick, 5 put Wi-Fi back after a failed hotspot.
 */
public final class ReceiverState implements Handler.Callback {
    /**
     * One scan every 3 s.
     */
    static final long SCAN_INTERVAL = 3000L;
    /**
     * The join timeout is checked only at scan ticks, so it fires at the first tick 20 s or more
     * after the join began: 21 s, the seventh 3-second tick.
     */
    static final long CONNECT_TIMEOUT = 20000L;
    public WifiScanResultReceiver scanReceiver;
    public WifiStatusChangedReceiver statusReceiver;
    public MainHandler handler = MainHandler.create(this);
    /** The connection to targetPeer has been asked for. */
    public boolean connecting;
    public Peer connectingPeer;
    public Peer targetPeer;
    public String targetSsid;
    private final int sceneType;
    private final WifiManager wifiManager;
    /**
     * Stays true while the scan waits for Wi-Fi or for this phone's hotspot to go off, so
     * resumeScan can restart it.
     */
    private boolean scanning;
    /** Peers of the last scan, by hotspot name, so a peer stays the same object from scan to scan. */
    private HashMap<String, Peer> peers = new HashMap<>();
    private Peer joiningPeer;
    private long joinStart;

    public ReceiverState(int sceneType) {
        this.sceneType = sceneType;
        this.wifiManager = (WifiManager) AppContext.get().getSystemService(Context.WIFI_SERVICE);
    }

    public void startScan() {
        scanning = true;
        // Drops a pending tick, so a restart never runs two scan loops.
        handler.removeMessages(1);
        if (WifiUtil.isApEnabled(wifiManager)) {
            // This phone's hotspot is on. Scanning waits for the hotspot-off broadcast.
            EventBus.getDefault().post(new StateChangedEvent(4));
        } else if (!wifiManager.isWifiEnabled()) {
            // the Wi-Fi state broadcast resumes the scan
            EventBus.getDefault().post(new StateChangedEvent(wifiManager.setWifiEnabled(true) ? 1 : 3));
        } else {
            EventBus.getDefault().post(new StateChangedEvent(0));
            // The first tick runs at once.
            handler.sendEmptyMessage(1);
        }
    }

    public void stopScan() {
        scanning = false;
        handler.removeMessages(1);
    }

    public void startHotspot() {
        WifiHelper.getInstance().startHotspot(wifiManager, WifiUtil.createConfig(AppContext.get()));
    }

    /** This phone is on targetSsid's network: the peer is connected over it, once. */
    public void onWifiConnected() {
        // Once connecting is set, later network changes do nothing here.
        if (connecting || targetPeer == null) {
            return;
        }
        connecting = true;
        HotspotManager.enable(AppContext.get());
        TransferManager.getInstance().connect(targetPeer, true);
    }

    public void onNetworkChanged() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (WifiConnectUtil.isConnectedTo(wifiManager, manager, targetSsid)) {
            onWifiConnected();
        }
    }

    public void onWifiStateChanged(int state) {
        if (state == WifiManager.WIFI_STATE_ENABLED) {
            resumeScan();
        }
    }

    /** A scan that waited for Wi-Fi, or for this phone's own hotspot to go off, goes on. */
    private void resumeScan() {
        if (scanning && !handler.hasMessages(1)) {
            startScan();
        }
    }

    /** The hotspot state broadcast; on the receiving side on (13) does not undo ready (15). */
    public void onApStateChanged(int state) {
        if (sceneType != 2) {
            // On the sending side, only the hotspot going off matters here: a scan waiting for it
            // goes on.
            if (state == WifiManager.WIFI_AP_STATE_DISABLED) {
                resumeScan();
            }
        } else if (state != WifiManager.WIFI_AP_STATE_ENABLED || TransferState.getHotspotState() != 15) {
            TransferState.setHotspotState(state);
            EventBus.getDefault().post(new HotspotEvent(state));
        }
    }

    public void onScanResults() {
        if (!scanning) {
            return;
        }
        List<ScanResult> results = wifiManager.getScanResults();
        HashMap<String, Peer> seen = new HashMap<>();
        // Null results count as none, so every known peer is reported gone.
        for (int i = 0; results != null && i < results.size(); i++) {
            String ssid = results.get(i).SSID;
            // A known name keeps its Peer object. A null from parsePeer skips the network.
            Peer peer = peers.containsKey(ssid) ? peers.get(ssid) : WifiUtil.parsePeer(ssid);
            if (peer != null) {
                // Found is posted only when a name was absent from the previous scan. A peer
                // missing from one scan is found anew as a new object.
                if (!peers.containsKey(ssid)) {
                    EventBus.getDefault().post(new PeerFoundEvent(peer));
                }
                seen.put(ssid, peer);
            }
        }
        for (Peer peer : peers.values()) {
            // Matched by peer.ssid, which must equal the name it was stored under, or the peer is
            // reported gone on every scan.
            if (!seen.containsKey(peer.ssid)) {
                EventBus.getDefault().post(new PeerStatusEvent(peer, 2));
            }
        }
        peers = seen;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 5 is handled even when not scanning.
        if (msg.what == 5) {
            WifiHelper.getInstance().restoreWifi(AppContext.get());
            return true;
        }
        // With scanning false no new tick is sent, so the loop ends here.
        if (msg.what != 1 || !scanning) {
            return false;
        }
        // a peer whose join (connectState 1) outlasts the timeout is given up
        Peer joining = connectingPeer != null && connectingPeer.connectState == 1 ? connectingPeer : null;
        // A new joining peer, or none, restarts the clock.
        if (joining != joiningPeer) {
            joiningPeer = joining;
            joinStart = SystemClock.uptimeMillis();
        } else if (joining != null && SystemClock.uptimeMillis() - joinStart >= CONNECT_TIMEOUT) {
            // Cleared so the event fires once. A peer still joining starts a new timeout on the
            // next tick.
            joiningPeer = null;
            EventBus.getDefault().post(new ConnectTimeoutEvent());
        }
        // Results come back through the scan-results broadcast to onScanResults.
        wifiManager.startScan();
        handler.sendEmptyMessageDelayed(1, SCAN_INTERVAL);
        return true;
    }
}

/*
 * Checks scanning for hotspots, starting this device's own hotspot, joining with a timeout, and
 * runtime permission answers, with the radio simulated through a temp folder named by the wifi.air
 * property. In that folder, the tests write one file per visible network, named by its SSID; an
 * app hotspot's file holds its passphrase. setUp opens a loopback ServerSocket whose port becomes
 * transfer.port and registers a ReceiverState's scan and status receivers. Posted events are
 * collected and filtered by type in posting order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import cn.tranpus.core.receiver.WifiScanResultReceiver;
import cn.tranpus.core.receiver.WifiStatusChangedReceiver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiRadioTest {
    @Rule
    public TemporaryFolder air = new TemporaryFolder();
    private final List<Object> events = new ArrayList<>();
    private ReceiverState state;
    private WifiManager wifi;
    /** The joined hotspot's owner: the link TransferManager opens to the gateway waits here. */
    private ServerSocket owner;

    @Subscribe
    public void on(Object event) {
        events.add(event);
    }

    @Before
    public void setUp() throws IOException {
        System.setProperty("wifi.air", air.getRoot().getPath());
        // The backlog of 50 lets connections to the loopback owner queue without any accept call.
        owner = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("transfer.port", String.valueOf(owner.getLocalPort()));
        EventBus.getDefault().register(this);
        Context app = AppContext.get();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        state = new ReceiverState(1);
        state.scanReceiver = new WifiScanResultReceiver(state);
        state.statusReceiver = new WifiStatusChangedReceiver(state);
        app.registerReceiver(state.scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The status receiver gets WifiUtil's state filter plus network and Wi-Fi state changes;
        // the scan receiver only gets scan results.
        IntentFilter filter = WifiUtil.buildStateFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        app.registerReceiver(state.statusReceiver, filter);
    }

    @After
    public void tearDown() throws IOException {
        EventBus.getDefault().unregister(this);
        System.clearProperty("wifi.air");
        System.clearProperty("transfer.port");
        owner.close();
    }

    /** Another run's hotspot, as that run's createConfig makes it. */
    private String announce(String name, int avatar) throws Exception {
        // Names follow "TS-avatar-id-name", e.g. ("Ann-Lee", 5) gives "TS-5-ab12-Ann-Lee"; the
        // name may itself contain hyphens.
        String ssid = "TS-" + avatar + "-ab12-" + name;
        Files.write(new File(air.getRoot(), ssid).toPath(), WifiUtil.passphrase(ssid).getBytes(StandardCharsets.UTF_8));
        return ssid;
    }

    private <T> List<T> posted(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                list.add(type.cast(event));
            }
        }
        return list;
    }

    /**
     * The HomeNet file is not an app hotspot, so only one peer is found. After its file is
     * deleted, one SCAN_INTERVAL's rescan must report the same Peer with status 2 and no new found
     * event.
     */
    @Test
    public void scanPutsReceiversFromTheirHotspotNamesAndTellsWhenOneIsGone() throws Exception {
        String ssid = announce("Ann-Lee", 5);
        Files.write(new File(air.getRoot(), "HomeNet").toPath(), new byte[]{1});
        state.startScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, posted(StateChangedEvent.class).get(0).state);
        Peer peer = posted(PeerFoundEvent.class).get(0).peer;
        assertEquals(1, posted(PeerFoundEvent.class).size());
        assertEquals("Ann-Lee", peer.name);
        assertEquals(5, peer.avatarIndex);
        assertEquals("ab12", peer.id);
        assertEquals(ssid, peer.ssid);
        new File(air.getRoot(), ssid).delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ReceiverState.SCAN_INTERVAL));
        assertEquals(1, posted(PeerFoundEvent.class).size());
        assertSame(peer, posted(PeerStatusEvent.class).get(0).peer);
        assertEquals(2, posted(PeerStatusEvent.class).get(0).status);
    }

    /**
     * With Wi-Fi off, the scan must post state 1 then 0. The own hotspot must post type 4 with the
     * createConfig SSID and set state 15. A scan then gets state 4. Stopping the hotspot must
     * clear the air folder and post state 0.
     */
    @Test
    public void wifiOffIsTurnedOnBeforeScanningAndTheOwnHotspotBlocksIt() {
        wifi.setWifiEnabled(false);
        state.startScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted(StateChangedEvent.class).get(0).state);
        assertEquals(0, posted(StateChangedEvent.class).get(1).state);

        // The expected SSID is taken from createConfig before the hotspot starts, relying on it
        // giving the same SSID each call.
        WifiConfiguration config = WifiUtil.createConfig(AppContext.get());
        new ReceiverState(2).startHotspot();
        shadowOf(Looper.getMainLooper()).idle();
        HotspotStateEvent started = posted(HotspotStateEvent.class).get(0);
        assertEquals(4, started.type);
        assertEquals(config.SSID, ((WifiManager.LocalOnlyHotspotReservation) started.data).getSoftApConfiguration().getSsid());
        assertEquals(15, TransferState.getHotspotState());
        assertTrue(WifiUtil.isApEnabled(wifi));
        state.startScan();
        assertEquals(4, posted(StateChangedEvent.class).get(2).state);
        WifiHelper.getInstance().stopHotspot(wifi);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, air.getRoot().list().length);
        assertEquals(0, posted(StateChangedEvent.class).get(3).state);
    }

    /**
     * The first SSID has no file in the air folder, so after CONNECT_TIMEOUT plus two scan
     * intervals exactly one timeout must be posted. An announced peer must instead leave the state
     * connecting and the peer kept.
     */
    @Test
    public void joiningGivesUpAfterTheTimeoutAndConnectsOnceOnTheNetwork() throws Exception {
        state.startScan();
        Peer gone = new Peer();
        gone.ssid = "TS-1-cd34-Gone";
        gone.connectState = 1;
        state.connectingPeer = gone;
        WifiConnectUtil.connect(gone.ssid, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ReceiverState.CONNECT_TIMEOUT + 2 * ReceiverState.SCAN_INTERVAL));
        assertEquals(1, posted(ConnectTimeoutEvent.class).size());

        Peer peer = new Peer();
        peer.ssid = announce("Bo", 2);
        peer.connectState = 1;
        state.connectingPeer = state.targetPeer = peer;
        state.targetSsid = peer.ssid;
        WifiConnectUtil.connect(peer.ssid, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(state.connecting);
        assertTrue(peer.keepConnection);
        assertEquals(127 | 1 << 24, wifi.getDhcpInfo().gateway);
    }

    /**
     * The first request must return false and ask for two permissions. A denial while a rationale
     * is still shown counts as a deny. A second denial with no rationale must start an activity
     * for result with code 108. Once granted, the request returns true and reports one accept.
     */
    @Test
    public void permissionAnswersAcceptDenyOrLeadToTheSettingsPage() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        int[] told = new int[2];
        PermissionCallback callback = new PermissionCallback() {
            public void onNecessaryPermissionAccept() {
                told[0]++;
            }

            public void onNecessaryPermissionDeny() {
                told[1]++;
            }
        };
        assertFalse(PermissionRequester.request(activity, 108, 1, false, callback));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        PermissionRequester.onRequestPermissionsResult(activity, 1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, told[1]);
        PermissionRequester.request(activity, 108, 2, false, callback);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], false);
        PermissionRequester.onRequestPermissionsResult(activity, 2, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(108, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(asked);
        assertTrue(PermissionRequester.request(activity, 108, 3, true, callback));
        assertEquals(1, told[0]);
    }
}

/*
 * Runs a host and a client TransferManager in one process over loopback, checking that an invite
 * is refused while the host is busy and later accepted, and that a peer vanishing mid-file leaves
 * no partial copy. setUp picks a free port and points the engine at it and at a temp receive
 * folder through system properties. It also fakes the Wi-Fi DHCP gateway as loopback so the
 * client's connect reaches the host. EventBus events may arrive on network threads, so they go
 * into a synchronized list that await polls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Both ends of the engine in one run, over loopback. */
@RunWith(RobolectricTestRunner.class)
public class TransferManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<Object> events = new ArrayList<>();
    private final TransferManager host = new TransferManager();
    private final TransferManager client = new TransferManager();
    private int port;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed so the host can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("transfer.port", String.valueOf(port));
        System.setProperty("transfer.dir", folder.newFolder("received").getPath());
        byte[] loopback = InetAddress.getLoopbackAddress().getAddress();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = (loopback[0] & 255) | (loopback[1] & 255) << 8 | (loopback[2] & 255) << 16 | (loopback[3] & 255) << 24;
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ((ShadowWifiManager) Shadow.extract(wifi)).setDhcpInfo(dhcp);
        // both ends run in this one app: one device id, made before the links' threads ask for it
        AccountHelper.getDeviceId(RuntimeEnvironment.getApplication());
        // Registered before the server starts, so no early host event is missed.
        EventBus.getDefault().register(this);
        host.startServer();
        host.setActive(true);
    }

    @After
    public void tearDown() {
        // Unregistering and stopping both ends frees the port and threads before the next test's
        // setUp.
        EventBus.getDefault().unregister(this);
        host.stop();
        client.stop();
    }

    @Subscribe
    public void onEvent(Object event) {
        synchronized (events) {
            events.add(event);
        }
        // as the screen does: a file's row is shown, then the file is dispatched
        if (event instanceof TransferProgressEvent && ((TransferProgressEvent) event).type == 10) {
            PeerMessage message = (PeerMessage) ((TransferProgressEvent) event).data;
            client.dispatchMessage(message.target, message);
        }
    }

    /**
     * Tries up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
     * round so main-thread posts run. It returns the first non-null result or throws
     * AssertionError.
     */
    private <T> T await(Callable<T> found) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            T result = found.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Scans from the oldest event, so an earlier event of the same type is returned again on later
     * calls.
     */
    private Object event(int type) throws Exception {
        return await(() -> {
            synchronized (events) {
                for (Object event : events) {
                    if (event instanceof TransferProgressEvent && ((TransferProgressEvent) event).type == type) {
                        return ((TransferProgressEvent) event).data;
                    }
                }
            }
            return null;
        });
    }

    /**
     * The client connects with a fresh Peer and waits for connectState 2. It must then be the
     * group owner before it sends the invite.
     */
    private Peer link() throws Exception {
        Peer receiver = new Peer();
        client.connect(receiver, true);
        await(() -> receiver.connectState == 2 ? receiver : null);
        assertTrue(receiver.groupOwner);
        client.invite(receiver);
        return receiver;
    }

    /**
     * A host that is not discovering and in state 4 must refuse with an event 7 whose reason code
     * is 2, clearing inviting. Once discovering resumes, a second invite must post event 9 with a
     * Peer, and clearInvite must drop the channel.
     */
    @Test
    public void refusedWhileInvitingFriendsThenAccepted() throws Exception {
        host.setDiscovering(false);
        host.hostState = 4;
        Peer receiver = link();
        TransferEvent.Info refused = (TransferEvent.Info) event(7);
        assertEquals(2, refused.reason.code);
        assertFalse(receiver.inviting);
        host.setDiscovering(true);
        client.invite(receiver);
        assertTrue(event(9) instanceof Peer);
        client.clearInvite();
        await(() -> receiver.channel == null ? receiver : null);
    }

    /**
     * Speaks the wire format by hand: each frame is a four-byte big-endian length from writeInt
     * followed by UTF-8 JSON. After hello and invite are accepted, a file header claims 100000
     * bytes but only 1000 arrive before the socket closes.
     */
    @Test
    public void peerGoneMidFileLeavesNoPartCopy() throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        String peer = "{\"id\":\"raw\",\"name\":\"Raw\",\"avatar\":1,\"v\":2}";
        for (String frame : new String[]{"{\"t\":\"hello\",\"host\":false,\"peer\":" + peer + "}", "{\"t\":\"invite\"}"}) {
            byte[] header = frame.getBytes(StandardCharsets.UTF_8);
            out.writeInt(header.length);
            out.write(header);
        }
        out.flush();
        Peer sender = (Peer) event(9);
        host.accept(sender);
        // joined is set directly, so the following file frame is handled.
        sender.joined = true;
        byte[] header = ("{\"t\":\"file\",\"name\":\"a.bin\",\"size\":100000,\"to\":\""
                + AccountHelper.getDeviceId(RuntimeEnvironment.getApplication()) + "\",\"from\":" + peer + "}").getBytes(StandardCharsets.UTF_8);
        out.writeInt(header.length);
        out.write(header);
        out.write(new byte[1000]);
        out.flush();
        TransferItem item = ((PeerMessage) event(10)).item;
        socket.close();
        // The failure event 14 must carry the same item, marked failed, and the partial file must
        // be gone from disk.
        assertTrue(event(14) == item && item.failed);
        assertFalse(item.fileInfo.file.exists());
        PeerLeftEvent left = await(() -> {
            synchronized (events) {
                for (Object event : events) {
                    if (event instanceof PeerLeftEvent) {
                        return (PeerLeftEvent) event;
                    }
                }
            }
            return null;
        });
        // The host must report the same Peer with its leave tip flagged and keep no peers.
        assertTrue(left.peer == sender && left.peer.showLeaveTip);
        assertTrue(host.peers.isEmpty());
    }
}

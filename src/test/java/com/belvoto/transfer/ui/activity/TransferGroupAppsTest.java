/*
 * Robolectric tests of the transfer session screen in group use, where each Device thread plays
 * another phone over loopback sockets on a free port. Frames are a four-byte length followed by
 * UTF-8 JSON; a file frame is followed by its raw bytes of the given size. The tests cover
 * app-list requests in both directions, relaying to another phone, the invite button, a member
 * joining a host and picking a recipient, hotspot handling on resume, and older peers. The
 * wifi.air and transfer.port system properties are set before the screen starts, and await keeps
 * the main looper running while the real sockets work on their own threads. Every Device is kept
 * so that tearDown can wait until the engine has dropped its link.
 */
package com.belvoto.transfer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AlertDialogBuilder;
import unnamed.AppStore;
import unnamed.DeviceSelectDialog;
import unnamed.FileInfo;
import unnamed.FriendAppDialog;
import unnamed.FriendAppEvent;
import unnamed.Peer;
import unnamed.TransferItem;
import unnamed.TransferState;

/** A group and friends' apps on the screen; the other phones speak the engine's frames over loopback sockets. */
@RunWith(RobolectricTestRunner.class)
public class TransferGroupAppsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Device> devices = new ArrayList<>();
    private ActivityController<TransferSessionActivity> controller;
    private TransferSessionActivity activity;
    private int port;

    @Before
    public void setUp() throws Exception {
        System.setProperty("wifi.air", folder.newFolder("air").getPath());
        // Binding port 0 gets a free port; the probe is closed before the screen starts so that
        // the screen can bind it through transfer.port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        System.setProperty("transfer.port", String.valueOf(port));
    }

    @After
    public void tearDown() throws Exception {
        // closed as a user closes it, so the screen's callbacks still on their way (the hotspot animation's
        // delayed steps) stop at their isFinishing checks, not run on in the next tests moving their clock
        activity.finish();
        controller.pause().stop().destroy();
        for (Device device : devices) { // the engine drops its closed links on the main looper
            // The Peer is built only as a lookup key carrying the device's id, taken from its
            // hello info.
            Peer peer = new Peer();
            peer.id = device.info.getString("id");
            // Closed links are dropped on the main looper, so await keeps it running until each
            // peer reads as disconnected.
            await(() -> !activity.transferManager.isConnected(peer));
        }
        System.clearProperty("wifi.air");
        System.clearProperty("transfer.port");
    }

    private void start(boolean receive) throws Exception {
        controller = Robolectric.buildActivity(TransferSessionActivity.class,
                new Intent(app, TransferSessionActivity.class).putExtra("action", receive ? "receive" : null)).setup();
        activity = controller.get();
        // In receive mode, devices may connect only after the engine is hosting; in send mode the
        // condition holds at once.
        await(() -> !receive || activity.transferManager.hosting);
    }

    /** Runs the screen until found gives neither null nor false. */
    private static <T> T await(Callable<T> found) throws Exception {
        // Up to 400 rounds of 50 ms looper time each, with a 10 ms real pause for the socket
        // threads, which is about 20 s of screen clock. A Boolean counts only if it is TRUE; any
        // other non-null value is returned as it is.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = found.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private boolean lastRow(String text) {
        List<TransferItem> rows = activity.transferAdapter.items;
        // contentEquals lets a styled CharSequence match the plain string; an empty list throws.
        return text.contentEquals(rows.get(rows.size() - 1).text);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The button of the index-th peer's friend's-apps panel. */
    private TextView panel(int index) throws Exception {
        ListView list = activity.findViewById(R.id.lvTrans);
        // The panels are the list's header at position 0, and await waits until the panel for that
        // index has been added.
        ViewGroup panels = (ViewGroup) ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
        return await(() -> panels.getChildAt(index)).findViewById(R.id.tvGetIt);
    }

    private static JSONObject frame(String type) throws Exception {
        return new JSONObject().put("t", type);
    }

    private static JSONObject phone(String id) throws Exception {
        // The v field is 2 here; the last test gives an older phone version 1.
        return new JSONObject().put("id", id).put("name", "Phone " + id).put("avatar", 1).put("v", 2);
    }

    /** Another phone, framing as the engine does. */
    private final class Device extends Thread {
        final JSONObject info;
        final JSONObject other;
        final List<JSONObject> frames = new CopyOnWriteArrayList<>();
        private final Socket socket;
        private final DataOutputStream out;

        /** A sender joining the screen, or (accepted) the receiver it joined. */
        Device(String id, Socket accepted) throws Exception {
            info = phone(id);
            // With no accepted socket, this phone connects to the screen's port as a sender;
            // otherwise it uses the socket the member screen opened to it.
            socket = accepted != null ? accepted : new Socket(InetAddress.getLoopbackAddress(), port);
            out = new DataOutputStream(socket.getOutputStream());
            devices.add(this);
            // Hello goes first, with host true only on the accepted side; a joining sender then
            // sends invite.
            send(frame("hello").put("host", accepted != null).put("peer", info));
            if (accepted == null) {
                send(frame("invite"));
            }
            // Reading starts only after this phone's own frames are written, and the constructor
            // then blocks until the screen's hello arrives.
            start();
            // other holds the screen's own peer info and serves as the to field when this phone
            // addresses the screen.
            other = next("hello").getJSONObject("peer");
        }

        void send(JSONObject frame) throws Exception {
            byte[] bytes = frame.toString().getBytes(StandardCharsets.UTF_8);
            // writeInt writes four bytes, high byte first, to match readInt on the reading side.
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }

        /** An app-list request (ChatMessage action) from this phone. */
        void ask(int action, JSONObject to, String key, Object value) throws Exception {
            send(frame("req").put("action", action).put("from", info).put("to", to).putOpt(key, value));
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                // The loop ends only with an exception, when either side closes the socket.
                while (true) {
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    JSONObject frame = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    if ("file".equals(frame.getString("t"))) {
                        bytes = new byte[frame.getInt("size")];
                        in.readFully(bytes);
                        // ISO-8859-1 maps each byte to one char, so the body's length equals the
                        // byte count, which the apk size check relies on.
                        frame.put("body", new String(bytes, StandardCharsets.ISO_8859_1));
                    }
                    frames.add(frame);
                }
            } catch (Exception e) {
                // the link ended
            }
        }

        /** The first frame of that type not taken yet. */
        JSONObject next(String type) throws Exception {
            // Removing the frame inside the filter claims it, so a later next skips it; the
            // copy-on-write list lets the reader thread add frames while this stream runs.
            return await(() -> frames.stream().filter(f -> type.equals(f.optString("t")) && frames.remove(f)).findFirst().orElse(null));
        }
    }

    @Test
    public void friendsAppsAreAskedForAnsweredListedPickedAndSent() throws Exception {
        start(true);
        Device bob = new Device("b", null);
        TextView look = panel(0);
        assertEquals(activity.getString(R.string.look_friend_app), look.getText().toString());
        look.performClick();
        // Tapping the panel sends Bob a request with action 0.
        assertEquals(0, bob.next("req").getInt("action"));
        bob.ask(2, bob.other, null, null);
        // A reply with action 2 shows up as the reject row naming Bob.
        await(() -> lastRow(activity.getString(R.string.room_request_share_app_reject_toast, "Phone b")));

        // A reply with action 1 carries the apps list; the JSON uses unquoted names, which
        // org.json parses leniently.
        bob.ask(1, bob.other, "apps", new JSONArray("[{name: Maps, pkg: com.maps, path: '/maps.apk', size: 9}]"));
        FriendAppDialog dialog = await(() -> (FriendAppDialog) ShadowDialog.getLatestDialog());
        ListView apps = dialog.findViewById(R.id.lvFriendApps);
        assertEquals("Maps", ((AppStore.Item) apps.getItemAtPosition(0)).name);
        apps.performItemClick(null, 0, 0);
        dialog.findViewById(R.id.btnFriendAppsPick).performClick();
        // Picking the first app and pressing pick sends a request whose paths hold that app's
        // path.
        assertEquals("/maps.apk", bob.next("req").getJSONArray("paths").getString(0));

        // the other way: Bob asks for this phone's apps (this app) and gets his pick
        bob.ask(0, bob.other, null, null);
        AlertDialogBuilder request = await(() -> activity.alertDialog);
        assertEquals(activity.getString(R.string.room_request_share_app_dialog_content, "Phone b"),
                ((TextView) request.findViewById(R.id.tvDialogMessage)).getText().toString());
        // Accepting answers Bob with this app's own package code path as the first listed app.
        request.findViewById(R.id.btnDialogPositive).performClick();
        String apk = app.getPackageCodePath();
        assertEquals(apk, bob.next("req").getJSONArray("apps").getJSONObject(0).getString("path"));
        bob.ask(3, bob.other, "paths", new JSONArray().put(apk));
        // Action 3 with that path makes the screen send a file frame as long as the apk.
        assertEquals(new File(apk).length(), bob.next("file").getString("body").length());
    }

    @Test
    public void inviteButtonOpensTheInviteChooserAndRefusesJoinsMeanwhile() throws Exception {
        start(true);
        // The invite popup is used here only once the hotspot is in use, and only after the window
        // has focus.
        await(TransferState::usesHotspot);
        controller.windowFocusChanged(true);
        await(() -> shadowOf(app).getLatestPopupWindow()).getContentView().findViewById(R.id.btnInvite).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("invite_friends_btn", ShadowLog.getLogsForTag("EventTracker").get(0).msg);
        // Once the chooser is opened, a phone that joins is turned away with a reject frame of
        // code 2.
        assertEquals(2, new Device("d", null).next("reject").getInt("code"));
    }

    @Test
    public void memberSeesTheGroupItsJoinsAndLeavesAndPicksWhoGetsFiles() throws Exception {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            // The listener is non-blocking, so accept returns null until the screen connects, and
            // await can poll it.
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).configureBlocking(false);
            String ssid = "TS-3-ab12-Host";
            // The file's name is the SSID, and its content is the SSID's hashCode as eight hex
            // digits.
            Files.write(new File(System.getProperty("wifi.air"), ssid).toPath(),
                    String.format("%08x", ssid.hashCode()).getBytes()); // its passphrase
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
            start(false);
            // The radar shows this hotspot under the key ab12, and tapping it makes the screen
            // connect to the listener.
            await(() -> activity.radarView.peerViews.get("ab12")).performClick();
            Device host = new Device("ab12cd", await(server::accept).socket());
            host.next("invite");
            // The host accepts the invite and sends a member list of itself and phone c, which
            // makes a group of three with two devices.
            host.send(frame("accept"));
            host.send(frame("list").put("peers", new JSONArray().put(host.info).put(phone("c"))));
            await(() -> title().equals(activity.getString(R.string.room_title_group, 3)));
            assertEquals(2, activity.transferManager.devices.size());
            // A join frame of type 1 adds a joined row, and type 2 adds a left row for the same
            // phone.
            host.send(frame("join").put("type", 1).put("peer", phone("d")));
            await(() -> lastRow(activity.getString(R.string.tshare_transferring_tip_text_when_someone_joined, "Phone d")));
            host.send(frame("join").put("type", 2).put("peer", phone("d")));
            await(() -> lastRow(activity.getString(R.string.tshare_home_remote_left_the_connect_text, "Phone d")));

            File photo = Files.write(folder.getRoot().toPath().resolve("photo.jpg"), "jpeg".getBytes()).toFile();
            activity.transferManager.pendingFiles.add(new FileInfo(photo));
            activity.findViewById(R.id.btnSend).performClick();
            // Sending opens a picker activity; the OK result leads to the device select dialog.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
            DeviceSelectDialog select = (DeviceSelectDialog) ShadowDialog.getLatestDialog();
            ((ListView) ((ViewGroup) select.findViewById(R.id.flDialogContent)).getChildAt(0)).performItemClick(null, 0, 0);
            select.findViewById(R.id.btnDialogPositive).performClick();
            JSONObject file = host.next("file");
            assertEquals("c", file.getString("to"));
            assertEquals("jpeg", file.getString("body"));
        }
    }

    @Test
    public void requestsForAnotherPhoneAreRelayedAndRepliesFollowTheRules() throws Exception {
        start(true);
        Device bob = new Device("b", null);
        panel(0);
        Device carol = new Device("c", null);
        TextView offer = panel(1);
        assertEquals(activity.getString(R.string.room_title_group, 3), title());

        // A request addressed to Carol is passed on to her with Bob as the sender.
        bob.ask(0, carol.info, null, null);
        assertEquals("b", carol.next("req").getJSONObject("from").getString("id"));

        // a repeat ask is ignored while its dialog shows; another phone's replaces it; cancel rejects
        bob.ask(0, bob.other, null, null);
        AlertDialogBuilder first = await(() -> activity.alertDialog);
        bob.ask(0, bob.other, null, null);
        // The text frame arrives after both asks, so its row appearing shows that the repeat ask
        // has already been handled.
        bob.send(frame("text").put("text", "again?").put("from", bob.info)); // shown once the asks are handled
        await(() -> lastRow("again?"));
        assertTrue(activity.alertDialog == first && first.isShowing());
        carol.ask(0, carol.other, null, null);
        await(() -> activity.alertDialog != first);
        assertTrue(!first.isShowing() && activity.alertDialog.isShowing());
        // Cancelling the dialog that replaced the first one answers Carol with action 2.
        activity.alertDialog.cancel();
        assertEquals(2, carol.next("req").getInt("action"));

        // a friend with no apps to show is offered this phone's apps instead
        offer.performClick();
        // Tapping Carol's panel sends her a request; an empty app list in reply turns the button
        // into the share button.
        carol.next("req");
        carol.ask(1, carol.other, "apps", new JSONArray());
        await(() -> activity.getString(R.string.share).contentEquals(offer.getText()));
        offer.performClick();
        assertSame(activity.shareDialog, ShadowDialog.getLatestDialog());
        assertTrue(activity.shareDialog.isShowing());
    }

    @Test
    public void aReturnToALiveSessionLeavesTheHotspotUp() throws Exception {
        start(true);
        new Device("b", null);
        // Mode 3 is reached only after a phone has joined.
        await(() -> TransferState.getMode() == 3);
        shadowOf(app).clearBroadcastIntents();
        controller.pause().resume(); // as after picking files to send
        shadowOf(Looper.getMainLooper()).idle();
        // No hotspot state broadcast after pause and resume means the live hotspot was not
        // restarted.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(intent -> "android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())));
    }

    @Test
    public void anOlderPhonesAppListPanelLeavesRoomForTheNextPhones() throws Exception {
        start(true);
        Peer older = new Peer();
        older.id = "o";
        older.name = "Phone o";
        older.version = 1;
        // The older peer's event is posted before Bob joins, and Bob's panel is then checked at
        // index 1.
        EventBus.getDefault().post(new FriendAppEvent(older, 3));
        new Device("b", null);
        assertEquals(activity.getString(R.string.look_friend_app), panel(1).getText().toString());
    }
}

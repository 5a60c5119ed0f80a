/*
 * Drives the sending TransferSessionActivity under Robolectric against a real TransferManager that
 * plays the receiver on a loopback port. setUp points system properties at temporary folders and a
 * free port, and writes one SSID file into the "air" folder so the screen can find a receiver with
 * id "ab12". setUp also starts the host's server. The anonymous host records every event in
 * hostEvents and does the receiving screen's work: it accepts peers, routes messages, joins
 * connected peers and records the file of each item that reaches 100 percent. Tests wait by
 * stepping the paused main looper in small slices with short real sleeps between them, so work off
 * the main thread can move on while the test polls a condition.
 */
package com.belvoto.transfer.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import unnamed.AccountHelper;
import unnamed.ClickGuard;
import unnamed.FileInfo;
import unnamed.FriendAppResult;
import unnamed.Peer;
import unnamed.PeerConnectedEvent;
import unnamed.PeerLeftEvent;
import unnamed.PeerMessage;
import unnamed.PrefsUtil;
import unnamed.RejectReason;
import unnamed.TransferEvent;
import unnamed.TransferItem;
import unnamed.TransferManager;
import unnamed.TransferProgressEvent;
import unnamed.TransferState;
import unnamed.UserPrefs;

/** The sending screen and a receiver's engine (its events apart), over loopback. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferSessionSendTest implements TransferManager.PeerCallback {
    /**
     * Each test gets fresh folders for the air entries, the received copies and the files it
     * shares, all removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A copy-on-write list lets the waitFor lambdas iterate it while postEvent adds to it.
     */
    private final List<Object> hostEvents = new CopyOnWriteArrayList<>();
    /** The receiver's engine with its screen's part: accept, take the peer in, send offers, note files done. */
    private final TransferManager host = new TransferManager() {
        // Every event the host engine raises comes through here; nothing goes to an event bus, so
        // the screen under test never sees the receiver's events.
        @Override
        public void postEvent(Object event) {
            hostEvents.add(event);
            // Only a TransferProgressEvent carries data, so for any other event data is null and
            // only the PeerConnectedEvent branch can match.
            Object data = event instanceof TransferProgressEvent ? ((TransferProgressEvent) event).data : null;
            if (data instanceof Peer) {
                // A Peer in the data is answered by accepting it at once, so no receiver-side
                // prompt is involved.
                accept((Peer) data);
            } else if (data instanceof PeerMessage) {
                // Messages are handed back to the engine with their own target, as the receiving
                // screen would do.
                dispatchMessage(((PeerMessage) data).target, (PeerMessage) data);
            } else if (event instanceof PeerConnectedEvent) {
                // The peer is added first and the value addPeer returns is what join gets.
                join(addPeer(((PeerConnectedEvent) event).peer));
            } else if (data instanceof TransferItem && ((TransferItem) data).progress == 100) {
                // Records the File itself, so later checks with contains(copy(name)) match only
                // when the received path equals transfer.dir plus that name, because File.equals
                // compares paths.
                hostEvents.add(((TransferItem) data).fileInfo.file);
            }
        }
    };
    /**
     * Set by start and ended in tearDown, so every test must call start before it returns.
     */
    private ActivityController<TransferSessionActivity> controller;
    private TransferSessionActivity activity;

    @Before
    public void setUp() throws Exception {
        File air = folder.newFolder("air");
        System.setProperty("wifi.air", air.getPath());
        System.setProperty("transfer.dir", folder.newFolder("received").getPath());
        // Port 0 makes the OS pick a free port; the probe closes before the host binds that
        // number, so the port is free at that moment but not held for the host.
        try (ServerSocket probe = new ServerSocket(0)) {
            System.setProperty("transfer.port", String.valueOf(probe.getLocalPort()));
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        // Called once before any screen starts; its return value is not used.
        AccountHelper.getDeviceId(RuntimeEnvironment.getApplication());
        String ssid = "TS-3-ab12-Alice";
        // The file is named by the SSID and holds the SSID's String.hashCode as eight lowercase
        // hex digits, e.g. a hash of 31 is written as "0000001f". The "ab12" that start waits for
        // is a segment of this name.
        Files.write(new File(air, ssid).toPath(), String.format("%08x", ssid.hashCode()).getBytes());
        // The server runs and is active before any screen exists, so the first scan can already
        // reach it.
        host.startServer();
        host.setActive(true);
    }

    @After
    public void tearDown() {
        // The screen is torn down before the host stops, then the properties are cleared so the
        // next test's setUp sets them afresh.
        controller.pause().stop().destroy();
        host.stop();
        for (String key : new String[]{"wifi.air", "transfer.dir", "transfer.port"}) {
            System.clearProperty(key);
        }
    }

    /**
     * Each round moves looper time 50 ms and sleeps 10 ms of real time, so idle(600) is 12 rounds:
     * 600 ms on the looper clock and about 120 ms of wall time.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of idle(50), i.e. 20 s of looper time and about 4 s of real sleep,
        // ending early once the condition holds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle(50);
        }
        // Checked again after the loop so a timeout fails the test with an assertion instead of
        // passing silently.
        assertTrue(done.getAsBoolean());
    }

    /** The receiver on the radar of a new sending screen. */
    private View start(Intent intent) throws Exception {
        // setClass sets the target on the caller's intent and returns it; setup() runs create,
        // start and resume.
        controller = Robolectric.buildActivity(TransferSessionActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), TransferSessionActivity.class)).setup();
        activity = controller.get();
        // peerViews is keyed by peer id, so this waits until the radar has drawn the receiver
        // written in setUp.
        waitFor(() -> activity.radarView.peerViews.containsKey("ab12"));
        return activity.radarView.peerViews.get("ab12");
    }

    /** Taps the receiver; waits for both sides' session. */
    private void connect(View receiver) throws Exception {
        receiver.performClick();
        // Both sides must be ready: the screen's TransferState mode is 3 and the host has raised
        // PeerConnectedEvent; the extra 600 ms then lets posted UI work settle.
        waitFor(() -> TransferState.getMode() == 3 && hostEvents.stream().anyMatch(PeerConnectedEvent.class::isInstance));
        idle(600);
    }

    private static Intent share(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A raw file Uri in the clip data is the only payload; the intent has no extras.
        intent.setClipData(ClipData.newRawUri(null, Uri.fromFile(file)));
        return intent;
    }

    /** A tap past the double-tap guard. */
    private void tap(int id) throws InterruptedException {
        // Asking the guard first and then moving the looper on by 600 ms puts the real click
        // outside its double-tap window.
        ClickGuard.isClickAllowed();
        idle(600);
        activity.findViewById(id).performClick();
    }

    @Override
    public void onPeerJoined(Peer peer) {
    }

    @Override
    public void onPeerLeft(Peer peer) {
    }

    /**
     * Used only once a test sets host.peerCallback to this; each chat line is recorded as "name:
     * text".
     */
    @Override
    public void onMessage(FriendAppResult result) {
        hostEvents.add(result.sender.name + ": " + result.text);
    }

    /**
     * Where the host is expected to store its received copy of a file with this name.
     */
    private static File copy(String name) {
        return new File(System.getProperty("transfer.dir"), name);
    }

    /** The row of the first item of that kind (and text), or null. */
    private View row(int kind, String text) {
        // Builds a new row view with no view to reuse, parented to the list, so the row reflects
        // the item's current state. A null text matches any item of the kind; otherwise the text
        // must match exactly.
        List<TransferItem> items = activity.transferAdapter.items;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).kind == kind && (text == null || text.contentEquals(items.get(i).text))) {
                return activity.transferAdapter.getView(i, null, activity.findViewById(R.id.lvTrans));
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        // A missing row gives null instead of throwing, so waitFor can poll before the row exists.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void tapConnectsBothAndBackWhileConnectingCancels() throws Exception {
        View receiver = start(new Intent());
        TextView title = activity.findViewById(cn.tranpus.R.id.tvTitle);
        // This tap starts connecting; the title changes at once, before any answer from the host.
        receiver.performClick();
        assertEquals(activity.getString(androidx.appcompat.R.style.TextAppearance_AppCompat_Widget_ActionBar_Menu), title.getText().toString());
        // Back while connecting cancels; after 2 s the title is back to the prompt, the mode is 1
        // and the host has raised no event at all.
        activity.onBackPressed();
        idle(2000);
        assertEquals(activity.getString(R.string.select_your_friend), title.getText().toString());
        assertTrue(TransferState.getMode() == 1 && hostEvents.isEmpty());

        connect(receiver);
        View list = activity.findViewById(R.id.lvTrans);
        // Once connected, the transfer list is shown and fully slid in, with no vertical offset
        // left.
        assertTrue(list.isShown() && list.getTranslationY() == 0);
        assertTrue(activity.sendButton.isEnabled() && activity.findViewById(R.id.ivChat).isEnabled());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.tshare_home_toast_xx_connected, activity.currentPeer.name)));
    }

    @Test
    public void refusedOrFailedConnectionToasts() throws Exception {
        View receiver = start(new Intent());
        // The radar view's tag is the Peer it stands for.
        Peer peer = (Peer) receiver.getTag();
        int[] toasts = {R.string.tshare_home_toast_connect_fail_for_rejection,
                R.string.tshare_home_toast_connect_fail_for_friend_is_inviting_friends, R.string.tshare_toast_send_others_latest_app,
                R.string.tshare_home_toast_connect_fail_for_busy, R.string.tshare_home_toast_connect_fail_for_friend_is_connected_with_others};
        // Codes 1 to 5 select toasts[code - 1], e.g. code 4 gives the busy toast. connectingPeer
        // is set again before each post. The check right after post depends on the event being
        // delivered on the posting thread.
        for (int code = 1; code <= 5; code++) {
            activity.receiverState.connectingPeer = peer;
            EventBus.getDefault().post(new TransferProgressEvent(7, new TransferEvent.Info(peer, new RejectReason(code))));
            assertEquals(activity.getString(toasts[code - 1], peer.name), ShadowToast.getTextOfLatestToast());
        }
        // With the host stopped, a tap can no longer connect and the screen must show the generic
        // failure toast.
        host.stop();
        receiver.performClick();
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.tshare_home_toast_connection_failed)));
    }

    @Test
    public void sharedAndPickedFilesGoAcrossWithRows() throws Exception {
        // 300000 bytes from a fixed seed give the same content each run, compared byte for byte
        // after transfer.
        byte[] bytes = new byte[300000];
        new Random(9).nextBytes(bytes);
        // The shared file is sent as soon as the session opens, with no tap on send.
        connect(start(share(Files.write(folder.newFile("photo.jpg").toPath(), bytes).toFile())));
        // The file must reach the host and its kind 3 row must show the tick status.
        waitFor(() -> hostEvents.contains(copy("photo.jpg")) && activity.getString(R.string.tick).equals(text(row(3, null), R.id.tvRowStatus)));
        assertArrayEquals(bytes, Files.readAllBytes(copy("photo.jpg").toPath()));

        // Written to external storage so the picker's grid lists it.
        File notes = Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), bytes).toFile();
        tap(R.id.btnSend);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is built on its own from the launched intent. Its content's first child is
        // the grid and its second child is the button that confirms.
        PickTransferFileActivity picker = Robolectric.buildActivity(PickTransferFileActivity.class, pick.intent).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        GridView grid = (GridView) content.getChildAt(0);
        grid.performItemClick(null, ((ArrayAdapter<String>) grid.getAdapter()).getPosition("notes.txt"), 0);
        content.getChildAt(1).performClick();
        // The picker's result code is passed back with no data intent, so the sending screen has
        // to take the chosen file from elsewhere.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), null);
        waitFor(() -> hostEvents.contains(copy("notes.txt")));

        // The host now sends a file back; its kind 4 row must end with the "view" status.
        host.pendingFiles.add(new FileInfo(notes));
        host.sendFilesTo(activity, host.peers.get(0));
        waitFor(() -> activity.getString(R.string.view).equals(text(row(4, null), R.id.tvRowStatus)));
    }

    @Test
    public void finishedRowOpensByFileType() throws Exception {
        start(new Intent());
        File[] files = {folder.newFile("a.png"), folder.newFile("b.vcf"), folder.newFile("c.txt")};
        for (File file : files) {
            // Each item is added as already finished, at 100 percent, so tapping it opens the file
            // instead of showing progress.
            TransferItem item = new TransferItem(new FileInfo(file), false, 0);
            item.progress = 100;
            activity.transferAdapter.addItem(item);
        }
        ListView list = activity.findViewById(R.id.lvTrans);
        // Positions 1, 2 and 3 are tapped for a.png, b.vcf and c.txt in the order they were added.
        list.performItemClick(null, 1, 0);
        assertTrue(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
        list.performItemClick(null, 2, 0);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactImportActivity.class.getName(), contact.getComponent().getClassName());
        // The vCard goes to the contact screen by path, with the import flag set.
        assertEquals(files[1].getPath(), contact.getStringExtra("vcard"));
        assertTrue(contact.getBooleanExtra("import", false));
        list.performItemClick(null, 3, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Only the end of the path is compared, so any prefix the Uri path carries does not
        // matter.
        assertTrue(open.getData().getPath().endsWith(files[2].getPath()));
    }

    @Test
    public void chatLineShowsOnBothSides() throws Exception {
        connect(start(new Intent()));
        // Set after connecting, so only the chat line below reaches onMessage.
        host.peerCallback = this;
        ((TextView) activity.findViewById(R.id.etChatInput)).setText("hello");
        // The typed text goes out with this tap and must reach the host as "name: hello".
        tap(R.id.ivSendFile);
        waitFor(() -> hostEvents.contains(UserPrefs.getUserName(activity) + ": hello"));
        // The host's reply has to appear as a kind 2 row on the sending screen.
        host.sendText("hi", null, null);
        waitFor(() -> row(2, "hi") != null);
        for (View row : new View[]{row(1, "hello"), row(2, "hi")}) { // one user name at both ends
            assertEquals(UserPrefs.getUserName(activity), text(row, R.id.tvRowName));
            assertTrue(((ImageView) row.findViewById(R.id.ivRowAvatar)).getDrawable() != null);
        }
    }

    @Test
    public void finishEndsBothAndPeerLeavingOffersFinish() throws Exception {
        connect(start(new Intent()));
        // Back while connected asks for confirmation; the positive button ends the session and the
        // host must see PeerLeftEvent.
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogPositive).performClick();
        waitFor(() -> hostEvents.stream().anyMatch(PeerLeftEvent.class::isInstance));
        // Ended here so the second start below can replace controller, which tearDown then ends.
        controller.pause().stop().destroy();
        // the app's sockets leave the receiver's network with the session
        assertNull(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getBoundNetworkForProcess());

        // A second session on a new screen, this time sharing a file, which must arrive before the
        // host leaves.
        connect(start(share(folder.newFile("photo.jpg"))));
        waitFor(() -> hostEvents.contains(copy("photo.jpg")));
        // The host dropping the peer must add a kind 5 row naming the peer and show the finish
        // button.
        host.disconnect(host.peers.get(0));
        String left = activity.getString(R.string.tshare_home_remote_left_the_connect_text, activity.currentPeer.name);
        waitFor(() -> row(5, left) != null && activity.finishButtonLayout.isShown());
        tap(R.id.btnFinish);
        // Finishing after a transfer sets the transferred flag, logs a successful connect result
        // and empties the rows and devices while the screen finishes.
        assertTrue(PrefsUtil.get(activity, "hasFileTransferred", false));
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("connect_result_s=success")));
        assertTrue(activity.transferAdapter.items.isEmpty() && activity.transferManager.devices.isEmpty() && activity.isFinishing());
    }
}

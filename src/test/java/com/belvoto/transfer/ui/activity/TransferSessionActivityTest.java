/*
 * Robolectric tests, with native graphics so that views draw into real bitmaps, cover the transfer
 * screen's receiver and sender flows. A hotspot appears as a file in the folder named by wifi.air:
 * the file's name is the URL-encoded SSID and its content is the passphrase. The receiver test
 * reads that file, decodes the shown QR image and connects to the transfer port; the sender tests
 * announce such files and check the radar and the retry hint. Each test saves a PNG screenshot
 * under target/screens, and tearDown expects every test to have started the controller.
 */
package com.belvoto.transfer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvoto.transfer.widget.MainLayout;
import com.explorer.file.manager.exfileexplorer.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferSessionActivityTest {
    @Rule
    public TemporaryFolder air = new TemporaryFolder();
    private ActivityController<TransferSessionActivity> controller;
    private int port;

    @Before
    public void setUp() throws Exception {
        System.setProperty("wifi.air", air.getRoot().getPath());
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        System.setProperty("transfer.port", String.valueOf(port));
        // Location and nearby Wi-Fi permissions are granted up front, so the sender scan can run
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        System.clearProperty("wifi.air");
        System.clearProperty("transfer.port");
    }

    private TransferSessionActivity start(Intent intent) {
        controller = Robolectric.buildActivity(TransferSessionActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), TransferSessionActivity.class)).setup();
        // idle runs only the tasks that are due now; delayed ones wait for waitFor or idleFor.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Runs the main looper (and lets background work go on) until done holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 50 ms looper time plus a 10 ms real pause each; the final assert
        // fails if the condition still does not hold.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void screenshot(String name) throws Exception {
        View decor = controller.get().getWindow().getDecorView();
        // The decor view's size comes from the layout done at setup; createBitmap throws if either
        // size is zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/transfer_" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Another run's receiver hotspot, as the Wi-Fi stand-in announces it. */
    private void announce(String name) throws Exception {
        // The sender tests expect the radar to key this under ab12 and to show the name from the
        // suffix.
        Files.write(new File(air.getRoot(), "TS-3-ab12-" + name).toPath(), "key".getBytes());
    }

    @Test
    public void receiverHostsHotspotShowsQrServesAndAsksBeforeLeaving() throws Exception {
        TransferSessionActivity activity = start(new Intent().putExtra("action", "receive"));
        MainLayout layout = activity.mainLayout;
        ImageView qr = layout.findViewById(R.id.rl_qr_scan);
        TextView hostName = layout.findViewById(R.id.tv_hostname);
        // The QR image is set asynchronously, so the check waits for it and for both views to be
        // shown.
        waitFor(() -> qr.getDrawable() != null && layout.qrCodeLayout.isShown() && hostName.isShown());
        String[] announced = air.getRoot().list();
        assertEquals(1, announced.length);
        // The announced file name is URL-decoded before it is compared with the shown host name.
        String ssid = URLDecoder.decode(announced[0], "UTF-8");
        assertEquals(ssid, hostName.getText().toString());
        Bitmap image = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String key = new String(Files.readAllBytes(new File(air.getRoot(), announced[0]).toPath()));
        // The QR is decoded from the drawn pixels, and it must hold a WPA Wi-Fi network string
        // with the SSID and the key from the file.
        assertEquals("WIFI:T:WPA;S:" + ssid + ";P:" + key + ";;", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText());
        try (Socket socket = new Socket()) {
            // A connect within 2 s shows that the receiver is listening on the transfer port.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
        }
        screenshot("receive");

        // While the receiver is hosting, back asks first, and only confirming finishes the
        // activity.
        activity.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(activity.getString(androidx.appcompat.R.style.Base_Widget_AppCompat_ActionBar_TabView),
                ((TextView) confirm.findViewById(R.id.tvDialogMessage)).getText().toString());
        confirm.findViewById(R.id.btnDialogPositive).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void senderScanPutsAnnouncedReceiverOnRadar() throws Exception {
        announce("Alice");
        TransferSessionActivity activity = start(new Intent());
        waitFor(() -> activity.radarView.peerViews.containsKey("ab12"));
        assertEquals("Alice", ((TextView) activity.radarView.peerViews.get("ab12").findViewById(R.id.tvRowName)).getText());
        screenshot("send_radar");
    }

    @Test
    public void senderWithoutReceiverOffersRetryAfter15sAndTapScansAgain() throws Exception {
        TransferSessionActivity activity = start(new Intent());
        TextView hint = activity.mainLayout.hostNameView;
        String retry = activity.getString(R.string.no_receiver_found_click_retry);
        assertFalse(retry.contentEquals(hint.getText()));
        // The retry hint appears only after 15 s of looper time with no receiver found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(retry, hint.getText().toString());
        screenshot("send_no_receiver");

        announce("Bob");
        // The retry tap scans again, finds the announced Bob, and replaces the hint.
        activity.mainLayout.findViewById(R.id.ivRetry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(retry.contentEquals(hint.getText()));
        assertTrue(activity.radarView.hasPeers());
    }
}

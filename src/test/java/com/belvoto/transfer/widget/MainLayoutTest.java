/*
 * Tests MainLayout and its RadarView under Robolectric's paused main looper. show() pauses the
 * radar animation, attaches the layout and records retry, connect and cancel callbacks as strings
 * in calls. Tests move the looper clock to check the 15 s "no receiver" timeout and the cases that
 * skip it. A third test checks where peers are placed on the radar, what tapping them does, and
 * what removing them does.
 */
package com.belvoto.transfer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.explorer.file.manager.exfileexplorer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.Peer;

@RunWith(RobolectricTestRunner.class)
public class MainLayoutTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own activity, layout and call
     * list.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MainLayout layout = new MainLayout(activity, 1);
    private final List<String> calls = new ArrayList<>();

    private MainLayout show() {
        // Robolectric plays an endless animation twice, moving its clock on by the sweep's 6 s at idle()
        layout.radarView.pauseAnimation();
        // Attaching the layout starts its timers, so the radar is paused before this line.
        activity.setContentView(layout);
        layout.setOnClickHostPhotoListener(() -> calls.add("retry"));
        layout.radarView.setOnDeviceClickListener(new RadarView.OnDeviceClickListener() {
            public void onClickDevice(Peer peer) {
                calls.add("connect " + peer.name);
            }

            public void onClickCancelConnect(Peer peer) {
                calls.add("cancel " + peer.name);
            }
        });
        // Runs the work posted during attach without moving the clock, so the timeout starts from
        // zero.
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    private static Peer peer(String name) {
        Peer peer = new Peer();
        peer.id = name;
        peer.name = name;
        return peer;
    }

    /**
     * Polls up to 300 times with 10 ms real sleeps, about 3 s, and returns null if the peer never
     * gets a view.
     */
    private View shown(Peer peer) throws InterruptedException {
        for (int i = 0; i < 300 && !layout.radarView.peerViews.containsKey(peer.id); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return layout.radarView.peerViews.get(peer.id);
    }

    @Test
    public void noReceiverAfter15sThenTapRetries() {
        show();
        // A tap on retry before the timeout calls nothing, since the button is still hidden.
        layout.findViewById(R.id.ivRetry).performClick();
        // At 14 s nothing has happened yet; one more second reaches 15 s and brings up the "no
        // receiver" text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(calls.isEmpty());
        assertEquals(View.GONE, layout.findViewById(R.id.ivRetry).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.no_receiver_found_click_retry), layout.hostNameView.getText().toString());
        // Once it is shown, retry calls back once, hides again and brings back the center image.
        layout.findViewById(R.id.ivRetry).performClick();
        assertEquals("[retry]", calls.toString());
        assertEquals(View.GONE, layout.findViewById(R.id.ivRetry).getVisibility());
        assertEquals(View.VISIBLE, layout.centerImage.getVisibility());
    }

    @Test
    public void timeoutSkippedWithRetryOffOrAPeerShown() throws InterruptedException {
        // With retry turned off, 15 s pass with no button.
        show().setRetryButtonEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.GONE, layout.findViewById(R.id.ivRetry).getVisibility());
        layout.setRetryButtonEnabled(true);
        // With retry back on but a peer on the radar, another 15 s also show no button.
        layout.radarView.showPeer(peer("a"));
        shown(peer("a"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.GONE, layout.findViewById(R.id.ivRetry).getVisibility());
    }

    @Test
    public void radarPlacesPeersApartAndTapsConnectOrCancel() throws InterruptedException {
        RadarView radar = show().radarView;
        Peer a = peer("a"), b = peer("b");
        radar.showPeer(a);
        radar.showPeer(b);
        View viewA = shown(a), viewB = shown(b);
        Rect photo = new Rect(), rectA = new Rect(), rectB = new Rect();
        layout.centerPhotoView.getHitRect(photo);
        viewA.getHitRect(rectA);
        viewB.getHitRect(rectB);
        // Neither peer view may overlap the center photo, and the two peers are stored at
        // different positions.
        assertTrue(a.visible && !Rect.intersects(rectA, photo) && !Rect.intersects(rectB, photo));
        assertNotEquals(radar.peerPositions.get("a"), radar.peerPositions.get("b"));
        assertEquals(View.GONE, layout.connectionInfoLayout.getVisibility());

        // A plain tap connects. After setConnectingSender, a tap on that peer cancels. While
        // joining is true, a tap on b records nothing, giving exactly two calls.
        viewA.performClick();
        radar.setConnectingSender(a);
        viewA.performClick();
        radar.joining = true;
        viewB.performClick();
        assertEquals("[connect a, cancel a]", calls.toString());

        // Removing the last peer hides the radar's peers, marks a as not visible and shows the
        // connection info again.
        radar.removePeer(a);
        radar.removePeer(b);
        assertTrue(!radar.hasPeers() && !a.visible);
        assertEquals(View.VISIBLE, layout.connectionInfoLayout.getVisibility());
    }
}

/*
 * Exercises the transfer dialogs, a tip popup and the share invite by tapping view ids and
 * checking what reaches each listener and whether the dialog stays showing. Every dialog is
 * displayed through DialogManager.show against an activity made per test instance; no screenshots
 * are taken. Two tests write into process-wide singletons, the TransferManager device list and
 * AppStore, and the device test clears its list in a finally block so a failed assertion does not
 * leak devices into later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransferDialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The click result is ignored here, unlike the popup tests' helper; an unknown id throws
     * NullPointerException.
     */
    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Only id and name are set, and the name is derived from the id, e.g. "Phone a".
     */
    private static Peer peer(String id) {
        Peer peer = new Peer();
        peer.id = id;
        peer.name = "Phone " + id;
        return peer;
    }

    /**
     * The positive tap must dismiss the dialog and run its listener. The negative button, given a
     * null listener, only dismisses. The bare builder with just a message must hide its title and
     * negative button.
     */
    @Test
    public void alertDialogClosesThenRunsTheTappedButtonsListener() {
        final List<String> taps = new ArrayList<>();
        AlertDialogBuilder dialog = new AlertDialogBuilder(activity).setTitleRes(R.string.tdlg_send_to)
                .setMessageText("Leave?").setNegativeText("No", null)
                .setPositiveButton(R.string.tdlg_send, v -> taps.add("send"));
        DialogManager.show(dialog);
        assertEquals("Send to", text(dialog, R.id.tvDialogTitle));
        assertEquals("Leave?", text(dialog, R.id.tvDialogMessage));
        tap(dialog, R.id.btnDialogPositive);
        assertFalse(dialog.isShowing());
        // The same dialog is shown again so the negative button can be tapped.
        DialogManager.show(dialog);
        tap(dialog, R.id.btnDialogNegative);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("send"), taps);

        AlertDialogBuilder bare = new AlertDialogBuilder(activity).setMessage(R.string.tdlg_close);
        DialogManager.show(bare);
        assertEquals(View.GONE, bare.findViewById(R.id.tvDialogTitle).getVisibility());
        assertEquals(View.GONE, bare.findViewById(R.id.btnDialogNegative).getVisibility());
    }

    /**
     * For four prompt types, the taps must reach onConfirm then onCancel. Neither the taps nor
     * back must dismiss the prompt; closing is left to the listener.
     */
    @Test
    public void promptsStayUpAndLeaveTheChoiceToTheirListener() {
        for (PromptDialog prompt : new PromptDialog[]{new ExitConfirmDialog(activity), new GuideDialog(activity),
                new WifiGuideDialog(activity), new HotspotPromptDialog(activity)}) {
            final List<String> calls = new ArrayList<>();
            prompt.listener = new PromptDialog.Listener() {
                @Override
                public void onConfirm() {
                    calls.add("confirm");
                }

                @Override
                public void onCancel() {
                    calls.add("cancel");
                }
            };
            DialogManager.show(prompt);
            tap(prompt, R.id.btnDialogPositive);
            tap(prompt, R.id.btnDialogNegative);
            prompt.onBackPressed();
            assertTrue(prompt.isShowing());
            assertEquals(Arrays.asList("confirm", "cancel"), calls);
        }
    }

    /**
     * The device list belongs to the TransferManager singleton, so the finally block empties it
     * even when an assertion fails.
     */
    @Test
    public void deviceSelectReportsTheTickedDevicesOnly() {
        ArrayList<Peer> devices = TransferManager.getInstance().devices;
        devices.addAll(Arrays.asList(peer("a"), peer("b")));
        final List<Peer> chosen = new ArrayList<>();
        try {
            DeviceSelectDialog dialog = new DeviceSelectDialog(activity, chosen::addAll);
            DialogManager.show(dialog);
            // The device ListView is the first child of the dialog's content frame.
            ListView list = (ListView) ((ViewGroup) dialog.findViewById(R.id.flDialogContent)).getChildAt(0);
            // Only the position is used, so a null view is passed. After one tap on row 0, only
            // the second device must be reported, so the tap unticks the first.
            list.performItemClick(null, 0, 0);
            tap(dialog, R.id.btnDialogPositive);
            assertEquals(Arrays.asList(devices.get(1)), chosen);

            DeviceSelectDialog none = new DeviceSelectDialog(activity, chosen::addAll);
            DialogManager.show(none);
            list = (ListView) ((ViewGroup) none.findViewById(R.id.flDialogContent)).getChildAt(0);
            list.performItemClick(null, 0, 0);
            list.performItemClick(null, 1, 1);
            tap(none, R.id.btnDialogPositive);
            // Unticking both rows must add nothing, so chosen keeps its single earlier entry.
            assertEquals(1, chosen.size());
        } finally {
            devices.clear();
        }
    }

    /**
     * AppStore holds two apps for peer id "f". The description uses the count, and the pick button
     * stays disabled until a row is ticked. Ticking row 1 (Chess) and picking must hand over just
     * that app and switch to the done page. setPage(0) returns to the list, and close dismisses.
     */
    @Test
    public void friendAppsReportsThePickedAppsAndTurnsThePage() {
        final Peer friend = peer("f");
        AppStore.Item maps = new AppStore.Item("Maps", "com.maps", "/data/maps.apk", 2048);
        AppStore.Item chess = new AppStore.Item("Chess", "com.chess", "/data/chess.apk", 4096);
        AppStore.getInstance().put("f", Arrays.asList(maps, chess));
        final List<AppStore.Item> asked = new ArrayList<>();
        FriendAppDialog dialog = new FriendAppDialog(activity, (peer, apps) -> {
            assertEquals(friend, peer);
            asked.addAll(apps);
        });
        dialog.peer = friend;
        DialogManager.show(dialog);
        assertEquals(activity.getString(R.string.room_get_others_apk_desc_he_has_x_apps, 2), text(dialog, R.id.tvFriendDesc));
        assertFalse(dialog.findViewById(R.id.btnFriendAppsPick).isEnabled());
        ((ListView) dialog.findViewById(R.id.lvFriendApps)).performItemClick(null, 1, 1);
        assertEquals("Get (1)", text(dialog, R.id.btnFriendAppsPick));
        tap(dialog, R.id.btnFriendAppsPick);
        assertEquals(Arrays.asList(chess), asked);
        assertEquals(View.GONE, dialog.findViewById(R.id.lvFriendApps).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvFriendAppsDone).getVisibility());
        dialog.setPage(0);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.lvFriendApps).getVisibility());
        tap(dialog, R.id.btnFriendAppsClose);
        assertFalse(dialog.isShowing());
    }

    /**
     * A package is installed through the shadow package manager, with a real temp file as its
     * sourceDir. Other installed packages may come first, so the loop searches for its row. If
     * com.notes is never listed, the loop runs off the end and fails with an exception.
     */
    @Test
    public void shareOffersThisDevicesApps() throws Exception {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = "com.notes";
        notes.applicationInfo.sourceDir = File.createTempFile("notes", ".apk").getPath();
        shadowOf(activity.getPackageManager()).installPackage(notes);
        ShareDialog dialog = new ShareDialog(activity, peer("f"));
        DialogManager.show(dialog);
        ListView list = dialog.findViewById(R.id.lvFriendApps);
        int at = 0;
        while (!"com.notes".equals(((AppStore.Item) list.getItemAtPosition(at)).packageName)) {
            at++;
        }
        list.performItemClick(null, at, at);
        assertEquals("Send (1)", text(dialog, R.id.btnFriendAppsPick));
    }

    /**
     * The close tap must pass the popup itself to the listener. The invite must start a chooser
     * whose wrapped send intent's text ends in "id=" plus this app's package name.
     */
    @Test
    public void tipCloseCallsBackAndInviteOpensAShareChooser() {
        TipPopup tip = new TipPopup(activity, 0.4F);
        final List<PopupWindow> closed = new ArrayList<>();
        tip.listener = closed::add;
        tip.setText("Tap to chat");
        tip.getContentView().findViewById(R.id.tvTipClose).performClick();
        assertEquals(Arrays.asList(tip), closed);

        InviteHelper.invite(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + activity.getPackageName()));
    }
}

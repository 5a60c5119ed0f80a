/*
 * Drives the app's popup windows, dialogs and one custom image view under Robolectric, checking
 * that each entry reaches its listener and that size, gravity, visibility and text match the
 * asserted values. Each test builds a component against a resumed Activity and shows it through
 * show(), which idles the main looper so layout finishes. It then renders the root view to a PNG
 * under target/screens. Clicks go through click(), which fails when a view ignores the click.
 * Listener callbacks append to the shared calls list, and its toString is compared, so the order
 * of ids passed to click matters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belvoto.transfer.widget.SelectableImageView;
import com.explorer.file.manager.exfileexplorer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes draw() into a Bitmap produce real pixels, which the saved screenshots
 * and the overlay pixel check at the end depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupsTest {
    /**
     * Each test gets its own directory, so the history-menu files that must exist on disk are
     * removed afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    /**
     * Records listener callbacks in call order; JUnit makes a new instance per test, so it starts
     * empty each time.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * setup() takes the activity through create, start and resume, so its decor view is attached
     * and can anchor popups.
     */
    @Before public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Anchors at the bottom of the decor view, idles the looper so posted layout passes run, then
     * saves the popup's window root; without the idle that root could still have zero size.
     */
    private void show(PopupWindow popup, String name) throws Exception {
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        save(popup.getContentView().getRootView(), name);
    }

    /**
     * Shows the dialog through DialogManager, idles for layout and returns the saved decor view,
     * so callers can look up child views and click them.
     */
    private View show(Dialog dialog, String name) throws Exception {
        DialogManager.show(dialog);
        shadowOf(Looper.getMainLooper()).idle();
        return save(dialog.getWindow().getDecorView(), name);
    }

    /**
     * Bitmap.createBitmap throws for a zero width or height, so this only works on a view that has
     * been laid out. A repeated name overwrites the earlier PNG.
     */
    private static View save(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs returns false when the directory already exists; the result is ignored because
        // only its presence matters.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return root;
    }

    /**
     * performClick returns true only when the view has a click listener, so an unwired entry fails
     * here; an unknown id throws NullPointerException instead.
     */
    private static void click(View root, int... ids) {
        for (int id : ids) {
            assertTrue(root.findViewById(id).performClick());
        }
    }

    @Test public void topMenuEntriesReachListener() throws Exception {
        TopMoreMenuPopWindow menu = new TopMoreMenuPopWindow(activity);
        menu.setListener(new TopMoreMenuPopWindow.TopMenuListener() {
            public void onNewFolder() { calls.add("new"); }
            public void onSortBy() { calls.add("sort"); }
        });
        show(menu, "top_menu");
        // Clicks in the reverse of the listener's declaration order, so the recorded order proves
        // each id maps to its own callback and not merely that both fire.
        click(menu.getContentView(), R.id.sortBy, R.id.newFolder);
        assertEquals("[sort, new]", calls.toString());
    }

    @Test public void pasteBarReachesListener() throws Exception {
        PastePopWindow bar = new PastePopWindow(activity);
        bar.setListener(new PastePopWindow.PasteListener() {
            public void onStartPaste() { calls.add("start"); }
            public void onCancelPaste() { calls.add("cancel"); }
        });
        show(bar, "paste_bar");
        // The bar must be 56dp high; multiplying by density converts to pixels, e.g. density 1.0
        // gives 56 px and 2.0 gives 112 px.
        assertEquals(Math.round(56 * activity.getResources().getDisplayMetrics().density), bar.getContentView().getHeight());
        click(bar.getContentView(), R.id.vStartPaste, R.id.vCancelPaste);
        assertEquals("[start, cancel]", calls.toString());
    }

    @Test public void homeOpsBarReachesListener() throws Exception {
        HomeOpsPopWindow bar = new HomeOpsPopWindow(activity);
        bar.listener = new HomeOpsPopWindow.HomeOpsListener() {
            public void onTurboTransfer() { calls.add("turbo"); }
            public void onUninstall() { calls.add("uninstall"); }
            public void onAppDetails() { calls.add("details"); }
        };
        show(bar, "home_ops_bar");
        assertEquals(Math.round(56 * activity.getResources().getDisplayMetrics().density), bar.getContentView().getHeight());
        // Three ids in a shuffled order; the expected list pairs each one with its own callback.
        click(bar.getContentView(), R.id.op_app_details, R.id.op_turbo_transfer, R.id.op_uninstall_app);
        assertEquals("[details, turbo, uninstall]", calls.toString());
    }

    @Test public void moreMenuShowsSendEntryAndReachesListener() throws Exception {
        MoreMenuPopWindow menu = new MoreMenuPopWindow(activity);
        menu.setOnOperationClickListener(v -> calls.add(((TextView) v).getText().toString()));
        // This menu is shown by its own showAtAnchor rather than show(), so the looper idle and
        // screenshot are done here, and the saved view is the content view, not the window root.
        menu.showAtAnchor(activity.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
        save(menu.getContentView(), "more_menu");
        click(menu.getContentView(), R.id.vOperationSendAction, R.id.vOperationRename);
        // The listener records each clicked view's text, so this checks the English labels as well
        // as the routing.
        assertEquals("[Data-free Send, Rename]", calls.toString());
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, gravity(menu));
        // The content view must hold focus for the back key to reach it; a back key-down is then
        // expected to dismiss the menu.
        assertTrue(menu.getContentView().requestFocus());
        menu.getContentView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(menu.isShowing());
    }

    /**
     * Reads the gravity handed to the window manager for the popup's window; the root's layout
     * params are WindowManager.LayoutParams only once the popup is showing.
     */
    private static int gravity(PopupWindow popup) {
        return ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity;
    }

    /**
     * Arabic is right-to-left, so its case expects the gravity mirrored to left while the label
     * stays the English default; zh and ja expect their own labels.
     */
    @Test public void moreMenuFollowsLanguageAndDirection() {
        String[][] cases = {{"zh", "免流量发送"}, {"ja", "ギガ不要送信"}, {"ar", "Data-free Send"}};
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            // A new activity is built after setQualifiers so its resources pick up the locale for
            // this case.
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            MoreMenuPopWindow menu = new MoreMenuPopWindow(activity);
            assertEquals(c[1], ((TextView) menu.getContentView().findViewById(R.id.vOperationSendAction)).getText());
            menu.showAtAnchor(activity.getWindow().getDecorView());
            // c[0] is the failure message, so a failing case names its locale.
            assertEquals(c[0], (c[0].equals("ar") ? Gravity.LEFT : Gravity.RIGHT) | Gravity.BOTTOM, gravity(menu));
        }
    }

    /**
     * The file is either a real empty temp file or a path in the temp folder that is never
     * created. onSend records whether it got the same record instance.
     */
    private TransferHistoryPopupMenu historyMenu(int status, boolean fileThere) throws Exception {
        TransferRecord record = new TransferRecord();
        record.status = status;
        record.filePath = fileThere ? tmp.newFile().getPath() : tmp.getRoot() + "/gone.jpg";
        return new TransferHistoryPopupMenu(activity, record, new TransferHistoryPopupMenu.TransferHistoryActionListener() {
            public void onSend(TransferRecord r) { calls.add("send " + (r == record)); }
            public void onRemove(TransferRecord r, boolean deleteSourceFile) { calls.add("remove " + deleteSourceFile); }
        });
    }

    @Test public void historyMenuSendsRecord() throws Exception {
        TransferHistoryPopupMenu menu = historyMenu(4, true);
        // show returns the dialog's decor view, so the click targets the menu that is showing.
        click(show(menu, "history_menu"), R.id.tvSend);
        assertFalse(menu.isShowing());
        assertEquals("[send true]", calls.toString());
    }

    @Test public void historyMenuOffersSendAndFileRemovalOnlyForDoneFilesOnDisk() throws Exception {
        // Each row holds a status, whether the file exists, and the expected visibility of both
        // the send and remove-file entries.
        Object[][] cases = {{3, true, View.VISIBLE}, {4, false, View.GONE}, {2, true, View.GONE}};
        for (Object[] c : cases) {
            // The screenshot name joins status and flag, e.g. history_3true.
            View root = show(historyMenu((Integer) c[0], (Boolean) c[1]), "history_" + c[0] + c[1]);
            assertEquals(c[2], root.findViewById(R.id.tvSend).getVisibility());
            assertEquals(c[2], root.findViewById(R.id.tvRemoveFile).getVisibility());
        }
        TransferHistoryPopupMenu menu = historyMenu(3, true);
        // The same menu is shown again before the second click; the recorded flags show that
        // tvRemoveFile asks to delete the source file and tvRemove does not.
        click(show(menu, "history_remove"), R.id.tvRemoveFile);
        click(show(menu, "history_remove"), R.id.tvRemove);
        assertEquals("[remove true, remove false]", calls.toString());
    }

    private EditNameDialog nameDialog(String name) {
        return new EditNameDialog(activity, name, new EditNameDialog.EditNameListener() {
            public void onConfirm(String n) { calls.add(n); }
            public void onCancel() { calls.add("cancel"); }
        });
    }

    /**
     * A 26-letter preset must reach onConfirm cut to its first 20 characters,
     * "Abcdefghijklmnopqrst", and confirming closes the dialog.
     */
    @Test public void nameDialogConfirmsPresetNameCutTo20() throws Exception {
        EditNameDialog dialog = nameDialog("Abcdefghijklmnopqrstuvwxyz");
        click(show(dialog, "edit_name"), cn.tranpus.R.id.btnOK);
        assertFalse(dialog.isShowing());
        assertEquals("[Abcdefghijklmnopqrst]", calls.toString());
    }

    @Test public void nameDialogRejectsEmptyAndReservedNames() throws Exception {
        EditNameDialog dialog = nameDialog(null);
        View root = show(dialog, "edit_name_empty");
        click(root, cn.tranpus.R.id.btnOK); // nothing typed yet
        assertEquals("Please enter a name", dialog.tipView.getText().toString());
        TextView edit = root.findViewById(android.R.id.edit);
        // A name of only spaces counts as empty; a name containing a colon gets the
        // reserved-character message.
        String[][] cases = {{"  ", "Please enter a name"}, {"a:b", "A name cannot contain \\ ? / : * | < > \""}};
        for (String[] c : cases) {
            edit.setText(c[0]);
            click(root, cn.tranpus.R.id.btnOK);
            assertEquals(c[1], dialog.tipView.getText().toString());
            assertEquals(View.VISIBLE, root.findViewById(R.id.tipLayout).getVisibility());
            // Idling lets the tip's background board lay out around the new text before its size
            // is compared with the tip's.
            shadowOf(Looper.getMainLooper()).idle();
            View board = root.findViewById(R.id.tipTextBackBoard);
            assertTrue(board.getWidth() >= dialog.tipView.getWidth() && board.getHeight() >= dialog.tipView.getHeight());
        }
        // No rejected name closes the dialog or calls onConfirm; the final click is expected to
        // reach onCancel only.
        assertTrue(dialog.isShowing());
        click(root, R.id.rl_facebook_nickname);
        assertEquals("[cancel]", calls.toString());
    }

    @Test public void avatarDialogListsChoicesAndReportsTapped() throws Exception {
        AvatarPickerDialog dialog = new AvatarPickerDialog(activity);
        dialog.listener = type -> calls.add(type.name());
        // After show() idles, the RecyclerView's children are the bound rows in adapter order, so
        // all four must fit on screen.
        RecyclerView list = show(dialog, "avatar").findViewById(R.id.rl_list_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals("[Facebook profile picture, Generate automatically, Choose from album, Take a photo]", titles.toString());
        // Index 2 is the third row, "Choose from album", which must report CHOOSE_FROM_ALBUM.
        list.getChildAt(2).performClick();
        assertEquals("[CHOOSE_FROM_ALBUM]", calls.toString());
    }

    @Test public void appDialogFillsAppAndRoutesClicks() throws Exception {
        AppInfo app = new AppInfo();
        // getPackageArchiveInfo must be able to parse this archive; its package name and byte
        // length feed the expected text.
        app.path = new File("target/resources.ap_").getAbsolutePath();
        app.packageName = activity.getPackageManager().getPackageArchiveInfo(app.path, 0).packageName;
        app.appName = "File Explorer";
        app.versionName = "1.0";
        AppDetailsDialog dialog = new AppDetailsDialog(activity, new AppDetailsDialog.AppDetailsListener() {
            public void onCancel() { calls.add("cancel"); }
            public void onOk(AppInfo info) { calls.add("ok " + (info == app)); }
            public void onDetails(AppInfo info) { calls.add("details " + (info == app)); }
            public void onUninstall(AppInfo info) { calls.add("uninstall " + (info == app)); }
        });
        // appInfo is set before the dialog is shown, because the views are read straight after
        // show.
        dialog.appInfo = app;
        View root = show(dialog, "app_details");
        String shown = "";
        for (int id : new int[] {R.id.tv_app_name, R.id.tv_package_name, R.id.tv_version_name, R.id.tv_size_title, R.id.tv_size_name}) {
            // The five texts are joined with bars; the size title ends in a full-width colon.
            shown += ((TextView) root.findViewById(id)).getText() + "|";
        }
        assertEquals("File Explorer|com.explorer.file.manager.exfileexplorer|1.0|Size：|"
            + Formatter.formatFileSize(activity, new File(app.path).length()) + "|", shown);
        ImageView icon = root.findViewById(R.id.iv_app_icon);
        assertNotNull(icon.getDrawable());
        // Details, uninstall and OK must pass the very AppInfo set on the dialog; cancel takes no
        // argument.
        click(root, R.id.fl_details_layout, R.id.fl_uninstall_layout, cn.tranpus.R.id.btnOK, cn.tranpus.R.id.btnCancel);
        assertEquals("[details true, uninstall true, ok true, cancel]", calls.toString());
        // Releasing the shared IconLoader for this activity is expected to clear the icon it had
        // set.
        IconLoader.getInstance().release(activity);
        assertNull(icon.getDrawable());
    }

    @Test public void selectableImageDrawsOverlayWhenSelected() {
        SelectableImageView view = new SelectableImageView(activity);
        view.setImageDrawable(new ColorDrawable(Color.WHITE));
        // layout gives the view its 10x10 size; without it draw would paint nothing.
        view.layout(0, 0, 10, 10);
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(Color.WHITE, bitmap.getPixel(5, 5));
        view.setSelected(true);
        view.draw(new Canvas(bitmap));
        // The ints widen to doubles, so the tolerance of 1 accepts a red channel from 126 to 128
        // where the unselected draw gave 255.
        assertEquals(0x7f, Color.red(bitmap.getPixel(5, 5)), 1);
    }
}

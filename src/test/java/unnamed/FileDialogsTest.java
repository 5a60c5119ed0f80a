/*
 * Tests the file dialogs against a temporary folder that holds "Zeta", "alpha/inner", ".hidden"
 * and "notes.txt". The items listed from that folder are handed to each dialog, and its name
 * checks, callbacks and shown texts are checked. The name dialogs are driven by typing into the
 * edit field and tapping OK, then reading the tip text. The directory chooser test moves up and
 * down folders and waits for its list to fill. Callbacks append to calls, so each test checks both
 * what was called and in what order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileDialogsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private File dir;
    private ArrayList<FileItem> items;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dir = tmp.getRoot();
        assertTrue(new File(dir, "Zeta").mkdir() && new File(dir, "alpha/inner").mkdirs() && new File(dir, ".hidden").mkdir());
        assertTrue(new File(dir, "notes.txt").createNewFile());
        // These listed entries are the existing names the dialogs check against and the rows the
        // list dialogs show.
        items = new FileItem(dir).listFiles(false, null);
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Types the name, taps OK and returns whatever tip the dialog then shows.
     */
    private String tipOnOk(Dialog dialog, String name) {
        ((TextView) dialog.findViewById(android.R.id.edit)).setText(name);
        dialog.findViewById(R.id.btnOK).performClick();
        return text(dialog, R.id.fileExistTip);
    }

    private void assertRejects(Dialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        // A blank name, a name that differs from "Zeta" only in case, and one with a colon must
        // each give their own tip.
        assertEquals(activity.getString(R.string.input_the_name), tipOnOk(dialog, "  "));
        assertEquals(activity.getString(R.string.name_already_existed), tipOnOk(dialog, "ZETA"));
        assertEquals(activity.getString(R.string.name_include_special_character), tipOnOk(dialog, "a:b"));
        shadowOf(Looper.getMainLooper()).idle();
        View board = dialog.findViewById(R.id.tipTextBackBoard), tip = dialog.findViewById(R.id.fileExistTip);
        // The tip's backing board must be at least as large as the tip after layout, which is why
        // the looper is idled first.
        assertTrue(board.getWidth() >= tip.getWidth() && board.getHeight() >= tip.getHeight());
        // After a rejection the dialog stays open and the callback has not run.
        assertTrue(dialog.isShowing() && calls.isEmpty());
    }

    @Test
    public void renameRejectsBadNamesAndPassesNewOne() {
        RenameDialog dialog = new RenameDialog(activity, new FileItem(new File(dir, "notes.txt")), items,
                (item, name) -> calls.add(item.name + ">" + name));
        dialog.show();
        assertEquals("notes.txt", text(dialog, android.R.id.edit));
        assertRejects(dialog);
        // A change of case in the file's own name is accepted, although "ZETA" was refused for
        // clashing with "Zeta".
        tipOnOk(dialog, "NOTES.txt");
        assertEquals(Arrays.asList("notes.txt>NOTES.txt"), calls);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void createFolderRejectsBadNamesAndPassesNewFolder() {
        CreateFolderDialog dialog = new CreateFolderDialog(activity, new FileItem(dir), items, item -> calls.add(item.path));
        dialog.show();
        assertEquals(activity.getString(R.string.filemanager_create_dir), text(dialog, R.id.tvTitle));
        assertRejects(dialog);
        tipOnOk(dialog, "new");
        // The callback gets a new item whose path is the absolute path under the parent folder.
        assertEquals(Arrays.asList(new File(dir, "new").getAbsolutePath()), calls);
    }

    @Test
    public void overwriteRenameEnablesOkOnlyForFreeNameAndCallsChosenCallback() {
        OverwriteRenameDialog.OverwriteRenameCallback callback = new OverwriteRenameDialog.OverwriteRenameCallback() {
            public void onOverwrite(FileItem item, String name) { calls.add("overwrite " + name); }
            public void onRename(FileItem item, String name) { calls.add("rename " + name); }
            public void onCancel() { calls.add("cancel"); }
        };
        FileItem notes = new FileItem(new File(dir, "notes.txt"));
        OverwriteRenameDialog dialog = new OverwriteRenameDialog(activity, notes, items, callback);
        dialog.show();
        TextView edit = (TextView) dialog.findViewById(android.R.id.edit);
        View ok = dialog.findViewById(R.id.btnOK);
        // Each case pairs a typed name with whether OK is enabled: disabled only for the exact
        // current name and for a blank. The overwrite button is always in the opposite state, and
        // the name is the assert message, so a failure shows which case broke.
        String[][] cases = {{"notes.txt", "false"}, {" ", "false"}, {"Zeta", "true"}, {"NOTES.TXT", "true"}, {"b.txt", "true"}};
        for (String[] c : cases) {
            edit.setText(c[0]);
            assertEquals(c[0], Boolean.parseBoolean(c[1]), ok.isEnabled());
            assertEquals(c[0], !ok.isEnabled(), dialog.findViewById(R.id.btnOverwrite).isEnabled());
        }
        // The last text typed was "b.txt", so OK calls rename with it.
        ok.performClick();
        // A fresh dialog is used for overwrite, which passes the item's own name.
        dialog = new OverwriteRenameDialog(activity, notes, items, callback);
        dialog.show();
        dialog.findViewById(R.id.btnOverwrite).performClick();
        assertEquals(Arrays.asList("rename b.txt", "overwrite notes.txt"), calls);
    }

    private List<String> listed(ListView list, String... expected) throws InterruptedException {
        List<String> names = new ArrayList<>();
        // The loop runs at least once, so an empty expected list still reads the adapter; the list
        // is rebuilt each round and polled for about 3 s at most.
        for (int i = 0; i == 0 || i < 300 && !names.equals(Arrays.asList(expected)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            names.clear();
            for (int j = 0; j < list.getAdapter().getCount(); j++) {
                names.add(((FileItem) list.getAdapter().getItem(j)).name);
            }
        }
        return names;
    }

    @Test
    public void chooserListsSortedSubFoldersClimbsWithinSourceAndPicksCurrent() throws Exception {
        // The chooser reads its roots from these static fields, so they are set before it is
        // built: only the internal root is set here.
        SelectedPathsHolder.internalPath = dir.getAbsolutePath();
        SelectedPathsHolder.externalPath = null;
        DirectoryChooserDialog dialog = new DirectoryChooserDialog(activity, item -> calls.add(item.path));
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.filelist);
        // "alpha" comes before "Zeta", so the sort ignores case, since by char value 'Z' (90)
        // sorts before 'a' (97). The hidden folder and the plain file are not listed.
        assertEquals(Arrays.asList("alpha", "Zeta"), listed(list, "alpha", "Zeta"));
        screenshot(dialog, "dialogs_chooser.png");
        // Up at the root stays at the root, so climbing cannot leave the source folder.
        dialog.findViewById(R.id.ivUp).performClick();
        assertEquals(dir.getAbsolutePath(), text(dialog, R.id.tvPath));
        list.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("inner"), listed(list, "inner"));
        list.performItemClick(null, 0, 0);
        // The empty "inner" folder shows the empty text.
        assertEquals(Arrays.asList(), listed(list));
        assertEquals(activity.getString(R.string.filemanager_empty), text(dialog, android.R.id.empty));
        dialog.findViewById(R.id.ivUp).performClick();
        assertEquals(Arrays.asList("inner"), listed(list, "inner"));
        // OK picks the folder currently shown, "alpha", and not the last one opened.
        dialog.findViewById(R.id.btnOK).performClick();
        assertEquals(Arrays.asList(new File(dir, "alpha").getAbsolutePath()), calls);
    }

    private void screenshot(Dialog dialog, String name) throws Exception {
        View root = dialog.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with native graphics mode the draw
        // produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the folder is created if it is not there.
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private List<String> rows(Dialog dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.lv);
        List<String> rows = new ArrayList<>();
        // Reads only the attached child views, so it counts the rows laid out, which here are all
        // items.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    @Test
    public void operationResultShowsTitleContentAndFiles() {
        // The content text is fixed to the failure message; the title is the one set here and each
        // item gets one row.
        OperationResultDialog dialog = new OperationResultDialog(activity, items);
        dialog.setTitle(android.R.string.dialog_alert_title);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(android.R.string.dialog_alert_title), text(dialog, R.id.tvTitle));
        assertEquals(activity.getString(R.string.filemanager_operation_failed), text(dialog, R.id.tvContent));
        assertEquals(items.size(), rows(dialog).size());
        assertTrue(rows(dialog).containsAll(Arrays.asList("alpha", "Zeta", "notes.txt")));
        dialog.findViewById(R.id.btnOK).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void simpleListShowsTitleContentButtonsAndFiles() {
        // Each with call adds its part; the test checks the content text, both buttons' labels,
        // and that a tap on the right button runs only its callback and closes the dialog.
        SimpleListDialog dialog = new SimpleListDialog(activity, items).withTitle().withContent("3 files")
                .withLeftButton(v -> calls.add("left")).withRightButton(v -> calls.add("right"));
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(androidx.appcompat.R.style.Widget_AppCompat_ProgressBar), text(dialog, R.id.tvDialogTitle));
        assertEquals("3 files", text(dialog, R.id.tvDialogContent));
        assertTrue(dialog.findViewById(R.id.vDialogLeftBtn).isShown());
        assertEquals(activity.getString(R.string.cancel), text(dialog, R.id.tvDialogLeftTV));
        assertEquals(activity.getString(R.string.filemanager_skip), text(dialog, R.id.tvDialogRightTV));
        assertEquals(items.size(), rows(dialog).size());
        dialog.findViewById(R.id.tvDialogRightTV).performClick();
        assertEquals(Arrays.asList("right"), calls);
        assertFalse(dialog.isShowing());
    }
}

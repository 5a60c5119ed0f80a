package com.belvoto.filemanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.explorer.file.manager.exfileexplorer.R;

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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import unnamed.CloudListFragment;
import unnamed.SelectedPathsHolder;

import static com.belvoto.filemanager.FileExplorerActivityTest.home;
import static com.belvoto.filemanager.FileExplorerActivityTest.idle;
import static com.belvoto.filemanager.FileExplorerActivityTest.start;
import static com.belvoto.filemanager.FileExplorerActivityTest.tap;
import static com.belvoto.filemanager.FileExplorerActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("storage").toPath());
        SelectedPathsHolder.internalPath = null;
        File drive = tmp.newFolder("drive");
        assertTrue(new File(drive, "Photos/2024").mkdirs());
        assertTrue(new File(drive, "Photos/b.jpg").createNewFile());
        assertTrue(new File(drive, "todo.txt").createNewFile());
        // The drive listing asserted below comes from this folder, so this property must be set
        // before the activity starts.
        System.setProperty("drive", drive.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("drive");
    }

    private static void signIn() {
        // The account must exist before start, because the path bar's storage entries are built as
        // the activity comes up.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("someone@gmail.com", "com.google"));
    }

    private static FileExplorerActivity startSignedIn() {
        signIn();
        return start();
    }

    private static CloudListFragment cloud(FileExplorerActivity activity) {
        // Once Drive is picked, the cloud fragment takes the same file_list_content slot that the
        // local list uses.
        return (CloudListFragment) home(activity).getChildFragmentManager().findFragmentById(R.id.file_list_content);
    }

    @Test
    public void listsDriveFoldersFollowsThePathBarClimbsBackAndRebuildsOnToggle() {
        FileExplorerActivity activity = startSignedIn();
        tap(activity, R.id.pathIndicator, "Google Drive");
        assertEquals(Arrays.asList("Photos", "todo.txt"), texts(activity, R.id.file_list_content));

        tap(activity, R.id.file_list_content, "Photos");
        tap(activity, R.id.file_list_content, "2024");
        // Drive crumbs follow the storage entries, just as local crumbs do.
        assertEquals(Arrays.asList("Internal storage", "Google Drive", "/Google Drive", "/Photos", "/2024"),
                texts(activity, R.id.pathIndicator));
        tap(activity, R.id.pathIndicator, "/Photos");
        assertEquals(Arrays.asList("2024", "b.jpg"), texts(activity, R.id.file_list_content));

        activity.findViewById(R.id.ivListMode).performClick();
        idle();
        // The RecyclerView is reached as the second child of the fragment's root view, so this
        // depends on that layout order.
        RecyclerView list = (RecyclerView) ((ViewGroup) cloud(activity).getView()).getChildAt(1);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        // The same entries after the toggle show that the list is rebuilt at the current Drive
        // folder, not at the root.
        assertEquals(Arrays.asList("2024", "b.jpg"), texts(activity, R.id.file_list_content));

        // Back climbs from Photos to the Drive root; from there, the next back finishes the
        // activity.
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("Photos", "todo.txt"), texts(activity, R.id.file_list_content));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningTheDeviceWithDriveOpenRebuildsThePage() {
        signIn();
        ActivityController<FileExplorerActivity> controller = Robolectric.buildActivity(FileExplorerActivity.class).setup();
        idle();
        tap(controller.get(), R.id.pathIndicator, "Google Drive");
        // After recreate, the crumbs show Internal storage again, so the open Drive folder is not
        // restored on rebuild.
        controller.recreate();
        idle();
        assertEquals(Arrays.asList("Internal storage", "Google Drive", "/Internal storage"),
                texts(controller.get(), R.id.pathIndicator));
    }

    @Test
    public void backFirstClearsMarkedEntries() {
        FileExplorerActivity activity = startSignedIn();
        tap(activity, R.id.pathIndicator, "Google Drive");
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.file_list_content).findViewsWithText(found, "todo.txt", View.FIND_VIEWS_WITH_TEXT);
        // A long click marks the entry and brings up the selection bar.
        found.get(0).performLongClick();
        assertEquals(View.VISIBLE, cloud(activity).selectionBar.getVisibility());

        // While entries are marked, back only clears the marks and hides the bar; it neither
        // navigates nor finishes.
        activity.onBackPressed();
        assertEquals(View.GONE, cloud(activity).selectionBar.getVisibility());
        assertTrue(cloud(activity).selection.selectedItems.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutAccountDriveIsAbsentAndChoosingItHandsBackToTheActivity() {
        FileExplorerActivity activity = start();
        assertEquals(Arrays.asList("Internal storage", "/Internal storage"), texts(activity, R.id.pathIndicator));
        // Asking for Drive with no account finishes the activity rather than opening an empty
        // listing.
        home(activity).navigateToPath("/Google Drive");
        assertTrue(activity.isFinishing());
    }
}

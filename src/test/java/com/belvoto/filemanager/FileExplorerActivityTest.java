/*
 * Robolectric tests drive the file explorer activity over a temporary folder set as external
 * storage, holding DCIM/Camera and an empty notes.txt. They check the path bar, the file list,
 * list or grid mode, storage capacity and the top banner by reading the shown texts and tapping
 * views found by their text. start builds the activity and then runs the main looper, and tap does
 * the same after each click, so every check sees the views only after queued work has run. The
 * static path holders are reset before each test and the features property is cleared after it,
 * because both outlive a single test. The helpers are static so that GoogleDriveTest can reuse
 * them.
 */
package com.belvoto.filemanager;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvoto.filemanager.fragment.HomeStorageFragment;
import com.explorer.file.manager.exfileexplorer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.FileListFragment;
import unnamed.PrefsUtil;
import unnamed.SelectedPathsHolder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File root;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("storage");
        assertTrue(new File(root, "DCIM/Camera").mkdirs());
        assertTrue(new File(root, "notes.txt").createNewFile());
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // These static fields outlive a test in the same process, so clearing them means only
        // Internal storage is offered unless a test sets both paths before start.
        SelectedPathsHolder.internalPath = null;
        SelectedPathsHolder.externalPath = null;
    }

    @After
    public void tearDown() {
        // The activity reads this property, and showsTopBannerBelowTheRootWhenFeatureFourIsOn sets
        // it to "4"; clearing it keeps the banner off in later tests.
        System.clearProperty("features");
    }

    static FileExplorerActivity start() {
        FileExplorerActivity activity = Robolectric.setupActivity(FileExplorerActivity.class);
        idle();
        return activity;
    }

    static void idle() {
        // idleFor moves the looper clock on by a second, so posts delayed by up to that long run
        // too, not only tasks that are already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static HomeStorageFragment home(FileExplorerActivity activity) {
        // The home fragment is looked up in the activity's content container, so these tests
        // depend on the activity adding it there.
        return (HomeStorageFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The texts shown in the view with this id, in order. */
    static List<String> texts(FileExplorerActivity activity, int id) {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(id), texts);
        return texts;
    }

    /**
     * The walk is depth first and visits a parent before its children, so texts come out in view
     * order; views that are not shown, or whose parents are hidden, are skipped.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    static void tap(FileExplorerActivity activity, int id, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(id).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any text that contains the given text, ignoring case, so the
        // first hit in view order is clicked; with "SD card" that is the storage entry, not the
        // "/SD card" crumb. No match throws IndexOutOfBoundsException.
        found.get(0).performClick();
        idle();
    }

    @Test
    public void browsesFoldersThroughListPathBarAndBack() {
        FileExplorerActivity activity = start();
        // The path bar lists the storage entries first and then one crumb for each level, starting
        // from the storage label.
        assertEquals(Arrays.asList("Internal storage", "/Internal storage"), texts(activity, R.id.pathIndicator));
        assertEquals(Arrays.asList("DCIM", "notes.txt"), texts(activity, R.id.file_list_content));

        tap(activity, R.id.file_list_content, "DCIM");
        assertEquals(Arrays.asList("Camera"), texts(activity, R.id.file_list_content));
        assertEquals(Arrays.asList("Internal storage", "/Internal storage", "/DCIM"), texts(activity, R.id.pathIndicator));

        tap(activity, R.id.file_list_content, "Camera");
        // The crumb jumps straight back to DCIM from Camera, skipping the step-by-step climb.
        tap(activity, R.id.pathIndicator, "/DCIM");
        assertEquals(new File(root, "DCIM").getPath(), home(activity).currentPath);

        // Back climbs one level; once at the storage root, the next back finishes the activity.
        activity.onBackPressed();
        idle();
        assertEquals(root.getPath(), home(activity).currentPath);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void togglesListAndGridKeptInPrefsAndRefreshReloads() throws Exception {
        FileExplorerActivity activity = start();
        activity.findViewById(R.id.ivListMode).performClick();
        idle();
        assertTrue(list(activity).getLayoutManager() instanceof GridLayoutManager);
        // The mode is saved under files_recycler_is_list, which defaults to true, so a fresh
        // activity started on the next line opens in grid mode.
        assertFalse(PrefsUtil.get(activity, "files_recycler_is_list", true));
        assertTrue(activity.findViewById(R.id.ivListMode).isSelected());
        assertTrue(list(start()).getLayoutManager() instanceof GridLayoutManager);

        assertTrue(new File(root, "new.txt").createNewFile());
        // The refresh listener is private to SwipeRefreshLayout, so reflection calls it the way a
        // swipe would; this depends on the field being named mListener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefresh))).onRefresh();
        idle();
        // new.txt is created after the first listing, so it only appears if the refresh really
        // reads the folder again.
        assertEquals(Arrays.asList("DCIM", "new.txt", "notes.txt"), texts(activity, R.id.file_list_content));
    }

    private static RecyclerView list(FileExplorerActivity activity) {
        // The file list fragment sits in file_list_content of the home fragment's child manager,
        // and its contentView is the RecyclerView.
        return (RecyclerView) ((FileListFragment) home(activity).getChildFragmentManager()
                .findFragmentById(R.id.file_list_content)).contentView;
    }

    @Test
    public void offersStoragesAndHandsTheirCapacityToTheActivity() throws Exception {
        File card = tmp.newFolder("card");
        SelectedPathsHolder.internalPath = root.getPath();
        SelectedPathsHolder.externalPath = card.getPath();
        // registerStats takes total, free and available block counts, so the activity should
        // report 100 blocks as total and 50, not 60, as available.
        ShadowStatFs.registerStats(root, 100, 60, 50);
        FileExplorerActivity activity = start();
        assertEquals(Arrays.asList("Internal storage", "SD card", "/Internal storage"), texts(activity, R.id.pathIndicator));
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, activity.internalStorageInfo.totalBytes);
        assertEquals(50L * ShadowStatFs.BLOCK_SIZE, activity.internalStorageInfo.availableBytes);
        // The card has no registered stats on the first start, so its info stays null; after
        // registering the stats, a second start fills it in.
        assertNull(activity.externalStorageInfo);

        ShadowStatFs.registerStats(card, 30, 20, 10);
        activity = start();
        assertEquals(30L * ShadowStatFs.BLOCK_SIZE, activity.externalStorageInfo.totalBytes);
        tap(activity, R.id.pathIndicator, "SD card");
        assertEquals(card.getPath(), home(activity).currentPath);
    }

    @Test
    public void mapsDisplayPathsToRealPathsAndStopsClimbingAtARoot() throws Exception {
        File card = tmp.newFolder("card");
        assertTrue(new File(card, "Music").mkdir());
        SelectedPathsHolder.internalPath = root.getPath();
        SelectedPathsHolder.externalPath = card.getPath();
        FileExplorerActivity activity = start();
        HomeStorageFragment home = home(activity);
        // navigateToPath takes a display path whose first part is a storage label; the label is
        // swapped for that storage's real folder.
        home.navigateToPath("/Internal storage/DCIM/Camera");
        idle();
        assertEquals(new File(root, "DCIM/Camera").getPath(), home.currentPath);
        home.navigateToPath("/SD card/Music");
        idle();
        assertEquals(new File(card, "Music").getPath(), home.currentPath);
        // The crumbs now begin at the storage that holds the current path.
        assertEquals(Arrays.asList("Internal storage", "SD card", "/SD card", "/Music"), texts(activity, R.id.pathIndicator));

        activity.onBackPressed();
        idle();
        assertEquals(card.getPath(), home.currentPath);
        // At the card's root, back finishes the activity instead of moving over to internal
        // storage.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTopBannerBelowTheRootWhenFeatureFourIsOn() {
        FileExplorerActivity activity = start();
        tap(activity, R.id.file_list_content, "DCIM");
        // With the features property unset, the banner stays hidden even below the root.
        assertEquals(View.GONE, activity.findViewById(R.id.top_ad).getVisibility());

        // With feature 4 on, the banner stays hidden at the root and shows once the list is below
        // it; Close then hides the divider with it.
        System.setProperty("features", "4");
        tap(activity, R.id.pathIndicator, "/Internal storage");
        assertEquals(View.GONE, activity.findViewById(R.id.top_ad).getVisibility());
        tap(activity, R.id.file_list_content, "DCIM");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_ad).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.top_ad_divider).getVisibility());
        tap(activity, R.id.top_ad, "Close");
        assertEquals(View.GONE, activity.findViewById(R.id.top_ad_divider).getVisibility());
    }
}

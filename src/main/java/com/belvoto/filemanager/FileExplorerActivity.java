package com.belvoto.filemanager;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.PopupWindow;

import com.belvoto.filemanager.fragment.HomeStorageFragment;
import com.onegogo.trade.widget.AdMiniView;

import java.util.HashSet;

import unnamed.Analytics;
import unnamed.PrefsUtil;
import unnamed.StorageInfo;

/** The file manager's start: shows the storage page and keeps what the page reports to it. */
public class FileExplorerActivity extends FragmentActivity {
    public StorageInfo internalStorageInfo;
    public StorageInfo externalStorageInfo;
    /** Paths marked with a long press in the lists. */
    public final HashSet<String> selection = new HashSet<>();
    /** A popup a caller opened over the page (e.g. a paste bar); back closes it first. */
    public PopupWindow panel;
    private HomeStorageFragment home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the fragment is made or restored, so its first layout already uses the saved
        // list/grid choice; list is the default.
        HomeStorageFragment.isListMode = PrefsUtil.get(this, "files_recycler_is_list", true);
        // On recreation the fragment is restored into android.R.id.content; reusing it keeps a
        // second copy from being stacked on top.
        home = (HomeStorageFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (home == null) {
            home = new HomeStorageFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Left until after onStart rather than right after the commit in onCreate, because
        // commit() does not run the transaction at once.
        home.loadStorageRoots();
    }

    @Override
    public void onBackPressed() {
        // The fragment sees back first, e.g. to go up a folder; only when it declines does the
        // activity handle it.
        if (!home.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void setExternalStorageInfo(StorageInfo info) {
        externalStorageInfo = info;
    }

    public void clearSelection() {
        selection.clear();
    }

    /** Marks survive a change of folder while a panel is open over the page. */
    public boolean isKeepingSelection() {
        return hasOpenPanel();
    }

    public boolean hasOpenPanel() {
        // False both when no panel was ever set and when the last one was dismissed.
        return panel != null && panel.isShowing();
    }

    public void closePanel() {
        // Precondition: a panel has been set; check hasOpenPanel first.
        panel.dismiss();
    }

    /** This host has one page, the storage page (0). */
    public void setPageIndex(int index) {
        // Any index other than 0 deactivates the storage page.
        home.setActive(index == 0);
    }

    /** Asks the ad service for a banner for the placements and shows it with its divider. */
    public void loadMiniAd(AdMiniView ad, View divider, String feature, String clickEvent, String loadEvent,
                           int... placements) {
        // Both callbacks log placements[0], so at least one placement must be passed.
        ad.load(placements, () -> {
            ad.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            Analytics.logEvent(loadEvent, feature, String.valueOf(placements[0]));
        });
        ad.setOnClickListener(v -> Analytics.logEvent(clickEvent, feature, String.valueOf(placements[0])));
    }
}

/*
 * One shared store answers getApps by device id. For this device's own id it lists installed apps
 * afresh from the PackageManager on each call. For any other id it returns what put last stored
 * for that peer. Both methods are synchronized on the store.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The apps each device shares: this device's from the PackageManager, the peers' as they sent them. */
public class AppStore {
    private static final AppStore INSTANCE = new AppStore();
    private final HashMap<String, List<Item>> peerApps = new HashMap<>();

    public static AppStore getInstance() {
        return INSTANCE;
    }

    /** The apps of the device with this id. */
    public synchronized List<Item> getApps(String peerId) {
        // getDeviceId creates and saves this device's id if none exists yet.
        if (TextUtils.equals(peerId, AccountHelper.getDeviceId(AppContext.get()))) {
            PackageManager pm = AppContext.get().getPackageManager();
            List<Item> apps = new ArrayList<>();
            for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                // Skips system apps and entries whose apk path is missing or not a regular file;
                // the size is the apk's byte length.
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && info.sourceDir != null
                        && new File(info.sourceDir).isFile()) {
                    apps.add(new Item(String.valueOf(pm.getApplicationLabel(info)), info.packageName, info.sourceDir,
                            new File(info.sourceDir).length()));
                }
            }
            return apps;
        }
        List<Item> apps = peerApps.get(peerId);
        // Returns the stored list itself, or a new empty list for a peer that has sent nothing
        // yet.
        return apps != null ? apps : new ArrayList<Item>();
    }

    synchronized void put(String peerId, List<Item> apps) {
        peerApps.put(peerId, apps);
    }

    /** An app: its label, package and apk file. */
    public static class Item {
        public final String name;
        public final String packageName;
        public final String path;
        public final long size;

        public Item(String name, String packageName, String path, long size) {
            this.name = name;
            this.packageName = packageName;
            this.path = path;
            this.size = size;
        }
    }
}

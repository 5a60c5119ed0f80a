package unnamed;

import android.content.Context;
import android.os.Environment;

import com.belvoto.transfer.TheApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage roots: the internal storage first, then the external card when one is mounted.
 */
public final class SelectedPathsHolder {
    public static String internalPath;
    public static String externalPath;

    private SelectedPathsHolder() {
    }

    /** Reads the roots from the system: the external files dirs past the first lie on cards. */
    public static void loadPaths() {
        // The primary shared storage always comes first, even when no card is found.
        internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Cleared so a reload with the card removed leaves no stale path.
        externalPath = null;
        Context context = TheApplication.appContext;
        // With no application context yet, only the internal root is known.
        File[] dirs = context == null ? new File[0] : context.getExternalFilesDirs(null);
        // Entry 0 is the primary storage, so the search starts at 1; an entry is null while its
        // card is not mounted.
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            String path = dirs[i].getAbsolutePath();
            // Cuts the app's own folder off: "/storage/sdcard1/Android/data/app/files" gives
            // "/storage/sdcard1". When the marker is missing, the whole path is kept.
            int end = path.indexOf("/Android/data/");
            externalPath = end > 0 ? path.substring(0, end) : path;
            // Only the first mounted card is used.
            break;
        }
    }

    public static List<String> getStoragePaths() {
        // Loads the roots lazily on the first call; later calls keep the cached roots until
        // loadPaths runs again.
        if (internalPath == null) {
            loadPaths();
        }
        List<String> paths = new ArrayList<>();
        paths.add(internalPath);
        if (externalPath != null) {
            paths.add(externalPath);
        }
        return paths;
    }
}

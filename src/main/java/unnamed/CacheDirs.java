package unnamed;

import com.belvoto.transfer.TheApplication;

import java.io.File;

/** Named folders under the app's cache folder. */
public final class CacheDirs {
    private CacheDirs() {
    }

    public static File get(String name) {
        File dir = new File(TheApplication.appContext.getCacheDir(), name);
        // Creates the folder when missing; a failed mkdirs is not reported.
        dir.mkdirs();
        return dir;
    }

    /** Deletes the files the folder holds. */
    public static void clear(String name) {
        File[] files = get(name).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only direct entries go; a subfolder that is not empty stays.
                file.delete();
            }
        }
    }
}

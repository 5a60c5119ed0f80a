package unnamed;

import java.io.File;

/** An app as its apk file describes it. */
public class AppInfo {
    public String appName;
    public String packageName;
    public String versionName;
    public String path;

    public long getSize() {
        // Zero when the path names no file.
        return new File(path).length();
    }

    /** The image address of a file: the scheme the loader reads it by, then the path. */
    public String buildUri(String path, String scheme) {
        return scheme + path;
    }
}

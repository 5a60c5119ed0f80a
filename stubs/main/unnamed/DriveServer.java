// Stand-in for Google Drive's server: serves the listing of a folder on this machine, named by the
// system property "drive" (e.g. -Ddrive=/some/folder); its sub-folders are Drive folders, and each
// entry's id is its path below that folder (the root's id is null).
package unnamed;

import com.onegogo.clouddisk.domain.model.CloudFile;

import java.io.File;
import java.util.ArrayList;

public final class DriveServer {
    private DriveServer() {
    }

    /** The entries of the folder with this id, in name order. */
    public static ArrayList<CloudFile> list(String folderId) {
        ArrayList<CloudFile> files = new ArrayList<>();
        String root = System.getProperty("drive");
        File[] children = root == null ? null : new File(root, folderId == null ? "" : folderId).listFiles();
        if (children != null) {
            for (File child : children) {
                String id = folderId == null ? child.getName() : folderId + "/" + child.getName();
                files.add(new CloudFile(id, child.getName(), folderId, child.isDirectory()));
            }
        }
        files.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return files;
    }
}

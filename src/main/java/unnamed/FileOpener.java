/*
 * Opens a file in another app with an ACTION_VIEW intent. The file is shared through a
 * FileProvider, and its MIME type is guessed from the extension. An event named after the caller's
 * source is recorded, and a toast is shown when no app can handle the intent.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

/** Opens a file in the app the system picks for its type. */
public final class FileOpener {
    private FileOpener() {
    }

    public static void open(Activity activity, String path, String source) {
        File file = new File(path);
        // getFileExtensionFromUrl returns an empty extension when the name holds characters
        // outside its allowed set, which includes spaces, so spaces become underscores first: "my
        // doc.PDF" becomes "my_doc.PDF", which gives "pdf".
        String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName().replace(' ', '_')).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file),
                        type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        EventTracker.track("open_file_" + source);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show(activity, com.explorer.file.manager.exfileexplorer.R.string.no_app_to_open);
        }
    }
}

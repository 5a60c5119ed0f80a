package unnamed;

import android.text.TextUtils;
import android.text.format.Formatter;

import com.belvoto.transfer.TheApplication;

import java.io.File;

/** File sizes for display, and whether a file is on disk. */
public final class FileSizeFormatter {
    private FileSizeFormatter() {
    }

    public static String formatSize(long bytes) {
        // Needs TheApplication.appContext set before the first call.
        return Formatter.formatFileSize(TheApplication.appContext, bytes);
    }

    public static boolean exists(String path) {
        // A null or empty path counts as absent.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}

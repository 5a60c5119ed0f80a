package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/** Shared files, and a prompt over the transfer screen. */
public final class FileUtil {
    private FileUtil() {
    }

    /** Shared uris as files: a file uri as is, a content uri copied to the cache under its name (typed by the MIME type when it has no extension). */
    public static ArrayList<FileInfo> resolveUris(Context context, ArrayList uris, String type) {
        ArrayList<FileInfo> files = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // Every element must be a Uri; null ones are skipped.
        for (Object item : uris) {
            Uri uri = (Uri) item;
            if (uri == null) {
                continue;
            }
            // A file uri is sent from where it is, with no copy.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                files.add(new FileInfo(new File(uri.getPath())));
                continue;
            }
            // Used when the provider gives no display name.
            String name = uri.getLastPathSegment();
            try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    name = cursor.getString(0);
                }
                String ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                // Only a name without a dot gets the extension: "IMG_1" with image/jpeg becomes
                // "IMG_1.jpg".
                if (ext != null && !name.contains(".")) {
                    name += "." + ext;
                }
                // getName keeps the last segment, so "a/b.txt" is stored as "b.txt" in
                // cache/shared; equal names write the same file.
                File file = new File(new File(context.getCacheDir(), "shared"), new File(name).getName());
                file.getParentFile().mkdirs();
                try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Added only after the whole stream was copied.
                files.add(new FileInfo(file));
            } catch (IOException | RuntimeException e) {
                // not readable: not sent
            }
        }
        return files;
    }

    /** A bar at the bottom of the anchor's window: chat lines may wait for the files. Gone after 3 s unless lasting. */
    public static void showPrompt(Activity activity, View anchor, boolean lasting) {
        TextView text = new TextView(activity);
        text.setText(R.string.transfer_chat_prompt);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xE0323232);
        // Raw pixels, not dp.
        text.setPadding(24, 24, 24, 24);
        PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom of the anchor's window, full width.
        popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        if (!lasting) {
            // Dismissed through the anchor's message queue after 3000 ms.
            anchor.postDelayed(popup::dismiss, 3000L);
        }
    }
}

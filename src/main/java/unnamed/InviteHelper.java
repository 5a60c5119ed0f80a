/*
 * Sends a plain-text invite, made of the app name and a store link built from the package name,
 * through the system chooser.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.explorer.file.manager.exfileexplorer.R;

/** Invites friends to the app through the system share chooser. */
public final class InviteHelper {
    private InviteHelper() {
    }

    public static void invite(Activity activity) {
        String link = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                activity.getString(R.string.tdlg_invite_text, activity.getString(R.string.app_name), link));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.tdlg_invite_title)));
    }
}

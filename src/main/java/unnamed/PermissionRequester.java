package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;

/**
 * Asks for the permissions a Wi-Fi search needs. The activity hands the answer to
 * onRequestPermissionsResult; a permission denied for good sends the user to the app's settings
 * page, whose return the activity reports with the settings request code.
 */
public final class PermissionRequester {
    /**
     * One request is pending at a time. A new request replaces the earlier codes and callback.
     */
    private static int pendingCode;
    private static int pendingSettingsCode;
    private static PermissionCallback pendingCallback;

    private PermissionRequester() {
    }

    private static String[] missing(Activity activity) {
        // Android 13 and later also need NEARBY_WIFI_DEVICES. Location is needed on every level.
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : needed) {
            // Below Marshmallow permissions are granted at install, so nothing is ever missing.
            if (OsVersion.isMarshmallowOrLater() && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    /**
     * True when all are granted. Otherwise the user is asked and the callback gets the answer;
     * back from the settings page (fromSettings) the callback is told either way.
     */
    public static boolean request(Activity activity, int settingsCode, int requestCode, boolean fromSettings,
            PermissionCallback callback) {
        String[] missing = missing(activity);
        if (missing.length == 0) {
            // With everything granted, the callback is told only on return from settings. A direct
            // call just returns true.
            if (fromSettings) {
                callback.onNecessaryPermissionAccept();
            }
            return true;
        }
        if (fromSettings) {
            callback.onNecessaryPermissionDeny();
            return false;
        }
        pendingCode = requestCode;
        pendingSettingsCode = settingsCode;
        pendingCallback = callback;
        // Reached only on Marshmallow or later, where requestPermissions exists, since missing is
        // empty below it.
        activity.requestPermissions(missing, requestCode);
        return false;
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] results) {
        PermissionCallback callback = pendingCallback;
        // Answers to another request code, or with nothing pending, are ignored.
        if (callback == null || requestCode != pendingCode) {
            return;
        }
        // Cleared before any settings page opens. Its return is answered by calling request with
        // fromSettings true and a new callback.
        pendingCallback = null;
        // Empty results mean the request was interrupted. Index 0 marks a deny, the loop is
        // skipped, and the callback hears a deny.
        int denied = results.length == 0 ? 0 : -1;
        // Finds the first denied index and stops there.
        for (int i = 0; i < results.length && denied < 0; i++) {
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                denied = i;
            }
        }
        if (denied < 0) {
            callback.onNecessaryPermissionAccept();
        } else if (results.length > 0 && !activity.shouldShowRequestPermissionRationale(permissions[denied])) {
            // denied for good: only the settings page can grant it now
            activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)), pendingSettingsCode);
        } else {
            // Denied but may be asked again, so the callback is told at once.
            callback.onNecessaryPermissionDeny();
        }
    }
}

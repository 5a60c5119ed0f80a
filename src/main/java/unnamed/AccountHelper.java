package unnamed;

import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;

import java.util.Locale;
import java.util.UUID;

/** Device facts: accounts, this device's id, mobile data, screen and layout direction. */
public final class AccountHelper {
    private AccountHelper() {
    }

    /** True when the device holds a Google account. */
    public static boolean hasGoogleAccount(Context context) {
        // A null context reports no account instead of throwing.
        return context != null && AccountManager.get(context).getAccountsByType("com.google").length > 0;
    }

    /** This install's id, made once and kept in the preferences. */
    public static String getDeviceId(Context context) {
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString("device_id", null);
        // Made only on the first call and stored; clearing the app's data gives a new id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background, but later reads in this process already see the new
            // value.
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public static boolean isMobileDataOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only a connected mobile network counts; Wi-Fi or no network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Before KitKat a view's global visible rect still counts the status bar. */
    public static boolean needsStatusBarOffset() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    public static void fillScreenSize(Context context, Point point) {
        point.set(DisplayUtils.getScreenSize(context).x, DisplayUtils.getScreenSize(context).y);
    }

    public static boolean isLayoutRtl() {
        // Follows the default locale's script direction, not any view's layout direction.
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }
}

package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

/** The user's name and avatar as peers see them. */
public final class UserPrefs {
    /** How many built-in avatars AvatarDrawable draws. */
    public static final int AVATAR_COUNT = 8;

    private UserPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The name set by the user, else the model and the start of this install's id. */
    public static String getUserName(Context context) {
        // The device id needs at least 4 characters, else substring throws.
        return prefs(context).getString("user_name",
                Build.MODEL + "-" + AccountHelper.getDeviceId(context).substring(0, 4));
    }

    /** The built-in avatar picked, else one that follows from this install's id. */
    public static int getAvatarIndex(Context context) {
        // hashCode can be negative; resolveAvatar still maps it to a valid index.
        return prefs(context).getInt("avatar_index", resolveAvatar(AccountHelper.getDeviceId(context).hashCode()));
    }

    /** A photo file chosen as avatar, or null. */
    public static String getAvatarPath(Context context) {
        return prefs(context).getString("avatar_path", null);
    }

    public static String getPhotoUrl(Context context) {
        return prefs(context).getString("photo_url", null);
    }

    public static void setPhotoUrl(Context context, String url) {
        prefs(context).edit().putString("photo_url", url).apply();
    }

    /** Any index a peer sent, as one of the built-in avatars. */
    public static int resolveAvatar(int index) {
        // Adding AVATAR_COUNT after % brings negatives into 0..7: -3 % 8 is -3, plus 8 is 5, and 5
        // % 8 is 5.
        return (index % AVATAR_COUNT + AVATAR_COUNT) % AVATAR_COUNT;
    }
}

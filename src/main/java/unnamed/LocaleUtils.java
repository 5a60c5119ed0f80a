package unnamed;

import java.util.Locale;

/** Facts about the default locale. */
public final class LocaleUtils {
    private LocaleUtils() {
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** True when the locale's own name is written right to left (Arabic, Hebrew, Persian, Urdu...). */
    public static boolean isRtlLocale() {
        Locale locale = Locale.getDefault();
        // The name is written in the locale's own language, so its first character's direction
        // decides.
        String name = locale.getDisplayName(locale);
        // An empty name counts as left to right.
        byte direction = name.isEmpty() ? Character.DIRECTIONALITY_UNDEFINED : Character.getDirectionality(name.charAt(0));
        return direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT || direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }
}

package unnamed;

/** How IconLoader loads an image, and what it shows when the image cannot be read. */
public enum ImageLoadOptions {
    /**
     * The scheme is cut off to give the apk's path; the fallback is the default app icon.
     */
    APP_ICON("apk_file://", android.R.drawable.sym_def_app_icon);

    final String scheme;
    final int fallbackRes;

    ImageLoadOptions(String scheme, int fallbackRes) {
        this.scheme = scheme;
        this.fallbackRes = fallbackRes;
    }
}

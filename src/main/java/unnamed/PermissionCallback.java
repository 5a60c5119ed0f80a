package unnamed;

/** The answer to a request of the permissions the transfer cannot work without. */
public interface PermissionCallback {
    /**
     * All needed permissions are granted, including on return from the settings page.
     */
    void onNecessaryPermissionAccept();

    /**
     * A permission is still missing, or the request ended with no answer.
     */
    void onNecessaryPermissionDeny();
}

// Stand-in for Google sign-in: no Google service is asked; the user counts as signed in whenever
// the device holds a Google account.
package unnamed;

import com.belvoto.transfer.TheApplication;

public final class CloudAuth {
    private CloudAuth() {
    }

    public static boolean isSignedIn() {
        return AccountHelper.hasGoogleAccount(TheApplication.appContext);
    }
}

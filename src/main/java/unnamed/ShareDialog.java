/*
 * Feeds the FriendAppDialog this device's own shared apps and a fixed help line, and turns the
 * ticked apps into apk paths handed to a background SendPathsTask for the dialog's peer.
 */
package unnamed;

import android.app.Activity;

import com.explorer.file.manager.exfileexplorer.R;

import java.util.ArrayList;
import java.util.List;

/** This device's apps with ticks; "send" sends the ticked apps' apk files to the peer. */
public final class ShareDialog extends FriendAppDialog {
    public ShareDialog(Activity activity, Peer peer) {
        super(activity, new Listener() {
            @Override
            public void sendFilesToPeer(Peer to, ArrayList<AppStore.Item> apps) {
                ArrayList<String> paths = new ArrayList<>();
                for (AppStore.Item app : apps) {
                    paths.add(app.path);
                }
                // SendPathsTask offers only paths still among this device's shared apps, so stale
                // ticks send nothing.
                BackgroundExecutor.getInstance().execute(new TransferManager.SendPathsTask(TransferManager.getInstance(), AppContext.get(), paths, to));
            }
        });
        this.peer = peer;
        this.pickText = R.string.tdlg_send;
    }

    @Override
    List<AppStore.Item> loadApps() {
        // Apps are looked up under this device's id, not the peer's.
        return this.appStore.getApps(AccountHelper.getDeviceId(getContext()));
    }

    @Override
    CharSequence describe(int appCount) {
        return getContext().getString(R.string.room_get_others_apk_desc_help_friend_get_more_apps);
    }
}

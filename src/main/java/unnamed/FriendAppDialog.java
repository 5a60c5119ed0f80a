/*
 * A dialog for picking apps from a peer's shared list and requesting them. The caller sets peer
 * before the dialog is shown. onCreate then sizes the window, fills the header from the peer,
 * loads that peer's apps from the shared AppStore, and shows whichever page was set so far. The
 * inner adapter keeps the ticked apps and refreshes the pick button after each change. Pressing
 * the pick button copies the ticks, switches to the confirmation page and passes the peer and the
 * copy to the Listener; any other click closes the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A peer's apps with ticks (page 0); "get" hands the ticked ones to the listener and turns to
 * page 1, which says they are on their way.
 */
public class FriendAppDialog extends Dialog implements View.OnClickListener {
    public Peer peer;
    public ImageView avatarView;
    public TextView nameView;
    public TextView descView;
    public final AppStore appStore = AppStore.getInstance();
    public AppAdapter appAdapter;
    int pickText = R.string.tdlg_get;
    private final Listener listener;
    private View listView;
    private TextView doneView;
    private TextView pickButton;
    private int page;

    public FriendAppDialog(Activity activity, Listener listener) {
        super(activity, R.style.TransferDialog);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tdlg_friend_apps);
        // The width is five sixths of the default display's width: a 1080-pixel-wide screen gives
        // 1080 * 5 / 6 = 900 pixels. The height follows the content.
        getWindow().setLayout(DisplayUtils.getScreenSize(getContext()).x * 5 / 6, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.avatarView = findViewById(R.id.ivFriendAvatar);
        this.nameView = findViewById(R.id.tvFriendName);
        this.descView = findViewById(R.id.tvFriendDesc);
        this.doneView = findViewById(R.id.tvFriendAppsDone);
        this.pickButton = findViewById(R.id.btnFriendAppsPick);
        this.pickButton.setOnClickListener(this);
        findViewById(R.id.btnFriendAppsClose).setOnClickListener(this);
        this.appAdapter = new AppAdapter();
        ListView list = findViewById(R.id.lvFriendApps);
        list.setAdapter(this.appAdapter);
        list.setOnItemClickListener(this.appAdapter);
        this.listView = list;
        List<AppStore.Item> apps = loadApps();
        // peer must be set before the dialog is created, because this reads its avatar index and
        // name, and loadApps reads its id.
        this.avatarView.setImageDrawable(new AvatarDrawable(getContext(), UserPrefs.resolveAvatar(this.peer.avatarIndex), this.peer.name));
        this.nameView.setText(this.peer.name);
        this.descView.setText(describe(apps.size()));
        this.appAdapter.setApps(apps);
        // A page set before onCreate was only stored; applying it now shows the matching views.
        setPage(this.page);
    }

    List<AppStore.Item> loadApps() {
        return this.appStore.getApps(this.peer.id);
    }

    CharSequence describe(int appCount) {
        return getContext().getString(R.string.room_get_others_apk_desc_he_has_x_apps, appCount);
    }

    /** 0: the list to pick from, 1: the picked apps are on their way. */
    public void setPage(int page) {
        this.page = page;
        // Before onCreate the views are null, so only the field changes. Page 0 shows the list and
        // the pick button; any other value shows only the done text.
        if (this.listView != null) {
            this.listView.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
            this.pickButton.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
            this.doneView.setVisibility(page == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The button is enabled only when at least one app is ticked, and the count is appended: three
     * ticks show the pickText string followed by " (3)", and none show it bare.
     */
    final void updatePickButton() {
        int count = this.appAdapter.picked.size();
        this.pickButton.setEnabled(count > 0);
        this.pickButton.setText(getContext().getString(this.pickText) + (count > 0 ? " (" + count + ")" : ""));
    }

    @Override
    public void onClick(View v) {
        // Only the pick button sends; the close button dismisses the dialog.
        if (v.getId() != R.id.btnFriendAppsPick) {
            dismiss();
            return;
        }
        // A copy is handed on, so later ticks in the adapter do not change the list the listener
        // received.
        ArrayList<AppStore.Item> picked = new ArrayList<>(this.appAdapter.picked);
        this.doneView.setText(getContext().getString(R.string.tdlg_apps_on_their_way, picked.size()));
        setPage(1);
        // Called after the page switch, so the done text is already showing while the listener
        // runs.
        this.listener.sendFilesToPeer(this.peer, picked);
    }

    /**
     * Lists the peer's apps with a checkbox each. picked holds the ticked items in the order they
     * were ticked, and ticks are matched with equals.
     */
    public final class AppAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private List<AppStore.Item> apps = new ArrayList<>();
        final List<AppStore.Item> picked = new ArrayList<>();

        public void setApps(List<AppStore.Item> apps) {
            this.apps = apps;
            // New apps clear the old ticks. updatePickButton uses the outer dialog's pickButton,
            // so setApps must run after onCreate has found that view.
            this.picked.clear();
            notifyDataSetChanged();
            updatePickButton();
        }

        @Override
        public int getCount() {
            return this.apps.size();
        }

        @Override
        public AppStore.Item getItem(int position) {
            return this.apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one; otherwise inflates the item layout
            // without attaching it to the parent.
            View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.tdlg_friend_app_item, parent, false);
            AppStore.Item item = getItem(position);
            ((TextView) view.findViewById(R.id.tvAppName)).setText(item.name);
            ((TextView) view.findViewById(R.id.tvAppSize)).setText(Formatter.formatShortFileSize(parent.getContext(), item.size));
            ((CheckBox) view.findViewById(R.id.cbApp)).setChecked(this.picked.contains(item));
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppStore.Item item = getItem(position);
            // Toggles the tapped item: remove returns false when it was not ticked, and then it is
            // added. The list is redrawn so the checkbox matches.
            if (!this.picked.remove(item)) {
                this.picked.add(item);
            }
            notifyDataSetChanged();
            updatePickButton();
        }
    }

    /**
     * Receives the peer and the ticked apps when the pick button is pressed.
     */
    public interface Listener {
        void sendFilesToPeer(Peer peer, ArrayList<AppStore.Item> apps);
    }
}

/*
 * Builds on AlertDialogBuilder: a multiple-choice list of the known devices goes into content, and
 * the send button passes the ticked devices to the listener.
 */
package unnamed;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.explorer.file.manager.exfileexplorer.R;

import java.util.ArrayList;

/** Asks which of the connected devices get the files; all are ticked at first. */
public final class DeviceSelectDialog extends AlertDialogBuilder {
    public DeviceSelectDialog(Activity activity, final Listener listener) {
        super(activity);
        // A copy, so list positions keep matching peers even if TransferManager's device list
        // changes while the dialog is open.
        final ArrayList<Peer> peers = new ArrayList<>(TransferManager.getInstance().devices);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_multiple_choice);
        for (Peer peer : peers) {
            adapter.add(peer.name);
        }
        final ListView listView = new ListView(activity);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        for (int i = 0; i < peers.size(); i++) {
            listView.setItemChecked(i, true);
        }
        this.content = listView;
        setTitleRes(R.string.tdlg_send_to).setNegativeButton(R.string.tdlg_cancel, null)
                .setPositiveButton(R.string.tdlg_send, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The base onClick has already dismissed the dialog when this runs.
                        ArrayList<Peer> selected = new ArrayList<>();
                        SparseBooleanArray checked = listView.getCheckedItemPositions();
                        for (int i = 0; i < peers.size(); i++) {
                            // get returns false for positions never recorded, so unticked rows are
                            // skipped.
                            if (checked.get(i)) {
                                selected.add(peers.get(i));
                            }
                        }
                        // Ticking nothing sends nothing, and the listener is not called.
                        if (!selected.isEmpty()) {
                            listener.onDevicesSelected(selected);
                        }
                    }
                });
    }

    /**
     * Receives the chosen devices, never an empty list.
     */
    public interface Listener {
        void onDevicesSelected(ArrayList<Peer> selectedPeers);
    }
}

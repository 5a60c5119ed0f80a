/*
 * Binds TransferItem rows into three recycled layouts chosen by kind: chat rows get a name and an
 * avatar, file rows are filled through a ProgressViewHolder, and notice rows get text only. Items
 * are appended through addItem, which refreshes the list, and the Selector remembers rows already
 * drawn so each fades in once until reset.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The rows of a transfer session: chat lines (kinds 1 and 2) with avatar and name, files (3 and 4)
 * with progress and then the tick or "view", and notices (5 and up).
 */
public class TransferAdapter extends BaseAdapter {
    public final ArrayList<TransferItem> items = new ArrayList<>();
    public final ListView listView;
    public final Selector selector = new Selector();
    /** The "tfc" failure count was raised for this session. */
    public boolean failureCounted;
    public String hostAvatarPath;
    public Drawable hostAvatar;
    public int peerAvatar;
    private final Context context;

    public TransferAdapter(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
    }

    public void addItem(TransferItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    /** The item at index, or null past either end. */
    public TransferItem getTransferItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int kind = items.get(position).kind;
        // Kinds 1 and 2 map to type 0, kinds 3 and 4 to type 1, and anything from 5 up to type 2;
        // for example, kind 4 gives 1. Types must stay below getViewTypeCount's 3.
        return kind <= 2 ? 0 : kind <= 4 ? 1 : 2;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TransferItem item = items.get(position);
        int type = getItemViewType(position);
        if (view == null) {
            view = LayoutInflater.from(context).inflate(type == 0 ? R.layout.item_transfer_chat
                    : type == 1 ? R.layout.item_transfer_file : R.layout.item_transfer_notice, parent, false);
            if (type == 1) {
                // The holder is not kept here; the cast below reads it back from the view's tag,
                // so its constructor must set that tag.
                new ProgressViewHolder(view);
            }
        }
        if (type == 1) {
            ProgressViewHolder holder = (ProgressViewHolder) view.getTag();
            holder.nameText.setText(item.text);
            holder.sizeText.setText(Formatter.formatFileSize(context, item.size));
            holder.progressBar.setProgress(item.progress);
            // A finished row shows the tick when sent and view when received; failure is checked
            // only below 100, so a row at 100 never shows failed.
            if (item.progress == 100) {
                holder.statusText.setText(item.outgoing ? R.string.tick : R.string.view);
            } else if (item.failed) {
                holder.statusText.setText(R.string.failed);
            } else {
                holder.statusText.setText(item.progress + "%");
            }
        } else {
            ((TextView) view.findViewById(R.id.tvRowText)).setText(item.text);
        }
        if (type == 0) {
            ((TextView) view.findViewById(R.id.tvRowName)).setText(item.senderName);
            ImageView avatar = view.findViewById(R.id.ivRowAvatar);
            ImageLoader.clear(avatar);
            // Own lines use the saved avatar file when a path is set, else the host drawable;
            // peers' lines, and own lines with neither, get an AvatarDrawable built from the
            // item's avatar index and name.
            if (item.outgoing && !TextUtils.isEmpty(hostAvatarPath)) {
                ImageLoader.with(context).load(hostAvatarPath).diskCacheStrategy(CacheStrategy.SOURCE).dontAnimate()
                        .transform(new ImageTransformation[]{new AvatarTransform(context)}).into(avatar);
            } else {
                avatar.setImageDrawable(item.outgoing && hostAvatar != null ? hostAvatar
                        : new AvatarDrawable(context, item.avatar, item.senderName));
            }
        }
        // add returns true only the first time an item is seen, so a rebound row does not fade
        // again; the set matches by identity, since TransferItem overrides neither equals nor
        // hashCode.
        if (selector.shown.add(item)) {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(300);
        }
        return view;
    }

    /** The rows already shown once: a row fades in the first time it shows. */
    public static final class Selector {
        final HashSet<TransferItem> shown = new HashSet<>();

        public void reset() {
            shown.clear();
        }
    }
}

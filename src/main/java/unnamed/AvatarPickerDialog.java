/*
 * Presents the avatar source choices as a vertical list in a dialog and reports the tapped choice
 * to an AvatarSelectListener. The rows come from the AvatarType enum in declaration order.
 * AvatarAdapter binds each row's title, colour and optional icon, and tags the row view with its
 * AvatarType, which the row's click handler reads back. The listener field has to be assigned
 * before the dialog is first shown, because onCreate copies it into the adapter once and later
 * changes don't reach it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.tranpus.R;

public final class AvatarPickerDialog extends Dialog {
    /**
     * Copied into the adapter in onCreate, so a value assigned after the first show has no effect
     * on row clicks.
     */
    public AvatarSelectListener listener;

    public AvatarPickerDialog(Context context) {
        super(context, R.style.dialog);
    }

    @Override protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.explorer.file.manager.exfileexplorer.R.layout.select_personal_avatar_pop_win);

        Point point = new Point();
        AccountHelper.fillScreenSize(getContext(), point);

        final Resources res = getContext().getResources();
        RecyclerView recyclerView = (RecyclerView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.rl_list_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new AvatarAdapter(getContext(), listener));
        // The divider is a solid rectangle as wide as point.x and 1 dp tall, e.g. 2 px on a
        // density-2 screen.
        DividerItemDecoration decoration = new DividerItemDecoration(getContext());
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(res.getColor(R.color.divideLineBlack));
        int height = DisplayUtils.dpToPx(getContext(), 1);
        gradientDrawable.setSize(point.x, height);
        decoration.divider = gradientDrawable;
        recyclerView.addItemDecoration(decoration);

        int marginHorizontal =
            getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal);
        final Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = DisplayUtils.getScreenSize(getContext()).x - marginHorizontal * 2;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Taps outside the dialog don't close it, but the back key still cancels it.
            setCanceledOnTouchOutside(false);
            setCancelable(true);
        }
    }

    @Override public final void show() {
        super.show();
        // Logged on every show, not only when the dialog is first created.
        Analytics.logEvent("personal_avatar_ui", null, null);
    }

    /**
     * Each constant's title, icon and colour are evaluated once, when the enum class is first
     * initialized, and are then shared by every dialog instance, including the same Drawable
     * object for the icon.
     */
    public enum AvatarType {
        SIGN_IN_WITH(com.explorer.file.manager.exfileexplorer.R.string.facebook_avatar_title,
            ResourceUtils.getDrawable(com.facebook.R.drawable.com_facebook_button_icon_blue),
            ResourceUtils.getColor(com.explorer.file.manager.exfileexplorer.R.color.color_3b5a98)),
        AUTOMATIC_GENERATED(androidx.appcompat.R.style.Base_Widget_AppCompat_AutoCompleteTextView, null,
            ResourceUtils.getColor(R.color.common_color_txt_black)),
        CHOOSE_FROM_ALBUM(com.file.deal.R.string.choose_from_album, null,
            ResourceUtils.getColor(R.color.common_color_txt_black)),
        TAKE_PHOTO(com.file.deal.R.string.take_photo, null,
            ResourceUtils.getColor(R.color.common_color_txt_black));
        /**
         * A resolved color value, which is passed straight to setTextColor.
         */
        int color;
        /**
         * Null for every option except SIGN_IN_WITH, so only that row gets a leading drawable.
         */
        Drawable icon;
        /**
         * A string resource id, handed to TextView.setText(int) when a row is bound.
         */
        int titleRes;

        AvatarType(int titleResId, Drawable icon, final int color) {
            titleRes = titleResId;
            this.icon = icon;
            this.color = color;
        }
    }

    public interface AvatarSelectListener {
        void onSelected(AvatarType avatarType);
    }

    static final class AvatarAdapter extends RecyclerView.Adapter {
        AvatarSelectListener listener;
        private AvatarType[] options;
        private LayoutInflater inflater;

        @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AvatarViewHolder viewHolder = (AvatarViewHolder) holder;
            AvatarType avatar = options[position];
            // The row's AvatarType is stored in the view tag here, so the click handler reports
            // the option this row shows now, even after the row has been recycled for another
            // position.
            viewHolder.itemView.setTag(avatar);
            viewHolder.titleView.setText(avatar.titleRes);
            viewHolder.titleView.setTextColor(avatar.color);
            if (avatar.icon != null) {
                float iconPad = viewHolder.itemView.getResources().getDimension(org.uma.R.dimen.uma_padding_extra_small);
                avatar.icon.setBounds((int)iconPad, 0, 0, 0);
            }
            // Passing a null icon also clears any drawable left over from an earlier binding of a
            // recycled row.
            viewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(avatar.icon, null, null, null);
        }

        AvatarAdapter(Context context, AvatarSelectListener selectListener) {
            listener = selectListener;
            // One row per enum constant; the list is fixed when the adapter is built.
            options = AvatarType.values();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override public final int getItemCount() {
            return options.length;
        }

        @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AvatarViewHolder(inflater.inflate(com.explorer.file.manager.exfileexplorer.R.layout.select_personal_avatar_item_view, parent, false));
        }

        final class AvatarViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;

            AvatarViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(com.file.deal.R.id.rl_title);
                // Attached once per holder and reads the tag at click time instead of capturing a
                // position, which keeps it correct across rebinds.
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onSelected((AvatarType) v.getTag());
                        }
                    }
                });
            }
        }
    }
}

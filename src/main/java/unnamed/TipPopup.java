/*
 * Inflates the tip layout into a wrap-content popup, places the arrow with two weighted spacers,
 * and passes the close tap to a listener the caller sets.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

/** A dark tip bubble whose arrow points down at arrowRatio of its width, with a close button. */
public final class TipPopup extends PopupWindow implements View.OnClickListener {
    public Listener listener;
    private final TextView textView;

    public TipPopup(Context context, float arrowRatio) {
        super(LayoutInflater.from(context).inflate(R.layout.tdlg_tip_popup, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = getContentView();
        this.textView = view.findViewById(R.id.tvTipText);
        view.findViewById(R.id.tvTipClose).setOnClickListener(this);
        ((LinearLayout.LayoutParams) view.findViewById(R.id.vTipArrowStart).getLayoutParams()).weight = arrowRatio;
        ((LinearLayout.LayoutParams) view.findViewById(R.id.vTipArrowEnd).getLayoutParams()).weight = 1 - arrowRatio;
        // A transparent drawable keeps the popup from painting its own frame around the bubble.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setText(String text) {
        this.textView.setText(text);
    }

    @Override
    public void onClick(View v) {
        // listener must be set before the popup is shown, or a close tap throws.
        this.listener.onClickClosePopupwindow(this);
    }

    public interface Listener {
        void onClickClosePopupwindow(PopupWindow popupWindow);
    }
}

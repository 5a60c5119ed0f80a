/*
 * A floating menu of file actions, placed in a bottom corner of the screen. initViews looks up the
 * optional action rows, builds the send label from two strings, and attaches key and touch
 * listeners to the content. Callers then toggle rows with the visibility setters, register one
 * click listener for all operations, and call showAtAnchor. The xOffset and yOffset fields keep
 * their values between shows.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

public final class MoreMenuPopWindow extends BasePopWindow {
    public Object anchorTag;
    public MoreMenuListener listener;
    /**
     * Offsets in pixels from the chosen bottom corner; a yOffset of zero or less makes
     * showAtAnchor replace both with defaults.
     */
    public int xOffset;
    public int yOffset;
    private View shareAction;
    private View openAction;
    private View compressionAction;
    private View showInFolderAction;
    private View renameAction;

    private TextView compressionView;
    private TextView sendView;

    @Override protected int layoutId() {
        return R.layout.more_menu_pop_win;
    }

    public MoreMenuPopWindow(final Context context) {
        super(context);
    }

    @Override protected void initViews() {
        setBackgroundDrawable(null);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        shareAction = findView(R.id.vMoreMenuShareAction);
        openAction = findView(R.id.vMoreMenuOpenAction);
        compressionAction = findView(R.id.vMoreMenuCompression);
        showInFolderAction = findView(R.id.vMoreMenuShowInFolder);
        renameAction = findView(R.id.vMoreMenuRename);
        compressionView = (TextView) findView(R.id.vOperationCompression);
        sendView = (TextView) findView(R.id.vOperationSendAction);

        final Resources resources = context.getResources();
        final String freeFlowText = resources.getString(R.string.transfer_free_flow);
        final String sendText = resources.getString(com.file.deal.R.string.send);

        char firstChar = freeFlowText.charAt(0);
        // A first character in the CJK Unified Ideographs range U+4E00 to U+9FA4 marks the text as
        // Chinese.
        boolean chinese = firstChar >= 0x4E00 && firstChar < 0x9FA5;

        boolean japanese = TextUtils.equals(LocaleUtils.getLanguage(), "ja");
        boolean needSpace = !chinese && !japanese;

        // Chinese and Japanese labels are joined without a space and all others with one, e.g.
        // texts A and B give "A B" in the second case.
        sendView.setText(needSpace ? freeFlowText + " " + sendText : freeFlowText + sendText);

        // Focusable in touch mode, so the content view can receive the key events its key listener
        // handles.
        getContentView().setFocusableInTouchMode(true);
        getContentView().setOnKeyListener(new MoreMenuKeyListener(this));
        getContentView().setOnTouchListener(new MoreMenuTouchListener(this));
    }

    public final void setOpenActionVisibility(int visibility) {
        openAction.setVisibility(visibility);
    }

    public final void setCompressionVisibility(final int visibility) {
        compressionAction.setVisibility(visibility);
    }

    public void setShowInFolderVisibility(final int visibility) {
        showInFolderAction.setVisibility(visibility);
    }

    public void setRenameVisibility(final int visibility) {
        renameAction.setVisibility(visibility);
    }

    public void setCompressionText(final CharSequence text) {
        compressionView.setText(text);
    }

    public void showAtAnchor(final View anchor) {
        if (yOffset <= 0) {
            // The defaults are 6 dp across and 60 dp up, e.g. 12 px and 120 px at density 2. The
            // check reads only yOffset, so an xOffset set on its own is overwritten.
            xOffset = DisplayUtils.dpToPx(context, 6);
            yOffset = DisplayUtils.dpToPx(context, 60);
        }
        // Both the locale and the layout have to be right-to-left for the menu to sit at the
        // bottom left; otherwise it sits at the bottom right.
        if (LocaleUtils.isRtlLocale() && AccountHelper.isLayoutRtl()) {
            showAtLocation(anchor, Gravity.LEFT | Gravity.BOTTOM, xOffset, yOffset);
        } else {
            showAtLocation(anchor, Gravity.RIGHT | Gravity.BOTTOM, xOffset, yOffset);
        }
    }

    /**
     * One listener serves all six operation views, so it has to tell them apart by view id. A null
     * listener leaves any earlier handlers attached.
     */
    public void setOnOperationClickListener(final View.OnClickListener listener) {
        if (listener != null) {
            findView(R.id.vOperationDetails).setOnClickListener(listener);
            findView(R.id.vOperationRename).setOnClickListener(listener);
            findView(R.id.vOperationOpenAction).setOnClickListener(listener);
            findView(R.id.vOperationShowInFolder).setOnClickListener(listener);
            compressionView.setOnClickListener(listener);
            sendView.setOnClickListener(listener);
        }
    }

    public interface MoreMenuListener {
        void onSend();
    }
}

/*
 * Setters store texts and listeners in fields. onCreate, which runs when the dialog is first
 * created, reads them into the tdlg_alert layout, so texts set after that are not applied. A text
 * left null hides its view. onClick serves both buttons: it dismisses the dialog, then calls the
 * matching listener. Subclasses can put a view into content before the dialog is created.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.explorer.file.manager.exfileexplorer.R;

/**
 * A dialog built by chained calls: title, message, an optional content view and up to two
 * buttons. A button tap dismisses the dialog, then runs the button's listener.
 */
public class AlertDialogBuilder extends Dialog implements View.OnClickListener {
    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    /**
     * Set this before the dialog is created, because onCreate adds it to flDialogContent only
     * once.
     */
    View content;

    public AlertDialogBuilder(Context context) {
        super(context, R.style.TransferDialog);
    }

    public AlertDialogBuilder setTitleRes(int textId) {
        this.title = getContext().getString(textId);
        return this;
    }

    public AlertDialogBuilder setMessage(int textId) {
        return setMessageText(getContext().getString(textId));
    }

    public AlertDialogBuilder setMessageText(CharSequence text) {
        this.message = text;
        return this;
    }

    public AlertDialogBuilder setPositiveButton(int textId, View.OnClickListener listener) {
        this.positiveText = getContext().getString(textId);
        this.positiveListener = listener;
        return this;
    }

    public AlertDialogBuilder setNegativeButton(int textId, View.OnClickListener listener) {
        return setNegativeText(getContext().getString(textId), listener);
    }

    public AlertDialogBuilder setNegativeText(CharSequence text, View.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tdlg_alert);
        // The width is five sixths of the screen width, e.g. 900px on a 1080px screen, and the
        // height follows the content.
        getWindow().setLayout(DisplayUtils.getScreenSize(getContext()).x * 5 / 6, ViewGroup.LayoutParams.WRAP_CONTENT);
        bindText(R.id.tvDialogTitle, this.title);
        bindText(R.id.tvDialogMessage, this.message);
        // A button whose text was never set stays hidden, but both buttons get this object as
        // click listener.
        bindText(R.id.btnDialogNegative, this.negativeText).setOnClickListener(this);
        bindText(R.id.btnDialogPositive, this.positiveText).setOnClickListener(this);
        if (this.content != null) {
            ((FrameLayout) findViewById(R.id.flDialogContent)).addView(this.content);
        }
    }

    private TextView bindText(int id, CharSequence text) {
        TextView view = findViewById(id);
        view.setText(text);
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Any click that is not on the positive button runs the negative listener.
        View.OnClickListener listener = v.getId() == R.id.btnDialogPositive ? this.positiveListener : this.negativeListener;
        // A null listener, as DeviceSelectDialog passes for cancel, just leaves the dialog
        // dismissed.
        if (listener != null) {
            listener.onClick(v);
        }
    }
}

/*
 * Lets the user edit a display name and reports it through EditNameListener only when it passes
 * validation. afterTextChanged re-checks the trimmed text on each edit and keeps two flags,
 * invalidName and hasSpecialChar, which onClick reads when OK is tapped. An invalid name sets a
 * tip message and slides a tip background in over 100 ms instead of closing the dialog. onStop
 * stops that animation if it is still running.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.tranpus.R;

import com.belvoto.transfer.TheApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EditNameDialog extends Dialog implements TextWatcher, View.OnClickListener {
    TextView tipView;
    private View tipLayout;
    private EditText nameEdit;
    private View tipBackground;
    ObjectAnimator tipAnimator;
    /**
     * Starts true, so OK is refused until the watcher has seen a non-empty name.
     */
    private boolean invalidName = true;
    private boolean hasSpecialChar = false;
    private EditNameListener listener;
    private String initialName;

    public EditNameDialog(Context context, String initialName, EditNameListener listener) {
        super(context, R.style.dialog);
        this.initialName = initialName;
        this.listener = listener;
    }

    @Override protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.explorer.file.manager.exfileexplorer.R.layout.edit_personal_name_dialog);
        nameEdit = (EditText) findViewById(android.R.id.edit);
        // The watcher is attached before setText so the preset name is validated too; an empty
        // initial name leaves invalidName true until the text changes.
        nameEdit.addTextChangedListener(this);
        if (!TextUtils.isEmpty(initialName)) {
            if (initialName.length() > 20) {
                // A longer preset name is cut to its first 20 characters, e.g. a 25-character name
                // keeps characters 0 to 19.
                initialName = initialName.substring(0, 20);
            }
            nameEdit.setText(initialName);
            nameEdit.setSelection(initialName.length());
        }
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(com.explorer.file.manager.exfileexplorer.R.id.rl_facebook_nickname).setOnClickListener(this);
        findViewById(R.id.btnOK).setOnClickListener(this);
        tipView = (TextView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.fileExistTip);
        tipLayout = findViewById(com.explorer.file.manager.exfileexplorer.R.id.tipLayout);
        tipBackground = findViewById(com.explorer.file.manager.exfileexplorer.R.id.tipTextBackBoard);
        // After the first layout pass, the background is sized to match the tip text exactly; the
        // listener then removes itself so this happens only once.
        tipView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public final void onGlobalLayout() {
                tipBackground.setLayoutParams(new FrameLayout.LayoutParams(tipView.getWidth(), tipView.getHeight()));
                tipView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        final Window window = getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        // The same width rule as the other dialogs: screen width minus twice the horizontal
        // margin.
        layoutParams.width = DisplayUtils.getScreenSize(TheApplication.appContext).x
            - getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal)*2;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override public final void show() {
        super.show();
        Analytics.logEvent("personal_edit_name_window", null, null);
    }

    @Override public final void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btnCancel) {
            // The cancel button only dismisses; it never calls the listener.
            Analytics.logAction("personal_edit_name_window_cancel", null, null, null);
            dismiss();
        } else if (id == R.id.btnOK) {
            if (invalidName) {
                // The message is chosen in order: an empty or blank name first, then a forbidden
                // character; the last message covers any other invalid state.
                if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
                    tipView.setText(com.explorer.file.manager.exfileexplorer.R.string.input_the_name);
                } else if (hasSpecialChar) {
                    tipView.setText(com.explorer.file.manager.exfileexplorer.R.string.name_include_special_character);
                } else {
                    tipView.setText(com.explorer.file.manager.exfileexplorer.R.string.name_already_existed);
                }
                // While the slide-in is still running, a second tap only replaces the message text
                // and doesn't restart the animation.
                if (tipAnimator != null && tipAnimator.isRunning()) {
                    return;
                }
                tipLayout.setVisibility(View.VISIBLE);
                float tipWidth = tipLayout.getWidth();
                // Slides the background from one tip-layout width to the left back to its place,
                // e.g. a 300 px wide tip starts at -300 px.
                tipAnimator = ObjectAnimator.ofFloat(tipBackground, "translationX", -tipWidth, 0);
                tipAnimator.addUpdateListener(new TipUpdateListener(this));
                tipAnimator.addListener(new TipAnimatorListener(this));
                tipAnimator.setDuration(100);
                tipAnimator.start();
            } else {
                Analytics.logAction("personal_edit_name_window_ok", null, null, null);
                // The dialog is dismissed before onConfirm. The text passed on is untrimmed,
                // although validation looked at the trimmed text.
                dismiss();
                if (listener != null) {
                    listener.onConfirm(nameEdit.getText().toString());
                }
            }
        } else if (id == com.explorer.file.manager.exfileexplorer.R.id.rl_facebook_nickname) {
            // This row dismisses the dialog and reports onCancel rather than onConfirm.
            dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    @Override protected final void onStop() {
        super.onStop();
        if (tipAnimator != null && tipAnimator.isRunning()) {
            tipAnimator.cancel();
            // Removing the listeners ensures that no tip callback fires for a dialog that has
            // stopped.
            tipAnimator.removeAllListeners();
            tipAnimator.removeAllUpdateListeners();
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // do nothing
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Leading and trailing whitespace are ignored, so a name made only of spaces counts as
        // empty.
        final String name = s.toString().trim();
        final int length = name.length();
        invalidName = length <= 0;
        // Rejects any name containing a backslash, ?, /, :, *, |, <, > or a double quote. Finding
        // one sets both flags, e.g. "a/b" is invalid with hasSpecialChar true.
        Pattern pattern = Pattern.compile("[\\\\?/:*|<>\"]+");
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {
            hasSpecialChar = true;
            invalidName = true;
        } else {
            hasSpecialChar = false;
        }
    }

    public interface EditNameListener {
        void onConfirm(String name);
        void onCancel();
    }
}

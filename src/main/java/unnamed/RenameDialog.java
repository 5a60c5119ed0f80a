/*
 * Edits the name of one item and passes the new name to a callback. The constructor lowercases
 * every sibling name except the item's own. afterTextChanged marks the trimmed input invalid when
 * it is empty, collides with a sibling ignoring case, or contains a forbidden character. onClick
 * turns an invalid state into a tip that slides in, and a valid one into dismissal plus onRename;
 * onStop cancels a running tip animation.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.tranpus.R;

import com.belvoto.transfer.TheApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

public final class RenameDialog extends Dialog implements TextWatcher, View.OnClickListener {
    /**
     * Lowercased sibling names. The item's own name is excluded, so keeping it, or changing only
     * its case, is accepted.
     */
    private final HashSet<String> existingNames;
    private final FileItem item;
    private final String originalName;
    private EditText nameInput;
    private RenameCallback callback;
	ObjectAnimator tipAnimator;
	TextView tipText;
	private View tipLayout;
	private View tipBackground;
    /**
     * Starts false. The prefill in onCreate runs afterTextChanged, which recomputes it from the
     * original name.
     */
    private boolean invalidName = false;
    private boolean hasSpecialChar = false;

    public RenameDialog(Context context, FileItem item, ArrayList<FileItem> items, RenameCallback callback) {
        super(context, R.style.dialog);
        this.item = item;
        originalName = this.item.name;
        existingNames = new HashSet<>();
        if (items != null) {
            for (FileItem i : items) {
                // The comparison is exact, so a sibling that differs from the original only by
                // case still goes into the set.
                if (!TextUtils.equals(i.name, originalName)) {
                    existingNames.add(i.name.toLowerCase());
                }
            }
        }
        this.callback = callback;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.explorer.file.manager.exfileexplorer.R.layout.filemanager_reaname_dialog);
        nameInput = (EditText) findViewById(android.R.id.edit);
        nameInput.addTextChangedListener(this);
        // Setting the text here fires afterTextChanged, because the watcher was added first. The
        // cursor is then placed after the last character.
        if (!TextUtils.isEmpty(originalName)) {
            nameInput.setText(originalName);
            nameInput.setSelection(originalName.length());
        }
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnOK).setOnClickListener(this);
        tipText = (TextView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.fileExistTip);
        tipLayout = findViewById(com.explorer.file.manager.exfileexplorer.R.id.tipLayout);
		tipBackground = findViewById(com.explorer.file.manager.exfileexplorer.R.id.tipTextBackBoard);
        // The tip text's size is unknown before layout, so the background is sized afterwards. The
        // listener removes itself, so this runs once.
        tipText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public final void onGlobalLayout() {
				tipBackground.setLayoutParams(new FrameLayout.LayoutParams(tipText.getWidth(), tipText.getHeight()));
				tipText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is the screen width minus the margin on both sides, e.g. 720 - 2 * 32 = 656
        // pixels.
        params.width = DisplayUtils.getScreenSize(TheApplication.appContext).x - getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal) * 2;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnCancel) {
            dismiss();
        } else if (id == R.id.btnOK) {
            if (invalidName) {
                // The tip follows the current flags in this order: empty input, then a forbidden
                // character, otherwise a name already in use.
                String name = nameInput.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                	tipText.setText(com.explorer.file.manager.exfileexplorer.R.string.input_the_name);
                } else {
                	if (hasSpecialChar) {
                    	tipText.setText(com.explorer.file.manager.exfileexplorer.R.string.name_include_special_character);
                    } else {
                    	tipText.setText(com.explorer.file.manager.exfileexplorer.R.string.name_already_existed);
                    }
                }
                // A tap during a running slide only updates the text. A new animation starts once
                // the previous one has finished.
                if (tipAnimator == null || !tipAnimator.isRunning()) {
                    tipLayout.setVisibility(View.VISIBLE);
                    int width = tipLayout.getWidth();
                    // Moves the background in from one tip-layout width to the left. The width is
                    // read after the layout is made visible.
                    tipAnimator = ObjectAnimator.ofFloat(tipBackground, "translationX", -width, 0);
                    tipAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public final void onAnimationUpdate(ValueAnimator animation) {
                        }
                    });
                    tipAnimator.addListener(new Animator.AnimatorListener() {
                        public final void onAnimationStart(Animator animation) {
                        }

                        public final void onAnimationRepeat(Animator animation) {
                        }

                        public final void onAnimationEnd(Animator animation) {
                            // Dropping the target when the animation ends or is cancelled releases
                            // the animator's hold on the view.
                            animation.setTarget(null);
                        }

                        public final void onAnimationCancel(Animator animation) {
                            animation.setTarget(null);
                        }
                    });
                    tipAnimator.setDuration(100);
                    tipAnimator.start();
                }
            } else {
                // Closes the dialog before the callback runs.
                dismiss();
                // Passes the trimmed text that validation checked.
                callback.onRename(item, nameInput.getText().toString().trim());
            }
        }
    }
    
    @Override
    protected final void onStop() {
        super.onStop();
        if (tipAnimator != null && tipAnimator.isRunning()) {
            // Removing the listeners first means onAnimationCancel is not invoked by this cancel.
            tipAnimator.removeAllListeners();
            tipAnimator.cancel();
            tipAnimator.removeAllUpdateListeners();
        }
    }
    
    @Override
    public final void afterTextChanged(Editable s) {
    	String fileName = s.toString().trim();
    	// Recomputed on every edit. For example, "Doc" typed against a sibling "doc" is invalid
    	// because both sides are lowercased.
    	invalidName = fileName.length() <= 0 || existingNames.contains(fileName.toLowerCase());
    	// characters that are not allowed in file names
    	Pattern pattern = Pattern.compile("[\\\\?/:*|<>\"]+");
		if (pattern.matcher(fileName).find()) {
			invalidName = true;
			hasSpecialChar = true;
			// Returns with hasSpecialChar still true. The reset below only happens for text free
			// of these characters.
			return;
		}
		hasSpecialChar = false;
    }
    
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        
    }
    
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    	
    }

    public interface RenameCallback {
        void onRename(FileItem item, String newName);
    }
}

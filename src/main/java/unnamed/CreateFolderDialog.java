/*
 * Collects a new folder name, checks it on each edit, and passes the resulting path to a callback.
 * The constructor lowercases the names of the given sibling items into a set. afterTextChanged
 * marks the trimmed input invalid when it is empty, matches a sibling name ignoring case, or
 * contains a forbidden character, and records which of these applies. onClick reads those flags:
 * an invalid name only updates and slides in a tip, while a valid one dismisses the dialog and
 * hands over a FileItem under the parent directory.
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

public final class CreateFolderDialog extends Dialog implements TextWatcher, View.OnClickListener {
    /**
     * Holds lowercased sibling names, so a typed "Photos" collides with an existing "photos".
     */
    private final HashSet<String> existingNames = new HashSet<>();
    private EditText nameInput;
    private FileItem parentDir;
    /**
     * Set only by afterTextChanged. It tells onClick to show the special-character tip rather than
     * the already-exists tip when the name is invalid but not empty.
     */
    private boolean hasSpecialChar = false;
    
    @Override
    public void afterTextChanged(Editable s) {
    	// Trimming means "  a  " is checked and created as "a", and input made only of spaces
    	// counts as empty.
    	String fileName = s.toString().trim();
    	// Recomputed on every edit, so the flag always describes the current text.
    	invalidName = fileName.length() <= 0 || existingNames.contains(fileName.toLowerCase());
    	// characters that are not allowed in file names
    	Pattern pattern = Pattern.compile("[\\\\?/:*|<>\"]+");
		if (pattern.matcher(fileName).find()) {
			invalidName = true;
			hasSpecialChar = true;
			// The early return leaves hasSpecialChar true. Only a later edit without such a
			// character reaches the reset below.
			return;
		}
		hasSpecialChar = false;
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	// The input starts at size 14 in onCreate and switches to 16 from the first edit onward.
    	nameInput.setTextSize(16.0F);
    }
    
    private CreateFolderCallback callback;
	private View tipLayout;
	private View tipBackground;
	TextView tipText;
	/**
	 * Kept so that onClick can tell whether a slide-in is still running, and so that onStop can
	 * cancel it.
	 */
	ObjectAnimator tipAnimator;
    /**
     * Starts true because no edit has run afterTextChanged yet. Pressing OK on the empty field
     * therefore shows the enter-a-name tip.
     */
    private boolean invalidName = true;

    public CreateFolderDialog(Context context, FileItem parentDir, ArrayList<FileItem> list, CreateFolderCallback callback) {
        super(context, R.style.dialog);
        this.parentDir = parentDir;
        for (FileItem item : list) {
            existingNames.add(item.name.toLowerCase());
        }
        this.callback = callback;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(com.explorer.file.manager.exfileexplorer.R.layout.filemanager_reaname_dialog);
        ((TextView) findViewById(R.id.tvTitle)).setText(getContext().getString(com.explorer.file.manager.exfileexplorer.R.string.filemanager_create_dir));
        nameInput = (EditText) findViewById(android.R.id.edit);
        nameInput.addTextChangedListener(this);
        nameInput.setTextSize(14.0F);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnOK).setOnClickListener(this);
        tipText = (TextView) findViewById(com.explorer.file.manager.exfileexplorer.R.id.fileExistTip);
        tipLayout = findViewById(com.explorer.file.manager.exfileexplorer.R.id.tipLayout);
		tipBackground = findViewById(com.explorer.file.manager.exfileexplorer.R.id.tipTextBackBoard);
        // The tip background has to match the tip text's size, which is only known after layout.
        // The listener removes itself after the first pass, so the size is applied once.
        tipText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public final void onGlobalLayout() {
				tipBackground.setLayoutParams(new FrameLayout.LayoutParams(tipText.getWidth(), tipText.getHeight()));
				tipText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The width is the screen width minus the horizontal dialog margin on both sides, e.g.
        // 1080 - 2 * 48 = 984 pixels.
        params.width = DisplayUtils.getScreenSize(TheApplication.appContext).x - getContext().getResources().getDimensionPixelSize(R.dimen.dialog_margin_horizontal) * 2;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    public final void onClick(View view) {
    	int viewId = view.getId();
    	if (viewId == R.id.btnCancel) {
    		dismiss();
    	} else if (viewId == R.id.btnOK) {
    		// The tip text is chosen in this order: empty input first, then a forbidden character,
    		// otherwise a duplicate name.
    		if (invalidName) {
    			String fileName = nameInput.getText().toString().trim();
                if (TextUtils.isEmpty(fileName)) {
                	tipText.setText(com.explorer.file.manager.exfileexplorer.R.string.input_the_name);
                } else {
                	if (hasSpecialChar) {
                    	tipText.setText(com.explorer.file.manager.exfileexplorer.R.string.name_include_special_character);
                    } else {
                    	tipText.setText(com.explorer.file.manager.exfileexplorer.R.string.name_already_existed);
                    }
                }
                // The text above changes on every tap, but a new animation starts only when none
                // is running.
                if (tipAnimator == null || !tipAnimator.isRunning()) {
                    tipLayout.setVisibility(View.VISIBLE);
                    int width = tipLayout.getWidth();
                    // Slides the background in from one tip-layout width to the left. The width is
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
                            // Clearing the target when the animation ends or is cancelled drops
                            // the animator's reference to the view.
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
                // Joins the trimmed input that validation checked to the parent path with "/".
                callback.onCreated(new FileItem(parentDir.path + "/" + nameInput.getText().toString().trim()));
            }
        }

    }
    
    @Override
    protected final void onStop() {
        super.onStop();
        if (tipAnimator != null && tipAnimator.isRunning()) {
            // Listeners are removed before cancel(), so onAnimationCancel is not invoked for this
            // cancellation.
            tipAnimator.removeAllListeners();
            tipAnimator.cancel();
            tipAnimator.removeAllUpdateListeners();
        }
    }
    
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    
    /**
     * Implemented by the caller to receive the FileItem built from the parent path and the
     * validated name.
     */
    public interface CreateFolderCallback {
        void onCreated(FileItem item);
    }
}

package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.belvoto.filemanager.FileExplorerActivity;

/** A page of FileExplorerActivity: told when it is shown, asked first about back. */
public abstract class BaseFragment extends Fragment {
    public FileExplorerActivity hostActivity;
    public Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be a FileExplorerActivity; any other activity throws ClassCastException
        // here.
        hostActivity = (FileExplorerActivity) context;
    }

    /** Reloads what the page shows; the base holds nothing to reload. */
    public void refresh() {
    }

    public abstract void loadStorageRoots();

    /** @return true when the page handled back; the base leaves it to the activity. */
    public boolean onBackPressed() {
        return false;
    }

    public abstract boolean allowsNavigationUp();

    public void setActive(boolean active) {
        // Goes through setUserVisibleHint, so subclasses react by overriding that.
        setUserVisibleHint(active);
    }

    public abstract void resetState();
}

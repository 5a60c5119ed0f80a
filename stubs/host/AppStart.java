// Stand-in for the device's launcher (the host's part; Robolectric is the device): starts the screen
// named by -Dstart (files, receive, send) with that start's extras, lets its looper run, prints the
// texts of the windows shown and saves a screenshot as target/screens/NAME-N.png (-Dname, default the
// start). -Dstorage names the folder that stands for internal storage (default: a temp folder with a
// few sample files), -Daccount=name@gmail.com puts a Google account on the device, -Duser names the
// user, -Dfiles=/a,/b are shared with the sending side. -Dtaps="A,B,back" runs steps one by one: tap
// the view showing a text or with an id, back, wait:5 (5 s pass), wait:TEXT (until it shows),
// type:TEXT (into the shown text field); -Dseconds keeps the run going that long in all. An activity of
// the app started for a result runs on top until it finishes and hands back its result; other starts are printed.
// -Ddialog=NAME shows that dialog or popup over the first screen, made as a caller would; its callbacks print.
import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.belvoto.filemanager.FileExplorerActivity;
import com.belvoto.transfer.ui.activity.TransferSessionActivity;
import com.belvoto.transfer.widget.SelectableImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Predicate;

import unnamed.AppDetailsDialog;
import unnamed.AppInfo;
import unnamed.AvatarPickerDialog;
import unnamed.CreateFolderDialog;
import unnamed.DirectoryChooserDialog;
import unnamed.EditNameDialog;
import unnamed.FileItem;
import unnamed.FileItemComparator;
import unnamed.ImageLoader;
import unnamed.HomeOpsPopWindow;
import unnamed.MoreMenuPopWindow;
import unnamed.OperationResultDialog;
import unnamed.OverwriteRenameDialog;
import unnamed.PastePopWindow;
import unnamed.RenameDialog;
import unnamed.SimpleListDialog;
import unnamed.TopMoreMenuPopWindow;
import unnamed.TransferHistoryPopupMenu;
import unnamed.TransferRecord;
import unnamed.UserPrefs;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 0);
        Context app = RuntimeEnvironment.getApplication();
        String start = System.getProperty("start", "files");
        String name = System.getProperty("name", start);
        File storage = System.getProperty("storage") == null ? sampleStorage() : new File(System.getProperty("storage"));
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        if (System.getProperty("account") != null) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(System.getProperty("account"), "com.google"));
        }
        if (System.getProperty("user") != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_name", System.getProperty("user")).commit();
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES);
        Intent intent;
        switch (start) {
            case "files":
                intent = new Intent(app, FileExplorerActivity.class);
                break;
            case "receive":
                intent = new Intent(app, TransferSessionActivity.class).putExtra("action", "receive");
                break;
            case "send":
                intent = new Intent(app, TransferSessionActivity.class).setType("*/*");
                ArrayList<Uri> uris = new ArrayList<>();
                for (String file : System.getProperty("files", "").split(",")) {
                    if (!file.isEmpty()) {
                        uris.add(Uri.fromFile(new File(file).getAbsoluteFile()));
                    }
                }
                if (uris.size() == 1) {
                    intent.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else if (uris.size() > 1) {
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                intent.migrateExtraStreamToClipData(app); // as Android's startActivity does
                break;
            default:
                throw new IllegalArgumentException("unknown start: " + start);
        }
        ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<>();
        screens.add(launch(intent));
        show(screens, name + "-0");
        if (System.getProperty("dialog") != null) {
            example(screens.get(0).get(), storage, System.getProperty("dialog"));
            show(screens, name + "-" + System.getProperty("dialog"));
        }
        String[] taps = System.getProperty("taps", "").split(",");
        for (int i = 0; i < taps.length && !taps[i].isEmpty(); i++) {
            Activity activity = screens.get(screens.size() - 1).get();
            System.out.println("-- " + (taps[i].contains(":") ? "" : "tap ") + taps[i]);
            if (taps[i].equals("back")) {
                // Back goes straight to the top activity even while a dialog or popup is shown
                // over it; on a device the focused top window, such as that dialog, takes the back
                // key first and is usually closed by it.
                activity.onBackPressed();
            } else if (taps[i].matches("wait:\\d+")) {
                run(1000L * Integer.parseInt(taps[i].substring(5)));
            } else if (taps[i].startsWith("type:")) {
                ((EditText) find("a text field", v -> v instanceof EditText)).setText(taps[i].substring(5));
            } else if (taps[i].startsWith("wait:")) {
                find(taps[i].substring(5));
            } else {
                tap(find(taps[i]));
            }
            show(screens, name + "-" + (i + 1));
        }
        if (System.currentTimeMillis() < end) {
            run(end - System.currentTimeMillis());
            show(screens, name + "-end");
        }
    }

    private static File sampleStorage() throws Exception {
        File root = Files.createTempDirectory("storage").toFile();
        for (String dir : new String[]{"DCIM/Camera", "Download", "Music"}) {
            new File(root, dir).mkdirs();
        }
        for (String file : new String[]{"DCIM/Camera/photo1.jpg", "Download/report.pdf", "notes.txt"}) {
            Files.write(new File(root, file).toPath(), file.getBytes());
        }
        return root;
    }

    /**
     * Makes the dialog or popup of this name as a caller would, from the storage's entries, and shows it
     * over the activity; each callback prints its name and arguments and does nothing else.
     */
    private static void example(Activity activity, File storage, String component) throws Exception {
        InvocationHandler print = (proxy, method, args) -> {
            StringBuilder line = new StringBuilder("callback " + method.getName() + "(");
            for (int i = 0; args != null && i < args.length; i++) {
                Object arg = args[i];
                line.append(i > 0 ? ", " : "").append(arg instanceof FileItem ? ((FileItem) arg).name
                        : arg instanceof AppInfo ? ((AppInfo) arg).packageName
                        : arg instanceof TransferRecord ? ((TransferRecord) arg).filePath
                        : arg instanceof View ? activity.getResources().getResourceEntryName(((View) arg).getId()) : arg);
            }
            System.out.println(line + ")");
            return null;
        };
        Object callbacks = Proxy.newProxyInstance(AppStart.class.getClassLoader(), new Class<?>[]{
                RenameDialog.RenameCallback.class, CreateFolderDialog.CreateFolderCallback.class,
                OverwriteRenameDialog.OverwriteRenameCallback.class, DirectoryChooserDialog.OnDirectoryPickedListener.class,
                EditNameDialog.EditNameListener.class, AvatarPickerDialog.AvatarSelectListener.class,
                AppDetailsDialog.AppDetailsListener.class, TopMoreMenuPopWindow.TopMenuListener.class,
                View.OnClickListener.class, PastePopWindow.PasteListener.class, HomeOpsPopWindow.HomeOpsListener.class,
                TransferHistoryPopupMenu.TransferHistoryActionListener.class}, print);
        ArrayList<FileItem> entries = new FileItem(storage).listFiles(false, null);
        Collections.sort(entries, new FileItemComparator(true));
        FileItem first = entries.stream().filter(item -> !item.isDirectory()).findFirst().orElse(null);
        View page = activity.getWindow().getDecorView();
        switch (component) {
            case "RenameDialog":
                new RenameDialog(activity, first, entries, (RenameDialog.RenameCallback) callbacks).show();
                break;
            case "CreateFolderDialog":
                new CreateFolderDialog(activity, new FileItem(storage), entries, (CreateFolderDialog.CreateFolderCallback) callbacks).show();
                break;
            case "OverwriteRenameDialog":
                new OverwriteRenameDialog(activity, first, entries, (OverwriteRenameDialog.OverwriteRenameCallback) callbacks).show();
                break;
            case "DirectoryChooserDialog":
                new DirectoryChooserDialog(activity, (DirectoryChooserDialog.OnDirectoryPickedListener) callbacks).show();
                break;
            case "OperationResultDialog":
                new OperationResultDialog(activity, entries).show();
                break;
            case "SimpleListDialog":
                new SimpleListDialog(activity, entries).withTitle().withContent(entries.size() + " files")
                        .withLeftButton((View.OnClickListener) callbacks).withRightButton((View.OnClickListener) callbacks).show();
                break;
            case "EditNameDialog":
                new EditNameDialog(activity, UserPrefs.getUserName(activity), (EditNameDialog.EditNameListener) callbacks).show();
                break;
            case "AvatarPickerDialog":
                AvatarPickerDialog avatars = new AvatarPickerDialog(activity);
                avatars.listener = (AvatarPickerDialog.AvatarSelectListener) callbacks;
                avatars.show();
                break;
            case "AppDetailsDialog":
                AppDetailsDialog details = new AppDetailsDialog(activity, (AppDetailsDialog.AppDetailsListener) callbacks);
                details.appInfo = new AppInfo();
                details.appInfo.packageName = activity.getPackageName();
                details.appInfo.appName = String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
                details.appInfo.versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                details.appInfo.path = activity.getApplicationInfo().sourceDir;
                details.show();
                break;
            case "TopMoreMenuPopWindow":
                TopMoreMenuPopWindow top = new TopMoreMenuPopWindow(activity);
                top.setListener((TopMoreMenuPopWindow.TopMenuListener) callbacks);
                top.showAtLocation(page, Gravity.TOP | Gravity.RIGHT, 0, 0);
                break;
            case "MoreMenuPopWindow":
                MoreMenuPopWindow more = new MoreMenuPopWindow(activity);
                more.setOnOperationClickListener((View.OnClickListener) callbacks);
                more.showAtAnchor(page);
                break;
            case "PastePopWindow":
                PastePopWindow paste = new PastePopWindow(activity);
                paste.setListener((PastePopWindow.PasteListener) callbacks);
                paste.showAtLocation(page, Gravity.BOTTOM, 0, 0);
                break;
            case "HomeOpsPopWindow":
                HomeOpsPopWindow ops = new HomeOpsPopWindow(activity);
                ops.listener = (HomeOpsPopWindow.HomeOpsListener) callbacks;
                ops.showAtLocation(page, Gravity.BOTTOM, 0, 0);
                break;
            case "TransferHistoryPopupMenu":
                TransferRecord record = new TransferRecord();
                record.status = 4;
                record.filePath = first.path;
                new TransferHistoryPopupMenu(activity, record, (TransferHistoryPopupMenu.TransferHistoryActionListener) callbacks).show();
                break;
            case "SelectableImageView":
                File picture = Files.walk(storage.toPath()).map(Path::toFile).sorted().filter(file -> file.isFile()
                        && String.valueOf(URLConnection.guessContentTypeFromName(file.getName())).startsWith("image/")).findFirst().get();
                SelectableImageView image = new SelectableImageView(activity);
                ImageLoader.with(activity).load(picture.getPath()).into(image);
                image.setContentDescription(picture.getName());
                image.setOnClickListener(v -> {
                    v.setSelected(!v.isSelected());
                    System.out.println("callback setSelected(" + v.isSelected() + ")");
                });
                Dialog picker = new Dialog(activity);
                picker.setContentView(image);
                picker.show();
                break;
            default:
                throw new IllegalArgumentException("unknown dialog: " + component);
        }
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
    }

    /** Lets the looper and the clock run that long (other threads and runs go on meanwhile). */
    private static void run(long millis) throws InterruptedException {
        for (long i = 0; i < millis; i += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /**
     * Runs a second, follows the activities started (the app's own, for a result, run on top;
     * a finished one hands its result back), prints the texts of every window shown and saves
     * them as target/screens/NAME.png.
     */
    private static void show(ArrayList<ActivityController<? extends Activity>> screens, String name) throws Exception {
        run(1000);
        Activity top = screens.get(screens.size() - 1).get();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(top).getNextStartedActivityForResult()) != null; ) {
            System.out.println("started: " + next.intent + " " + next.intent.getExtras());
            // Only the app's own activities started with a request code are run here; on a device
            // a plain start, or an activity of another app, would open too, but here those are
            // only printed.
            if (next.requestCode >= 0 && next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(top.getPackageName())) {
                screens.get(screens.size() - 1).pause().stop();
                screens.add(launch(next.intent));
                shadowOf(screens.get(screens.size() - 1).get()).setCallingActivity(top.getComponentName());
                top = screens.get(screens.size() - 1).get();
                run(1000);
            }
        }
        if (top.isFinishing() && screens.size() > 1) {
            screens.remove(screens.size() - 1).pause().stop().destroy();
            shadowOf(screens.get(screens.size() - 1).restart().get()).receiveResult(top.getIntent(),
                    shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
            top = screens.get(screens.size() - 1).resume().get();
            run(1000);
        }
        System.out.println("== " + top.getClass().getSimpleName() + (top.isFinishing() ? " (finished)" : ""));
        View decor = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows()) {
            find(root, v -> {
                if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                    System.out.println("  " + ((TextView) v).getText());
                }
                return false;
            });
            WindowManager.LayoutParams window = (WindowManager.LayoutParams) root.getLayoutParams();
            Rect screen = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect at = new Rect();
            // placed as the window manager places it: by its gravity and offsets, kept on the screen
            Gravity.apply(window.gravity, root.getWidth(), root.getHeight(), screen, window.x, window.y, at);
            Gravity.applyDisplay(window.gravity, screen, at);
            // animations are drawn at the time the device's renderer would set for this frame
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    /** The shown windows' views, the activity's first and the dialogs and popups above it. */
    private static ArrayList<View> windows() {
        ArrayList<View> roots = new ArrayList<>();
        for (String window : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(window);
            if (root.isShown()) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** The shown view with this text, description or id name, in the top window showing one; waits up to 2 minutes for it. */
    private static View find(String text) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(text, "id", app.getPackageName());
        return find(text, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) || id != 0 && v.getId() == id
                || text.equals(String.valueOf(v.getContentDescription())));
    }

    private static View find(String what, Predicate<View> match) throws Exception {
        for (int i = 0; i < 1200; i++) {
            ArrayList<View> roots = windows();
            for (int w = roots.size() - 1; w >= 0; w--) {
                View found = find(roots.get(w), match);
                if (found != null) {
                    return found;
                }
            }
            run(100);
        }
        throw new IllegalStateException("not shown: " + what);
    }

    private static View find(View view, Predicate<View> match) {
        if (!view.isShown()) {
            return null;
        }
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view, or the nearest one holding it that takes taps (a list's row is clicked as its item). */
    private static void tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners() || v.isClickable()) {
                // The click is run without any touch events; on a device a tap goes through the
                // view's touch handling, so a view that reacts to touches rather than clicks does
                // not see it here.
                v.performClick();
                return;
            }
        }
        view.performClick();
    }
}

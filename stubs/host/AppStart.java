// Stand-in for the device's launcher (the host's part; Robolectric is the device): starts the screen
// named by -Dstart with that start's extras, lets its looper run, prints the texts on screen and saves
// a screenshot under target/screens/. -Dstorage names the folder that stands for internal storage
// (default: a temp folder with a few sample files), -Daccount=name@gmail.com puts a Google account on
// the device, -Dtaps="A,B,back" taps the views showing those texts or with those ids (back presses back), one by one.
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvoto.filemanager.FileExplorerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String start = System.getProperty("start", "files");
        File storage = System.getProperty("storage") == null ? sampleStorage() : new File(System.getProperty("storage"));
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        if (System.getProperty("account") != null) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(System.getProperty("account"), "com.google"));
        }
        Intent intent;
        switch (start) {
            case "files":
                intent = new Intent(app, FileExplorerActivity.class);
                break;
            default:
                throw new IllegalArgumentException("unknown start: " + start);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        show(activity, start + "-0");
        String[] taps = System.getProperty("taps", "").split(",");
        for (int i = 0; i < taps.length && !taps[i].isEmpty(); i++) {
            System.out.println("-- tap " + taps[i]);
            if (taps[i].equals("back")) {
                activity.onBackPressed();
            } else {
                View view = find(activity.getWindow().getDecorView(), taps[i]);
                (view != null ? view : activity.findViewById(activity.getResources()
                        .getIdentifier(taps[i], "id", activity.getPackageName()))).performClick();
            }
            show(activity, start + "-" + (i + 1));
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

    /** Runs the looper a while, prints the shown texts and saves the screen as target/screens/NAME.png. */
    private static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

/*
 * Points Robolectric's external storage at a folder three levels below a temporary volume. It also
 * tracks the fixed absolute cores paths, which live on the real filesystem: before each test it
 * records the highest missing folder of each, and after the test it deletes those. The helpers
 * write and read UTF-8 files, build archives, grant storage permissions, reach a dialog's layout,
 * and wait for loading dialogs to close.
 */
package hack;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.alex.libs.frame.tools.ZipUtilTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A storage volume in a temporary folder, with the external storage directory three levels below
 * it, and the fixed cores paths, which are removed after each test where the test made them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StorageTest {

    /**
     * These are absolute paths outside the temporary folder, so anything a test creates there must
     * be removed by hand.
     */
    static final File CORES = new File("/data/data/com.retroarch/cores");
    static final File EXPORT = new File("/sdcard/RetroArch/export");
    static final File DOWNLOADS = new File("/sdcard/RetroArch/downloads");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File volume;
    File sdcard;
    File gameDirs;
    /**
     * Holds the topmost folders created for the fixed paths. The same folder can appear twice, and
     * deleting it twice is harmless.
     */
    private final List<File> made = new ArrayList<>();

    @Before
    public void setUpStorage () {
        volume = tmp.getRoot();
        sdcard = new File(volume, "a/b/c");
        sdcard.mkdirs();
        // Code asking the shadowed Environment for external storage gets sdcard, not the volume
        // root.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        gameDirs = new File(sdcard, "pegasus-frontend/game_dirs.txt");
        // Each fixed path is walked up to its highest missing ancestor. If /sdcard is absent,
        // EXPORT yields /sdcard. If only the last folder is absent, that folder itself is
        // recorded.
        for (File fixed : new File[]{CORES, EXPORT, DOWNLOADS}) {
            File top = fixed;
            while (!top.getParentFile().exists()) {
                top = top.getParentFile();
            }
            // A path that already exists is never recorded, so folders that were there before the
            // test are never deleted.
            if (!fixed.exists()) {
                made.add(top);
            }
        }
    }

    @After
    public void removeFixedPaths () {
        for (File file : made) {
            FileUtils.deleteFileOrDirectory(file);
        }
    }

    static void grant () {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static File write (File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read (File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** An archive whose entries hold their own names. */
    static File zip (File file, String... names) throws Exception {
        return ZipUtilTest.zipOf(file, "UTF-8", names);
    }

    static ViewGroup content (Dialog dialog) {
        // The dialog's content frame wraps its layout, so the first child is the layout root whose
        // rows the tests read.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<LoadingDialog> loadingDialogs () {
        List<LoadingDialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof LoadingDialog) {
                dialogs.add((LoadingDialog) dialog);
            }
        }
        return dialogs;
    }

    /** Runs the action, then idles the main looper until a new loading dialog has closed. */
    static LoadingDialog runAndWait (Runnable action) throws Exception {
        int before = loadingDialogs().size();
        action.run();
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<LoadingDialog> dialogs = loadingDialogs();
            if (dialogs.size() > before && !dialogs.get(dialogs.size() - 1).isShowing()) {
                return dialogs.get(dialogs.size() - 1);
            }
            Thread.sleep(10);
        }
        // fail throws, so the null return is never reached.
        fail("the loading dialog did not close");
        return null;
    }
}

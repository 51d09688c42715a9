/*
 * Runs AlexTool's storage jobs under Robolectric on the temporary volume from StorageTest: writing
 * the game-dirs file from the Roms folders, exporting the cores folder, and installing .so files
 * from the downloads folder. Jobs that show a loading dialog go through runAndWait, so their work
 * has finished before the files are checked.
 */
package hack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AlexToolTest extends StorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void configListsEveryRomsEntryAndReplacesTheOldFile () throws Exception {
        // Without these permissions the config job leaves the file alone, as the next test shows.
        grant();
        // The old content must be replaced, not appended to.
        write(gameDirs, "old");
        File fc = new File(volume, "Roms/fc");
        fc.mkdirs();
        // Files count as entries too, and a non-ASCII name must come through intact.
        File game = write(new File(volume, "Roms/游戏.zip"), "");
        // A folder whose name only starts with Roms is also scanned, but only its direct children
        // are listed: psp appears, x.iso does not.
        File psp = write(new File(volume, "Roms-v3.5/psp/x.iso"), "").getParentFile();

        AlexTool.createPegasusConfig(context);

        String text = read(gameDirs);
        // Every line ends in CRLF, the last one included.
        assertTrue(text.endsWith("\r\n"));
        Set<String> expected = new HashSet<>(Arrays.asList(fc.getAbsolutePath(), game.getAbsolutePath(), psp.getAbsolutePath()));
        // Comparing as sets ignores order, which depends on the folder listing.
        assertEquals(expected, new HashSet<>(Arrays.asList(text.split("\r\n"))));
    }

    @Test
    public void configWithoutPermissionOrRomsLeavesTheFile () throws Exception {
        // Without permission the file stays and no toast appears.
        write(gameDirs, "old");
        File roms = write(new File(volume, "Roms/fc"), "").getParentFile();
        AlexTool.createPegasusConfig(context);
        assertEquals("old", read(gameDirs));
        assertNull(ShadowToast.getLatestToast());

        grant();
        // Removing the Roms folder leaves permission but no roms, which keeps the file and shows a
        // toast.
        FileUtils.deleteFileOrDirectory(roms);
        AlexTool.createPegasusConfig(context);
        assertEquals("old", read(gameDirs));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没有找到游戏Rom"));
    }

    @Test
    public void exportCopiesTheWholeCoresFolderIntoAWipedExportFolder () throws Exception {
        write(new File(CORES, "a.so"), "A");
        write(new File(CORES, "sub/b.so"), "B");
        // The export folder is expected to be wiped first, so a file left from before must
        // disappear.
        File stale = write(new File(EXPORT, "stale.so"), "");

        runAndWait(() -> AlexTool.exportLocalCores(context));

        assertEquals("A", read(new File(EXPORT, "a.so")));
        assertEquals("B", read(new File(EXPORT, "sub/b.so")));
        assertFalse(stale.exists());
    }

    @Test
    public void installCopiesNewCoresAndEmptiesDownloadsOfSoFiles () throws Exception {
        // A core already installed is not overwritten, although its copy still leaves downloads.
        write(new File(CORES, "old.so"), "installed");
        write(new File(DOWNLOADS, "old.so"), "new");
        write(new File(DOWNLOADS, "A.SO"), "a");
        write(new File(DOWNLOADS, "b.so"), "b");
        write(new File(DOWNLOADS, "readme.txt"), "");
        List<String> listed = Arrays.asList(DOWNLOADS.list());
        // The progress label shows the zero-based listing index of whichever new core comes last,
        // over all 4 entries: for a listing of readme.txt, A.SO, old.so, b.so it reads (3/4).
        int last = Math.max(listed.indexOf("A.SO"), listed.indexOf("b.so"));

        LoadingDialog dialog = runAndWait(() -> AlexTool.installSdcardCores(context));

        // The extension matches case-insensitively, so A.SO is installed.
        assertEquals("a", read(new File(CORES, "A.SO")));
        assertEquals("b", read(new File(CORES, "b.so")));
        assertEquals("installed", read(new File(CORES, "old.so")));
        // Only non-.so files stay behind.
        assertArrayEquals(new String[]{"readme.txt"}, DOWNLOADS.list());
        TextView label = (TextView) content(dialog).getChildAt(1);
        assertEquals("正在安装核心...(" + last + "/4)", label.getText().toString());
    }

    @Test
    public void aCoreThatFailsToCopyStaysInDownloads () throws Exception {
        // The cores folder exists, so any failure comes from the copy itself.
        CORES.mkdirs();
        // A folder cannot be opened for reading as a file, so copying it fails.
        File broken = new File(DOWNLOADS, "broken.so");
        broken.mkdirs();

        runAndWait(() -> AlexTool.installSdcardCores(context));

        assertTrue(broken.exists());
    }
}

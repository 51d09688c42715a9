/*
 * Starts HostActivity under Robolectric and checks what the start-up calls do with the storage set
 * up by StorageTest. With permission, root archives named pg_*.zip are extracted into external
 * storage and deleted, the game-dirs file is written, and a toast reports the result. Without
 * permission only the menu appears. menu reads the hack dialog's rows, and the last test clicks
 * each item and checks the file its job produces.
 */
package hack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HostActivityTest extends StorageTest {

    /**
     * setup takes the activity through create, start and resume, so onCreate runs its AlexTool
     * calls.
     */
    private static void start () {
        Robolectric.buildActivity(HostActivity.class).setup();
    }

    /** The menu's rows: its title, then its items. */
    private static List<TextView> menu () {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof HackDialog && dialog.isShowing()) {
                ViewGroup container = content(dialog);
                List<TextView> rows = new ArrayList<>();
                for (int i = 0; i < container.getChildCount(); i++) {
                    rows.add((TextView) container.getChildAt(i));
                }
                return rows;
            }
        }
        throw new AssertionError("no menu shown");
    }

    private static void assertMenuShown () {
        List<String> texts = new ArrayList<>();
        for (TextView row : menu()) {
            texts.add(row.getText().toString());
        }
        // Row texts must match exactly and in this order, the title first.
        assertEquals(Arrays.asList("请选择Hack功能", "1，[天马]生成配置", "2，[天马]解压根目录zip文件",
                "2，[RetroArch]导出所有核心", "3，[RetroArch]加载本地核心"), texts);
    }

    @Test
    public void startExtractsArchivesWritesConfigAndShowsMenu () throws Exception {
        grant();
        // The prefix and extension match in any case, as PG_B.ZIP shows.
        File a = zip(new File(volume, "pg_a.zip"), "themes/a.txt");
        File b = zip(new File(volume, "PG_B.ZIP"), "b.txt");
        File fc = new File(volume, "Roms/fc");
        fc.mkdirs();

        runAndWait(HostActivityTest::start);

        // Archives are extracted into external storage, three levels below the volume, and not
        // next to the archive.
        assertEquals("themes/a.txt", read(new File(sdcard, "themes/a.txt")));
        assertEquals("b.txt", read(new File(sdcard, "b.txt")));
        // Each archive that is extracted successfully is deleted.
        assertFalse(a.exists() || b.exists());
        assertEquals("资源释放完毕！", ShadowToast.getTextOfLatestToast());
        assertEquals(fc.getAbsolutePath() + "\r\n", read(gameDirs));
        assertMenuShown();
    }

    @Test
    public void startWithoutPermissionOnlyShowsMenu () throws Exception {
        // Without permission the archive stays and neither the extracted file nor the config file
        // appears.
        File a = zip(new File(volume, "pg_a.zip"), "a.txt");
        new File(volume, "Roms/fc").mkdirs();

        start();

        assertTrue(a.exists());
        assertFalse(new File(sdcard, "a.txt").exists() || gameDirs.exists());
        assertMenuShown();
    }

    @Test
    public void brokenArchiveIsNamedAndKept () throws Exception {
        grant();
        File bad = write(new File(volume, "pg_bad.zip"), "not a zip");
        File good = zip(new File(volume, "pg_good.zip"), "good.txt");
        // The file entry "taken" cannot be written over a folder of that name.
        new File(sdcard, "taken/x").mkdirs();
        File clash = zip(new File(volume, "pg_clash.zip"), "taken");

        runAndWait(HostActivityTest::start);

        String toast = ShadowToast.getTextOfLatestToast();
        // One toast names every failed archive and omits the ones that succeeded.
        assertTrue(toast, toast.startsWith("文件解压出错！") && toast.contains("解压失败：pg_bad.zip"));
        assertTrue(toast, toast.contains("解压失败：pg_clash.zip"));
        assertFalse(toast, toast.contains("pg_good.zip"));
        // Failed archives are kept and the good one is deleted, so one failure does not stop the
        // others.
        assertTrue(bad.exists() && clash.exists());
        assertFalse(good.exists());
        assertTrue(new File(sdcard, "good.txt").exists());
    }

    @Test
    public void eachMenuItemReachesItsJob () throws Exception {
        grant();
        start();
        // Row 0 is the title, so the items start at index 1.
        List<TextView> rows = menu();

        File fc = new File(volume, "Roms/fc");
        fc.mkdirs();
        // This item runs without a loading dialog, so the file is written before the click
        // returns.
        rows.get(1).performClick();
        assertEquals(fc.getAbsolutePath() + "\r\n", read(gameDirs));

        zip(new File(volume, "pg_c.zip"), "c.txt");
        // The remaining items show a loading dialog and are waited on until it closes.
        runAndWait(rows.get(2)::performClick);
        assertTrue(new File(sdcard, "c.txt").exists());

        write(new File(CORES, "a.so"), "A");
        runAndWait(rows.get(3)::performClick);
        assertEquals("A", read(new File(EXPORT, "a.so")));

        write(new File(DOWNLOADS, "d.so"), "D");
        runAndWait(rows.get(4)::performClick);
        assertEquals("D", read(new File(CORES, "d.so")));
    }
}

/*
 * Checks ZipUtil end to end on real files in a temporary folder: a zip-then-unZip round trip, how
 * entry names are decoded by charset, skipping entries that climb out of the target, failure on a
 * file that is not an archive, and the class's main method run in its own JVM. zipOf builds
 * archives with chosen entry names and name charset, and StorageTest reuses it for its own test
 * archives.
 */
package com.alex.libs.frame.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes an archive whose entry names are encoded in the given charset (flagged as UTF-8 only for UTF-8). */
    public static File zipOf (File zip, String charset, String... names) throws Exception {
        // The archive is only complete once the stream is closed, so the try block must end before
        // the file is returned.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.setEncoding(charset);
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name as UTF-8 bytes, so the content of an extracted
                // file shows which entry it came from.
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void zipThenUnZipGivesBackTheSameFiles () throws Exception {
        File src = tmp.newFolder("src");
        // (byte) (i * 31) wraps modulo 256, and since 31 is odd every run of 256 bytes holds every
        // value: i = 9 gives 279, stored as 23. The round trip is therefore checked on all byte
        // values, not only text.
        byte[] bytes = new byte[30000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31);
        }
        Files.write(new File(src, "a.bin").toPath(), bytes);
        // The subfolder checks that nested entries are recreated as folders under the target.
        new File(src, "sub").mkdir();
        Files.write(new File(src, "sub/b.txt").toPath(), "bee".getBytes(StandardCharsets.UTF_8));

        File zip = new File(tmp.getRoot(), "out.zip");
        ZipUtil.zip(zip, src.getAbsolutePath());
        File dest = tmp.newFolder("dest");
        assertTrue(ZipUtil.unZip(zip, dest.getAbsolutePath()));

        assertArrayEquals(bytes, Files.readAllBytes(new File(dest, "a.bin").toPath()));
        assertEquals("bee", new String(Files.readAllBytes(new File(dest, "sub/b.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void entryNamesAreGbkUnlessACharsetIsGiven () throws Exception {
        // The name is stored in GBK without the UTF-8 flag, so only a GBK decode gives it back
        // unchanged.
        File zip = zipOf(new File(tmp.getRoot(), "gbk.zip"), "GBK", "中文.txt");

        File gbk = tmp.newFolder("gbk");
        assertTrue(ZipUtil.unZip(zip, gbk.getAbsolutePath()));
        assertArrayEquals(new String[]{"中文.txt"}, gbk.list());

        File utf8 = tmp.newFolder("utf8");
        // Decoding the same GBK bytes as UTF-8 still yields exactly one file, but under a
        // different name.
        assertTrue(ZipUtil.unZip(zip, utf8.getAbsolutePath(), "UTF-8"));
        assertEquals(1, utf8.list().length);
        assertFalse(new File(utf8, "中文.txt").exists());
    }

    @Test
    public void entriesOutsideTheTargetAreSkippedAndNonZipFails () throws Exception {
        // Unchecked, "../x.txt" would land in the temporary root, which is the parent of dest.
        File zip = zipOf(new File(tmp.getRoot(), "evil.zip"), "UTF-8", "../x.txt", "in/ok.txt");
        File dest = tmp.newFolder("dest");
        // Skipping the outside entry still counts as success, and the inside entry is extracted.
        assertTrue(ZipUtil.unZip(zip, dest.getAbsolutePath()));
        assertTrue(new File(dest, "in/ok.txt").isFile());
        assertFalse(new File(tmp.getRoot(), "x.txt").exists());

        File notZip = tmp.newFile("not.zip");
        Files.write(notZip.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
        // A non-archive makes unZip return false instead of throwing.
        assertFalse(ZipUtil.unZip(notZip, dest.getAbsolutePath()));
    }

    @Test
    public void mainExtractsTheFixedArchive () throws Exception {
        // A drive-letter path is relative on systems without drive letters, so it is placed under
        // the temporary root, where the child process below resolves it.
        File desktop = new File(tmp.getRoot(), "C:/Users/Administrator/Desktop");
        desktop.mkdirs();
        zipOf(new File(desktop, "test.zip"), "GBK", "dir/hello.txt");

        // The main method runs in a separate JVM with the same classpath, because its relative
        // paths resolve against the working directory, and that can only be set when a process
        // starts. Merging stderr into stdout puts all output into the failure message.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), ZipUtil.class.getName())
                .directory(tmp.getRoot()).redirectErrorStream(true).start();
        // All output is read before waiting, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());

        assertTrue(output, output.contains("执行完毕！"));
        // The archive test.zip is expected to unpack into a sibling folder named test, with the
        // entry holding its own name.
        assertEquals("dir/hello.txt", new String(Files.readAllBytes(new File(desktop, "test/dir/hello.txt").toPath()), StandardCharsets.UTF_8));
    }
}

/*
 * Packs a folder tree into a zip archive and extracts a zip archive into a folder. Packing walks
 * the tree recursively and writes one entry for each regular file, named by its path relative to
 * the starting folder. Extraction decodes entry names with a given charset, resolves each entry
 * under the target folder, and skips any entry whose canonical path falls outside it. In both
 * directions a failure prints the stack trace and returns false instead of throwing.
 */
package com.alex.libs.frame.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Fixed archive and output paths used only by main; the methods below take their own paths as
     * parameters.
     */
    private static final String targetFoldPath = "C:/Users/Administrator/Desktop/test";
    private static final String zipFilePath = "C:/Users/Administrator/Desktop/test.zip";

    /**
     * Extracts the fixed archive into the fixed folder, ignores the boolean result, and reports
     * completion on stderr.
     */
    public static void main(String[] args) {
        unZip(new File(zipFilePath), targetFoldPath);
        System.err.println("执行完毕！");
    }


    /**
     * 压缩文件夹
     *
     * @param zipFile        压缩后的文件 ，如 test.zip
     * @param targetFoldPath 被压缩成zip的文件夹 ，如 test 文件夹
     * @return false when reading the folder or writing the zip failed
     */
    public static boolean zip(File zipFile, String targetFoldPath) {
        // Closing the stream in try-with-resources also finishes the archive, and it happens even
        // when the walk throws. The root's absolute path is passed as the prefix that is cut from
        // every entry name.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip(out, targetFoldPath, new File(targetFoldPath).getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 执行压缩
     *
     * @param out            zip 输出流
     * @param targetFoldPath 当前要压缩的文件夹
     * @param fixPath        最前方固定的路径，以后需要从这条路径后开始压缩
     */
    private static void zip(ZipOutputStream out, String targetFoldPath, String fixPath) throws Exception {
        // Each subfolder recurses with the same fixPath, so entry names stay relative to the first
        // root. Only files get entries, so empty folders are not stored, and a path that is not a
        // folder writes nothing.
        File file = new File(targetFoldPath);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    try (InputStream inputStream = new FileInputStream(files[i])) {
                        //下为真正压缩的实现部分
                        // Entry names use "/" and have no leading separator, as the zip format
                        // requires.
                        String path = file.getAbsolutePath().replace(fixPath, "").replace(File.separatorChar, '/');
                        // Example: root /a/test and file /a/test/sub/x.txt give "/sub", then
                        // "/sub/x.txt", then "sub/x.txt"; a file directly in the root gives "",
                        // then "/x.txt", then "x.txt".
                        path = (path + "/" + files[i].getName()).substring(1);
                        out.putNextEntry(new ZipEntry(path));
                        int v;
                        // Copies one byte per read; the entry is closed by the next putNextEntry
                        // or by closing the stream.
                        while ((v = inputStream.read()) != -1) {
                            out.write(v);
                        }
                    }
                } else {
                    zip(out, files[i].getAbsolutePath(), fixPath);
                }
            }
        }
    }

    /**
     * 解压文件
     *
     * @param file         要解压的文件
     * @param targetFoldPath 解压到哪里去
     * @return 返回是否能成功解压
     */
    public static boolean unZip (File file, String targetFoldPath) {
        // Entry names are decoded as GBK unless a charset is passed to the three-argument form.
        return unZip(file, targetFoldPath,"GBK");
    }

    /**
     * Extracts every entry under targetFoldPath and skips any entry that resolves outside it.
     * Returns false when opening or reading the archive throws IOException. If one entry fails to
     * write, the error is logged, its partial file is deleted, extraction continues, and the
     * result is false.
     */
    public static boolean unZip (File file, String targetFoldPath, String charSet) {
        // allWritten records failures of single entries; is and fileOut live outside the loop so
        // the finally block of each entry can close them.
        boolean allWritten = true;
        InputStream is = null;
        FileOutputStream fileOut = null;
        ZipFile zipFile = null;
        try {

            zipFile = new ZipFile(file, charSet);
            // The canonical base is computed once and each entry is checked against it, so names
            // with ".." or links that leave the folder are skipped. Example: entry "../x" under
            // /sd resolves to /x, which lacks the prefix "/sd/".
            String basePath = new File(targetFoldPath).getCanonicalPath();
            Enumeration<ZipEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File realFile = new File(targetFoldPath + "/" + entry.getName());
                if (!isInsideFolder(basePath, realFile)) {
                    continue;
                }
                // A directory entry only prepares its folder, replacing a plain file of the same
                // name, and writes no data.
                if (entry.isDirectory()) {
                    if (!realFile.exists()) {
                        realFile.mkdir();
                    } else {
                        if (realFile.isFile()) {
                            realFile.delete();
                            realFile.mkdir();
                        }
                    }
                    continue;
                } else {
                    // A plain file where the parent folder should be is deleted so the folder can
                    // be made; mkdir adds only one level, and the mkdirs below creates any deeper
                    // missing ones.
                    File parentFile = realFile.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdir();
                    } else {
                        if (parentFile.isFile()) {
                            parentFile.delete();
                            parentFile.mkdir();
                        }
                    }
                }
                try {
                    is = new BufferedInputStream(zipFile.getInputStream(entry));
                    int count;
                    byte[] buffer = new byte[1024 * 10];

                    File parent = realFile.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }

                    fileOut = new FileOutputStream(realFile);
                    while ((count = is.read(buffer, 0, buffer.length)) != -1) {
                        fileOut.write(buffer, 0, count);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    allWritten = false;
                    realFile.delete();
                } finally {
                    if (fileOut != null) {
                        try {
                            fileOut.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return allWritten;
    }

    /**
     * Appending the separator keeps a sibling such as /sd2 from counting as inside /sd, while the
     * base path itself still counts as inside.
     */
    private static boolean isInsideFolder (String basePath, File file) throws IOException {
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

}

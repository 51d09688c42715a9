package hack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File helpers for AlexTool: deleting, copying and writing text files.
 */
class FileUtils {

    /**
     * Removes a file, or a folder with everything in it. A path that does not exist is no error.
     */
    static void deleteFileOrDirectory (File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteFileOrDirectory(child);
            }
        }
        file.delete();
    }

    /**
     * Copies the folder from, files and subfolders, into to, creating the folders that are missing.
     */
    static void copyDirectory (String from, String to) throws IOException {
        File toFold = new File(to);
        if (!toFold.isDirectory() && !toFold.mkdirs()) {
            throw new IOException("无法创建文件夹：" + to);
        }
        File[] files = new File(from).listFiles();
        if (files == null) {
            throw new IOException("无法读取文件夹：" + from);
        }
        for (File file : files) {
            File target = new File(toFold, file.getName());
            if (file.isDirectory()) {
                copyDirectory(file.getAbsolutePath(), target.getAbsolutePath());
            } else {
                copyFile(file, target);
            }
        }
    }

    /**
     * Copies one file byte for byte, replacing the target.
     */
    static void copyFile (File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[1024 * 10];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Writes the text as UTF-8, replacing the file and creating its missing parent folder. Errors
     * are logged, not thrown.
     */
    static void saveTextFile (String text, File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Runs file chores for an emulator setup, both at startup and from the menu dialog. These write a
 * frontend's list of game folders, extract "pg_" zip archives found at storage roots, and copy
 * core libraries between shared storage and an app-private cores folder. Slow work runs on a plain
 * background Thread that reaches a LoadingDialog only through a Handler. Each Handler is made with
 * the no-argument constructor and is bound to the calling thread's Looper, so these methods must
 * be called from a Looper thread such as the main thread. The storage-based steps return early
 * without storage permission.
 */
package hack;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.alex.libs.frame.tools.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AlexTool {

    /**
     * Message codes passed from the workers to the handlers in the two core routines; the
     * extraction handler uses 0 instead.
     */
    private static final int MSG_SHOW_LOADING = 0x01;
    private static final int MSG_UPDATE_LOADING = 0x02;
    private static final int MSG_HIDE_LOADING = 0x03;

    /**
     * Generates the config and then extracts archives. Any Exception or Error is caught and shown
     * as a toast with its message and full stack trace, tagged 1 or 2 by the catch that fired, so
     * startup never fails here.
     */
    public static void onCreate (Context context) {
        try {
            createPegasusConfig(context);
            unZipPegasusFrontendFiles(context);
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder();
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                stringBuilder.append(stackTraceElement.toString());
                stringBuilder.append("\n");
            }
            Toast.makeText(context, e.getMessage() + "\n1" + stringBuilder, Toast.LENGTH_SHORT).show();
        } catch (Error e) {
            StringBuilder stringBuilder = new StringBuilder();
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                stringBuilder.append(stackTraceElement.toString());
                stringBuilder.append("\n");
            }
            Toast.makeText(context, e.getMessage() + "\n2" + stringBuilder, Toast.LENGTH_SHORT).show();
        }
    }


    static void showHackDialog (Context context) {
        new HackDialog(context).show();
    }


    /**
     * Copies the first existing of three app-private cores folders to a shared export folder; when
     * none exists it returns before any dialog appears. Copy errors are only printed, and the
     * dialog is hidden either way.
     */
    static void exportLocalCores (Context context) {
        File installCoreFold = new File("/data/data/com.retroarch/cores");
        if (!installCoreFold.exists()) {
            installCoreFold = new File("/data/data/com.retroarch.aarch64/cores");
        }
        if (!installCoreFold.exists()) {
            installCoreFold = new File("/data/data/com.retroarch.ra32/cores");
        }
        if (!installCoreFold.exists()) {
            return;
        }

        // An unchanging copy, since the anonymous Thread can capture only effectively final locals
        // and installCoreFold is reassigned.
        File exportFold = installCoreFold;

        LoadingDialog loadingDialog = new LoadingDialog(context, "正在导出核心，请耐心等待！");
        // Built on the calling thread so the dialog calls run there; the worker only posts
        // messages and never touches the dialog.
        Handler handler = new Handler() {
            @Override
            public void handleMessage (@NonNull Message msg) {
                switch (msg.what) {
                    case MSG_SHOW_LOADING:
                        loadingDialog.show();
                        break;
                    case MSG_HIDE_LOADING:
                        loadingDialog.dismiss();
                        break;
                }
            }
        };
        new Thread() {
            @Override
            public void run () {
                handler.obtainMessage(MSG_SHOW_LOADING).sendToTarget();

                File sharedExportFold = new File("/sdcard/RetroArch/export");
                // Deleting first means the export holds only the cores present now, with no
                // leftovers from an earlier export.
                FileUtils.deleteFileOrDirectory(sharedExportFold);
                try {
                    FileUtils.copyDirectory(exportFold.getAbsolutePath(), sharedExportFold.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                handler.obtainMessage(MSG_HIDE_LOADING).sendToTarget();
            }
        }.start();
    }

    /**
     * Moves .so files from the shared downloads folder into the first existing cores folder. It
     * returns before showing anything when no cores folder exists or the downloads folder cannot
     * be listed.
     */
    static void installSdcardCores (Context context) {
        File installCoreFold = new File("/data/data/com.retroarch/cores");
        if (!installCoreFold.exists()) {
            installCoreFold = new File("/data/data/com.retroarch.aarch64/cores");
        }
        if (!installCoreFold.exists()) {
            installCoreFold = new File("/data/data/com.retroarch.ra32/cores");
        }
        if (!installCoreFold.exists()) {
            return;
        }

        File sdcardCoreFold = new File("/sdcard/RetroArch/downloads");
        // listFiles returns null when the path is not a folder or cannot be read.
        if (!sdcardCoreFold.exists() || sdcardCoreFold.listFiles() == null) {
            return;
        }

        File targetCoreFold = installCoreFold;

        LoadingDialog loadingDialog = new LoadingDialog(context, "正在加载本地核心...");
        Handler handler = new Handler() {
            @Override
            public void handleMessage (@NonNull Message msg) {
                switch (msg.what) {
                    case MSG_SHOW_LOADING:
                        loadingDialog.show();
                        break;
                    case MSG_HIDE_LOADING:
                        loadingDialog.dismiss();
                        break;
                    case MSG_UPDATE_LOADING:
                        loadingDialog.setText(msg.obj.toString());
                        break;
                }
            }
        };
        new Thread() {
            @Override
            public void run () {
                handler.obtainMessage(MSG_SHOW_LOADING).sendToTarget();

                // 先取一次列表，循环中会删除文件
                File[] files = sdcardCoreFold.listFiles();
                // Progress uses the zero-based index over all files, .so or not: with three files
                // where only the second is a core, it shows (1/3).
                int length = files.length;
                for (int i = 0; i < length; i++) {
                    File file = files[i];
                    String name = file.getName();
                    // The ROOT locale keeps the suffix check independent of the device language,
                    // so ".SO" also matches.
                    if (!name.toLowerCase(Locale.ROOT).endsWith(".so")) {
                        continue;
                    }
                    File newFile = new File(targetCoreFold, name);
                    // An existing core of the same name is never overwritten. The downloaded file
                    // is deleted when it was installed or skipped, and kept when copying failed.
                    if (!newFile.exists()) {
                        try {
                            FileUtils.copyFile(file, newFile);
                            handler.obtainMessage(MSG_UPDATE_LOADING, "正在安装核心...(" + i + "/" + length + ")").sendToTarget();
                        } catch (IOException e) {
                            // Removing the partial copy matters because existing targets are never
                            // overwritten; left in place, it would block later installs of this
                            // core.
                            e.printStackTrace();
                            newFile.delete();
                            continue;
                        }
                    }
                    file.delete();
                }

                handler.obtainMessage(MSG_HIDE_LOADING).sendToTarget();
            }
        }.start();
    }

    /**
     * Both write and read external storage must be granted; if either is denied the result is
     * false.
     */
    private static boolean hasSDCardPermission (Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            return false;
        }

        return true;
    }

    /**
     * Lists every child of the Roms and Roms-v3.5 folders at each storage volume root, one
     * absolute path per CRLF line, and saves the list to game_dirs.txt under primary external
     * storage. It runs on the calling thread; when nothing is found it shows a toast and writes
     * nothing.
     */
    static void createPegasusConfig (Context context) {
        if (!hasSDCardPermission(context)) {
            return;
        }

        File configFile = new File(Environment.getExternalStorageDirectory(), "pegasus-frontend/game_dirs.txt");

        StringBuilder gameDirs = new StringBuilder();

        File[] externalCacheDirs = context.getExternalCacheDirs();
        for (File externalCacheDir : externalCacheDirs) {
            // An unavailable volume has a null entry.
            if (externalCacheDir == null) {
                continue;
            }
            // 存储卷的根路径
            File volumeRoot = externalCacheDir
                    .getParentFile()
                    .getParentFile()
                    .getParentFile()
                    .getParentFile();

            File romsFold = new File(volumeRoot, "Roms");
            // Every child is listed, files and folders alike.
            if (romsFold.exists() && romsFold.listFiles() != null) {
                File[] files = romsFold.listFiles();
                for (File file : files) {
                    gameDirs.append(file.getAbsolutePath()).append("\r\n");
                }
            }

            romsFold = new File(volumeRoot, "Roms-v3.5");
            if (romsFold.exists() && romsFold.listFiles() != null) {
                File[] files = romsFold.listFiles();
                for (File file : files) {
                    gameDirs.append(file.getAbsolutePath()).append("\r\n");
                }
            }
        }
        // An empty list leaves any existing config as it was.
        if (gameDirs.length() > 0) {
            FileUtils.saveTextFile(gameDirs.toString(), configFile);

        } else {
            Toast.makeText(context, "没有找到游戏Rom，请确保根路径上有 Roms 或者 Roms-v3.5 文件夹", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Collects files at each readable volume root whose names start with pg_ and end with .zip in
     * any letter case, then extracts them on a worker thread. Each archive that extracted fully is
     * deleted; failed ones stay and are named in the final toast.
     */
    static void unZipPegasusFrontendFiles (Context context) {
        if (!hasSDCardPermission(context)) {
            return;
        }

        LoadingDialog loadingDialog = new LoadingDialog(context, "资源释放中，请耐心等待...");
        // Handles the single message 0, sent when all archives are done. It closes the dialog,
        // then shows a long toast listing the failures when the text is non-empty, or a success
        // toast otherwise.
        Handler handler = new Handler() {
            @Override
            public void handleMessage (@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    loadingDialog.dismiss();
                    if (msg.obj == null) {
                        Toast.makeText(context, "资源释放完毕！", Toast.LENGTH_SHORT).show();

                    } else if (msg.obj.toString().length() > 0) {
                        Toast.makeText(context, "文件解压出错！" + msg.obj.toString(), Toast.LENGTH_LONG).show();

                    } else {
                        Toast.makeText(context, "资源释放完毕！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        File sdcard = Environment.getExternalStorageDirectory();
        List<File> toBeUnZipFiles = new ArrayList<>();
        File[] externalCacheDirs = context.getExternalCacheDirs();
        for (File externalCacheDir : externalCacheDirs) {
            // An unavailable volume has a null entry.
            if (externalCacheDir == null) {
                continue;
            }
            // 存储卷的根路径
            File volumeRoot = externalCacheDir
                    .getParentFile()
                    .getParentFile()
                    .getParentFile()
                    .getParentFile();
            // Unmounted or unreadable roots are skipped, since listFiles would give null for them.
            if (!volumeRoot.exists() || !volumeRoot.canRead() || volumeRoot.listFiles() == null) {
                continue;
            }
            for (File rootFile : volumeRoot.listFiles()) {
                String lowerCase = rootFile.getName().toLowerCase(Locale.ROOT);
                if (lowerCase.startsWith("pg_") && lowerCase.endsWith(".zip")) {
                    toBeUnZipFiles.add(rootFile);
                }
            }
        }
        // With no archives found, no dialog appears and nothing runs in the background.
        if (toBeUnZipFiles.isEmpty()) {
            return;
        }

        loadingDialog.show();
        new Thread() {
            @Override
            public void run () {
                StringBuilder errorMsg = new StringBuilder();

                for (File fileToBeUnZip : toBeUnZipFiles) {
                    // Every archive extracts into the primary storage root, even one found on
                    // another volume.
                    boolean unZipResult = ZipUtil.unZip(fileToBeUnZip, sdcard.getAbsolutePath());
                    if (unZipResult) {
                        fileToBeUnZip.delete();
                    } else {
                        // Each failed archive adds one line to the message, so an empty text means
                        // that all archives succeeded.
                        errorMsg.append("\n解压失败：").append(fileToBeUnZip.getName());
                    }
                }

                handler.obtainMessage(0, errorMsg.toString()).sendToTarget();
            }
        }.start();
    }
}

package net.zalnorio.mobilocker.helper.debug;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.util.ArrayUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.device.Device;

public class LogMailingUtil {
    private static final String TAG = "LogMailingUtil";

    /**
     * Shows the toast on the caller's thread, then zips and sends on a new thread so file I/O
     * stays off the caller. If zipping fails, the error is logged and no email is offered.
     */
    public static void sendLogsToDeveloper(Context context) {
        Toast.makeText(context, R.string.gathering_logs, Toast.LENGTH_SHORT).show();

        Thread thread = new Thread(() -> {
            String logFile = Device.getCacheDir().getAbsolutePath() + "/log.zip";
            try {
                File file = new File(logFile);
                // Removes the previous archive so the new zip starts empty.
                file.delete();
                String[] logFileNames = ArrayUtils.concat(listAppDataFiles(context), Logger.getLogFilesPath());
                Zipper.packFolderAndFiles(logFileNames, logFile);
            } catch (IOException e) {
                Logger.log(TAG, e);
                return;
            }
            File file = new File(logFile);
            // The authority must match the provider declared as the package name plus ".provider",
            // or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(uri);

            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("vnd.android.cursor.dir/email");
            String[] to = {"support@logs.example"};
            // The receiving mail app needs read permission on the content URI to attach the zip.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "AppLocker app logs");
            context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_logs)));
        });
        thread.start();
    }

    /**
     * Walks up two levels from the database file to reach the app's data directory and lists its
     * top-level entries. Any path containing "/lib" or "cache" is skipped. listFiles returns null
     * if the directory cannot be read, and the loop would then throw.
     */
    private static String[] listAppDataFiles(Context context) {
        File f = context.getDatabasePath("MobiLocker");
        String dataDirPath = f.getParentFile().getParentFile().getAbsolutePath();

        File dataDir = new File(dataDirPath);
        File[] files = dataDir.listFiles();
        ArrayList<String> fileNames = new ArrayList<>();
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (path.contains("/lib") || path.contains("cache")) {
                continue;
            }
            fileNames.add(path);
        }
        String[] fileNamesArray = new String[fileNames.size()];
        fileNames.toArray(fileNamesArray);
        return fileNamesArray;
    }
}

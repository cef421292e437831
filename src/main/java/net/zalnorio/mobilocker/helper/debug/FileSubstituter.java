package net.zalnorio.mobilocker.helper.debug;

import android.os.Build;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileSubstituter {
    private static final String TAG = "FileSubstituter";

    /**
     * Copies only on API 26 and later, where java.nio.file exists; on older devices the call does
     * nothing. An existing target is overwritten, and I/O failures are logged, not thrown.
     */
    public static void copyFile(String from, String to) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Logger.log(TAG, e);
            }
        }
    }
}

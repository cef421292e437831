package net.zalnorio.mobilocker.helper.debug;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.device.Device;

import org.slf4j.LoggerFactory;

import pl.brightinventions.slf4android.FileLogHandlerConfiguration;
import pl.brightinventions.slf4android.LoggerConfiguration;

public class Logger
{
    private static final int ONE_MB_BYTES = 1024 * 1024;

    private static final Logger instance = new Logger();

    private final org.slf4j.Logger logger = LoggerFactory.getLogger("MobiLocker");

    /**
     * Runs once, when the static instance is created, and adds a file handler to the root logger.
     * The handler writes to the cache directory, with a 10 MB limit per file.
     */
    private Logger()
    {
        FileLogHandlerConfiguration fileHandlerConfig = LoggerConfiguration.fileLogHandler(LockerApplication.getInstance());

        // 10 * 1,048,576 = 10,485,760 bytes.
        int limitBytes = 10 * ONE_MB_BYTES;
        fileHandlerConfig.setLogFileSizeLimitInBytes(limitBytes);
        // %g and %u are filled in by the handler, which is why getLogFilesPath matches any name
        // ending in ".log".
        fileHandlerConfig.setFullFilePathPattern(Device.getCacheDir().getAbsolutePath() + "/locker.%g.%u.log");
        LoggerConfiguration.configuration().addHandlerToRootLogger(fileHandlerConfig);
    }

    public static void log(String tag, String message)
    {
        // Empty tags or messages are dropped silently. Nothing is written unless Constants.DEBUG
        // is true.
        if (TextUtils.isEmpty(tag) || TextUtils.isEmpty(message)) return;

        try
        {
            if (Constants.DEBUG)
            {
                String msg = tag + ": " + message;
                instance.logger.debug(msg);
            }
        }
        catch (NullPointerException e)
        {
            Log.d("MobiLocker", e.toString());
        }
    }

    public static void log(String tag, Throwable tr)
    {
        if (TextUtils.isEmpty(tag)) return;

        try
        {
            if (Constants.DEBUG)
            {
                instance.logger.debug(tag, tr);
            }
        }
        catch (NullPointerException e)
        {
            Log.d("MobiLocker", e.toString());
        }
    }

    /**
     * Returns absolute paths of all ".log" files in the cache directory. listFiles returns null if
     * the directory cannot be read, and the loop would then throw.
     */
    public static String[] getLogFilesPath() {
        File[] logFiles = Device.getCacheDir().listFiles((dir, name) -> name.endsWith(".log"));
        ArrayList<String> fileNames = new ArrayList<>();
        for (File file : logFiles) {
            fileNames.add(file.getAbsolutePath());
        }
        String[] fileNamesArray = new String[logFiles.length];
        fileNames.toArray(fileNamesArray);
        return fileNamesArray;
    }
}

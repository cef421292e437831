// A stand-in for pl.brightinventions.slf4android.FileLogHandlerConfiguration (library not served):
// a java.util.logging handler writing rotating files named by the pattern (%g generation, %u unique).
package pl.brightinventions.slf4android;

import android.content.Context;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class FileLogHandlerConfiguration extends Handler {
    private String pattern;
    private int limit = 512 * 1024;
    private FileHandler fileHandler;

    FileLogHandlerConfiguration(Context context) {
        pattern = context.getCacheDir().getAbsolutePath() + "/" + context.getPackageName() + ".%g.%u.log";
        setLevel(Level.ALL);
    }

    public void setFullFilePathPattern(String pattern) {
        this.pattern = pattern;
        close();
    }

    public void setLogFileSizeLimitInBytes(int limit) {
        this.limit = limit;
        close();
    }

    public String getCurrentFileName() {
        return pattern.replace("%g", "0").replace("%u", "0");
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) return;
        try {
            if (fileHandler == null) {
                fileHandler = new FileHandler(pattern, limit, 5, true);
                fileHandler.setFormatter(new SimpleFormatter());
                fileHandler.setLevel(Level.ALL);
            }
            fileHandler.publish(record);
            fileHandler.flush();
        } catch (IOException e) {
            reportError(e.getMessage(), e, java.util.logging.ErrorManager.OPEN_FAILURE);
        }
    }

    @Override
    public synchronized void flush() {
        if (fileHandler != null) fileHandler.flush();
    }

    @Override
    public synchronized void close() {
        if (fileHandler != null) fileHandler.close();
        fileHandler = null;
    }
}

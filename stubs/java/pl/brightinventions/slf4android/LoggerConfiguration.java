// A stand-in for pl.brightinventions.slf4android.LoggerConfiguration (library not served):
// slf4j goes to java.util.logging (slf4j-jdk14 binding); this adds handlers to its root logger.
package pl.brightinventions.slf4android;

import android.content.Context;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;

public class LoggerConfiguration {
    private static final LoggerConfiguration instance = new LoggerConfiguration();

    public static LoggerConfiguration configuration() {
        return instance;
    }

    public static FileLogHandlerConfiguration fileLogHandler(Context context) {
        return new FileLogHandlerConfiguration(context);
    }

    public LoggerConfiguration addHandlerToRootLogger(Handler handler) {
        java.util.logging.Logger root = LogManager.getLogManager().getLogger("");
        root.setLevel(Level.ALL);
        root.addHandler(handler);
        return this;
    }
}

// Part of the slf4android stand-in: slf4j loggers that write through java.util.logging.
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class JulLoggerFactory implements ILoggerFactory {
    @Override
    public Logger getLogger(String name) {
        return new JulLogger(name);
    }

    static class JulLogger extends MarkerIgnoringBase {
        private final java.util.logging.Logger jul;

        JulLogger(String name) {
            this.name = name;
            jul = java.util.logging.Logger.getLogger(name);
        }

        private void log(Level level, String msg, Throwable t) {
            if (!jul.isLoggable(level)) return;
            LogRecord record = new LogRecord(level, msg);
            record.setLoggerName(name);
            record.setThrown(t);
            jul.log(record);
        }

        private void logFormat(Level level, String format, Object... args) {
            if (!jul.isLoggable(level)) return;
            FormattingTuple ft = MessageFormatter.arrayFormat(format, args);
            log(level, ft.getMessage(), ft.getThrowable());
        }

        public boolean isTraceEnabled() { return jul.isLoggable(Level.FINEST); }
        public void trace(String msg) { log(Level.FINEST, msg, null); }
        public void trace(String format, Object arg) { logFormat(Level.FINEST, format, arg); }
        public void trace(String format, Object arg1, Object arg2) { logFormat(Level.FINEST, format, arg1, arg2); }
        public void trace(String format, Object... args) { logFormat(Level.FINEST, format, args); }
        public void trace(String msg, Throwable t) { log(Level.FINEST, msg, t); }

        public boolean isDebugEnabled() { return jul.isLoggable(Level.FINE); }
        public void debug(String msg) { log(Level.FINE, msg, null); }
        public void debug(String format, Object arg) { logFormat(Level.FINE, format, arg); }
        public void debug(String format, Object arg1, Object arg2) { logFormat(Level.FINE, format, arg1, arg2); }
        public void debug(String format, Object... args) { logFormat(Level.FINE, format, args); }
        public void debug(String msg, Throwable t) { log(Level.FINE, msg, t); }

        public boolean isInfoEnabled() { return jul.isLoggable(Level.INFO); }
        public void info(String msg) { log(Level.INFO, msg, null); }
        public void info(String format, Object arg) { logFormat(Level.INFO, format, arg); }
        public void info(String format, Object arg1, Object arg2) { logFormat(Level.INFO, format, arg1, arg2); }
        public void info(String format, Object... args) { logFormat(Level.INFO, format, args); }
        public void info(String msg, Throwable t) { log(Level.INFO, msg, t); }

        public boolean isWarnEnabled() { return jul.isLoggable(Level.WARNING); }
        public void warn(String msg) { log(Level.WARNING, msg, null); }
        public void warn(String format, Object arg) { logFormat(Level.WARNING, format, arg); }
        public void warn(String format, Object arg1, Object arg2) { logFormat(Level.WARNING, format, arg1, arg2); }
        public void warn(String format, Object... args) { logFormat(Level.WARNING, format, args); }
        public void warn(String msg, Throwable t) { log(Level.WARNING, msg, t); }

        public boolean isErrorEnabled() { return jul.isLoggable(Level.SEVERE); }
        public void error(String msg) { log(Level.SEVERE, msg, null); }
        public void error(String format, Object arg) { logFormat(Level.SEVERE, format, arg); }
        public void error(String format, Object arg1, Object arg2) { logFormat(Level.SEVERE, format, arg1, arg2); }
        public void error(String format, Object... args) { logFormat(Level.SEVERE, format, args); }
        public void error(String msg, Throwable t) { log(Level.SEVERE, msg, t); }
    }
}

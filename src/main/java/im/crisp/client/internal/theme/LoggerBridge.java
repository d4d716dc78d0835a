package im.crisp.client.internal.theme;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

/**
 * Hands the java.util.logging records of socket.io and engine.io (loggers under "io.socket") to
 * the SDK's loggers. Which records reach it is decided by the levels ChatSocket sets on those
 * loggers; {@link Crisp#log} then applies the SDK's own level.
 */
public final class LoggerBridge extends Handler {
    /**
     * Held here because java.util.logging keeps loggers only weakly: a collected logger would
     * lose the bridge.
     */
    @NonNull
    private static final java.util.logging.Logger SOCKET_IO_LOGGER = java.util.logging.Logger.getLogger("io.socket");

    @Nullable
    private static LoggerBridge installed;

    public LoggerBridge() {
        // formatMessage fills the record's {0}-style parameters into its message text.
        setFormatter(new SimpleFormatter());
    }

    /**
     * Attaches the bridge to the socket.io loggers, replacing any bridge attached before, so that
     * repeated calls do not log each record several times.
     */
    public static synchronized void install(@NonNull LoggerBridge bridge) {
        java.util.logging.Logger logger = SOCKET_IO_LOGGER;
        if (installed != null) {
            logger.removeHandler(installed);
        }
        logger.addHandler(bridge);
        // The records go to the SDK's loggers only, not also to the platform's root handler
        logger.setUseParentHandlers(false);
        installed = bridge;
    }

    @Override
    public void publish(LogRecord record) {
        // isLoggable applies this handler's own level and filter on top of the logger's level.
        if (record == null || !isLoggable(record)) {
            return;
        }
        String tag = record.getLoggerName();
        String message = getFormatter().formatMessage(record);
        // A record with a null message is logged as empty text. Its throwable, if any, follows as
        // a separate error entry under the same tag.
        Crisp.log(toLevel(record.getLevel()), tag, message != null ? message : "");
        Throwable thrown = record.getThrown();
        if (thrown != null) {
            Crisp.logError(tag, thrown);
        }
    }

    /**
     * Nothing is buffered, so there is nothing to flush or close.
     */
    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @NonNull
    private static Logger.Level toLevel(@NonNull Level level) {
        // The thresholds go by intValue: SEVERE and above give ERROR, WARNING gives WARN, INFO
        // gives INFO, and CONFIG, FINE, FINER and FINEST all give DEBUG.
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return Logger.Level.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Logger.Level.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Logger.Level.INFO;
        } else {
            return Logger.Level.DEBUG;
        }
    }
}

package im.crisp.client.external;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the SDK's log lines. Add one with {@link Crisp#addLogger(Logger)}; the first one added
 * replaces the default logger, which writes to Logcat.
 */
public interface Logger {

    /**
     * Logs a message that passed the level set with {@link Crisp#setLogLevel(Level)}.
     *
     * @param level   The level of the message.
     * @param tag     The tag of the message.
     * @param message The message.
     */
    void log(@NonNull Level level, @Nullable String tag, @NonNull String message);

    /**
     * Logs a throwable.
     *
     * @param tag       The tag of the throwable.
     * @param throwable The throwable.
     */
    void log(@Nullable String tag, @NonNull Throwable throwable);

    /**
     * Log levels, from the most verbose to the least.
     */
    enum Level {
        /**
         * The declaration order is the verbosity order. isAtLeast compares ordinals, so inserting
         * or moving a constant changes what each level lets through.
         */
        DEBUG(java.util.logging.Level.FINE),
        INFO(java.util.logging.Level.INFO),
        WARN(java.util.logging.Level.WARNING),
        ERROR(java.util.logging.Level.SEVERE);

        @NonNull
        private final java.util.logging.Level javaLevel;

        Level(@NonNull java.util.logging.Level javaLevel) {
            this.javaLevel = javaLevel;
        }

        /**
         * Tells whether a message of the given level is logged when this level is set. For
         * example, WARN admits WARN and ERROR, while only DEBUG admits DEBUG.
         *
         * @param level The level of a message.
         * @return TRUE if this level is the given one or more verbose, FALSE otherwise.
         */
        public boolean isAtLeast(@NonNull Level level) {
            // This is the ordinal difference. For example, WARN (2) against ERROR (3) gives -1, so
            // WARN admits ERROR; ERROR against WARN gives 1 and rejects it.
            return compareTo(level) <= 0;
        }

        /**
         * Gets the matching java.util.logging level.
         *
         * @return The java.util.logging level matching this level.
         */
        @NonNull
        public java.util.logging.Level toJavaLevel() {
            return javaLevel;
        }
    }
}

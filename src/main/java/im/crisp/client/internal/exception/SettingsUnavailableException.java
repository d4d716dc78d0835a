/*
 * Base of the settings errors; each subclass shown overrides getLocalizedMessage to swap "(Generic
 * Error)" for its own prefix. Because it extends Throwable rather than Exception, a catch of
 * Exception does not catch it.
 */
package im.crisp.client.internal.exception;

import androidx.annotation.NonNull;

public class SettingsUnavailableException extends Throwable {
    public static final String NO_SESSION = "no_session";
    public static final String SOCKET_DISABLED = "Socket disabled";
    public static final String SETTINGS_NOT_SAVED = "Settings not saved";

    public SettingsUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public SettingsUnavailableException(String message) {
        super(message);
    }

    /**
     * Throwable sets the message to cause.toString(), or null for a null cause, shown as "(Generic
     * Error) null".
     */
    public SettingsUnavailableException(Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Generic Error) " + getMessage();
    }
}

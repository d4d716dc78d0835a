/*
 * Settings error shown with a "(Server Error)" prefix, built from a message such as
 * INVALID_SESSION or DECODING_IMAGE, a cause, or an integer status code.
 */
package im.crisp.client.internal.exception;

import androidx.annotation.NonNull;

public final class ServerException extends SettingsUnavailableException {
    public static final String INVALID_SESSION = "invalid_session";
    public static final String DECODING_IMAGE = "decoding_image";

    public ServerException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServerException(String message) {
        super(message);
    }

    /**
     * A status of 500 gives the message "500".
     */
    public ServerException(int statusCode) {
        super(String.valueOf(statusCode));
    }

    public ServerException(Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Server Error) " + getMessage();
    }
}

/*
 * Settings error for a rejected email address, built from a message, a cause or an integer status
 * code, and shown with a "(Server Error)" prefix.
 */
package im.crisp.client.internal.exception;

import androidx.annotation.NonNull;

public final class InvalidEmailException extends SettingsUnavailableException {
    public static final String INVALID_EMAIL_FORMAT = "email:invalid_format";

    public InvalidEmailException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidEmailException(String message) {
        super(message);
    }

    /**
     * The code becomes the message text, so 422 reads as "(Server Error) 422".
     */
    public InvalidEmailException(int statusCode) {
        super(String.valueOf(statusCode));
    }

    public InvalidEmailException(Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Server Error) " + getMessage();
    }
}

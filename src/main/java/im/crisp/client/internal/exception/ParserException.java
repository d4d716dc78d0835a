/*
 * Settings error whose localized message prefixes "(Parser Error)", for example "(Parser Error)
 * Empty response" when built with EMPTY_RESPONSE as its message.
 */
package im.crisp.client.internal.exception;

import androidx.annotation.NonNull;

public final class ParserException extends SettingsUnavailableException {
    public static final String EMPTY_RESPONSE = "Empty response";

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParserException(String message) {
        super(message);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Parser Error) " + getMessage();
    }
}

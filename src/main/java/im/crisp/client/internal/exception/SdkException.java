/*
 * Settings error carrying one of two ready-made messages, an invalid website ID or a missing
 * configure call, or any other message or cause.
 */
package im.crisp.client.internal.exception;

import androidx.annotation.NonNull;

public final class SdkException extends SettingsUnavailableException {
    public static final String INVALID_WEBSITE_ID = "Invalid WebsiteID";
    public static final String CONFIGURATION_REQUIRED = "Crisp ChatBox SDK has not been configured yet. Please make sure to call Crisp.configure(Context ctx, String websiteID) first!";

    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }

    public SdkException(String message) {
        super(message);
    }

    public SdkException(Throwable cause) {
        super(cause);
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        // Prefixes "(SDK Error) ", for example "(SDK Error) Invalid WebsiteID".
        return "(SDK Error) " + getMessage();
    }
}

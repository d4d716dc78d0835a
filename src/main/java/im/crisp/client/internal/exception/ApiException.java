/*
 * Start-of-chat error that holds a non-null Runnable supplied by the thrower, which whoever
 * catches it can fetch through getCallback.
 */
package im.crisp.client.internal.exception;

import androidx.annotation.NonNull;

public final class ApiException extends SettingsUnavailableException {
    private static final String DEFAULT_MESSAGE = "Error starting chat";
    @NonNull
    private final Runnable callback;

    public ApiException(Throwable cause, @NonNull Runnable callback) {
        super(DEFAULT_MESSAGE, cause);
        this.callback = callback;
    }

    public ApiException(@NonNull Runnable callback) {
        super(DEFAULT_MESSAGE);
        this.callback = callback;
    }

    @NonNull
    @Override
    public String getLocalizedMessage() {
        // Always gives "(Initialization Error) Error starting chat", as both constructors pass the
        // same default message.
        return "(Initialization Error) " + getMessage();
    }

    @NonNull
    public final Runnable getCallback() {
        return callback;
    }
}

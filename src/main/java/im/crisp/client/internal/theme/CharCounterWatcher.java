package im.crisp.client.internal.theme;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

/**
 * Counts the characters of the compose text and, while the limit is enabled, enables the send
 * button only when the text is within {@link #MAX_LENGTH} characters.
 */
public final class CharCounterWatcher implements TextWatcher {

    /**
     * The most characters one message may have while the limit is enabled.
     */
    static final int MAX_LENGTH = 10000;

    @NonNull
    private final MaterialButton sendButton;
    private boolean limitEnabled;
    private int length;
    /**
     * Whether the send button is disabled by this watcher; the watcher only enables a button it
     * disabled itself, so a button disabled with the whole input stays disabled.
     */
    private boolean disabledByLimit;

    public CharCounterWatcher(@NonNull MaterialButton sendButton, boolean limitEnabled) {
        this.sendButton = sendButton;
        this.limitEnabled = limitEnabled;
    }

    /**
     * Turns the limit on or off and applies it at once to the last counted text.
     */
    public void setLimitEnabled(boolean limitEnabled) {
        this.limitEnabled = limitEnabled;
        updateSendButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No-op
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // No-op
    }

    @Override
    public void afterTextChanged(Editable s) {
        length = s.length();
        updateSendButton();
    }

    private void updateSendButton() {
        final boolean withinLimit = !limitEnabled || length <= MAX_LENGTH;
        if (!withinLimit) {
            disabledByLimit = true;
            sendButton.setEnabled(false);
        } else if (disabledByLimit) {
            disabledByLimit = false;
            sendButton.setEnabled(true);
        }
    }
}

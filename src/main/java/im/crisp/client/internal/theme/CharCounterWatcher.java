package im.crisp.client.internal.theme;

import android.text.Editable;
import android.text.TextWatcher;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

/**
 * Counts the characters of the compose text and enables the send button only when the input is
 * enabled and the text is not empty and, while the limit is enabled, within {@link #MAX_LENGTH}
 * characters.
 */
public final class CharCounterWatcher implements TextWatcher {

    /**
     * The most characters one message may have while the limit is enabled.
     */
    static final int MAX_LENGTH = 10000;

    @NonNull
    private final MaterialButton sendButton;
    private boolean limitEnabled;
    /**
     * Length of the last text seen by afterTextChanged. It is 0 until the first change, so the
     * button starts disabled.
     */
    private int length;
    /**
     * Whether the whole input is enabled; a button disabled with the whole input stays disabled.
     */
    private boolean inputEnabled = true;

    public CharCounterWatcher(@NonNull MaterialButton sendButton, boolean limitEnabled) {
        this.sendButton = sendButton;
        this.limitEnabled = limitEnabled;
        // Applies the starting state at once; with no text counted yet, the button is disabled.
        updateSendButton();
    }

    /**
     * Enables or disables the whole input; the send button is enabled only with text to send.
     */
    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
        updateSendButton();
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
        // Counted in UTF-16 chars, so one emoji may count as two.
        length = s.length();
        updateSendButton();
    }

    private void updateSendButton() {
        // With the limit on, 10000 chars pass and 10001 disable the button. With it off, any
        // non-empty text passes.
        final boolean withinLimit = !limitEnabled || length <= MAX_LENGTH;
        sendButton.setEnabled(inputEnabled && length > 0 && withinLimit);
    }
}

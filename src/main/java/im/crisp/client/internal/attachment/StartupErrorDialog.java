package im.crisp.client.internal.attachment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.util.ButtonTints;

/**
 * Dialog shown on startup errors with options to retry or cancel.
 */
public final class StartupErrorDialog extends DialogFragment {

    /**
     * Callback to handle actions of the error dialog.
     */
    public interface StartupErrorCallback {
        /**
         * Called when the user chooses to retry.
         */
        void onRetry();

        /**
         * Called when the user cancels the dialog.
         */
        void onCancel();
    }

    /**
     * Held only in memory, not in arguments. When the system recreates this dialog through the
     * public no-arg constructor, it is null and the buttons just dismiss.
     */
    private final StartupErrorCallback listener;

    /**
     * Public no-arg constructor that the fragment framework needs to recreate the dialog. It
     * leaves the listener null.
     */
    public StartupErrorDialog() {
        this(null);
    }

    private StartupErrorDialog(StartupErrorCallback listener) {
        super();
        this.listener = listener;
    }

    @NonNull
    public static StartupErrorDialog newInstance(@NonNull StartupErrorCallback listener) {
        return new StartupErrorDialog(listener);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog dialog = (
            new AlertDialog.Builder(requireContext())
                .setTitle(R.string.crisp_sdk_chat_chat_startup_error_title)
                .setMessage(R.string.crisp_sdk_chat_chat_startup_error_message)
                .setPositiveButton(
                    R.string.crisp_sdk_chat_chat_startup_error_retry,
                    (dialogInterface, which) -> {
                    // Each handler null-checks the listener, because it is absent after recreation.
                    if (listener != null) {
                        listener.onRetry();
                    }
                    dismiss();
                })
                .setNegativeButton(
                    R.string.crisp_sdk_chat_chat_startup_error_cancel,
                    (dialogInterface, which) -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                    dismiss();
                })
                .setOnCancelListener(dialogInterface -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                    dismiss();
                })
                .create()
        );
        // Buttons exist only once the dialog is shown, so the tint is applied here. The casts
        // assume the theme inflates MaterialButton.
        dialog.setOnShowListener(dialogInterface -> {
            int colorAccent = ChatTheme.ThemeColor.getThemeColor().getRegular(requireContext());
            MaterialButton button = (MaterialButton) dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            button.setTextColor(colorAccent);
            ButtonTints.applyTint(button, colorAccent);
            MaterialButton negativeButton = (MaterialButton) dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor(colorAccent);
            ButtonTints.applyTint(negativeButton, colorAccent);
        });
        return dialog;
    }

    /**
     * The fragment's own cancel hook also reports onCancel. When the dialog's own cancel listener
     * fires as well, the callback can run twice for one cancel.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if (listener != null) {
            listener.onCancel();
        }
    }

}

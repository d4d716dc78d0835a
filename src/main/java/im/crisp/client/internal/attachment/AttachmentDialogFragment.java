/*
 * Shows a bottom sheet with camera, photo and file buttons and reports the user's choice to the
 * parent fragment manager as a fragment result. Each button publishes its result code under
 * ATTACHMENT_REQUEST_CODE with the code stored at RESULT_EXTRA, then closes the sheet. Cancelling
 * publishes RESULT_CANCEL instead. The sheet is forced fully expanded when shown. The parent must
 * listen for that request key to read the choice.
 */
package im.crisp.client.internal.attachment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public final class AttachmentDialogFragment extends BottomSheetDialogFragment {

    public static final String ATTACHMENT_REQUEST_CODE =
            "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.ATTACHMENT_REQUEST_CODE";

    public static final String RESULT_EXTRA =
            "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.RESULT_EXTRA";

    /**
     * Result codes are zero or negative, and 0 means the sheet closed without any choice.
     */
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_CAMERA = -1;
    public static final int RESULT_PHOTO = -2;
    public static final int RESULT_FILE = -3;

    public static AttachmentDialogFragment newInstance() {
        return new AttachmentDialogFragment();
    }

    /**
     * A fresh bundle is built per call, and the parent manager hands it to whichever listener is
     * registered for ATTACHMENT_REQUEST_CODE.
     */
    private void sendResult(int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESULT_EXTRA, resultCode);
        getParentFragmentManager().setFragmentResult(ATTACHMENT_REQUEST_CODE, bundle);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment builds a BottomSheetDialog.
        BottomSheetDialog dialog =
                (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // Open the sheet fully expanded as soon as it is shown
        dialog.setOnShowListener(
                sheetDialog -> {
                    BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) sheetDialog;
                    // The design_bottom_sheet id comes from the Material library, which is why its
                    // R is imported rather than the SDK's own R.
                    FrameLayout sheet =
                            bottomSheetDialog.findViewById(
                                    R.id.design_bottom_sheet);

                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                });
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(im.crisp.client.R.layout.crisp_sdk_fragment_dialog_attachment, container, false);

        View cameraButton = root.findViewById(im.crisp.client.R.id.crisp_sdk_button_attachment_camera);
        cameraButton.setOnClickListener(
                view -> {
                    sendResult(RESULT_CAMERA);
                    // The result goes out before dismissing, and dismiss() does not call onCancel,
                    // so a button click yields a single result and never a cancel.
                    dismiss();
                });

        View photoButton = root.findViewById(im.crisp.client.R.id.crisp_sdk_button_attachment_photo);
        photoButton.setOnClickListener(
                view -> {
                    sendResult(RESULT_PHOTO);
                    dismiss();
                });

        View fileButton = root.findViewById(im.crisp.client.R.id.crisp_sdk_button_attachment_file);
        fileButton.setOnClickListener(
                view -> {
                    sendResult(RESULT_FILE);
                    dismiss();
                });
        return root;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // A back press or a tap outside the sheet ends up here, so the parent still receives a
        // result.
        super.onCancel(dialog);
        sendResult(RESULT_CANCEL);
    }
}

/*
 * Shows a non-cancelable, untitled dialog holding a circular progress indicator tinted with the
 * theme's regular color.
 */
package im.crisp.client.internal.attachment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.ColorInt;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import im.crisp.client.R;
import im.crisp.client.internal.theme.ChatTheme;

public final class LoadingDialog extends DialogFragment {

  public static LoadingDialog newInstance() {
    return new LoadingDialog();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

    final View view = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_loading, container, false);

    CircularProgressIndicator progressIndicator = view.findViewById(R.id.crisp_sdk_progressBar);
    @ColorInt int progressColor = ChatTheme.ThemeColor.getThemeColor().getRegular(requireContext());
    progressIndicator.setIndicatorColor(progressColor);
    // Back presses and outside taps cannot dismiss it; it closes only when code dismisses it.
    setCancelable(false);

    return view;
  }

}

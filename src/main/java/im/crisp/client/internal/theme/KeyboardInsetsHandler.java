/*
 * Lays a host view out around the system bars, display cutout and soft keyboard, and slides it
 * while the keyboard opens or closes. onPrepare flags an IME animation. The insets pass that
 * follows then builds a shifted layout and records the shift in imeTranslation. onProgress
 * translates the view toward that shift by the animation fraction. onEnd clears the flag and
 * replays the saved insets, so the resting layout takes over with zero translation. onProgress and
 * onEnd act on the view and insets stored by onApplyWindowInsets, so the handler must also receive
 * that view's insets.
 */
package im.crisp.client.internal.theme;

import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import im.crisp.client.R;
import im.crisp.client.internal.util.ResourceUtils;

import java.util.List;

/**
 * Lays the view out around the system bars, the display cutout and the soft keyboard, and
 * translates it while the keyboard is being shown or hidden.
 */
public final class KeyboardInsetsHandler extends WindowInsetsAnimationCompat.Callback
    implements OnApplyWindowInsetsListener {

  // The IME inset type
  private static final int imeType = WindowInsetsCompat.Type.ime();
  // The system bars and display cutout inset types
  private static final int insetsTypeMask =
      WindowInsetsCompat.Type.systemBars() + WindowInsetsCompat.Type.displayCutout();
  /**
   * Ten dp in pixels, computed from the first window's context and shared by every instance; the
   * zero check stops it being recomputed.
   */
  private static int offsetPx;

  /**
   * Set on each insets pass; onProgress uses it without a null check, so an insets pass must come
   * before any IME animation.
   */
  private View hostView;
  /**
   * True from onPrepare of an IME animation until its onEnd, and selects the shifted layout over
   * the resting one.
   */
  private boolean imeAnimating;
  /**
   * Translation reached at the end of the running IME animation: negative offset-plus-header when
   * opening, positive when closing, zero at rest.
   */
  private int imeTranslation;
  /**
   * Replayed in onEnd to rebuild the resting layout.
   */
  private WindowInsetsCompat lastInsets;

  public KeyboardInsetsHandler(@NonNull Window window) {
    // DISPATCH_MODE_STOP keeps the animation callbacks from reaching the view's children.
    super(DISPATCH_MODE_STOP);

    // Lets the window draw behind the system bars, so their sizes arrive here as insets.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    if (offsetPx == 0) offsetPx = ResourceUtils.dpToPx(window.getContext(), 10);
  }

  @Nullable
  private static WindowInsetsAnimationCompat findImeAnimation(
      @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
    WindowInsetsAnimationCompat imeAnimation = null;

    for (WindowInsetsAnimationCompat animation : runningAnimations) {
      // Returns the first animation whose type mask contains the IME bit, or null when none does.
      if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
        imeAnimation = animation;
        break;
      }
    }

    return imeAnimation;
  }

  @NonNull
  @Override
  public WindowInsetsCompat onApplyWindowInsets(
      @NonNull View view, @NonNull WindowInsetsCompat insets) {
    hostView = view;

    View bottomSheet = view.findViewById(R.id.crisp_sdk_bottomsheet);
    View header = view.findViewById(R.id.crisp_sdk_fragment_header_placeholder);

    // An unmeasured header counts as zero height.
    final int headerHeight = header.getMeasuredHeight();

    lastInsets = insets;

    Insets systemInsets = insets.getInsets(insetsTypeMask);
    Insets keyboardInsets = insets.getInsets(imeType);

    boolean keyboardVisible = insets.isVisible(imeType);
    // Example: top inset 24, offset 10, header 56, keyboard 300, bottom bar 48 give paddingTop 34,
    // marginTop -32, paddingBottom 300, offsetWithHeader 66, fullyHideHeader false.
    int paddingTop = systemInsets.top + offsetPx;
    int marginTop = systemInsets.top - headerHeight;
    int paddingBottom = Math.max(keyboardInsets.bottom, systemInsets.bottom);
    int offsetWithHeader = offsetPx + headerHeight;
    boolean fullyHideHeader = offsetWithHeader > paddingBottom;

    // The cast requires the view's parent to be a FrameLayout.
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

    if (keyboardVisible) {
      if (!imeAnimating) {
        layoutParams.topMargin = marginTop;
        layoutParams.bottomMargin = 0;

        bottomSheet.setPadding(0, 0, 0, paddingBottom);
      } else {
        // Opening: start from the closed top margin 34; translating by -66 ends at the resting
        // open margin (34 - 66 = -32).
        imeTranslation = -offsetWithHeader;
        layoutParams.topMargin = paddingTop;
        // When the keyboard is shorter than offset plus header, the shift goes into the bottom
        // margin, not the sheet padding.
        layoutParams.bottomMargin = fullyHideHeader ? imeTranslation : 0;

        bottomSheet.setPadding(0, 0, 0, paddingBottom + (fullyHideHeader ? 0 : imeTranslation));
      }
    } else {
      layoutParams.bottomMargin = 0;

      if (!imeAnimating) {
        layoutParams.topMargin = paddingTop;
        bottomSheet.setPadding(0, 0, 0, paddingBottom);
      } else {
        // Closing: start from the open margin -32; translating by +66 ends at the resting closed
        // margin 34.
        imeTranslation = offsetWithHeader;
        layoutParams.topMargin = marginTop;
        bottomSheet.setPadding(0, 0, 0, imeTranslation + paddingBottom);
      }
    }

    // Side insets become padding; top and bottom are handled by margins and the sheet padding.
    view.setPadding(systemInsets.left, 0, systemInsets.right, 0);

    view.setLayoutParams(layoutParams);

    return insets;
  }

  @Override
  public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
    // Sets the flag before the next onApplyWindowInsets, which then builds the shifted layout.
    imeAnimating = findImeAnimation(List.of(animation)) != null;
  }

  @NonNull
  @Override
  public WindowInsetsCompat onProgress(
      @NonNull WindowInsetsCompat insets,
      @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
    if (imeAnimating) {
      WindowInsetsAnimationCompat imeAnimation = findImeAnimation(runningAnimations);

      if (imeAnimation != null) {
        // Example: halfway through opening, 0.5 times -66 gives -33.
        hostView.setTranslationY(imeTranslation * imeAnimation.getInterpolatedFraction());
      }
    }
    return insets;
  }

  @Override
  public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
    if (imeAnimating) {
      imeAnimating = false;
      imeTranslation = 0;

      if (hostView != null && lastInsets != null) {
        // With the flag cleared, replaying the saved insets applies the resting layout before the
        // translation drops to zero.
        ViewCompat.dispatchApplyWindowInsets(hostView, lastInsets);
        hostView.setTranslationY(imeTranslation);
      }
    }
  }
}

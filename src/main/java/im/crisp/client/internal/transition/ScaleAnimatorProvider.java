/*
 * Builds the scale part of a visibility transition, stretching a view horizontally from nothing to
 * its current width or back. The scale is relative to the view's own scale, anchored at its
 * trailing edge, and restored when the animation ends.
 */
package im.crisp.client.internal.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.google.android.material.transition.VisibilityAnimatorProvider;

import im.crisp.client.internal.util.ResourceUtils;

final class ScaleAnimatorProvider implements VisibilityAnimatorProvider {

  @NonNull
  @Override
  public Animator createAppear(@NonNull ViewGroup sceneRoot, @NonNull View view) {
    return createScaleAnimator(view, 0, 1);
  }

  @NonNull
  @Override
  public Animator createDisappear(@NonNull ViewGroup sceneRoot, @NonNull View view) {
    return createScaleAnimator(view, 1, 0);
  }

  private static Animator createScaleAnimator(final View view, float scaleFrom, float scaleTo) {
    // The pivot is the right edge in left-to-right layouts and the left edge in right-to-left
    // ones, so the view grows from that side.
    float pivotX = ResourceUtils.isRtl(view.getContext()) ? 0 : view.getWidth();
    view.setPivotX(pivotX);
    final float scale = view.getScaleX();

    ObjectAnimator objectAnimator = ObjectAnimator
      .ofPropertyValuesHolder(view,
        PropertyValuesHolder.ofFloat(View.SCALE_X, scale * scaleFrom, scale * scaleTo));
    objectAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // Resets scaleX afterwards so a view that disappeared is not left at zero width when shown
        // again.
        view.setScaleX(scale);
      }
    });
    return objectAnimator;
  }
}

/*
 * Animates a view appearing or disappearing by combining a fade with a horizontal scale. For each
 * change it asks the fade and scale providers for animators, takes the transition's duration and
 * easing from theme attributes, and plays everything at once inside one set. A filler animator as
 * long as the longest child keeps the set from ending early.
 */
package im.crisp.client.internal.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.transition.TransitionValues;
import androidx.transition.Visibility;

import com.google.android.material.R;
import com.google.android.material.motion.MotionUtils;
import com.google.android.material.transition.FadeProvider;
import com.google.android.material.transition.VisibilityAnimatorProvider;

import java.util.ArrayList;
import java.util.List;

public final class FadeScaleVisibility extends Visibility {

  private final FadeProvider fadeProvider;
  private final ScaleAnimatorProvider scaleProvider;

  public FadeScaleVisibility() {
    this.fadeProvider = new FadeProvider();
    // The incoming fade is set to end at the 0.3 fraction of the animation, so an appearing view
    // becomes opaque early while the scale continues.
    this.fadeProvider.setIncomingEndThreshold(0.3f);
    this.scaleProvider = new ScaleAnimatorProvider();
  }

  @Override
  public Animator onAppear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
    return createAnimator(sceneRoot, view, true);
  }

  @Override
  public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues) {
    return createAnimator(sceneRoot, view, false);
  }

  private Animator createAnimator(@NonNull ViewGroup sceneRoot, @NonNull View view, boolean appear) {
    AnimatorSet animatorSet = new AnimatorSet();

    List<Animator> animators = new ArrayList<>();
    addProviderAnimator(animators, fadeProvider, sceneRoot, view, appear);
    addProviderAnimator(animators, scaleProvider, sceneRoot, view, appear);

    applyMotionSpec(sceneRoot.getContext(), appear);
    playAnimatorsTogether(animatorSet, animators);

    return animatorSet;
  }

  private void applyMotionSpec(@NonNull Context context, boolean appear) {
    // Appearing uses a medium duration with decelerating easing, disappearing a short one with
    // accelerating easing; 400 ms and linear easing are the fallbacks when the theme lacks the
    // attributes.
    setDuration(MotionUtils.resolveThemeDuration(context, getDurationAttr(appear), 400));
    setInterpolator(
      MotionUtils.resolveThemeInterpolator(
        context, getInterpolatorAttr(appear), new LinearInterpolator()));
  }

  @AttrRes
  private int getDurationAttr(boolean appear) {
    return appear ? R.attr.motionDurationMedium4 : R.attr.motionDurationShort3;
  }

  @AttrRes
  private int getInterpolatorAttr(boolean appear) {
    return appear
      ? R.attr.motionEasingEmphasizedDecelerateInterpolator
      : R.attr.motionEasingEmphasizedAccelerateInterpolator;
  }

  private static void addProviderAnimator(
    @NonNull List<Animator> animators,
    @NonNull VisibilityAnimatorProvider provider,
    @NonNull ViewGroup sceneRoot,
    @NonNull View view,
    boolean appear) {
    @Nullable
    Animator animator = appear
      ? provider.createAppear(sceneRoot, view)
      : provider.createDisappear(sceneRoot, view);
    // A provider may return no animator for a view; only real ones are added.
    if (animator != null) {
      animators.add(animator);
    }
  }

  private static void playAnimatorsTogether(
    @NonNull AnimatorSet animatorSet, @NonNull List<Animator> animators) {
    // Adds an empty animator lasting as long as the longest of the animations.
    long totalDuration = 0;
    for (int i = 0, count = animators.size(); i < count; i++) {
      Animator animator = animators.get(i);
      // Example: children with delay 0 and duration 300 and with delay 100 and duration 250 give a
      // total of 350 ms.
      totalDuration =
        Math.max(totalDuration, animator.getStartDelay() + animator.getDuration());
    }
    ValueAnimator fillerAnimator = ValueAnimator.ofInt(0, 0);
    fillerAnimator.setDuration(totalDuration);

    // Put first in the list; playTogether starts all of them at the same moment.
    animators.add(0, fillerAnimator);
    animatorSet.playTogether(animators);
  }
}

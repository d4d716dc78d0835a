/*
 * Shows the typing indicator as three dots in a themed card, bouncing in a staggered loop. The
 * constructor computes shared pixel offsets once, themes the dots and builds the animators. The
 * owner must call startAnimation and stopAnimation. The overrides keep the avatar slot invisible,
 * hide the nickname and fix the item's margins.
 */
package im.crisp.client.internal.messages;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.ResourceUtils;

final class TypingViewHolder extends MessageViewHolder {
    /**
     * Static and shared by every holder: computed from the first holder's context, with zero
     * meaning not yet computed.
     */
    private static int bounceHeight;
    private static int bounceMargin;
    private final View dot1;
    private final View dot2;
    private final View dot3;
    private ObjectAnimator firstAnimator;
    private ObjectAnimator secondAnimator;
    private ObjectAnimator thirdAnimator;

    TypingViewHolder(@NonNull View itemView) {
        super(itemView);
        if (bounceHeight == 0 || bounceMargin == 0) {
            final Context context = itemView.getContext();
            bounceHeight = ResourceUtils.dpToPx(context, -5);
            bounceMargin = ResourceUtils.dpToPx(context, -11);
        }
        dot1 = itemView.findViewById(R.id.crisp_sdk_compose_dot_1);
        dot2 = itemView.findViewById(R.id.crisp_sdk_compose_dot_2);
        dot3 = itemView.findViewById(R.id.crisp_sdk_compose_dot_3);
        bindStatusTexts(itemView.getContext());
        createAnimators();
    }

    private void createAnimators() {
        // Over each 1500 ms cycle a dot rests until 17% (255 ms), rises to bounceHeight (negative,
        // so upward) at 42% (630 ms), is back down at 67% (1005 ms), and rests to the end.
        final Keyframe cycleStart = Keyframe.ofFloat(0, 0);
        final Keyframe riseStart = Keyframe.ofFloat(0.17f, 0);
        final Keyframe peak = Keyframe.ofFloat(0.42f, bounceHeight);
        final Keyframe fallEnd = Keyframe.ofFloat(0.67f, 0);
        final Keyframe cycleEnd = Keyframe.ofFloat(1f, 0);
        final PropertyValuesHolder pvh = PropertyValuesHolder.ofKeyframe(
                "translationY", cycleStart, riseStart, peak, fallEnd, cycleEnd
        );
        firstAnimator = ObjectAnimator.ofPropertyValuesHolder(dot1, pvh);
        firstAnimator.setDuration(1500);
        firstAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        secondAnimator = ObjectAnimator.ofPropertyValuesHolder(dot2, pvh);
        secondAnimator.setDuration(1500);
        // A start delay applies only before the first cycle, so the 250 ms and 500 ms offsets stay
        // fixed across repeats and the dots bounce as a wave.
        secondAnimator.setStartDelay(250);
        secondAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        thirdAnimator = ObjectAnimator.ofPropertyValuesHolder(dot3, pvh);
        thirdAnimator.setDuration(1500);
        thirdAnimator.setStartDelay(500);
        thirdAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    }

    @Override
    protected void bindStatusTexts(@NonNull Context context) {
        super.bindStatusTexts(context);
        final ChatTheme.ThemeColor theme = ChatTheme.ThemeColor.getThemeColor();
        final int bgColor = theme.getRegular(context);
        ColorStateList fgColor = ColorUtils.singleColorStateList(theme.getReverse(context));
        ((CardView) contentView).setCardBackgroundColor(bgColor);
        dot1.setBackgroundTintList(fgColor);
        dot2.setBackgroundTintList(fgColor);
        dot3.setBackgroundTintList(fgColor);
    }

    @Override
    void applyBottomMargin(boolean isLastInGroup, boolean isLastInList) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // Both parameters are ignored; the negative top margin pulls the indicator up over the
        // item above it, and the bottom margin is always the large one.
        layoutParams.topMargin = bounceMargin;
        layoutParams.bottomMargin = bottomMarginLarge;
        itemView.setLayoutParams(layoutParams);
        itemView.invalidate();
    }

    @Override
    void setAvatarAndNicknameVisible(boolean isVisible) {
        // INVISIBLE keeps the avatar's space, so the card keeps the same indent as the messages
        // around it.
        avatarView.setVisibility(View.INVISIBLE);
        nicknameView.setVisibility(View.GONE);
    }

    void startAnimation() {
        firstAnimator.start();
        secondAnimator.start();
        thirdAnimator.start();
    }

    void stopAnimation() {
        // end() jumps each animator to its final keyframe, a translation of 0, so the dots stop at
        // rest rather than mid-bounce.
        firstAnimator.end();
        secondAnimator.end();
        thirdAnimator.end();
    }
}

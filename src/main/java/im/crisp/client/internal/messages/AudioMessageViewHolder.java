/*
 * Plays an audio message through the shared MediaPlayer instance and shows its state with a play
 * toggle, a read-only seek bar, a speed button and a duration label. bindMessage stores the URI
 * and duration and resets the speed to 1x; attachListeners then registers this holder with the
 * player for that URI and wires the buttons, and detachListeners undoes both. The player reports
 * back through the PlaybackListener callbacks, which enable or disable the controls, swap the
 * duration label for the speed button and move the seek bar. setMessageGravity applies the colors,
 * which differ for the user's own messages.
 */
package im.crisp.client.internal.messages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.content.AudioPayload;
import im.crisp.client.internal.theme.ChatTheme.ThemeColor;
import im.crisp.client.internal.theme.StringUtils;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.MediaPlayer;
import im.crisp.client.internal.util.ResourceUtils;

final class AudioMessageViewHolder extends MessageViewHolder
        implements MediaPlayer.PlaybackListener {

    /**
     * Alpha for disabled foreground colors (icons, speed text, remaining track, duration);
     * BACKGROUND_ALPHA is the weaker alpha for disabled filled controls and progress.
     */
    private static final float DISABLED_ALPHA = 0.38F;
    private static final float BACKGROUND_ALPHA = 0.12F;

    private final MaterialCardView card;
    private final MaterialButton playButton;
    private final AppCompatSeekBar seekBar;
    private final MaterialButton speedButton;
    private final TextView durationText;

    /**
     * Set by bindMessage and read by every player call, so bindMessage must run before
     * attachListeners and before any listener can fire.
     */
    private Uri audioUri;
    private int durationSeconds;
    private PlaybackSpeed speed = PlaybackSpeed.ONE;

    @SuppressLint("ClickableViewAccessibility") // Seek bar is not interactive
    AudioMessageViewHolder(@NonNull final View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.crisp_sdk_message_content);
        playButton = itemView.findViewById(R.id.crisp_sdk_audio_control_state);
        seekBar = itemView.findViewById(R.id.crisp_sdk_audio_seek);
        // Returning true consumes every touch, so the thumb can't be dragged and progress changes
        // only through updateProgress.
        seekBar.setOnTouchListener((view, event) -> true);
        speedButton = itemView.findViewById(R.id.crisp_sdk_audio_control_speed);
        // Use the top padding as bottom padding
        speedButton.setPadding(
                speedButton.getPaddingLeft(), speedButton.getPaddingTop(),
                speedButton.getPaddingRight(), speedButton.getPaddingTop());
        durationText = itemView.findViewById(R.id.crisp_sdk_audio_duration);
    }

    private void addListeners() {
        // Checking loads audioUri with this holder as listener at the current speed, and
        // unchecking pauses it. onStop and onIsPlayingChanged also call setChecked, so player
        // events pass through here whenever the checked state really changes; for example onEnded
        // unchecks the button and so sends pause for the same URI.
        playButton.addOnCheckedChangeListener((button, isChecked) -> {
            if (isChecked) {
                MediaPlayer.getInstance(itemView.getContext())
                        .load(audioUri, AudioMessageViewHolder.this, speed.value);
            } else {
                MediaPlayer.getInstance(itemView.getContext())
                        .pause(audioUri);
            }
        });

        // Cycles 1x, 1.5x, 2x and back to 1x, updating the label first and then sending the new
        // value to the player for this URI.
        speedButton.setOnClickListener(v -> {
            applySpeed(PlaybackSpeed.next(speed));
            MediaPlayer.getInstance(itemView.getContext())
                    .setSpeed(audioUri, speed.value);
        });
    }

    private void removeListeners() {
        playButton.clearOnCheckedChangeListeners();
        speedButton.setOnClickListener(null);
    }

    private void applyThemeColors(@NonNull final Context context, final boolean isMine) {
        bindStatusTexts(context);
        final ThemeColor themeColor = ThemeColor.getThemeColor();

        final int backgroundColor = themeColor.getRegular(context);
        final int elementColor = themeColor.getShade900(context);
        final int contentColor = themeColor.getReverse(context);
        final Resources resources = context.getResources();
        final int mineReverse = resources
                .getColor(R.color.crisp_sdk_chat_messages_audio_mine_foreground);
        final int mineBackgroundColor = resources
                .getColor(R.color.crisp_sdk_surfaceVariant);

        // Own messages use the surface-variant card with the regular theme color on the controls;
        // other messages use the regular color for the card and the darker shade for the controls.
        card.setCardBackgroundColor(isMine ? mineBackgroundColor : backgroundColor);

        final int enabledState = android.R.attr.state_enabled;
        // A ColorStateList takes the first state set that matches; the empty set matches anything,
        // so it serves as the fallback for every non-enabled state.
        final int[][] selectorStates = {{enabledState}, {/* All disabled */}};

        final int disabledContent = ColorUtils.withAlpha(contentColor, DISABLED_ALPHA);
        final ColorStateList iconsTintLight = new ColorStateList(
                selectorStates, new int[]{contentColor, disabledContent});
        playButton.setIconTint(iconsTintLight);
        speedButton.setTextColor(iconsTintLight);

        final int color = isMine ? backgroundColor : elementColor;
        final int disabledColor = ColorUtils.withAlpha(color, BACKGROUND_ALPHA);
        final ColorStateList audioTint = new ColorStateList(
                selectorStates, new int[]{color, disabledColor});
        playButton.setBackgroundTintList(audioTint);
        speedButton.setBackgroundTintList(audioTint);
        seekBar.setProgressTintList(audioTint);
        seekBar.setThumbTintList(audioTint);

        final int disabledReverseColor = ColorUtils.withAlpha(isMine ? mineReverse : contentColor, DISABLED_ALPHA);
        final ColorStateList audioRemainingTint = new ColorStateList(
                selectorStates, new int[]{isMine ? mineReverse : contentColor, disabledReverseColor});
        seekBar.setProgressBackgroundTintList(audioRemainingTint);
        durationText.setTextColor(audioRemainingTint);
    }

    private void setControlsEnabled(final boolean enabled) {
        playButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
        speedButton.setEnabled(enabled);
    }

    private void showDuration(final long durationSeconds) {
        durationText.setText(StringUtils.formatDuration(durationSeconds));
    }

    private void updateProgress(final long progressMilliseconds) {
        // Progress is a percentage of the duration: for a 30 s clip at 15000 ms it is 15000 * 100
        // / 30000 = 50. The value -1 sent by onStop resets the bar to 0, and a zero duration shows
        // it full at 100.
        final int progress = progressMilliseconds != -1
                ? (durationSeconds > 0
                ? (int) ((progressMilliseconds * 100) / (durationSeconds * 1000))
                : 100)
                : 0;

        // The animated overload exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            seekBar.setProgress(progress, true);
        } else {
            seekBar.setProgress(progress);
        }
    }

    private void applySpeed(@NonNull final PlaybackSpeed speed) {
        this.speed = speed;
        speedButton.setText(speed.getText(itemView.getContext()));
    }

    void attachListeners() {
        MediaPlayer.getInstance(itemView.getContext())
                .attach(audioUri, this);
        addListeners();
    }

    /**
     * The button listeners are removed before the player detach, so from this point no button
     * change can send load or pause for this URI.
     */
    void detachListeners() {
        removeListeners();
        MediaPlayer.getInstance(itemView.getContext())
                .detach(audioUri, this);
    }

    @Override
    void setMessageGravity(final boolean isMine) {
        super.setMessageGravity(isMine);
        applyThemeColors(itemView.getContext(), isMine);
    }

    void bindMessage(@NonNull final AudioPayload message) {
        audioUri = Uri.parse(message.getUrl().toString());
        durationSeconds = message.getDuration();
        // Each bind starts at 1x with the controls enabled, so a recycled holder drops the
        // previous message's speed and disabled state.
        applySpeed(PlaybackSpeed.ONE);
        setControlsEnabled(true);
        showDuration(durationSeconds);
    }

    @Override
    public void onBuffering() {
        // The controls stay disabled until onReady enables them again.
        setControlsEnabled(false);
    }

    @Override
    public void onReady() {
        setControlsEnabled(true);
    }

    @Override
    public void onIsPlayingChanged(final boolean isPlaying) {
        playButton.setChecked(isPlaying);
        // While playing, the speed button takes the place of the duration label; INVISIBLE keeps
        // the space of both views, so the row does not shift.
        durationText.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
        speedButton.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onProgress(final long progressMilliseconds) {
        updateProgress(progressMilliseconds);
    }

    @Override
    public void onEnded() {
        onStop();
    }

    @Override
    public void onStop() {
        playButton.setChecked(false);
        speedButton.setVisibility(View.INVISIBLE);
        durationText.setVisibility(View.VISIBLE);
        updateProgress(-1L);
    }

    /**
     * Speeds the speed button steps through; value is the rate passed to the player.
     */
    enum PlaybackSpeed {

        ONE(1.0F),
        ONE_HALF(1.5F),
        TWO(2.0F);

        private final float value;

        PlaybackSpeed(final float value) {
            this.value = value;
        }

        @StringRes
        private int getText(@NonNull final Context context) {
            // Labels are looked up by resource name through ResourceUtils; the default branch also
            // covers ONE.
            switch (this) {
                case ONE_HALF:
                    return ResourceUtils
                            .getStringId(context, "crisp_sdk_audio_speed_1.5");
                case TWO:
                    return ResourceUtils
                            .getStringId(context, "crisp_sdk_audio_speed_2");
                case ONE:
                default:
                    return ResourceUtils
                            .getStringId(context, "crisp_sdk_audio_speed_1");
            }
        }

        private static PlaybackSpeed next(@NonNull final PlaybackSpeed current) {
            switch (current) {
                case ONE:
                    return ONE_HALF;
                case ONE_HALF:
                    return TWO;
                case TWO:
                default:
                    return ONE;
            }
        }
    }
}

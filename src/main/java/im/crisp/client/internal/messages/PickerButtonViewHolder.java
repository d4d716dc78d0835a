/*
 * Renders one picker choice as a MaterialButton whose colours come from state lists built once per
 * holder from the chat theme. Click handling depends on whether the picker is answered. Before an
 * answer the button is checkable, and turning it checked reports the choice to the ChoiceListener.
 * After an answer the selected choice becomes a non-checkable enabled button that still reports
 * clicks, and the other choices are disabled. bind runs on every reuse and replaces the listeners
 * each time.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerInput;
import im.crisp.client.internal.drawable.UrlIconDrawable;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.util.ColorUtils;

final class PickerButtonViewHolder extends RecyclerView.ViewHolder  {
    private final MaterialButton button;
    private final ChoiceListener listener;
    /**
     * Icon alpha from 0 to 255 for disabled buttons, taken from the same dimen as the disabled
     * stroke colour, because the state lists below tint only the background, stroke and text, not
     * the icon.
     */
    private int disabledAlpha;

    PickerButtonViewHolder(@NonNull View itemView, ChoiceListener listener) {
        super(itemView);
        button = (MaterialButton) itemView;
        this.listener = listener;
        applyTheme(itemView.getContext());
    }

    private void applyTheme(@NonNull Context context) {
        final ChatTheme.ThemeColor theme = ChatTheme.ThemeColor.getThemeColor();
        final int regular = theme.getRegular(context);
        final int reverse = theme.getReverse(context);

        final TypedValue outValue = new TypedValue();
        // The dimen holds a fraction, so it is read as a raw TypedValue float rather than as a
        // pixel size.
        context.getResources().getValue(R.dimen.crisp_sdk_chat_messages_picker_button_disabled_alpha,
                outValue, true);
        final float alpha = outValue.getFloat();
        disabledAlpha = ColorUtils.alphaToByte(alpha);
        final int disabledStrokeColor = ColorUtils.withAlpha(regular, alpha);

        // A ColorStateList uses the first row whose states all match, so the order matters:
        // enabled and checkable (unanswered), then enabled only (the selected answered choice),
        // then the empty set, which catches disabled buttons.
        int[][] states = new int[][] {
                new int[]{android.R.attr.state_enabled, android.R.attr.state_checkable},
                new int[]{android.R.attr.state_enabled},
                new int[]{}
        };

        // Only the selected answered choice gets a filled background; paired with the reverse text
        // colour below, it reads as an inverted button.
        int[] colors = new int[] {
                Color.TRANSPARENT,
                regular,
                Color.TRANSPARENT
        };
        itemView.setBackgroundTintList(new ColorStateList(states, colors));

        int[] strokeColors = new int[] {
                regular, // Enabled and checkable (not answered yet)
                regular, // Enabled, not checkable (selected choice)
                disabledStrokeColor // Disabled
        };
        button.setStrokeColor(new ColorStateList(states, strokeColors));

        int[] fgColors = new int[] {
                regular, // Enabled and checkable (not answered yet)
                reverse, // Enabled, not checkable (selected choice)
                disabledStrokeColor // Disabled
        };
        button.setTextColor(new ColorStateList(states, fgColors));
    }

    void bind(@NonNull PickerInput.PickerChoice choice, boolean answered) {
        // Clearing first keeps the setChecked(false) calls below from firing a listener left by an
        // earlier binding of this reused holder.
        button.clearOnCheckedChangeListeners();
        button.setText(choice.getLabel());
        final UrlIconDrawable iconDrawable;
        final String iconUrl = choice.getIcon();
        if (iconUrl != null) {
            iconDrawable = new UrlIconDrawable(iconUrl, button, false);
        } else {
            iconDrawable = null;
        }
        button.setIcon(iconDrawable);

        if (!answered) {
            button.setCheckable(true);
            button.setChecked(false);
            button.setOnClickListener(null);
            // Added after setChecked(false), so the reset does not trigger it; only a change to
            // checked reports the choice.
            button.addOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    listener.onChoiceSelected(button.getContext(), choice);
                }
            });
            button.setEnabled(true);
        } else {
            if (choice.isSelected()) {
                button.setCheckable(false);
                // Not checkable, so a tap does not toggle; the plain click listener lets the
                // selected choice's action run again.
                button.setOnClickListener(view -> listener.onChoiceSelected(button.getContext(), choice));
                button.setEnabled(true);
            } else {
                button.setCheckable(true);
                button.setChecked(false);
                button.setOnClickListener(null);
                button.setEnabled(false);
            }
        }

        // Dim the icon by hand when the button is disabled.
        if (iconDrawable != null) {
            iconDrawable.setAlpha(button.isEnabled() ? 255 : disabledAlpha);
        }
    }

    interface ChoiceListener {
        void onChoiceSelected(@NonNull Context context, @NonNull PickerInput.PickerChoice choice);
    }

}

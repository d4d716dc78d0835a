package im.crisp.client.internal.smiley;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.chat.ChatEvent;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.util.ColorUtils;

/**
 * Cell view for one smiley in the wrapping smiley grid. The button shows the event's drawable
 * and, when tapped, dispatches that event on the bus.
 */
final class SmileyViewHolder extends RecyclerView.ViewHolder {

    private final MaterialButton smileyButton;

    SmileyViewHolder(@NonNull View itemView) {
        super(itemView);
        this.smileyButton = itemView.findViewById(R.id.crisp_sdk_smiley_img);

        // The ripple color is read once, when the holder is built. Recycled rows keep this color
        // even if the theme changes later.
        ChatTheme.ThemeColor themeColor = ChatTheme.ThemeColor.getThemeColor();
        int rippleColor = themeColor.getRegular(itemView.getContext());
        smileyButton.setRippleColor(ColorUtils.buildRippleColorStates(rippleColor));
    }

    void bind(@NonNull ChatEvent event) {
        // The icon and click listener are replaced on every bind. This stops a recycled holder
        // from firing the event of the row it showed before.
        smileyButton.setIconResource(event.getDrawableResId(super.itemView.getContext()));

        smileyButton.setOnClickListener(v -> {
            CrispBus.getInstance().notifySmileySelected(event);
        });
    }
}

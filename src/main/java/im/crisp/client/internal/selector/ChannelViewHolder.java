/*
 * Turns one contact channel into an icon button. bind sets the channel's icon, a themed "continue"
 * label used as both tooltip and content description, and a tap that opens the channel and then
 * posts notifyCloseChannels on the CrispBus. The icon tint is set once per holder in the
 * constructor and is the same for every channel.
 */
package im.crisp.client.internal.selector;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.theme.ChatTheme;

final class ChannelViewHolder extends RecyclerView.ViewHolder {
    private final MaterialButton iconButton;

    ChannelViewHolder(@NonNull View itemView) {
        super(itemView);
        // The row layout's root view is the button itself, so this cast fails if that root changes
        // type.
        iconButton = (MaterialButton) itemView;
        applyIconTint(itemView.getContext());
    }

    private void applyIconTint(@NonNull Context context) {
        @ColorInt int regularColor = ChatTheme.ThemeColor.getThemeColor().getRegular(context);
        @ColorInt int defaultColor = context.getResources()
                .getColor(R.color.crisp_sdk_chat_header_ongoing_channel_icon_default);
        // ColorStateList uses the first matching state set. Pressed, focused and hovered all take
        // the theme color, and the final empty set catches every other state with the default
        // color; a focused button, for example, gets regularColor.
        int[][] states = {
            new int[] { android.R.attr.state_pressed },
            new int[] { android.R.attr.state_focused },
            new int[] { android.R.attr.state_hovered },
            new int[] {}
        };
        int[] colors = { regularColor, regularColor, regularColor, defaultColor };
        iconButton.setIconTint(new ColorStateList(states, colors));
    }

    void bind(@NonNull ContactChannels.Channel channel) {
        @NonNull Context context = super.itemView.getContext();
        @DrawableRes int iconResId = channel.getIconResId(context);
        // A zero resource id means no icon, so a recycled button drops the one it had.
        if (iconResId != 0) {
            iconButton.setIconResource(iconResId);
        } else {
            iconButton.setIcon(null);
        }
        String channelLabel = channel.getLabel(context);
        String iconButtonLabel = ChatTheme.ThemeStrings.getOngoingChannelContinue(context, channelLabel);
        TooltipCompat.setTooltipText(iconButton, iconButtonLabel);
        iconButton.setContentDescription(iconButtonLabel);
        iconButton.setOnClickListener(view -> {
            // Uses the context captured at bind time, which is the item view's context.
            channel.open(context);
            CrispBus.getInstance().notifyCloseChannels();
        });
    }
}

/*
 * Message row with a markdown text and a horizontal carousel of targets in one themed card. The
 * constructor sets up the carousel's layout manager and spacing and applies the theme. bindTargets
 * renders the text in the stored text color, resets the layout manager and installs a new
 * TargetsAdapter for the message's targets.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.content.CarouselPayload;
import im.crisp.client.internal.decoration.SpacingItemDecoration;
import im.crisp.client.internal.theme.ChatTheme.ThemeColor;
import im.crisp.client.internal.ui.views.WrapMaxHeightLinearLayoutManager;

final class TargetsMessageViewHolder extends MessageViewHolder {

    private final CardView card;
    private final TextView text;
    private final RecyclerView targets;

    /**
     * Set by bindStatusTexts, which the constructor calls, so it already holds the theme's reverse
     * color when bindTargets renders.
     */
    @ColorInt
    private int textColor;

    TargetsMessageViewHolder(@NonNull final View itemView) {
        super(itemView);
        final Context context = itemView.getContext();
        card = itemView.findViewById(R.id.crisp_sdk_message_card);
        text = itemView.findViewById(R.id.crisp_sdk_message_text);
        targets = itemView.findViewById(R.id.crisp_sdk_message_targets);
        targets.setLayoutManager(new WrapMaxHeightLinearLayoutManager(context));
        targets.addItemDecoration(new SpacingItemDecoration(context, RecyclerView.HORIZONTAL, 4));
        bindStatusTexts(itemView.getContext());
    }

    @Override
    protected void bindStatusTexts(@NonNull final Context context) {
        super.bindStatusTexts(context);

        final ThemeColor themeColor = ThemeColor.getThemeColor();
        final int backgroundColor = themeColor.getRegular(context);
        textColor = themeColor.getReverse(context);

        card.setCardBackgroundColor(backgroundColor);
        text.setTextColor(textColor);
        text.setLinkTextColor(textColor);
    }

    void bindTargets(@NonNull final CarouselPayload message) {
        renderMarkdown(card, textColor, textColor, text, message.getText());

        // The cast holds because the constructor installs this manager and nothing here replaces
        // it; reset runs before the new adapter is set.
        final WrapMaxHeightLinearLayoutManager lm =
                (WrapMaxHeightLinearLayoutManager) targets.getLayoutManager();
        //noinspection DataFlowIssue
        lm.reset();

        final RecyclerView.Adapter<?> adapter =
                new TargetsAdapter(message.getTargets());
        targets.setAdapter(adapter);
    }
}

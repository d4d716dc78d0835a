package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.PickerInput;
import im.crisp.client.internal.content.PickerInput.PickerChoice;
import im.crisp.client.internal.data.WidgetState;
import im.crisp.client.internal.theme.ChatTheme;

import java.util.List;

/**
 * Handles display and interaction with the game invite, a system prompt offering the user a game.
 * <p>
 * Responsible for binding the data to the UI:
 * <ul>
 *     <li>Renders the markdown-formatted invite texts from the theme strings</li>
 *     <li>Displays the invite's choices</li>
 *     <li>Dispatches the user's choice as game played or game declined</li>
 * </ul>
 */
final class PickerViewHolder extends BasePickViewHolder {
    /**
     * Constructs a PickerViewHolder
     *
     * @param itemView Root view of the holder
     */
    PickerViewHolder(@NonNull View itemView) {
        super(itemView);
        bindStatusTexts(itemView.getContext());
    }

    /**
     * Main and ask texts come from theme strings rather than from the bound payload, so they are
     * re-rendered whenever status texts are rebound.
     */
    @Override
    protected void bindStatusTexts(@NonNull Context context) {
        super.bindStatusTexts(context);
        renderMarkdown(
                card,
                textColor,
                textColor,
                mainText,
                ChatTheme.ThemeStrings.getGameMain(context)
        );
        renderMarkdown(
                card,
                textColor,
                textColor,
                askText,
                ChatTheme.ThemeStrings.getGameAsk(context)
        );
    }

    @Override
    void bindPick(@NonNull PickerInput pick, long messageId) {
        List<PickerChoice> choices = pick.getChoices();
        // A new adapter is built on each bind so recycled holders never show stale choices.
        pickController = new MessagePickerAdapter(
                choices,
                this
        );
        picker.setAdapter(pickController);
    }

    @Override
    public void onChoiceSelected(@NonNull Context context, @NonNull PickerChoice choice) {
        String data = choice.getValue();
        // The choice value is matched against the game-state pick values. A value matching neither
        // dispatches nothing, but the list is still refreshed.
        if (WidgetState.Intent.GameState.getPickValue(WidgetState.Intent.GameState.POSSIBLE)
                .equals(data)) {
            CrispBus.getInstance().markGamePlayed();
        } else if (WidgetState.Intent.GameState.getPickValue(WidgetState.Intent.GameState.ALREADY_PLAYED_OR_DECLINED)
                .equals(data)) {
            CrispBus.getInstance().declineGame();
        }
        pickController.refresh();
    }
}

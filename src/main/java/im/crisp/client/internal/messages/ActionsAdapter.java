/*
 * Shows a list of carousel actions as themed buttons in a RecyclerView and opens an action's URL
 * when its button is tapped. onCreateViewHolder inflates a row and themes the new holder once,
 * while onBindViewHolder only sets the label and click handler, so recycled rows keep their colors
 * and just change their content.
 */
package im.crisp.client.internal.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.content.CarouselPayload;
import im.crisp.client.internal.theme.ChatTheme.ThemeColor;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.UrlLauncher;

import java.util.List;

final class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.ActionViewHolder> {

    /**
     * The list is kept by reference and getItemCount reads its size on each call, so a change to
     * the passed list shows up only after the RecyclerView is notified of it.
     */
    @NonNull
    private final List<CarouselPayload.Target.Action> actions;

    ActionsAdapter(@NonNull final List<CarouselPayload.Target.Action> actions) {
        this.actions = actions;
    }

    @NonNull
    @Override
    public ActionViewHolder onCreateViewHolder(
            @NonNull final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.crisp_sdk_row_message_content_carousel_action, parent, false);
        return new ActionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(
            @NonNull final ActionViewHolder holder, final int position) {
        holder.bindAction(actions.get(position));
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    protected static final class ActionViewHolder extends RecyclerView.ViewHolder {

        private ActionViewHolder(@NonNull final View itemView) {
            super(itemView);
            applyThemeColors(itemView.getContext());
        }

        /**
         * The item view itself must be a MaterialButton, because both this method and bindAction
         * cast itemView to it; the theme's regular color fills the button and its reverse color is
         * used for the label.
         */
        private void applyThemeColors(@NonNull final Context context) {
            final ThemeColor colorTheme = ThemeColor.getThemeColor();
            final int primaryColor = colorTheme.getRegular(context);
            final int contentColor = colorTheme.getReverse(context);

            itemView.setBackgroundTintList(ColorUtils.singleColorStateList(primaryColor));
            ((MaterialButton) itemView).setTextColor(contentColor);
        }

        private void bindAction(@NonNull final CarouselPayload.Target.Action action) {
            ((MaterialButton) itemView).setText(action.getLabel());
            // The new listener replaces the one from the previous binding, so a recycled button
            // opens only the URL of the action bound to it last.
            itemView.setOnClickListener(view ->
                    UrlLauncher.open(itemView.getContext(), action.getUrl()));
        }
    }
}

/*
 * Shows carousel targets as cards with an optional image, a title, a description and a nested list
 * of action buttons. onBindViewHolder passes each target to bindTarget, which loads the image with
 * Glide, sets the texts, sizes the action list by its count and gives it a new ActionsAdapter.
 */
package im.crisp.client.internal.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.content.CarouselPayload;
import im.crisp.client.internal.util.ImageUrls;
import im.crisp.client.internal.util.ResourceUtils;

import java.util.List;

final class TargetsAdapter extends RecyclerView.Adapter<TargetsAdapter.TargetViewHolder> {

    @NonNull
    private final List<CarouselPayload.Target> targets;

    TargetsAdapter(@NonNull final List<CarouselPayload.Target> targets) {
        this.targets = targets;
    }

    @NonNull
    @Override
    public TargetViewHolder onCreateViewHolder(
            @NonNull final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.crisp_sdk_row_message_content_carousel, parent, false);
        return new TargetViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(
            @NonNull final TargetViewHolder holder, final int position) {
        holder.bindTarget(targets.get(position));
    }

    @Override
    public int getItemCount() {
        return targets.size();
    }

    protected static final class TargetViewHolder extends RecyclerView.ViewHolder {

        /**
         * Pixel height of 36dp reserved for each action. It is computed from the first holder's
         * context and shared by all holders; 0 means it has not been computed yet.
         */
        private static int actionMinHeight = 0;

        private final CardView card;
        private final AppCompatImageView image;
        private final MaterialTextView title;
        private final MaterialTextView description;
        private final RecyclerView actions;

        private TargetViewHolder(@NonNull final View itemView) {
            super(itemView);

            if (actionMinHeight == 0) {
                actionMinHeight = ResourceUtils.dpToPx(itemView.getContext(), 36);
            }

            card = itemView.findViewById(R.id.crisp_sdk_target_card);
            image = itemView.findViewById(R.id.crisp_sdk_target_image);
            title = itemView.findViewById(R.id.crisp_sdk_target_title);
            description = itemView.findViewById(R.id.crisp_sdk_target_description);
            actions = itemView.findViewById(R.id.crisp_sdk_target_actions);
        }

        private void bindTarget(@NonNull final CarouselPayload.Target target) {
            final String imageUrl = target.getImage();
            // With no image URL the view is GONE, so the card collapses; otherwise any pending
            // load for this view is cleared first, so a recycled card can't show the previous
            // target's image.
            if (imageUrl != null) {
                final RequestManager manager = Glide.with(itemView);
                manager.clear(image);
                manager.load(ImageUrls.originalUrl(imageUrl))
                        .centerCrop()
                        .into(image);
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }

            title.setText(target.getTitle());
            description.setText(target.getDescription());

            final List<CarouselPayload.Target.Action> actionList =
                    target.getActions();
            // The minimum height grows with the number of actions: 3 actions reserve three times
            // actionMinHeight, which is 108dp.
            actions.setMinimumHeight(actionMinHeight * actionList.size());
            // Fill minimum height
            card.postDelayed(card::requestLayout, 0L);

            // A new adapter on each bind means the nested list always shows this target's actions.
            final RecyclerView.Adapter<?> actionsAdapter =
                    new ActionsAdapter(actionList);
            actions.setAdapter(actionsAdapter);
        }
    }
}

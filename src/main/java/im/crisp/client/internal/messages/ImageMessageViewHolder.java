/*
 * Shows the image of an animation message, loading its URL with Glide into a center-cropped image
 * view. bindAnimation clears the view when there is no payload or no URL; otherwise showAnimation
 * clears the previous load and starts a new one.
 */
package im.crisp.client.internal.messages;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.content.AnimationPayload;

import java.util.Objects;

final class ImageMessageViewHolder extends MessageViewHolder {

    private final AppCompatImageView imageView;
    private AnimationPayload animation;

    ImageMessageViewHolder(@NonNull final View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.crisp_sdk_image_message);
        bindStatusTexts(itemView.getContext());
    }

    private void showAnimation(
            @NonNull final AnimationPayload animation, @NonNull final RequestManager manager) {
        // Clearing first cancels any request still pending from this holder's previous binding, so
        // an older image can't arrive in the view after the new one.
        clearAnimation(manager);
        this.animation = animation;

        // The null check in bindAnimation guarantees a URL here; requireNonNull only turns a broken
        // caller into an immediate failure.
        manager.load(Objects.requireNonNull(animation.getUrl()).toExternalForm())
                .centerCrop()
                .into(imageView);
    }

    private void clearAnimation(@NonNull final RequestManager manager) {
        manager.clear(imageView);
        animation = null;
        // The bitmap is also set to null, so nothing from an earlier message stays on screen.
        imageView.setImageBitmap(null);
    }

    void bindAnimation(@Nullable final AnimationPayload animation) {
        final RequestManager manager = Glide.with(itemView);
        if (animation == null || animation.getUrl() == null) {
            clearAnimation(manager);
        } else {
            showAnimation(animation, manager);
        }
    }
}

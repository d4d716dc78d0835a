package im.crisp.client.internal.messages;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;

/**
 * Handles display and interaction with a
 * {@link im.crisp.client.internal.content.FilePayload} image
 * bundled as message.
 * <p>
 * Responsible for binding the data to the UI:
 * <ul>
 *     <li>Displays the image</li>
 *     <li>Handles clicks on the image</li>
 * </ul>
 */
final class ImageFileMessageViewHolder extends MessageViewHolder {

    @NonNull
    private final AppCompatImageView imageView;

    /**
     * Constructs an ImageFileMessageViewHolder
     *
     * @param itemView Root view of the holder
     */
    ImageFileMessageViewHolder(@NonNull View itemView) {
        super(itemView);
        // Looked up once per holder and reused by every bind, so each bind only starts a new load
        // into it.
        imageView = itemView.findViewById(R.id.crisp_sdk_image_message);
        // Status texts are set up once per holder; bind only sets the image and the click handler.
        bindStatusTexts(itemView.getContext());
    }

    /**
     * Binds a {@link im.crisp.client.internal.content.FilePayload} to the view.
     *
     * @param filePayload {@link im.crisp.client.internal.content.FilePayload} to bind
     */
    void bind(@NonNull im.crisp.client.internal.content.FilePayload filePayload) {
        // Render message
        Glide.with(itemView)
                .load(filePayload.getUrl().toString())
                .centerCrop()
                .into(imageView);
        // The click handler goes on contentView rather than on imageView itself, and is replaced
        // on each bind so a recycled holder opens its current image.
        contentView.setOnClickListener(v -> CrispBus.getInstance().notifyFilePayload(filePayload));
    }
}

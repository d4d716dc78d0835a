/*
 * Shows one GIF row. With a payload that has a URL, bind loads the image through Glide with a
 * centre crop, and a tap sends that payload on the CrispBus. Otherwise, bind clears the image and
 * removes the tap.
 */
package im.crisp.client.internal.gif;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.content.AnimationPayload;

import java.util.Objects;

final class GifViewHolder extends RecyclerView.ViewHolder {
    private final ImageView imageView;
    private AnimationPayload gif;

    GifViewHolder(@NonNull View itemView) {
        super(itemView);
        this.imageView = itemView.findViewById(R.id.crisp_sdk_gif_img);
    }

    private void loadGif(@NonNull AnimationPayload gif, @NonNull RequestManager glide) {
        // Clearing first cancels any request still running for this recycled view, so an older GIF
        // cannot land over the new one.
        clearGif(glide);
        this.gif = gif;
        glide.load(Objects.requireNonNull(gif.getUrl()).toExternalForm())
                .centerCrop()
                .into(imageView);
    }

    private void clearGif(@NonNull RequestManager glide) {
        glide.clear(imageView);
        gif = null;
        // Drops the last drawn frame so a placeholder row shows blank.
        imageView.setImageBitmap(null);
    }

    void bind(@Nullable AnimationPayload gif) {
        @NonNull RequestManager glide = Glide.with(super.itemView);
        if (gif == null || gif.getUrl() == null) {
            clearGif(glide);
            // Without this, a recycled placeholder would still send the GIF it showed before.
            super.itemView.setOnClickListener(null);
        } else {
            loadGif(gif, glide);
            super.itemView
                    .setOnClickListener(view -> CrispBus.getInstance().sendAnimation(gif));
        }
    }
}

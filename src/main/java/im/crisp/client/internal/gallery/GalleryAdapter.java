/*
 * Supplies the pager with one zoomable image page per file. instantiateItem builds an ImagePreview
 * for the position, gives it the shared listener, starts loading the item's URL and adds it to the
 * container. It returns the view itself as the page key, so destroyItem removes it directly and
 * isViewFromObject matches by identity.
 */
package im.crisp.client.internal.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import im.crisp.client.internal.content.FilePayload;

import java.lang.ref.WeakReference;
import java.util.List;

/** {@link PagerAdapter} for the gallery pager. */
public final class GalleryAdapter extends PagerAdapter {

    private final Context context;
    private final List<FilePayload> items;
    /**
     * Held weakly, so get() can return null once the listener is collected; that null is then
     * passed on to each new page.
     */
    private final WeakReference<ImagePreview.AttachmentListener> listenerRef;

    public GalleryAdapter(@NonNull Context context,
                          @NonNull List<FilePayload> items,
                          @NonNull ImagePreview.AttachmentListener listener) {
        this.context = context;
        this.items = items;
        this.listenerRef = new WeakReference<>(listener);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Create the image view inside the page
        ImagePreview image = new ImagePreview(context);
        // Lets the preview name its page when it reports onImageFitted.
        image.setPosition(position);
        image.setListener(listenerRef.get());

        // Load image from URL
        image.setImageURL(items.get(position).getUrl().toExternalForm());

        // Add to container
        container.addView(image, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        return image;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // Read from the stored list reference on each call, not from a copy.
        return items.size();
    }
}

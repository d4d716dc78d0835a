package im.crisp.client.internal.markdown;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.commonmark.node.CustomNode;

/**
 * The thumbnail image of an embedded video. It is shown as an image loaded from its URL; until
 * then its title stands in for it, drawn as a link when the node sits inside one.
 */
public final class VideoThumbnailNode extends CustomNode {

    @NonNull
    private final String destination;
    @Nullable
    private final String title;
    private final boolean replacementTextIsLink;

    /**
     * The title may be null or empty; the renderer then puts one replacement character in its
     * place.
     */
    public VideoThumbnailNode(@NonNull String destination, @Nullable String title, boolean replacementTextIsLink) {
        this.destination = destination;
        this.title = title;
        this.replacementTextIsLink = replacementTextIsLink;
    }

    @NonNull
    String getDestination() {
        return destination;
    }

    @Nullable
    String getTitle() {
        return title;
    }

    boolean isReplacementTextIsLink() {
        return replacementTextIsLink;
    }
}

/*
 * Turns a ${provider}[title](id) video embed into a commonmark link node. The constructor maps the
 * provider name to a VideoProvider, null when unknown. toNode puts a thumbnail node inside the
 * link for providers with a thumbnail address, and a text title otherwise.
 */
package im.crisp.client.internal.video;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.markdown.VideoThumbnailNode;

import java.util.regex.Pattern;

import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.Text;

public final class VideoEmbed {

    /**
     * Groups are provider, title (possibly empty) and id (letters, digits, '-' and '_'); e.g.
     * ${youtube}[Demo](abc_1) yields youtube, Demo, abc_1. Only the start is anchored.
     */
    public static final Pattern VIDEO_PATTERN = Pattern.compile("^\\$\\{(dailymotion|vimeo|youtube)\\}\\[(.*)\\]\\(([a-zA-Z0-9\\-_]+)\\)");

    private static final String DAILYMOTION_NAME = "dailymotion";
    private static final String VIMEO_NAME = "vimeo";
    private static final String YOUTUBE_NAME = "youtube";

    private static final String DAILYMOTION_THUMBNAIL_URL = "https://www.dailymotion.com/thumbnail/video/";
    private static final String YOUTUBE_THUMBNAIL_URL = "https://img.youtube.com/vi/";
    private static final String YOUTUBE_THUMBNAIL_SUFFIX = "/hqdefault.jpg";
    private static final String DAILYMOTION_VIDEO_URL = "https://www.dailymotion.com/video/";
    private static final String VIMEO_URL = "https://vimeo.com/";
    private static final String YOUTUBE_WATCH_URL = "https://www.youtube.com/watch?v=";

    @Nullable
    private final VideoProvider provider;
    @NonNull
    private final String title;
    @NonNull
    private final String videoId;

    public VideoEmbed(@NonNull String provider, @NonNull String title, @NonNull String videoId) {
        // Null for an unknown name; both URL getters then return null.
        this.provider = VideoProvider.fromValue(provider);
        this.title = title;
        this.videoId = videoId;
    }

    @Nullable
    private String getTitle() {
        // An empty title becomes null so toNode falls back to the video URL.
        return !title.isEmpty() ? title : null;
    }

    @Nullable
    private String getThumbnailUrl() {
        // Vimeo has no thumbnail address, so it gets a text link.
        if (provider != null) {
            switch (provider) {
                case DAILYMOTION:
                    return DAILYMOTION_THUMBNAIL_URL + videoId;
                case YOUTUBE:
                    return YOUTUBE_THUMBNAIL_URL + videoId + YOUTUBE_THUMBNAIL_SUFFIX;
                case VIMEO:
                default:
                    break;
            }
        }
        return null;
    }

    @Nullable
    private String getVideoUrl() {
        if (provider != null) {
            switch (provider) {
                case DAILYMOTION:
                    return DAILYMOTION_VIDEO_URL + videoId;
                case VIMEO:
                    return VIMEO_URL + videoId;
                case YOUTUBE:
                    return YOUTUBE_WATCH_URL + videoId;
            }
        }
        return null;
    }

    @NonNull
    public static Node toNode(@NonNull VideoEmbed embed) {
        String thumbnailUrl = embed.getThumbnailUrl();
        String videoUrl = embed.getVideoUrl();

        String title = embed.getTitle();
        if (title == null) {
            title = videoUrl;
        }

        Link link;
        // With a thumbnail, the link carries no title and the image holds it; otherwise the title
        // is both link title and visible text.
        if (thumbnailUrl != null) {
            link = new Link(videoUrl, null);
            Node image = new VideoThumbnailNode(thumbnailUrl, title, true);
            link.appendChild(image);
        } else {
            link = new Link(videoUrl, title);
            Node text = new Text(title);
            link.appendChild(text);
        }

        return link;
    }

    enum VideoProvider {
        DAILYMOTION(DAILYMOTION_NAME),
        VIMEO(VIMEO_NAME),
        YOUTUBE(YOUTUBE_NAME);

        @NonNull
        private final String value;

        VideoProvider(@NonNull String value) {
            this.value = value;
        }

        @Nullable
        private static VideoProvider fromValue(@NonNull String value) {
            // Exact, case-sensitive match; e.g. "YouTube" gives null.
            for (VideoProvider provider : values()) {
                if (provider.getValue().equals(value)) {
                    return provider;
                }
            }
            return null;
        }

        @NonNull
        private String getValue() {
            return value;
        }
    }
}

package im.crisp.client.internal.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Preview;
import im.crisp.client.internal.util.UrlLauncher;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Represents a link detected by the backend in the content of a message, whose details have
 * been resolved and formatted.
 */
public final class LinkPreview {

    /**
     * A list of hosts known to provide video embeds.
     */
    private static final List<String> VIDEO_HOSTS = Arrays
            .asList("youtube.com", "www.youtube.com", "dailymotion.com", "www.dailymotion.com");

    /**
     * Represents the canonical name of the web resource.
     */
    @SerializedName("title")
    @NonNull
    private String title;

    /**
     * Represents the canonical base URL of the web resource.
     */
    @SerializedName("website")
    @NonNull
    private String website;

    /**
     * Represents the full URL of the web resource.
     */
    @SerializedName("url")
    @NonNull
    private URL url;

    /**
     * Information about details of the web resource useful for making a designed preview.
     */
    @SerializedName("preview")
    @NonNull
    private PreviewDetails preview;

    /**
     * Maps a LinkPreview data object detected by the backend to a simpler Preview object used
     * to define content of an incoming ChatMessage.
     *
     * @return A Preview object built from the parameters of this LinkPreview.
     */
    @NonNull
    private Preview toPreview() {
        // Nested details are converted first so the public Preview gets only strings, not URL
        // objects.
        return new Preview(url.toExternalForm(), website, title, preview.toEmbeddedPreview());
    }

    /**
     * Maps a list of LinkPreview data objects detected by the backend to a list of simpler
     * Preview objects used to define content of an incoming ChatMessage.
     *
     * @return The list of Preview objects built from the list of LinkPreview objects.
     */
    @Nullable
    public static List<Preview> toPreviews(@Nullable List<LinkPreview> linkPreviews) {
        // A null input gives null rather than an empty list, so callers can tell "no previews
        // field" from "no previews".
        if (linkPreviews == null) {
            return null;
        }

        // Capacity is preset to the input size, because the output has exactly one element per
        // input.
        List<Preview> previews = new ArrayList<>(linkPreviews.size());
        for (LinkPreview linkPreview : linkPreviews) {
            previews.add(linkPreview.toPreview());
        }

        return previews;
    }

    /**
     * Returns a title of a web resource such as the name of a web page.
     *
     * @return The plain-text title for this link.
     */
    @NonNull
    public String getTitle() {
        return title;
    }

    /**
     * Returns a URL to the web resource represented by this Preview object.
     *
     * @return A URL pointing to a web resource on the Internet that can be represented by this
     * Preview.
     */
    @NonNull
    public URL getUrl() {
        return url;
    }

    /**
     * Checks if this LInkPreview is known to represent a video embed.
     *
     * @return true if the host of the URL specified in this LinkPreview has been detected as a
     * known video embed, otherwise false.
     */
    public boolean isVideo() {
        // The match is exact on the lower-cased host, so other subdomains such as "m.youtube.com"
        // or short links are not treated as video.
        return LinkPreview.VIDEO_HOSTS.contains(url.getHost().toLowerCase(Locale.ROOT));
    }

    /**
     * Checks if there is an image URL specified for this Preview.
     *
     * @return true if there is a web URL pointing to a preview image specified in this Preview,
     * otherwise false.
     */
    public boolean hasImage() {
        return this.preview.image != null;
    }

    /**
     * Returns an optional image URL specified for this Preview.
     *
     * @return The URL pointing to a resource representing an image preview for a website, if
     * provided in the preview details of this LinkPreview, otherwise null.
     */
    @Nullable
    public URL getImageUrl() {
        // This returns null when there is no image, so callers can use it without checking
        // hasImage first.
        return hasImage() ? this.preview.image : null;
    }

    /**
     * Open this Preview link URL in an Android browser.
     *
     * @param context Android context to use for opening an Android browsable intent.
     */
    public void open(@NonNull Context context) {
        UrlLauncher.open(context, url.toExternalForm());
    }

    /**
     * Represents additional information about the resource represented by the link-preview.
     */
    private static final class PreviewDetails {

        /**
         * Optional textual description of the web resource as a short excerpt.
         */
        @SerializedName("excerpt")
        @Nullable
        private String excerpt;

        /**
         * Optional reference to the image associated to the web resource.
         */
        @SerializedName("image")
        @Nullable
        private URL image;

        /**
         * Optional reference to an embeddable resource associated to a web resource that can be
         * shown directly in an IFRAME or EMBED element.
         */
        @SerializedName("embed")
        @Nullable
        private URL embed;

        /**
         * Maps the details of a LinkPreview data object detected by the backend to a simpler
         * EmbeddedPreview object used to define content of an incoming ChatMessage.
         *
         * @return An EmbeddedPreview object built from the preview details of this LinkPreview.
         */
        @NonNull
        private Preview.EmbeddedPreview toEmbeddedPreview() {
            // Missing image or embed URLs stay null, and the builder receives them as unset.
            String imageUrl = this.image != null ? this.image.toExternalForm() : null;
            String embedUrl = this.embed != null ? this.embed.toExternalForm() : null;

            return new Preview.EmbeddedPreview.Builder()
                    .setExcerpt(this.excerpt)
                    .setImage(imageUrl)
                    .setEmbed(embedUrl)
                    .build();
        }
    }
}

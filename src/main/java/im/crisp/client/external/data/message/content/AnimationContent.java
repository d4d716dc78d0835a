package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * Animation message payload. The type is a free MIME string and is not checked against the URL.
 */
public final class AnimationContent extends Content {

    // Members

    /**
     * URL of the animation to display.
     */
    @SerializedName("url")
    @NonNull
    private final String url;

    /**
     * Message MIME type.
     */
    @SerializedName("type")
    @NonNull
    private final String type;

    // Builders

    /**
     * Instantiate a new {@link AnimationContent} of {@code image/gif} type.
     *
     * @param url The URL of the animation to display.
     * @return A {@link AnimationContent} instance.
     */
    public static AnimationContent gif(@NonNull final String url) {
        // Only GIF has a factory; other animation types must go through the public constructor
        // with an explicit MIME string.
        return new AnimationContent(url, "image/gif");
    }

    // Lifecycle

    public AnimationContent(@NonNull final String url, @NonNull final String type) {

        // Assignment order does not matter here; both values are stored unvalidated.
        this.type = type;
        this.url = url;

    }

    // Accessors

    /**
     * Get the MIME type of the content.
     *
     * @return A {@link String} that represents the MIME type.
     */
    @NonNull
    public String getType() {
        return this.type;
    }

    /**
     * Get the URL of the animation to display.
     *
     * @return A {@link String} that represents the URL of the animation.
     */
    @NonNull
    public String getUrl() {
        return this.url;
    }

    // Debugging

    @Override
    @NonNull
    public String toString() {
        // Debug text only, prefixed with the message type; quotes inside values are not escaped,
        // so this string is not valid JSON.
        return "[" + Message.Type.ANIMATION + ", {" +
                "type: \"" + this.type + "\", " +
                "url: \"" + this.url + "\"" +
                "}]";
    }

}

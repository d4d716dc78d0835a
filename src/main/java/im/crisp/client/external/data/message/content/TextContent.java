package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import im.crisp.client.external.data.message.Message;

/**
 * Plain text message payload holding one string, with no formatting or length rules.
 */
public final class TextContent extends Content {

    // Members

    /**
     * Text content.
     */
    @NonNull
    private final String text;

    // Lifecycle

    public TextContent(@NonNull final String text) {

        // The text has no serialized name, so Gson uses the Java field name as its key.
        this.text = text;

    }

    // Accessors

    /**
     * Get the message content.
     *
     * @return A {@link String} that represents the text content of the message.
     */
    @NonNull
    public String getText() {
        return this.text;
    }

    // Debugging

    @Override
    @NonNull
    public String toString() {
        // Debug output; the text is quoted but not escaped.
        return "[" + Message.Type.TEXT + ", \"" + this.text + "\"]";
    }

}

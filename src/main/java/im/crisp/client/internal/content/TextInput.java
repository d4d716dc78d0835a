/*
 * Wraps a plain text string as a message payload and converts to and from TextContent by carrying
 * that single string across.
 */
package im.crisp.client.internal.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.TextContent;

public final class TextInput extends ContentPayload {
    /**
     * Name string for text payloads.
     */
    public static final String typeName = "text";

    @SerializedName("text")
    @NonNull
    private String text;

    public TextInput(@NonNull String text) {
        this.text = text;
    }

    @NonNull
    public static TextInput fromExternal(@NonNull TextContent textContent) {
        return new TextInput(textContent.getText());
    }

    @NonNull
    public String getText() {
        return text;
    }

    @Override
    @NonNull
    public Content toContent() {
        // Builds new external content from the current text on each call.
        return new TextContent(text);
    }
}

package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * File attachment payload; the getter is named getURL, unlike the getUrl used in the other content
 * classes.
 */
public final class FileContent extends Content {

    // Members

    /**
     * Name of the file.
     */
    @SerializedName("name")
    @NonNull
    private final String name;

    /**
     * URL of the file.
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

    // Lifecycle

    public FileContent(@NonNull final String name, @NonNull final String url, @NonNull final String type) {

        // The arguments are stored unchecked; the name and MIME type need not match the extension
        // in the URL.
        this.name = name;
        this.url = url;
        this.type = type;

    }

    // Accessors

    /**
     * Get the name of the file.
     *
     * @return A {@link String} that represents the name of the file.
     */
    @NonNull
    public String getName() {
        return this.name;
    }

    /**
     * Get the file URL.
     *
     * @return A {@link String} that represents the URL of the file.
     */
    @NonNull
    public String getURL() {
        return this.url;
    }

    /**
     * Get the file's MIME type.
     *
     * @return A {@link String} that represents the MIME type of the file.
     */
    @NonNull
    public String getType() {
        return this.type;
    }

    // Debugging

    @Override
    @NonNull
    public String toString() {
        // Debug text only; the values are printed in the order name, url, type.
        return "[" + Message.Type.FILE + ", {" +
                "name: \"" + this.name + "\", " +
                "url: \"" + this.url + "\", " +
                "type: \"" + this.type + "\"" +
                "}]";
    }

}

package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * Audio message payload carrying a URL, a MIME type and a duration.
 */
public final class AudioContent extends Content {

    // Members

    /**
     * Duration of the audio.
     */
    @SerializedName("duration")
    private final int duration;

    /**
     * URL of the audio to play.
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

    public AudioContent(@NonNull final String url, @NonNull final String type, final int duration) {

        // Duration is stored as given, with no range check; its unit is not fixed by this class.
        this.type = type;
        this.url = url;
        this.duration = duration;

    }

    // Accessors

    /**
     * Get the duration of the audio.
     *
     * @return An {@code int} that represents the duration of the audio.
     */
    public int getDuration() {
        return this.duration;
    }

    /**
     * Get the audio content MIME type.
     *
     * @return A {@link String} that represents audio content MIME type.
     */
    @NonNull
    public String getType() {
        return this.type;
    }

    /**
     * Get the URL of the audio to play.
     *
     * @return A {@link String} that represents the URL of the audio to play.
     */
    @NonNull
    public String getUrl() {
        return this.url;
    }

    // Debugging

    @Override
    @NonNull
    public String toString() {
        // Debug output only; the duration is printed without quotes because it is a number.
        return "[" + Message.Type.AUDIO + ", {" +
                "type: \"" + this.type + "\", " +
                "url: \"" + this.url + "\", " +
                "duration: " + this.duration +
                "}]";
    }

}

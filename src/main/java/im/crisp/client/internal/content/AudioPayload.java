package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.Content;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class represent the audio's payload.
 */
public final class AudioPayload extends ContentPayload {

    /**
     * Audio mime type.
     */
    @SerializedName("type")
    @NonNull
    private String type;

    /**
     * Audio's url.
     */
    @SerializedName("url")
    @NonNull
    private URL url;

    /**
     * Audio's duration.
     */
    @SerializedName("duration")
    private int duration;

    private AudioPayload(@NonNull URL url, @NonNull String type, int duration) {
        this.type = type;
        this.url = url;
        this.duration = duration;
    }

    /**
     * Create an instance of {@link AudioPayload} from an {@link AudioContent} external object.
     *
     * @param audio An {@link AudioContent} external object.
     * @return An instance of {@link AudioPayload}, or null if the url cannot be parsed.
     */
    @Nullable
    public static AudioPayload fromExternal(@NonNull AudioContent audio) {
        // Left null on a parse failure; callers must handle a null payload.
        AudioPayload audioPayload = null;
        String urlStr = audio.getUrl();
        try {
            // The constructor takes the URL first, unlike the external object's order of url,
            // type, duration; keep the arguments aligned.
            URL url = new URL(urlStr);
            audioPayload = new AudioPayload(url, audio.getType(), audio.getDuration());
        } catch (MalformedURLException e) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Audio message: unable to parse url " + urlStr + ". Ignoring...");
        }
        return audioPayload;
    }

    /**
     * @return The audio's URL.
     */
    @NonNull
    public URL getUrl() {
        return url;
    }

    /**
     * @return The audio's duration.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Create an {@link AudioContent} external object from an {@link AudioPayload}.
     *
     * @return The generated {@link AudioContent}.
     */
    @NonNull
    @Override
    public Content toContent() {
        // The URL is never null here, so this always produces content, unlike the animation
        // payload.
        return new AudioContent(url.toExternalForm(), type, duration);
    }

}

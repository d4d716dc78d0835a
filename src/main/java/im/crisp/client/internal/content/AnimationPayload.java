package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.Content;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class represent the animation's payload.
 */
public final class AnimationPayload extends ContentPayload {

    /**
     * Animation's mime type.
     */
    @SerializedName("type")
    @NonNull
    private String type;

    /**
     * Animation's url.
     */
    @SerializedName("url")
    @Nullable
    private URL url;

    private AnimationPayload(@NonNull String type, @NonNull URL url) {
        this.type = type;
        this.url = url;
    }

    /**
     * Create an instance of {@link AnimationPayload} from an {@link AnimationContent} external object.
     *
     * @param animation An {@link AnimationContent} external object.
     * @return An instance of {@link AnimationPayload}, or null if the url cannot be parsed.
     */
    @Nullable
    public static AnimationPayload fromExternal(@NonNull AnimationContent animation) {
        // Stays null when the URL cannot be parsed, so a malformed link yields no payload instead
        // of an exception.
        AnimationPayload animationPayload = null;
        String urlStr = animation.getUrl();
        try {
            // Throws MalformedURLException for a null, empty or scheme-less string; that case is
            // logged and swallowed below.
            URL url = new URL(urlStr);
            animationPayload = new AnimationPayload(animation.getType(), url);
        } catch (MalformedURLException e) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Animation message: unable to parse url " + urlStr + ". Ignoring...");
        }
        return animationPayload;
    }

    /**
     * @return The animation's mime type.
     */
    @NonNull
    public String getType() {
        return type;
    }

    /**
     * @return The animation's URL.
     */
    @Nullable
    public URL getUrl() {
        return url;
    }

    /**
     * Create a {@link AnimationContent} external object from an {@link AnimationPayload}.
     *
     * @return The generated {@link AnimationContent}, or null if there is no URL.
     */
    @Nullable
    @Override
    public Content toContent() {
        // The field is nullable because deserialized payloads may lack a URL; without one no
        // external content can be built, so null is returned.
        return url != null ? new AnimationContent(url.toExternalForm(), type) : null;
    }

}

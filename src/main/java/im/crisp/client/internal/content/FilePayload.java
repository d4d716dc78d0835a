package im.crisp.client.internal.content;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.internal.util.UrlLauncher;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * This class represent the file's payload.
 */
public final class FilePayload extends ContentPayload {

    /**
     * Public so it can be reused elsewhere; the JPEG enum constant also refers to it.
     */
    public static final String JPEG_MIME_TYPE = "image/jpeg";

    /**
     * Allowed image MIME types, compared against a lower-cased type in isImage, so every entry
     * must stay lower case.
     */
    private static final List<String> MIME_TYPES = Arrays.asList(MimeType.BMP.mimeType,
            MimeType.XBMP.mimeType,
            MimeType.GIF.mimeType,
            MimeType.XICON.mimeType,
            MimeType.JPG.mimeType,
            MimeType.JPEG.mimeType,
            MimeType.PNG.mimeType,
            MimeType.TIFF.mimeType);

    /**
     * File name.
     */
    @SerializedName("name")
    @NonNull
    private String name;

    /**
     * File mime type.
     */
    @SerializedName("type")
    @NonNull
    private String type;

    /**
     * File url.
     */
    @SerializedName("url")
    @NonNull
    private URL url;

    /**
     * Public, unlike the other payloads, so a file payload can be built directly from an already
     * parsed URL.
     */
    public FilePayload(@NonNull String name, @NonNull String type, @NonNull URL url) {
        this.name = name;
        this.type = type;
        this.url = url;
    }

    /**
     * Create an instance of {@link FilePayload} from a {@link FileContent} external object.
     *
     * @param file A {@link FileContent} external object.
     * @return An instance of {@link FilePayload}, or null if the url cannot be parsed.
     */
    @Nullable
    public static FilePayload fromExternal(@NonNull FileContent file) {
        // Returned as null when the URL string is malformed, after logging.
        FilePayload filePayload = null;
        String urlStr = file.getURL();
        try {
            URL url = new URL(urlStr);
            filePayload = new FilePayload(file.getName(), file.getType(), url);
        } catch (MalformedURLException e) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "File message: unable to parse url " + urlStr + ". Ignoring...");
        }
        return filePayload;
    }

    /**
     * @return True if the file mime type is an image.
     */
    public boolean isImage() {
        // Locale.ROOT keeps the lower-casing independent of the device locale, for example the
        // Turkish dotless i. Parameters such as "; charset" are not stripped, so they make the
        // match fail.
        return MIME_TYPES.contains(type.toLowerCase(Locale.ROOT));
    }

    /**
     * @return The file name.
     */
    @NonNull
    public String getName() {
        return name;
    }

    /**
     * @return The file URL.
     */
    @NonNull
    public URL getUrl() {
        return url;
    }

    /**
     * Open the file's URL.
     *
     * @param context An instance of {@link Context}.
     */
    public void open(@NonNull Context context) {
        // Passes the URL as a string in its full external form.
        UrlLauncher.open(context, url.toExternalForm());
    }

    /**
     * Create a {@link FileContent} external object from a {@link FilePayload}.
     *
     * @return The generated {@link FileContent}.
     */
    @NonNull
    @Override
    public Content toContent() {
        return new FileContent(name, url.toExternalForm(), type);
    }

    /**
     * Image MIME types recognised by isImage; both "image/jpg" and "image/jpeg" are listed so
     * either spelling matches.
     */
    public enum MimeType {
        BMP("image/bmp"),
        XBMP("image/x-bitmap"),
        GIF("image/gif"),
        XICON("image/x-icon"),
        JPG("image/jpg"),
        JPEG(JPEG_MIME_TYPE),
        PNG("image/png"),
        TIFF("image/tiff");

        private final String mimeType;

        MimeType(String mimeType) {
            this.mimeType = mimeType;
        }

    }
}

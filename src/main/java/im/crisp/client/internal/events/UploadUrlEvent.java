package im.crisp.client.internal.events;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.ErrorEvent;

import java.net.URL;

/**
 * Built by Gson through the private constructor, so every field stays null or zero when its key is
 * absent.
 */
public class UploadUrlEvent extends ErrorEvent {
    /**
     * Event name `bucket:url:upload:generated` for a generated upload URL.
     */
    public static final String UPLOAD_URL_GENERATED_EVENT = "bucket:url:upload:generated";

    /**
     * An upload URL response object containing both a resource and a signed upload URL.
     */
    private static final class UploadUrls {
        @SerializedName("resource")
        private URL resource;
        @SerializedName("signed")
        private URL signed;
    }

    /**
     * Bucket policy details.
     * <p>Use gson parser to map the JSON data to the object's properties.</p>
     */
    private static final class Policy {
        /**
         * Stays 0 when the policy object lacks "size_limit".
         */
        @SerializedName("size_limit")
        private int sizeLimit;
    }

    @SerializedName("id")
    private String uploadId;
    @SerializedName("type")
    private String type;
    @SerializedName("from")
    private String sender;
    @SerializedName("identifier")
    private String fileIdentifier;
    @SerializedName("url")
    private UploadUrls url;
    @SerializedName("policy")
    private Policy policy;

    /**
     * Gson calls this no-argument constructor, so the event name is set even though it is never
     * deserialized.
     */
    private UploadUrlEvent() {
        eventName = UPLOAD_URL_GENERATED_EVENT;
    }

    /**
     * Gets the uploadId associated with this upload attempt.
     *
     * @return The uploadId
     */
    public final String getUploadId() {
        return uploadId;
    }

    /**
     * Gets the size limit of the upload.
     *
     * @return The size limit, or 0 if no policy was received
     */
    public final int getSizeLimit() {
        // A result of 0 means either no policy or a policy without a limit; callers cannot tell
        // the two apart.
        return policy != null ? policy.sizeLimit : 0;
    }

    /**
     * The resource URL of the uploaded file.
     *
     * @return The URL as a {@link URL} object
     */
    @SuppressWarnings("unused")
    @Nullable
    public final URL getResourceUrl() {
        return url != null ? url.resource : null;
    }

    /**
     * The signed URL to which the binary file can be uploaded to.
     *
     * @return The URL as a {@link URL} object
     */
    @Nullable
    public final URL getSignedUrl() {
        return url != null ? url.signed : null;
    }

    /**
     * Check if a signed URL is available.
     *
     * @return True if signed is available, False otherwise
     */
    public final boolean hasSignedUrl() {
        // False when the "url" object is missing or has no parseable "signed" entry.
        return getSignedUrl() != null;
    }
}

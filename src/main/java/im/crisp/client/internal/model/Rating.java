package im.crisp.client.internal.model;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Represents the payload of an action within the plugin to send a rating to the backend.
 */
public final class Rating {

    /**
     * The amount of stars to rate the support session.
     */
    @SerializedName("stars")
    private int stars;

    /**
     * Plain-text comment about the support session.
     */
    @SerializedName("comment")
    private String comment;

    /**
     * Constructs a new Rating instance for the data payload.
     *
     * @param stars   Amount of stars for the session rating.
     * @param comment Text comment for the session rating.
     */
    public Rating(int stars, @NonNull String comment) {
        // No range check is done on stars; the value is sent as given.
        this.stars = stars;
        this.comment = comment;
    }
}

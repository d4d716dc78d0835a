package im.crisp.client.external.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Where the user's company is, sent inside {@link Company}.
 */
public final class Geolocation {

    // Members

    /**
     * City. (Example: Nantes)
     */
    @SerializedName("city")
    @Nullable
    private final String city;

    /**
     * Country code. (Example: FR)
     */
    @SerializedName("country")
    @Nullable
    private final String country;

    // Lifecycle

    public Geolocation(@Nullable final String city, @Nullable final String country) {
        // Both parts are optional, and the country is not checked against any code list.
        this.city = city;
        this.country = country;
    }

    // Debugging

    @Override
    @NonNull
    public String toString() {
        // This is for logs only, e.g. "[Nantes, FR]".
        return "[" + this.city + ", " + this.country + "]";
    }

}

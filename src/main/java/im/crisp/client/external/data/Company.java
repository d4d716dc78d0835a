package im.crisp.client.external.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * The user's company, set with {@link im.crisp.client.external.Crisp#setUserCompany(Company)} and
 * sent as the "company" of session:set_company.
 */
public final class Company {

    // Members

    /**
     * Company name.
     */
    @SerializedName("name")
    @Nullable
    private final String name;

    /**
     * Company website.
     */
    @SerializedName("url")
    @Nullable
    private final URL url;

    /**
     * Company description.
     */
    @SerializedName("description")
    @Nullable
    private final String description;

    /**
     * The user's job in the company.
     */
    @SerializedName("employment")
    @Nullable
    private final Employment employment;

    /**
     * Where the company is.
     */
    @SerializedName("geolocation")
    @Nullable
    private final Geolocation geolocation;

    // Lifecycle

    public Company(@Nullable final String name, @Nullable final URL url, @Nullable final String description,
                    @Nullable final Employment employment, @Nullable final Geolocation geolocation) {
        // Every part is optional and kept as given. Gson writes the URL in its string form.
        this.name = name;
        this.url = url;
        this.description = description;
        this.employment = employment;
        this.geolocation = geolocation;
    }

    // Debugging

    @Override
    @NonNull
    public String toString() {
        // This is for logs only. An empty part prints as null, e.g. "[null, null, null, null,
        // null]" for a company built with nothing.
        return "[" + this.name + ", " + this.url + ", " + this.description + ", " + this.employment + ", " + this.geolocation + "]";
    }

}

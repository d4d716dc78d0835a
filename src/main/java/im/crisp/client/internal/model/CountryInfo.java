package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Represents the possible response to a country-code query.
 */
public final class CountryInfo {

    /**
     * A code identifying a specific country.
     */
    @SerializedName("country")
    @Nullable
    private String country;
}

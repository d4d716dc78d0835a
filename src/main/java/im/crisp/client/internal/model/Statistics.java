package im.crisp.client.internal.model;

import com.google.gson.annotations.SerializedName;

/**
 * Represents the response to a request for statistics by the backend.
 */
public final class Statistics {

    /**
     * Mean value of the statistics.
     */
    @SerializedName("mean")
    private long mean;

    /**
     * Represents the number of samples from which the mean was calculated.
     */
    @SerializedName("count")
    private int count;

    /**
     * Retrieves the mean value of the statistics.
     *
     * @return The value of the mean parameter.
     */
    public final long getMean() {
        // The count field is parsed but not exposed; only the mean is read.
        return mean;
    }
}

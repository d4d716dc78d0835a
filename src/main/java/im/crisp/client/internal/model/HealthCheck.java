package im.crisp.client.internal.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Represents the response to a health-check query provided by the backend.
 */
public final class HealthCheck {

    /**
     * Represents the current health state reported by the backend.
     */
    public enum HealthState {

        /**
         * The service is healthy.
         */
        @SerializedName("healthy")
        HEALTHY,

        /**
         * The service is dead.
         */
        @SerializedName("dead")
        DEAD
    }

    /**
     * The current health state reported by the backend.
     */
    @SerializedName("health")
    @NonNull
    private HealthCheck.HealthState health;

    /**
     * The date since which the current health state applies.
     */
    @SerializedName("since")
    @Nullable
    private Date since;

    /**
     * This is non-null only if the backend sent a state that maps to HEALTHY or DEAD; unknown
     * strings are not guaranteed to be handled.
     */
    @NonNull
    public HealthState getHealth() {
        return health;
    }

    /**
     * The value is null when the backend omits the since date.
     */
    @Nullable
    public Date getSince() {
        return since;
    }
}

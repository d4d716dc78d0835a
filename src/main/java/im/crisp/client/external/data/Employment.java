package im.crisp.client.external.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * The user's job in their company, sent inside {@link Company}.
 */
public final class Employment {

    // Members

    /**
     * Job title. (Example: CTO)
     */
    @SerializedName("title")
    @Nullable
    private final String title;

    /**
     * Job role. (Example: Software Engineer)
     */
    @SerializedName("role")
    @Nullable
    private final String role;

    // Lifecycle

    public Employment(@Nullable final String title, @Nullable final String role) {
        // Both parts are optional.
        this.title = title;
        this.role = role;
    }

    // Debugging

    @Override
    @NonNull
    public String toString() {
        // This is for logs only, e.g. "[CTO, null]" when no role is given.
        return "[" + this.title + ", " + this.role + "]";
    }

}

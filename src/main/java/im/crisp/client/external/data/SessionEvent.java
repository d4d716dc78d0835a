package im.crisp.client.external.data;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * An event of the user's session, pushed with
 * {@link im.crisp.client.external.Crisp#pushSessionEvent(SessionEvent)} and sent in the "events"
 * of session:event.
 */
public final class SessionEvent {

    // Members

    /**
     * Event name.
     */
    @SerializedName("name")
    @NonNull
    private final String name;

    /**
     * Event color.
     */
    @SerializedName("color")
    @NonNull
    private final Color color;

    /**
     * Event data, set with setInt, setBool and setString.
     */
    @SerializedName("data")
    @NonNull
    private final JsonObject data = new JsonObject();

    // Lifecycle

    public SessionEvent(@NonNull final String name, @NonNull final Color color) {
        // Name and color are not checked. The data starts empty and is filled by the setters
        // afterwards.
        this.name = name;
        this.color = color;
    }

    // Mutators

    /**
     * Set an integer value in the event data; a value set before under the same key is replaced.
     */
    public void setInt(@NonNull final String key, final int value) {
        // The last setter called for a key wins, whatever its type: setInt("plan", 1) then
        // setString("plan", "pro") leaves "pro".
        this.data.addProperty(key, value);
    }

    /**
     * Set a boolean value in the event data; a value set before under the same key is replaced.
     */
    public void setBool(@NonNull final String key, final boolean value) {
        this.data.addProperty(key, value);
    }

    /**
     * Set a string value in the event data; a value set before under the same key is replaced.
     */
    public void setString(@NonNull final String key, @NonNull final String value) {
        this.data.addProperty(key, value);
    }

    // Debugging

    @Override
    @NonNull
    public String toString() {
        // The data prints as its JSON, e.g. {"plan":"pro"}.
        return "[" + this.name + ", " + this.color + ", " + this.data + "]";
    }

    // Enumerations

    /**
     * Color of the event.
     */
    public enum Color {
        /**
         * The serialized names are the lower-case values sent to the server. Renaming a constant
         * leaves the JSON unchanged; changing a serialized name does not.
         */
        @SerializedName("black")
        BLACK,
        @SerializedName("blue")
        BLUE,
        @SerializedName("brown")
        BROWN,
        @SerializedName("green")
        GREEN,
        @SerializedName("grey")
        GREY,
        @SerializedName("orange")
        ORANGE,
        @SerializedName("pink")
        PINK,
        @SerializedName("purple")
        PURPLE,
        @SerializedName("red")
        RED,
        @SerializedName("yellow")
        YELLOW
    }

}

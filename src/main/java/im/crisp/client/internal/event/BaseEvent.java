package im.crisp.client.internal.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.json.GsonProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base event class for deserializing event bodies.
 */
public abstract class BaseEvent {
    /**
     * Gets deserialized event body from recognized event JSONObject.
     *
     * @param eventData The event JSONObject
     * @param classType The event body class type
     * @param <T>       The event body class type
     * @return The de-serialized event body
     */
    @Nullable
    public static <T> T fromJsonObject(JSONObject eventData, Class<T> classType) {
        // Uses the plain Gson, not the serialized one, so the body is mapped the same way
        // toJsonObject writes it.
        Gson gson = im.crisp.client.internal.json.GsonProvider.getGson();
        // Round-trips through a string because Gson cannot read an org.json JSONObject directly.
        String targetEventAsJson = eventData.toString();
        return gson.fromJson(targetEventAsJson, classType);
    }

    /**
     * Transient makes Gson skip this field both ways, so the name never appears in the output and
     * is never read from input; each subclass constructor sets it instead.
     */
    @SerializedName("eventName")
    @NonNull
    protected transient String eventName;

    /**
     * Gets the name of the event.
     *
     * @return The event name
     */
    @NonNull
    public final String getEventName() {
        return eventName;
    }

    /**
     * Gets the JSONObject representation of the event.
     *
     * @return The event in JSONObject form
     */
    @Nullable
    public JSONObject toJsonObject() {
        Gson gson = GsonProvider.getGson();
        try {
            // Gson reflects on the runtime subclass, so every non-transient subclass field is
            // written.
            return new JSONObject(gson.toJson(this));
        } catch (JSONException e) {
            Crisp.logError("Crisp", e);
        }
        // Null means the Gson output could not be parsed back into a JSONObject; the error has
        // already been logged.
        return null;
    }

    /**
     * Gets the serialized JSONObject representation of the event.
     *
     * @return The serialized event in JSONObject form
     */
    @Nullable
    public JSONObject toSerializedJsonObject() {
        // Differs from toJsonObject only in which Gson instance is used; the same null-on-failure
        // rule applies.
        Gson gson = GsonProvider.getSerializedGson();
        try {
            return new JSONObject(gson.toJson(this));
        } catch (JSONException e) {
            Crisp.logError("Crisp", e);
        }
        return null;
    }
}

package im.crisp.client.internal.theme;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * Helpers on Gson JSON objects.
 */
public final class JsonUtils {

    /**
     * Removes every key of the object.
     */
    public static void clear(@NonNull JsonObject object) {
        // Iterates over a copy of the keys, because removing from the object while walking its own
        // key set would throw ConcurrentModificationException.
        for (String key : new ArrayList<>(object.keySet())) {
            object.remove(key);
        }
    }

    /**
     * @return Whether the object is null or has no key.
     */
    public static boolean isEmpty(@Nullable JsonObject object) {
        return object == null || object.size() == 0;
    }

    /**
     * Copies every key of the source into the target; keys that already exist are overwritten,
     * so {a:1} merged with {a:2,b:3} gives {a:2,b:3}.
     *
     * @param source The new keys.
     * @param target The object that receives them.
     */
    public static void merge(@NonNull JsonObject source, @NonNull JsonObject target) {
        for (Map.Entry<String, JsonElement> e : source.entrySet()) {
            // Keys found only in the target are kept.
            target.add(e.getKey(), e.getValue());
        }
    }
}

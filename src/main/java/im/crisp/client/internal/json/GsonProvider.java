package im.crisp.client.internal.json;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import im.crisp.client.internal.content.AnimationPayload;
import im.crisp.client.internal.content.AudioPayload;
import im.crisp.client.internal.content.CarouselPayload;
import im.crisp.client.internal.content.ContentPayload;
import im.crisp.client.internal.content.FieldPayload;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.content.PickerInput;
import im.crisp.client.internal.content.TextInput;
import im.crisp.client.internal.data.ChatMessage;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

/**
 * The Gson instances of the SDK, which read and write the socket protocol:
 * <ul>
 * <li>dates are epoch milliseconds;</li>
 * <li>a text content is the text itself;</li>
 * <li>in an object that has a message type and a content (a message, a message event), the
 * content is read as the payload class the type names; a content without a type next to it
 * (message:updated) is recognised by its keys.</li>
 * </ul>
 */
public final class GsonProvider {

    private static final String TYPE_KEY = "type";
    private static final String CONTENT_KEY = "content";
    private static final String TEXT_KEY = "text";

    @Nullable
    private static Gson gson;
    @Nullable
    private static Gson settingsGson;
    @Nullable
    private static Gson serializedGson;

    /**
     * @return The Gson of the socket events and the cached objects.
     */
    @NonNull
    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = newBuilder().create();
        }
        return gson;
    }

    /**
     * @return The Gson of the cached settings and upload draft, which also keeps the transient
     * fields (the plugin registry; the draft's file, size and URL).
     */
    @NonNull
    public static synchronized Gson getSettingsGson() {
        if (settingsGson == null) {
            // This replaces Gson's default exclusion of transient and static fields, so transient
            // fields are read and written while static ones stay excluded.
            settingsGson = newBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();
        }
        return settingsGson;
    }

    /**
     * @return The Gson of the logged events, which also writes the fields that are null.
     */
    @NonNull
    public static synchronized Gson getSerializedGson() {
        if (serializedGson == null) {
            serializedGson = newBuilder().serializeNulls().create();
        }
        return serializedGson;
    }

    @NonNull
    private static GsonBuilder newBuilder() {
        // Every Gson gets the same adapters, so all three read and write the same protocol.
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateAdapter().nullSafe())
                .registerTypeHierarchyAdapter(Uri.class, new UriAdapter().nullSafe())
                .registerTypeAdapter(TextInput.class, new TextInputAdapter().nullSafe())
                .registerTypeAdapter(ContentPayload.class, new ContentPayloadAdapter())
                .registerTypeAdapterFactory(new TypedContentAdapterFactory());
    }

    /**
     * Uris as their string form.
     */
    private static final class UriAdapter extends TypeAdapter<Uri> {
        @Override
        public void write(JsonWriter out, Uri uri) throws IOException {
            out.value(uri.toString());
        }

        @Override
        public Uri read(JsonReader in) throws IOException {
            return Uri.parse(in.nextString());
        }
    }

    /**
     * Dates as epoch milliseconds.
     */
    private static final class DateAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter out, Date date) throws IOException {
            out.value(date.getTime());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            try {
                // Reads a number, or a string holding one.
                return new Date(in.nextLong());
            } catch (NumberFormatException e) {
                // A fraction or a non-numeric string fails here, and the error names the path.
                // Other token kinds fail in nextLong itself.
                throw new JsonParseException("Not a timestamp at " + in.getPath(), e);
            }
        }
    }

    /**
     * A text content is the text itself; an object holding a "text" is read too.
     */
    private static final class TextInputAdapter extends TypeAdapter<TextInput> {
        @Override
        public void write(JsonWriter out, TextInput textInput) throws IOException {
            out.value(textInput.getText());
        }

        @Override
        public TextInput read(JsonReader in) throws IOException {
            // In the object form only a string "text" counts. Other keys, and a non-string "text",
            // are skipped. Without a text the result is null, not an error.
            if (in.peek() == JsonToken.BEGIN_OBJECT) {
                String text = null;
                in.beginObject();
                while (in.hasNext()) {
                    if (TEXT_KEY.equals(in.nextName()) && in.peek() == JsonToken.STRING) {
                        text = in.nextString();
                    } else {
                        in.skipValue();
                    }
                }
                in.endObject();
                return text != null ? new TextInput(text) : null;
            }
            // JsonReader also returns a number here as its string, so 12 reads as the text "12".
            return new TextInput(in.nextString());
        }
    }

    /**
     * A content of unknown class: written as its own class, read as the class its keys show.
     */
    private static final class ContentPayloadAdapter implements JsonSerializer<ContentPayload>, JsonDeserializer<ContentPayload> {
        @Override
        public JsonElement serialize(ContentPayload src, Type typeOfSrc, JsonSerializationContext context) {
            // The runtime class picks the subclass's adapter, so its own fields are written. This
            // adapter is registered for ContentPayload exactly, so that call does not come back
            // here.
            return context.serialize(src, src.getClass());
        }

        @Override
        public ContentPayload deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            Class<? extends ContentPayload> payloadClass = guessPayloadClass(json);
            if (payloadClass == null) {
                throw new JsonParseException("Unknown message content: " + json);
            }
            return context.deserialize(json, payloadClass);
        }

        @Nullable
        private static Class<? extends ContentPayload> guessPayloadClass(@NonNull JsonElement json) {
            if (json.isJsonPrimitive()) {
                return TextInput.class;
            }
            if (!json.isJsonObject()) {
                return null;
            }
            JsonObject object = json.getAsJsonObject();
            // The first matching key wins, so the order matters. For example, {"name", "url"} is a
            // FilePayload. "text" comes last, so a payload that also carries a text keeps its own
            // class.
            if (object.has("choices")) {
                return PickerInput.class;
            } else if (object.has("targets")) {
                return CarouselPayload.class;
            } else if (object.has("explain")) {
                return FieldPayload.class;
            } else if (object.has("name")) {
                return FilePayload.class;
            } else if (object.has("duration")) {
                return AudioPayload.class;
            } else if (object.has("url")) {
                return AnimationPayload.class;
            } else if (object.has(TEXT_KEY)) {
                return TextInput.class;
            }
            return null;
        }
    }

    /**
     * For every class that has both a {@link ChatMessage.ContentType} field and a
     * {@link ContentPayload} field: the content is read as the class its type names. An object
     * whose type is unknown or whose content is missing is read as null (the message is skipped).
     */
    private static final class TypedContentAdapterFactory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
            // Finds the first non-static field whose declared type is exactly ContentPayload,
            // searching the class before its superclasses.
            final Field contentField = findField(typeToken.getRawType(), ContentPayload.class);
            if (contentField == null || findField(typeToken.getRawType(), ChatMessage.ContentType.class) == null) {
                // Returning null leaves the type to Gson's other adapters.
                return null;
            }
            // The field may be private or declared in a superclass.
            contentField.setAccessible(true);
            // The delegate skips this factory, so reading the rest of the object does not recurse
            // here.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, typeToken);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // The whole object is read first, so the type is known whatever the key order.
                    JsonElement element = elementAdapter.read(in);
                    if (!element.isJsonObject()) {
                        // JSON null and non-object values go straight to the delegate.
                        return delegate.fromJsonTree(element);
                    }
                    JsonObject object = element.getAsJsonObject().deepCopy();
                    JsonElement typeElement = object.get(TYPE_KEY);
                    // The content is removed so the delegate does not read it again through
                    // ContentPayloadAdapter. That adapter guesses by keys and throws on content it
                    // can't place.
                    JsonElement contentElement = object.remove(CONTENT_KEY);
                    // Gson reads an unknown enum name as null, so an unknown type and a missing
                    // type both end here as null.
                    ChatMessage.ContentType type = typeElement != null ? gson.fromJson(typeElement, ChatMessage.ContentType.class) : null;
                    Class<? extends ContentPayload> payloadClass = getPayloadClass(type);
                    if (payloadClass == null || contentElement == null || contentElement.isJsonNull()) {
                        return null;
                    }
                    // This can still be null, for example an object content without a text read as
                    // TextInput.
                    ContentPayload content = gson.fromJson(contentElement, payloadClass);
                    if (content == null) {
                        return null;
                    }
                    T value = delegate.fromJsonTree(object);
                    try {
                        // The content is set after the delegate has built the object, so the
                        // delegate cannot overwrite it.
                        contentField.set(value, content);
                    } catch (IllegalAccessException e) {
                        throw new JsonParseException(e);
                    }
                    return value;
                }
            };
        }

        @Nullable
        private static Class<? extends ContentPayload> getPayloadClass(@Nullable ChatMessage.ContentType type) {
            // A null or unmapped type yields null. If several classes share a type, the first one
            // met in iteration wins.
            for (Map.Entry<Class<? extends ContentPayload>, ChatMessage.ContentType> entry : ChatMessage.ContentType.CLASS_TO_TYPE.entrySet()) {
                if (entry.getValue() == type) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Nullable
        private static Field findField(@NonNull Class<?> rawType, @NonNull Class<?> fieldType) {
            // Superclasses are searched up to Object; interfaces are not.
            for (Class<?> current = rawType; current != null && current != Object.class; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    // A field declared as a subclass, such as TextInput, does not match.
                    if (field.getType() == fieldType && !Modifier.isStatic(field.getModifiers())) {
                        return field;
                    }
                }
            }
            return null;
        }
    }
}

package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.external.data.message.content.TextContent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for message content payloads, converted to and from external {@link Content} objects.
 */
public abstract class ContentPayload {

    /**
     * Maps each external content class to the payload class whose static fromExternal accepts it;
     * the lookup is by exact class, so subclasses are not found.
     */
    private static final Map<Class<? extends Content>, Class<? extends ContentPayload>> PAYLOAD_TYPES = new HashMap<>();

    static {
        // Fill all the payload types.
        PAYLOAD_TYPES.put(AnimationContent.class, AnimationPayload.class);
        // Every class added here must declare a public static fromExternal taking exactly this
        // content class, or the reflective lookup fails.
        PAYLOAD_TYPES.put(AudioContent.class, AudioPayload.class);
        PAYLOAD_TYPES.put(CarouselContent.class, CarouselPayload.class);
        PAYLOAD_TYPES.put(FieldContent.class, FieldPayload.class);
        PAYLOAD_TYPES.put(FileContent.class, FilePayload.class);
        // Picker and text content map to input classes rather than to classes named as payloads.
        PAYLOAD_TYPES.put(PickerContent.class, PickerInput.class);
        PAYLOAD_TYPES.put(TextContent.class, TextInput.class);
    }

    /**
     * Create a {@link ContentPayload} from a {@link Content} external object.
     *
     * @param content The {@link Content} external object.
     * @return The attached {@link ContentPayload} class.
     * @throws IllegalArgumentException If the content type does not match any of the {@link ContentPayload} types.
     */
    @Nullable
    public static ContentPayload fromContent(@NonNull Content content) throws IllegalArgumentException {
        // getClass gives the runtime class, which must equal a map key exactly.
        Class<? extends Content> contentType = content.getClass();
        Class<? extends ContentPayload> payloadType = PAYLOAD_TYPES.get(contentType);
        if (payloadType != null) {
            try {
                // getMethod needs the exact parameter type; a factory declared with a supertype
                // parameter would not match.
                Method factory = payloadType.getMethod("fromExternal", contentType);
                // Static method, so the receiver is null. The result can be null when the factory
                // rejects the content, for example on a bad URL.
                return (ContentPayload) factory.invoke(null, content);
            } catch (Exception e) {
                // Reflection failures, and any exception thrown inside the factory, are rethrown
                // as the same "Unknown" error with the cause kept.
                throw new IllegalArgumentException("Unknown " + contentType.getSimpleName() + " content. Ignoring...", e);
            }
        }
        // Reached only when the content class has no entry in the map.
        throw new IllegalArgumentException("Unknown " + contentType.getSimpleName() + " content. Ignoring...");
    }

    /**
     * Create a {@link Content} external object.
     *
     * @return The generated {@link Content}.
     */
    @Nullable
    public abstract Content toContent();

    /**
     * Copy state from a previous payload. Does nothing by default.
     *
     * @param previousPayload The previous content object.
     */
    public void mergeFrom(@NonNull ContentPayload previousPayload) {
        // Do nothing.
    }

    /**
     * @return True if this payload is missing required data.
     */
    public boolean isInvalid() {
        // By default a payload is always treated as valid; subclasses override this to report
        // missing data.
        return false;
    }

}

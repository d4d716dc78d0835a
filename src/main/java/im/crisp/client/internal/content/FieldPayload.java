package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;

/**
 * Payload of a form field the user fills in. Its value is checked against the required flag, and
 * its excerpt is kept across updates.
 */
public final class FieldPayload extends ContentPayload {

    /**
     * The id of the field.
     */
    @SerializedName("id")
    private String id;

    /**
     * The text of the field.
     */
    @SerializedName("text")
    private String text;

    /**
     * The explanation text of the field.
     */
    @SerializedName("explain")
    private String explain;

    /**
     * Field value.
     */
    @SerializedName("value")
    @Nullable
    private String value;

    /**
     * Whether the field is required to input some text or not.
     */
    @SerializedName("required")
    private boolean required;

    /**
     * Transient property for storing the excerpt.
     */
    @SerializedName("excerpt")
    @Nullable
    private transient String excerpt;

    /**
     * Create an instance of {@link FieldPayload} from an {@link FieldContent} external object.
     *
     * @param field An {@link FieldContent} external object.
     * @return An instance of {@link FieldPayload}.
     */
    @NonNull
    public static FieldPayload fromExternal(@NonNull FieldContent field) {
        // Built field by field through the implicit constructor; every field is copied from the
        // external object.
        FieldPayload fieldPayload = new FieldPayload();
        fieldPayload.id = field.getId();
        fieldPayload.text = field.getText();
        fieldPayload.explain = field.getExplain();
        fieldPayload.value = field.getValue();
        fieldPayload.required = field.isRequired();
        return fieldPayload;
    }

    /**
     * @return The explanation text of the field.
     */
    @NonNull
    public String getExplain() {
        return explain;
    }

    /**
     * @return The field text.
     */
    @NonNull
    public String getText() {
        return text;
    }

    /**
     * @return The field value.
     */
    @Nullable
    public String getValue() {
        return value;
    }

    /**
     * Change the current field value.
     *
     * @param value The new field value.
     */
    public void setValue(@Nullable String value) {
        this.value = value;
    }

    /**
     * @return The field excerpt, or an empty string if none is set.
     */
    @NonNull
    public String getExcerpt() {
        // Never returns null, so callers can use the result directly; an unset excerpt reads as an
        // empty string.
        return excerpt != null ? excerpt : "";
    }

    /**
     * Change the current field excerpt.
     *
     * @param excerpt The new field excerpt.
     */
    public void setExcerpt(@Nullable String excerpt) {
        this.excerpt = excerpt;
    }

    /**
     * Merge two {@link FieldPayload}s. We have to preserve the last
     * excerpt that we have from our previous content object.
     *
     * @param previousField The previous content object.
     */
    @Override
    public void mergeFrom(@NonNull ContentPayload previousField) {
        if (previousField instanceof FieldPayload) {
            // The excerpt is transient and so not serialized; without this copy a newly received
            // payload would lose the locally set excerpt. Payloads of other types are ignored.
            excerpt = ((FieldPayload) previousField).excerpt;
        }
    }

    @Override
    public boolean isInvalid() {
        // Only required fields can be invalid, and only while no value is set; an empty string
        // still counts as present.
        return required && value == null;
    }

    /**
     * Create a {@link FieldContent} external object from an {@link FieldPayload}.
     *
     * @return The generated {@link FieldContent}.
     */
    @NonNull
    @Override
    public Content toContent() {
        // The excerpt is not passed on, so it exists only inside this payload.
        return new FieldContent.Builder(id, text, explain)
                .setValue(value)
                .setRequired(required)
                .build();
    }

}

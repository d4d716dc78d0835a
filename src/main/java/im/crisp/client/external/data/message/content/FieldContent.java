package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * Form field message. Its value is the only mutable state among these content types.
 */
public final class FieldContent extends Content {

    // Members

    /**
     * Identifier of the field to allow value mapping from extra data.
     */
    @SerializedName("id")
    @NonNull
    private final String id;

    /**
     * Text message.
     */
    @SerializedName("text")
    @NonNull
    private final String text;

    /**
     * Gives more details to the user on how to answer properly.
     */
    @SerializedName("explain")
    @NonNull
    private final String explain;

    /**
     * Current answer if any.
     */
    @SerializedName("value")
    @Nullable
    private String value;

    /**
     * Sets field as required, preventing user from skipping it.
     */
    @SerializedName("required")
    private final boolean required;

    // Lifecycle

    private FieldContent(@NonNull final Builder builder) {

        // Value starts from the builder, but setValue can replace it later, even on a shared
        // instance.
        this.id = builder.id;
        this.text = builder.text;
        this.explain = builder.explain;
        this.value = builder.value;
        this.required = builder.required;

    }

    // Accessors

    /**
     * Get the identifier of the field to allow value mapping from extra data.
     *
     * @return A {@link String} that represents the identifier of the field.
     */
    @NonNull
    public String getId() {
        return this.id;
    }

    /**
     * Get the text message.
     *
     * @return A {@link String} that represents the desired text content of the message.
     */
    @NonNull
    public String getText() {
        return this.text;
    }

    /**
     * Get the details about how to answer properly.
     *
     * @return A {@link String} that represents the details about how to answer properly.
     */
    @NonNull
    public String getExplain() {
        return this.explain;
    }

    /**
     * Get the current answer if any.
     *
     * @return A {@link String} that represents the current answer of the user if any.
     */
    @Nullable
    public String getValue() {
        return this.value;
    }

    /**
     * Set the value of the current answer.
     *
     * @param value A {@link String} that represents the answer of the user if any.
     */
    public void setValue(@Nullable final String value) {
        // This change is made in place and has no synchronization, so any other holder of this
        // instance sees the new answer.
        this.value = value;
    }

    /**
     * Get the required state to prevent the user from skipping it.
     *
     * @return A {@code boolean} that indicates the required state of the field.
     */
    public boolean isRequired() {
        return this.required;
    }

    // Debugging

    @Override
    @NonNull
    public String toString() {
        // The closing quote of explain is emitted after the optional value part, so the quotes
        // still pair up whether the value is null or present.
        return "[" + Message.Type.FIELD + ", {" +
                "id: \"" + this.id + "\", " +
                "text: \"" + this.text + "\", " +
                "explain: \"" + this.explain + (
                    this.value != null
                    ? "\", value: \"" + this.value
                    : ""
                ) +
                "\", required: " + this.required +
                "}]";
    }

    // Builder

    public static final class Builder {

        // Members

        @NonNull
        private final String id;

        @NonNull
        private final String text;

        @NonNull
        private final String explain;

        @Nullable
        private String value;

        /**
         * Defaults to false, so a field is optional unless setRequired(true) is called.
         */
        private boolean required;

        // Lifecycle

        public Builder(@NonNull final String id, @NonNull final String text, @NonNull final String explain) {

            this.id = id;
            this.text = text;
            this.explain = explain;

        }

        // Mutators

        /**
         * Set the value of the current answer.
         *
         * @param value A {@link String} that represents the answer of the user if any.
         * @return A {@link Builder} to allow method chaining.
         */
        @NonNull
        public Builder setValue(@Nullable final String value) {

            this.value = value;
            return this;

        }

        /**
         * Set the required state to prevent the user from skipping it.
         *
         * @param required A {@code boolean} that indicates the required state of the field.
         * @return A {@link Builder} to allow method chaining.
         */
        @NonNull
        public Builder setRequired(final boolean required) {

            this.required = required;
            return this;

        }

        /**
         * Always succeeds, because the constructor enforces all three required strings.
         */
        @NonNull
        public FieldContent build() {
            return new FieldContent(this);
        }

    }

}

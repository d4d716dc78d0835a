package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

import java.util.List;

/**
 * Single-choice picker message. The id ties the selected value to extra data, much as in
 * FieldContent.
 */
public final class PickerContent extends Content {

    // Members

    /**
     * Identifier of the choices to allow value mapping from extra data.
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
     * Choices that should be displayed to the user.
     */
    @SerializedName("choices")
    @NonNull
    private final List<Choice> choices;

    /**
     * Sets picker required to prevent user from continuing until choice is selected.
     */
    @SerializedName("required")
    private final boolean required;

    // Lifecycle

    private PickerContent(@NonNull final Builder builder) {

        this.id = builder.id;
        this.text = builder.text;
        // The choices list is stored by reference and not copied, so later changes to it show up
        // in this picker.
        this.choices = builder.choices;
        this.required = builder.required;

    }

    // Accessors

    /**
     * Get the identifier of the choices to allow value mapping from extra data.
     *
     * @return A {@link String} that represents the identifier of the choices.
     */
    @NonNull
    public String getId() {
        return this.id;
    }

    /**
     * Get the text message.
     *
     * @return A {@link String} that represents the text message to send.
     */
    @NonNull
    public String getText() {
        return this.text;
    }

    /**
     * Get the choices of the picker.
     *
     * @return A {@link List} of {@link Choice} that represents the choices of the picker.
     */
    @NonNull
    public List<Choice> getChoices() {
        return this.choices;
    }

    /**
     * Get the required state of the picker.
     *
     * @return A {@code boolean} that represents the required state of the picker.
     */
    public boolean isRequired() {
        return this.required;
    }

    // Debugging

    @Override
    @NonNull
    public String toString() {
        // Choices render through Choice.toString, which leaves out a null icon or action.
        return "[" + Message.Type.PICKER + ", {" +
                "id: \"" + this.id + "\", " +
                "text: \"" + this.text + "\", " +
                "choices: " + this.choices + ", " +
                "required: " + this.required +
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
        private final List<Choice> choices;

        /**
         * Defaults to false unless setRequired(true) is called.
         */
        private boolean required;

        // Lifecycle

        public Builder(@NonNull final String id, @NonNull final String text, @NonNull final List<Choice> choices) {

            this.id = id;
            this.text = text;
            this.choices = choices;

        }

        // Mutators

        /**
         * Set the required state of the picker.
         *
         * @param required A {@code boolean} value that represents the required state of the picker.
         * @return A {@link Builder} to allow method chaining.
         */
        @NonNull
        public Builder setRequired(final boolean required) {

            // Only required can be set after construction; id, text and choices are fixed by the
            // constructor.
            this.required = required;
            return this;

        }

        /**
         * Build a new {@link PickerContent} based on data set to this {@link Builder}.
         *
         * @return A {@link PickerContent} built from the {@link Builder} fields.
         */
        @NonNull
        public PickerContent build() {
            return new PickerContent(this);
        }

    }

    // Models

    public static final class Choice {

        // Members

        /**
         * Value of the choice.
         */
        @SerializedName("value")
        @NonNull
        private final String value;

        /**
         * Displayed label of the choice.
         */
        @SerializedName("label")
        @NonNull
        private final String label;

        /**
         * Default selection.
         */
        @SerializedName("selected")
        private boolean selected;

        /**
         * URL of the icon.
         */
        @SerializedName("icon")
        @Nullable
        private final String icon;

        /**
         * Action linked to this choice.
         */
        @SerializedName("action")
        @Nullable
        private final Action action;

        // Lifecycle

        private Choice(@NonNull final Builder builder) {

            // Nothing here enforces that only one choice is marked selected; several can be
            // flagged.
            this.value = builder.value;
            this.label = builder.label;
            this.selected = builder.selected;
            this.icon = builder.icon;
            this.action = builder.action;

        }

        // Accessors

        /**
         * Get the value of the choice.
         *
         * @return A {@link String} that represents the choice value.
         */
        @NonNull
        public String getValue() {
            return this.value;
        }

        /**
         * Get the label of the choice.
         *
         * @return A {@link String} that represents the choice label.
         */
        @NonNull
        public String getLabel() {
            return this.label;
        }

        /**
         * Get the selected state of the choice.
         *
         * @return A {@code boolean} that represents the default selected state.
         */
        public boolean isSelected() {
            return this.selected;
        }

        /**
         * Get the icon URL of the choice.
         *
         * @return A {@link String} that represents the icon URL of the choice.
         */
        @Nullable
        public String getIcon() {
            // An empty icon string is reported as null, so callers only need to test for null. For
            // example, a value of "" returns null, and "x.png" returns "x.png".
            return this.icon != null && !this.icon.isEmpty() ? this.icon : null;
        }

        /**
         * Get the action of the choice.
         *
         * @return A {@link Action} that represents the action associated to the choice.
         */
        @Nullable
        public Action getAction() {
            return this.action;
        }

        // Debugging

        @Override
        @NonNull
        public String toString() {
            // This reads the raw icon field, so an empty icon still appears here as icon: "", even
            // though getIcon returns null for it.
            return "{" +
                    "value: \"" + this.value + "\", " +
                    "label: \"" + this.label + "\", " +
                    "selected: " + this.selected + (
                    this.icon != null
                            ? ", icon: \"" + this.icon + '"'
                            : ""
            ) + (
                    this.action != null
                            ? ", action: " + this.action
                            : ""
            ) + '}';
        }

        // Builder

        public static final class Builder {

            // Members

            @NonNull
            private final String value;

            @NonNull
            private final String label;

            /**
             * Defaults to false, so a choice is not preselected unless setSelected(true) is
             * called.
             */
            private boolean selected;

            @Nullable
            private String icon;

            @Nullable
            private Action action;

            // Lifecycle

            public Builder(@NonNull final String value, @NonNull final String label) {

                // Value and label are required and final; the icon, action and selected state are
                // optional.
                this.value = value;
                this.label = label;

            }

            // Mutators

            /**
             * Set the default selected state of the choice.
             *
             * @param selected A {@code boolean} that represents the default selected state of the choice.
             * @return A {@link Builder} to allow method chaining.
             */
            @NonNull
            public Builder setSelected(final boolean selected) {

                this.selected = selected;
                return this;

            }

            /**
             * Set the icon URL of the choice.
             *
             * @param icon A {@link String} that represents the icon URL of the choice.
             * @return A {@link Builder} to allow method chaining.
             */
            @NonNull
            public Builder setIcon(@Nullable final String icon) {

                this.icon = icon;
                return this;

            }

            /**
             * Set the action of the choice.
             *
             * @param action A {@link Action} that represents the action associated to the choice.
             * @return A {@link Builder} to allow method chaining.
             */
            @NonNull
            public Builder setAction(@Nullable final Action action) {

                this.action = action;
                return this;

            }

            /**
             * Build a new {@link Choice} based on data set to this {@link Builder}.
             *
             * @return A {@link Choice} built from the {@link Builder} fields.
             */
            @NonNull
            public Choice build() {
                // The empty-icon normalization happens in getIcon, not here, so the raw icon
                // string is stored as given.
                return new Choice(this);
            }

        }

        // Models

        public static final class Action {

            // Members

            /**
             * Type of the action.
             */
            @SerializedName("type")
            @NonNull
            private final Type type;

            /**
             * Target triggered by the action.
             */
            @SerializedName("target")
            @NonNull
            private final String target;

            // Lifecycle

            public Action(@NonNull final Type type, @NonNull final String target) {

                // Neither argument is validated; the target is stored as a plain string whatever
                // the type is.
                this.type = type;
                this.target = target;

            }

            // Accessors

            /**
             * Get the type of the action.
             *
             * @return A {@link Type} that represents the type of the action.
             */
            @NonNull
            public Type getType() {
                return this.type;
            }

            /**
             * Get the target of the action.
             *
             * @return A {@link String} that represents the target of the action.
             */
            @NonNull
            public String getTarget() {
                return this.target;
            }

            // Debugging

            @Override
            @NonNull
            public String toString() {
                // The enum is printed in quotes using its Java constant name, not its serialized
                // lowercase form.
                return "{" +
                        "type: \"" + this.type + "\", " +
                        "target: \"" + this.target + "\"" +
                        '}';
            }

            // Enumeration

            public enum Type {
                /**
                 * The serialized names are the wire values; the Java constant names can be renamed
                 * without changing the JSON.
                 */
                @SerializedName("frame")
                FRAME,
                @SerializedName("link")
                LINK
            }

        }

    }

}

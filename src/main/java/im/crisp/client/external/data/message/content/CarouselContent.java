package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

import java.util.List;

/**
 * Carousel message: a text line followed by a list of targets, each with its own buttons.
 */
public final class CarouselContent extends Content {

    // Members

    /**
     * Text line.
     */
    @SerializedName("text")
    @NonNull
    private final String text;

    /**
     * Targets.
     */
    @SerializedName("targets")
    @NonNull
    private final List<Target> targets;

    // Lifecycle

    public CarouselContent(@NonNull final String text, @NonNull final List<Target> targets) {

        // The list is stored by reference, not copied, so later changes the caller makes to it
        // show up in this content.
        this.text = text;
        this.targets = targets;

    }

    // Accessors

    /**
     * Get the description text of the carousel.
     *
     * @return A {@link String} that represents the description text of the carousel.
     */
    @NonNull
    public String getText() {
        return this.text;
    }

    /**
     * Get the list of carousel targets.
     *
     * @return A {@link List} of {@link Target}s that represents the carousel targets.
     */
    @NonNull
    public List<Target> getTargets() {
        // The stored list itself is returned, so callers can change the carousel's targets through
        // it.
        return this.targets;
    }

    // Debugging

    @Override
    @NonNull
    public String toString() {
        // The list renders through each target's toString, giving nested braces inside the
        // brackets.
        return "[" + Message.Type.CAROUSEL + ", {" +
                "text: \"" + this.text + "\", " +
                "targets: " + this.targets +
                "}]";
    }

    // Models

    public static final class Target {

        // Members

        /**
         * Target title.
         */
        @SerializedName("title")
        @NonNull
        private final String title;

        /**
         * Target description.
         */
        @SerializedName("description")
        @NonNull
        private final String description;

        /**
         * Buttons of the target.
         */
        @SerializedName("actions")
        @NonNull
        private final List<Action> actions;

        /**
         * URL of the target image.
         */
        @SerializedName("image")
        @Nullable
        private final String image;

        // Lifecycle

        private Target(@NonNull final Builder builder) {

            // Title, description and actions are required through the builder constructor; only
            // the image is optional.
            this.title = builder.title;
            this.description = builder.description;
            // The actions list is shared with the builder and the caller and is not copied.
            this.actions = builder.actions;
            this.image = builder.image;

        }

        // Accessors

        /**
         * Get the title of the target.
         *
         * @return A {@link String} that represents the title of the target.
         */
        @NonNull
        public String getTitle() {
            return this.title;
        }

        /**
         * Get the description of the target.
         *
         * @return A {@link String} that represents the description of the target.
         */
        @NonNull
        public String getDescription() {
            return this.description;
        }

        /**
         * List the buttons of the target.
         *
         * @return A {@link List} of {@link Action}s that represents the actions of the target (buttons).
         */
        @NonNull
        public List<Action> getActions() {
            return this.actions;
        }

        /**
         * Get the URL of the image of the target.
         *
         * @return A {@link String} that represents the URL of the image of the target.
         */
        @Nullable
        public String getImage() {
            return this.image;
        }

        // Debugging

        @Override
        @NonNull
        public String toString() {
            // The image is left out of the debug string when it is null, so the output length
            // depends on whether it is set.
            return "{" +
                    "title: \"" + this.title + "\", " +
                    "description: \"" + this.description + "\", " +
                    "actions: " + this.actions + (
                    this.image != null
                            ? ", image: \"" + this.image + '"'
                            : ""
            ) + "}";
        }

        // Builder

        public static final class Builder {

            // Members

            @NonNull
            private final String title;

            /**
             * The required fields are final and set only in the constructor, so no setter can
             * override them after creation.
             */
            @NonNull
            private final String description;

            @NonNull
            private final List<Action> actions;

            @Nullable
            private String image;

            // Lifecycle

            public Builder(@NonNull final String title, @NonNull final String description, @NonNull final List<Action> actions) {

                this.title = title;
                this.description = description;
                // An empty actions list is accepted and gives a target with no buttons.
                this.actions = actions;

            }

            // Mutator

            /**
             * Set the URL of the image of the target.
             *
             * @param image A {@link String} that represents the URL of the image of the target.
             * @return A {@link Builder} to allow method chaining.
             */
            @NonNull
            public Builder setImage(@Nullable final String image) {

                this.image = image;
                return this;

            }

            /**
             * Build a new {@link Target} based on data set to this {@link Builder}.
             *
             * @return A {@link Target} built from the {@link Builder} fields.
             */
            @NonNull
            public Target build() {
                // Since the required fields are final, several targets built from one builder
                // share the same actions list.
                return new Target(this);
            }

        }

        // Models

        public static final class Action {

            // Members

            /**
             * Text displayed in the button.
             */
            @SerializedName("label")
            @NonNull
            private final String label;

            /**
             * URL to redirect the user to when clicking on the button.
             */
            @SerializedName("url")
            @NonNull
            private final String url;

            // Lifecycle

            public Action(@NonNull final String label, @NonNull final String url) {

                // Neither label nor url is validated; an empty URL is stored unchanged.
                this.label = label;
                this.url = url;

            }

            // Accessors

            /**
             * Get the text label of the action.
             *
             * @return A {@link String} that represents the label of the action.
             */
            @NonNull
            public String getLabel() {
                return this.label;
            }

            /**
             * Get the redirection URL of the action.
             *
             * @return A {@link String} that represents the redirection URL of the action.
             */
            @NonNull
            public String getUrl() {
                return this.url;
            }

            // Debugging

            @Override
            @NonNull
            public String toString() {
                // Nested debug form without a type prefix, since it is shown inside a target's
                // actions list.
                return "{" +
                        "label: \"" + this.label + "\", " +
                        "url: \"" + this.url + "\"" +
                        "}";
            }

        }

    }

}

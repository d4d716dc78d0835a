package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class represent the carousel's payload.
 */
public final class CarouselPayload extends ContentPayload {

    /**
     * Carousel's text.
     */
    @SerializedName("text")
    @NonNull
    private String text;

    /**
     * Carousel's targets.
     */
    @SerializedName("targets")
    @NonNull
    private List<Target> targets;

    private CarouselPayload(@NonNull String text, @NonNull List<Target> targets) {
        this.text = text;
        this.targets = targets;
    }

    /**
     * Create an instance of {@link CarouselPayload} from a {@link CarouselContent} external object.
     *
     * @param carousel An {@link CarouselContent} external object.
     * @return An instance of {@link CarouselPayload}.
     */
    @NonNull
    public static CarouselPayload fromExternal(@NonNull CarouselContent carousel) {
        // Targets and their actions are copied into new lists, so later edits to the external
        // carousel do not reach this payload.
        return new CarouselPayload(carousel.getText(), Target.fromExternalList(carousel.getTargets()));
    }

    /**
     * Create an instance of {@link CarouselPayload} example for demo.
     *
     * @return The example.
     */
    public static CarouselPayload sample() {
        // The single action list is shared by both sample cards; changing it through one card
        // changes the other.
        List<Target.Action> actions = Collections.singletonList(new Target.Action("Whats The Story", "https://brand.example/"));
        // Arrays.asList gives a fixed-size list, so the sample's targets cannot be added to or
        // removed.
        return new CarouselPayload(
                "Here are 3 other brands that are using our feature",
                Arrays.asList(
                        new Target("Northwind Studio", "See how they leverage our features to scale globally", "https://media.example/demo/mockup_carousel_1.jpg", actions),
                        new Target("Bluebird Labs", "See how they leverage our features to scale globally", "https://media.example/demo/mockup_carousel_2.gif", actions)
                )
        );
    }

    /**
     * @return This carousel message text.
     */
    @NonNull
    public String getText() {
        return text;
    }

    /**
     * @return The carousel card's targets.
     */
    @NonNull
    public List<Target> getTargets() {
        return targets;
    }

    /**
     * Create a {@link CarouselContent} external object from this {@link CarouselPayload}.
     *
     * @return The generated {@link CarouselContent}.
     */
    @NonNull
    @Override
    public Content toContent() {
        return new CarouselContent(text, Target.toExternalList(targets));
    }

    /**
     * A single carousel card; mirrors CarouselContent.Target so it can be serialized with Gson's
     * field names.
     */
    public static final class Target {

        /**
         * Card's title field.
         */
        @SerializedName("title")
        @NonNull
        private String title;

        /**
         * Card's description field.
         */
        @SerializedName("description")
        @NonNull
        private String description;

        /**
         * Card's image url field.
         */
        @SerializedName("image")
        @Nullable
        private String image;

        /**
         * The card's actions.
         */
        @SerializedName("actions")
        @NonNull
        private List<Action> actions;

        /**
         * Private so cards are built only through the converters or the sample inside this class.
         */
        private Target(@NonNull String title, @NonNull String description, @Nullable String image, @NonNull List<Action> actions) {
            this.title = title;
            this.description = description;
            this.image = image;
            this.actions = actions;
        }

        /**
         * Converts each external card in order; an empty input gives an empty list, and a null
         * input throws.
         */
        @NonNull
        public static List<Target> fromExternalList(@NonNull List<CarouselContent.Target> targets) {
            // Presized to the input count, since exactly one card is added per external target.
            ArrayList<Target> targetPayloads = new ArrayList<>(targets.size());
            for (CarouselContent.Target target : targets) {
                targetPayloads.add(new Target(target.getTitle(), target.getDescription(), target.getImage(), Action.fromExternalList(target.getActions())));
            }
            return targetPayloads;
        }

        /**
         * Reverses fromExternalList, keeping the card order, so the carousel round-trips
         * unchanged.
         */
        @NonNull
        private static List<CarouselContent.Target> toExternalList(@NonNull List<Target> targets) {
            ArrayList<CarouselContent.Target> targetList = new ArrayList<>(targets.size());
            for (Target target : targets) {
                targetList.add(target.toExternal());
            }
            return targetList;
        }

        /**
         * Create a {@link CarouselContent.Target} from this {@link Target}.
         *
         * @return The generated {@link CarouselContent.Target}.
         */
        @NonNull
        private CarouselContent.Target toExternal() {
            // The image is optional, so it goes through the builder setter rather than the
            // required constructor arguments.
            return new CarouselContent.Target.Builder(title, description, Action.toExternalList(actions))
                    .setImage(image)
                    .build();
        }

        /**
         * @return The card's title field.
         */
        @NonNull
        public String getTitle() {
            return title;
        }

        /**
         * @return The card's description field.
         */
        @NonNull
        public String getDescription() {
            return description;
        }

        /**
         * @return The card's image url field.
         */
        @Nullable
        public String getImage() {
            return image;
        }

        /**
         * @return The card's actions.
         */
        @NonNull
        public List<Action> getActions() {
            return actions;
        }

        /**
         * A button on a card, holding a label and the URL it leads to.
         */
        public static final class Action {

            /**
             * The action's label.
             */
            @SerializedName("label")
            @NonNull
            private String label;

            /**
             * The action's url.
             */
            @SerializedName("url")
            @NonNull
            private String url;

            /**
             * No-argument constructor that leaves both fields unset until they are filled in from
             * serialized data.
             */
            private Action() {
            }

            private Action(@NonNull String label, @NonNull String url) {
                this.label = label;
                this.url = url;
            }

            /**
             * Keeps the action order of the external card; one action is produced per input.
             */
            @NonNull
            public static List<Action> fromExternalList(@NonNull List<CarouselContent.Target.Action> actions) {
                ArrayList<Action> actionArrayList = new ArrayList<>(actions.size());
                for (CarouselContent.Target.Action action : actions) {
                    actionArrayList.add(new Action(action.getLabel(), action.getUrl()));
                }
                return actionArrayList;
            }

            /**
             * Builds new external actions, so the returned list shares no objects with this
             * payload.
             */
            @NonNull
            private static List<CarouselContent.Target.Action> toExternalList(@NonNull List<Action> actions) {
                ArrayList<CarouselContent.Target.Action> actionList = new ArrayList<>(actions.size());
                for (Action action : actions) {
                    actionList.add(action.toExternal());
                }
                return actionList;
            }

            /**
             * Create a {@link CarouselContent.Target.Action} from this {@link Action}.
             *
             * @return The generated {@link CarouselContent.Target.Action}.
             */
            @NonNull
            private CarouselContent.Target.Action toExternal() {
                return new CarouselContent.Target.Action(label, url);
            }

            /**
             * @return The action's label.
             */
            @NonNull
            public String getLabel() {
                return label;
            }

            /**
             * @return The action's url.
             */
            @NonNull
            public String getUrl() {
                return url;
            }
        }

    }
}

/*
 * Models a picker message payload made of a prompt, an id, a list of choices and a required flag;
 * when the flag is set, the payload stays invalid until some choice is selected. Instances come
 * from an external PickerContent through fromExternal, or from factory methods that build fixed
 * pickers for contact channel, offline notification, feedback, game invite and department prompts.
 * Selection is changed in place on the shared PickerChoice objects, and toContent converts the
 * current state back to a PickerContent. Choices are matched by value, and an optional
 * ChoiceAction is carried between the internal and external forms but dropped when its type cannot
 * be mapped.
 */
package im.crisp.client.internal.content;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.data.WidgetState;
import im.crisp.client.internal.data.WebsiteSettings.ContactType;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ChatTheme;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class PickerInput extends ContentPayload {
    /**
     * Icons attached to the email and phone choices that fromSettings builds.
     */
    private static final String emailIcon = "\uD83D\uDCE8";
    private static final String phoneIcon = "\u260E\uFE0F";
    /**
     * Fixed prompt used as the text of the contact-channel picker from fromSettings.
     */
    private static final String offlinePrompt = "Just in case you leave or we reply later:\nhow do you want us to get back to you?";
    /**
     * Values of the two choices built by createNotificationPicker, exposed so a selected value can
     * be compared against them.
     */
    public static final String choiceOk = "ok";
    public static final String choiceNoThanks = "nothanks";

    /**
     * Icons for the rate choice of the feedback picker and the yes choice of the game invite
     * picker.
     */
    private static final String starIcon = "\u2B50";
    private static final String gameIcon = "\uD83D\uDD79";

    @SerializedName("id")
    private String fieldId;

    @SerializedName("text")
    private String text;

    @SerializedName("choices")
    @NonNull
    private List<PickerChoice> choices;

    @SerializedName("required")
    private boolean required;

    /**
     * Gson skips transient fields by default, so the excerpt is neither written to nor read from
     * JSON despite the annotation; it is only set through setExcerpt or mergeFrom.
     */
    @SerializedName("excerpt")
    private transient String excerpt;

    private PickerInput(
            @Nullable String fieldId,
            @NonNull String text,
            @NonNull List<PickerChoice> choices,
            boolean required
    ) {
        // A null id is replaced by "field_" plus a random UUID, so every factory-built picker gets
        // a distinct id; fromExternal passes the external id through and gets the same fallback
        // when it is null.
        if (fieldId == null) {
            fieldId = "field_" + UUID.randomUUID();
        }
        this.fieldId = fieldId;
        this.text = text;
        this.choices = choices;
        this.required = required;
    }

    private PickerInput(
            @NonNull String text,
            @NonNull List<PickerChoice> choices,
            boolean required
    ) {
        this(null, text, choices, required);
    }

    @NonNull
    public static PickerInput fromExternal(@NonNull PickerContent pickerContent) {
        return new PickerInput(
                pickerContent.getId(),
                pickerContent.getText(),
                PickerChoice.fromExternalList(pickerContent.getChoices()),
                pickerContent.isRequired()
        );
    }

    @Nullable
    public static PickerInput fromSettings(@NonNull WidgetState.Intent.IdentityType selectIdentityType) {
        // Relies on settings already being in the cache; with none cached, or with no contact
        // channel enabled, the method returns null instead of a picker.
        SettingsEvent settingsEvent = CacheStore.getInstance().getSettings();
        if (settingsEvent != null && settingsEvent.settings.hasContactChannel()) {
            AbstractCollection<ContactType> contactTypes = settingsEvent.settings.getContactTypes();
            List<PickerChoice> choices = new ArrayList<>(contactTypes.size());
            // Builds one choice per EMAIL or PHONE entry, in collection order, and skips any other
            // type, so the list can end shorter than the capacity it was given. Only the choice
            // matching selectIdentityType starts selected; for example, PHONE preselects just the
            // phone choice and leaves email unselected.
            for (ContactType contactType : contactTypes) {
                switch (contactType) {
                    case EMAIL:
                        choices.add(new PickerChoice(
                                contactType.getValue(),
                                contactType.getLabel(),
                                emailIcon,
                                selectIdentityType == WidgetState.Intent.IdentityType.EMAIL
                        ));
                        break;

                    case PHONE:
                        choices.add(new PickerChoice(
                                contactType.getValue(),
                                contactType.getLabel(),
                                phoneIcon,
                                selectIdentityType == WidgetState.Intent.IdentityType.PHONE
                        ));
                        break;
                }
            }
            // The required flag comes from the settings, so when identification is demanded,
            // isInvalid stays true until a channel is picked.
            return new PickerInput(offlinePrompt, choices, settingsEvent.settings.requiresIdentify());
        } else {
            return null;
        }
    }

    /* Offline Notification */
    @NonNull
    public static PickerInput createNotificationPicker(@NonNull Context context) {
        // The prompt is the main string and the ask string joined by a newline; the feedback and
        // game pickers below follow the same pattern.
        String text = context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_main) + '\n' +
                context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_ask);
        String okLabel = context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_ok);
        String noThanksLabel = context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_nothanks);

        PickerChoice okChoice = new PickerChoice(choiceOk, okLabel, null, false);
        PickerChoice noThanksChoice = new PickerChoice(choiceNoThanks, noThanksLabel, null, false);
        // Arrays.asList gives a fixed-size list, so the selection methods work because they only
        // mutate elements, while adding or removing choices on it would throw
        // UnsupportedOperationException.
        List<PickerChoice> choices = Arrays.asList(okChoice, noThanksChoice);
        return new PickerInput(text, choices, false);
    }

    /* Feedback */
    @NonNull
    public static PickerInput createRatingPicker(@NonNull Context context) {
        String text = ChatTheme.ThemeStrings.getFeedbackMain(context) + '\n' +
                ChatTheme.ThemeStrings.getFeedbackAsk(context);
        String rateLabel = ChatTheme.ThemeStrings.getFeedbackPickRate(context);
        String ignoreLabel = ChatTheme.ThemeStrings.getFeedbackPickIgnore(context);

        // Choice values come from FeedbackType.getPickValue for RATE and IGNORE, and only the rate
        // choice carries an icon.
        PickerChoice rateChoice = new PickerChoice(WidgetState.Intent.FeedbackType.getPickValue(WidgetState.Intent.FeedbackType.RATE),
                rateLabel,
                starIcon,
                false);
        PickerChoice ignoreChoice = new PickerChoice(WidgetState.Intent.FeedbackType.getPickValue(WidgetState.Intent.FeedbackType.IGNORE),
                ignoreLabel,
                null,
                false);
        List<PickerChoice> choices = Arrays.asList(rateChoice, ignoreChoice);
        return new PickerInput(text, choices, false);
    }

    /* Game Invite */
    @NonNull
    public static PickerInput createInvitePicker(@NonNull Context context) {
        String text = ChatTheme.ThemeStrings.getGameMain(context) + '\n' +
                ChatTheme.ThemeStrings.getGameAsk(context);
        String yesLabel = ChatTheme.ThemeStrings.getGamePickYes(context);
        String noLabel = ChatTheme.ThemeStrings.getGamePickNo(context);

        // Choice values come from GameState.getPickValue for POSSIBLE and
        // ALREADY_PLAYED_OR_DECLINED, and only the yes choice carries an icon.
        PickerChoice yesChoice = new PickerChoice(WidgetState.Intent.GameState.getPickValue(WidgetState.Intent.GameState.POSSIBLE),
                yesLabel,
                gameIcon,
                false);
        PickerChoice noChoice = new PickerChoice(WidgetState.Intent.GameState.getPickValue(WidgetState.Intent.GameState.ALREADY_PLAYED_OR_DECLINED),
                noLabel,
                null,
                false);
        List<PickerChoice> choices = Arrays.asList(yesChoice, noChoice);
        return new PickerInput(text, choices, false);
    }

    @NonNull
    public static PickerInput createDepartmentPicker() {
        // Unlike the other factories, labels and prompt are fixed English strings rather than
        // resources, and the sales choice starts preselected.
        PickerChoice salesChoice = new PickerChoice("sales", "Sales", null, true);
        PickerChoice accountingChoice = new PickerChoice("accounting", "Accounting", null, false);
        PickerChoice supportChoice = new PickerChoice("support", "Support", null, false);
        List<PickerChoice> choices = Arrays.asList(salesChoice, accountingChoice, supportChoice);
        // A null id here goes through the same random-id fallback as the three-argument
        // constructor.
        return new PickerInput(null, "Hi, what are you looking for?", choices, false);
    }

    /**
     * Returns the prompt text for this {@link PickerInput}.
     *
     * @return A {@link String} representing the prompt text.
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the list of selectable choices for this {@link PickerInput}.
     *
     * @return The {@link List} of {@link PickerChoice}s.
     */
    @NonNull
    public List<PickerChoice> getChoices() {
        return choices;
    }

    /**
     * Checks if a given picker choice is currently selected.
     *
     * @param choice The choice to check.
     * @return {@code true} if the provided choice is both present and marked as selected,
     * {@code false} otherwise.
     */
    public boolean isSelected(@NonNull PickerChoice choice) {
        // Looks up the stored choice equal by value to the argument and reports that choice's
        // flag, so the argument's own selected flag is ignored. For example, a new choice with
        // value "sales" returns true while the stored sales choice is selected.
        for (PickerChoice option : choices) {
            if (option.equals(choice) && option.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the provided picker choice and deselects all others.
     * If {@code null} is passed, no choice will be selected.
     *
     * @param choiceToSelect The {@link PickerChoice} to select, or {@code null} to deselect all.
     */
    public void selectChoice(@Nullable PickerChoice choiceToSelect) {
        for (PickerChoice choice : choices) {
            // Uses value equality, so passing null clears every choice; if several choices share a
            // value, all of them become selected.
            choice.setSelected(choice.equals(choiceToSelect));
        }
    }

    /**
     * Selects the picker choice that matches the provided {@link ContactType}
     * by comparing their internal values.
     *
     * @param contactType The {@link ContactType} to match against.
     */
    public void selectByContactType(@NonNull ContactType contactType) {
        for (PickerChoice choice : choices) {
            // Compare the internal value of the ContactType with the value of each choice
            choice.setSelected(choice.getValue().equals(contactType.getValue()));
        }
    }

    /**
     * Returns the excerpt text associated with this {@link PickerInput}.
     *
     * @return A {@link String} containing the excerpt, never {@code null}.
     */
    @NonNull
    public String getExcerpt() {
        // Null is mapped to an empty string so callers never see null.
        return excerpt != null ? excerpt : "";
    }

    /**
     * Sets the excerpt text associated with this {@link PickerInput}.
     *
     * @param excerpt The excerpt string, or {@code null} to clear it.
     */
    public void setExcerpt(@Nullable String excerpt) {
        this.excerpt = excerpt;
    }

    @Override
    public boolean isInvalid() {
        // A picker that is not required is never invalid; a required one is invalid until at least
        // one choice is selected, and stays invalid forever when its choice list is empty.
        if (!required) {
            return false;
        }
        for (PickerChoice choice : choices) {
            if (choice.isSelected()) {
                return false;
            }
        }
        return true;
    }

    @Override
    @NonNull
    public Content toContent() {
        // Carries id, prompt, choices with their selection and the required flag; the excerpt is
        // not part of the external content.
        return new PickerContent.Builder(fieldId, text, PickerChoice.toExternalList(choices))
                .setRequired(required)
                .build();
    }

    @Override
    public void mergeFrom(@NonNull ContentPayload payload) {
        // Only the excerpt is taken from another picker, a null one included, which clears it
        // here; choices and selection stay as they are, and payloads of other types are ignored.
        if (payload instanceof PickerInput) {
            PickerInput picker = (PickerInput) payload;
            this.excerpt = picker.excerpt;
        }
    }

    /**
     * A single option: value identifies it, label is the shown text, and selected is the only
     * mutable field, changed by the enclosing class through the private setter.
     */
    public static final class PickerChoice {
        @SerializedName("label")
        @NonNull
        private final String label;

        @SerializedName("selected")
        private boolean selected;

        @SerializedName("value")
        @NonNull
        private final String value;

        @SerializedName("icon")
        @Nullable
        private final String icon;

        @SerializedName("action")
        @Nullable
        private final ChoiceAction action;

        /**
         * Builds a choice with no action, as used by every factory in the enclosing class.
         */
        private PickerChoice(
                @NonNull String value,
                @NonNull String label,
                @Nullable String icon,
                boolean selected
        ) {
            this(value, label, icon, selected, null);
        }

        private PickerChoice(
                @NonNull String value,
                @NonNull String label,
                @Nullable String icon,
                boolean selected,
                @Nullable ChoiceAction action
        ) {
            this.label = label;
            this.selected = selected;
            this.value = value;
            this.icon = icon;
            this.action = action;
        }

        /**
         * Choices whose action type cannot be mapped keep no action, because
         * ChoiceAction.fromExternal returns null for them.
         */
        @NonNull
        public static List<PickerChoice> fromExternalList(@NonNull List<PickerContent.Choice> options) {
            // Keeps the external order and each choice's selected flag.
            List<PickerChoice> choices = new ArrayList<>(options.size());
            for (PickerContent.Choice option : options) {
                PickerChoice choice = new PickerChoice(
                        option.getValue(),
                        option.getLabel(),
                        option.getIcon(),
                        option.isSelected(),
                        ChoiceAction.fromExternal(option.getAction())
                );
                choices.add(choice);
            }
            return choices;
        }

        @NonNull
        private static List<PickerContent.Choice> toExternalList(@NonNull List<PickerChoice> choices) {
            // Converts each choice with toExternal, keeping list order.
            List<PickerContent.Choice> externalChoices = new ArrayList<>(choices.size());
            for (PickerChoice choice : choices) {
                externalChoices.add(choice.toExternal());
            }
            return externalChoices;
        }

        @NonNull
        public String getValue() {
            return value;
        }

        @NonNull
        public String getLabel() {
            return label;
        }

        /**
         * Both an empty icon and a null icon come back as null, so callers only need to check for
         * null. toExternal still passes the raw field through.
         */
        @Nullable
        public String getIcon() {
            return (icon != null && !icon.isEmpty()) ? icon : null;
        }

        @Nullable
        public ChoiceAction getAction() {
            return action;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Private, but reachable from the enclosing class; selectChoice and selectByContactType
         * are the only callers shown.
         */
        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        @NonNull
        public PickerContent.Choice toExternal() {
            // A missing action, or one whose type cannot be mapped, leaves the external choice
            // without an action.
            PickerContent.Choice.Action externalAction = action != null ? action.toExternal() : null;
            return new PickerContent.Choice.Builder(value, label)
                    .setIcon(icon)
                    .setAction(externalAction)
                    .setSelected(selected)
                    .build();
        }

        @Override
        public boolean equals(@Nullable Object object) {
            // Two choices are equal when they are the same object or share a value; label, icon,
            // action and selection are not compared.
            return super.equals(object) ||
                    object instanceof PickerChoice && value.equals(((PickerChoice) object).getValue());
        }

        /**
         * An action attached to a choice, holding a type and a target string; fromExternal returns
         * an instance only when the type could be mapped.
         */
        public static final class ChoiceAction {
            public enum ActionType {
                @SerializedName("frame")
                FRAME,
                @SerializedName("link")
                LINK;

                /**
                 * Converts an {@link ActionType} to its corresponding external representation.
                 *
                 * @return The equivalent {@link PickerContent.Choice.Action.Type}, or {@code null} if un-mappable.
                 */
                @Nullable
                private PickerContent.Choice.Action.Type toExternal() {
                    try {
                        switch (this) {
                            case LINK:
                                return PickerContent.Choice.Action.Type.LINK;
                            case FRAME:
                                return PickerContent.Choice.Action.Type.FRAME;
                            // Any constant not handled above throws, and the catch below turns it
                            // into an error log and a null result.
                            default:
                                throw new EnumConstantNotPresentException(ActionType.class,
                                        this.name());
                        }
                    } catch (EnumConstantNotPresentException e) {
                        Crisp.log(Logger.Level.ERROR,
                                "Crisp",
                                "Expected one of frame or link in Action. Received " +
                                        e.constantName() + " instead.");
                        return null;
                    }
                }

                /**
                 * Converts an external {@link PickerContent.Choice.Action.Type} to its corresponding internal representation.
                 *
                 * @param type The external {@link PickerContent.Choice.Action.Type} to convert.
                 * @return The equivalent {@link ActionType}, or {@code null} if un-mappable.
                 */
                @Nullable
                public static ActionType fromExternal(@NonNull PickerContent.Choice.Action.Type type) {
                    try {
                        switch (type) {
                            case LINK:
                                return ActionType.LINK;
                            case FRAME:
                                return ActionType.FRAME;
                            // Any external type other than LINK or FRAME throws, and the catch
                            // below logs it and returns null.
                            default:
                                throw new EnumConstantNotPresentException(PickerContent.Choice.Action.Type.class,
                                        type.name());
                        }
                    } catch (EnumConstantNotPresentException e) {
                        Crisp.log(Logger.Level.ERROR,
                                "Crisp",
                                "Expected one of frame or link in Action. Received " +
                                        e.constantName() + " instead.");
                        return null;
                    }
                }
            }

            @SerializedName("type")
            private ActionType type;

            @SerializedName("target")
            private String target;

            @Nullable
            public static ChoiceAction fromExternal(@Nullable PickerContent.Choice.Action externalAction) {
                if (externalAction == null) {
                    return null;
                }
                ChoiceAction action = new ChoiceAction();
                // If the type cannot be mapped, the whole action is discarded rather than kept
                // with a null type.
                action.type = ActionType.fromExternal(externalAction.getType());
                action.target = externalAction.getTarget();
                return action.type != null ? action : null;
            }

            @NonNull
            public ActionType getType() {
                return type;
            }

            @NonNull
            public String getTarget() {
                return target;
            }

            @Nullable
            public PickerContent.Choice.Action toExternal() {
                // The type is mapped back to the external enum; when that yields null, no external
                // action is produced.
                PickerContent.Choice.Action.Type externalType = this.type.toExternal();
                if (externalType != null) {
                    return new PickerContent.Choice.Action(externalType, this.target);
                }
                return null;
            }
        }
    }
}

/*
 * Holds the chatbox UI state that is exchanged as JSON: alert visibilities, the identity, game and
 * feedback intent, scroll position, draft text, current operator, nickname and whether the chatbox
 * is maximized. The nested Alert and Intent objects start null and are created on first write by
 * the setters. The readers treat a missing object as hidden, as absent or, for identity, as not
 * required. Alert and Intent can only be changed through WidgetState, since their mutators and
 * constructors are private.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class WidgetState {

    @Nullable
    @SerializedName("alert")
    private Alert alert;

    @Nullable
    @SerializedName("intent")
    private Intent intent;

    @SerializedName("maximized")
    private boolean maximized;

    @SerializedName("scroll")
    private float scroll;

    @Nullable
    @SerializedName("textarea")
    private String textarea;

    @Nullable
    @SerializedName("operator")
    private Sender operator;

    @Nullable
    @SerializedName("nickname")
    private String nickname;

    // Whether the chat is scrolled to the bottom
    @SerializedName("isBottomScrollPosition")
    private transient boolean isBottomScrollPosition;

    /**
     * Like isBottomScrollPosition, this field is transient, so Gson's default settings leave both
     * out of the JSON despite their SerializedName.
     */
    @SerializedName("showGame")
    private transient boolean showGame;

    /**
     * Replaces any existing Alert with a fresh one whose new_messages is HIDE and whose other
     * entries are null, so calling it again resets all alerts.
     */
    public void initAlert() {
        alert = new Alert();
    }

    /**
     * Wait reply becomes SHOW or LOCK, warn reply follows showWarnReply, the email-invalid alert
     * is hidden, the identity is stored and the draft is cleared to an empty string. Afterwards
     * isIdentityReady holds, since warnReply, emailInvalid and identity are all set.
     */
    public void updateIdentity(boolean showWaitReply, boolean showWarnReply, @NonNull Intent.IdentityType identityType) {
        if (alert == null) {
            initAlert();
        }
        alert.setWaitReplyShown(showWaitReply);
        alert.setWarnReplyHidden(!showWarnReply);
        alert.setEmailInvalidHidden(true);

        if (intent == null) {
            intent = new Intent(identityType);
        } else {
            intent.identity = identityType;
        }
        setTextarea(null);
    }

    public boolean hasAlert() {
        return alert != null;
    }

    /**
     * Ready only once warnReply, emailInvalid and identity all have values, as updateIdentity sets
     * them; a fresh Alert leaves the first two null.
     */
    public boolean isIdentityReady() {
        return alert != null
                && alert.warnReply != null
                && alert.emailInvalid != null
                && intent != null
                && intent.identity != null;
    }

    public boolean isNewMessageAlert() {
        return alert != null && alert.isNewMessagesShown();
    }

    /**
     * Returns true when anything changed, counting the creation of the Alert. Example: with no
     * Alert and status false, the new Alert is already HIDE, so updateNewMessages returns false,
     * but init makes the result true.
     */
    public boolean updateNewMessageAlert(boolean status) {
        boolean init = alert == null;
        if (init) {
            initAlert();
        }

        return alert.updateNewMessages(status) || init;
    }

    public boolean isWaitReplyAlert() {
        return alert != null && alert.isWaitReplyShown();
    }

    public void setWaitReply(boolean status) {
        if (alert == null) {
            initAlert();
        }
        alert.setWaitReplyShown(status);
    }

    /**
     * No intent, or no identity, counts as PROVIDED_OR_NOT_REQUIRED, so identity is only required
     * once some other type has been set.
     */
    public boolean isIdentityRequired() {
        return getIdentity() != Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED;
    }

    public boolean isEmailInvalidAlert() {
        return alert != null && alert.isEmailInvalidShown();
    }

    public boolean isWarnReplyAlert() {
        return alert != null && alert.isWarnReplyShown();
    }

    /**
     * Hides both identity alerts and records the identity as provided; the wait-reply alert is
     * left as it was.
     */
    public void setIdentityProvided() {
        if (alert == null) {
            initAlert();
        }
        alert.setWarnReplyHidden(true);
        alert.setEmailInvalidHidden(true);

        if (intent == null) {
            intent = new Intent(Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED);
        } else {
            intent.identity = Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED;
        }
    }

    /**
     * The two identity alerts are exclusive here: warn reply is hidden while email-invalid is
     * shown.
     */
    public void showEmailInvalidAlert() {
        if (alert == null) {
            initAlert();
        }
        alert.setWarnReplyHidden(true);
        alert.setEmailInvalidHidden(false);
    }

    @NonNull
    public Intent.IdentityType getIdentity() {
        return intent != null && intent.identity != null ? intent.identity : Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED;
    }

    public void setIdentity(@NonNull Intent.IdentityType type) {
        if (intent == null) {
            intent = new Intent(type);
        } else {
            intent.identity = type;
        }
    }

    @Nullable
    private Intent.GameState getGame() {
        return intent != null ? intent.game : null;
    }

    public boolean hasGame() {
        return getGame() != null;
    }

    public boolean isGamePossible() {
        return getGame() == Intent.GameState.POSSIBLE;
    }

    /**
     * A null state may create an Intent with every field null, after which hasGame stays false.
     * The typed parameter picks the GameState constructor; a literal null there would not compile,
     * because three one-argument constructors would match.
     */
    public void setGame(@Nullable Intent.GameState state) {
        if (intent == null) {
            intent = new Intent(state);
        } else {
            intent.game = state;
        }
    }

    @Nullable
    public Intent.FeedbackType getFeedback() {
        return intent != null ? intent.feedback : null;
    }

    public boolean hasFeedback() {
        return getFeedback() != null;
    }

    public boolean isFeedbackDefault() {
        return getFeedback() == Intent.FeedbackType.DEFAULT;
    }

    /**
     * Null feedback gives false.
     */
    public boolean isFeedbackDefaultOrRate() {
        Intent.FeedbackType state = getFeedback();
        return state == Intent.FeedbackType.DEFAULT
                || state == Intent.FeedbackType.RATE;
    }

    public boolean isFeedbackSubmitted() {
        return getFeedback() == Intent.FeedbackType.SUBMITTED;
    }

    public void setFeedback(@NonNull Intent.FeedbackType state) {
        if (intent == null) {
            intent = new Intent(state);
        } else {
            intent.feedback = state;
        }
    }

    /**
     * Scroll is kept as a float for JSON; setScroll takes an int and this method rounds back, so
     * 12.6 read from JSON gives 13.
     */
    public int getScrollPosition() {
        return Math.round(scroll);
    }

    public void setScroll(int scroll) {
        this.scroll = scroll;
    }

    @Nullable
    public String getTextarea() {
        return textarea;
    }

    /**
     * getTextarea can still return null if no text was ever set, since only this setter maps null
     * to an empty string.
     */
    public void setTextarea(@Nullable String textarea) {
        if (textarea == null) {
            // Null is stored as an empty string
            textarea = "";
        }
        this.textarea = textarea;
    }

    @Nullable
    public Sender getOperator() {
        return operator;
    }

    public void setOperator(@NonNull Sender operator) {
        this.operator = operator;
    }

    /**
     * The chatbox counts as closed while the state is not maximized.
     */
    public boolean isClosed() {
        return !maximized;
    }

    /**
     * Closed is the inverse of maximized, which is the value actually stored.
     */
    public void setClosed(boolean closed) {
        this.maximized = !closed;
    }

    public void setNickname(@Nullable String nickname) {
        this.nickname = nickname;
    }

    public static final class Alert {

        /**
         * Starts as HIDE, so a fresh Alert reports new messages hidden while its other entries are
         * null.
         */
        @SerializedName("new_messages")
        private Visibility newMessages = Visibility.HIDE;

        @SerializedName("warn_reply")
        @Nullable
        private Visibility warnReply;

        @SerializedName("wait_reply")
        private Visibility waitReply;

        @SerializedName("email_invalid")
        @Nullable
        private Visibility emailInvalid;

        private Alert() {
        }

        private boolean isNewMessagesShown() {
            return newMessages != null && newMessages == Visibility.SHOW;
        }

        /**
         * Returns whether the value changed. Null counts as not shown: true sets SHOW and returns
         * true, while false leaves null in place and returns false.
         */
        private boolean updateNewMessages(boolean status) {
            boolean isShown = newMessages == Visibility.SHOW;
            if (status != isShown) {
                newMessages = status ? Visibility.SHOW : Visibility.HIDE;
                return true;
            }
            return false;
        }

        private boolean isWaitReplyShown() {
            return waitReply != null && waitReply == Visibility.SHOW;
        }

        private void setEmailInvalidHidden(boolean hidden) {
            emailInvalid = hidden ? Visibility.HIDE : Visibility.SHOW;
        }

        private boolean isEmailInvalidShown() {
            return emailInvalid != null && emailInvalid == Visibility.SHOW;
        }

        private void setWarnReplyHidden(boolean hidden) {
            warnReply = hidden ? Visibility.HIDE : Visibility.SHOW;
        }

        private boolean isWarnReplyShown() {
            return warnReply != null && warnReply == Visibility.SHOW;
        }

        /**
         * Turning this alert off writes LOCK, not HIDE.
         */
        private void setWaitReplyShown(boolean shown) {
            waitReply = shown ? Visibility.SHOW : Visibility.LOCK;
        }

        public enum Visibility {
            @SerializedName("show")
            SHOW,

            @SerializedName("hide")
            HIDE,

            @SerializedName("lock")
            LOCK
        }
    }

    /**
     * Each private constructor sets one field and leaves the other two null; WidgetState fills in
     * the rest later.
     */
    public static final class Intent {
        @Nullable
        @SerializedName("identity")
        private IdentityType identity;

        @Nullable
        @SerializedName("game")
        private GameState game;

        @Nullable
        @SerializedName("feedback")
        private FeedbackType feedback;

        private Intent(@NonNull IdentityType identityType) {
            this.identity = identityType;
        }

        private Intent(@Nullable GameState gameState) {
            this.game = gameState;
        }

        private Intent(@NonNull FeedbackType feedbackType) {
            this.feedback = feedbackType;
        }

        public enum IdentityType {
            UNDECIDED,
            EMAIL,
            PHONE,
            PROVIDED_OR_NOT_REQUIRED
        }

        public enum GameState {
            POSSIBLE,
            ALREADY_PLAYED_OR_DECLINED;

            /**
             * POSSIBLE maps to the shared "default" string; any other state gives "false".
             */
            @NonNull
            public static String getPickValue(@NonNull GameState state) {
                switch (state) {
                    case POSSIBLE:
                        return WebsiteSettings.DEFAULT_VALUE;
                    default:
                        return "false";
                }
            }
        }

        public enum FeedbackType {
            DEFAULT,
            RATE,
            IGNORE,
            SUBMITTED;

            /**
             * DEFAULT maps to the shared "default" string, and the other states map to their
             * lower-case names.
             */
            @NonNull
            public static String getPickValue(@NonNull FeedbackType state) {
                switch (state) {
                    case RATE:
                        return "rate";
                    case IGNORE:
                        return "ignore";
                    case SUBMITTED:
                        return "submitted";
                    default:
                        return WebsiteSettings.DEFAULT_VALUE;
                }
            }
        }
    }
}

package im.crisp.client.internal.settings;

import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;

/**
 * A POJO to deserialize the widget settings.
 */
public final class WidgetSettings extends BaseSettings<WidgetSettings.WidgetSettingsData> {

    /*
     * A data container class to store the deserialized widget settings.
     */
    public static final class WidgetSettingsData extends SettingsPayload {

        /**
         * Gson leaves this null when the "position" key is absent, since no default is assigned
         * here.
         */
        @SerializedName("position")
        @Nullable
        private PositionSettings position;

        /**
         * Holds the chatbox button offsets under "position"."chatbox".
         */
        private static final class PositionSettings {
            @SerializedName("chatbox")
            @NonNull
            private ButtonPositions chatbox;

            /**
             * Gson sets a primitive int only when its key is present. A missing key leaves 0,
             * which cannot be told apart from an explicit 0.
             */
            private static final class ButtonPositions {
                /**
                 * Any JSON number that does not fit in an int makes Gson reject the whole payload
                 * instead of clamping it.
                 */
                @SerializedName("default_button_horizontal")
                private int defaultButtonHorizontal;

                @SerializedName("default_button_vertical")
                private int defaultButtonVertical;

                @SerializedName("mobile_button_horizontal")
                private int mobileButtonHorizontal;

                @SerializedName("mobile_button_vertical")
                private int mobileButtonVertical;
            }
        }

        /**
         * Every color getter checks this for null first. An absent "color" key makes each of them
         * return null without logging.
         */
        @SerializedName("color")
        @Nullable
        private ColorSettings color;

        /**
         * Wraps the palette under "color"."chatbox". Each color getter reaches through it to a
         * single shade.
         */
        private static final class ColorSettings {
            /**
             * The color getters dereference this without a null check once "color" is present. A
             * "color" object with no "chatbox" key therefore fails on that dereference, not with a
             * null result.
             */
            @SerializedName("chatbox")
            @NonNull
            private ChatboxPalette chatbox;

            /**
             * The JSON keys are the numeric shade names "100" to "900" plus "reverse". These are
             * kept as raw strings and parsed only when a getter is called, so a bad value fails
             * that one getter, not deserialization.
             */
            private static final class ChatboxPalette {
                /**
                 * Must stay a String, not an int. The JSON key is numeric but the value is a color
                 * literal such as "#RRGGBB".
                 */
                @SerializedName("100")
                @Nullable
                private String color100;

                @SerializedName("200")
                @Nullable
                private String color200;

                @SerializedName("300")
                @Nullable
                private String color300;

                @SerializedName("400")
                @Nullable
                private String color400;

                /**
                 * Read by getChatboxColor500(). As a string it is, for example, "#1972F5", which
                 * parses to the ARGB int 0xFF1972F5 with alpha filled in as opaque.
                 */
                @SerializedName("500")
                @Nullable
                private String color500;

                @SerializedName("600")
                @Nullable
                private String color600;

                @SerializedName("700")
                @Nullable
                private String color700;

                @SerializedName("800")
                @Nullable
                private String color800;

                @SerializedName("900")
                @Nullable
                private String color900;

                /**
                 * Read by getChatboxColorReverse(). It is parsed with the same rules as the
                 * numbered shades.
                 */
                @SerializedName("reverse")
                @Nullable
                private String colorReverse;
            }
        }

        /**
         * Every text getter checks this for null first, so an absent "text" key makes all of them
         * return null.
         */
        @SerializedName("text")
        @Nullable
        private TextSettings text;

        /**
         * Groups the JSON objects found under "text". Each nested object is optional and checked
         * separately by its getter.
         */
        private static final class TextSettings {
            /**
             * Read by getWelcomeDefaultChat(). When this object is absent, the getter returns null
             * without touching defaultChat.
             */
            @SerializedName("theme_welcome")
            @Nullable
            private DefaultChatText themeWelcome;

            @SerializedName("theme_text")
            @Nullable
            private DefaultChatText themeText;

            /**
             * Shared shape for "theme_welcome" and "theme_text". Both store their string under the
             * same "default_chat" key.
             */
            private static final class DefaultChatText {
                @SerializedName("default_chat")
                @NonNull
                private String defaultChat;
            }

            @SerializedName("minimized")
            @Nullable
            private TooltipTexts minimized;

            /**
             * Strings under "text"."minimized". No getter in this class reads them.
             */
            private static final class TooltipTexts {
                @SerializedName("tooltip_entice_status_online")
                @Nullable
                private String tooltipEnticeStatusOnline;

                @SerializedName("tooltip_entice_status_away")
                @Nullable
                private String tooltipEnticeStatusAway;

                @SerializedName("tooltip_entice_action_chat")
                @Nullable
                private String tooltipEnticeActionChat;

                @SerializedName("tooltip_entice_action_helpdesk")
                @Nullable
                private String tooltipEnticeActionHelpdesk;

                @SerializedName("tooltip_button_open_hint")
                @Nullable
                private String tooltipButtonOpenHint;

                @SerializedName("tooltip_button_close_hint")
                @Nullable
                private String tooltipButtonCloseHint;
            }

            @SerializedName("chat")
            @Nullable
            private ChatTexts chat;

            /**
             * All strings under "text"."chat". Each getter returns one field, or null when either
             * "text" or "chat" is missing.
             */
            private static final class ChatTexts {
                @SerializedName("chat_header_mode_chat")
                @Nullable
                private String headerModeChat;

                @SerializedName("chat_header_mode_helpdesk")
                @Nullable
                private String headerModeHelpdesk;

                @SerializedName("chat_header_initial_avatar_website_tooltip")
                @Nullable
                private String headerInitialAvatarWebsiteTooltip;

                @SerializedName("chat_header_ongoing_from")
                @Nullable
                private String headerOngoingFrom;

                @SerializedName("chat_header_ongoing_status_metrics")
                @Nullable
                private String headerOngoingStatusMetrics;

                @SerializedName("chat_header_ongoing_status_last")
                @Nullable
                private String headerOngoingStatusLast;

                @SerializedName("chat_header_ongoing_status_online")
                @Nullable
                private String headerOngoingStatusOnline;

                @SerializedName("chat_header_ongoing_status_away")
                @Nullable
                private String headerOngoingStatusAway;

                @SerializedName("chat_header_ongoing_channel_continue")
                @Nullable
                private String headerOngoingChannelContinue;

                @SerializedName("chat_header_ongoing_channel_continue_email")
                @Nullable
                private String headerOngoingChannelContinueEmail;

                @SerializedName("chat_header_ongoing_channel_continue_phone")
                @Nullable
                private String headerOngoingChannelContinuePhone;

                @SerializedName("chat_header_channels")
                @Nullable
                private String headerChannels;

                @SerializedName("chat_header_helpdesk_curated")
                @Nullable
                private String headerHelpdeskCurated;

                @SerializedName("chat_header_helpdesk_results")
                @Nullable
                private String headerHelpdeskResults;

                @SerializedName("chat_alerts_new_messages")
                @Nullable
                private String alertsNewMessages;

                @SerializedName("chat_alerts_email_invalid")
                @Nullable
                private String alertsEmailInvalid;

                @SerializedName("chat_alerts_wait_reply_online")
                @Nullable
                private String alertsWaitReplyOnline;

                @SerializedName("chat_alerts_wait_reply_away")
                @Nullable
                private String alertsWaitReplyAway;

                @SerializedName("chat_alerts_warn_reply_email_default")
                @Nullable
                private String alertsWarnReplyEmailDefault;

                @SerializedName("chat_alerts_warn_reply_email_force")
                @Nullable
                private String alertsWarnReplyEmailForce;

                @SerializedName("chat_alerts_warn_reply_phone_default")
                @Nullable
                private String alertsWarnReplyPhoneDefault;

                @SerializedName("chat_alerts_warn_reply_phone_force")
                @Nullable
                private String alertsWarnReplyPhoneForce;

                @SerializedName("chat_pickers_selector_smileys")
                @Nullable
                private String pickersSelectorSmileys;

                @SerializedName("chat_pickers_selector_gifs")
                @Nullable
                private String pickersSelectorGifs;

                @SerializedName("chat_pickers_gif_search")
                @Nullable
                private String pickersGifSearch;

                @SerializedName("chat_pickers_gif_no_results")
                @Nullable
                private String pickersGifNoResults;

                @SerializedName("chat_feedback_rate_title")
                @Nullable
                private String feedbackRateTitle;

                @SerializedName("chat_feedback_rate_placeholder")
                @Nullable
                private String feedbackRatePlaceholder;

                @SerializedName("chat_feedback_rate_submit")
                @Nullable
                private String feedbackRateSubmit;

                @SerializedName("chat_message_file_name")
                @Nullable
                private String messageFileName;

                @SerializedName("chat_message_tag_participant")
                @Nullable
                private String messageTagParticipant;

                @SerializedName("chat_message_tag_edited")
                @Nullable
                private String messageTagEdited;

                @SerializedName("chat_message_tag_translated")
                @Nullable
                private String messageTagTranslated;

                @SerializedName("chat_message_info_read")
                @Nullable
                private String messageInfoRead;

                @SerializedName("chat_message_error_retry")
                @Nullable
                private String messageErrorRetry;

                @SerializedName("chat_message_send_abort_warn")
                @Nullable
                private String messageSendAbortWarn;

                @SerializedName("chat_form_field_message")
                @Nullable
                private String formFieldMessage;

                @SerializedName("chat_form_field_disabled")
                @Nullable
                private String formFieldDisabled;

                @SerializedName("chat_form_send_hint")
                @Nullable
                private String formSendHint;

                @SerializedName("chat_form_attach_tooltip")
                @Nullable
                private String formAttachTooltip;

                @SerializedName("chat_form_attach_wait_preparing")
                @Nullable
                private String formAttachWaitPreparing;

                @SerializedName("chat_form_attach_wait_uploading")
                @Nullable
                private String formAttachWaitUploading;

                @SerializedName("chat_form_attach_alert_quota")
                @Nullable
                private String formAttachAlertQuota;

                @SerializedName("chat_form_attach_alert_size")
                @Nullable
                private String formAttachAlertSize;

                @SerializedName("chat_form_attach_alert_error")
                @Nullable
                private String formAttachAlertError;

                @SerializedName("chat_form_attach_abort_warn")
                @Nullable
                private String formAttachAbortWarn;

                @SerializedName("chat_form_attach_confirm_upload")
                @Nullable
                private String formAttachConfirmUpload;

                @SerializedName("chat_form_smiley_tooltip")
                @Nullable
                private String formSmileyTooltip;

                @SerializedName("chat_form_feedback_tooltip")
                @Nullable
                private String formFeedbackTooltip;

                @SerializedName("chat_game_controls_stop")
                @Nullable
                private String gameControlsStop;

                @SerializedName("chat_health_label_link")
                @Nullable
                private String healthLabelLink;

                @SerializedName("chat_health_label_updates")
                @Nullable
                private String healthLabelUpdates;

                @SerializedName("chat_health_main")
                @Nullable
                private String healthMain;

                @SerializedName("chat_helpdesk_search_empty")
                @Nullable
                private String helpdeskSearchEmpty;

                @SerializedName("chat_helpdesk_search_unpopulated")
                @Nullable
                private String helpdeskSearchUnpopulated;

                @SerializedName("chat_helpdesk_search_form_field")
                @Nullable
                private String helpdeskSearchFormField;

                @SerializedName("chat_helpdesk_viewer_open_tooltip")
                @Nullable
                private String helpdeskViewerOpenTooltip;

                /**
                 * These three keys use a "minimized_" prefix, yet they live inside the "chat"
                 * object, not under "text"."minimized".
                 */
                @SerializedName("minimized_tooltip_message_compose")
                @Nullable
                private String minimizedTooltipMessageCompose;

                @SerializedName("minimized_tooltip_message_from")
                @Nullable
                private String minimizedTooltipMessageFrom;

                @SerializedName("minimized_connect_alert_failure")
                @Nullable
                private String minimizedConnectAlertFailure;

                @SerializedName("chat_message_text_identity_main")
                @Nullable
                private String messageTextIdentityMain;

                @SerializedName("chat_message_text_identity_ask")
                @Nullable
                private String messageTextIdentityAsk;

                @SerializedName("chat_message_text_identity_ask_email")
                @Nullable
                private String messageTextIdentityAskEmail;

                @SerializedName("chat_message_text_identity_ask_field_email")
                @Nullable
                private String messageTextIdentityAskFieldEmail;

                @SerializedName("chat_message_text_identity_ask_phone")
                @Nullable
                private String messageTextIdentityAskPhone;

                @SerializedName("chat_message_text_identity_ask_field_phone")
                @Nullable
                private String messageTextIdentityAskFieldPhone;

                @SerializedName("chat_message_text_identity_pick_email")
                @Nullable
                private String messageTextIdentityPickEmail;

                @SerializedName("chat_message_text_identity_pick_phone")
                @Nullable
                private String messageTextIdentityPickPhone;

                @SerializedName("chat_message_text_game_main")
                @Nullable
                private String messageTextGameMain;

                @SerializedName("chat_message_text_game_ask")
                @Nullable
                private String messageTextGameAsk;

                @SerializedName("chat_message_text_game_pick_yes")
                @Nullable
                private String messageTextGamePickYes;

                @SerializedName("chat_message_text_game_pick_no")
                @Nullable
                private String messageTextGamePickNo;

                @SerializedName("chat_message_text_feedback_main")
                @Nullable
                private String messageTextFeedbackMain;

                @SerializedName("chat_message_text_feedback_ask")
                @Nullable
                private String messageTextFeedbackAsk;

                @SerializedName("chat_message_text_feedback_pick_rate")
                @Nullable
                private String messageTextFeedbackPickRate;

                @SerializedName("chat_message_text_feedback_pick_ignore")
                @Nullable
                private String messageTextFeedbackPickIgnore;

                @SerializedName("chat_message_text_feedback_submitted")
                @Nullable
                private String messageTextFeedbackSubmitted;

                @SerializedName("chat_message_audio_play_error")
                @Nullable
                private String messageAudioPlayError;

                @SerializedName("chat_offline_main")
                @Nullable
                private String offlineMain;

                @SerializedName("chat_offline_inactive")
                @Nullable
                private String offlineInactive;

                @SerializedName("chat_offline_fail")
                @Nullable
                private String offlineFail;

                @SerializedName("chat_offline_label_frozen")
                @Nullable
                private String offlineLabelFrozen;

                @SerializedName("chat_offline_label_resume")
                @Nullable
                private String offlineLabelResume;
            }
        }
    }

    /**
     * Returns the chatbox color 500 parsed as a color int.
     *
     * @return The chatbox color or null in case it was not available or couldn't get decoded.
     */
    @Nullable
    @ColorInt
    public Integer getChatboxColor500() {
        // Only the parent "color" object is null-checked. "chatbox" is then dereferenced directly,
        // following its @NonNull contract.
        if (settings.color != null && settings.color.chatbox.color500 != null) {
            try {
                // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a fixed set of color names.
                // Anything else, including an empty string, throws IllegalArgumentException.
                return Color.parseColor(settings.color.chatbox.color500);
            } catch (IllegalArgumentException e) {
                // A bad color string is logged and swallowed, so callers only ever see null, never
                // the exception.
                Crisp.logError("Crisp", e);
            }
        }
        // Null covers three cases: the color is absent, the shade is absent, or the string did not
        // parse. Callers must supply their own fallback.
        return null;
    }

    /**
     * Returns the chatbox color 100 parsed as a color int.
     *
     * @return The chatbox color or null in case it was not available or couldn't get decoded.
     */
    @Nullable
    @ColorInt
    public Integer getChatboxColor100() {
        // Same rules as getChatboxColor500(): "chatbox" is assumed present whenever "color" is.
        if (settings.color != null && settings.color.chatbox.color100 != null) {
            try {
                // For example, "#80FFFFFF" parses to 0x80FFFFFF, which keeps its 50% alpha. A
                // six-digit value gets alpha 0xFF.
                return Color.parseColor(settings.color.chatbox.color100);
            } catch (IllegalArgumentException e) {
                // The error is logged and null is returned, as for the other shades.
                Crisp.logError("Crisp", e);
            }
        }
        return null;
    }

    /**
     * Returns the chatbox color 700 parsed as a color int.
     *
     * @return The chatbox color or null in case it was not available or couldn't get decoded.
     */
    @Nullable
    @ColorInt
    public Integer getChatboxColor700() {
        // Same rules as getChatboxColor500(): "chatbox" is assumed present whenever "color" is.
        if (settings.color != null && settings.color.chatbox.color700 != null) {
            try {
                // The result is a packed ARGB int, suitable for any @ColorInt API.
                return Color.parseColor(settings.color.chatbox.color700);
            } catch (IllegalArgumentException e) {
                // A parse failure is logged, then falls through to return null.
                Crisp.logError("Crisp", e);
            }
        }
        return null;
    }

    /**
     * Returns the chatbox color 900 parsed as a color int.
     *
     * @return The chatbox color or null in case it was not available or couldn't get decoded.
     */
    @Nullable
    @ColorInt
    public Integer getChatboxColor900() {
        // Same rules as getChatboxColor500(): "chatbox" is assumed present whenever "color" is.
        if (settings.color != null && settings.color.chatbox.color900 != null) {
            try {
                // Throws IllegalArgumentException on an unrecognised format, which is handled
                // below.
                return Color.parseColor(settings.color.chatbox.color900);
            } catch (IllegalArgumentException e) {
                // The error is logged and null is returned, as for the other shades.
                Crisp.logError("Crisp", e);
            }
        }
        return null;
    }

    /**
     * Returns the reverse chatbox color parsed as a color int.
     *
     * @return The chatbox color or null in case it was not available or couldn't get decoded.
     */
    @Nullable
    @ColorInt
    public Integer getChatboxColorReverse() {
        // Same rules as getChatboxColor500(): "chatbox" is assumed present whenever "color" is.
        if (settings.color != null && settings.color.chatbox.colorReverse != null) {
            try {
                // Parsed with the same rules as the numbered shades.
                return Color.parseColor(settings.color.chatbox.colorReverse);
            } catch (IllegalArgumentException e) {
                // The error is logged and null is returned, as for the other shades.
                Crisp.logError("Crisp", e);
            }
        }
        return null;
    }

    /**
     * Returns the default chat text of the welcome theme.
     *
     * @return The text or null if it was unavailable.
     */
    @Nullable
    public String getWelcomeDefaultChat() {
        // Both levels are checked for null here, unlike the color getters. This getter never
        // throws, even when "theme_welcome" is missing.
        return (settings.text != null && settings.text.themeWelcome != null)
                ? settings.text.themeWelcome.defaultChat
                : null;
    }

    /**
     * Returns the default chat text of the text theme.
     *
     * @return The text or null if it was unavailable.
     */
    @Nullable
    public String getThemeTextDefaultChat() {
        // Both levels are checked for null, so the getter returns null when either "text" or
        // "theme_text" is missing.
        return (settings.text != null && settings.text.themeText != null)
                ? settings.text.themeText.defaultChat
                : null;
    }

    /**
     * Returns the string for the chat mode header.
     *
     * @return The text or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderModeChat() {
        // This guard, repeated in every text getter below, makes each one null-safe on its own.
        // The returned string may still be null or empty when the key is absent or blank.
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerModeChat
                : null;
    }

    /**
     * Returns the string for the helpdesk mode header.
     *
     * @return The text or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderModeHelpdesk() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerModeHelpdesk
                : null;
    }

    /**
     * Returns the website tooltip text of the initial header avatar.
     *
     * @return The text or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderInitialAvatarWebsiteTooltip() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerInitialAvatarWebsiteTooltip
                : null;
    }

    /**
     * Returns the ongoing header "from" text.
     *
     * @return The text or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderOngoingFrom() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerOngoingFrom
                : null;
    }

    /**
     * Returns the ongoing header status metrics caption.
     *
     * @return The caption or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderOngoingStatusMetrics() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerOngoingStatusMetrics
                : null;
    }

    /**
     * Returns the ongoing header last status text.
     *
     * @return The label text or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderOngoingStatusLast() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerOngoingStatusLast
                : null;
    }

    /**
     * Returns the ongoing header online status.
     *
     * @return The status string or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderOngoingStatusOnline() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerOngoingStatusOnline
                : null;
    }

    /**
     * Returns the ongoing header away status.
     *
     * @return The status string or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderOngoingStatusAway() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerOngoingStatusAway
                : null;
    }

    /**
     * Returns the channels header label.
     *
     * @return The label text or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderChannels() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerChannels
                : null;
    }

    /**
     * Returns the caption shown when the conversation continues in another channel.
     *
     * @return The caption or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderOngoingChannelContinue() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerOngoingChannelContinue
                : null;
    }

    /**
     * Returns the caption shown when the conversation continues in the email channel.
     *
     * @return The caption or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderOngoingChannelContinueEmail() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerOngoingChannelContinueEmail
                : null;
    }

    /**
     * Returns the caption shown when the conversation continues in the phone channel.
     *
     * @return The caption or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderOngoingChannelContinuePhone() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerOngoingChannelContinuePhone
                : null;
    }

    /**
     * Returns the helpdesk curated header label.
     *
     * @return The label or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderHelpdeskCurated() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerHelpdeskCurated
                : null;
    }

    /**
     * Returns the helpdesk results header label.
     *
     * @return The label or null if it was unavailable.
     */
    @Nullable
    public String getChatHeaderHelpdeskResults() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.headerHelpdeskResults
                : null;
    }

    /**
     * Returns the new messages alert text.
     *
     * @return The alert text or null if it was unavailable.
     */
    @Nullable
    public String getChatAlertsNewMessages() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.alertsNewMessages
                : null;
    }

    /**
     * Returns the invalid email alert text.
     *
     * @return The alert text or null if it was unavailable.
     */
    @Nullable
    public String getChatAlertsEmailInvalid() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.alertsEmailInvalid
                : null;
    }

    /**
     * Returns the wait-for-reply alert text while online.
     *
     * @return The alert text or null if it was unavailable.
     */
    @Nullable
    public String getChatAlertsWaitReplyOnline() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.alertsWaitReplyOnline
                : null;
    }

    /**
     * Returns the wait-for-reply alert text while away.
     *
     * @return The alert text or null if it was unavailable.
     */
    @Nullable
    public String getChatAlertsWaitReplyAway() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.alertsWaitReplyAway
                : null;
    }

    /**
     * Returns the default reply email warning.
     *
     * @return The alert text or null if it was unavailable.
     */
    @Nullable
    public String getChatAlertsWarnReplyEmailDefault() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.alertsWarnReplyEmailDefault
                : null;
    }

    /**
     * Returns the forced reply email warning.
     *
     * @return The email alert text or null if it was unavailable.
     */
    @Nullable
    public String getChatAlertsWarnReplyEmailForce() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.alertsWarnReplyEmailForce
                : null;
    }

    /**
     * Returns the default reply phone warning.
     *
     * @return The alert text or null if it was unavailable.
     */
    @Nullable
    public String getChatAlertsWarnReplyPhoneDefault() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.alertsWarnReplyPhoneDefault
                : null;
    }

    /**
     * Returns the forced reply phone warning.
     *
     * @return The phone alert text or null if it was unavailable.
     */
    @Nullable
    public String getChatAlertsWarnReplyPhoneForce() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.alertsWarnReplyPhoneForce
                : null;
    }

    /**
     * Returns the label of the smileys picker selector.
     *
     * @return The tooltip text or null if it was unavailable.
     */
    @Nullable
    public String getChatPickersSelectorSmileys() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.pickersSelectorSmileys
                : null;
    }

    /**
     * Returns the label of the GIF picker selector.
     *
     * @return The tooltip text or null if it was unavailable.
     */
    @Nullable
    public String getChatPickersSelectorGifs() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.pickersSelectorGifs
                : null;
    }

    /**
     * Returns the placeholder on the GIF search field.
     *
     * @return The placeholder text or null if it was unavailable.
     */
    @Nullable
    public String getChatPickersGifSearch() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.pickersGifSearch
                : null;
    }

    /**
     * Returns the GIF list empty state.
     *
     * @return The text or null if it was unavailable.
     */
    @Nullable
    public String getChatPickersGifNoResults() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.pickersGifNoResults
                : null;
    }

    /**
     * Returns the feedback rating title.
     *
     * @return The title text or null if it was unavailable.
     */
    @Nullable
    public String getChatFeedbackRateTitle() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.feedbackRateTitle
                : null;
    }

    /**
     * Returns the feedback form input placeholder text.
     *
     * @return The placeholder text or null if it was unavailable.
     */
    @Nullable
    public String getChatFeedbackRatePlaceholder() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.feedbackRatePlaceholder
                : null;
    }

    /**
     * Returns the feedback form submit button text.
     *
     * @return The button's caption or null if it was unavailable.
     */
    @Nullable
    public String getChatFeedbackRateSubmit() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.feedbackRateSubmit
                : null;
    }

    /**
     * Returns the label for when a message has been read.
     *
     * @return The label text or null if it was unavailable.
     */
    @Nullable
    public String getChatMessageInfoRead() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageInfoRead
                : null;
    }

    /**
     * Returns the text for retrying a failed message.
     *
     * @return The text or null if it was unavailable.
     */
    @Nullable
    public String getChatMessageErrorRetry() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageErrorRetry
                : null;
    }

    /**
     * Returns the chat message field placeholder text.
     *
     * @return The placeholder text or null if it was unavailable.
     */
    @Nullable
    public String getChatFormFieldMessage() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.formFieldMessage
                : null;
    }

    /**
     * Returns the placeholder text for when the message field is disabled.
     *
     * @return The placeholder text or null if it was unavailable.
     */
    @Nullable
    public String getChatFormFieldDisabled() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.formFieldDisabled
                : null;
    }

    /**
     * Returns the send hint text of the chat form.
     *
     * @return The text or null if it was unavailable.
     */
    @Nullable
    public String getChatFormSendHint() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.formSendHint
                : null;
    }

    /**
     * Returns the attach button tooltip.
     *
     * @return The text or null if it was unavailable.
     */
    @Nullable
    public String getChatFormAttachTooltip() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.formAttachTooltip
                : null;
    }

    /**
     * Returns the text shown while an attachment is being prepared.
     *
     * @return The text or null if it was unavailable.
     */
    @Nullable
    public String getChatFormAttachWaitPreparing() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.formAttachWaitPreparing
                : null;
    }

    /**
     * Returns the text shown while an attachment is being uploaded.
     *
     * @return The text or null if it was unavailable.
     */
    @Nullable
    public String getChatFormAttachWaitUploading() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.formAttachWaitUploading
                : null;
    }

    /**
     * Returns the attachment quota alert.
     *
     * @return The toast text or null if it was unavailable.
     */
    @Nullable
    public String getChatFormAttachAlertQuota() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.formAttachAlertQuota
                : null;
    }

    /**
     * Returns the attachment size alert.
     *
     * @return The alert text or null if it was unavailable.
     */
    @Nullable
    public String getChatFormAttachAlertSize() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.formAttachAlertSize
                : null;
    }

    /**
     * Returns the attachment error alert.
     *
     * @return The alert text or null if it was unavailable.
     */
    @Nullable
    public String getChatFormAttachAlertError() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.formAttachAlertError
                : null;
    }

    /**
     * Returns the tooltip on the smiley button in the chat form.
     *
     * @return The tooltip text or null if it was unavailable.
     */
    @Nullable
    public String getChatFormSmileyTooltip() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.formSmileyTooltip
                : null;
    }

    /**
     * Returns the tooltip on the feedback button in the chat form.
     *
     * @return The tooltip text or null if it was unavailable.
     */
    @Nullable
    public String getChatFormFeedbackTooltip() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.formFeedbackTooltip
                : null;
    }

    /**
     * Returns the stop control text.
     *
     * @return The stop control text or null if it was unavailable.
     */
    @Nullable
    public String getChatGameControlsStop() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.gameControlsStop
                : null;
    }

    /**
     * Returns the health link label.
     *
     * @return The label text or null if it was unavailable.
     */
    @Nullable
    public String getChatHealthLabelLink() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.healthLabelLink
                : null;
    }

    /**
     * Returns the health updates label.
     *
     * @return The label text or null if it was unavailable.
     */
    @Nullable
    public String getChatHealthLabelUpdates() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.healthLabelUpdates
                : null;
    }

    /**
     * Returns the main health text.
     *
     * @return The text or null if it was unavailable.
     */
    @Nullable
    public String getChatHealthMain() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.healthMain
                : null;
    }

    /**
     * Returns the helpdesk search empty message.
     *
     * @return The search empty message or null if it was unavailable.
     */
    @Nullable
    public String getChatHelpdeskSearchEmpty() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.helpdeskSearchEmpty
                : null;
    }

    /**
     * Returns the helpdesk search unpopulated state caption.
     *
     * @return The search unpopulated state caption or null if it was unavailable.
     */
    @Nullable
    public String getChatHelpdeskSearchUnpopulated() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.helpdeskSearchUnpopulated
                : null;
    }

    /**
     * Returns the helpdesk search form field placeholder.
     *
     * @return The search form field placeholder or null if it was unavailable.
     */
    @Nullable
    public String getChatHelpdeskSearchFormField() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.helpdeskSearchFormField
                : null;
    }

    /**
     * Returns the tooltip text of the helpdesk viewer open button.
     *
     * @return The tooltip text or null if it was unavailable.
     */
    @Nullable
    public String getChatHelpdeskViewerOpenTooltip() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.helpdeskViewerOpenTooltip
                : null;
    }

    /**
     * Returns the identity message main text. Returns null if "text" or "chat" is absent, or if
     * the key is missing.
     */
    @Nullable
    public String getChatMessageTextIdentityMain() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextIdentityMain
                : null;
    }

    /**
     * Returns the identity message ask text, or null under the same conditions as the other text
     * getters.
     */
    @Nullable
    public String getChatMessageTextIdentityAsk() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextIdentityAsk
                : null;
    }

    /**
     * Returns the identity ask-email text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextIdentityAskEmail() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextIdentityAskEmail
                : null;
    }

    /**
     * Returns the identity ask email-field text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextIdentityAskFieldEmail() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextIdentityAskFieldEmail
                : null;
    }

    /**
     * Returns the identity ask-phone text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextIdentityAskPhone() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextIdentityAskPhone
                : null;
    }

    /**
     * Returns the identity ask phone-field text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextIdentityAskFieldPhone() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextIdentityAskFieldPhone
                : null;
    }

    /**
     * Returns the identity pick-email text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextIdentityPickEmail() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextIdentityPickEmail
                : null;
    }

    /**
     * Returns the identity pick-phone text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextIdentityPickPhone() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextIdentityPickPhone
                : null;
    }

    /**
     * Returns the game message main text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextGameMain() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextGameMain
                : null;
    }

    /**
     * Returns the game message ask text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextGameAsk() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextGameAsk
                : null;
    }

    /**
     * Returns the game "yes" pick text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextGamePickYes() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextGamePickYes
                : null;
    }

    /**
     * Returns the game "no" pick text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextGamePickNo() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextGamePickNo
                : null;
    }

    /**
     * Returns the feedback message main text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextFeedbackMain() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextFeedbackMain
                : null;
    }

    /**
     * Returns the feedback message ask text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextFeedbackAsk() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextFeedbackAsk
                : null;
    }

    /**
     * Returns the feedback rate pick text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextFeedbackPickRate() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextFeedbackPickRate
                : null;
    }

    /**
     * Returns the feedback ignore pick text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextFeedbackPickIgnore() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextFeedbackPickIgnore
                : null;
    }

    /**
     * Returns the feedback submitted text, or null when unavailable.
     */
    @Nullable
    public String getChatMessageTextFeedbackSubmitted() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.messageTextFeedbackSubmitted
                : null;
    }

    /**
     * Returns the offline frozen label, or null when unavailable.
     */
    @Nullable
    public String getChatOfflineLabelFrozen() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.offlineLabelFrozen
                : null;
    }

    /**
     * Returns the main offline text, or null when unavailable.
     */
    @Nullable
    public String getChatOfflineMain() {
        return (settings.text != null && settings.text.chat != null)
                ? settings.text.chat.offlineMain
                : null;
    }
}

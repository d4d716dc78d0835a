/*
 * Holds the website's chatbox settings as parsed from JSON, with public fields named after the
 * server keys, plus a built-in default set. Helper methods derive contact options and feature
 * flags from those fields. The locale helpers compare the blocked language list against the
 * locales the app reports, and areAllLocalesBlocked matches bare lower-case codes, which
 * stripLocaleRegions reduces region-tagged entries to.
 */
package im.crisp.client.internal.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.theme.DateConstants;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class WebsiteSettings {

    /**
     * Built once at class initialization. DEFAULT_VALUE is declared below, but as a compile-time
     * String constant it is inlined, so createDefault already sees "default" rather than null.
     */
    public static final WebsiteSettings DEFAULT = createDefault();

    /**
     * Sentinel string shared by textTheme, welcomeMessage and the pick values in
     * WidgetState.Intent.
     */
    public static final String DEFAULT_VALUE = "default";

    @SerializedName("activity_metrics")
    public boolean activityMetrics;
    /**
     * The list fields have no initializer, so an instance not built by createDefault holds null in
     * them until one is assigned.
     */
    @SerializedName("allowed_pages")
    public List<String> allowedPages;
    @SerializedName("availability_tooltip")
    public boolean availabilityTooltip;
    @SerializedName("blocked_countries")
    public List<String> blockedCountries;
    @SerializedName("blocked_ips")
    public List<String> blockedIps;
    @SerializedName("blocked_locales")
    public List<String> blockedLocales;
    @SerializedName("blocked_pages")
    public List<String> blockedPages;
    @SerializedName("check_domain")
    public boolean checkDomain;
    @SerializedName("color_theme")
    public ChatTheme.ThemeColor colorTheme;
    @SerializedName("email_visitors")
    public boolean emailVisitors;
    @SerializedName("enrich")
    public boolean enrich;
    @SerializedName("file_transfer")
    public boolean fileTransfer;
    @SerializedName("force_identify")
    public boolean forceIdentify;
    @SerializedName("helpdesk_link")
    public boolean helpdeskLink;
    @SerializedName("helpdesk_only")
    public boolean helpdeskOnly;
    @SerializedName("hide_on_away")
    public boolean hideOnAway;
    @SerializedName("hide_on_mobile")
    public boolean hideOnMobile;
    @SerializedName("hide_vacation")
    public boolean hideVacation;
    @SerializedName("ignore_privacy")
    public boolean ignorePrivacy;
    @SerializedName("junk_filter")
    public boolean junkFilter;
    @SerializedName("last_operator_face")
    public boolean lastOperatorFace;
    @SerializedName("locale")
    public String locale;
    @Nullable
    @SerializedName("logo")
    public URL logo;
    @SerializedName("ongoing_operator_face")
    public boolean ongoingOperatorFace;
    @SerializedName("operator_privacy")
    public boolean operatorPrivacy;
    @SerializedName("phone_visitors")
    public boolean phoneVisitors;
    @SerializedName("position_reverse")
    public boolean positionReverse;
    @SerializedName("rating")
    public boolean rating;
    @SerializedName("status_health_dead")
    public boolean statusHealthDead;
    @SerializedName("text_theme")
    public String textTheme;
    @SerializedName("tile")
    public String tile;
    @SerializedName("transcript")
    public boolean transcript;
    @SerializedName("visitor_compose")
    public boolean visitorCompose;
    @SerializedName("wait_game")
    public boolean waitGame;
    @SerializedName("welcome_message")
    public String welcomeMessage;

    /**
     * Sets every field explicitly, including the false and null ones, so all defaults sit in one
     * place. The empty lists are immutable, so nothing can be added to DEFAULT's lists.
     */
    private static WebsiteSettings createDefault() {
        WebsiteSettings defaultSettings = new WebsiteSettings();

        defaultSettings.activityMetrics = true;
        defaultSettings.allowedPages = Collections.emptyList();
        defaultSettings.availabilityTooltip = false;
        defaultSettings.blockedCountries = Collections.emptyList();
        defaultSettings.blockedIps = Collections.emptyList();
        defaultSettings.blockedLocales = Collections.emptyList();
        defaultSettings.blockedPages = Collections.emptyList();
        defaultSettings.checkDomain = false;
        defaultSettings.colorTheme = ChatTheme.ThemeColor.DEFAULT;
        defaultSettings.emailVisitors = true;
        defaultSettings.enrich = true;
        defaultSettings.fileTransfer = true;
        defaultSettings.forceIdentify = false;
        defaultSettings.helpdeskLink = true;
        defaultSettings.helpdeskOnly = false;
        defaultSettings.hideOnAway = false;
        defaultSettings.hideOnMobile = false;
        defaultSettings.hideVacation = false;
        defaultSettings.ignorePrivacy = false;
        defaultSettings.junkFilter = true;
        defaultSettings.lastOperatorFace = false;
        defaultSettings.locale = "";
        defaultSettings.logo = null;
        defaultSettings.ongoingOperatorFace = false;
        defaultSettings.operatorPrivacy = false;
        defaultSettings.phoneVisitors = false;
        defaultSettings.positionReverse = false;
        defaultSettings.rating = true;
        defaultSettings.statusHealthDead = true;
        defaultSettings.textTheme = DEFAULT_VALUE;
        defaultSettings.tile = "line-in-motion";
        defaultSettings.transcript = true;
        defaultSettings.visitorCompose = true;
        defaultSettings.waitGame = true;
        defaultSettings.welcomeMessage = DEFAULT_VALUE;

        return defaultSettings;
    }

    /**
     * True when visitors can be asked for an email address or a phone number.
     */
    public boolean hasContactChannel() {
        return emailVisitors || phoneVisitors;
    }

    /**
     * Identification is only forced when a contact channel exists; forceIdentify alone, with both
     * channels off, gives false.
     */
    public boolean requiresIdentify() {
        return hasContactChannel() && forceIdentify;
    }

    /**
     * Built fresh on each call from the two flags and iterated in EMAIL, PHONE order, as EnumSet
     * keeps declaration order; the set is empty when both flags are off.
     */
    public EnumSet<ContactType> getContactTypes() {
        EnumSet<ContactType> contactTypes = EnumSet.noneOf(ContactType.class);
        if (emailVisitors) {
            contactTypes.add(ContactType.EMAIL);
        }
        if (phoneVisitors) {
            contactTypes.add(ContactType.PHONE);
        }
        return contactTypes;
    }

    /**
     * Checks if Crisp website has link to Helpdesk.
     * @return true if Helpdesk link is enabled, false otherwise.
     */
    public boolean isHelpdeskLinkEnabled() {
        return helpdeskLink;
    }

    /**
     * Checks if Crisp is used as Helpdesk only.
     * @return true if Crisp is used as Helpdesk only, false otherwise.
     */
    public boolean isHelpdeskOnly() {
        return helpdeskOnly;
    }

    /**
     * Checks if visitors have the permission to add messages to a conversation.
     * @return true if visitors can add messages, false otherwise.
     */
    public boolean isVisitorCompose() {
        return visitorCompose;
    }

    /**
     * Checks if operator privacy is disabled.
     * @return true if operator privacy is disabled, false otherwise.
     */
    public boolean isOperatorPrivacyDisabled() {
        // Inverts the stored flag, so operatorPrivacy true gives false.
        return !operatorPrivacy;
    }

    /**
     * Checks if waiting strategy is enabled or not.
     * @return true if waiting strategy is enabled, false otherwise.
     */
    public boolean isWaitGame() {
        return waitGame;
    }

    /**
     * Checks if vacation alerts are hidden or not.
     * @return true if vacation alerts are hidden, false otherwise.
     */
    public boolean isVacationHidden() {
        return hideVacation;
    }

    /**
     * Checks whether ALL language codes given by {@link DateConstants#getLocales(boolean)} are
     * contained in the blocked locales.
     * @return true if every language code in the provided list is blocked.
     */
    public boolean areAllLocalesBlocked() {
        // Starts true, so an empty locale list counts as all blocked; blockedLocales must be
        // non-null here.
        boolean allBlocked = true;
        List<String> locales = DateConstants.getLocales(true);
        // The loop stops at the first unblocked code. Example: for locales en and fr with blocked
        // list [en], en gives true, then fr gives false, and the method returns false without
        // checking further.
        for (Iterator<String> iterator = locales.iterator(); iterator.hasNext() && allBlocked; ) {
            String languageCode = iterator.next().toLowerCase(Locale.ROOT);
            // Only the candidate is lower-cased; contains is case-sensitive, so blocked entries
            // must already be lower-case to match.
            allBlocked = blockedLocales.contains(languageCode);
        }
        return allBlocked;
    }

    /**
     * Remove regions from blocked language codes.
     */
    public void stripLocaleRegions() {
        // Keeps the text before the first hyphen of each entry, so "pt-BR" becomes "pt" and "fr"
        // stays "fr". Order and duplicates are kept, and a fresh list replaces the old one rather
        // than editing it, which also works when the old list is immutable.
        List<String> blockedLocalesWithoutRegions = new ArrayList<>(blockedLocales.size());
        for (String blockedLocale : blockedLocales) {
            blockedLocalesWithoutRegions.add(blockedLocale.split("-")[0]);
        }
        this.blockedLocales = blockedLocalesWithoutRegions;
    }

    /**
     * Contact channels a visitor can pick; value is the lower-case key.
     */
    public enum ContactType {
        EMAIL("email"),
        PHONE("phone");

        private final String value;

        ContactType(@NonNull String value) {
            this.value = value;
        }

        public final String getValue() {
            return value;
        }

        /**
         * Uses the localized theme string when an app context is available. Otherwise, or for a
         * constant the switch does not list, it capitalizes the key, so "email" becomes "Email".
         */
        public final String getLabel() {
            Context context = Crisp.getAppContext();
            if (context != null) {
                switch (this) {
                    case EMAIL:
                        return ChatTheme.ThemeStrings.getIdentityPickEmail(context);
                    case PHONE:
                        return ChatTheme.ThemeStrings.getIdentityPickPhone(context);
                }
            }
            return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
        }
    }
}

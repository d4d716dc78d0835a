/*
 * Resolves the colors, styles and UI texts of the chat screens from the widget settings held by
 * CacheStore, falling back to resources bundled with the SDK. The ThemeColor enum maps the
 * settings' colorTheme JSON names to constants through @SerializedName, and each constant carries
 * a key that is spliced into style and color resource names. Most shade getters first ask the
 * cached WidgetSettings for a configured color. ThemeStrings follows the same order for texts: a
 * configured string wins when non-null, otherwise the matching string resource is read, and a few
 * texts substitute a value into a "%1s" token. Both parts share the private getConfig helpers, so
 * results follow whatever settings the cache holds at call time.
 */
package im.crisp.client.internal.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.settings.WidgetSettings;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.ResourceUtils;

import java.util.Date;
import java.util.Locale;

/**
 * <p>Utility class handling the application of a specific theme where required.</p>
 */
public final class ChatTheme {

    /**
     * Looks up the no-action-bar style for the current cached theme color by name, so a style
     * resource must exist for each key. The key's first letter is upper-cased and the rest kept,
     * e.g. key "bluegrey" gives "Theme.Crisp.SDK.NoActionBar.Bluegrey". Resources.getIdentifier
     * returns 0 when no such style exists, and that 0 is passed on to the caller unchanged.
     */
    @SuppressLint("DiscouragedApi")
    public static int getNoActionBarStyle(@NonNull Context context) {
        final ThemeColor themeColor = ThemeColor.getThemeColor();
        // Locale.ROOT keeps the upper-casing independent of the device language, so a key starting
        // with "i" still becomes "I" under a Turkish locale.
        final String styleName = "Theme.Crisp.SDK.NoActionBar."
                + themeColor.getKey().substring(0, 1).toUpperCase(Locale.ROOT)
                + themeColor.getKey().substring(1);
        // The package name comes from the passed context, so the style is searched among that
        // app's resources.
        return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
    }

    /**
     * Same naming scheme as getNoActionBarStyle with the "Theme.Crisp.SDK.Dialog." prefix, e.g.
     * key "deeppurple" gives "Theme.Crisp.SDK.Dialog.Deeppurple"; a missing style yields 0.
     */
    @SuppressLint("DiscouragedApi")
    public static int getDialogStyle(@NonNull Context context) {
        final ThemeColor themeColor = ThemeColor.getThemeColor();
        final String styleName = "Theme.Crisp.SDK.Dialog."
                + themeColor.getKey().substring(0, 1).toUpperCase(Locale.ROOT)
                + themeColor.getKey().substring(1);
        return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
    }

    /**
     * Each constant pairs the JSON name used in settings with the key used in resource names.
     * DEFAULT shares the key "blue" with BLUE, so both resolve to the same styles and color
     * resources. Keys drop the underscore of the JSON name, e.g. "blue_grey" maps to "bluegrey".
     */
    public enum ThemeColor {
        @SerializedName("default")    DEFAULT      ("blue"      ),
        @SerializedName("amber")      AMBER        ("amber"     ),
        @SerializedName("black")      BLACK        ("black"     ),
        @SerializedName("blue")       BLUE         ("blue"      ),
        @SerializedName("blue_grey")  BLUE_GREY    ("bluegrey"  ),
        /**
         * Serialized as "light_blue" and resolved through the "lightblue" key; code refers to this
         * constant by the name LIGHT_GLUE.
         */
        @SerializedName("light_blue") LIGHT_GLUE   ("lightblue" ),
        @SerializedName("brown")      BROWN        ("brown"     ),
        @SerializedName("cyan")       CYAN         ("cyan"      ),
        @SerializedName("green")      GREEN        ("green"     ),
        @SerializedName("light_green")LIGHT_GREEN  ("lightgreen"),
        @SerializedName("grey")       GREY         ("grey"      ),
        @SerializedName("indigo")     INDIGO       ("indigo"    ),
        @SerializedName("orange")     ORANGE       ("orange"    ),
        @SerializedName("deep_orange")DEEP_ORANGE  ("deeporange"),
        @SerializedName("pink")       PINK         ("pink"      ),
        @SerializedName("purple")     PURPLE       ("purple"    ),
        @SerializedName("deep_purple")DEEP_PURPLE  ("deeppurple"),
        @SerializedName("red")        RED          ("red"       ),
        @SerializedName("teal")       TEAL         ("teal"      );

        /**
         * Prefix and suffixes that, around a key, build color resource names as THEME + key +
         * suffix, e.g. "crisp_sdk_theme_" + "teal" + "_shade700" gives
         * "crisp_sdk_theme_teal_shade700".
         */
        private final static String THEME = "crisp_sdk_theme_";
        private final static String REGULAR = "_regular";
        private final static String SHADE_100 = "_shade100";
        private final static String SHADE_600 = "_shade600";
        private final static String SHADE_700 = "_shade700";
        private final static String SHADE_800 = "_shade800";
        private final static String SHADE_900 = "_shade900";

        /**
         * Lower-case resource-name fragment, fixed per constant and used both for style names and
         * for color names.
         */
        private final String key;

        ThemeColor(@NonNull final String key) {
            this.key = key;
        }

        /**
         * <p>Return the theme color.</p>
         *
         * @return The theme color.
         */
        @NonNull
        public static ThemeColor getThemeColor() {
            // With no settings cached yet, DEFAULT is returned, which resolves like BLUE.
            // Otherwise the value from the cached settings is returned as is.
            final SettingsEvent settings = CacheStore.getInstance().getSettings();
            if (settings != null) {
                return settings.settings.colorTheme;
            }
            return DEFAULT;
        }

        /**
         * Reads the settings stored for a given website through the context-bound CacheStore
         * instance instead of the currently cached settings. DEFAULT is returned when nothing is
         * stored for that id.
         */
        @NonNull
        public static ThemeColor getThemeColor(@NonNull final Context context, @NonNull final String websiteId) {
            // Unlike the no-argument variant, this goes through getInstance(context) and
            // loadSettingsForWebsite, so it can resolve a theme from stored settings rather than
            // from the ones currently held in memory.
            final SettingsEvent settings = CacheStore.getInstance(context).loadSettingsForWebsite(websiteId);
            if (settings != null) {
                return settings.settings.colorTheme;
            }
            return DEFAULT;
        }

        /**
         * Resolves a color resource by name in the app package. When the name is unknown,
         * getIdentifier yields 0 and TRANSPARENT (0x00000000) is returned instead, so a missing
         * shade renders invisible rather than throwing Resources.NotFoundException from getColor.
         */
        @ColorInt
        private static int getColor(@NonNull final Context context, @NonNull final String name) {
            @SuppressLint("DiscouragedApi")
            final int colorId = context.getResources().getIdentifier(name, "color", context.getPackageName());
            return colorId != 0 ? context.getResources().getColor(colorId) : Color.TRANSPARENT;
        }

        /**
         * Background of the segmented header: the current theme's 700 shade when checked,
         * transparent otherwise. Because the method is static, it uses getThemeColor() rather than
         * the constant it may be called through. ColorStateList picks the first row whose states
         * all match, and the empty row matches every state, so it must stay last; swapping the
         * rows would make every state transparent.
         */
        @NonNull
        public static ColorStateList getSegmentedHeaderBackgroundColor(@NonNull final Context context) {
            final int checked = ChatTheme.ThemeColor.getThemeColor().getShade700(context);
            final int unchecked = Color.TRANSPARENT;
            final int[][] states = {
                    new int[]{ android.R.attr.state_checked },
                    new int[]{ }
            };
            // Colors are matched to states by index, so this array must keep the same order and
            // length as states.
            final int[] colors = { checked, unchecked };
            return new ColorStateList(states, colors);
        }

        /**
         * Media selector background: the regular (500) color of the current cached theme when
         * checked, a bundled resource color when unchecked. The empty state row must stay last for
         * the same reason as in the header list.
         */
        @NonNull
        public static ColorStateList getSegmentedMediaBackgroundColor(@NonNull final Context context) {
            final int checked = ChatTheme.ThemeColor.getThemeColor().getRegular(context);
            final int unchecked = context.getResources().getColor(R.color.crisp_sdk_chat_mediaselection_selectionbutton_background_unchecked);
            final int[][] states = {
                    new int[]{ android.R.attr.state_checked },
                    new int[]{ }
            };
            final int[] colors = { checked, unchecked };
            return new ColorStateList(states, colors);
        }

        /**
         * Text color paired with getSegmentedMediaBackgroundColor. Checked text uses getReverse,
         * which falls back to the theme's colorOnPrimary; unchecked text uses a bundled resource.
         */
        @NonNull
        public static ColorStateList getSegmentedMediaTextColor(@NonNull final Context context) {
            final int checked = ChatTheme.ThemeColor.getThemeColor().getReverse(context);
            final int unchecked = context.getResources().getColor(R.color.crisp_sdk_chat_mediaselection_selectionbutton_text_unchecked);
            final int[][] states = {
                    new int[]{ android.R.attr.state_checked },
                    new int[]{}
            };
            final int[] colors = { checked, unchecked };
            return new ColorStateList(states, colors);
        }

        /**
         * Builds the tint for checkable icons. When enabled and checked, the icon uses the given
         * checked color. When enabled but unchecked, it uses the bundled default icon color. Any
         * other state, meaning disabled, uses the theme's colorOnSurface at an alpha factor of
         * 0.38.
         */
        @NonNull
        public static ColorStateList getCheckableIconTint(@NonNull final Context context, @ColorInt final int checkedColor) {
            // Read the surface color from the current theme
            @SuppressWarnings("ResourceType")
            final TypedArray themeAttributes = context.getTheme().obtainStyledAttributes(new int[]{ com.google.android.material.R.attr.colorOnSurface });
            // Falls back to transparent when the theme does not define colorOnSurface. The
            // disabled color is derived from this value, so it becomes transparent too in that
            // case.
            @ColorInt final int onSurfaceColor = themeAttributes.getColor(0, Color.TRANSPARENT);
            // A TypedArray must be recycled after reading; the color is copied out first because
            // the array cannot be used after recycle.
            themeAttributes.recycle();
            // Enabled but unchecked icons use a fixed bundled color, so they do not change with
            // colorTheme or configured colors.
            @ColorInt final int uncheckedColor = context.getResources().getColor(R.color.crisp_sdk_chat_textview_buttons_icon_default);
            @ColorInt final int disabledColor = ColorUtils.withAlpha(onSurfaceColor, 0.38f);

            final int[][] states = {
                    new int[]{ android.R.attr.state_enabled , android.R.attr.state_checked },
                    new int[]{ android.R.attr.state_enabled },
                    new int[]{ }
            };
            // Order matters: enabled plus checked is tested before enabled alone. Otherwise a
            // checked enabled icon would match the second row and get the unchecked color.
            final int[] colors = { checkedColor, uncheckedColor, disabledColor };
            return new ColorStateList(states, colors);
        }

        /**
         * Returns the resource key, not the JSON name, e.g. LIGHT_GLUE gives "lightblue".
         */
        public final String getKey() {
            return key;
        }

        /**
         * Regular color for the current cached settings. A configured chatbox color 500 wins; it
         * is boxed as Integer so null means unset. Otherwise the bundled resource for this key is
         * used, e.g. for TEAL "crisp_sdk_theme_teal_regular", or TRANSPARENT if that resource is
         * missing.
         */
        @ColorInt
        public final int getRegular(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            if (config != null) {
                @ColorInt final Integer color = config.getChatboxColor500();
                if (color != null) {
                    return color;
                }
            }
            return getColor(context, THEME + key + REGULAR);
        }

        /**
         * Same lookup as getRegular(Context), but against the settings stored for websiteId. The
         * fallback resource uses this constant's key, not the website's stored theme, so the
         * constant and the websiteId must agree for both sources to describe the same theme.
         */
        @ColorInt
        public int getRegular(@NonNull final Context context, @NonNull final String websiteId) {
            final WidgetSettings config = getConfig(context, websiteId);
            if (config != null) {
                @ColorInt final Integer color = config.getChatboxColor500();
                if (color != null) {
                    return color;
                }
            }
            return getColor(context, THEME + key + REGULAR);
        }

        /**
         * Light 100 shade: configured chatbox color 100 first, then the "_shade100" resource for
         * this key.
         */
        @ColorInt
        public final int getShade100(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            if (config != null) {
                @ColorInt final Integer color = config.getChatboxColor100();
                if (color != null) {
                    return color;
                }
            }
            return getColor(context, THEME + key + SHADE_100);
        }

        /**
         * Unlike the other shades, 600 and 800 read only the bundled resource and ignore
         * configured chatbox colors. They therefore stay tied to the preset key even when custom
         * colors are set.
         */
        @ColorInt
        public final int getShade600(@NonNull final Context context) {
            return getColor(context, THEME + key + SHADE_600);
        }

        /**
         * The 700 shade used by getSegmentedHeaderBackgroundColor for the checked header. A
         * configured color 700 wins over the "_shade700" resource.
         */
        @ColorInt
        public final int getShade700(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            if (config != null) {
                @ColorInt final Integer color = config.getChatboxColor700();
                if (color != null) {
                    return color;
                }
            }
            return getColor(context, THEME + key + SHADE_700);
        }

        /**
         * Resource-only like getShade600; returns TRANSPARENT when "_shade800" is not defined for
         * the key.
         */
        @ColorInt
        public final int getShade800(@NonNull final Context context) {
            return getColor(context, THEME + key + SHADE_800);
        }

        /**
         * The 900 shade with the usual order: configured chatbox color 900, then the "_shade900"
         * resource.
         */
        @ColorInt
        public final int getShade900(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            if (config != null) {
                @ColorInt final Integer color = config.getChatboxColor900();
                if (color != null) {
                    return color;
                }
            }
            return getColor(context, THEME + key + SHADE_900);
        }

        /**
         * Color drawn on top of the regular color. A configured reverse color wins. Otherwise
         * there is no per-key resource, and the value is read from the colorOnPrimary attribute of
         * the context's theme, so the result depends on which themed context is passed.
         */
        @ColorInt
        public final int getReverse(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            if (config != null) {
                @ColorInt final Integer color = config.getChatboxColorReverse();
                if (color != null) {
                    return color;
                }
            }

            @SuppressWarnings("ResourceType")
            final TypedArray themeAttributes = context.getTheme().obtainStyledAttributes(new int[]{ com.google.android.material.R.attr.colorOnPrimary });
            @ColorInt final int reverse = themeAttributes.getColor(0, Color.TRANSPARENT);
            // Recycled after the color is copied out; TRANSPARENT is returned when the theme lacks
            // colorOnPrimary.
            themeAttributes.recycle();
            return reverse;
        }
    }

    /**
     * Widget settings from the currently cached settings, or null when nothing is cached. The
     * ThemeStrings getters and most shade getters call this on every use, so they always read the
     * cache as it is at call time and keep no copy of their own.
     */
    @Nullable
    private static WidgetSettings getConfig() {
        final SettingsEvent settings = CacheStore.getInstance().getSettings();
        return settings != null ? settings.getWidgetSettings() : null;
    }

    /**
     * Counterpart that loads stored settings for websiteId through the context-bound CacheStore.
     * Only getRegular(Context, String) uses it.
     */
    @Nullable
    private static WidgetSettings getConfig(@NonNull final Context context, @NonNull final String websiteId) {
        final SettingsEvent settings = CacheStore.getInstance(context).loadSettingsForWebsite(websiteId);
        return settings != null ? settings.getWidgetSettings() : null;
    }

    /**
     * Texts of the chat UI. Each getter prefers the matching text from the cached widget settings
     * and uses the bundled string resource when no settings are cached or the text is null. An
     * empty configured string is not null, so it is returned as is.
     */
    public static final class ThemeStrings {

        /**
         * Welcome text for the chat. Order: configured welcome text with the website name, else a
         * string resource chosen by the welcome-message id from settings, else the default welcome
         * resource.
         */
        @SuppressWarnings("ConstantConditions")
        @NonNull
        public static String getWelcomeMessage(@NonNull final Context context) {
            // The website name is substituted into the welcome text. It is null when no settings
            // are cached.
            final SettingsEvent settings = CacheStore.getInstance().getSettings();
            final String websiteName = settings != null ? settings.website : null;

            final WidgetSettings config = getConfig();
            final String customWelcome = config != null ? config.getWelcomeDefaultChat() : null;
            if (customWelcome != null) {
                // A configured welcome replaces only the first "%1s" token with the website name.
                // Without a website name, the text is returned with the token left in place.
                return websiteName != null ? customWelcome.replaceFirst("%1s", websiteName) : customWelcome;
            }

            // Without cached settings the id "default" is used, giving
            // "crisp_sdk_theme_welcome_default_chat"; an id such as "x" gives
            // "crisp_sdk_theme_welcome_x_chat".
            final String themeId = settings != null ? settings.settings.welcomeMessage : "default";
            final String resourceName = "crisp_sdk_theme_welcome_" + themeId + "_chat";
            int resourceId = ResourceUtils.getStringId(context, resourceName);
            // A result of 0 means no string resource has that name, so an id without a matching
            // string falls back to the default welcome resource instead of failing in getString.
            if (resourceId == 0) {
                resourceId = R.string.crisp_sdk_theme_welcome_default_chat;
            }
            // The resource is formatted with the website name only when one is known. Otherwise
            // getString returns the text without formatting.
            return websiteName != null ?
                    context.getString(resourceId, websiteName) :
                    context.getString(resourceId);
        }

        /**
         * Theme text with the same three-step order as the welcome message, but without
         * substitution: configured text, then the resource named by the settings' text theme id,
         * then the default text resource. E.g. a text theme "default" resolves to
         * "crisp_sdk_theme_text_default_chat".
         */
        @NonNull
        public static String getThemeText(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customText = config != null ? config.getThemeTextDefaultChat() : null;
            if (customText != null) {
                return customText;
            }

            final SettingsEvent settings = CacheStore.getInstance().getSettings();
            final String themeId = settings != null ? settings.settings.textTheme : "default";
            final String resourceName = "crisp_sdk_theme_text_" + themeId + "_chat";
            int resourceId = ResourceUtils.getStringId(context, resourceName);
            // As with the welcome text, a 0 from ResourceUtils.getStringId means the named string
            // does not exist, and the default text resource is used.
            if (resourceId == 0) {
                resourceId = R.string.crisp_sdk_theme_text_default_chat;
            }
            return context.getString(resourceId);
        }

        /**
         * Header label in chat mode: configured text, else the bundled resource. The same two-step
         * pattern repeats in the plain getters below.
         */
        @NonNull
        public static String getChatHeaderChatMode(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customText = config != null ? config.getChatHeaderModeChat() : null;
            return customText != null ? customText : context.getString(R.string.crisp_sdk_chat_chat_header_mode_chat);
        }

        /**
         * Helpdesk-mode counterpart of getChatHeaderChatMode, with the same fallback.
         */
        @NonNull
        public static String getChatHeaderHelpdeskMode(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customText = config != null ? config.getChatHeaderModeHelpdesk() : null;
            return customText != null ? customText : context.getString(R.string.crisp_sdk_chat_chat_header_mode_helpdesk);
        }

        /**
         * Tooltip on the initial avatar that includes hiddenOperatorsCount. The count is turned
         * into text first, e.g. 3 becomes "3". It then replaces the first "%1s" of a configured
         * tooltip, or fills the format argument of the bundled resource.
         */
        @SuppressWarnings("ConstantConditions")
        @NonNull
        public static String getInitialAvatarTooltip(@NonNull final Context context, final int hiddenOperatorsCount) {
            final WidgetSettings config = getConfig();
            final String initialAvatarWebsiteTooltip = config != null ? config.getChatHeaderInitialAvatarWebsiteTooltip() : null;
            if (initialAvatarWebsiteTooltip != null) {
                // Only the first token is replaced. A configured text without "%1s" is returned
                // unchanged, and a negative count is inserted as is, e.g. "-1".
                return initialAvatarWebsiteTooltip.replaceFirst("%1s", Integer.toString(hiddenOperatorsCount));
            }
            return context.getString(R.string.crisp_sdk_chat_chat_header_initial_avatar_website_tooltip, Integer.toString(hiddenOperatorsCount));
        }

        /**
         * The names are joined without trimming, so a configured empty "from" text still yields
         * two spaces in a row between firstName and websiteName.
         */
        @SuppressWarnings("ConstantConditions")
        @NonNull
        public static String getOngoingHeader(@NonNull final Context context, @NonNull final String firstName, @NonNull final String websiteName) {
            final WidgetSettings config = getConfig();
            final String customFrom = config != null ? config.getChatHeaderOngoingFrom() : null;
            // The result is joined with single spaces as first name, "from" text, website name,
            // e.g. "a from b".
            return customFrom != null ? firstName + ' ' + customFrom + ' ' + websiteName :
                    firstName + ' ' + context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_from) + ' ' + websiteName;
        }

        /**
         * Online status label: configured text if non-null, else the bundled resource.
         */
        @NonNull
        public static String getHeaderOnline(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customStatusOnline =config != null ? config.getChatHeaderOngoingStatusOnline() : null;
            return customStatusOnline != null ? customStatusOnline : context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_status_online);
        }

        /**
         * Away status label, with the same fallback as getHeaderOnline.
         */
        @NonNull
        public static String getHeaderAway(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customStatusAway = config != null ? config.getChatHeaderOngoingStatusAway() : null;
            return customStatusAway != null ? customStatusAway : context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_status_away);
        }

        /**
         * Status line built from the metrics value. The text from DateFormatter.formatDuration is
         * lower-cased with the device's default locale. It is then inserted into the first "%1s"
         * of the configured text, or passed as the format argument of the bundled resource.
         */
        @SuppressWarnings("ConstantConditions")
        @NonNull
        public static String getOngoingMetricsStatus(@NonNull final Context context, final long metrics) {
            final String metricsStatus = DateFormatter.formatDuration(context, metrics).toLowerCase(Locale.getDefault());
            final WidgetSettings config = getConfig();
            final String statusMetrics = config != null ? config.getChatHeaderOngoingStatusMetrics() : null;
            return statusMetrics != null ?
                    statusMetrics.replaceFirst("%1s", metricsStatus) :
                    context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_status_metrics, metricsStatus);
        }

        /**
         * Same construction as getOngoingMetricsStatus, but with lastDate formatted by
         * DateFormatter.formatDate and lower-cased with the default locale before substitution.
         */
        @SuppressWarnings("ConstantConditions")
        @NonNull
        public static String getOngoingLastStatus(@NonNull final Context context, @NonNull final Date lastDate) {
            final String lastDateStatus = DateFormatter.formatDate(context, lastDate).toLowerCase(Locale.getDefault());
            final WidgetSettings config = getConfig();
            final String statusLast = config != null ? config.getChatHeaderOngoingStatusLast() : null;
            return statusLast != null ?
                    statusLast.replaceFirst("%1s", lastDateStatus) :
                    context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_status_last, lastDateStatus);
        }

        /**
         * Header above the channel list: configured text, else the bundled resource.
         */
        @NonNull
        public static String getChannelsHeader(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customChannels = config != null ? config.getChatHeaderChannels() : null;
            return customChannels != null ? customChannels : context.getString(R.string.crisp_sdk_chat_chat_header_channels);
        }

        /**
         * Label for continuing on a channel. channelName goes into the first "%1s" of the
         * configured text, or is the format argument of the bundled string.
         */
        @SuppressWarnings("ConstantConditions")
        @NonNull
        public static String getOngoingChannelContinue(@NonNull final Context context, @NonNull final String channelName) {
            final WidgetSettings config = getConfig();
            final String customChannelContinue = config != null ? config.getChatHeaderOngoingChannelContinue() : null;
            return customChannelContinue != null ?
                    customChannelContinue.replaceFirst("%1s", channelName) :
                    context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue, channelName);
        }

        /**
         * The email and phone continue labels share the plain two-step fallback and take no
         * arguments.
         */
        @NonNull
        public static String getContinueEmail(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customContinueEmail = config != null ? config.getChatHeaderOngoingChannelContinueEmail() : null;
            return customContinueEmail != null ? customContinueEmail : context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue_email);
        }

        @NonNull
        public static String getContinuePhone(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customContinuePhone = config != null ? config.getChatHeaderOngoingChannelContinuePhone() : null;
            return customContinuePhone != null ? customContinuePhone : context.getString(R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue_phone);
        }

        /**
         * Helpdesk curated and results headers, each either configured or bundled.
         */
        @NonNull
        public static String getHelpdeskCurated(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customHelpdeskCurated = config != null ? config.getChatHeaderHelpdeskCurated() : null;
            return customHelpdeskCurated != null ? customHelpdeskCurated : context.getString(R.string.crisp_sdk_chat_chat_header_helpdesk_curated);
        }


        @NonNull
        public static String getHelpdeskResults(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customResults = config != null ? config.getChatHeaderHelpdeskResults() : null;
            return customResults != null ? customResults : context.getString(R.string.crisp_sdk_chat_chat_header_helpdesk_results);
        }

        /**
         * Alert texts for new messages and invalid email, each read fresh from the cached settings
         * on every call.
         */
        @NonNull
        public static String getNewMessagesAlert(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customNewMessages = config != null ? config.getChatAlertsNewMessages() : null;
            return customNewMessages != null ? customNewMessages : context.getString(R.string.crisp_sdk_chat_chat_alerts_new_messages);
        }

        @NonNull
        public static String getEmailInvalidAlert(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customEmailInvalid = config != null ? config.getChatAlertsEmailInvalid() : null;
            return customEmailInvalid != null ? customEmailInvalid : context.getString(R.string.crisp_sdk_chat_chat_alerts_email_invalid);
        }

        /**
         * Reply-wait alert. isOnline selects both the configured text and the bundled fallback, so
         * an online call never returns the away text. A null online text falls back to the online
         * resource even when an away text is configured.
         */
        @NonNull
        public static String getWaitReplyAlert(@NonNull final Context context, final boolean isOnline) {
            final WidgetSettings config = getConfig();
            if (config != null) {
                String customWaitReplyAlert;
                if (isOnline) {
                    customWaitReplyAlert = config.getChatAlertsWaitReplyOnline();
                } else {
                    customWaitReplyAlert = config.getChatAlertsWaitReplyAway();
                }

                if (customWaitReplyAlert != null) {
                    return customWaitReplyAlert;
                }
            }

            // Reached when no settings are cached or the chosen configured text is null.
            return isOnline ?
                    context.getString(R.string.crisp_sdk_chat_chat_alerts_wait_reply_online) :
                    context.getString(R.string.crisp_sdk_chat_chat_alerts_wait_reply_away);
        }

        @NonNull
        public static String getWarnReplyEmailAlert(@NonNull final Context context, final boolean identityRequired) {
            final WidgetSettings config = getConfig();
            if (config != null) {
                String customWarnReplyAlert;
                // When identity is required, the "force" variant is used; otherwise, the "default"
                // variant. Each falls back independently to its matching bundled resource.
                if (identityRequired) {
                    customWarnReplyAlert = config.getChatAlertsWarnReplyEmailForce();
                } else {
                    customWarnReplyAlert = config.getChatAlertsWarnReplyEmailDefault();
                }

                if (customWarnReplyAlert != null) {
                    return customWarnReplyAlert;
                }
            }

            return identityRequired ?
                    context.getString(R.string.crisp_sdk_chat_chat_alerts_warn_reply_email_force) :
                    context.getString(R.string.crisp_sdk_chat_chat_alerts_warn_reply_email_default);
        }

        @NonNull
        public static String getWarnReplyPhoneAlert(@NonNull final Context context, final boolean identityRequired) {
            final WidgetSettings config = getConfig();
            if (config != null) {
                String customWarnReplyAlert;
                // Same required/optional split as the email warning, applied to the phone texts.
                if (identityRequired) {
                    customWarnReplyAlert = config.getChatAlertsWarnReplyPhoneForce();
                } else {
                    customWarnReplyAlert = config.getChatAlertsWarnReplyPhoneDefault();
                }

                if (customWarnReplyAlert != null) {
                    return customWarnReplyAlert;
                }
            }

            return identityRequired ?
                    context.getString(R.string.crisp_sdk_chat_chat_alerts_warn_reply_phone_force) :
                    context.getString(R.string.crisp_sdk_chat_chat_alerts_warn_reply_phone_default);
        }

        /**
         * Picker tab labels for smileys and GIFs: configured text, else the bundled resource.
         */
        @NonNull
        public static String getSmileysPicker(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customSmileysPicker = config != null ? config.getChatPickersSelectorSmileys() : null;
            return customSmileysPicker != null ? customSmileysPicker : context.getString(R.string.crisp_sdk_chat_chat_pickers_selector_smileys);
        }

        @NonNull
        public static String getGifsPicker(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customGifsPicker = config != null ? config.getChatPickersSelectorGifs() : null;
            return customGifsPicker != null ? customGifsPicker : context.getString(R.string.crisp_sdk_chat_chat_pickers_selector_gifs);
        }

        /**
         * The GIF search placeholder and the no-results text follow the same fallback.
         */
        @NonNull
        public static String getGifSearch(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customGifSearch = config != null ? config.getChatPickersGifSearch() : null;
            return customGifSearch != null ? customGifSearch : context.getString(R.string.crisp_sdk_chat_chat_pickers_gif_search);
        }

        @NonNull
        public static String getGifNoResults(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customGifNoResults = config != null ? config.getChatPickersGifNoResults() : null;
            return customGifNoResults != null ? customGifNoResults : context.getString(R.string.crisp_sdk_chat_chat_pickers_gif_no_results);
        }

        /**
         * Rating texts for title, placeholder and submit label, each from configuration or the
         * bundled resource.
         */
        @NonNull
        public static String getRateTitle(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customRateTitle = config != null ? config.getChatFeedbackRateTitle() : null;
            return customRateTitle != null ? customRateTitle : context.getString(R.string.crisp_sdk_chat_chat_feedback_rate_title);
        }

        @NonNull
        public static String getRatePlaceholder(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customRatePlaceholder = config != null ? config.getChatFeedbackRatePlaceholder() : null;
            return customRatePlaceholder != null ? customRatePlaceholder : context.getString(R.string.crisp_sdk_chat_chat_feedback_rate_placeholder);
        }

        @NonNull
        public static String getRateSubmit(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customRateSubmit = config != null ? config.getChatFeedbackRateSubmit() : null;
            return customRateSubmit != null ? customRateSubmit : context.getString(R.string.crisp_sdk_chat_chat_feedback_rate_submit);
        }

        /**
         * Message status texts for the read marker and the retry action.
         */
        @NonNull
        public static String getMessageRead(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customMessageRead = config != null ? config.getChatMessageInfoRead() : null;
            return customMessageRead != null ? customMessageRead : context.getString(R.string.crisp_sdk_chat_chat_message_info_read);
        }

        @NonNull
        public static String getMessageRetry(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customMessageRetry = config != null ? config.getChatMessageErrorRetry() : null;
            return customMessageRetry != null ? customMessageRetry : context.getString(R.string.crisp_sdk_chat_chat_message_error_retry);
        }

        @NonNull
        public static String getFormField(@NonNull final Context context, final boolean composeAvailable) {
            final WidgetSettings config = getConfig();
            if (config != null) {
                String customFormField;
                // When composeAvailable is true, the message placeholder is used; when false, the
                // disabled placeholder. Each falls back to its own bundled resource.
                if (composeAvailable) {
                    customFormField = config.getChatFormFieldMessage();
                } else {
                    customFormField = config.getChatFormFieldDisabled();
                }

                if (customFormField != null) {
                    return customFormField;
                }
            }

            return composeAvailable ?
                    context.getString(R.string.crisp_sdk_chat_chat_form_field_message) :
                    context.getString(R.string.crisp_sdk_chat_chat_form_field_disabled);
        }

        /**
         * Send hint and attachment tooltip, with the plain two-step fallback.
         */
        @NonNull
        public static String getSendHint(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customSendHint = config != null ? config.getChatFormSendHint() : null;
            return customSendHint != null ? customSendHint : context.getString(R.string.crisp_sdk_chat_chat_form_send_hint);
        }

        @NonNull
        public static String getAttachTooltip(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customAttachTooltip = config != null ? config.getChatFormAttachTooltip() : null;
            return customAttachTooltip != null ? customAttachTooltip : context.getString(R.string.crisp_sdk_chat_chat_form_attach_tooltip);
        }

        /**
         * Attachment progress texts for the preparing and uploading phases.
         */
        @NonNull
        public static String getAttachWaitPreparing(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customAttachWaitPreparing = config != null ? config.getChatFormAttachWaitPreparing() : null;
            return customAttachWaitPreparing != null ? customAttachWaitPreparing : context.getString(R.string.crisp_sdk_chat_chat_form_attach_wait_preparing);
        }

        @NonNull
        public static String getAttachWaitUploading(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customAttachWaitUploading = config != null ? config.getChatFormAttachWaitUploading() : null;
            return customAttachWaitUploading != null ? customAttachWaitUploading : context.getString(R.string.crisp_sdk_chat_chat_form_attach_wait_uploading);
        }

        /**
         * Attachment alerts for quota, size and generic error. Nothing is stored between calls, so
         * a settings change in the cache shows up on the next call.
         */
        @NonNull
        public static String getAttachAlertQuota(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customAttachAlertQuota = config != null ? config.getChatFormAttachAlertQuota() : null;
            return customAttachAlertQuota != null ? customAttachAlertQuota : context.getString(R.string.crisp_sdk_chat_chat_form_attach_alert_quota);
        }

        @NonNull
        public static String getAttachAlertSize(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customAttachAlertSize = config != null ? config.getChatFormAttachAlertSize() : null;
            return customAttachAlertSize != null ? customAttachAlertSize : context.getString(R.string.crisp_sdk_chat_chat_form_attach_alert_size);
        }

        @NonNull
        public static String getAttachAlertError(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customAttachAlertError = config != null ? config.getChatFormAttachAlertError() : null;
            return customAttachAlertError != null ? customAttachAlertError : context.getString(R.string.crisp_sdk_chat_chat_form_attach_alert_error);
        }

        /**
         * Tooltips for the smiley and feedback buttons.
         */
        @NonNull
        public static String getSmileyTooltip(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customSmileyTooltip = config != null ? config.getChatFormSmileyTooltip() : null;
            return customSmileyTooltip != null ? customSmileyTooltip : context.getString(R.string.crisp_sdk_chat_chat_form_smiley_tooltip);
        }

        @NonNull
        public static String getFeedbackTooltip(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customFeedbackTooltip = config != null ? config.getChatFormFeedbackTooltip() : null;
            return customFeedbackTooltip != null ? customFeedbackTooltip : context.getString(R.string.crisp_sdk_chat_chat_form_feedback_tooltip);
        }

        /**
         * Label of the control that stops a game, configured or bundled.
         */
        @NonNull
        public static String getGameControlsStop(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customGameControlsStop = config != null ? config.getChatGameControlsStop() : null;
            return customGameControlsStop != null ? customGameControlsStop : context.getString(R.string.crisp_sdk_chat_chat_game_controls_stop);
        }

        /**
         * Identity message texts for the main line, the question and the email or phone choices.
         */
        @NonNull
        public static String getIdentityMain(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customIdentityMain = config != null ? config.getChatMessageTextIdentityMain() : null;
            return customIdentityMain != null ? customIdentityMain : context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_main);
        }

        @NonNull
        public static String getIdentityAsk(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customIdentityAsk = config != null ? config.getChatMessageTextIdentityAsk() : null;
            return customIdentityAsk != null ? customIdentityAsk : context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask);
        }

        @NonNull
        public static String getIdentityPickEmail(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customIdentityPickEmail = config != null ? config.getChatMessageTextIdentityPickEmail() : null;
            return customIdentityPickEmail != null ? customIdentityPickEmail : context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_pick_email);
        }

        @NonNull
        public static String getIdentityPickPhone(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customIdentityPickPhone = config != null ? config.getChatMessageTextIdentityPickPhone() : null;
            return customIdentityPickPhone != null ? customIdentityPickPhone : context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_pick_phone);
        }

        /**
         * Game message texts for the main line, the question and the yes and no choices.
         */
        @NonNull
        public static String getGameMain(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customGameMain = config != null ? config.getChatMessageTextGameMain() : null;
            return customGameMain != null ? customGameMain : context.getString(R.string.crisp_sdk_chat_chat_message_text_game_main);
        }

        @NonNull
        public static String getGameAsk(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customGameAsk = config != null ? config.getChatMessageTextGameAsk() : null;
            return customGameAsk != null ? customGameAsk : context.getString(R.string.crisp_sdk_chat_chat_message_text_game_ask);
        }

        @NonNull
        public static String getGamePickYes(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customGamePickYes = config != null ? config.getChatMessageTextGamePickYes() : null;
            return customGamePickYes != null ? customGamePickYes : context.getString(R.string.crisp_sdk_chat_chat_message_text_game_pick_yes);
        }

        @NonNull
        public static String getGamePickNo(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customGamePickNo = config != null ? config.getChatMessageTextGamePickNo() : null;
            return customGamePickNo != null ? customGamePickNo : context.getString(R.string.crisp_sdk_chat_chat_message_text_game_pick_no);
        }

        /**
         * Identity prompts and field labels for email and phone.
         */
        @NonNull
        public static String getIdentityAskEmail(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customIdentityAskEmail = config != null ? config.getChatMessageTextIdentityAskEmail() : null;
            return customIdentityAskEmail != null ? customIdentityAskEmail : context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask_email);
        }

        @NonNull
        public static String getIdentityAskFieldEmail(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customIdentityAskFieldEmail = config != null ? config.getChatMessageTextIdentityAskFieldEmail() : null;
            return customIdentityAskFieldEmail != null ? customIdentityAskFieldEmail : context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask_field_email);
        }

        @NonNull
        public static String getIdentityAskPhone(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customIdentityAskPhone = config != null ? config.getChatMessageTextIdentityAskPhone() : null;
            return customIdentityAskPhone != null ? customIdentityAskPhone : context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask_phone);
        }

        @NonNull
        public static String getIdentityAskFieldPhone(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customIdentityAskFieldPhone = config != null ? config.getChatMessageTextIdentityAskFieldPhone() : null;
            return customIdentityAskFieldPhone != null ? customIdentityAskFieldPhone : context.getString(R.string.crisp_sdk_chat_chat_message_text_identity_ask_field_phone);
        }

        /**
         * Feedback message texts for the main line, the question, the rate and ignore choices and
         * the submitted notice.
         */
        @NonNull
        public static String getFeedbackMain(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customFeedbackMain = config != null ? config.getChatMessageTextFeedbackMain() : null;
            return customFeedbackMain != null ? customFeedbackMain : context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_main);
        }

        @NonNull
        public static String getFeedbackAsk(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customFeedbackAsk = config != null ? config.getChatMessageTextFeedbackAsk() : null;
            return customFeedbackAsk != null ? customFeedbackAsk : context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_ask);
        }

        @NonNull
        public static String getFeedbackPickRate(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customFeedbackPickRate = config != null ? config.getChatMessageTextFeedbackPickRate() : null;
            return customFeedbackPickRate != null ? customFeedbackPickRate : context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_pick_rate);
        }

        @NonNull
        public static String getFeedbackPickIgnore(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customFeedbackPickIgnore = config != null ? config.getChatMessageTextFeedbackPickIgnore() : null;
            return customFeedbackPickIgnore != null ? customFeedbackPickIgnore : context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_pick_ignore);
        }

        @NonNull
        public static String getFeedbackSubmitted(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customFeedbackSubmitted = config != null ? config.getChatMessageTextFeedbackSubmitted() : null;
            return customFeedbackSubmitted != null ? customFeedbackSubmitted : context.getString(R.string.crisp_sdk_chat_chat_message_text_feedback_submitted);
        }

        /**
         * Offline texts: the main line and the frozen label.
         */
        @NonNull
        public static String getOfflineMain(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customOfflineMain = config != null ? config.getChatOfflineMain() : null;
            return customOfflineMain != null ? customOfflineMain : context.getString(R.string.crisp_sdk_chat_chat_offline_main);
        }

        @NonNull
        public static String getOfflineFrozen(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customOfflineFrozen = config != null ? config.getChatOfflineLabelFrozen() : null;
            return customOfflineFrozen != null ? customOfflineFrozen : context.getString(R.string.crisp_sdk_chat_chat_offline_label_frozen);
        }

        /**
         * Health texts: the main line, the link label and the updates label.
         */
        @NonNull
        public static String getHealthMain(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customHealthMain = config != null ? config.getChatHealthMain() : null;
            return customHealthMain != null ? customHealthMain : context.getString(R.string.crisp_sdk_chat_chat_health_main);
        }

        @NonNull
        public static String getHealthLink(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customHealthLink = config != null ? config.getChatHealthLabelLink() : null;
            return customHealthLink != null ? customHealthLink : context.getString(R.string.crisp_sdk_chat_chat_health_label_link);
        }

        @NonNull
        public static String getHealthUpdates(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customHealthUpdates = config != null ? config.getChatHealthLabelUpdates() : null;
            return customHealthUpdates != null ? customHealthUpdates : context.getString(R.string.crisp_sdk_chat_chat_health_label_updates);
        }

        /**
         * Helpdesk search texts for empty results, the unpopulated state and the search field.
         */
        @NonNull
        public static String getHelpdeskSearchEmpty(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customHelpdeskSearchEmpty = config != null ? config.getChatHelpdeskSearchEmpty() : null;
            return customHelpdeskSearchEmpty != null ? customHelpdeskSearchEmpty : context.getString(R.string.crisp_sdk_chat_chat_helpdesk_search_empty);
        }

        @NonNull
        public static String getHelpdeskSearchUnpopulated(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customHelpdeskSearchUnpopulated = config != null ? config.getChatHelpdeskSearchUnpopulated() : null;
            return customHelpdeskSearchUnpopulated != null ? customHelpdeskSearchUnpopulated : context.getString(R.string.crisp_sdk_chat_chat_helpdesk_search_unpopulated);
        }

        @NonNull
        public static String getHelpdeskSearchFormField(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customHelpdeskSearchFormField = config != null ? config.getChatHelpdeskSearchFormField() : null;
            return customHelpdeskSearchFormField != null ? customHelpdeskSearchFormField : context.getString(R.string.crisp_sdk_chat_chat_helpdesk_search_form_field);
        }

        /**
         * Helpdesk viewer open tooltip. Like the other getters here, it returns a non-null
         * configured text or the bundled string, which getString does not return as null.
         */
        @NonNull
        public static String getHelpdeskViewerOpenTooltip(@NonNull final Context context) {
            final WidgetSettings config = getConfig();
            final String customHelpdeskViewerOpenTooltip = config != null ? config.getChatHelpdeskViewerOpenTooltip() : null;
            return customHelpdeskViewerOpenTooltip != null ? customHelpdeskViewerOpenTooltip : context.getString(R.string.crisp_sdk_chat_chat_helpdesk_viewer_open_tooltip);
        }
    }
}

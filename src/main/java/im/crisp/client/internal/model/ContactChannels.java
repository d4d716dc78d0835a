package im.crisp.client.internal.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.util.UrlLauncher;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Represents the contact details of the support websites and social media accounts that can be used
 * to contact the operator.
 */
public final class ContactChannels {

    /**
     * Types of channels
     */
    public enum ChannelType {
        /**
         * Each enum value string doubles as the drawable suffix in getIconResId and as the source
         * of toString, so renaming one changes both the icon lookup and the label.
         */
        HELPDESK("helpdesk"), EMAIL("email"), PHONE("phone"), TWITTER("twitter"),
        MESSENGER("messenger"), TELEGRAM("telegram"), STATUS("status"), INSTAGRAM("instagram"),
        WHATSAPP("whatsapp");

        /**
         * The string message that represents a particular enum item.
         */
        @NonNull
        private final String value;

        /**
         * Constructor for all the enum items.
         *
         * @param value The string message that represents a particular enum item.
         */
        ChannelType(@NonNull String value) {
            this.value = value;
        }
    }

    /**
     * Represents a specific channel endpoint used to be contacted by the operator by email or
     * social media.
     */
    public static final class Channel {

        /**
         * The type of contact channel in question.
         */
        @NonNull
        private final ChannelType type;

        /**
         * The address of the contact channel in plain-text.
         */
        @Nullable
        private final String value;

        /**
         * Indicates if the Channel needs to be handled externally or internally.
         */
        private final boolean external;

        /**
         * Initialises a new Channel object by specifying all the required parameters.
         *
         * @param type  The type of contact channel in question.
         * @param value The address of the contact channel in plain-text.
         */
        private Channel(@NonNull ChannelType type, @Nullable String value) {
            // Channels built this way are external by default; only the helpdesk factory can pass
            // false.
            this(type, value, true);
        }

        /**
         * Initialises a new Channel object by specifying all the required parameters.
         *
         * @param type     The type of contact channel in question.
         * @param value    The address of the contact channel in plain-text.
         * @param external Indicates if the Channel needs to be handled externally or internally.
         */
        private Channel(@NonNull ChannelType type, @Nullable String value, boolean external) {
            this.type = type;
            this.value = value;
            this.external = external;
        }

        /**
         * Returns the enum type of this channel.
         *
         * @return The ChannelType value defined by the channel.
         */
        @NonNull
        public ChannelType getType() {
            return type;
        }

        /**
         * Retrieves the channel name based on its type.
         *
         * @param context Android-provided object to get resources from.
         *
         * @return The label's name mapped to the type.
         */
        @NonNull
        public String getLabel(@NonNull Context context) {
            // Only email and phone have themed labels; every other type falls back to the
            // capitalised type name.
            switch (type) {
                case EMAIL -> {
                    return ChatTheme.ThemeStrings.getContinueEmail(context);
                }
                case PHONE -> {
                    return ChatTheme.ThemeStrings.getContinuePhone(context);
                }
                default -> {
                    return toString();
                }
            }
        }

        /**
         * Returns the channel type formatted as a nice-looking string that can be presented to the
         * end-user.
         * <p>
         * Like "Status" or "Instagram".
         */
        @NonNull
        @Override
        public String toString() {
            // The first letter is upper-cased with Locale.ROOT so the result does not depend on
            // the device language, e.g. "whatsapp" becomes "Whatsapp".
            String defaultLabel = type.value;
            return defaultLabel.substring(0, 1).toUpperCase(Locale.ROOT)
                    + defaultLabel.substring(1);
        }

        /**
         * Retrieve the Android resource-id of the icon representing this Channel.
         *
         * @param context Android-provided object to get resources from.
         *
         * @return The Resource ID of the icon to present to the user.
         */
        @SuppressLint("DiscouragedApi")
        @DrawableRes
        public int getIconResId(@NonNull Context context) {
            // Status and helpdesk have no header icon, and 0 is the resource ID that means "no
            // drawable".
            if (type == ChannelType.STATUS || type == ChannelType.HELPDESK) {
                return 0;
            }

            // The drawable is found by name at runtime, e.g. "crisp_sdk_header_channel_telegram";
            // if no such resource exists, getIdentifier returns 0.
            String resourceName = "crisp_sdk_header_channel_" + type.value;
            return context.getResources().getIdentifier(resourceName, "drawable",
                    context.getPackageName());
        }

        /**
         * Retrieves the URL associated with the Channel, if it can be presented as a clickable
         * link.
         *
         * @return The URL defined by the Channel.
         */
        @Nullable
        public String getUrl() {
            String url = null;
            // Email is exempt because its address comes from the cached session, not from value;
            // every other type needs a value to build a URL.
            if (type != ChannelType.EMAIL && value == null) {
                return url;
            }

            switch (type) {
                // The address has the form s.<session hash>.i@<mailer>; if the session or settings
                // are not cached yet, the URL stays null.
                case EMAIL -> {
                    CacheStore cache = CacheStore.getInstance();
                    SessionJoinedEvent session = cache.getSession();
                    SettingsEvent settings = cache.getSettings();
                    if (session != null && settings != null) {
                        String address = "s." + session.getSessionHash() + ".i@" + settings.mailer;
                        url = "mailto:" + address;
                    }
                }
                case PHONE -> url = "tel:" + value;
                // The helpdesk and status values are stored without a scheme, so https is
                // prepended here.
                case HELPDESK, STATUS -> url = "https://" + value;
                case MESSENGER -> url = "https://m.me/" + value;
                case TELEGRAM -> url = "https://telegram.me/" + value;
                case TWITTER -> url = "https://twitter.com/" + value;
                case INSTAGRAM -> url = "https://www.instagram.com/" + value;
                case WHATSAPP -> url = "https://wa.me/" + value;
                default -> {
                }
            }

            return url;
        }

        /**
         * Open the Channel with a system or third-party application associated with it.
         *
         * @param context Android-provided object to fire external intents from.
         */
        public void open(@NonNull Context context) {
            // This uses the same rule as getUrl: only email can open without a value.
            if (type != ChannelType.EMAIL && value == null) {
                return;
            }

            switch (type) {
                case EMAIL -> {
                    CacheStore cache = CacheStore.getInstance();
                    SessionJoinedEvent session = cache.getSession();
                    SettingsEvent settings = cache.getSettings();
                    if (session != null && settings != null) {
                        String address = "s." + session.getSessionHash() + ".i@" + settings.mailer;
                        // A bare "mailto:" with the address in EXTRA_EMAIL limits the chooser to
                        // mail apps while the app still fills in the recipient.
                        Intent email =
                                new Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:"))
                                                                .putExtra(Intent.EXTRA_EMAIL,
                                                                        new String[] { address });
                        // resolveActivity guards startActivity, so a device without a mail or
                        // dialer app does nothing instead of throwing.
                        if (email.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(email);
                        }
                    }
                }
                case PHONE -> {
                    String url = "tel:" + value;
                    Intent phone =
                            new Intent(Intent.ACTION_DIAL).setData(Uri.parse(url));
                    if (phone.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(phone);
                    }
                }
                case HELPDESK -> {
                    // An internal helpdesk does not leave the app; it asks the chat bus to open it
                    // instead.
                    if (this.external) {
                        UrlLauncher.open(context, getUrl());
                    } else {
                        CrispBus.getInstance().notifyOpenHelpdesk();
                    }
                }
                // If getUrl returns null, for example because the value is missing, that null is
                // passed on to UrlLauncher.
                default -> UrlLauncher.open(context, getUrl());
            }
        }
    }

    /**
     * Represents the website URL of the support helpdesk.
     */
    @SerializedName("helpdesk")
    @Nullable
    private String helpdesk;

    /**
     * Represents the email address of the support team.
     */
    @SerializedName("email")
    @NonNull
    private String email;

    /**
     * Represents the phone number of the support team.
     */
    @SerializedName("phone")
    @Nullable
    private String phone;

    /**
     * Represents the Facebook Messenger account of the support team.
     */
    @SerializedName("messenger")
    @Nullable
    private String messenger;

    /**
     * Represents the Telegram account of the support team.
     */
    @SerializedName("telegram")
    @Nullable
    private String telegram;

    /**
     * Represents the Twitter account of the support team.
     */
    @SerializedName("twitter")
    @Nullable
    private String twitter;

    /**
     * Represents the status page address for the support website.
     */
    @SerializedName("status")
    @NonNull
    private String status;

    /**
     * Represents the whatsapp account of the support team.
     */
    @SerializedName("whatsapp")
    @Nullable
    private String whatsapp;

    /**
     * Represents the Instagram account of the support team.
     */
    @SerializedName("instagram")
    @Nullable
    private String instagram;

    /**
     * Compiles the available contact channels and returns a list of them.
     *
     * @return The list of channels specified in this configuration.
     */
    @NonNull
    public ArrayList<Channel> getChannels() {
        // The list always starts with email, followed by the optional channels in a fixed order;
        // helpdesk and status are never included and have their own getters.
        ArrayList<Channel> channels = new ArrayList<>(7);
        channels.add(new Channel(ChannelType.EMAIL, email));
        if (phone != null) {
            channels.add(new Channel(ChannelType.PHONE, phone));
        }
        if (messenger != null) {
            channels.add(new Channel(ChannelType.MESSENGER, messenger));
        }
        if (telegram != null) {
            channels.add(new Channel(ChannelType.TELEGRAM, telegram));
        }
        if (twitter != null) {
            channels.add(new Channel(ChannelType.TWITTER, twitter));
        }
        if (whatsapp != null) {
            channels.add(new Channel(ChannelType.WHATSAPP, whatsapp));
        }
        if (instagram != null) {
            channels.add(new Channel(ChannelType.INSTAGRAM, instagram));
        }
        return channels;
    }

    /**
     * Checks is the helpdesk is available or not.
     *
     * @return The helpdesk is available or not.
     */
    public boolean hasHelpdesk() {
        return helpdesk != null;
    }

    /**
     * Retrieves the helpdesk channel from the list of channels specified in this configuration.
     *
     * @return The helpdesk channel specified in this configuration.
     */
    @Nullable
    public Channel getHelpdeskChannel() {
        return getHelpdeskChannel(false);
    }

    /**
     * Retrieves the helpdesk channel from the list of channels specified in this configuration.
     *
     * @param external if the channel is external or not.
     *
     * @return The helpdesk channel specified in this configuration.
     */
    @Nullable
    public Channel getHelpdeskChannel(boolean external) {
        // The no-argument overload passes false, so that helpdesk channel opens in the app through
        // the chat bus.
        return hasHelpdesk() ? new Channel(ChannelType.HELPDESK, helpdesk, external) : null;
    }


    /**
     * Retrieves the status channel from the list of channels specified in this configuration.
     *
     * @return The status channel specified in this configuration.
     */
    public Channel getStatusChannel() {
        // This is always built, even if status did not arrive from JSON; in that case getUrl and
        // open do nothing.
        return new Channel(ChannelType.STATUS, status);
    }
}

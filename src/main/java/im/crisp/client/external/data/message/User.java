package im.crisp.client.external.data.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Message sender.
 */
public final class User {

    // Members

    /**
     * Message sender type.
     */
    @SerializedName("type")
    @Nullable
    private final Type type;

    /**
     * Unique identifier from the sender.
     */
    @SerializedName("user_id")
    @Nullable
    private final String userId;

    /**
     * Sender's nickname.
     */
    @SerializedName("nickname")
    @Nullable
    private final String nickname;

    /**
     * URL of the sender's avatar.
     */
    @SerializedName("avatar")
    @Nullable
    private final String avatar;

    // Lifecycle

    public User(@NonNull final Builder builder) {

        // No value is required: a builder with nothing set yields a sender whose getters all
        // return null.
        this.type = builder.type;
        this.userId = builder.userId;
        this.nickname = builder.nickname;
        this.avatar = builder.avatar;

    }

    // Accessors

    /**
     * Get the sender's type.
     *
     * @return A {@link Type} that represents the message sender's type.
     */
    @Nullable
    public Type getType() {
        return this.type;
    }

    /**
     * Get the sender's unique identifier.
     *
     * @return A {@link String} that represents the unique identifier from the sender.
     */
    @Nullable
    public String getUserId() {
        return this.userId;
    }

    /**
     * Get the sender's nickname.
     *
     * @return A {@link String} that represents the nickname of the message sender.
     */
    @Nullable
    public String getNickname() {
        return this.nickname;
    }

    /**
     * Get the sender's avatar.
     *
     * @return A {@link String} that represents the URL of the sender's avatar.
     */
    @Nullable
    public String getAvatar() {
        return this.avatar;
    }

    // Builder

    public static final class Builder {

        // Members

        @Nullable
        private Type type;

        /**
         * Builder fields start as null and remain so unless set; setting one to null again clears
         * it.
         */
        @Nullable
        private String userId;

        @Nullable
        private String nickname;

        @Nullable
        private String avatar;

        // Lifecycle

        public Builder() {
        }

        // Mutators

        /**
         * Set the message sender type.
         *
         * @param type A {@link Type} that represents the message sender type.
         * @return A {@link Builder} to allow method chaining.
         */
        @NonNull
        public Builder setType(@Nullable final Type type) {

            this.type = type;
            return this;

        }

        /**
         * Set the unique identifier from the sender.
         *
         * @param userId A {@link String} that represents the unique identifier from the sender.
         * @return A {@link Builder} to allow method chaining.
         */
        @NonNull
        public Builder setUserId(@Nullable final String userId) {

            this.userId = userId;
            return this;

        }

        /**
         * Set the sender's nickname.
         *
         * @param nickname A {@link String} that represents the nickname of the message sender.
         * @return A {@link Builder} to allow method chaining.
         */
        @NonNull
        public Builder setNickname(@Nullable final String nickname) {

            this.nickname = nickname;
            return this;

        }

        /**
         * Set the URL of the sender's avatar.
         *
         * @param avatar A {@link String} that represents the URL of the sender's avatar.
         * @return A {@link Builder} to allow method chaining.
         */
        @NonNull
        public Builder setAvatar(@Nullable final String avatar) {

            this.avatar = avatar;
            return this;

        }

        /**
         * Build a new {@link User} based on data set to this {@link Builder}.
         *
         * @return A {@link User} built from the {@link Builder} fields.
         */
        @NonNull
        public User build() {
            // The constructor is public, so a user can also be created straight from a builder
            // without calling this method.
            return new User(this);
        }

    }

    // Enumerations

    /**
     * Type of the sender of the message.
     */
    public enum Type {
        /**
         * Represents a message sent by the website.
         */
        @SerializedName("website")
        WEBSITE,
        /**
         * Represents a message sent by the participant.
         */
        @SerializedName("participant")
        PARTICIPANT
    }

}

/*
 * Describes who sent a chat message: either an identified user with a user id, or a typed sender
 * such as the website. Senders are built from an Operator or as the website sender, and toUser
 * converts them to the public User model. Equality compares user ids when both sides have one, and
 * otherwise compares their types.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.User;

import java.net.URL;
import java.util.Objects;

public final class Sender {

    @Nullable
    @SerializedName("user_id")
    private String userId;

    @Nullable
    @SerializedName("type")
    private SenderType type;

    @Nullable
    @SerializedName("avatar")
    private URL avatar;

    @Nullable
    @SerializedName("nickname")
    private String nickname;

    public Sender(@NonNull String userId, @Nullable String nickname, @Nullable SenderType type, @Nullable URL avatar) {
        this.userId = userId;
        this.nickname = nickname;
        this.type = type;
        this.avatar = avatar;
    }

    public Sender(@NonNull String userId, @Nullable String nickname, @Nullable URL avatar) {
        this(userId, nickname, null, avatar);
    }

    /**
     * Leaves userId null, so equals falls back to comparing types for senders made this way.
     */
    public Sender(@NonNull SenderType type, @Nullable String nickname, @Nullable URL avatar) {
        this.type = type;
        this.nickname = nickname;
        this.avatar = avatar;
    }

    @NonNull
    public static Sender createWebsite() {
        return new Sender(SenderType.WEBSITE, null, null);
    }

    @NonNull
    public static Sender fromOperator(@NonNull Operator operator) {
        // Only the id, nickname and avatar are copied; type stays null.
        return new Sender(operator.getUserId(), operator.getNickname(), operator.getAvatar());
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    @Nullable
    public SenderType getType() {
        return type;
    }

    /**
     * A null type gives false.
     */
    public boolean isWebsite() {
        return SenderType.WEBSITE.equals(type);
    }

    @Nullable
    public URL getAvatar() {
        return avatar;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    @Nullable
    public User toUser() {
        // A null type maps to a null external type and the User is still built, while a set type
        // that toExternal cannot map makes the whole result null.
        User.Type externalType = type == null
                ? null  // Type is not set
                : type.toExternal();
        // The avatar is passed on in its URL string form.
        String serializedAvatar = avatar == null
                ? null  // User's avatar is not set
                : avatar.toExternalForm();

        if (type != null && externalType == null) {
            // Provided internal type could not be resolved externally
            return null;
        }
        return new User.Builder()
                .setType(externalType)
                .setUserId(userId)
                .setNickname(nickname)
                .setAvatar(serializedAvatar)
                .build();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // super.equals is Object's identity test. Example: a Sender built with user id "u1" and no
        // type, compared against createWebsite(), has a user id on one side only, so types are
        // compared instead; the first type is null, so the result is false even though both are
        // Senders.
        if (super.equals(obj)) {
            // Objects are the same instance
            return true;
        } else if (obj instanceof Sender) {
            // Objects might be equal by content

            boolean equals = false;

            // userId gets compared if it is set in both objects,
            // otherwise type gets compared if it is set in both objects
            if (userId != null && ((Sender) obj).userId != null) {
                // Both userIds set: they alone decide, so two users of the same type differ.
                equals = Objects.equals(userId, ((Sender) obj).userId);
            } else if (type != null && ((Sender) obj).type != null) {
                equals = Objects.equals(type, ((Sender) obj).type);
            }

            // When the two senders do not both have ids and do not both have types, distinct
            // instances never compare equal, even with identical content.
            return equals;
        } else {
            // Objects are not the same and not Senders
            return false;
        }
    }

    public enum SenderType {
        @SerializedName("website")
        WEBSITE,

        @SerializedName("participant")
        PARTICIPANT;

        /**
         * Maps each constant to the User.Type of the same name. The default branch throws for a
         * constant that is not listed; that exception is caught, logged at error level and turned
         * into null, which makes toUser return null.
         */
        @Nullable
        private User.Type toExternal() {
            User.Type externalType;
            try {
                switch (this) {
                    case WEBSITE:
                        externalType = User.Type.WEBSITE;
                        break;
                    case PARTICIPANT:
                        externalType = User.Type.PARTICIPANT;
                        break;
                    default:
                        throw new EnumConstantNotPresentException(SenderType.class, name());
                }
            } catch (EnumConstantNotPresentException exception) {
                Crisp.log(
                        Logger.Level.ERROR,
                        "Crisp",
                        "Expected one of website or participant in Type. Received "
                                + exception.constantName()
                                + " instead."
                );
                externalType = null;
            }

            return externalType;
        }
    }
}

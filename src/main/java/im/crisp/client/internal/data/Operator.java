/*
 * Keeps an operator's user id, nickname, avatar URL and timestamp, filled from JSON through the
 * Gson field names. It makes the class Java-serializable by writing the whole object as one Gson
 * JSON string instead of field by field, and readObject parses that string back and copies the
 * fields into the instance being restored.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.json.GsonProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;

public final class Operator implements Serializable {

    static final long serialVersionUID = 1L;

    @Nullable
    @SerializedName("avatar")
    private URL avatar;

    @Nullable
    @SerializedName("nickname")
    private String nickname;

    @NonNull
    @SerializedName("timestamp")
    private Date timestamp;

    @NonNull
    @SerializedName("user_id")
    private String userId;

    private Operator(@NonNull String userId, @NonNull Date timestamp, @Nullable String nickname, @Nullable URL avatar) {
        this.userId = userId;
        this.avatar = avatar;
        this.nickname = nickname;
        this.timestamp = timestamp;
    }

    /**
     * writeUTF limits the encoded string to 65535 bytes, so the JSON form of an operator must stay
     * under that size.
     */
    private void writeObject(@NonNull ObjectOutputStream out) throws IOException {
        out.writeUTF(GsonProvider.getGson().toJson(this));
    }

    private void readObject(@NonNull ObjectInputStream in) throws IOException, JsonParseException {
        Operator instance = GsonProvider.getGson().fromJson(in.readUTF(), Operator.class);

        // readObject must fill this instance, so the fields are copied from the parsed temporary
        // one. A field added to the class must be copied here too, or it comes back empty after
        // deserialization.
        this.avatar = instance.avatar;
        this.nickname = instance.nickname;
        this.timestamp = instance.timestamp;
        this.userId = instance.userId;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    @Nullable
    public URL getAvatar() {
        return avatar;
    }

    @NonNull
    public Date getTimestamp() {
        return timestamp;
    }
}

package im.crisp.client.internal.settings;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * The type parameter ties each subclass to its own payload class, so the JSON object under
 * "settings" is deserialized straight into that subclass's data container.
 */
abstract class BaseSettings<T extends BaseSettings.SettingsPayload> {
    // A supertype marking POJOs to be deserialized and used as the settings payload
    protected static abstract class SettingsPayload {
    }

    @NonNull
    @SerializedName("settings")
    protected T settings;
}

package im.crisp.client.internal.settings;

/**
 * A POJO to deserialize the config settings.
 */
public final class ConfigSettings extends BaseSettings<ConfigSettings.ConfigSettingsData> {

    /*
     * A data container class for the deserialized config settings; it declares no fields.
     */
    public static final class ConfigSettingsData extends SettingsPayload {
    }
}

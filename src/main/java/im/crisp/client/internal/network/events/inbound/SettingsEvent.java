/*
 * Holds a website's settings payload under the event name "settings", with most fields public and
 * filled by Gson. The query methods wrap the nested WebsiteSettings and channel objects and return
 * fixed defaults when those are absent, so callers can ask before the settings have loaded. Java
 * serialization stores the event as a JSON string made by the settings-specific Gson and copies
 * each field back on read. The widget settings object is kept in a transient field and is stored
 * and read through its own setter and getter.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.event.ErrorEvent;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.settings.SettingsFeature;
import im.crisp.client.internal.settings.WidgetSettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.List;

@SuppressWarnings("unused")
public final class SettingsEvent extends ErrorEvent implements Serializable {

  static final long serialVersionUID = 1L;
  /**
   * Shared by the SerializedName on the plugins field, so the constant and the JSON key stay the
   * same.
   */
  public static final String PLUGINS_NAME = "plugins";
  public static final String SETTINGS_NAME = "settings";
  /**
   * Used as the event name by both the constructor and readObject.
   */
  public static final String SETTINGS_TYPE = "settings";

  @SerializedName("channels")
  public ContactChannels channels;

  @SerializedName("domain")
  public String domain;

  @SerializedName("mailer")
  public String mailer;

  @SerializedName("online")
  public boolean online;

  @SerializedName("operators")
  public List<Operator> operators;

  @SerializedName("settings")
  public WebsiteSettings settings;

  @SerializedName("trial")
  public boolean trial;

  @SerializedName("website")
  public String website;

  @SerializedName("websiteID")
  @NonNull
  private String websiteId;

  @SerializedName("socketURL")
  @NonNull
  private URL socketUrl;

  @SerializedName(PLUGINS_NAME)
  public JsonObject plugins;

  @Nullable
  private transient WidgetSettings pluginRegistry;

  public SettingsEvent() {
    super.eventName = SETTINGS_TYPE;
  }

  /**
   * Uses getSettingsGson rather than the general Gson; readObject must parse with the same
   * instance for the JSON layout to match.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // Stored as JSON instead of the default field serialization
    out.writeUTF(GsonProvider.getSettingsGson().toJson(this));
  }

  /**
   * Each field is copied from a parsed instance, because a private readObject cannot swap in the
   * object that fromJson built.
   */
  private void readObject(ObjectInputStream in) throws IOException, JsonParseException {
    SettingsEvent obj = GsonProvider.getSettingsGson().fromJson(in.readUTF(), SettingsEvent.class);
    super.eventName = SETTINGS_TYPE;
    super.error = obj.error;
    this.channels = obj.channels;
    this.domain = obj.domain;
    this.mailer = obj.mailer;
    this.online = obj.online;
    this.operators = obj.operators;
    this.settings = obj.settings;
    this.trial = obj.trial;
    this.website = obj.website;
    this.websiteId = obj.websiteId;
    this.socketUrl = obj.socketUrl;
    this.plugins = obj.plugins;
    this.pluginRegistry = obj.pluginRegistry;
  }

  @NonNull
  public String getDomain() {
    return domain;
  }

  @NonNull
  public String getWebsite() {
    return website;
  }

  @NonNull
  public String getWebsiteId() {
    return websiteId;
  }

  public void setWebsiteId(@NonNull String websiteId) {
    this.websiteId = websiteId;
  }

  @NonNull
  public URL getSocketUrl() {
    return socketUrl;
  }

  public void setSocketUrl(@NonNull URL socketUrl) {
    this.socketUrl = socketUrl;
  }

  /**
   * Checks only whether a key with the feature's value is present in plugins, not what it holds;
   * it is false when no plugins object was sent.
   */
  public boolean hasPlugin(@NonNull SettingsFeature feature) {
    return plugins != null && plugins.has(feature.getValue());
  }

  /**
   * False when the payload has no settings or no channels.
   */
  public boolean isHelpdeskEnabled() {
    // All four conditions must hold: settings and channels present, the helpdesk link setting on,
    // and the channels reporting a helpdesk.
    return this.settings != null && this.settings.isHelpdeskLinkEnabled() && channels != null && channels.hasHelpdesk();
  }

  /**
   * A site flagged helpdesk-only still returns false here when the helpdesk itself is not enabled.
   */
  public boolean isHelpdeskOnly() {
    // Depends on isHelpdeskEnabled having proven settings non-null before isHelpdeskOnly is called.
    return this.isHelpdeskEnabled() && this.settings.isHelpdeskOnly();
  }

  /**
   * With no settings loaded, both this check and isOperatorPrivacyDisabled default to true, while the remaining
   * flag checks default to false.
   */
  public boolean isVisitorCompose() {
    return this.settings == null || this.settings.isVisitorCompose();
  }

  public boolean isOperatorPrivacyDisabled() {
    return this.settings == null || this.settings.isOperatorPrivacyDisabled();
  }

  public boolean isWaitGame() {
    return this.settings != null && this.settings.isWaitGame();
  }

  public boolean isVacationHidden() {
    return this.settings != null && this.settings.isVacationHidden();
  }

  public boolean areAllLocalesBlocked() {
    return this.settings != null && this.settings.areAllLocalesBlocked();
  }

  /**
   * Does nothing when settings are absent; otherwise the change is made in place on the shared
   * WebsiteSettings.
   */
  public void stripLocaleRegions() {
    if (settings != null) {
      settings.stripLocaleRegions();
    }
  }

  /**
   * Returns whatever was last stored in pluginRegistry, which can be null.
   */
  @Nullable
  public WidgetSettings getWidgetSettings() {
    return pluginRegistry;
  }

  public void setWidgetSettings(@NonNull WidgetSettings widgetSettings) {
    this.pluginRegistry = widgetSettings;
  }
}

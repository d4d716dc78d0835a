/*
 * Holds the session state the server sends under the event name "session:joined", filled by Gson
 * from the keys in the SerializedName annotations. Identity and alert methods read and change the
 * WidgetState inside the storage object, and several of them also read website settings from the
 * CacheStore singleton, so their answers depend on those settings already being cached. Message,
 * compose and demo-conversation calls go through the sync and storage objects. Java serialization
 * stores the whole event as one JSON string and rebuilds it field by field on read.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.Company;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.events.ComposeEvent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.data.WidgetState;
import im.crisp.client.internal.event.ErrorEvent;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model.CountryInfo;
import im.crisp.client.internal.model.Conversation;
import im.crisp.client.internal.model.DemoChat;
import im.crisp.client.internal.model.HealthCheck;
import im.crisp.client.internal.model.Statistics;
import im.crisp.client.internal.theme.MessageKind;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public final class SessionJoinedEvent extends ErrorEvent implements Serializable {

  static final long serialVersionUID = 1L;
  /**
   * Set as the event name both by the constructor and by readObject, because deserialization does
   * not run this constructor.
   */
  public static final String SESSION_JOINED = "session:joined";

  @SerializedName("session_id")
  private String sessionId;

  @SerializedName("session_hash")
  private String sessionHash;

  @SerializedName("last_active")
  private Date lastActive;

  @SerializedName("buster")
  private long buster;

  @SerializedName("initiated")
  private boolean initiated;

  @SerializedName("socket")
  private boolean socket;

  @SerializedName("email")
  @Nullable
  private String email;

  @SerializedName("phone")
  @Nullable
  private String phone;

  @SerializedName("nickname")
  @Nullable
  private String nickname;

  @SerializedName("avatar")
  @Nullable
  private URL avatar;

  @SerializedName("company")
  @Nullable
  private Company company;

  @SerializedName("segments")
  private List<String> segments;

  @SerializedName("data")
  private JsonObject data;

  @SerializedName("users_available")
  private boolean usersAvailable;

  @SerializedName("last_available")
  private Date lastAvailable;

  @SerializedName("response_metrics")
  private Statistics responseMetrics;

  @SerializedName("count_operators")
  private int countOperators;

  @SerializedName("active_operators")
  private List<Operator> activeOperators;

  @SerializedName("status")
  @Nullable
  private HealthCheck status;

  /**
   * Declared non-null and read without checks by every state, alert and message method, so these
   * methods need a payload that carried storage.
   */
  @SerializedName("storage")
  @NonNull
  private DemoChat storage;

  @SerializedName("sync")
  private Conversation sync;

  @SerializedName("context")
  private CountryInfo context;

  public SessionJoinedEvent() {
    super.eventName = SESSION_JOINED;
  }

  /**
   * True only when settings are cached, the website has a contact channel, and the state has a
   * reply warning, an invalid-email alert or a required identity; shouldPromptDetails is its only
   * caller here.
   */
  private boolean isContactNeeded() {
    SettingsEvent settings = CacheStore.getInstance().getSettings();
    WidgetState sessionData = storage.getState();
    return settings != null
           && settings.settings.hasContactChannel()
           && (sessionData.isWarnReplyAlert() || sessionData.isEmailInvalidAlert() || sessionData.isIdentityRequired());
  }

  /**
   * writeUTF accepts at most 65535 bytes of modified UTF-8, so a larger JSON form fails with
   * UTFDataFormatException.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // Stored as JSON instead of the default field serialization
    out.writeUTF(GsonProvider.getGson().toJson(this));
  }

  /**
   * Each field is copied from a freshly parsed instance; a field added to the class without a line
   * here comes back at its default after a round trip.
   */
  private void readObject(ObjectInputStream in) throws IOException, JsonParseException {
    SessionJoinedEvent obj = GsonProvider.getGson().fromJson(in.readUTF(), SessionJoinedEvent.class);
    super.eventName = SESSION_JOINED;
    super.error = obj.error;
    this.sessionId = obj.sessionId;
    this.sessionHash = obj.sessionHash;
    this.lastActive = obj.lastActive;
    this.buster = obj.buster;
    this.initiated = obj.initiated;
    this.socket = obj.socket;
    this.email = obj.email;
    this.phone = obj.phone;
    this.nickname = obj.nickname;
    this.avatar = obj.avatar;
    this.company = obj.company;
    this.segments = obj.segments;
    this.data = obj.data;
    this.usersAvailable = obj.usersAvailable;
    this.lastAvailable = obj.lastAvailable;
    this.responseMetrics = obj.responseMetrics;
    this.countOperators = obj.countOperators;
    this.activeOperators = obj.activeOperators;
    this.status = obj.status;
    this.storage = obj.storage;
    this.sync = obj.sync;
    this.context = obj.context;
  }

  @Nullable
  public URL getAvatar() {
    return avatar;
  }

  public void setAvatar(@NonNull URL avatar) {
    this.avatar = avatar;
  }

  public void setCompany(@NonNull Company company) {
    this.company = company;
  }

  public void setNickname(@NonNull String nickname) {
    this.nickname = nickname;
  }

  /**
   * Setting an email also marks the identity as provided on the shared state, as setPhone does
   * even when given null.
   */
  public void setEmail(@NonNull String email) {
    this.email = email;
    this.getSessionData().setIdentityProvided();
  }

  public void setPhone(@Nullable String phone) {
    this.phone = phone;
    this.getSessionData().setIdentityProvided();
  }

  @NonNull
  public WidgetState getSessionData() {
    return storage.getState();
  }

  /**
   * Returns true only when it created the alert, so callers can tell whether the state changed.
   */
  public boolean initAlertIfMissing() {
    WidgetState sessionData = storage.getState();
    if (!sessionData.hasAlert()) {
      sessionData.initAlert();
      return true;
    } else {
      return false;
    }
  }

  /**
   * The identity type is chosen from the cached contact channels. For example, with no settings,
   * allowed is false and the set is empty, giving PROVIDED_OR_NOT_REQUIRED; with two channels it
   * is UNDECIDED; with a single PHONE channel it is PHONE, and otherwise EMAIL. It returns false
   * without touching the state once the identity is ready.
   */
  public boolean initIdentityIfNeeded() {
    WidgetState sessionData = storage.getState();
    if (!sessionData.isIdentityReady()) {
      CacheStore repository = CacheStore.getInstance();
      // The wait-reply alert shows only while the cache holds no operator message.
      boolean showWaitReply = !repository.hasReceivedMessage();

      SettingsEvent settings = repository.getSettings();
      boolean allowed = settings != null && settings.settings.hasContactChannel();
      AbstractCollection<WebsiteSettings.ContactType> available = settings != null ? settings.settings.getContactTypes() : EnumSet.noneOf(WebsiteSettings.ContactType.class);

      WebsiteSettings.ContactType[] channels = new WebsiteSettings.ContactType[available.size()];
      available.toArray(channels);
      WidgetState.Intent.IdentityType identity;
      if (!allowed || channels.length == 0) {
        identity = WidgetState.Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED;
      } else if (channels.length == 2) {
        identity = WidgetState.Intent.IdentityType.UNDECIDED;
      } else if (channels[0] == WebsiteSettings.ContactType.PHONE) {
        identity = WidgetState.Intent.IdentityType.PHONE;
      } else {
        identity = WidgetState.Intent.IdentityType.EMAIL;
      }

      sessionData.updateIdentity(showWaitReply, allowed, identity);
      return true;
    } else {
      return false;
    }
  }

  public boolean isWarnReplyAlert() {
    return storage.getState().isWarnReplyAlert();
  }

  public boolean isEmailInvalidAlert() {
    return storage.getState().isEmailInvalidAlert();
  }

  public void showEmailInvalidAlert() {
    storage.getState().showEmailInvalidAlert();
  }

  /**
   * UNDECIDED, PHONE and EMAIL all count as required; only PROVIDED_OR_NOT_REQUIRED does not.
   */
  public boolean isIdentityRequired() {
    return storage.getState().getIdentity() != WidgetState.Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED;
  }

  /**
   * Both this check and isContactNeeded read settings from the cache, so a null there gives
   * false.
   */
  public boolean shouldPromptDetails() {
    SettingsEvent settings = CacheStore.getInstance().getSettings();
    return settings != null && settings.settings.requiresIdentify() && this.isContactNeeded();
  }

  /**
   * JsonObject.add replaces existing keys. For example, existing {"a":1} merged with {"a":2,"b":3}
   * gives {"a":2,"b":3}. The values are added as they are, without being copied.
   */
  public void mergeData(@NonNull JsonObject data) {
    if (this.data == null) {
      this.data = new JsonObject();
    }
    for (Map.Entry<String, JsonElement> e : data.entrySet()) {
      this.data.add(e.getKey(), e.getValue());
    }
  }

  /**
   * When replace is true the caller's list itself is kept. When it is false the current list is
   * extended in place, so it must already exist and be modifiable.
   */
  public void setSegments(@NonNull List<String> segments, boolean replace) {
    if (replace) {
      this.segments = segments;
    } else {
      this.segments.addAll(segments);
    }
  }

  public List<ChatMessage> getMessages() {
    return storage.getMessages();
  }

  /**
   * Normalizes the synced messages in place inside the sync object, which later getSyncedMessages
   * calls read.
   */
  public void updateSync() {
    sync.normalizeMessages();
  }

  public List<ChatMessage> getSyncedMessages() {
    return sync.getMessages();
  }

  @NonNull
  public ComposeEvent getSyncCompose() {
    return sync.getCompose();
  }

  public long getBuster() {
    return this.buster;
  }

  @Nullable
  public String getNickname() {
    return this.nickname;
  }

  public List<Operator> getActiveOperators() {
    return activeOperators;
  }

  /**
   * Sorts a copy so that the received order of activeOperators stays as it was. With timestamps
   * 100, 300 and 200 it returns the operator stamped 300. Every operator needs a non-null
   * timestamp for the comparison.
   */
  @Nullable
  public Operator getMostRecentOperator() {
    if (activeOperators != null && !activeOperators.isEmpty()) {
      List<Operator> sorted = new ArrayList<>(activeOperators);
      // Newest timestamp first
      Collections.sort(sorted, (first, second) -> Long.compare(second.getTimestamp().getTime(), first.getTimestamp().getTime()));
      return sorted.get(0);
    } else {
      return null;
    }
  }

  public int getCountOperators() {
    return countOperators;
  }

  public Date getLastAvailable() {
    return lastAvailable;
  }

  public void setLastAvailable(@NonNull Date availability) {
    this.lastAvailable = availability;
  }

  public Statistics getResponseMetrics() {
    return responseMetrics;
  }

  public String getSessionHash() {
    return this.sessionHash;
  }

  public String getSessionId() {
    return this.sessionId;
  }

  @Nullable
  public HealthCheck getStatus() {
    return status;
  }

  public boolean isUsersAvailable() {
    return usersAvailable;
  }

  public void setUsersAvailable(boolean operatorsOnline) {
    this.usersAvailable = operatorsOnline;
  }

  /**
   * Only DEFAULT resets the sync compose state; the other modes fall through to the demo fill
   * unchanged.
   */
  public void applyStorageMode(@NonNull MessageKind.MessageSubKind mode) {
    switch (mode) {
      case DEFAULT:
        this.sync.resetCompose();
        break;
    }
    // Takes the first operator in received order, not the newest one as getMostRecentOperator
    // does, and passes null when the list is missing or empty.
    Operator topOperator = this.activeOperators != null && !this.activeOperators.isEmpty() ? this.activeOperators.get(0) : null;
    storage.fillDemoConversation(mode, topOperator);
  }
}

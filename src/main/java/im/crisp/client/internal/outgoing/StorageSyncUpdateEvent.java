/*
 * Builds a storage sync update that carries either chat messages or widget state. The three static
 * factories pick the SyncType and the payload; ofMessage wraps a single message into a one-element
 * list, so message syncs always send a list. The private constructor stores the type, a ray
 * generated from that type, and the payload as a plain Object.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.WidgetState;
import im.crisp.client.internal.event.BasicEvent;
import im.crisp.client.internal.theme.DateConstants;

import java.util.Collections;
import java.util.List;

public final class StorageSyncUpdateEvent extends BasicEvent {

  public static final String EVENT_NAME = "storage:sync:update";
  /**
   * Public key constants that match the serialized names, so other code can read the fields by
   * key.
   */
  public static final String TYPE_KEY = "type";
  public static final String DATA_KEY = "data";
  @SerializedName("type")
  private SyncType type;
  @SerializedName("ray")
  private final String ray;
  /**
   * Declared as Object because it holds either a List of ChatMessage or a WidgetState, depending
   * on the type.
   */
  @SerializedName("data")
  private final Object data;

  private StorageSyncUpdateEvent(@NonNull SyncType syncType, @NonNull Object data) {
    this.eventName = EVENT_NAME;

    this.type = syncType;
    // The ray is generated from the sync type each time a new event is constructed.
    this.ray = DateConstants.generateRay(syncType);
    this.data = data;
  }

  public static StorageSyncUpdateEvent ofMessage(@NonNull ChatMessage chatMessage) {
    // A single message goes through the list path, so it is sent the same way as a batch of one.
    return ofMessages(Collections.singletonList(chatMessage));
  }

  public static StorageSyncUpdateEvent ofMessages(@NonNull List<ChatMessage> chatMessages) {
    return new StorageSyncUpdateEvent(SyncType.MESSAGE, chatMessages);
  }

  /**
   * Only this factory produces STATE events with WidgetState data.
   */
  public static StorageSyncUpdateEvent ofState(@NonNull WidgetState widgetState) {
    return new StorageSyncUpdateEvent(SyncType.STATE, widgetState);
  }

  public final SyncType getType() {
    return type;
  }

  /**
   * Each constant's serialized name is the same as its value string, so getValue() matches what
   * Gson writes.
   */
  public enum SyncType {

    @SerializedName("message")
    MESSAGE("message"),
    @SerializedName("state")
    STATE("state");

    private final String value;

    SyncType(String value) {
      this.value = value;
    }

    public String getValue() {
      return value;
    }
  }
}

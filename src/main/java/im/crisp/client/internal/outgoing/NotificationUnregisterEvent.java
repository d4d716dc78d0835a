/*
 * Unregisters a device's notification identifier by sending it as "notification_id" under the
 * provider unregister event.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;

public final class NotificationUnregisterEvent extends BasicEvent {

  public static final String EVENT_NAME = "notification:provider:unregister";
  @SerializedName("notification_id")
  private final String notificationId;

  /**
   * @param notificationId Notification device identifier
   */
  public NotificationUnregisterEvent(@NonNull String notificationId) {
    this.eventName = EVENT_NAME;
    // Stored unchanged as the only payload field.
    this.notificationId = notificationId;
  }
}

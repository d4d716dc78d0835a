/*
 * Registers a device's notification identifier under the provider register event, sent as the
 * single "notification_id" field.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;

public final class NotificationRegisterEvent extends BasicEvent {

  public static final String EVENT_NAME = "notification:provider:register";
  @SerializedName("notification_id")
  private final String notificationId;

  /**
   * @param notificationId Notification device identifier
   */
  public NotificationRegisterEvent(@NonNull String notificationId) {
    this.eventName = EVENT_NAME;
    // The identifier is sent as given, with no checks.
    this.notificationId = notificationId;
  }
}

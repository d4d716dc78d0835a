package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BasicEvent;

public final class ComposeSendEvent extends BasicEvent {

  public static final String EVENT_NAME = "message:compose:send";
  @SerializedName("excerpt")
  private final String excerpt;
  @SerializedName("type")
  private final ComposeType type;

  /**
   * @param excerpt Current text field value, "" if there is no text
   * @param type    Type: {@link ComposeType#START} or {@link ComposeType#STOP}
   */
  public ComposeSendEvent(@Nullable String excerpt, @NonNull ComposeType type) {
    this.eventName = EVENT_NAME;

    if (excerpt == null) excerpt = "";

    this.excerpt = excerpt;
    this.type = type;
  }

  public enum ComposeType {

    @SerializedName("start")
    START,
    @SerializedName("stop")
    STOP
  }
}

/*
 * Sets the visitor's company by sending the given Company object as the single "company" field.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.Company;
import im.crisp.client.internal.event.BasicEvent;

public final class SessionSetCompanyEvent extends BasicEvent {

  public static final String EVENT_NAME = "session:set_company";
  @SerializedName("company")
  private final Company company;

  public SessionSetCompanyEvent(@NonNull Company company) {
    this.eventName = EVENT_NAME;
    // The caller's object is kept by reference and serialized when the event is sent.
    this.company = company;
  }
}

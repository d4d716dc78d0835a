/*
 * Carries the result of listing GIF animations: Gson fills the animation list from the "results"
 * key and an optional error from the base class, and the private constructor fixes the event name.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.AnimationPayload;
import im.crisp.client.internal.event.ErrorEvent;

import java.util.Date;
import java.util.List;

/**
 * Event for an attempting to list GIF animations.
 *
 */
public final class AnimationListEvent extends ErrorEvent {
    public static final String ANIMATION_LISTED_EVENT = "media:animation:listed";

    @SuppressWarnings("unused")
    @SerializedName("id")
    private Date createdAt;
    @SerializedName("results")
    private List<AnimationPayload> results;

    /**
     * The name is set in code because the base name field is transient, so Gson never reads it
     * from JSON.
     */
    private AnimationListEvent() {
        eventName = ANIMATION_LISTED_EVENT;
    }

    public List<AnimationPayload> getResults() {
        return results;
    }
}

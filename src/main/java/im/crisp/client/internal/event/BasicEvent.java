package im.crisp.client.internal.event;

/**
 * Base BasicEvent for simple events with no special behaviour.
 */
public abstract class BasicEvent extends BaseEvent {
}

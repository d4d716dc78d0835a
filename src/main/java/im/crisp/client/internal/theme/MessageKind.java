package im.crisp.client.internal.theme;

/**
 * Holds only the MessageSubKind enum and has no members of its own.
 */
public final class MessageKind {

    /**
     * The kind of demo content a conversation is filled with.
     */
    public enum MessageSubKind {
        DEFAULT,
        PICKER,
        CAROUSEL
    }
}

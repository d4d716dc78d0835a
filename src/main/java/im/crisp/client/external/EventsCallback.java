package im.crisp.client.external;

import androidx.annotation.NonNull;

import im.crisp.client.external.data.message.Message;

/**
 * Receives the chat events. Add one with {@link Crisp#addCallback(EventsCallback)}.
 */
public interface EventsCallback {

    /**
     * Called when the session is loaded.
     *
     * @param sessionId The session identifier.
     */
    void onSessionLoaded(@NonNull String sessionId);

    /**
     * Called when the chatbox is opened.
     */
    void onChatOpened();

    /**
     * Called when the chatbox is closed.
     */
    void onChatClosed();

    /**
     * Called when a message is sent by the user.
     *
     * @param message The sent message.
     */
    void onMessageSent(@NonNull Message message);

    /**
     * Called when a message is received.
     *
     * @param message The received message.
     */
    void onMessageReceived(@NonNull Message message);
}

package im.crisp.client.internal.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents the response to a configuration query about prerequisites for establishing a
 * connection to the WebSocket endpoint.
 */
public final class SocketConfig {

    /**
     * A nested group of parameters about the endpoints of the services.
     */
    private static final class Endpoints {

        /**
         * A group of parameters about the endpoints of the socket services.
         */
        private static final class SocketEndpoints {

            /**
             * The address of the client socket endpoint.
             */
            @SerializedName("client")
            private String client;

            /**
             * The address of the stream socket endpoint.
             */
            @SerializedName("stream")
            private String stream;
        }

        /**
         * A group of parameters about the endpoints of the socket services.
         */
        @SerializedName("socket")
        private SocketEndpoints socket;
    }

    /**
     * Matches the WebSocket scheme (ws or wss) at the start of an address.
     */
    private static final Pattern SOCKET_SCHEME_PATTERN = Pattern.compile("(^ws{1,2})://");

    /**
     * Represents the scheme part that must be prepended to the path of a WebSocket endpoint instead
     * of the unsupported scheme.
     */
    private static final String HTTPS_SCHEME = "https";

    /**
     * Flag indicating whether a client should connect to the WebSocket endpoint of the backend.
     */
    @SerializedName("socket")
    private boolean socketEnabled;

    /**
     * The buster value provided by the configuration.
     */
    @SerializedName("buster")
    private long buster;

    /**
     * A nested group of parameters about the endpoints of the socket services.
     */
    @SerializedName("endpoints")
    private Endpoints endpoints;

    /**
     * A getter for determining if the WebSocket is enabled.
     *
     * @return Whether the WebSocket stream is enabled or not.
     */
    public final boolean isSocketEnabled() {
        return this.socketEnabled;
    }

    /**
     * A getter for obtaining the buster value of the configuration.
     *
     * @return The buster value.
     */
    public final long getBuster() {
        return this.buster;
    }

    /**
     * Returns the URL of the client WebSocket endpoint, with its scheme replaced by https.
     *
     * @return A URL to a socket resource that should be used to open a connection to, or null if
     * the address is malformed.
     */
    @Nullable
    public final URL getSocketUrl() {
        URL socket = null;

        // This assumes endpoints and endpoints.socket were present in the JSON; if either is
        // missing, this throws a NullPointerException.
        String url = this.endpoints.socket.client;
        Matcher matcher = SOCKET_SCHEME_PATTERN.matcher(url);
        if (matcher.find()) {
            int start = matcher.start(1);
            int end = matcher.end(1);
            if (start > -1 && end > -1 && url.length() > end) {
                // java.net.URL has no handler for ws or wss, so without this swap the constructor
                // would throw and the method would return null.
                url = HTTPS_SCHEME + url.substring(end);
            }
        }

        try {
            // Any address that still cannot be parsed gives null rather than an exception.
            socket = new URL(url);
        } catch (MalformedURLException ignored) {
            // Do nothing.
        }

        return socket;
    }
}

package im.crisp.client.internal.settings;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.exception.SdkException;
import im.crisp.client.internal.exception.SettingsUnavailableException;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.model.SocketConfig;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Loads the settings of the configured website over HTTP, off the calling thread. The server is a
 * setting: the string resource crisp_sdk_api_url, which the host app may override. Two resources
 * are read below it:
 * <ul>
 * <li><code>GET {api}/website/{websiteId}/settings</code> gives the website settings
 * ({@link SettingsEvent});</li>
 * <li><code>GET {api}/website/{websiteId}/socket</code> gives the socket endpoint
 * ({@link SocketConfig}).</li>
 * </ul>
 * The callback runs on the loading thread.
 */
public final class SettingsLoader {

    /**
     * Used for both connect and read on each request. Each of the two requests may wait 15 s to
     * connect and 15 s per read.
     */
    private static final int TIMEOUT_MS = 15000;

    @Nullable
    private static String apiUrlOverride;

    /**
     * Points the loader at another server than the string resource, or back at it with null.
     */
    @VisibleForTesting
    public static void setApiUrl(@Nullable String apiUrl) {
        apiUrlOverride = apiUrl;
    }

    public static void load(@NonNull final SettingsLoadCallback callback) {
        final CacheStore cache = CacheStore.getInstance();
        // A missing cache and a cache without a website both count as missing configuration.
        final String websiteId = cache != null ? cache.getWebsite() : null;
        final String apiUrl = getApiUrl();
        if (websiteId == null || apiUrl == null) {
            // This is the only outcome reported on the calling thread; every other one comes from
            // the background thread.
            callback.onFailure(new SdkException(SdkException.CONFIGURATION_REQUIRED));
            return;
        }

        ThreadUtils.submitToBackgroundThread(() -> {
            final SettingsEvent settings;
            try {
                // Any throwable, runtime ones included, goes to onFailure. onSuccess is called
                // outside the try, so a throw inside it is not reported as a load failure.
                settings = fetchSettings(apiUrl + "/website/" + websiteId, websiteId);
            } catch (Throwable throwable) {
                callback.onFailure(throwable);
                return;
            }
            callback.onSuccess(settings);
        });
    }

    @Nullable
    private static String getApiUrl() {
        if (apiUrlOverride != null) {
            return apiUrlOverride;
        }
        Context context = Crisp.getAppContext();
        return context != null ? context.getString(R.string.crisp_sdk_api_url) : null;
    }

    @NonNull
    private static SettingsEvent fetchSettings(@NonNull String websiteUrl, @NonNull String websiteId) throws IOException, SettingsUnavailableException {
        final Gson gson = GsonProvider.getSettingsGson();
        final SettingsEvent settings;
        final SocketConfig socketConfig;
        try {
            // Settings are fetched before the socket. A failure in either ends the load, so
            // partial settings are never returned.
            settings = gson.fromJson(get(websiteUrl + "/settings"), SettingsEvent.class);
            socketConfig = gson.fromJson(get(websiteUrl + "/socket"), SocketConfig.class);
        } catch (JsonParseException exception) {
            // Malformed JSON is reported as settings unavailable rather than as an I/O error.
            throw new SettingsUnavailableException(exception);
        }
        // Gson returns null for an empty body. That, like a disabled socket, is reported as
        // SOCKET_DISABLED.
        if (settings == null || socketConfig == null || !socketConfig.isSocketEnabled()) {
            throw new SettingsUnavailableException(SettingsUnavailableException.SOCKET_DISABLED);
        }
        final URL socketUrl = socketConfig.getSocketUrl();
        if (socketUrl == null) {
            throw new SettingsUnavailableException(SettingsUnavailableException.SOCKET_DISABLED);
        }

        // The id and socket URL come from this request, not from the settings body.
        settings.setWebsiteId(websiteId);
        settings.setSocketUrl(socketUrl);
        // Blocked locales are compared with language codes, so their regions are dropped.
        settings.stripLocaleRegions();
        // Custom texts and colours come as the customization plugin's value.
        if (settings.hasPlugin(SettingsFeature.CUSTOMIZATION)) {
            JsonElement customization = settings.plugins.get(SettingsFeature.CUSTOMIZATION.getValue());
            // A JSON null value gives null here and leaves the widget settings unset.
            WidgetSettings widgetSettings = gson.fromJson(customization, WidgetSettings.class);
            if (widgetSettings != null) {
                settings.setWidgetSettings(widgetSettings);
            }
        }
        return settings;
    }

    /**
     * A 404 means the server does not know the website.
     */
    @NonNull
    private static String get(@NonNull String url) throws IOException, SdkException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            // This sends the request; connection errors surface here as IOException.
            int code = connection.getResponseCode();
            // Checked before the other error codes, so an unknown website is told apart from a
            // server failure.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new SdkException(SdkException.INVALID_WEBSITE_ID);
            }
            // Any other non-2xx code is an I/O failure, and its body is not read.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The body is read in full and decoded as UTF-8, whatever charset the response
                // declares.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, the thrown ones included.
            connection.disconnect();
        }
    }

    /**
     * One method is called per load: onFailure on the calling thread when configuration is
     * missing, otherwise one of them on the background thread.
     */
    public interface SettingsLoadCallback {
        void onSuccess(@NonNull SettingsEvent settings);

        void onFailure(@NonNull Throwable throwable);
    }
}

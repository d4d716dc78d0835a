package im.crisp.client.external;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import im.crisp.client.internal.cache.CacheStore;
import im.crisp.client.internal.fragments.ContentFragment;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ChatTheme;

/**
 * The chat screen: start it to open the chat. It hosts {@link ContentFragment}, in the theme the
 * website's settings give.
 */
public final class ChatActivity extends AppCompatActivity {
    /**
     * Saved when the activity is destroyed only to be recreated (configuration change or theme
     * change), so the chat does not count as closed and opened again.
     */
    private static final String STATE_RECREATING = "crisp_sdk_recreating";

    /**
     * Whether this chat has been reported open (a recreated activity carries it over).
     */
    private boolean chatboxOpened;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Crisp.setAppContext(this);
        // The theme is read from the cached settings, so the cache is bound to the app first
        CacheStore.getInstance(getApplicationContext());
        // A style of 0 means none was found, and the manifest theme stays. setTheme has to run
        // before super.onCreate, so the window and the restored fragments are built with it.
        final int theme = ChatTheme.getNoActionBarStyle(this);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        // The content view is the activity's own content frame; its id stays the same when the
        // activity is recreated, so the restored ContentFragment finds its container again.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ContentFragment())
                    .commit();
        }
        // This runs on recreation too, since a title set with setTitle is not carried over to the
        // new instance.
        onSettingsUpdated();
        // This is true only when the previous instance saved its state while changing
        // configuration. After the process was killed and restored, the flag is false, so the
        // opening is reported again.
        chatboxOpened = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RECREATING);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The chat counts as open once its fragments are resumed and listen to the bus, so a
        // helpdesk article or search waiting for the chat to open reaches them.
        if (!chatboxOpened) {
            chatboxOpened = true;
            Crisp.onChatboxOpened(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a destroy that leads straight to a new instance saves true.
        outState.putBoolean(STATE_RECREATING, isChangingConfigurations());
    }

    @Override
    protected void onDestroy() {
        // A destroy for recreation reports nothing. The closing is told once, and only for a chat
        // that was reported open.
        if (chatboxOpened && !isChangingConfigurations()) {
            Crisp.onChatboxClosed(this);
        }
        super.onDestroy();
    }

    /**
     * Called by ContentFragment when new settings keep the same theme: the window title follows
     * the website name.
     */
    public void onSettingsUpdated() {
        final SettingsEvent settings = CacheStore.getInstance(getApplicationContext()).getSettings();
        if (settings != null && settings.getWebsite() != null) {
            setTitle(settings.getWebsite());
        }
    }
}

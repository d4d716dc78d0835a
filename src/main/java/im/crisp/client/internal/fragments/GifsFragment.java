/*
 * Searches animated images through CrispBus and shows the results in a centered flex grid, with a
 * no-results message when a search returns nothing. Edits to the search field, the keyboard search
 * action and the Enter key all go through scheduleSearch. It debounces onto a Timer thread, which
 * reads the shared query field and asks CrispBus to search. Results arrive on searchListener,
 * which is registered only between onResume and onPause and posts each update to the main thread.
 * The adapter lives from onAttach to onDetach, outlasting individual views, and hasLoaded stops a
 * resume from repeating the first search once results have been shown.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.chat.ChatEvent;
import im.crisp.client.internal.content.AnimationPayload;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.events.AnimationListEvent;
import im.crisp.client.internal.events.ArticleSearchEvent;
import im.crisp.client.internal.events.ArticleSuggestEvent;
import im.crisp.client.internal.events.UploadUrlEvent;
import im.crisp.client.internal.gif.GifAdapter;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.theme.ViewTintHelper;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class GifsFragment extends Fragment {

    /**
     * Starting value of query. The first automatic search sends it unless the field is edited
     * before that search runs.
     */
    private static final String INITIAL_QUERY = "";
    /**
     * Delay after the last trigger before a search runs. Triggers closer together than this
     * collapse into one search.
     */
    private static final int DEBOUNCE_DELAY_MS = 100;

    private TextInputLayout searchLayout;
    private TextInputEditText searchEditText;
    private TextView noResultsView;
    private RecyclerView gifsRecycler;
    private GifAdapter gifsAdapter;
    /**
     * Set when a result list is applied and never reset, so resumes stop searching on their own
     * once any results have been shown.
     */
    private boolean hasLoaded;
    /**
     * Written on the main thread by the text watcher and read on the timer thread when a task
     * runs, so a task sends whatever the query is at that moment.
     */
    private String query = INITIAL_QUERY;

    /**
     * One timer thread for the fragment's whole life, cancelled in onDestroy.
     */
    private final Timer debounceTimer = new Timer();
    private TimerTask pendingSearch;

    private final CrispBus.Listener searchListener = new CrispBus.Listener() {
        @Override
        public void onAnimationList(@NonNull AnimationListEvent event) {
            List<AnimationPayload> resultList = event.getResults();
            // By the time this runs on the main thread, the fragment may have detached and dropped
            // its adapter, so both are checked before any view is touched.
            ThreadUtils.postToMain(() -> {
                if (!FragmentUtils.isAttached(GifsFragment.this) || gifsAdapter == null) {
                    return;
                }
                hasLoaded = true;
                gifsAdapter.setItems(resultList);
                int dataSize = resultList.size();
                // Exactly one of the message and the grid is visible: an empty list shows the
                // message, and any result shows the grid.
                noResultsView.setVisibility(dataSize > 0 ? View.GONE : View.VISIBLE);
                gifsRecycler.setVisibility(dataSize > 0 ? View.VISIBLE : View.GONE);
            });
        }

        @Override
        public void onAnimationPayload(AnimationPayload animationPayload) {
            // Emptying the field fires the text watcher, which schedules a new search and resets
            // the icon.
            clearQuery();
        }

        @Override
        public void onConnect() {

        }

        @Override
        public void onDisconnect() {

        }

        @Override
        public void onFailure(@NonNull Throwable reason) {

        }

        @Override
        public void onSettings(@NonNull SettingsEvent settingsEvent) {

        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent sessionJoinedEvent) {

        }

        @Override
        public void onDeclineNotifications() {

        }

        @Override
        public void onMessageCreated(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessagesRead(@NonNull List<Long> messageIds) {

        }

        @Override
        public void onMessageExpired(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageDelivered(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageRemoved(@NonNull ChatMessage message) {

        }

        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent uploadUrlEvent) {

        }

        @Override
        public void onCloseChannels() {

        }

        @Override
        public void onToggleFeedback(boolean fromButton) {

        }

        @Override
        public void onSmileySelected(@NonNull ChatEvent smiley) {

        }

        @Override
        public void onCloseWebView() {

        }

        @Override
        public void onCloseGame() {

        }

        @Override
        public void onToggleMedia(boolean fromButton) {

        }

        @Override
        public void onOpenHelpdesk() {

        }

        @Override
        public void onArticleSummary(@NonNull ArticleSearchEvent.ArticleSummary articleSummary) {

        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestEvent articleSuggestEvent) {

        }

        @Override
        public void onArticleSearched(@NonNull ArticleSearchEvent articleSearchEvent) {

        }

        @Override
        public void onChannels(@NonNull List<ContactChannels.Channel> channels) {

        }

        @Override
        public void onAcceptNotifications() {

        }

        @Override
        public void onCloseGallery() {

        }

        @Override
        public void onScrollToBottom() {

        }

        @Override
        public void onOpenWebView(@NonNull String title, @NonNull String url) {

        }

        @Override
        public void onSessionPurged() {

        }

        @Override
        public void onFilePayload(@NonNull FilePayload filePayload) {

        }

        @Override
        public void onAnimationFailed() {

        }

        @Override
        public void onContactType(@NonNull WebsiteSettings.ContactType contactType) {

        }

        @Override
        public void onScrollToMessage(@NonNull ChatMessage message) {

        }

        @Override
        public void onOpenGame() {

        }
    };

    private void applyTheme() {
        Context context = requireContext();

        ChatTheme.ThemeColor themeColor = ChatTheme.ThemeColor.getThemeColor();
        int colorRegular = themeColor.getRegular(context);
        int colorShade100 = themeColor.getShade100(context);

        ViewTintHelper.tintCursor(searchLayout, colorRegular);
        ViewTintHelper.tintSelectHandles(searchEditText, colorRegular);
        searchEditText.setHighlightColor(colorShade100);
        searchEditText.setHintTextColor(getResources().getColor(R.color.crisp_sdk_textfield_placeholder));
        searchEditText.setHint(ChatTheme.ThemeStrings.getGifSearch(context));
        noResultsView.setText(ChatTheme.ThemeStrings.getGifNoResults(context));
    }

    private void bindListeners() {
        // Setup search clear button
        searchLayout.setStartIconOnClickListener(v -> clearQuery());
        // Update the icon based on the search state
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Captured before query is overwritten, so the icon update can compare the old and
                // new lengths.
                String oldQuery = query;
                query = s.toString();
                scheduleSearch();
                updateStartIcon(oldQuery.length(), query.length());
            }
        });
        // Handle IME "search" action
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            // Returning true consumes the action, so the keyboard's default handling for it
            // doesn't run.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                scheduleSearch();
                return true;
            }
            return false;
        });
        // Handle Enter key input
        searchEditText.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down half of an Enter press triggers a search, so one press schedules
            // once, and consuming it keeps Enter out of the field.
            if (event != null &&
                    keyCode == KeyEvent.KEYCODE_ENTER &&
                    event.getAction() == KeyEvent.ACTION_DOWN) {
                scheduleSearch();
                return true;
            }
            return false;
        });
    }

    private void updateStartIcon(int oldQueryLength, int newQueryLength) {
        // Pick the icon again whenever the query length changes
        if (oldQueryLength != newQueryLength) {
            Resources res = getResources();
            // Example: typing the first letter (0 to 1) shows the clear icon, and deleting the
            // last one (1 to 0) shows the search icon. Going from 2 to 3 reloads the clear icon,
            // and a same-length replacement keeps the current icon.
            Drawable icon = newQueryLength > 0 ?
                    ResourcesCompat.getDrawable(res, R.drawable.crisp_sdk_textfield_starticon_clear, null) :
                    ResourcesCompat.getDrawable(res, R.drawable.crisp_sdk_textfield_starticon_search_gif, null);
            searchLayout.setStartIconDrawable(icon);
        }
    }

    private void clearQuery() {
        // Goes through the text watcher like a user edit, so it also triggers a search and swaps
        // the icon.
        searchEditText.setText("");
    }

    private void scheduleSearch() {
        // Cancelling the earlier task is what debounces. Typing "cat" quickly schedules three
        // tasks, the first two are cancelled, and one search for "cat" runs 100 ms after the last
        // letter.
        if (pendingSearch != null) {
            pendingSearch.cancel();
            pendingSearch = null;
        }

        pendingSearch = new TimerTask() {
            @Override
            public void run() {
                CrispBus.getInstance().searchAnimations(query);
            }
        };
        // The task runs on the timer's own thread, not the main thread.
        debounceTimer.schedule(pendingSearch, DEBOUNCE_DELAY_MS);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Created on attach instead of per view, so the shown results survive view recreation.
        // onDetach drops it.
        gifsAdapter = new GifAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_gifs, container, false);

        searchLayout = view.findViewById(R.id.crisp_sdk_gifs_search_layout);
        searchEditText = view.findViewById(R.id.crisp_sdk_gifs_search_edittext);
        noResultsView = view.findViewById(R.id.crisp_sdk_gifs_noresults);
        gifsRecycler = view.findViewById(R.id.crisp_sdk_gifs_recycler);

        ((FlexboxLayoutManager) gifsRecycler.getLayoutManager()).setJustifyContent(JustifyContent.CENTER);
        gifsRecycler.setAdapter(gifsAdapter);

        applyTheme();
        bindListeners();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with removal in onPause, so results that arrive while paused are missed.
        // hasLoaded then stays false, and the next resume searches again.
        CrispBus.getInstance().addListener(searchListener);

        // Once results exist, coming back keeps the current grid instead of reloading it.
        if (!hasLoaded) {
            // Trigger the initial request with a debouncer
            scheduleSearch();
        }
    }

    @Override
    public void onPause() {
        CrispBus.getInstance().removeListener(searchListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The fragment schedules no search once destroyed, so its timer thread is released.
        debounceTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (gifsRecycler != null) {
            // Unhooks the adapter from the recycler before the adapter is released. From here on
            // gifsAdapter is null, which the check in searchListener relies on.
            gifsRecycler.setAdapter(null);
        }
        gifsAdapter = null;
    }
}

/*
 * Lists help desk articles for a search field and debounces the search. Every edit, search action
 * or Enter key goes through scheduleSearch. It cancels the pending TimerTask and schedules a new
 * one 200 ms later on this fragment's Timer. That task shows loading, stores the query and asks
 * CrispBus to search. Results and suggestions come back through a bus listener, registered only
 * while resumed. It posts to the main thread to fill the adapter or the empty text and to update
 * the suggestion hint. The query survives recreation through saved state and is searched again in
 * onResume. Clicked articles are passed to the parent HelpdeskFragment.
 */
package im.crisp.client.internal.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;
import com.google.android.material.transition.MaterialSharedAxis;

import im.crisp.client.R;
import im.crisp.client.internal.bus.CrispBus;
import im.crisp.client.internal.chat.ChatEvent;
import im.crisp.client.internal.content.AnimationPayload;
import im.crisp.client.internal.content.FilePayload;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.WebsiteSettings;
import im.crisp.client.internal.decoration.SpacingItemDecoration;
import im.crisp.client.internal.events.AnimationListEvent;
import im.crisp.client.internal.events.ArticleSearchEvent;
import im.crisp.client.internal.events.ArticleSuggestEvent;
import im.crisp.client.internal.events.UploadUrlEvent;
import im.crisp.client.internal.helpdesk.ArticleAdapter;
import im.crisp.client.internal.helpdesk.ArticleViewHolder;
import im.crisp.client.internal.model.ContactChannels;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.theme.EdgeEffectFactory;
import im.crisp.client.internal.theme.ViewTintHelper;
import im.crisp.client.internal.util.ColorUtils;
import im.crisp.client.internal.util.FragmentUtils;
import im.crisp.client.internal.util.KeyboardUtils;
import im.crisp.client.internal.util.ThreadUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * {@link Fragment} subclass responsible for handling display of help desk articles.
 */
public final class HelpdeskListFragment extends Fragment implements ArticleViewHolder.ArticleListener {

    //
    // KEYS
    //

    private static final String STATE_SEARCH_QUERY =
            "im.crisp.client.internal.ui.fragment.STATE_SEARCH_QUERY";

    //
    // VALUES
    //

    /**
     * Last search query that was scheduled.
     */
    private String searchQuery = "";

    /**
     * Whether a search should always be scheduled to see the latest results.
     */
    private boolean forceSearch = true;

    // Views

    private MaterialTextView noResultsText;
    private RecyclerView resultsList;
    /**
     * Created in onAttach, before any view exists. onCreateView sets it on each new RecyclerView.
     */
    private ArticleAdapter resultsAdapter;
    private CircularProgressIndicator searchProgress;
    private MaterialTextView suggestText;
    private TextInputEditText searchEdit;
    private TextInputLayout searchLayout;

    // Search fields

    private TimerTask searchTask;
    /**
     * One timer thread per fragment instance serves every debounced search. It is cancelled when
     * the fragment is destroyed.
     */
    private final Timer searchTimer = new Timer();

    /**
     * Example: edits at 0, 150 and 300 ms each cancel the pending task, leaving a single search at
     * 500 ms for the last text.
     */
    private static final int SEARCH_DELAY_MS = 200;

    // Listeners

    private final CrispBus.Listener eventListener = new CrispBus.Listener() {
        // Settings may come off the main thread. The attach check guards requireContext.
        @Override
        public void onSettings(@NonNull SettingsEvent event) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(HelpdeskListFragment.this)) {
                    applyTheme(requireContext());
                }
            });
        }

        @Override
        public void onArticleSuggested(@NonNull ArticleSuggestEvent event) {
            // Passes the event's first result as the suggestion, then ends the loading state that
            // the search task started.
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(HelpdeskListFragment.this)) {
                    updateSuggestion(event.getFirstResult());
                    hideLoading();
                }
            });
        }

        @Override
        public void onArticleSearched(@NonNull ArticleSearchEvent event) {
            ThreadUtils.postToMain(() -> {
                if (FragmentUtils.isAttached(HelpdeskListFragment.this)) {
                    final Context context = requireContext();

                    // An empty result hides the list and shows a label. An empty query gets the
                    // unpopulated string, and a non-empty query gets the no-results string.
                    final List<ArticleSearchEvent.ArticleSummary> results = event.getResults();
                    if (results.isEmpty()) {
                        // Different string depending if query is empty or not
                        final String query = event.getQuery();
                        final String emptyLabel = query.isEmpty() ?
                                ChatTheme.ThemeStrings.getHelpdeskSearchUnpopulated(context) :
                                ChatTheme.ThemeStrings.getHelpdeskSearchEmpty(context);

                        resultsList.setVisibility(View.GONE);

                        noResultsText.setText(emptyLabel);
                        noResultsText.setVisibility(View.VISIBLE);
                    } else {
                        noResultsText.setVisibility(View.GONE);

                        resultsList.setVisibility(View.VISIBLE);
                        // Non-empty results replace the adapter's articles and show the list.
                        resultsAdapter.setArticles(results);
                    }

                    hideLoading();
                }
            });
        }

        // No-op, like the remaining callbacks below.
        @Override
        public void onConnect() {

        }

        @Override
        public void onDisconnect() {

        }

        @Override
        public void onFailure(@NonNull Throwable error) {

        }

        @Override
        public void onSessionJoined(@NonNull SessionJoinedEvent event) {

        }

        @Override
        public void onDeclineNotifications() {

        }

        @Override
        public void onMessageUpdated(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageReceived(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageDelivered(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessagesRead(@NonNull List<Long> messageIds) {

        }

        @Override
        public void onMessageRemoved(@NonNull ChatMessage message) {

        }

        @Override
        public void onScrollToMessage(@NonNull ChatMessage message) {

        }

        @Override
        public void onMessageCreated(@NonNull ChatMessage message) {

        }

        @Override
        public void onUploadUrl(@NonNull UploadUrlEvent event) {

        }

        @Override
        public void onCloseChannels() {

        }

        @Override
        public void onToggleMedia(boolean fromButton) {

        }

        @Override
        public void onSmileySelected(@NonNull ChatEvent smiley) {

        }

        @Override
        public void onAnimationList(@NonNull AnimationListEvent event) {

        }

        @Override
        public void onAnimationPayload(AnimationPayload payload) {

        }

        @Override
        public void onCloseWebView() {

        }

        @Override
        public void onCloseGame() {

        }

        @Override
        public void onToggleFeedback(boolean fromButton) {

        }

        @Override
        public void onOpenHelpdesk() {

        }

        @Override
        public void onArticleSummary(@NonNull ArticleSearchEvent.ArticleSummary article) {

        }

        @Override
        public void onChannels(@NonNull List<ContactChannels.Channel> contactChannels) {

        }

        @Override
        public void onScrollToBottom() {

        }

        @Override
        public void onSessionPurged() {

        }

        @Override
        public void onAcceptNotifications() {

        }

        @Override
        public void onOpenWebView(@NonNull String title, @NonNull String url) {

        }

        @Override
        public void onCloseGallery() {

        }

        @Override
        public void onFilePayload(@NonNull FilePayload filePayload) {

        }

        @Override
        public void onAnimationFailed() {

        }

        @Override
        public void onContactType(@NonNull WebsiteSettings.ContactType type) {

        }

        @Override
        public void onMessageExpired(@NonNull ChatMessage message) {

        }

        @Override
        public void onOpenGame() {

        }
    };

    //
    // LIFECYCLE
    //

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        // This fragment acts as the click listener, so onArticleClicked receives taps on results.
        resultsAdapter = new ArticleAdapter(this);
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mirrors the viewer's transitions: exit moves forward and enter moves backward on the X
        // axis.
        final MaterialSharedAxis reverseFragmentTransition = new MaterialSharedAxis(MaterialSharedAxis.X, true);
        setExitTransition(reverseFragmentTransition);

        final MaterialSharedAxis fragmentTransition = new MaterialSharedAxis(MaterialSharedAxis.X, false);
        setEnterTransition(fragmentTransition);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.crisp_sdk_fragment_helpdesk_list, container, false);

        // Results

        resultsList = layout.findViewById(R.id.crisp_sdk_helpdesk_results);
        resultsList.setAdapter(resultsAdapter);

        // Item separator

        SpacingItemDecoration divider = new SpacingItemDecoration(requireContext(), RecyclerView.VERTICAL, 9);
        // Adds spacing between vertical result items.
        resultsList.addItemDecoration(divider);

        noResultsText = layout.findViewById(R.id.crisp_sdk_helpdesk_noresults);

        // Search

        searchProgress = layout.findViewById(R.id.crisp_sdk_helpdesk_search_progress);
        suggestText = layout.findViewById(R.id.crisp_sdk_helpdesk_search_suggest);
        searchLayout = layout.findViewById(R.id.crisp_sdk_helpdesk_search_layout);
        searchEdit = layout.findViewById(R.id.crisp_sdk_helpdesk_search_edittext);

        // Needs the views bound above.
        applyTheme(requireContext());
        // Watchers are attached before any text is set. onResume later sets the restored query
        // through scheduleSearch.
        setupSearchInput();

        if (savedInstanceState != null) {
            // The restored query is only stored here. onResume compares it with the field and
            // searches.
            searchQuery = savedInstanceState.getString(STATE_SEARCH_QUERY);
        }

        return layout;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Holds the last query a task actually ran, not necessarily the field's text.
        outState.putString(STATE_SEARCH_QUERY, searchQuery);
    }

    @Override
    public void onResume() {
        super.onResume();
        CrispBus.getInstance().addListener(eventListener);

        // Search again on first resume, or when the search field no longer matches the stored query
        final Editable searchEditable = searchEdit.getText();
        // Example: on first resume forceSearch is true, so "" is searched and the unpopulated
        // label or the results appear. After recreation a restored "abc" that differs from the
        // field is searched and written into the field. forceSearch is not saved, so each new
        // instance searches on its first resume.
        final String inputQuery = searchEditable != null ? searchEditable.toString() : "";

        if (!searchQuery.equals(inputQuery) || forceSearch) {
            scheduleSearch(searchQuery, false);
            forceSearch = false;
        }
    }

    @Override
    public void onPause() {
        // Results that arrive while paused are not received by this listener.
        CrispBus.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops the timer thread and drops any pending search. A cancelled Timer rejects further
        // schedule calls.
        searchTimer.cancel();
        super.onDestroy();
    }

    //
    // VISUAL STYLES
    //

    /**
     * Apply theme on all views of this fragment.
     */
    private void applyTheme(@NonNull final Context context) {
        final ChatTheme.ThemeColor themeColor = ChatTheme.ThemeColor.getThemeColor();
        final int regularColor = themeColor.getRegular(context);
        final int shade100Color = themeColor.getShade100(context);

        // Edge effects
        resultsList.setEdgeEffectFactory(new EdgeEffectFactory(context));

        // Search
        searchProgress.setIndicatorColor(regularColor);
        // Track uses the regular color at 20% alpha.
        searchProgress.setTrackColor(ColorUtils.withAlpha(regularColor, 0.2f));
        searchEdit.setHighlightColor(shade100Color);

        // Tint the search field and its layout
        ViewTintHelper.tintSelectHandles(searchEdit, regularColor);
        ViewTintHelper.tintCursor(searchLayout, regularColor);

        // Hint
        searchEdit.setHint(ChatTheme.ThemeStrings.getHelpdeskSearchFormField(context));
    }

    /**
     * Hide search icon and show loading indicator.
     */
    private void showLoading() {
        // The progress indicator takes the place of the search icon.
        searchLayout.setStartIconVisible(false);
        searchProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Hide search loading indicator and show search icon.
     */
    private void hideLoading() {
        // Restores the search icon once results or a suggestion arrive.
        searchProgress.setVisibility(View.GONE);
        searchLayout.setStartIconVisible(true);
    }

    //
    // SEARCH
    //

    /**
     * Update text below search in order to show best suggestion.
     *
     * @param suggestion Entire predicted most populated query that results from the currently
     *                   entered one.
     */
    private void updateSuggestion(@Nullable final String suggestion) {
        // Example: typed "Hel" and suggestion "hello" give length 5 > 3, so the hint is "Hel" +
        // "lo" = "Hello", keeping the typed prefix. A suggestion no longer than the input shows
        // the input itself. A null suggestion, or one under 2 characters, hides the hint.
        final int suggestionLength = suggestion != null ? suggestion.length() : 0;
        final Editable searchEditable = searchEdit.getText();
        final String inputQuery = searchEditable != null ? searchEditable.toString() : "";
        final int queryLength = inputQuery.length();

        if (suggestionLength >= 2) {
            String finalSuggestion;
            if (suggestionLength > queryLength) {
                finalSuggestion = inputQuery + suggestion.substring(queryLength);
            } else {
                finalSuggestion = inputQuery;
            }

            suggestText.setHint(finalSuggestion);
            suggestText.setVisibility(View.VISIBLE);
        } else {
            suggestText.setHint("");
            suggestText.setVisibility(View.GONE);
        }
    }

    /**
     * Setup listeners for user input of search.
     */
    private void setupSearchInput() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            // Text before and after each change, compared in afterTextChanged.
            private String changedText;
            private String beforeText;

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                changedText = s.toString();
            }

            @Override
            public void afterTextChanged(@NonNull final Editable s) {
                // Skips changes that leave the text equal. It also skips text equal to the last
                // stored query, such as the setText from scheduleSearch in onResume, whose query
                // is searchQuery itself, which would otherwise schedule a second search.
                if (changedText.equals(beforeText) || changedText.equals(searchQuery)) {
                    return;
                }

                search(s.toString());
            }

        });

        // Handle special keys
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's search action searches the current text and consumes the action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                final Editable searchEditable = searchEdit.getText();
                final String inputQuery = searchEditable != null ? searchEditable.toString() : "";
                search(inputQuery);
                return true;
            }

            return false;
        });

        // Trigger search immediately (e.g. hard keyboard)
        searchEdit.setOnKeyListener((v, keyCode, event) -> {
            // Only Enter key-down from a hardware keyboard searches. Returning false lets the key
            // event continue to other handlers.
            if (KeyboardUtils.hasHardwareKeyboard(v)
                    && event != null
                    && keyCode == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                final Editable searchEditable = searchEdit.getText();
                final String inputQuery = searchEditable != null ? searchEditable.toString() : "";
                search(inputQuery);
            }

            return false;
        });
    }

    /**
     * Schedule a search for a query entered in the search field.
     */
    private void search(@NonNull final String query) {
        // Marked as user input, so scheduleSearch leaves the field's text alone.
        scheduleSearch(query, true);
    }

    /**
     * Schedule a {@link TimerTask} that searches after a short delay, replacing any pending one.
     *
     * @param query       Search query to update with.
     * @param isUserInput Whether {@code query} comes from the search field; if not, the field is
     *                    updated with it.
     */
    private void scheduleSearch(@NonNull final String query,
                                final boolean isUserInput) {
        // Only a task not yet run is cancelled. A search already sent still reports its results.
        if (searchTask != null) {
            searchTask.cancel();
            searchTask = null;
        }

        // Runs on the timer thread. showLoading touches views, so it is posted to main, while the
        // query is stored and the search is requested from the timer thread.
        searchTask = new TimerTask() {
            @Override
            public void run() {
                // Loading is shown also for suggestions
                ThreadUtils.postToMain(() -> showLoading());

                setSearchQuery(query);
                CrispBus.getInstance().searchArticles(query);
            }
        };

        // One-shot delay. Each call replaces the task, which gives the debounce.
        searchTimer.schedule(searchTask, SEARCH_DELAY_MS);

        if (!isUserInput) {
            // Triggers the TextWatcher. That watcher only returns early when the text equals the
            // stored query.
            searchEdit.setText(query);
        }

        // Shows the query as the hint right away, until a suggestion event replaces it.
        updateSuggestion(query);
    }

    /**
     * Store the search query in memory.
     *
     * @param query New query to search. Not null, but can be empty.
     */
    private void setSearchQuery(@NonNull final String query) {
        // Read by onResume, the TextWatcher and onSaveInstanceState.
        searchQuery = query;
    }

    //
    // ARTICLE VIEW
    //

    /**
     * Request the parent fragment to show a read view for given article info.
     *
     * @param article Details of the article to show.
     */
    @Override
    public void onArticleClicked(@NonNull final ArticleSearchEvent.ArticleSummary article) {
        // Only a HelpdeskFragment parent can open the article. Any other parent ignores the click.
        final Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof HelpdeskFragment) {
            ((HelpdeskFragment) parentFragment).showArticle(article);
        }
    }

}

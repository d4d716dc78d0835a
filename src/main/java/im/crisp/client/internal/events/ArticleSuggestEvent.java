/*
 * Holds knowledge base article suggestions: Gson fills the "results" list of strings and the
 * echoed suggestion parameters, and callers read either the whole list or just its first entry.
 */
package im.crisp.client.internal.events;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.ErrorEvent;

import java.util.Date;
import java.util.List;

/**
 * Event carrying knowledge base article suggestions.
 */
public final class ArticleSuggestEvent extends ErrorEvent {
    public static final String ARTICLE_SUGGESTED_EVENT = "helpdesk:article:suggested";

    @SuppressWarnings("unused")
    @SerializedName("id")
    private Date createdAt;
    @SuppressWarnings("unused")
    @SerializedName("suggest")
    private SuggestParams suggest;
    @SerializedName("results")
    @Nullable
    private List<String> results;

    /**
     * The name is set in code because the base name field is transient and not read from JSON.
     */
    private ArticleSuggestEvent() {
        eventName = ARTICLE_SUGGESTED_EVENT;
    }

    /**
     * Suggestion query.
     * <p>Use gson parser to map the JSON data to the object's properties.</p>
     */
    @SuppressWarnings("unused")
    private static final class SuggestParams {
        @SerializedName("locale")
        private String locale;
        @SerializedName("part")
        private String part;
        @SerializedName("limit")
        private int limit;
    }

    @Nullable
    public List<String> getResults() {
        return results;
    }

    /**
     * Returns null when results are absent or empty; for ["pricing", "refunds"] it returns
     * "pricing".
     */
    @Nullable
    public String getFirstResult() {
        return this.results == null || this.results.isEmpty() ? null : this.results.get(0);
    }
}

/*
 * Holds a knowledge base search reply. Gson maps the echoed search parameters into a private
 * SearchParams and each hit into an ArticleSummary, and the constructor fixes the event name.
 * ArticleSummary can also travel through an Android Parcel, writing and reading its five strings
 * in one fixed order.
 */
package im.crisp.client.internal.events;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.ErrorEvent;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

/**
 * Event for attempting to search to knowledge base articles.
 */
public final class ArticleSearchEvent extends ErrorEvent {
    public static final String ARTICLE_SEARCHED_EVENT = "helpdesk:article:searched";

    /**
     * Result summary of an article.
     * <p>Parcelable: The class implements {@link Parcelable}.</p>
     */
    public static final class ArticleSummary implements Parcelable {
        @NonNull
        @SerializedName("slug")
        private String slug;
        @NonNull
        @SerializedName("locale")
        private String locale;
        @Nullable
        @SerializedName("title")
        private String title;
        @Nullable
        @SerializedName("category")
        private String category;
        @Nullable
        @SerializedName("excerpt")
        private String excerpt;

        /**
         * The excerpt is not set here, so summaries built this way return null from getExcerpt.
         */
        public ArticleSummary(@NonNull String slug, @NonNull String locale, @Nullable String title, @Nullable String category) {
            this.slug = slug;
            this.locale = locale;
            this.title = title;
            this.category = category;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them (category, excerpt, locale,
         * slug, title); changing one side without the other shifts every value into the wrong
         * field. A missing locale falls back to "en" and a missing slug to an empty string, so the
         * non-null getters keep their promise.
         */
        private ArticleSummary(Parcel in) {
            category = in.readString();
            excerpt = in.readString();
            locale = in.readString();
            if (locale == null) {
                locale = "en";
            }
            slug = in.readString();
            if (slug == null) {
                slug = "";
            }
            title = in.readString();
        }

        @NonNull
        public String getSlug() {
            return slug;
        }

        @NonNull
        public String getLocale() {
            return locale;
        }

        @Nullable
        public String getCategory() {
            return category;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getExcerpt() {
            return excerpt;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(category);
            dest.writeString(excerpt);
            dest.writeString(locale);
            dest.writeString(slug);
            dest.writeString(title);
        }

        /**
         * Lets Android rebuild summaries from a Parcel through the private constructor; newArray
         * only allocates an empty array of the requested size.
         */
        public static final Creator<ArticleSummary> CREATOR = new Creator<ArticleSummary>() {
            @Override
            public ArticleSummary createFromParcel(Parcel in) {
                return new ArticleSummary(in);
            }

            @Override
            public ArticleSummary[] newArray(int size) {
                return new ArticleSummary[size];
            }
        };
    }

    /**
     * Search query.
     * <p>Use gson parser to map the JSON data to the object's properties.</p>
     */
    private static final class SearchParams {
        /**
         * Filled by Gson from the "search" object of the event; only the query is read back,
         * through getQuery.
         */
        @SerializedName("locale")
        private String locale;
        @SerializedName("query")
        private String query;
        @SerializedName("limit")
        private int limit;
    }

    @SerializedName("id")
    private Date createdAt;
    @SerializedName("search")
    private SearchParams search;
    @SerializedName("results")
    private List<ArticleSummary> results;

    /**
     * The name is set in code because the base name field is transient and never read from JSON.
     */
    private ArticleSearchEvent() {
        eventName = ARTICLE_SEARCHED_EVENT;
    }

    @NonNull
    public List<ArticleSummary> getResults() {
        return results;
    }

    /**
     * Reads the query from the echoed search parameters, so it needs the "search" object to have
     * been present in the JSON.
     */
    @NonNull
    public String getQuery() {
        return search.query;
    }
}

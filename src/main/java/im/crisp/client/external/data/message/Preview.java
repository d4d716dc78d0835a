package im.crisp.client.external.data.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Link unfurl attached to a message. Field names follow the Gson wire keys, so renaming a
 * serialized name breaks parsing of stored or received previews.
 */
public final class Preview {

    // Members

    /**
     * URL being unfurled.
     */
    @SerializedName("url")
    @NonNull
    private final String url;

    /**
     * Hostname of the page, without scheme nor path. (Example : www.google.com)
     */
    @SerializedName("website")
    @NonNull
    private final String website;

    /**
     * Default title of the preview.
     */
    @SerializedName("title")
    @NonNull
    private final String title;

    /**
     * Embedded preview.
     */
    @SerializedName("preview")
    @NonNull
    private final EmbeddedPreview preview;

    // Lifecycle

    public Preview(@NonNull String url, @NonNull String website, @NonNull String title, @NonNull EmbeddedPreview preview) {
        // No null checks are made here; the non-null annotations are only a contract, and Gson can
        // also fill these fields with null when a key is absent from the payload.
        this.url = url;
        this.website = website;
        this.title = title;
        this.preview = preview;
    }

    // Accessors

    /**
     * Get the URL being unfurled.
     *
     * @return A {@link String} that represents the URL being unfurled.
     */
    @NonNull
    public String getUrl() {
        return this.url;
    }

    /**
     * Get the website's hostname.
     *
     * @return A {@link String} that represents the the hostname of the page, without scheme nor path.
     * (Example: {@code www.google.com})
     */
    @NonNull
    public String getWebsite() {
        return this.website;
    }

    /**
     * Get the default title of the preview.
     *
     * @return A {@link String} that represents the default title of the preview.
     */
    @NonNull
    public String getTitle() {
        return this.title;
    }

    /**
     * Get the embedded preview.
     *
     * @return An {@link EmbeddedPreview} object that represents the embedded preview.
     */
    @NonNull
    public EmbeddedPreview getPreview() {
        return this.preview;
    }

    // Models

    public static final class EmbeddedPreview {

        // Members

        /**
         * Page excerpt.
         */
        @SerializedName("excerpt")
        @Nullable
        private final String excerpt;

        /**
         * URL of the page's main image.
         */
        @SerializedName("image")
        @Nullable
        private final String image;

        /**
         * Iframe URL to embed alongside the preview.
         */
        @SerializedName("embed")
        @Nullable
        private final String embed;

        // Lifecycle

        private EmbeddedPreview(@NonNull final Builder builder) {

            // Fields are copied once at build time, so later changes to the builder do not reach
            // an already built preview.
            this.excerpt = builder.excerpt;
            this.image = builder.image;
            this.embed = builder.embed;

        }

        // Accessors

        /**
         * Get the page excerpt.
         *
         * @return A {@link String} that represents the page excerpt.
         */
        @Nullable
        public String getExcerpt() {
            return this.excerpt;
        }

        /**
         * Get the URL of the page's main image.
         *
         * @return A {@link String} that represents the URL of the page's main image.
         */
        @Nullable
        public String getImage() {
            return this.image;
        }

        /**
         * Get the iframe URL to embed alongside the preview.
         *
         * @return A {@link String} that represents the iframe URL to embed alongside the preview.
         */
        @Nullable
        public String getEmbed() {
            return this.embed;
        }

        // Builder

        public static final class Builder {

            // Members

            private String excerpt;
            /**
             * Unset builder fields stay null, which the nullable getters pass straight through.
             */
            private String image;
            private String embed;

            // Lifecycle

            public Builder() {
            }

            // Mutators

            /**
             * Set the page excerpt.
             *
             * @param excerpt A {@link String} that represents the page excerpt.
             * @return A {@link Builder} to allow method chaining.
             */
            @NonNull
            public Builder setExcerpt(@Nullable final String excerpt) {
                this.excerpt = excerpt;
                return this;
            }

            /**
             * Set the URL of the page's main image.
             *
             * @param image A {@link String} that represents the URL of the page's main image.
             * @return A {@link Builder} to allow method chaining.
             */
            @NonNull
            public Builder setImage(@Nullable final String image) {
                this.image = image;
                return this;
            }

            /**
             * Set the iframe URL to embed alongside the preview.
             *
             * @param embed A {@link String} that represents the iframe URL to embed alongside the preview.
             * @return A {@link Builder} to allow method chaining.
             */
            @NonNull
            public Builder setEmbed(@Nullable final String embed) {
                this.embed = embed;
                return this;
            }

            /**
             * Every field is optional, so build always succeeds, even for an empty preview with
             * all three values null.
             */
            @NonNull
            public EmbeddedPreview build() {
                // Each call creates a new instance; one builder can produce several previews
                // holding the same values.
                return new EmbeddedPreview(this);
            }

        }

    }

}

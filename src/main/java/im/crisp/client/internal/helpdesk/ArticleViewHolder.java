/*
 * Shows one help-desk article row with its title and excerpt, and tints the icon with the theme's
 * regular color once at construction. A tap passes the bound summary to the ArticleListener. That
 * listener is held weakly and may be null or already collected, in which case the tap is ignored.
 * The adapter supplies the listener and calls bind for each position.
 */
package im.crisp.client.internal.helpdesk;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.events.ArticleSearchEvent;
import im.crisp.client.internal.theme.ChatTheme;
import im.crisp.client.internal.util.ColorUtils;

import java.lang.ref.WeakReference;

public final class ArticleViewHolder extends RecyclerView.ViewHolder {
    private final ImageView icon;
    private final MaterialTextView title;
    private final MaterialTextView description;

    @NonNull
    private final WeakReference<ArticleListener> listener;

    ArticleViewHolder(@NonNull View itemView, @Nullable ArticleListener listener) {
        super(itemView);
        this.icon = itemView.findViewById(R.id.crisp_sdk_helpdesk_article_icon);
        this.title = itemView.findViewById(R.id.crisp_sdk_helpdesk_article_title);
        this.description = itemView.findViewById(R.id.crisp_sdk_helpdesk_article_description);
        this.listener = new WeakReference<>(listener);
        // The tint is set once here rather than in bind, because it uses only the theme color and
        // not the article.
        applyTint(itemView.getContext());
    }

    private void applyTint(@NonNull Context context) {
        @ColorInt int regularColor = ChatTheme.ThemeColor.getThemeColor().getRegular(context);
        icon.setImageTintList(ColorUtils.singleColorStateList(regularColor));
    }

    void bind(@NonNull ArticleSearchEvent.ArticleSummary article) {
        title.setText(article.getTitle());
        description.setText(article.getExcerpt());
        // The click listener is replaced on every bind, so a recycled row reports only the article
        // it currently shows.
        super.itemView.setOnClickListener(view -> {
            ArticleListener listener = this.listener.get();
            if (listener != null) {
                listener.onArticleClicked(article);
            }
        });
    }

    public interface ArticleListener {
        void onArticleClicked(@NonNull ArticleSearchEvent.ArticleSummary article);
    }
}
